/*
 * Fills each row of a file list with an icon, the file name and a selection checkbox tied to the
 * shared ASFileOperator. For image files it decodes a small thumbnail, either from the local file
 * or, for remote operators, from a copy under the app cache directory. When that copy is absent it
 * queues a download into the same cache path, so a later redraw of the row can find it. Checking
 * or unchecking a row adds the file to or removes it from the operator's selection, and each
 * redraw reads the checkbox state back from it.
 */
package com.garlano.omninas2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.omninas2.ASFileOperatorType;
import com.garlano.omninas2.R;
import com.garlano.omninas2.fileoperator.ASFileOperator;
import com.garlano.omninas2.net.ASDownloadManager;
import com.garlano.omninas2.net.ASDownloadUrlGetRequest;
import com.garlano.omninas2.struct.ASFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ASFileAdapter extends ArrayAdapter<ASFile> {
	
	private ASFileOperator mFileOperator;
	private LayoutInflater mInflater;
	
	/**
	 * Keeps the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView mFileName;
		CheckBox mCheckBox;
		ImageView mImageView;
	}
	
	public ASFileAdapter(Context context, int resourceId, List<ASFile> objects, ASFileOperator fileOpertor) {
		super(context, resourceId, objects);
		
		mInflater = LayoutInflater.from(context);
		mFileOperator = fileOpertor;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) { 
    	ViewHolder holder;
    	if (convertView == null) {
    		convertView = mInflater.inflate(R.layout.asfile_row, null);
    		
    		holder = new ViewHolder();
    		
    		holder.mFileName = (TextView) convertView.findViewById(R.id.row_path);
    		holder.mImageView = (ImageView) convertView.findViewById(R.id.row_imageview);
    		holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.row_checkbox);
    		
    		convertView.setTag(holder);
    	}
    	else {
    		holder = (ViewHolder) convertView.getTag();
    	}
    	
    	final ASFile file = getItem(position);
    	// Sets the generic icon first so a recycled row never keeps the previous file's thumbnail;
    	// an image thumbnail below may replace it.
    	holder.mImageView.setBackgroundResource(file.getIsDirectory() ? R.drawable.directory : R.drawable.file);
    	
    	int index = file.getName().lastIndexOf(".");
    	boolean isASLocalFileOperator;
    	
    	if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
    		isASLocalFileOperator = true;
    	}
    	else {
    		isASLocalFileOperator = false;
    	}
    	
    	// Only files whose name contains a dot get an extension; directories and names without a
    	// dot keep the generic icon.
    	if (file.getIsDirectory() == false && index != -1) {
        	// Lowercasing lets a name such as "Photo.JPG" map through MimeTypeMap to image/jpeg.
        	String extension = file.getName().substring(index + 1).toLowerCase();
        	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        	if (mimeType != null && mimeType.startsWith("image/")) {
        		
        		File theFile;
        		if (isASLocalFileOperator) {
        			theFile = new File(file.getFullPath());
        		}
        		else {
                	File cacheDir = this.getContext().getCacheDir();
                	// The cache copy mirrors the remote folder: parent /photos and name a.jpg give
                	// <cache>/photos/a.jpg, the same place the download request below writes to.
                	theFile = new File(cacheDir.getPath() + file.getParent(), file.getName());
        		}
        		
        		if (theFile.exists()) {
    	    		try {
    	    			BitmapFactory.Options bounds = new BitmapFactory.Options();
    	    			// This first pass only reads the image size, without decoding pixels.
    	    			bounds.inJustDecodeBounds = true;
    	    			FileInputStream fis = new FileInputStream(theFile);
    	    			BitmapFactory.decodeStream(fis, null, bounds);
    	    			fis.close();
    	    			
    	    			// Sample the thumbnail down by a power of two towards 48 px
    	    			int size = 48;
    	    			int scale = 1;
    	    			if (bounds.outHeight > size || bounds.outWidth > size) {
    	    			    // For example, a 400x300 image gives 48/400 = 0.12, and log base 0.5
    	    			    // of 0.12 is about 3.06, which rounds to 3, so the scale is 8 and the
    	    			    // thumbnail is 50x38; images of at most 48 px keep scale 1.
    	    			    scale = (int)Math.pow(2, (int) Math.round(Math.log(size / (double) Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
    	    			}
    	    			BitmapFactory.Options opts = new BitmapFactory.Options();
    	    			opts.inSampleSize = scale;
    	    			// A new stream is opened because the size pass already read the first one.
    	    			fis = new FileInputStream(theFile);
    	    			Bitmap originBitmap = BitmapFactory.decodeStream(fis, null, opts);

    	    			fis.close();
    	    			
    	    			Drawable drawable = new BitmapDrawable(originBitmap);
    	    			
    	    			holder.mImageView.setBackgroundDrawable(drawable);
    				} catch (Exception e) {
    					Log.e("test", e.getMessage());
    				}
	    		}
	    		else {
	    			// Local files that do not exist are left alone; only remote images are fetched
	    			// into the cache.
	    			if (isASLocalFileOperator == false) {
	    	        	File cacheDir = this.getContext().getCacheDir();

                    	ASDownloadUrlGetRequest request = new ASDownloadUrlGetRequest();
                		request.mFileOperator = mFileOperator;
                    	request.mFileName = file.getName();
                    	request.mTargetDirectory = cacheDir.getPath() + file.getParent();
                    	request.SetUrl(file.getFullPath());
                    	ASDownloadManager.getSharedInstance().addRequest(request);
	    			}
	    		}
        	}  
    	}
    	
    	// These are set on every call so a recycled row always starts with white text and an
    	// enabled checkbox.
    	holder.mFileName.setTextColor(Color.WHITE);
		holder.mCheckBox.setEnabled(true);
    	
		holder.mFileName.setText(file.getName());
    	holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The listener captures this row's file, so the selection follows the item
					// shown rather than the reused view.
					mFileOperator.addSelectFile(file);
				}
				else {
					mFileOperator.removeSelectFile(file);
				}
			}
		});
    	// The new listener is attached before setChecked, so if the state changes, the callback
    	// updates this file and not the file the recycled row showed before; the operator's
    	// selection decides the checkbox state.
    	boolean check = mFileOperator.containsSelectedFile(file);
    	holder.mCheckBox.setChecked(check);
   	
    	return convertView;
    }
}
