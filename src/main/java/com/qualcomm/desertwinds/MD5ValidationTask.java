/*
 * Computes a file's MD5 digest on a background thread and tells a Listener on the UI thread
 * whether its lowercase hex form equals an expected checksum. doInBackground keeps the Params in
 * arg so onPostExecute can reach the listener; an unreadable file or a null Params reports false.
 */
package com.qualcomm.desertwinds;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5ValidationTask extends AsyncTask<MD5ValidationTask.Params, Void, Boolean> {

	
	
	Params arg;
	
	@Override
	protected final void onPostExecute(Boolean result) 
	{
		if (arg != null ) {
			if ( arg.listener != null ) arg.listener.onComplete(result);
		}
		
	}
	

	@Override
	protected Boolean doInBackground(Params... params) {
		arg = params[0];
		boolean res = false;
		
		if (arg != null ) 
		{
			
			String cs = calculateMD5(new File(arg.filePath));	
			
			if ( cs != null )
			{
				// The comparison is exact and case-sensitive, so the expected checksum must be 32
				// lowercase hex digits.
				res = cs.equals(arg.checkSum);	
			}
		}
		return res;
	}
	
	public static class Params {
	  	Params(String fPath,String checkSum,Listener l){
	  		filePath = fPath;
	  		this.checkSum = checkSum;
	  		listener = l;
	  	}
	  	String filePath;
	  	String checkSum;
	    Listener listener;
	}
	  
	interface Listener {
		  public void onComplete(boolean res);
	}
	
	private String calculateMD5(File f) {
		InputStream is = null;
		StringBuffer sb = null;
		try {
			is = new FileInputStream(f);
			MessageDigest algorithm = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[8192];
			int read = 0;
			while ( (read = is.read(buffer)) > 0) {
				algorithm.update(buffer, 0, read);
			}
			byte[] md5sum = algorithm.digest();
			sb = new StringBuffer();
			for (byte b:md5sum) {
				// Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
				// "ffffffff"; single digits are padded, so 0x0a gives "0a".
				String s = Integer.toHexString(b & 0xFF);
				if (s.length() == 1) {
					s = "0" + s;
				}
				sb.append(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch(Exception e) {}
			}
		}
		// sb is created only after the digest completes, so any failure while opening or reading
		// returns null.
		return (sb != null) ? sb.toString() : null;
	}
}
