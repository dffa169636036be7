/*
 * Performs HTTP GET requests with Apache HttpClient, either returning the body as a UTF-8 string
 * or streaming it to a file. prepareRequest must come first, because it stores the URL and builds
 * the HttpGet that both execute methods send. Each execute call builds a new client, sets the
 * director's account and password as credentials when mUseCredentials is set, and shuts down the
 * client's connection manager in finally. execute2Disk writes the body to a temporary file, checks
 * the director's cancel flag on each chunk, and broadcasts progress when a file operator is set.
 * It copies the temporary file to the target only after the whole body has arrived.
 */
package com.garlano.omninas2.net;

import android.app.ProgressDialogA;
import android.content.Intent;
import android.util.Log;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.R;
import com.garlano.omninas2.fileoperator.ASFileOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class ASUrlGetRequest 
{
	/**
	 * Replaced on each execute call, so this field holds only the most recent client.
	 */
	private DefaultHttpClient hc = null;
	private HttpGet get = null;

	public String url = null;
	public ASFileOperator mFileOperator = null;
	
	public boolean prepareRequest(String uri)
	{
		url = uri;
		get = new HttpGet(uri);
		
		// A constructor never returns null, so this returns true for any URI that HttpGet accepts;
		// a malformed URI makes the constructor throw instead.
		return get != null;
	}
	
	/**
	 * Read by both execute methods; set it to false to send the request without credentials.
	 */
	public boolean mUseCredentials = true;
	
	public String executeRequest() throws Exception
	{
		String responseString = null;

		//milliseconds
        HttpParams httpParameters = new BasicHttpParams();
        // The connect timeout is 60 s here, and the read timeout of 300 s allows long gaps between
        // bytes of a slow reply; execute2Disk uses 60 s for both.
        int timeoutConnection = 60000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 300000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        hc = new DefaultHttpClient(httpParameters);
		
		// Only this method hands its client to the director; execute2Disk does not.
		ASDirector.getSharedInstance().addHttpClient(hc);
		try {
			HttpContext context = new BasicHttpContext();
			
			if(mUseCredentials)
			{
				// The account and password are offered only to the host and port of this request.
				hc.getCredentialsProvider().setCredentials(new AuthScope(get.getURI().getHost(), get.getURI().getPort()), new UsernamePasswordCredentials(ASDirector.getSharedInstance().mAccount, ASDirector.getSharedInstance().mPassword));
			}
			
			HttpResponse response = hc.execute(get, context);

			// Any status other than 200 returns null instead of throwing.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				InputStream inputStream = response.getEntity().getContent();
				
				byte[] data = new byte[4096];
				ByteArrayBuffer buf = new ByteArrayBuffer(4096);
				int n = 0;
				while (-1 != (n = inputStream.read(data))) 
				{
				    buf.append(data, 0, n);
				}

				// The whole body is buffered before it is decoded, so a multi-byte character split
				// across two reads is still decoded correctly.
				responseString = new String(buf.toByteArray(), "UTF-8");
			}						
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    // When HttpClient instance is no longer needed,
		    // shut down the connection manager to ensure
		    // immediate deallocation of all system resources
		    hc.getConnectionManager().shutdown();			
		}
		
		return responseString;
	}
	
	public String execute2Disk(String targetDirectory, String filename) throws Exception
	{
		// Both checks require a prior prepareRequest with a non-empty URL; otherwise the method
		// returns null without any network call.
		if(get == null)
		{
			return null;
		}
		
		if(url == null || url.equals(""))
		{
			return null;
		}
		
		File file = new File(targetDirectory, filename);
		
		File tempfile = null;
		
		//milliseconds
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 60000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        hc = new DefaultHttpClient(httpParameters);
		try 
		{
			File parentFilefile = file.getParentFile();
			if(!parentFilefile.exists())
			{
				parentFilefile.mkdirs();
			}
		
			// With no directory argument the file goes to the system temp directory. The prefix
			// "nas" plus the name always meets createTempFile's three-character minimum. Once this
			// file exists, the finally block deletes it on every exit.
			tempfile = File.createTempFile("nas" + filename, ".tmp");
			
			HttpContext context = new BasicHttpContext();
			
			if(mUseCredentials)
			{
				hc.getCredentialsProvider().setCredentials(new AuthScope(get.getURI().getHost(), get.getURI().getPort()), new UsernamePasswordCredentials(ASDirector.getSharedInstance().mAccount, ASDirector.getSharedInstance().mPassword));
			}
			
			HttpResponse response = hc.execute(get, context);

			// A non-200 status skips to the final return null, after the finally cleanup has run.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
	    		Log.i("test", "ASUrlGetRequest start:" + filename);
				String downFileString = null;
				
				// A Content-Length of "0" creates an empty target and succeeds without reading the
				// body. A chunked reply has no Content-Length, and its bytes are read as they come.
				Header contentLengthHeader = response.getLastHeader("Content-Length");
		    	String contentLength = contentLengthHeader != null ? contentLengthHeader.getValue() : null;
				if("0".equals(contentLength))
				{
					file.createNewFile();
					return "000";
				}
				else
				{
			    	if(mFileOperator != null)
			    	{
			    		// downFileString stays null without a file operator, but it is read only
			    		// inside the operator branch below.
			    		downFileString = String.format(mFileOperator.mContext.getString(R.string.doing_something), mFileOperator.mContext.getString(R.string.download_file));
			    	}
				}
								
				InputStream is = response.getEntity().getContent();
				
		        byte[] data = new byte[4096];
		        FileOutputStream fos = null;

		        int n = 0;
		        long write_count = 0;
		        while (-1 != (n = is.read(data))) 
		        {
		        	// The flag is checked after a read and before the write, so the chunk just
		        	// read is discarded. finally removes the temporary file, and the target file
		        	// is not touched.
		        	if(ASDirector.getSharedInstance().getIsCancel() == true)
		        	{
		        		Log.i("test", "ASUrlGetRequest cancel:" + filename);
		        		if(fos != null)
		        		{
		        			fos.close();
		        		}
		        		return null;
		        	}
		        	
		        	write_count += n;
		        	
		        	// The temporary file is opened on the first chunk, so an empty body never
		        	// opens it, and write_count stays 0.
		        	if(fos == null)
		        	{
		        		fos = new FileOutputStream(tempfile);
		        	}
		        	
					fos.write(data, 0, n);
					
					if(mFileOperator != null)
					{
						Intent intent = new Intent("com.garlano.omninas.action");
						intent.putExtra("fileOperatorType", mFileOperator.getFileOperatorType());
						intent.putExtra("actionType", ASActionType.SetProgressDialogMessage);
						// The message reads "<prefix>\n<name>\n<done> / <total>". The total is
						// parsed from Content-Length, so a non-numeric header throws here; without
						// one, the bytes read so far stand for it.
						intent.putExtra("message", String.format(downFileString + "\n%s\n%s / %s", filename, ProgressDialogA.getSize(write_count), ProgressDialogA.getSize(contentLength != null ? Long.parseLong(contentLength) : write_count)));
						mFileOperator.mContext.sendBroadcast(intent);				
			    		
				    	Intent incrementIntent = new Intent("com.garlano.omninas.action");
				    	incrementIntent.putExtra("fileOperatorType", mFileOperator.getFileOperatorType());
				    	incrementIntent.putExtra("actionType", ASActionType.FileEditIncrementProgress);
				    	// The increment is the size of this chunk, so a full 4096-byte read
				    	// advances progress by 4096.
				    	incrementIntent.putExtra("increment", (long)n);
				    	mFileOperator.mContext.sendBroadcast(incrementIntent);
				    	
				    	// Each reported chunk adds at least 1 ms, and the sleep can throw
				    	// InterruptedException, which is rethrown below.
				    	Thread.sleep(1);					
					}
		        }
		        is.close();
		        if(fos != null)
		        {
		        	fos.close();
		        }
		        
		        // A body that ends without any bytes, even with a missing or nonzero
		        // Content-Length, counts as failure and leaves an existing target unchanged.
		        if(write_count == 0)
		        {
		        	return null;
		        }
		        
		        // copy the finished temp file to the target file
		        InputStream in = new FileInputStream(tempfile);
		        // The target is opened and truncated only after the full body is in the temporary
		        // file, so a cancelled or failed download never damages an existing target.
		        OutputStream out = new FileOutputStream(file);
		        try
		        {
		        	byte[] buf = new byte[1024];
		        	int len;
		        	while ((len = in.read(buf)) > 0){
		        		out.write(buf, 0, len);
		        	}
		        }
		        finally
		        {
		        	in.close();
		        	out.close();
		        }
		        
	    		Log.i("test", "ASUrlGetRequest end:" + filename);
		        
		        return "000";				
			}						
		}
		catch(Exception e)
		{
			// Rethrown to the caller after finally has deleted the temporary file and shut down
			// the client.
			throw e;
		}
		finally
		{
			if(tempfile != null)
			{
				if(tempfile.exists())
				{
					tempfile.delete();
				}
			}
		    // When HttpClient instance is no longer needed,
		    // shut down the connection manager to ensure
		    // immediate deallocation of all system resources
		    hc.getConnectionManager().shutdown();			
		}
		
		return null;
	}

}
