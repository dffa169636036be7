/*
 * Decodes one image file off the UI thread and hands it to the matching child view of a ViewGroup.
 * The Bundle supplies FILENAME and IS_THUMBNAIL, and the flag caps the longest side at 100 or 1024
 * pixels. The background step returns a map from the file's base name to a Bitmap, or to a Movie
 * for GIFs shown in a PhotoPager. onPostExecute then finds the child whose R.id.file_name tag
 * equals that key, sets the content, and sends MSG_TASK_DONE to the handler.
 */
package com.garlano.omninas2.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.omninas2.ASImageView;
import com.garlano.omninas2.R;
import com.garlano.omninas2.utilities.StringUtils;
import com.garlano.omninas2.widget.PhotoPager;
import com.garlano.omninas2.widget.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class LoadBitmapTask extends AsyncTask<Bundle, Void, Hashtable<String, Object>>{
	private final ViewGroup mGroup;
	private final Handler mHandler;
	public static final String IS_THUMBNAIL = "is_thumbnail";
	public static final String FILENAME = "filename";
    private static final int IMAGE_MAX_SIZE = 1024;
    private static final int THUMBNAIL_MAX_SIZE = 100;
	
	public LoadBitmapTask(ViewGroup group, Handler handler){
		super();
		this.mGroup = group;
		this.mHandler = handler;
	}

    /**
     * Reads only the image bounds and picks a power-of-two downsample. For example, a 4000 px side
     * with maxSize 1024 gives log(0.256)/log(0.5) ≈ 1.97, which rounds to 2, so the sample size is
     * 4 (1000 px). Returns -1 if the file cannot be read.
     */
    private int getSampleSize(File file, int maxSize){
    	int sampleSize = 1;
    	try{
    		BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis;
			fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			if(options.outHeight > maxSize || options.outWidth > maxSize){
				sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) /
						Math.log(0.5d)));
			}
    	}catch(IOException ioe){
    		return -1;
    	}
    	return sampleSize;
    }
    
	@Override
	protected Hashtable<String, Object> doInBackground(Bundle... params) {
		boolean isThumbnail = params[0].getBoolean(IS_THUMBNAIL);
		String filename = params[0].getString(FILENAME);
		File file = new File(filename);

		int size = 0;
		if(isThumbnail){
			size = THUMBNAIL_MAX_SIZE;
		}else {
			size = IMAGE_MAX_SIZE;
		}
		int sampleSize =  getSampleSize(file, size);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// On -1 the default sample size is kept, so the decode below runs at full resolution.
		if(sampleSize != -1){
			options.inSampleSize = sampleSize;
		}
		
		// Holds either a Bitmap or, for GIFs shown in the pager, a Movie
		Object bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			
			// Movie.decodeByteArray needs the whole file, so the GIF is copied into memory first,
			// and it is never downsampled.
			if(StringUtils.getExtension(filename).equalsIgnoreCase("gif") && mGroup instanceof PhotoPager){
				Movie gifMovie= null;
				final int READ_BUF_SIZE = 1024;
				ByteArrayOutputStream bos  = new ByteArrayOutputStream();
				int byteRead;
				byte[] buffer = new byte[READ_BUF_SIZE];
				while((byteRead = fis.read(buffer)) != -1){
					bos.write(buffer, 0, byteRead);
				}
				buffer = bos.toByteArray();
				gifMovie = Movie.decodeByteArray(buffer, 0, buffer.length);
				bitmap = gifMovie;
			}else
			
			bitmap = BitmapFactory.decodeStream(fis, null, options);
	        if(bitmap != null){
		        Hashtable<String, Object> container = new Hashtable<String, Object>();
		        // The key is the base name, which must equal the view's file-name tag for
		        // onPostExecute to find it.
		        container.put(new File(filename).getName(), bitmap);
		        return container;
	        }
	        
		} catch (FileNotFoundException fnfe){
			
		}catch(IOException ioe){
			
		} finally {
			if(fis != null){
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}
		}
		
		// Reached when the file is missing, a read fails, or nothing could be decoded.
		return null;
	}
	
	@Override
	protected void onPostExecute(Hashtable<String, Object> result){
		
		int childrenCount = mGroup.getChildCount();
		String img_fname = null;
		for(int i=0; i<childrenCount; i++){
			// Every child is cast to ImageView.
			ImageView imgView =  (ImageView) mGroup.getChildAt(i);
			img_fname = (String) imgView.getTag(R.id.file_name);
			// An untagged child or a null result leaves the method before the handler is notified.
			if(null == img_fname) return;
			if(null == result) return;
			if(result.containsKey(img_fname)){
				if(result.get(img_fname) instanceof Bitmap){
					imgView.setImageBitmap((Bitmap) result.get(img_fname));
				}else if (result.get(img_fname) instanceof Movie && imgView instanceof TouchImageView){
					((TouchImageView)imgView).setMovie((Movie) result.get(img_fname));
					imgView.postInvalidate();
				}
				// Stops at the first child whose tag matches.
				break;	
			}
		}
		
		super.onPostExecute(result);
		
		// notify that the bitmap has been loaded
		this.mHandler.sendEmptyMessage(ASImageView.MSG_TASK_DONE);
	}
	
}
