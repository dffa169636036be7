/*
 * Base for a download that writes one file under a target directory; ASDownloadManager calls
 * prepareRequest and, if that returns true, execute2Disk.
 */
package com.garlano.omninas2.net;

import com.garlano.omninas2.fileoperator.ASFileOperator;

public abstract class ASDownloadRequest 
{
	public String mTargetDirectory;
	public String mFileName;
	public ASFileOperator mFileOperator = null;
	
	/**
	 * Joins the two parts with exactly one slash, so "/sdcard/nas" and "/sdcard/nas/" both give
	 * "/sdcard/nas/a.jpg".
	 */
	public String getPath()
	{
		if(mTargetDirectory.endsWith("/"))
		{
			return mTargetDirectory + mFileName;
		}
		else
		{
			return mTargetDirectory + "/" + mFileName;
		}
	}
	
	abstract public boolean prepareRequest();
	abstract public String execute2Disk();
}
