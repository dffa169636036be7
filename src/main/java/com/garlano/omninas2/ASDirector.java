/*
 * Holds process-wide state in one eagerly created instance: the selected local and remote files,
 * the file operators, login and host fields, each side's current directory and a cancel flag.
 * cancelRequest shuts down every HTTP client registered through addHttpClient and sets the flag
 * that workers poll through getIsCancel. The flag stays set until resetCancelState is called, so
 * that call must come before new work starts. Both current paths are stored with a trailing slash.
 */
package com.garlano.omninas2;

import com.garlano.omninas2.fileoperator.ASFileOperator;
import com.garlano.omninas2.struct.ASFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;

public class ASDirector {
	private static final ASDirector mSharedInstance = new ASDirector();
	public List<ASFile> mLocalSelectedFiles = new ArrayList<ASFile>();
    public List<ASFile> mRemoteSelectedFiles = new ArrayList<ASFile>();
    private List<DefaultHttpClient> mHttpClients = new ArrayList<DefaultHttpClient>();
    private String mNasCurrentPath = "/";
    private String mLoaclCurrentPath = "/";
    
	public ASFileOperator mLoaclFileOperator = null;
	public ASFileOperator mNasFileOperator = null;
	public ASFileOperator mFileOperator = null;
	
	public String mWebBase = null;
    public String mAccount = null;
    public String mPassword = null;
    public String mDecryptPassword = null;
    public String mHost = null;
    public String mServerName = null;
    
	/**
	 * Volatile so that a cancel made on one thread is seen by workers polling getIsCancel on other
	 * threads.
	 */
	private volatile boolean mIsCancel = false;

    public static ASDirector getSharedInstance() {
    	return mSharedInstance;
    }
    
    public void addHttpClient(DefaultHttpClient httpClient) {
    	synchronized(mHttpClients) {
    		mHttpClients.add(httpClient);
    	}
    }
    
    public void cancelRequest() {
    	synchronized(mHttpClients) {
    		mIsCancel = true;
    		for(DefaultHttpClient httpClient : mHttpClients) {
        		httpClient.getConnectionManager().shutdown();
        	}
        	// Clearing the list after shutdown means a later cancel touches only clients added
        	// since this one.
        	mHttpClients.clear();
    	}
    }
    
    public void resetCancelState() {
    	mIsCancel = false;
    }
    
    public boolean getIsCancel() {
    	return mIsCancel;
    }
    
    public void setNasCurrentPath(String currentPath) {
    	// For example "/photos" becomes "/photos/", while "/" is kept as it is.
    	if(!currentPath.endsWith("/")){
    		currentPath = currentPath + "/";
    	}
    	mNasCurrentPath = currentPath;
    }
    
    public String getNasCurrentPath() {
    	return mNasCurrentPath;
    }
    
    public void setLocalCurrentPath(String currentPath) {
    	if(!currentPath.endsWith("/")){
    		currentPath = currentPath + "/";
    	}
    	mLoaclCurrentPath = currentPath;
    }
    
    public String getLocalCurrentPath() {
    	return mLoaclCurrentPath;
    }
    
    public void DeleteDownloadedDirectory() {
    	if(mLoaclFileOperator != null) {
    		String directory = mLoaclFileOperator.getDownloadTempDirectory();
    		// The temporary download directory is left alone while the local side is browsing it,
    		// judged by an exact string match.
    		if(mLoaclFileOperator.getCurrentPath().compareTo(directory) != 0) {
    			File downloadTempDirectory = new File(directory);
    			try{
    				// deleteFile takes an ASFile, so the directory is wrapped in one built from
    				// the File's name, path, type, permissions and length.
    				mLoaclFileOperator.deleteFile(new ASFile(downloadTempDirectory.getName(), 
    						downloadTempDirectory.getPath(), 
    						downloadTempDirectory.isDirectory(),
    						downloadTempDirectory.canRead(),
    						downloadTempDirectory.canWrite(),
    						downloadTempDirectory.length()));
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    }
}
