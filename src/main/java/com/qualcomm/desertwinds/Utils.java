/*
 * Static helpers for storage paths, directory creation, free-space checks and installed-package
 * queries. createDestinationDirectory is used by the unzip task before extraction and by
 * isStorageAvailable before StatFs reads the folder, so the measured path exists.
 */
package com.qualcomm.desertwinds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.List;

public class Utils
{
    /* Command Package to launch Command */
    static final String GAME_COMMAND_PACKAGE_NAME = "com.qualcomm.adrenobrowser";

    static String getExternalDataDirectory(Context context)
    {
        String rv;

        // getExternalFilesDir returns null when external storage is not available; both branches
        // end the path with a separator so callers can append a file name directly.
        if (context.getExternalFilesDir(null) != null)
        {
            rv = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        }
        else
        {
            // Otherwise build the path by hand: /Android/data/<package>/files/

            rv = Environment.getExternalStorageDirectory()
                    + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName()
                    + File.separator + "files" + File.separator;
        }
        return rv;
    }

    static boolean createDestinationDirectory(File dstFolder)
    {
        boolean rv = true;

        // Returns true if the folder already is a directory or has become one; the result of
        // mkdirs alone does not decide the outcome.
        if (!dstFolder.isDirectory())
        {
            // Create the destination directory.
            if (!dstFolder.mkdirs())
            {
            }

            // Check that it exists now.
            if (!dstFolder.isDirectory())
            {
                rv = false;
            }
        }

        return rv;
    }

    static boolean isStorageAvailable(String path, long requiredSpace)
    {
        boolean rv = false;

        long fileSize = -1;

        // Create the directory.
        createDestinationDirectory(new File(path));

        // Check for the available Size of the folder.
        StatFs fs;
        try
        {
            fs = new StatFs(path);
            // The long cast avoids int overflow in blocks times block size; the result is whole
            // megabytes rounded down, so 1000 blocks of 4096 bytes give 4,096,000 bytes and 3 MB.
            fileSize = ((long) fs.getAvailableBlocks() * fs.getBlockSize()) / (1024 * 1024);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // requiredSpace is compared in megabytes and must be strictly exceeded; if StatFs failed,
        // fileSize stays -1 and the check fails for any non-negative requirement.
        if (fileSize > requiredSpace)
        {
            rv = true;
        }

        return rv;
    }

    static boolean isGameCommandInstalled(Context context)
    {
        return isPackageInstalled(context, GAME_COMMAND_PACKAGE_NAME);
    }

    static boolean isPackageInstalled(Context context, String packageName)
    {
        boolean rv = false;

        // Only launcher activities are queried, so a package counts as installed only if it has
        // one; names are compared ignoring case.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos)
        {
            ActivityInfo activityInfo = info.activityInfo;

            if (activityInfo != null)
            {
                if (activityInfo.packageName.equalsIgnoreCase(packageName))
                {
                    rv = true;
                    break;
                }
            }
        }

        return rv;
    }

    static String getVersionName(Activity activity)
    {
        String versionName = null;
        try
        {
            versionName = activity
                    .getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Null when the package manager cannot find this app's own package.
        return versionName;
    }
}
