/*
 * Lists the files of the play list named by the launching intent and starts ASVideoView to play
 * them. The files come from the shared ASDirector file operator for the current server. A tap
 * plays from the tapped file, the sequence button plays from the first file, and the shuffle
 * button plays a shuffled copy. The long-press menu either erases a file or enters a move mode, in
 * which the next tap picks the insert position instead of playing. After each change fileList is
 * reloaded and filesName is kept in the same order, so one adapter position indexes both.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.garlano.omninas2.struct.ASFile;

import java.util.ArrayList;
import java.util.Random;

// Shows the files of a play list and plays them.
public class STPlayListFileView extends Activity {
	
	/**
	 * Item ids of the long-press menu; onContextItemSelected switches on them, so they must stay
	 * distinct.
	 */
	private static final int MENU_MOVE = 0;
    private static final int MENU_ERASE = MENU_MOVE + 1;
    
	private Activity mContext = null;
	private ListView fileListView;
	/**
	 * Backing list of the adapter, so it is only edited in place (clear, add, remove) and never
	 * replaced, followed by notifyDataSetChanged.
	 */
	private ArrayList<String> filesName;
    private ArrayList<ASFile> fileList;

    private String listName = null;
    /**
     * Set by the Move menu item; while true, the next tap is taken as the move target and clears
     * it, with moveSource holding the long-pressed position.
     */
    private boolean isMoveItem = false;
    private int moveSource;
    private int moveTarget;
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mContext = this;
		
		setContentView(R.layout.play_list_file_view);
		
		// This play list name keys every later load, move and erase call.
		listName = mContext.getIntent().getStringExtra(Constants.EXTRA_SElECTED_PLAY_LIST);
		setTitle(listName);
				
				
    	// init the filesName and fileList.
		fileList = ASDirector.getSharedInstance().mFileOperator.getMusicFileList(ASDirector.getSharedInstance().mServerName, 
				listName);
		
		filesName = new ArrayList<String>();
		for (ASFile file : fileList) {
			filesName.add(file.getName());
		}

		ArrayAdapter<String> fileViewAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_list_item_checked, filesName);

		fileListView = (ListView) this.findViewById(R.id.lstPlayListFile);
		fileListView.setAdapter(fileViewAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, ASVideoView.class);
				Log.v("Vic", "item " + position + " is clicking.");
				// In move mode the tap completes the move: Move on position 3 followed by a tap on
				// 0 calls musicItemMove with source 3 and target 0, then reloads.
				if (isMoveItem) {
					isMoveItem = false;
					moveTarget = position;
					
			    	ASDirector.getSharedInstance().mFileOperator.musicItemMove(ASDirector.getSharedInstance().mServerName, 
			    			listName, moveSource, moveTarget);
					
			    	// Reload file list and filesName.
					fileList = ASDirector.getSharedInstance().mFileOperator.getMusicFileList(ASDirector.getSharedInstance().mServerName, 
							listName);
					// Cleared and refilled rather than replaced, so the adapter keeps pointing at
					// the same list.
					filesName.clear();
					for (ASFile file : fileList) {
						filesName.add(file.getName());
					}
					((BaseAdapter) fileListView.getAdapter()).notifyDataSetChanged();

				} else {
					// The tapped position doubles as the start index in the passed list, since
					// filesName and fileList share the same order.
					intent.putExtra(Constants.EXTRA_VIDEO_INDEX, position);
					intent.putExtra(Constants.EXTRA_VIDEOS, fileList);
					STPlayListFileView.this.startActivity(intent);
				}
			}
		});
		
		fileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Arguments are group, item id, order and title; orders 1 and 2 put Move above
				// Erase.
				menu.add(0, MENU_MOVE, 1, R.string.move);								
				menu.add(0, MENU_ERASE, 2, R.string.erase);								
			}
		});
		
        // playlist buttons
        ImageButton btnSequencePlay = (ImageButton)mContext.findViewById(R.id.imgBtnSequence);
        btnSequencePlay.setOnClickListener(new View.OnClickListener() {		
			
			public void onClick(View v) {
	    	    // play list button when it clicked, it will trigger to play music with the play list.		

				if (fileList.size() == 0) {
					showToast(mContext.getString(R.string.no_music_can_be_play));
					return;
				}

				Intent intent = new Intent(mContext, ASVideoView.class);
				
				intent.putExtra(Constants.EXTRA_VIDEO_INDEX, 0);
				intent.putExtra(Constants.EXTRA_VIDEOS, fileList);
    	    	startActivity(intent);
			} 	    		

        });
        
        ImageButton btnShufflePlay = (ImageButton)mContext.findViewById(R.id.imgBtnShuffle);
        btnShufflePlay.setOnClickListener(new View.OnClickListener() {		
			
			public void onClick(View v) {
	    	    // shuffle button when it clicked, it will trigger to play music with the shuffle play list.		

				if (fileList.size() == 0) {
					showToast(mContext.getString(R.string.no_music_can_be_play));
					return;
				}
				
				// Create a shuffle list.
				Random r = new Random();
				// Shuffles a shallow copy, so fileList and the displayed order stay unchanged.
				ArrayList<ASFile> tmpFileList = (ArrayList<ASFile>)fileList.clone();
				int count = tmpFileList.size();
	            int p;
	            // Fisher–Yates shuffle: each step swaps slot i with a random slot from i to
	            // count-1. For count 3, i=0 picks p from 0..2 and i=1 picks p from 1..2, giving
	            // each of the 6 orders an equal chance; the last slot needs no pass.
	            for (int i=0;i<count-1;i++) {
                    p = r.nextInt(count-i)+i;
                    ASFile tmpFile1 = tmpFileList.get(p);
                    ASFile tmpFile2 = tmpFileList.get(i);
                    tmpFileList.set(p, tmpFile2);
                    tmpFileList.set(i, tmpFile1);
	            }
				
				Intent intent = new Intent(mContext, ASVideoView.class);

				// Playback starts at index 0 of the shuffled list, so the first file played is
				// itself random.
				intent.putExtra(Constants.EXTRA_VIDEO_INDEX, 0);
				intent.putExtra(Constants.EXTRA_VIDEOS, tmpFileList);
    	    	startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Row position of the long-pressed item, taken from the adapter context menu info that the
		// ListView attaches.
		int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		int id = item.getItemId();
		Log.v("Vic", "Pos = " + pos + ", Id = " + id);
		
		switch(id){
		case MENU_MOVE:
			// Only records the source; the move itself happens on the next item click.
			isMoveItem = true;
			moveSource = pos;
			showToast(mContext.getString(R.string.please_select_insert_position));
			break;
		case MENU_ERASE:
	    	// The file to remove is named by its shown name at pos.
	    	ASDirector.getSharedInstance().mFileOperator.removeMusicFromPlayList(ASDirector.getSharedInstance().mServerName, 
	    			listName, filesName.get(pos));
			// Reload file list so that it stays in step with filesName.
			fileList = ASDirector.getSharedInstance().mFileOperator.getMusicFileList(ASDirector.getSharedInstance().mServerName, 
					listName);
			filesName.remove(pos);
			((BaseAdapter) fileListView.getAdapter()).notifyDataSetChanged();
			break;
		}
		return super.onContextItemSelected(item);
	}
    private void showToast(String text) {
    	// Short toast centred on the screen.
    	Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();	    		
	}
}
