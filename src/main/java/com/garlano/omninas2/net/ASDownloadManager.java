/*
 * Runs queued download requests one at a time on background threads, and drops any request whose
 * target path is already queued. addRequest appends to a static list and, when no chain is
 * running, starts a RequestRunner for that request. Each runner executes its request and
 * broadcasts a completion intent when the result is non-null and a file operator is set. It then
 * removes its request and starts a thread for the next queued one, or clears the processing flag.
 * The list is the lock for every queue change, and clearAllRequest empties it between the
 * director's cancel and reset calls.
 */
package com.garlano.omninas2.net;

import android.content.Intent;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;

import java.util.ArrayList;
import java.util.Iterator;

public class ASDownloadManager
{
	private static final ASDownloadManager mSharedInstance = new ASDownloadManager();
	private static ArrayList<ASDownloadRequest> requestArray = new ArrayList<ASDownloadRequest>();
	/**
	 * Changed only under the requestArray lock; true while a runner chain exists, so a second
	 * addRequest does not start a parallel download thread.
	 */
	boolean requestProcessing = false;
	
	public static ASDownloadManager getSharedInstance()
	{
		return mSharedInstance;
	}
	
	/**
	 * The running request stays in the list until it finishes, so isDownloadProcessing still
	 * reports its path as queued while it downloads.
	 */
	private class RequestRunner implements Runnable
	{
		ASDownloadRequest mRequest = null;
		
		public RequestRunner(ASDownloadRequest req)
		{
			mRequest = req;
		}
		
		@Override
		public void run() {
			if(mRequest.prepareRequest())
			{
				String res = mRequest.execute2Disk();
				if(res != null)
				{
					//res = format : 000 -> success
					if(mRequest.mFileOperator != null)
					{
						Intent intent = new Intent("com.garlano.omninas.action");
						intent.putExtra("fileOperatorType", mRequest.mFileOperator.getFileOperatorType());
						intent.putExtra("actionType", ASActionType.DownloadFileCompleted);
						intent.putExtra("filename", mRequest.mFileName);
						mRequest.mFileOperator.mContext.sendBroadcast(intent);					
					}
				}
			}
			
			//remove
			synchronized(requestArray)
			{
				// A request that is no longer listed was dropped by clearAllRequest, which also
				// ended this chain, so it starts nothing.
				if(!requestArray.remove(mRequest))
				{
					return;
				}
			
				//next
				if(requestArray.size() > 0)
				{
					ASDownloadRequest req = requestArray.get(0);
					Thread t = new Thread(null, new RequestRunner(req), "url request");
					t.start();			
				}		
				else
				{
					requestProcessing = false;				
				}
			}
		}
	}
	
	public boolean isDownloadProcessing(String reqPath)
	{
		synchronized(requestArray)
		{
			Iterator<ASDownloadRequest> itr = requestArray.iterator();
			while(itr.hasNext())
			{
				ASDownloadRequest req = itr.next();
				if(req.getPath().compareTo(reqPath) == 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	public void addRequest(ASDownloadRequest req)
	{
		// A request whose path matches any queued or running request is dropped without notice.
		if(isDownloadProcessing(req.getPath()))
		{
			return;
		}
		
		synchronized(requestArray)
		{
			requestArray.add(req);
		
			if(requestProcessing == false)
			{
				requestProcessing = true;
				Thread t = new Thread(null, new RequestRunner(req), "url request");
				t.start();
			}
		}
	}
	
	public void clearAllRequest()
	{
		ASDirector.getSharedInstance().cancelRequest();
		synchronized(requestArray)
		{
			requestProcessing = false;
			requestArray.clear();
		}
		
		// The director's cancel state is reset only after this pause, which gives a running
		// transfer that polls the flag once per chunk a chance to see it first.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		ASDirector.getSharedInstance().resetCancelState();
	}
}
