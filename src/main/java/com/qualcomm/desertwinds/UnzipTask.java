/*
 * Extracts a zip archive into a folder on a background thread, reporting progress and a result
 * code to a listener. doInBackground takes the source path, destination and listener from a Params
 * object, keeps that object in a field, and runs UnzipFile. AsyncTask then delivers
 * onProgressUpdate and onPostExecute on the main thread, and both forward to the listener through
 * the stored field. Progress is measured in compressed bytes against the archive's file size, and
 * the archive is deleted only when every step succeeded.
 */
package com.qualcomm.desertwinds;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UnzipTask extends AsyncTask<UnzipTask.Params, Long, Integer>
{
    /**
     * Result codes returned by the background work and passed unchanged to Listener.onComplete;
     * zero means success and negative values are failures.
     */
    static final int UNZIPTASK_SUCCESS = 0;
    static final int UNZIPTASK_IO_ERROR = -1;
    static final int UNZIPTASK_UNKNOWN_ERROR = -2;

    /* ************************************************************************ */
    // Interface for easy integration.
    /* ************************************************************************ */
    interface Listener
    {
        /**
         * Receives one of the UNZIPTASK_ result codes once extraction has ended.
         */
        void onComplete(int errorCode);
        /**
         * currentSize is the running sum of compressed entry sizes and totalSize is the archive
         * file length, both in bytes.
         */
        void onProgressUpdate(long currentSize, long totalSize);
    }

    /* ************************************************************************ */
    // Params Class.
    /* ************************************************************************ */
    public static class Params
    {
        String srcFile;
        String dstFolder;
        Listener listener;

        Params(String inSrcFile, String inDstFolder, Listener inListener)
        {
            srcFile = inSrcFile;
            dstFolder = inDstFolder;
            listener = inListener;
        }
    }

    /* ************************************************************************ */
    // Class Members.
    /* ************************************************************************ */

    // Argument to the task.
    Params arg;

    // Logging tag.
    private String LOG_TAG = "UnZipFile";

    /* ************************************************************************ */
    // AsyncTask Interface.
    /* ************************************************************************ */

    // Execute the Unzip Task.
    @Override
    protected Integer doInBackground(Params... vars)
    {
        int rv = UNZIPTASK_UNKNOWN_ERROR;

        // Only the first Params is used; it is kept in a field because the progress and completion
        // callbacks run later and need its listener.
        arg = vars[0];

        // A null argument skips extraction, so the task reports UNZIPTASK_UNKNOWN_ERROR.
        if (arg != null)
        {
            rv = UnzipFile(arg.srcFile, arg.dstFolder);
        }

        return rv;
    }

    protected void onPostExecute(Integer status)
    {
        arg.listener.onComplete(status);
    }

    protected void onProgressUpdate(Long... progress)
    {
        arg.listener.onProgressUpdate(progress[0], progress[1]);
    }

    /* ************************************************************************ */
    // Unzip Operation.
    /* ************************************************************************ */
    private int UnzipFile(String src, String dstFolder)
    {
        // Starts as success and is switched to UNZIPTASK_IO_ERROR by any failure below; later
        // entries are still processed after a single file fails to write.
        int rv = UNZIPTASK_SUCCESS;

        long totalSourceFileSize = 0;

        long compressedSizeDone = 0;

        // Input stream over the zip file.
        ZipInputStream inFile = null;

        // The source zip file.
        File inSrcFile = new File(src);

        // Get the total size of it.
        totalSourceFileSize = inSrcFile.length();

        if (!Utils.createDestinationDirectory(new File(dstFolder)))
        {
            rv = UNZIPTASK_IO_ERROR;
        }
        else
        {
            try
            {
                inFile = new ZipInputStream(new FileInputStream(src));
                // The canonical form resolves ".." segments and links, so the containment check
                // below compares real locations.
                File dstRoot = new File(dstFolder).getCanonicalFile();
                byte[] buffer = new byte[4096];
                while (true)
                {
                    // Get the current entry.
                    ZipEntry fileToUnzip = inFile.getNextEntry();
                    if (fileToUnzip == null)
                    {
                        // This is where we end.
                        publishProgress(totalSourceFileSize, totalSourceFileSize);
                        break;
                    }
                    else
                    {
                        // Reject entries that would land outside the destination folder.
                        File entryTarget = new File(dstFolder, fileToUnzip.getName()).getCanonicalFile();
                        // An entry is accepted if it resolves to the root itself or to a path
                        // under the root plus a separator. For a root of /data/out, "../x"
                        // resolves to /data/x and is rejected, and the separator also stops
                        // /data/outer from passing as inside /data/out. The thrown exception ends
                        // the whole extraction through the outer catch, leaving files already
                        // written in place.
                        if (!entryTarget.equals(dstRoot)
                                && !entryTarget.getPath().startsWith(dstRoot.getPath() + File.separator))
                        {
                            throw new IOException("Entry outside destination - " + fileToUnzip.getName());
                        }

                        // Check if this entry is a directory.
                        if (fileToUnzip.isDirectory())
                        {
                            // Create the directory.
                            File dir = new File(dstFolder, fileToUnzip.getName());
                            if (!dir.isDirectory())
                            {
                                if (!dir.mkdirs())
                                {
                                    Log.e(LOG_TAG, "Fail to create the directory - " + dir.getName());
                                }

                                // mkdirs also returns false when the directory already exists, so
                                // only this re-check decides whether to abort.
                                if (!dir.isDirectory())
                                {
                                    Log.e(LOG_TAG, "Unable to create directory - " + dir.getName());
                                    rv = UNZIPTASK_IO_ERROR;

                                    // A directory failure aborts extraction but still reports full
                                    // progress so the listener's display completes; the error code
                                    // keeps the source archive from being deleted.
                                    publishProgress(totalSourceFileSize, totalSourceFileSize);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Open the output file.
                            BufferedOutputStream bos = null;

                            try
                            {
                                File outFile = new File(dstFolder, fileToUnzip.getName());
                                // an archive need not list the folders of its files
                                outFile.getParentFile().mkdirs();

                                bos = new BufferedOutputStream(new FileOutputStream(outFile));
                                int len;
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // not of the archive, so this copies exactly one entry's data.
                                while ((len = inFile.read(buffer)) != -1)
                                {
                                    bos.write(buffer, 0, len);
                                }
                            }
                            catch (Exception e)
                            {
                                // The error is recorded, but the loop goes on to the next entry.
                                rv = UNZIPTASK_IO_ERROR;
                                e.printStackTrace();
                            }
                            finally
                            {
                                try
                                {
                                    if (bos != null)
                                    {
                                        bos.close();
                                    }
                                }
                                catch (IOException ignore)
                                {
                                }
                            }
                        }

                        // Progress is summed from compressed sizes so it is comparable with the
                        // archive length; for a 1000-byte archive whose first entry compresses to
                        // 400 bytes, the listener gets 400 of 1000 after that entry.
                        compressedSizeDone += fileToUnzip.getCompressedSize();
                        publishProgress(compressedSizeDone, totalSourceFileSize);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                rv = UNZIPTASK_IO_ERROR;
            }
            finally
            {
                try
                {
                    if (inFile != null)
                    {
                        inFile.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                // The source archive is removed only after a fully successful extraction; any
                // error leaves it on disk.
                if (rv == UNZIPTASK_SUCCESS)
                {
                    inSrcFile.delete();
                }
            }
        }

        return rv;
    }
}
