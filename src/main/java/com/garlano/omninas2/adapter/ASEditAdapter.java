/*
 * Fills each row of an edit-option list with an item's name and picture, inflating edit_option_row
 * only when there is no row to reuse.
 */
package com.garlano.omninas2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.omninas2.R;
import com.garlano.omninas2.struct.ASEidtItem;

public class ASEditAdapter extends ArrayAdapter<ASEidtItem> {
	private LayoutInflater mInflater;
	
	/**
	 * Caches the two child views per row so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView mName;
		ImageView mPicture;
	}
	
	public ASEditAdapter(Context context, int resourceId, ASEidtItem[] objects) {
		super(context, resourceId, objects);
		
		mInflater = LayoutInflater.from(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 
    	ViewHolder holder;
    	if (convertView == null) {
    		convertView = mInflater.inflate(R.layout.edit_option_row, null);
    		
    		holder = new ViewHolder();
    		
    		holder.mName = (TextView) convertView.findViewById(R.id.edititemrow_name);
    		holder.mPicture = (ImageView) convertView.findViewById(R.id.edititemrow_imageview);
    		
    		// Storing the holder in the row's tag lets a recycled convertView hand it back later.
    		convertView.setTag(holder);
    	}
    	else {
    		holder = (ViewHolder) convertView.getTag();
    	}
    	
    	ASEidtItem fileItem = getItem(position);
    	
		// Both fields are set on every call because a reused row still shows the previous item's
		// name and picture.
		holder.mName.setText(fileItem.getName());
    	holder.mPicture.setBackgroundResource(fileItem.getDrawable());
    	
    	return convertView;
    }
}
