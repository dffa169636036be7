/*
 * Downloads a file from the server's image endpoint to the target path by delegating to an
 * ASUrlGetRequest; SetUrl must run before prepareRequest.
 */
package com.garlano.omninas2.net;

import android.net.Uri;

import com.garlano.omninas2.ASDirector;

public class ASDownloadUrlGetRequest extends ASDownloadRequest
{
	public ASUrlGetRequest mUrlGetRequest = null;
	
	private String mDownloadUrl;
	
	public ASDownloadUrlGetRequest()
	{
		mUrlGetRequest = new ASUrlGetRequest();
	}
	
	public void SetUrl(String filePath)
	{
		// With no allowed characters, Uri.encode escapes the whole path, so "/a b" becomes
		// "%2Fa%20b".
		mDownloadUrl = String.format("%sapi/img.php?p=%s",
				ASDirector.getSharedInstance().mWebBase,
				Uri.encode(filePath, null)
				);		
	}
	
	@Override
	public boolean prepareRequest() 
	{
		return mUrlGetRequest.prepareRequest(mDownloadUrl);
	}
	
	@Override
	public String execute2Disk()
	{
		String result = null;
		try
		{
			// Exceptions are swallowed here, so every failure reaches the manager as a null
			// result.
			result = mUrlGetRequest.execute2Disk(mTargetDirectory, mFileName);
		}
		catch(Exception e)
		{
			
		}
		return result;
	}
}
