/*
 * Builds and sends multipart HTTP POSTs to the server's directory API and returns the reply as
 * text. Callers set parameters, and a request type for prepareRequest, before calling
 * prepareUploadRequest or prepareRequest, and only then executeRequest. The prepare methods attach
 * the entity only when parameters is non-null, and their return value says whether they did.
 * executeRequest creates a new client with 60-second timeouts and registers it with the director.
 * It sends the director's account and password for any host and port when mUseCredentials is set,
 * and shuts down the connection manager afterwards.
 */
package com.garlano.omninas2.net;

import android.net.Uri;
import android.util.Base64;

import com.garlano.omninas2.ASDirector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ASUrlPostRequest 
{
	private DefaultHttpClient hc = null;
	private HttpPost post = null;
	
	/**
	 * Must be set before either prepare method. If it is null, both return false, although post
	 * has still been built.
	 */
	public MultipartEntity parameters = null;
	
	private ASUrlPostRequestType requestType;
	
	public void setRequestType(ASUrlPostRequestType reqType)
	{
		requestType = reqType;
	}
	
	public boolean prepareUploadRequest(String uploadFile, String targetPath) throws Exception
	{
		boolean result = false;
		String suffixString = "api/dir_post.php";
		// Each argument is Base64-encoded with DEFAULT flags, which add a trailing newline, and
		// then URL-encoded. For example, "a" becomes "YQ==\n" and then "YQ%3D%3D%0A".
		byte[] ufbuffer = Base64.encode(uploadFile.getBytes(), Base64.DEFAULT);
		String s = new String(ufbuffer);
		byte[] tpbuffer = Base64.encode(targetPath.getBytes(), Base64.DEFAULT);
		String t = new String(tpbuffer);
		suffixString = String.format("api/dir_post.php?g=%s&h=%s",
				Uri.encode(s, null),
				Uri.encode(t, null));
		post = new HttpPost(ASDirector.getSharedInstance().mWebBase + suffixString);
		
		if(post != null && parameters != null)
		{
			try
			{
				post.setEntity(parameters);
				
				result = true;
			}
			catch(Exception e)
			{
				throw e;
			}
		}
		
		return result;
	}
	
	public boolean mUseCredentials = true;
	
	public boolean prepareRequest() throws Exception
	{
		boolean result = false;
		String suffixString = "api/dir_post.php";
		
		// requestType must be set first, because a switch on null throws NullPointerException. All
		// listed types post to the same endpoint. Unknow leaves post unchanged and returns false.
		switch(requestType)
		{
		case CreateNewDirectory:
		case DeleteFile:
		case RenameFile:
		case MoveFile:
		case CopyDirectory:
		case UploadFile:
			suffixString = "api/dir_post.php";
			post = new HttpPost(ASDirector.getSharedInstance().mWebBase + suffixString);		
			
			if(post != null && parameters != null)
			{
				try
				{
					post.setEntity(parameters);
					
					result = true;
				}
				catch(Exception e)
				{
					throw e;
				}
			}			
		case Unknow:
		default:
			break;
		}
		
		return result;
	}
	
	public String executeRequest()throws Exception
	{
		String responseString = null;
		// Without a successful prepare call, post is null and this returns null without any
		// network call.
		if(post == null)
		{
			return null;
		}

		//milliseconds
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 60000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        hc = new DefaultHttpClient(httpParameters);
		
		ASDirector.getSharedInstance().addHttpClient(hc);
		try
		{
			HttpContext context = new BasicHttpContext();
			
			if(mUseCredentials)
			{
				hc.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(ASDirector.getSharedInstance().mAccount, ASDirector.getSharedInstance().mPassword));
			}
						
			HttpResponse response = hc.execute(post, context);
			
			// Any status other than 200 returns null.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{				
		        InputStream inputStream = response.getEntity().getContent();
		    
		        
		        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
		        StringBuffer stringBuffer = new StringBuffer();
		        String line;
		        // readLine strips line terminators, so a reply of "a\nb" becomes "ab".
		        while ((line = bufferedReader.readLine()) != null) 
		        {
		            stringBuffer.append(line);
		        }
		    
		        responseString = stringBuffer.toString();				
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
}
