/*
 * Parses a pipe-separated listing and fills the fields from the first line that starts with the
 * given version string. load returns true only if all five fields of that line parse.
 */
package com.qualcomm.desertwinds;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

public class ResourceInfo {
	
	public void log() {
	}
	String versionName = null;
	String url = null;
	long size = -13; // -13 as the size
	long maxSize = 0;
	String md5Checksum = null;

	public boolean load(String sourceString, String version)
	{
		boolean res = false;
    
		if (sourceString == null) {
			return false;
		}
		BufferedReader br = new BufferedReader(new StringReader(sourceString));
	    
		try {
			for(;;)
			{
				// read the lines
				String line = br.readLine();
				LOG("@@@@"+line);
	        	
				if(line == null)
				{
					// null string
					break;
				}
	        	
				if(line.startsWith(version) == false)
				{
					LOG(line);
					continue;
				}
	        	
	        	
				// process: version|url|size|maxSize|md5
				String[] lineArray = line.split("[|]");
	        	
				LOG("array length = " + lineArray.length);
	        	
				// Fields are set in order, so a short line like "1.0|u|12" sets versionName, url
				// and size before the index error leaves res false.
				try {
					versionName = lineArray[0];
					url = lineArray[1];
					size = Long.parseLong(lineArray[2]);
					maxSize = Long.parseLong(lineArray[3]);
					md5Checksum = lineArray[4];
					res = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}
	        	
				// Only the first matching line is tried, even when it fails to parse.
				break;
			}
	        
			br.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
    
		return res;
	}
	
	void LOG(String s)
	{
	}
}
