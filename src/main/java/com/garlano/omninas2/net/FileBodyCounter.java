/*
 * A multipart file part that streams its file into the request body in 4096-byte chunks and
 * reports progress. After each read it checks the director's cancel flag. When setFileOperator has
 * been called, it broadcasts a progress message and a byte increment through the operator's
 * context until the count reaches the file length. bComplete then stops those broadcasts,
 * including for any later writeTo call on the same instance.
 */
package com.garlano.omninas2.net;

import android.app.ProgressDialogA;
import android.content.Intent;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.R;
import com.garlano.omninas2.fileoperator.ASFileOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyCounter extends FileBody
{
	private ASFileOperator mFileOperator = null;
	private String mDownFileString;
	private boolean bComplete = false;
	
	public FileBodyCounter(File file) 
	{
		super(file);
	}

	/**
	 * The operator must be non-null and have a context, because the message prefix is built from
	 * its string resources right away.
	 */
	public void setFileOperator(ASFileOperator fileOperator)
	{
		mFileOperator = fileOperator;
		mDownFileString = String.format(mFileOperator.mContext.getString(R.string.doing_something), mFileOperator.mContext.getString(R.string.upload_file));
	}
		
	@Override
	public void writeTo(OutputStream out) throws IOException 
	{
		if (out == null) 
		{
            throw new IllegalArgumentException("Output stream may not be null");
		}
		
		long write_count = 0;
		File file = getFile();
		InputStream in = new FileInputStream(getFile());
        try 
        {
           byte[] tmp = new byte[4096];
           int l;
           while ((l = in.read(tmp)) != -1) 
           {	 
        	   // The flag is checked before the write, so on cancel the chunk just read is not
        	   // sent and out is not flushed; finally still closes the input.
        	   if(ASDirector.getSharedInstance().getIsCancel() == true)
        	   {
        		   return;
        	   }
        	   
        	   out.write(tmp, 0, l);
        	   write_count += l;
	        	   
        	   // bComplete is never reset, so a second writeTo on this part sends no progress.
        	   if(mFileOperator != null && bComplete == false)
    		   {
        		   	Intent intent = new Intent("com.garlano.omninas.action");
        		   	intent.putExtra("fileOperatorType", mFileOperator.getFileOperatorType());
        		   	intent.putExtra("actionType", ASActionType.SetProgressDialogMessage);
        		   	intent.putExtra("message", String.format(mDownFileString + "\n%s\n%s / %s", file.getName(), ProgressDialogA.getSize(write_count), ProgressDialogA.getSize(file.length())));
        		   	mFileOperator.mContext.sendBroadcast(intent);
    		   	
        		   	Intent incrementIntent = new Intent("com.garlano.omninas.action");
        		   	incrementIntent.putExtra("fileOperatorType", mFileOperator.getFileOperatorType());
        		   	incrementIntent.putExtra("actionType", ASActionType.FileEditIncrementProgress);
        		   	incrementIntent.putExtra("increment", (long)l);
        		   	mFileOperator.mContext.sendBroadcast(incrementIntent);
    		   		Thread.sleep(1);
    		   }
    		   
    		   // For a 10000-byte file, reads of 4096, 4096 and 1808 bytes reach 10000 on the
    		   // third chunk, so bComplete is set after that chunk's broadcasts.
    		   if(write_count >= file.length())
    		   {
    			   bComplete = true;
    		   }
           }
           out.flush();
        } 
        catch(InterruptedException e)
        {
			e.printStackTrace();
		}
        finally
        {
            in.close();
        }
	}
}
