/*
 * Shows the play lists saved for the current server and lets the user open, create, erase or pick
 * one. The names come from the "play_list" preferences, stored under the server name as one
 * "::"-joined string, and are split into playLists. That same list backs the ListView adapter, so
 * every add or erase edits playLists, rewrites the joined string and refreshes the adapter. A tap
 * on a row does one of three things depending on two flags: it opens the list's files, adds the
 * already selected files to it, or plays its music.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.garlano.omninas2.struct.ASFile;

import java.util.ArrayList;
import java.util.Arrays;

public class STPlayListView extends Activity {
	/**
	 * Holds this activity so the anonymous listeners below can use it as their context.
	 */
	private Activity mContext = null;
	private ArrayList<String> playLists;
	private ImageButton btnAddPlayList, btnPlayPlayList;
	private ListView playListView;
	/**
	 * Set by the play button; together with isSelectPlayList it makes the next row tap play the
	 * tapped list instead of opening it.
	 */
	private boolean isPlayMusic = false;
	/**
	 * True when the caller passed selectPlayList, meaning a row tap adds the selected files to
	 * that list and closes this screen; the play button also sets it.
	 */
	private boolean isSelectPlayList;
	private String tmpPlayLists[] = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mContext.setTitle(mContext.getString(R.string.play_list));
		setContentView(R.layout.play_list_view);
		
        // Each server has its own entry, keyed by mServerName; a missing key yields "", which
        // means no lists yet.
        SharedPreferences sharedPreferences = getSharedPreferences("play_list", MODE_PRIVATE);
        String tmpString = sharedPreferences.getString(ASDirector.getSharedInstance().mServerName, "");
		
		if (tmpString.equals("") == false) {
			// For example "Rock::Jazz" splits into Rock and Jazz; the ArrayList copy is needed
			// because the list from Arrays.asList cannot grow or shrink, and adding or erasing
			// changes its size.
			tmpPlayLists = tmpString.split("::");
			playLists = new ArrayList<String>(Arrays.asList(tmpPlayLists));
		}
		else {
			playLists = new ArrayList<String>();
		}
		isSelectPlayList = mContext.getIntent().getBooleanExtra("selectPlayList", false);
		
		
		// The adapter wraps playLists itself, so later changes to the list appear once
		// notifyDataSetChanged is called.
		ArrayAdapter<String> playListItem = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, playLists);
		playListView = (ListView) findViewById(R.id.lstPlayList);
		
		playListView.setAdapter(playListItem);
		playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> arg0,
					View arg1,
					int arg2,
					long arg3){
				Log.v("Vic", "Pos = " + arg2 + " id = " + arg3);
				// In normal mode the tap opens the tapped list's file view, passing the list name.
				if (isSelectPlayList == false) {
					Intent intent = new Intent();
					intent.setClass(mContext, STPlayListFileView.class);
					intent.putExtra("selectedPlayList", playLists.get(arg2));
					startActivity(intent);
				}
				else {
					// Clears the mode first so only this one tap is treated as a selection.
					isSelectPlayList = false;
					if (isPlayMusic) {
						isPlayMusic = false;
						// Re-enables the add button that the play button disabled.
						btnAddPlayList.setClickable(true);
						// Play all file of the play list
						ArrayList<ASFile> musicArray = ASDirector.getSharedInstance().mFileOperator.getMusicFileList(ASDirector.getSharedInstance().mServerName,
																													 playLists.get(arg2));
						
						// An empty list shows a message instead of opening the player with nothing
						// to play.
						if (musicArray.size() != 0) {
							Intent intent = new Intent(mContext, ASVideoView.class);
							
							// Playback starts at the first music file of the list.
							intent.putExtra("videoIndex", 0);
							intent.putExtra("videos", musicArray);
							
							startActivity(intent); 
						}
						else {
							showToast(mContext.getString(R.string.no_music_can_be_play));
						}
					}
					else {
						// Add select files to the selected list
						ASDirector.getSharedInstance().mFileOperator.addMusicToPlayList(ASDirector.getSharedInstance().mServerName, playLists.get(arg2)); 
						// Closes the screen and returns to the caller that asked for a list.
						finish();
					}
				}
			}
		});
		playListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// This is the only menu entry, so onContextItemSelected treats any selected item
				// as erase.
				menu.add(mContext.getString(R.string.erase));
			}
		});	
		
		btnAddPlayList = (ImageButton) mContext.findViewById(R.id.imgBtnAddPlayList);
		btnAddPlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("Vic", "Add list button is pressed");
				AlertDialog.Builder dlgAddList = new AlertDialog.Builder(mContext);
				dlgAddList.setTitle(mContext.getString(R.string.add_new_play_list));
				dlgAddList.setMessage(mContext.getString(R.string.please_input_playlist_name));
				final EditText eTxtPlayList = new EditText(mContext);
				// Asks the keyboard for raw text without suggestions, so names are kept as typed.
				eTxtPlayList.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					
				dlgAddList.setView(eTxtPlayList);
				dlgAddList.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							Log.v("Vic", eTxtPlayList.getText().toString());
							playLists.add(eTxtPlayList.getText().toString());
							((BaseAdapter)playListView.getAdapter()).notifyDataSetChanged();
							
							// Joins all names with "::", so Rock and Jazz give "Rock::Jazz", the
							// format onCreate splits; the first name starts the string without a
							// separator.
							String tmpString = "";
							for (String str : playLists) {
								if (tmpString == "") {
									tmpString = str;
								}
								else {
									tmpString += "::" + str;
								}
							}
							Log.v("VIC", tmpString);
					        SharedPreferences sharedPreferences = getSharedPreferences("play_list", MODE_PRIVATE);
					        SharedPreferences.Editor editor = sharedPreferences.edit();
					        editor.putString(ASDirector.getSharedInstance().mServerName, tmpString);
					        // commit writes synchronously, so the new value is saved before this
					        // click handler ends.
					        editor.commit();
					}
				});
				dlgAddList.setNegativeButton(mContext.getString(R.string.cancel), null);
				dlgAddList.show();
			}
		});
		btnPlayPlayList = (ImageButton) findViewById(R.id.imgBtnPlayPlayList);
		btnPlayPlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showToast(mContext.getString(R.string.please_select_a_list_you_want_to_play));
				// Arms play mode: the next row tap plays that list, and the add button stays
				// disabled until then.
				isPlayMusic = true;
				isSelectPlayList = true;
				btnAddPlayList.setClickable(false);
			}
		});
		// When the screen is opened to pick a list for adding files, playing is unavailable.
		btnPlayPlayList.setClickable(!isSelectPlayList);
		
		if (isSelectPlayList) {
			showToast(mContext.getString(R.string.please_select_a_list_to_be_added));
		}
    }

	//ContextMenu Item Click event
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// Position of the long-pressed row, which indexes both playLists and the adapter rows.
		int pos = ((AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo()).position;        
		int id  = aItem.getItemId();
		Log.v("Vic", "Pos = " + pos + ", Id = " + id);
		// Deletes the list on the server through the file operator before dropping it locally; the
		// remaining names are then rejoined and saved the same way as when adding.
		ASDirector.getSharedInstance().mFileOperator.removePlayListFromServer(ASDirector.getSharedInstance().mServerName, playLists.get(pos));
		playLists.remove(pos);
		
		String tmpString = "";
		for (String str : playLists) {
			if (tmpString == "") {
				tmpString = str;
			}
			else {
				tmpString += "::" + str;
			}
		}
		Log.v("VIC", tmpString);
        SharedPreferences sharedPreferences = getSharedPreferences("play_list", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ASDirector.getSharedInstance().mServerName, tmpString);
        editor.commit();
        
        ((BaseAdapter)playListView.getAdapter()).notifyDataSetChanged();
		
		return super.onContextItemSelected(aItem);
	}
	
	private void showToast(String msg) {
		Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}	
}
