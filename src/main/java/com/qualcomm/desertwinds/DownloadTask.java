/*
 * Downloads one HTTP resource into a local file on a background thread and reports progress and a
 * result code to a Listener on the UI thread. doInBackground stores the Params in arg, and
 * DownloadFile reads any saved ETag from a "cache" file next to the destination and asks only for
 * the bytes not yet on disk. The response code decides whether to append, rewrite from zero, skip
 * or fail. The ETag file survives an interrupted copy so a later run can resume, and is deleted
 * once the stream ends normally.
 */
package com.qualcomm.desertwinds;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<DownloadTask.Params, Long, Integer> {
	  private String LOG_TAG = "DownloadTask";

	  // error codes
	  static final int SUCCESS = 0;
	  /**
	   * Codes returned by DownloadFile and passed to Listener.onComplete; ERROR_IO_EXCEPTION comes
	   * only from a failed directory creation, and other failures give ERROR_UNKNOWN_EXCEPTION.
	   */
	  static final int ERROR_IO_EXCEPTION = -1;
	  static final int ERROR_URL_EXCEPTION = -2;
	  static final int ERROR_UNKNOWN_EXCEPTION = -3;

	  /**
	   * Set in doInBackground and read by the UI-thread callbacks; onCancelled sets it to null,
	   * after which those callbacks do nothing.
	   */
	  Params arg = null;
	  	
		void printResponseHeaders(HttpURLConnection urlConnection)
		{
			// Starts at 1 because the loop stops at the first null key, and index 0 can be the
			// status line, which has no key.
			int i = 1;
			
			for(;;)
			{
				String headerName = urlConnection.getHeaderFieldKey(i);
				if ( headerName == null ) break;
				String headerValue = urlConnection.getHeaderField(i);
				android.util.Log.e(LOG_TAG,i + ".[" + headerName + "] = [" + headerValue+ "]");
				i++;
			}
			return;		
		}
		
		 void deleteEtag(String dstFile)
		 {
			 
		 }
		
		 void saveETag(String dstFile,String val)
		 {
			 try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile));
				bos.write(val.getBytes());
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * Replaces the whole content of fetag with the tag; write errors are only printed, so the
		  * download goes on either way.
		  */
		 void saveETAG(File fetag,String val)
		 {
			 // a response without an ETag leaves nothing to resume against
			 if (val == null) {
				 fetag.delete();
				 return;
			 }
			 try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fetag));
				bos.write(val.getBytes());
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		 }
		
		 /**
		  * Returns null when fetag is missing or unreadable; an empty file gives a non-null empty
		  * string, which still makes DownloadFile send range headers. A single read takes at most
		  * 128 bytes.
		  */
		 String readETAG(File fetag)
		 {
			 String eTag = null;
			 byte[] b = new byte[128];
			 try {
				 FileInputStream fis = new FileInputStream(fetag);
				 int len = fis.read(b);
				 // only the bytes actually read belong to the etag
				 eTag = new String(b, 0, Math.max(len, 0));
				 fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			 return eTag;
		 }
	  
	  /**
	   * SUCCESS also covers the case where the local file already has the server's length and
	   * nothing is read.
	   */
	  protected int DownloadFile(String SourceFile,String DestinationFile)
      {
		    android.util.Log.w(LOG_TAG, SourceFile+" => " + DestinationFile);
		  	
		  	boolean resume2Online = true;
		  	
           InputStream in = null;
           long totalSize = 0;
           long sizeOnDisk = 0;
           boolean fileIsResumed = false;           
           File   eTagFile = null;
           long   cFileSize = 0;
           String urleTag = null;
           boolean bDownloadFile = true;
           int returnCode = SUCCESS;
         
           File androidFile = new File(DestinationFile);
           // Create the ROOT path if it doesn't exist
           if(Utils.createDestinationDirectory(androidFile.getParentFile()) == false)
           {
			   return  ERROR_IO_EXCEPTION;
           }
            
           // ---------------------------------------
           // do I need to resume a download from sdcard???
           if (resume2Online)
           {
        	   // file for etag
        	   eTagFile = new File(androidFile.getParentFile(), "cache");      	   
           }
           
           // --------------------------------------        
           // do I have a way to resume the downloaded file?
           if(resume2Online && androidFile.exists())  // exists a path
           {
        	   // android file exists
        	   sizeOnDisk = androidFile.length(); // already downloaded content length
        	   android.util.Log.e(LOG_TAG,"File Found.. sizeOnDisk = " + sizeOnDisk);
        		
        	   //readetag
        	   urleTag =  readETAG(eTagFile);
           }
          
           FileOutputStream out = null;
           HttpURLConnection urlConnection = null;
           
           try
           {
           	URL urlToRequest = new URL(SourceFile);
            urlConnection = (HttpURLConnection)
           	urlToRequest.openConnection();
           	urlConnection.setRequestMethod("GET");
           
           	
           	// Range asks for everything after the stored bytes, e.g. bytes=1000- for a 1000-byte
           	// file; under HTTP If-Range, a changed tag makes the server send the whole entity with
           	// 200 instead of 206.
           	if ( urleTag != null )
           	{
           	 	// add etag and sizes
           	 	
            	urlConnection.addRequestProperty("If-Range", urleTag);
      		    urlConnection.addRequestProperty("Range", "bytes=" + (sizeOnDisk) + "-");
      		                         			            		
           	}
           	
           	urlConnection.setDoOutput(false);
            urlConnection.connect();

            // read content-length
            int contentLength = urlConnection.getContentLength();
            int contentResponse = urlConnection.getResponseCode();
            
            android.util.Log.e(LOG_TAG, "ResponseCode = "+contentResponse);
            android.util.Log.e(LOG_TAG, "content-length = "+contentLength + "bytes");
           
            if (contentResponse == HttpURLConnection.HTTP_PARTIAL)
           	{
            	// do resume
           		fileIsResumed = true;
           		// A 206 carries only the missing tail: 1000 bytes on disk plus a 500-byte reply
           		// gives totalSize 1500, with progress starting at 1000.
           		totalSize = sizeOnDisk + contentLength;
           		cFileSize = sizeOnDisk;
           	}
            else if (contentResponse == HttpURLConnection.HTTP_OK)
            {
           		// A full reply as long as the local file counts as already complete, so nothing is
           		// read and SUCCESS is returned.
           		if (sizeOnDisk == contentLength)
           		{
           			bDownloadFile = false;
           		}
           		else
           		{
           			if (resume2Online)
           			{
           				// The new tag is saved before any byte is written, so an interrupted
           				// rewrite can later resume against this version.
           				saveETAG(eTagFile,urlConnection.getHeaderField("ETag"));
           			}
           			
           			// A 200 after a ranged request means the whole entity was sent, so the file is
           			// truncated and counting restarts at zero.
           			fileIsResumed = false;
           			totalSize = contentLength;
           			cFileSize = 0;
           		}
           	}
           	 else
           	 {
           	        // Any other status, such as 416 or an error code, leaves the file untouched.
           	        returnCode = ERROR_UNKNOWN_EXCEPTION;
           	        bDownloadFile = false;
           	 }

           	if (bDownloadFile)
           	{
	           	try 
	           	{
		               in = urlConnection.getInputStream();
		               // Append mode is used only after a 206, so new bytes follow the existing
		               // ones; otherwise the file is overwritten.
		               out = new FileOutputStream(androidFile,fileIsResumed);
		               // Download contents to sdcard...
		               byte[] buffer = new byte[4096];
		               int len=0;
		               boolean bDoneWithoutInterruptions = false;
	               
		               // Cancellation is checked before each 4096-byte read and leaves
		               // bDoneWithoutInterruptions false.
		               while (!isCancelled())
		               {
		                   len = in.read(buffer);
		                   if (len <= 0)
		                   {
		                	   bDoneWithoutInterruptions = true;
		                	   break;
		                   }
		            	   out.write(buffer, 0, len);
		                   cFileSize += len;
		                   publishProgress(cFileSize, totalSize);
		               }
		
		           	   if (resume2Online)
		               {
		        		   // A cancelled copy keeps the ETag file, so the next run can resume from
		        		   // the bytes already written.
		        		   if (bDoneWithoutInterruptions)
		        		   {
		        			   // download is complete, the etag file is no longer needed
		        			   eTagFile.delete();
		        		   }
		               }
	           	}
		        catch(Exception e) 
	           	{
		        	// A mid-stream failure also keeps the partial file and its tag for a later
		        	// resume.
		        	returnCode = ERROR_UNKNOWN_EXCEPTION;
		        	e.printStackTrace(); 
	           	}
	           	finally
	           	{
		        	if (in != null) try {in.close();} catch(Exception e){}                           
		        	if (out != null) try {out.close();} catch(Exception e){} 
	           	}
      		}
          }
          catch (Exception e) 
          {
        	returnCode = ERROR_UNKNOWN_EXCEPTION;
            e.printStackTrace();
          }
          finally
          {
            if (urlConnection != null)
            	urlConnection.disconnect();
          }
          return returnCode;
       }
	  
	  protected Integer doInBackground(Params... params) {
	    	
	    	Integer res = ERROR_UNKNOWN_EXCEPTION;
	    	
	    	// Only the first Params is used; a null one yields ERROR_UNKNOWN_EXCEPTION without any
	    	// network access.
	    	arg = params[0];
	    	if (arg != null) {
	      
	    		res = DownloadFile(arg.src, arg.dst);
	      
	    	
    		}
    		return res;
    	}

    	protected void onPostExecute(Integer res) {
	    

	    	if (arg != null) {
	    		if (arg.listener != null) {
	    			arg.listener.onComplete(res);
	    		}
	    	}
    	}


	    /**
	     * progress[0] is bytes written so far and progress[1] the expected total, as published in
	     * the read loop.
	     */
	    protected void onProgressUpdate(Long... progress) {
	    
	    	if (arg != null) {
	    		if (arg.listener != null) {
	    			arg.listener.onProgressUpdate(progress[0],progress[1]);
	    		}
	    	}
    	}

	    /**
	     * AsyncTask calls this instead of onPostExecute for a cancelled task, so the listener gets
	     * onCancelled and no result code.
	     */
	    protected void onCancelled() {
	    
	    	if (arg != null) {
	    		if (arg.listener != null) {
	    			arg.listener.onCancelled();
	    			
	    			// release the listener on cancel
	    			arg.listener = null;
	    			arg = null;
	    		}
	    	}
    	}


	  
	  interface Listener {
		  public void onComplete(int res);
		  public void onProgressUpdate(long progress, long size);
		  public void onCancelled();
	  }

	  static class Params {
		  	Params(String source, String destination, Listener l) {
		  		src = source;
		  		dst = destination;
		  		listener = l;
		  	}
		  	String src;
		  	String dst;
		  	Listener listener;
		}
	}
