/*
 * Fetches a URL with GET on a background thread and hands the body, as a String, to a Listener on
 * the UI thread. doInBackground keeps the Params in arg, DownloadFile reads the response, and
 * onPostExecute passes the result on. The result is null when any exception occurs and an empty
 * string when the status isn't 200.
 */
package com.qualcomm.desertwinds;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class StringDownloader extends AsyncTask<StringDownloader.Params, Long, String> {
	  private String LOG_TAG = "DownloadTask";

	  // error codes
	  static final int SUCCESS = 0;
	  static final int ERROR_IO_EXCEPTION = -1;
	  static final int ERROR_URL_EXCEPTION = -2;
	  static final int ERROR_UNKNOWN_EXCEPTION = -3;

	  /**
	   * Set in doInBackground and read by onPostExecute.
	   */
	  Params arg;
	  	void printResponseHeaders(HttpURLConnection urlConnection)
		{
			// Index 1 is the first keyed header; the loop stops at the first null key.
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
		
	  	void printRequestHeaders(HttpURLConnection urlConnection)
		{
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
		
	  
	  protected String DownloadFile(String SourceFile)
      {
           HttpURLConnection urlConnection = null;
           StringWriter sw = new StringWriter();
           try
           {
           	URL urlToRequest = new URL(SourceFile);
            urlConnection = (HttpURLConnection)urlToRequest.openConnection();
            
           	urlConnection.setRequestMethod("GET");
           	
           	urlConnection.setDoOutput(false);
            urlConnection.connect();
            // HttpURLConnection throws here for error statuses such as 404, which the catch turns
            // into a null result.
            InputStream in = urlConnection.getInputStream();

            printResponseHeaders(urlConnection);

            // read content-length
            int contentLength = urlConnection.getContentLength();
            int contentResponse = urlConnection.getResponseCode();
            
            android.util.Log.e(LOG_TAG, "ResponseCode = "+contentResponse);
            android.util.Log.e(LOG_TAG, "content-length = "+contentLength + "bytes");
           
            // Other statuses that don't throw, such as 204, skip the read and return the empty
            // writer's text.
            if (contentResponse == HttpURLConnection.HTTP_OK)
            {
           		
           		byte[] buffer = new byte[1024];
              	int len=0;
              	while ((len = in.read(buffer)) > 0)
               	{
               		// Each chunk is decoded with the platform default charset before being
               		// appended.
               		sw.write(new String(buffer, 0, len));
               	}
           		sw.close();
           		
           	}
           	in.close();
          }
          catch (Exception e) 
          {
            // A null result lets the listener tell a failed fetch from an empty body.
            android.util.Log.w(LOG_TAG, e.getClass().getSimpleName() + " Reading File: " + e.getMessage());
            
            return null;
          }
          finally
          {
            if (urlConnection != null)
            	urlConnection.disconnect();
          }
          return sw.toString();
       }

	  protected String doInBackground(Params... params) {
		  arg = params[0];
		  android.util.Log.e(LOG_TAG, "params[0] = " + arg.src);
	      return DownloadFile(arg.src);
		}
		
		/**
		 * Runs on the UI thread; result may be null after a failure and is passed on unchanged.
		 */
		protected void onPostExecute(String result) {
	    
			// The thread id in the log shows which thread delivers the callback.
			android.util.Log.e("ThreadID","onPostExecute = "+Thread.currentThread().getId());
			arg.listener.onComplete(result);
	        
	        android.util.Log.e(LOG_TAG, "result = "+ result);
		}
		
	  /**
	   * src is the URL to fetch; listener receives the body.
	   */
	  static class Params {
		  	Params(String source, Listener l){
		  		src = source;
		  		listener = l;
		  	}
		  	String src;
		  	Listener listener;
		}
	  interface Listener {
		  public void onComplete(String s);
	}
}
