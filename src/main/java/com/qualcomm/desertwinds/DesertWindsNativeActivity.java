/*
 * Gates the start of the native game: isOkToContinue takes the GL renderer string and checks, in
 * order, the GPU revision, EULA acceptance stored in shared preferences, the companion app
 * reported by Utils, and whether the downloaded assets on external storage match the app version
 * and a size listing. The first failing check starts the activity that handles it, and the method
 * returns true only when all four pass. onCreate must run first, because it caches the version
 * name and data directory that the asset checks read.
 */
package com.qualcomm.desertwinds;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesertWindsNativeActivity extends NativeActivity {
	private static final String VERSION_FILENAME = "version";
	private static final String LOG_TAG = "DWNativeActivity";
	private String currentExternalDataDirectory = null;
	private String currentVersion = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentVersion = Utils.getVersionName(this);
		currentExternalDataDirectory = Utils.getExternalDataDirectory(this);
	}
	
	public String getDataDirectory(){
		return currentExternalDataDirectory;
	}
	
	/**
	 * The greedy ".*" makes the group capture the last space-separated digit run after the name in
	 * the pattern, so a renderer string ending in " 220" passes (220 >= 205) while one ending in "
	 * 200" fails; a digit run too long for an int throws NumberFormatException, which is caught
	 * here and gives false.
	 */
	private boolean isCompatibleDevice(String glRenderer) {
		boolean returnValue = false;
		
		try {
			// Adreno Renderers 205 and greater
			Pattern pattern = Pattern.compile("(?:Adreno.* ([0-9]+))");
			Matcher matcher = pattern.matcher(glRenderer);

			if (matcher.find()) {
				int gpuRevisionNumber = Integer.parseInt(matcher.group(1));
				
				if (gpuRevisionNumber >= 205) {
					returnValue = true;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return returnValue;
	}
	
	/**
	 * True only when the manufacturer string matches case-insensitively and the model starts with
	 * one of the two prefixes.
	 */
	boolean isDeviceXperiaPlay() {		
		boolean returnValue = false;
		
		if (Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) {
			if (
				(Build.MODEL.startsWith("R800")) || 
				(Build.MODEL.startsWith("Z1i"))
			) {
				returnValue = true;
			}			
		}
		
		return returnValue;
	}
	
	/**
	 * Each check runs only after the earlier ones pass, so at most one redirecting activity starts
	 * per call; a missing EULA acceptance is handled inside isEULAAccepted, which starts
	 * EULAActivity itself.
	 */
	public boolean isOkToContinue(String glRenderer)
	{
		boolean returnValue = false;
		
		// check for proper GPU ID
		if(isCompatibleDevice(glRenderer))
		{			
			// check if EULA has been accepted
			if(isEULAAccepted())
			{				
			   	// check for installed GameCommand app
		    	if(Utils.isGameCommandInstalled(this))
		    	{
		    		// check if assets are valid
		    		if(areAssetsValid())
		    		{
		    			returnValue = true;
		    		}
		    		else{
						Intent intent = new Intent();
						intent.setClass(this, DownloadActivity.class);
						startActivity(intent);    		
		    		}
		    	}
		    	else
		    	{
					Intent intent = new Intent(this, GameCommandActivity.class);
					startActivity(intent);			    	
		    	}
			}		
		}
		else{
			Intent intent = new Intent(this, IncompatibleDeviceActivity.class);
			startActivity(intent);			    			
		}
		
		
		return returnValue;
	}

	/**
	 * Each line of listing.txt from the APK assets has the form "path#size", and the file at that
	 * path under the data directory must exist with exactly that length (for example "a.pak#1024"
	 * needs a 1024-byte file). The loop stops at the first mismatch. A line without "#" makes
	 * indexOf return -1, so substring throws and the catch below yields false, and so does a size
	 * beyond int range.
	 */
	private boolean areAssetsValid(){
		boolean returnValue = true;
		
	// check if the right version of the assets are installed
		if(areAssetsOfCurrentVersion()){
			AssetManager assetManager = this.getAssets();
			
			InputStream instream = null;
			BufferedReader reader = null;
									
			try {
				instream = assetManager.open("listing.txt");
				reader = new BufferedReader(new InputStreamReader(instream));
				String line = reader.readLine();
				while((line!=null) && (returnValue == true)){
					int splitIndex = line.indexOf("#");
					String filePath = line.substring(0, splitIndex);
					String fileSize = line.substring(splitIndex+1);
					
					File actualFileObject = new File(currentExternalDataDirectory, filePath);
					if(actualFileObject.exists()){
						int actualSize = Integer.valueOf(fileSize);
						if(actualFileObject.length() != actualSize){
							returnValue = false;
						}
					}
					else{
						returnValue = false;
					}
					line = reader.readLine();						
				}
			}
			catch(Exception e){
				returnValue = false;
				e.printStackTrace();
			}
			finally
			{	
				// close resources
				if(instream!=null)
				{
					try{
						instream.close();
					}
					catch(Exception e){}
				}
				if(reader != null)
				{
					try{
						reader.close();
					}
					catch(Exception e){}
				}
			}
		}
		else{
			returnValue = false;	
		}
		
		return returnValue;
	}

	/**
	 * Reads the contents of the version file which is in the downloaded resources folder
	 * and compares its version to the current version of the game. 
	 */
	private boolean areAssetsOfCurrentVersion(){
		// An empty version file makes readLine return null, which equals() rejects, so the result
		// is false; a null cached version throws inside the try and also gives false.
		boolean returnValue = false;
		
		BufferedReader reader = null;
		
		try{
			File versionFile = new File(currentExternalDataDirectory, VERSION_FILENAME);
			
			// check for the version file
			reader = new BufferedReader(new FileReader(versionFile));
			
			// read the version string in the file
			String assetsVersion = reader.readLine();
			
			if(currentVersion.equals(assetsVersion)){
				returnValue = true;
			}
		}
		
		// version file does not exist thus assets are not valid
		catch(Exception e){
			returnValue = false;
		}		
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception re){/* dont do anything */}
			}
		}

		return returnValue;
	}
		
	/**
	 * Returns the stored flag, and starts EULAActivity as a side effect whenever it is not yet
	 * true.
	 */
	private boolean isEULAAccepted()
	{
		boolean returnValue = false;
		SharedPreferences sharedPref = this.getSharedPreferences(EULAActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Stays false until EULAActivity stores the acceptance as true.
		if(!sharedPref.getBoolean(EULAActivity.KEY_IS_EULA_ACCEPTED, false)){
			Intent intent = new Intent(this, EULAActivity.class);
			startActivity(intent);					
		}
		else{
			returnValue = true;
		}
		
		return returnValue;
	}
	
	void startVideoActivity()
	{
		Intent intent = new Intent(this, VideoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Logs every message at error priority under LOG_TAG.
	 */
	void LOG(String s)
	{
		Log.e(LOG_TAG, s);
	}
	
}
