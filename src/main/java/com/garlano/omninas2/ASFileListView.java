/*
 * Shows the contents of one directory, on the NAS or on local storage as chosen by the intent's
 * "IsNasFileOperator" extra, and lets the user browse, select, edit, transport, play and share its
 * entries. Every directory change goes through getDirectoryFiles, which drops pending downloads,
 * clears the selection, sets the operator's path and starts GetDirectoryFilesTask. That task fills
 * mFiles in the background, then on the UI thread splits it into video, audio and image lists and
 * installs a freshly sorted adapter. Edit and transport work runs inside the shared
 * ASFileOperator, which reports back through "com.garlano.omninas.action" broadcasts;
 * MessageReceiver, registered only between onResume and onPause, turns them into runnables that
 * show, advance, retitle or close the progress dialog and refresh the listing. Camera captures are
 * written to the file held in mMediaFile and then handed to the local operator for transport into
 * the current NAS path.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.ProgressDialogA;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.garlano.omninas2.adapter.ASEditAdapter;
import com.garlano.omninas2.adapter.ASFileAdapter;
import com.garlano.omninas2.fileoperator.ASFileOperator;
import com.garlano.omninas2.net.ASDownloadManager;
import com.garlano.omninas2.struct.ASEidtItem;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.utilities.StringUtils;
import com.garlano.omninas2.utilities.TopExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class ASFileListView extends ListActivity {
	
	/**
	 * Item ids for the long-press menu built in onCreateContextMenu; onContextItemSelected
	 * switches on the same values.
	 */
	private static final int MENU_MAIL = 0;
	private static final int MENU_FACEBOOK = 1;
	private static final int MENU_FACEBOOKLOGOUT = 2;
	
	/**
	 * Extensions are stored lower-case and without the dot; an entry counts as a match only on
	 * exact equality, so onPostExecute lower-cases each file's extension before comparing. No
	 * extension appears in more than one of the video, audio and image lists.
	 */
	private static String[] 		mVideoSupportTypes =  new String[]{"3gp", "mp4", "ogg", "avi", "webm", "mkv", "ts", "flv", "m4v", "mpg", "wmv"};
	static String[] 		mAudioSupportTypes = new String[]{"m4a", "mp3", "wav", "mid", "xmf", "mxmf", "rtttl", "rtx", "imy", "aac", "wma", "ota", "flac"};
	private static String[] 		mImageSupportTypes = new String[]{"jpeg", "jpg", "gif", "png", "bmp"};
	/**
	 * Same entries as the image list, but used only to decide whether the Facebook share item is
	 * offered and accepted.
	 */
	private static String[] 		mFacebookImageSupportTypes = new String[]{"jpeg", "jpg", "gif", "png", "bmp"};
	/**
	 * Static slot for the receiver; onResume stores a new instance here each time and onPause
	 * unregisters whichever instance is current.
	 */
	private static MessageReceiver 	mReceiver;
	
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";		//Facebook app id

	/**
	 * Permission requested when the user shares a photo without a valid session.
	 */
	private String[] mPermissions = {"publish_actions"};
	   
	/**
	 * Chosen in onCreate and also stored in ASDirector.mFileOperator with this activity as its
	 * context, so code holding only the director or the operator reaches this screen.
	 */
	public ASFileOperator		mFileOperator = null;
	
	/**
	 * Replaced from the background thread of GetDirectoryFilesTask; list-click and context-menu
	 * positions are used directly as indexes into it. A null result from the operator leaves the
	 * previous list in place.
	 */
	private List<ASFile> 		mFiles = null;		//Show currently directory files list
	
	/**
	 * The three media lists are rebuilt from mFiles after every load and passed, together with
	 * indexOf of the tapped file, to the viewers so they can step through sibling files.
	 */
	private List<ASFile> 		mVideoFiles = null;	//Current directory media files list
	private List<ASFile> 		mAudioFiles = null;	//Current directory media files list
	private List<ASFile> 		mImageFiles = null;	//Current directory image files list
	
	private Activity 			mContext = null;
	private ArrayAdapter<ASFile> mArrayAdapter = null;
	private Comparator<ASFile>	mComparator = null;
	
	/**
	 * Created anew for every ShowProgressDialog broadcast and driven by the increment, message and
	 * cancel runnables; each of those checks for null because no dialog may have been shown yet.
	 */
	private ProgressDialogA 	mProgressDialog = null;
    /**
     * Spinner used while a listing loads and while a camera capture is open or being uploaded; it
     * is not cancellable, so every such path must dismiss it.
     */
    private ProgressDialog 	mProgressDialog2 = null;
	
	/**
	 * Set on each long press and read later by the mail thread and by uploadFacebookPhotoRunnable,
	 * which may run only after a Facebook login completes.
	 */
	private ASFile				mLongClickFile = null;
	
	/**
	 * Held from onResume to onPause so the screen stays on, dimmed, while this list is in front.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Only the most recently started worker is kept; the progress dialog's cancel button
	 * interrupts this one and no earlier one.
	 */
	private Thread mThread = null;								// Thread for file open and sharing.
	
	/**
	 * The media type constants pick the file name prefix and extension in getOutputMediaFile; the
	 * request codes below tell onActivityResult which capture returned. Their equal values are not
	 * relied on anywhere.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int CAMERA_IMAGE_REQUEST_CODE = 1;		//Camera
	public static final int CAMERA_VIDEO_REQUEST_CODE = 2;		//Camera
    private File mMediaFile = null;								//Camera_upload
    /**
     * Set when a capture returns successfully; while true, MessageReceiver accepts broadcasts
     * whatever operator type they carry, so the local operator's upload progress reaches this
     * screen. The receiver clears it only when this screen's own operator is local.
     */
    private Boolean	mMediaBoolean = false;						//Camera_upload
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The camera file named before the screen was recreated, for the capture's result.
        if (savedInstanceState != null && savedInstanceState.getString("mediaFile") != null) {
        	mMediaFile = new File(savedInstanceState.getString("mediaFile"));
        }
        
        // Replaces the default handler for uncaught exceptions in every thread that has no handler
        // of its own, and does so again each time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        
        mContext = this;
        
        if (mProgressDialog2 == null)
        	mProgressDialog2 = new ProgressDialog(mContext);
        // Not cancellable by the user; every path that shows it must dismiss it itself.
        mProgressDialog2.setCancelable(false);
        mProgressDialog2.setMessage(mContext.getString(R.string.loading));
        mProgressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        //Facebook Share helper
        mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(new SampleAuthListener());
        SessionEvents.addLogoutListener(new SampleLogoutListener());
        
        mVideoFiles = new ArrayList<ASFile>();
        mAudioFiles = new ArrayList<ASFile>();
        mImageFiles = new ArrayList<ASFile>();
        
        // Defaults to true, so an intent without the extra opens the NAS side.
        boolean isNasFileOperator = getIntent().getBooleanExtra("IsNasFileOperator", true);
        
        if (isNasFileOperator) {
        	mFileOperator = ASDirector.getSharedInstance().mNasFileOperator;
        } else {
        	mFileOperator = ASDirector.getSharedInstance().mLoaclFileOperator;
        }
        
        // Other code reads the active operator from the director, for example onListItemClick's
        // remote data source, so it must be set before the list is loaded.
        ASDirector.getSharedInstance().mFileOperator = mFileOperator;
        mFileOperator.mContext = this;
        
        setContentView(R.layout.file_list_view);
        ImageButton buttonParentDirectory = (ImageButton) findViewById(R.id.buttonParentDirectory);
        buttonParentDirectory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	// getDirectoryFiles ignores a null path, so a null parent leaves the screen
            	// unchanged.
            	getDirectoryFiles(mFileOperator.getParent());
            }
        });
        
        ImageButton buttonTransport = (ImageButton) findViewById(R.id.buttonTransport);
        buttonTransport.setImageResource(isNasFileOperator ? R.drawable.download : R.drawable.upload);
        buttonTransport.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	
            	// Transport always targets the other side: from a local screen the NAS current
            	// path must be writable; from a NAS screen external storage must be mounted. For
            	// example, on a NAS screen with storage unmounted the toast names the local
            	// current path and nothing is transported.
            	boolean canWrite = false;
            	String path = "";
            	
            	if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
            		canWrite = ASDirector.getSharedInstance().mNasFileOperator.getCurrentPathCanWrite();
            		path = ASDirector.getSharedInstance().mNasFileOperator.getCurrentPath();
            		
            	} else {
            		String state = Environment.getExternalStorageState();
            		canWrite = state.equals(Environment.MEDIA_MOUNTED);
            		path = ASDirector.getSharedInstance().mLoaclFileOperator.getCurrentPath();
            	}
            	
            	if (canWrite) {
            		mFileOperator.transport();
            		
            	} else {
            		showToast(String.format(mContext.getString(R.string.target_directory_cannot_write), path));
            	}
            }
        });
        
        ImageButton buttonEdit = (ImageButton) findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	
            	// The array order is the index the dialog callback receives: 0 copy, 1 cut, 2
            	// paste, 3 delete, 4 rename, 5 add to play list; reordering items means changing
            	// the index checks as well.
            	final ASEidtItem[] items = {
    				new ASEidtItem(mContext.getString(R.string.copy), R.drawable.copy),
    				new ASEidtItem(mContext.getString(R.string.cut), R.drawable.cut),
    				new ASEidtItem(mContext.getString(R.string.paste), R.drawable.paste),
    				new ASEidtItem(mContext.getString(R.string.delete), R.drawable.delete),
    				new ASEidtItem(mContext.getString(R.string.rename), R.drawable.rename),
    				new ASEidtItem(mContext.getString(R.string.add_to_play_list), R.drawable.add_to_playlist),
    			};
            	
            	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            	 
                // The adapter that will contain all our entries.
            	ArrayAdapter<ASEidtItem> adapter = new ASEditAdapter(mContext, R.id.edititemrow_name, items);
             
                DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    	// Copy, cut, paste and delete act on the operator's current selection; the
                    	// operator reports progress and errors back through the broadcasts that
                    	// MessageReceiver handles.
                    	if (whichButton == 0) {									//Copy file
                    		mFileOperator.copy();
                    			
                    	} else if (whichButton == 1) {							//Cut	file
                    		mFileOperator.cut();
                    			
                    	} else if (whichButton == 2) {							//Paste file
                    		mFileOperator.paste();
                    		
                    	} else if (whichButton == 3) {							//Delete file
                    		mFileOperator.delete();
                    		
                    	} else if (whichButton == 4) {							//Rename file or directory
                    		// Rename needs exactly one selected entry; with one selected but not
                    		// writable, the menu simply closes without a message.
                    		if (mFileOperator.getSelectFilesCount() == 0) {
                    			showToast(mContext.getString(R.string.please_select_the_file_that_want_to_rename));
                    			
                    		} else if (mFileOperator.getSelectFilesCount() > 1) {
                    			showToast(mContext.getString(R.string.can_only_select_a_file_or_directory_renaming));
                    			
                    		} else {
                    			
                    			if (mFileOperator.getSelectFilesCanWrite()) {
                            		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                            		alert.setTitle(mContext.getString(R.string.rename));
                            		alert.setMessage(mContext.getString(R.string.please_input_new_name));

                            		// Set an EditText view to get user input 
                            		final EditText input = new EditText(mContext);
                            		// The input is pre-filled with the current name, and whatever
                            		// text is there on OK is passed to rename as is, an empty
                            		// string included.
                            		input.setText(mFileOperator.getFirstSelectedFileName());
                            		// The visible-password variation plus no-suggestions keeps the
                            		// keyboard from autocorrecting file names while still showing
                            		// the text.
                            		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                            		alert.setView(input);

                            		alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            			public void onClick(DialogInterface dialog, int whichButton) {
                            				String newFileName= input.getText().toString();
                            				mFileOperator.rename(newFileName);
                            			}
                            		});

                            		alert.setNegativeButton(mContext.getString(R.string.cancel), null);
                                   	alert.show();
                            	}
                    		}
                    			
                    	} else if (whichButton == 5) {							//Add to the selected play list.
                    		// Compared by identity with the director's NAS operator, so adding to
                    		// a play list works only from the NAS screen.
                    		if (mFileOperator == ASDirector.getSharedInstance().mNasFileOperator) {

                    			if (mFileOperator.getSelectFilesCount() == 0) {
                        			showToast(mContext.getString(R.string.please_select_the_audio_file_you_want_add));
                        			
                        		} else {
        							List<ASFile> files = mFileOperator.getSelectFiles(); 
        							boolean ret = false;
        							String extension;

        							// A directory, an unreadable file, a name without a dot, an
        							// extension with no known MIME type, or an extension not in
        							// the audio list marks the whole selection invalid. For
        							// example, song.mp3 together with photo.jpg is rejected
        							// because jpg is not an audio type.
        							for (ASFile f : files) {
        								if (f.getIsDirectory()) {
        									ret = true;
        									break;
        								} else if (!f.getCanRead()) {
        									ret = true;
        									break;
        								}
        								
        								boolean s;
        								
        								s = (f.getName().lastIndexOf(".") != -1);
        								
        								if (!s) {
        									ret = true;
        									break;
        								} else {
            								extension = StringUtils.getExtension(f.getName());
        								}
        								
        								MimeTypeMap mime = MimeTypeMap.getSingleton();
        								String type = mime.getMimeTypeFromExtension(extension);
        								
        								if (type == null) {
        									ret = true;
        									break;
        								}
        								
            							boolean b = false;
                						for (String tmpString : mAudioSupportTypes) {
        									if (tmpString.compareTo(extension) == 0) {
        										b = true;
        										break;
        									}
        								}
                						
                						if (!b) {
                							ret = true;
                						}
        							}
        							
        							// The play list screen opens only when every selected file
        							// passed all the checks above.
        							if (ret) {
        								showToast(mContext.getString(R.string.selected_file_is_invalid));
        							} else {
        								Intent intent = new Intent(mContext, STPlayListView.class);
        								intent.putExtra("selectPlayList", true);
       									startActivity(intent);
        							}
        						}
                				
                			} else {
                				showToast(mContext.getString(R.string.this_operation_only_works_on_nas_file));
                			}
                    	}
                    	
                        // Runs after every choice, so the edit menu closes even when rename opens
                        // its own dialog.
                        dialog.dismiss();
                    }
                };

                // A checked index of -1 shows the list with no item preselected.
                alert.setSingleChoiceItems(adapter, -1, dialogCallback);
                alert.show();
            }
        });

        ImageButton buttonNewDirectory = (ImageButton) findViewById(R.id.buttonNewDirectory);
        buttonNewDirectory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	if (!mFileOperator.getCurrentPathCanWrite()) {
            		showToast(String.format(mContext.getString(R.string.target_directory_cannot_write), mFileOperator.getCurrentPath()));
            	} else {
            		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            		alert.setTitle(mContext.getString(R.string.create_new_directory));
            		alert.setMessage(mContext.getString(R.string.please_input_directory_name));

            		// Set an EditText view to get user input 
            		final EditText input = new EditText(mContext);
            		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            		alert.setView(input);

            		alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				String newDirectoryName= input.getText().toString();
            				ASFile newFile = null;
                    		try {
                    			// A failure inside makeDirectory is caught here and leaves newFile
                    			// null, so the list is not changed.
                    			newFile = mFileOperator.makeDirectory(newDirectoryName);
                    		} catch (Exception e) {
                    			
                    		}

            				if (newFile != null) {
                    			// The new entry is inserted and the list sorted again so
                    			// directories stay ahead of files.
                    			mArrayAdapter.add(newFile);
                     			mArrayAdapter.sort(mComparator);
                     			mArrayAdapter.notifyDataSetChanged();
            				}
            			}
            		});

            		alert.setNegativeButton(mContext.getString(R.string.cancel), null);
            		alert.show();
            	}
            }
          });
        
        ImageButton buttonSelect = (ImageButton) findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	
            	// Acts as a toggle: with nothing selected every entry of mFiles is selected, and
            	// with any selection at all, even one of ten, everything is cleared.
            	if (mFileOperator.getSelectFilesCount() == 0) {
            		mFileOperator.clearSelectedFiles();
            		mFileOperator.addSelectedFiles(mFiles);
            	} else {
            		mFileOperator.clearSelectedFiles();
            	}
            	
            	mArrayAdapter.notifyDataSetChanged();
            	
            	setSelectButtonImage();
            }
          });
        
        ImageButton buttonOpenPlayList = (ImageButton) findViewById(R.id.buttonOpenPlayList);
        buttonOpenPlayList.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	
            	Intent intent = new Intent().setClass(mContext, STPlayListView.class);
            	startActivity(intent);
            	
            }
          });
        
        ImageButton buttonOpenCamera = (ImageButton) findViewById(R.id.buttonOpenCamera);
        buttonOpenCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// The spinner stays up through the camera launch; onActivityResult dismisses it on
            	// cancel, otherwise it stays until the upload's onPostExecute.
            	mProgressDialog2.show();
            	// create Intent to take a picture and return control to the calling application
                Uri imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
                // A null Uri means the Pictures/omninas directory could not be created, so the
                // capture is not started.
                if (imageUri == null) {
                	mProgressDialog2.dismiss();
                	showToast(mContext.getString(R.string.not_enough_memory));
                	return;
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // set the image file name

                // start the image capture Intent
                ASFileListView.this.startActivityForResult(intent,
                        CAMERA_IMAGE_REQUEST_CODE);
            }
        });
        
        // A long press records video instead of a photo; returning true consumes the event so the
        // click handler does not also fire.
        buttonOpenCamera.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				mProgressDialog2.show();
				 Uri imageUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO); // create a file to save the video
				 if (imageUri == null) {
					 mProgressDialog2.dismiss();
					 showToast(mContext.getString(R.string.not_enough_memory));
					 return true;
				 }

				 Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				 intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // set the video file name

				 ASFileListView.this.startActivityForResult(intent, CAMERA_VIDEO_REQUEST_CODE);
				return true;
			}
        	
		});
        
        // Directories sort before files; within each group names compare with String.compareTo,
        // which is case-sensitive, so "Zeta" comes before "alpha".
        mComparator = new Comparator<ASFile>() {
        	
        	public int compare(ASFile object1, ASFile object2) {
        		if (object1.getIsDirectory() && object2.getIsDirectory()) {
        			return object1.getName().compareTo(object2.getName());
        			
        		} else if (object1.getIsDirectory() && !object2.getIsDirectory()) {
        			return -1;
        			
        		} else if (!object1.getIsDirectory() && object2.getIsDirectory()) {
        			return 1;
        			
        		} else {
        			return object1.getName().compareTo(object2.getName());
        		}
        		
        	}
        };
        
        // The activity itself builds and handles the long-press menu through its overrides.
        getListView().setOnCreateContextMenuListener(this);
        
        // Loads whatever path the operator already holds, which may remain from an earlier visit
        // to this screen.
        reflashCurrentPath();
        
        // A download list left behind is an interrupted download, offered here to be taken up
        // again.
        if (isNasFileOperator && getFileStreamPath("download_list.xml").exists()) {
        	new AlertDialog.Builder(mContext)
        			.setTitle(mContext.getString(R.string.resume_file_download_title))
        			.setMessage(mContext.getString(R.string.resume_file_download_message))
        			.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					// Yes hands the saved list back to the operator; No deletes the file
        					// so the question is not asked next time.
        					mFileOperator.loadDownloadListFromFile();
        				}
        			})
        			.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					mContext.deleteFile("download_list.xml");
        				}
        			})
        			.show();
        }
    }
    
    private Uri getOutputMediaFileUri(int type) {
        // Stored in mMediaFile because onActivityResult gets no path back and cameraFileUpload
        // uploads this file. It is kept in the saved state too. Null when there is no file.
        mMediaFile = getOutputMediaFile(type);
        
        return mMediaFile == null ? null : Uri.fromFile(mMediaFile);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Only saved when a capture file has been named, matching the null check in onCreate.
    	if (mMediaFile != null) {
    		outState.putString("mediaFile", mMediaFile.getPath());
    	}
    }

	private File getOutputMediaFile(int type) {
	    // The directory sits under the shared Pictures folder and is created on first use; if
	    // creating it fails, null is returned and no capture starts.
	    File mediaStorageDirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
	    		"omninas");
	    
        File mediaFile = null;
        
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.
	
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDirFile.exists()) {
	        if (! mediaStorageDirFile.mkdirs()) {
	            Log.v("CameraCapture", "Failed to create directory");
	            
	            return null;
	        }
	    }
	
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    
	    if (type == MEDIA_TYPE_IMAGE) {
	        mediaFile = new File(mediaStorageDirFile.getPath() + File.separator
	        		+ "IMG_" + timeStamp + ".jpg");
	    } else if (type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDirFile.getPath() + File.separator
	        		+ "VID_"+ timeStamp + ".mp4");
	    }
	    
	    return mediaFile;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both capture codes lead to an upload; every other request code is passed to the Facebook
		// callback, which the login dialog started by authorize needs in order to finish.
		switch (requestCode) {
		case CAMERA_IMAGE_REQUEST_CODE:
        case CAMERA_VIDEO_REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
            	
            	mMediaBoolean = true;
            	
            	new cameraFileUpload().execute();	//UploadTask

            } else if (resultCode == RESULT_CANCELED) {
            	mProgressDialog2.dismiss();
            } else {
            	mProgressDialog2.dismiss();
            }
            break;
		default:
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		    break;
		}
	}
    
    private void getDirectoryFiles(String dirPath) {
    	if (dirPath != null) {
    		// Pending download requests for the directory being left are dropped first.
    		ASDownloadManager.getSharedInstance().clearAllRequest();
    		
    		// The new path is broadcast as a title so whatever listens for setTitleAction can
    		// display it.
    		Intent intent = new Intent("com.garlano.omninas.setTitleAction");
    		intent.putExtra("title", dirPath);
            mContext.sendBroadcast(intent);
	            
			// The selection is cleared before the path changes so selected entries do not carry
			// into the new directory.
			mFileOperator.clearSelectedFiles();
			mFileOperator.setCurrentPath(dirPath);
			new GetDirectoryFilesTask().execute(dirPath);
    	}
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu position indexes mFiles directly; the chosen file is kept for the item handler
		// and for a later upload.
		mLongClickFile = mFiles.get(info.position);
		
		boolean isFound = false;
		
		// Mail is offered for any name containing a dot, image sharing only for extensions in the
		// Facebook list, and logout whenever a session is valid. For example, a file named "notes"
		// gets only the logout item, and only when logged in.
		int find = mLongClickFile.getName().lastIndexOf(".");
		isFound = (find != -1);
		
		if (isFound) {
			menu.add(0, MENU_MAIL, 0, mContext.getString(R.string.share_by_email));
			String 	extension= mLongClickFile.getName().substring(find + 1);
			extension = extension.toLowerCase();
	    	isFound = false;
			
			for (String s : mFacebookImageSupportTypes) {
				if (s.compareTo(extension) == 0) {
					isFound = true;
					break;
				}
			}
			
			if (isFound) {
				menu.add(0, MENU_FACEBOOK, 1, mContext.getString(R.string.share_by_facebook));
			}
		}
		
		if (mFacebook.isSessionValid()) {
			menu.add(0, MENU_FACEBOOKLOGOUT,2, mContext.getString(R.string.logout_facebook));
		}
	
		menu.setHeaderTitle(mContext.getString(R.string.menu));
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	boolean ret = true;
    	boolean isDirectory = false;
		// For a directory ret stays false and no item acts, logout included.
		mLongClickFile = mFiles.get(info.position);
		
		isDirectory = mLongClickFile.getIsDirectory();

		if (isDirectory) {
			ret = false;
		} else {
		
	    	switch (item.getItemId()) {
	    	case MENU_MAIL:
	    		// getLocalFile runs off the UI thread; when it returns null nothing is sent.
	    		// startActivity is called directly from this worker thread.
	    		mThread = new Thread() {
					public void run() {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						File mFile = mFileOperator.getLocalFile(mLongClickFile);
						
						if (mFile != null) {
							emailIntent.setType("application/octet-stream");
					    	emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(mFile));
					    	startActivity(emailIntent);
						}
					}
				};
				
				mThread.start();
				
	    		break;
	    	case MENU_FACEBOOK:
					
	    		boolean s = false;
				boolean isShare = false;
				
				// Repeats the extension check from menu creation, so the share is refused with a
				// toast for any name that is not a listed image type.
				int find = mLongClickFile.getName().lastIndexOf(".");
				s = (find != -1);		
										
				if (s) {
					
					String  extension= mLongClickFile.getName().substring(find + 1);
					extension = extension.toLowerCase();
											
					isShare = false;
					
					for (String type : mFacebookImageSupportTypes) {
						if (type.compareTo(extension) == 0) {
							isShare = true;
							break;
						}
					}

					if (isShare) {
		    			
		    			if (!mFacebook.isSessionValid()) {
		    	            // Without a valid session, login starts first;
		    	            // LoginDialogListener.onComplete then posts
		    	            // uploadFacebookPhotoRunnable, so the upload follows a successful
		    	            // login.
		    	            mFacebook.authorize(this, mPermissions, new LoginDialogListener());
		                    
		    			} else {
		    				// Posted because this runs on the UI thread anyway; the runnable
		    				// itself moves the file reading onto a worker thread.
		    				runOnUiThread(uploadFacebookPhotoRunnable);
		    			}
		    			
					} else {
						showToast(String.format(mContext.getString(R.string.not_supported_file_format), mLongClickFile.getName()));
						
						return false;
					}
				
				} else {
					showToast(String.format(mContext.getString(R.string.not_supported_file_format), mLongClickFile.getName()));
					
					return false;
				}
				
	    		break;
	    	case MENU_FACEBOOKLOGOUT:
	                // Logout is requested only with a valid session; SessionEvents hears that
	                // logout began before the request goes out.
	                if (mFacebook.isSessionValid()) {
	                    SessionEvents.onLogoutBegin();
	                    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
	                    asyncRunner.logout(mContext, new LogoutRequestListener());
	                }
	        	break;
	    	}
	    	
	    	ret = super.onContextItemSelected(item);

		}
		
		return ret;
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		// A directory opens only if readable. A file is handled only when its extension has a MIME
		// type or the external-player preference is on; it is then tried as video, audio and image
		// in that order, and anything else opens through ACTION_VIEW with its MIME type.
		final ASFile file = mFiles.get(position);
		
		if (file.getIsDirectory()) {
			if (file.getCanRead()) {
				getDirectoryFiles(file.getFullPath());
			} else {
				showToast(String.format(mContext.getString(R.string.directory_cannot_read), file.getName()));
			}
		} else {
			
			if (file.getCanRead()) {
				
				boolean s;
				
				s = (file.getName().lastIndexOf(".") != -1);
				
				boolean isShowSuccess = false;
				MimeTypeMap mime;
				final String extension;
				final String type;
				String[] tmp;

				if (s) {
					extension = StringUtils.getExtension(file.getName());
					mime = MimeTypeMap.getSingleton();
					type = mime.getMimeTypeFromExtension(extension);
					
					// For example, "clip.xyz" with no known MIME type still passes when the
					// preference is on, and then reaches the final ACTION_VIEW branch with a null
					// type.
					if ((type != null) || (STPreference.getExtAppPlayMultimedia(mContext))) {
						isShowSuccess = true;
					}
				} else {
					extension = null;
					type = null;
				}
				
				if (isShowSuccess) {
					
					final Intent intent = new Intent(this, ASVideoView.class);
					
                	s = false;
					tmp = mVideoSupportTypes;
					
					for (String string : tmp) {
						// extension is not null here, because isShowSuccess can only be true when
						// the name contains a dot.
						if (string.compareTo(extension) == 0) {
							
							s = true; 
							
							// With the external-player preference, a local file is passed as a
							// file Uri and a NAS file as the data source string the operator
							// returns; otherwise ASVideoView gets the whole video list and this
							// file's index.
							if (STPreference.getExtAppPlayMultimedia(mContext)) {
								Intent itent = new Intent (Intent.ACTION_VIEW );
								File   mFile = new File(file.getFullPath());
	                            itent.setAction (Intent. ACTION_VIEW ) ;
	                            
	                            if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
	                            	itent.setDataAndType (Uri. fromFile (mFile ),"video/*" ) ;
	                            } else {
	                            	itent.setDataAndType (Uri. parse(ASDirector.getSharedInstance().mFileOperator.getDataSource(file)),"video/*" ) ;
	                            }
	                            
								// NEW_TASK with SINGLE_TOP starts the external player in its own
								// task and reuses its top instance if it is already on top.
								itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(itent);
								
							} else {
								intent.putExtra("videoIndex", mVideoFiles.indexOf(file));
								intent.putExtra("videos", (ArrayList<ASFile>)mVideoFiles);
								startActivity(intent);
							}
							
																		
							break;
								
						}
					}
					
	                if (s) {
						return;
					}
						
	                s = false;
					tmp = mAudioSupportTypes;
					
					for (String string : tmp) {
						if (string.compareTo(extension) == 0) {
							
							s = true; 
							
								if (STPreference.getExtAppPlayMultimedia(mContext)) {
									Intent itent = new Intent();
									File   mFile = new File(file.getFullPath());
									itent.setAction (Intent. ACTION_VIEW ) ;
									
		                            if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
		                            	itent.setDataAndType (Uri. fromFile (mFile ),"audio/*" ) ;
		                            } else {
		                            	itent.setDataAndType (Uri. parse(ASDirector.getSharedInstance().mFileOperator.getDataSource(file)),"audio/*" ) ;
		                            }
									itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(itent);
									
								} else {
									// Audio also plays in ASVideoView, passed under the same
									// "videoIndex" and "videos" keys as video.
									intent.putExtra("videoIndex", mAudioFiles.indexOf(file));
									intent.putExtra("videos", (ArrayList<ASFile>)mAudioFiles);
									startActivity(intent);
								}
							
							
							break;
								
						}
					}
					
	                if (s) {
						return;
					}
	                
	                s = false;
					tmp = mImageSupportTypes;
					
					for (String string : tmp) {
						if (string.compareTo(extension) == 0) {
							
							s = true;
							
							// Images always open in ASImageView, whatever the external-player
							// preference says.
							final Intent itent = new Intent(this, ASImageView.class);
							itent.putExtra("imageIndex", mImageFiles.indexOf(file));
							itent.putExtra("images", (ArrayList<ASFile>)mImageFiles);
							startActivity(itent);
							
							break;
								
						}
					}
					
					
					if (!s) {
						ASDirector manager = ASDirector.getSharedInstance();
	                    // The director's cancel state is reset before the worker fetches the file.
	                    manager.resetCancelState();
						
						mThread = new Thread() {
							public void run() {
								// getLocalFile runs in the worker thread; a null result means no
								// viewer is started and nothing is reported.
								File mFile = mFileOperator.getLocalFile(file);
								
								try {
									Intent itent = new Intent (Intent.ACTION_VIEW ) ;
									
									if (mFile != null) {
										itent.setDataAndType (Uri. fromFile (mFile ), type);
										startActivity(itent);
									}
									
								} catch (ActivityNotFoundException e) {
			                    	// A toast cannot be shown from this worker thread, so a
			                    	// ShowToast broadcast is sent and MessageReceiver shows it on
			                    	// the UI thread; mFile is not null here because only
			                    	// startActivity can throw this exception.
			                    	Intent intent = new Intent("com.garlano.omninas.action");
			                        intent.putExtra("fileOperatorType", mFileOperator.getFileOperatorType());
			                        intent.putExtra("actionType", ASActionType.ShowToast);
			                        intent.putExtra("message", String.format(mContext.getString(R.string.not_supported_file_format), mFile.getName()));
			                        mContext.sendBroadcast(intent);
								}
								
							}
						};
						
						mThread.start();
						
					}
					
						
				} else {
					showToast(String.format(mContext.getString(R.string.not_supported_file_format), file.getName()));
				}
				
			} else {
				showToast(String.format(mContext.getString(R.string.file_cannot_read), file.getName()));
			}
			
		}

    }
    
    private void setSelectButtonImage() {
    	
    	// The icon shows unselect while anything is selected and select otherwise, matching the
    	// toggle of the select button.
    	ImageButton buttonSelect = (ImageButton) mContext.findViewById(R.id.buttonSelect);
    	
    	
    	if (mFileOperator.getSelectFilesCount() > 0) {
    		buttonSelect.setImageResource(R.drawable.unselect);
    	} else {
    		buttonSelect.setImageResource(R.drawable.select);
    	}
    }
    
    private void showProgressDialog(String message, long progressMax, boolean setButton, boolean isFileTransport,
    		int totalFileCount) {
    	// A new dialog is built for every request, with progress reset to zero, a long maximum and
    	// the total file count for multi-file operations.
    	mProgressDialog = new ProgressDialogA(mContext);
    	
    	mProgressDialog.setIsTransportFile(isFileTransport);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgress(0);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(progressMax);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTotalFileCount(totalFileCount);
        
        // The cancel button is added only when the broadcast allowed cancelling; otherwise the
        // dialog cannot be closed until a completion or error broadcast arrives.
        if (setButton) {
        	mProgressDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which) {
                	// BUTTON_POSITIVE is the button given the cancel label. Pressing it cancels the
                	// director's request and interrupts the current worker thread.
                	if (which == DialogInterface.BUTTON_POSITIVE) {
                		ASDirector manager = ASDirector.getSharedInstance();
                        manager.cancelRequest();
                        
                        // Check the file copy/cut/transport thread is alive or not
                        if (mThread != null && mThread.isAlive()) {
                        	mThread.interrupt();
                        }
                	}
                }
	        });
        }
        
        mProgressDialog.show();
    }
    
    private void showToast(String message) {
        // A short toast centred on the screen is used for every user message in this activity.
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    private void acquireWakeLock() {
    	// Creates and acquires a lock only when none is held, so repeated resumes do not stack
    	// locks; release sets the field back to null so the next resume makes a new one.
    	if (mWakeLock == null) {
	    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
	    	mWakeLock.acquire();
    	}
    }
    
    private void releaseWakeLock() {
    	if (mWakeLock != null && mWakeLock.isHeld()) {
    		mWakeLock.release();
    		mWakeLock = null;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	acquireWakeLock();
    	
    	// On Android 13 and later the receiver is registered as not exported, so broadcasts from
    	// other apps do not reach it.
    	mReceiver = new MessageReceiver();
    	IntentFilter filter = new IntentFilter("com.garlano.omninas.action");
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(mReceiver, filter);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// While paused, pending downloads are dropped, the screen lock is released and the
    	// receiver stops, so broadcasts sent during the pause are not seen.
    	ASDownloadManager.getSharedInstance().clearAllRequest();
    	
    	releaseWakeLock();
    	
    	unregisterReceiver(mReceiver);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Leaving a NAS screen deletes the director's downloaded directory, and any valid Facebook
    	// session is logged out.
    	if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Nas) {
    		ASDirector.getSharedInstance().DeleteDownloadedDirectory();
    	}
    	
    	if (mFacebook.isSessionValid()) {
            SessionEvents.onLogoutBegin();
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
            asyncRunner.logout(mContext, new LogoutRequestListener());
        }
    }
    
    /**
     * Reloads the operator's current path and updates the select icon, which the cleared selection
     * has just reset.
     */
    public void reflashCurrentPath() {
    	getDirectoryFiles(mFileOperator.getCurrentPath());
		
		setSelectButtonImage();
    }
    
    @Override
    public void onBackPressed() {
    	// At the root "/" back closes the screen; anywhere else it moves to the parent directory.
    	if (mFileOperator.getCurrentPath().compareTo("/") == 0) {
    		super.onBackPressed();
    	} else {
    		getDirectoryFiles(mFileOperator.getParent());
    	}
    }
    
    /**
     * Takes the directory path as its only parameter; the String result is always null and is not
     * used.
     */
    public class GetDirectoryFilesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog2.show();
        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	mProgressDialog2.dismiss();
	    	Intent intent = new Intent("com.garlano.omninas.dismissProgressDialog");
	    	mContext.sendBroadcast(intent);
        	runOnUiThread(new showErrorRunnable("", mContext.getString(R.string.display_path_data_error)));
        	
        }

        @Override
        protected String doInBackground(String... params) {
        	
            try {
            	// A null result keeps the old mFiles; any exception cancels the task, after which
            	// AsyncTask calls onCancelled instead of onPostExecute.
            	ArrayList<ASFile> files = mFileOperator.getDirectoryFiles(params[0]);
            	if (files != null) {
            		mFiles = files;
            	}
                // onProgressUpdate adds nothing beyond super, so this call has no visible effect.
                this.publishProgress(0);
                
            } catch (Exception e) {
            	cancel(true);
            }

            return null;
        }
        
        @Override  
        protected void onPostExecute(String result) {  
            super.onPostExecute(null);  
            mProgressDialog2.dismiss();
            
            // Both failure outcomes close the spinner, send the dismiss broadcast and show the
            // same path error.
            if (isCancelled()) {
            	Intent intent = new Intent("com.garlano.omninas.dismissProgressDialog");
    	    	mContext.sendBroadcast(intent);
            	
            	runOnUiThread(new showErrorRunnable("", mContext.getString(R.string.display_path_data_error)));
            	
            } else {
                // The media lists are rebuilt from mFiles in the order the operator returned,
                // before the adapter sorts the display.
                mVideoFiles.clear();
                mAudioFiles.clear();
                mImageFiles.clear();
            	
                boolean s;
                String compareString;
                String[] tmp;
                
            	if (mFiles != null) {
            		for (ASFile f : mFiles) {
            			
            			s = (f.getName().lastIndexOf(".") != -1);
            			
            			if (s) {
            				// For example "Movie.MP4" yields "mp4" and goes into the video list; a
            				// name ending in a dot yields an empty extension that matches no list.
            				int find = f.getName().lastIndexOf(".");
            				compareString = f.getName().substring(find + 1);
            				compareString = compareString.toLowerCase();
            				
        					tmp = mVideoSupportTypes;
        					
        					for (String string : tmp) {
        						if (string.compareTo(compareString) == 0) {
        							mVideoFiles.add(f);
        							break;
        								
        						}
        					}
        					
        					tmp = mAudioSupportTypes;
        					
        					for (String string : tmp) {
        						if (string.compareTo(compareString) == 0) {
        							mAudioFiles.add(f);
        							break;
        								
        						}
        					}
        					
        					tmp = mImageSupportTypes;
        					
        					for (String string : tmp) {
        						if (string.compareTo(compareString) == 0) {
        							mImageFiles.add(f);
        							break;
        								
        						}
        					}
            			}
            			
            		}
            		
                	// A new adapter is built on every load, sorted with mComparator and installed,
                	// so directories appear first.
                	mArrayAdapter = new ASFileAdapter(mContext, R.layout.asfile_row, mFiles, mFileOperator);
                 	mArrayAdapter.sort(mComparator);
                 	setListAdapter(mArrayAdapter);
                 	mArrayAdapter.notifyDataSetChanged();
                 	
                 	// The dismiss broadcast goes out whether or not a list was loaded.
                 	Intent intent = new Intent("com.garlano.omninas.dismissProgressDialog");
    		    	mContext.sendBroadcast(intent);
            	} else {
            		Intent intent = new Intent("com.garlano.omninas.dismissProgressDialog");
    		    	mContext.sendBroadcast(intent);
            	}
            }

        }

    }

	/**
	 * Uploads the last captured file to the NAS path the director holds. Setup happens in
	 * onPreExecute and the transport in onPostExecute, both on the UI thread; doInBackground does
	 * nothing.
	 */
	private class cameraFileUpload extends AsyncTask<Void, Void, Void> {
    	ASFile asFile = null;
        ASFileOperator cFileOperator = null;
        String nasCurPathString = null;
        
    	@Override
    	protected void onPreExecute() {
    		    			
				// mMediaFile must be set at this point; onCreate restores it from the saved state
				// if the activity was recreated while the camera was open.
				asFile = new ASFile(mMediaFile.getName(), mMediaFile.getPath(),
	    				false, true, false, mMediaFile.length());
				
				cFileOperator = ASDirector.getSharedInstance().mLoaclFileOperator;
				nasCurPathString = ASDirector.getSharedInstance().getNasCurrentPath();
				// The local operator is given this screen as its context, as onCreate does for
				// mFileOperator.
				cFileOperator.mContext = mContext;
				
    	}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}   
		
    	@Override  
        protected void onPostExecute(Void result) {  

            try {
				// A failing transport is only printed; the spinner is dismissed and the listing
				// refreshed either way.
				cFileOperator.transportFile(asFile, nasCurPathString);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            
            mProgressDialog2.dismiss();
            
        	reflashCurrentPath();
    	}
		
    }
    
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Broadcasts without an operator type are ignored; others are handled when their type
        	// matches this screen's operator or while a camera upload is running.
        	ASFileOperatorType fileOperatorType = (ASFileOperatorType)intent.getSerializableExtra("fileOperatorType");
        	
        	if (fileOperatorType == null) {
        		return;
        	}
        	
        	// onReceive runs on the main thread for a receiver registered without a Handler, so
        	// the runOnUiThread calls below run at once.
        	if ((mFileOperator.getFileOperatorType() == fileOperatorType) || (mMediaBoolean)) {
        		ASActionType actionType = (ASActionType)intent.getSerializableExtra("actionType");
        		
        		switch(actionType) {
        		case ShowProgressDialog:						//Show progress dialog
        			
        			String message = intent.getStringExtra("message");
        			// Missing extras fall back to a maximum of 100, a file count of 0 and no
        			// cancel button.
        			long max = intent.getLongExtra("max", 100);
        			int count = intent.getIntExtra("count", 0);
        			boolean canCancel = intent.getBooleanExtra("canCancel", false);
					boolean isFileTransport = intent.getBooleanExtra("isFileTransport", false);
     			
        			runOnUiThread(new showProgressDialogRunnable(message, max, canCancel, isFileTransport, count));
        			
        			break;
        		case FileEditIncrementProgress:					//Copy or cut file increment progress	
        			
        			if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
        				
        				if (mMediaBoolean) {
        					mMediaBoolean = false;
        				}
        			}

        			// The step defaults to 1 when the extra is missing; the file count only moves
        			// when a positive count is sent.
        			long increment = intent.getLongExtra("increment", 1);
        			int fileCountIncrement = intent.getIntExtra("fileCountIncrement", 0);
        			
        			runOnUiThread(new incrementProgressByRunnable(increment, fileCountIncrement));
        			
        			break;
        		case FileEditCompleted:							//Copy, cut or paste file was completed
        			// The dialog closes first and the listing is then reloaded to show the edit's
        			// result.
        			runOnUiThread(cancelProgressDialogRunnable);
        			runOnUiThread(reflashCurrentPathRunnable);
        			break;
        		case DownloadFileCompleted:						//Download file was completed
					// Redraws the rows so a finished download shows up; no progress dialog is
					// touched here.
					mArrayAdapter.notifyDataSetChanged();
         			break;
        		case FileEditError:								//Copy, cut or paste file was error
        			
        			if (mFileOperator.getFileOperatorType() == ASFileOperatorType.Local) {
        				
        				if (mMediaBoolean) {
        					mMediaBoolean = false;
        				}
        			}
        			
        			runOnUiThread(cancelProgressDialogRunnable);
					
					ASFileProcessType processType = (ASFileProcessType)intent.getSerializableExtra("processType");
					String processTypeTitle = "";
					String errorMessage = "";
					
					// Each process type maps to a localized title; any other value falls back to a
					// literal title. The error message may be null when the extra is missing.
					switch(processType) {
					case CreateNewDirectory:
						processTypeTitle = mContext.getString(R.string.create_new_directory);
						break;
					case UploadFile:
						processTypeTitle = mContext.getString(R.string.upload_file);
						break;
					case DownloadFile:
						processTypeTitle = mContext.getString(R.string.download_file);
						break;
					case Paste:
						processTypeTitle = mContext.getString(R.string.paste);
						break;
					case Rename:
						processTypeTitle = mContext.getString(R.string.rename);
						break;
					case Delete:
						processTypeTitle = mContext.getString(R.string.delete);
						break;
					default:
						processTypeTitle = "unkown";
					}
					
					errorMessage = intent.getStringExtra("errorMessage");
					
					runOnUiThread(new showErrorRunnable(
							String.format(mContext.getString(R.string.when_do_something_error_occurred),
							processTypeTitle), errorMessage));
					
					break;
        		case SetProgressDialogMessage:					
        			String pDialogmessage = intent.getStringExtra("message");
        			runOnUiThread(new setProgressDialogMessageRunnable(pDialogmessage));
        			
        			break;
        		case FileTransportCompleted:
        			runOnUiThread(cancelProgressDialogRunnable);
        			break;
        		case ShowToast:
        			String message1 = intent.getStringExtra("message");
        			runOnUiThread(new showToastRunnable(message1));
        			
        			break;
        		case SetSelectButtonImage:
        			// Called directly, since this already runs on the main thread.
        			setSelectButtonImage();
        			break;
        		default:
        			break;
        		}
        		
        	}
        }
	}

    /**
     * Wraps showToast for callers that post to the UI thread, such as worker threads and the
     * Facebook listeners.
     */
    public class showToastRunnable implements Runnable {
    	private String mMessage;
    	
    	public showToastRunnable(String message) {
    		mMessage = message;
    	}
    	
    	@Override
    	public void run() {
    		
    		showToast(mMessage);
    	}
    }
    
    public class showProgressDialogRunnable implements Runnable {
    	
    	private String mMessage;
    	private long mMax;
    	private boolean mCanCancel;
    	private boolean mIsFileTransport;
    	private int mCount;
    	
    	public showProgressDialogRunnable(String message, long max, boolean canCancel,
    			boolean isFileTransport, int count) {
    		mMessage = message;
    		mMax = max;
    		mCanCancel = canCancel;
    		mIsFileTransport = isFileTransport;
    		mCount = count;
    	}
    	
    	/**
    	 * Short form for a non-cancellable dialog that is not a file transfer and counts no files.
    	 */
    	public showProgressDialogRunnable(String message, long max) {
    		this(message, max, false, false, 0);
    	}
    	
    	@Override
    	public void run() {
    		
    		showProgressDialog(mMessage, mMax, mCanCancel, mIsFileTransport, mCount);
    	}
    }
    
    /**
     * Shows a modal alert with a single OK button; listing failures pass an empty title.
     */
    public class showErrorRunnable implements Runnable {
    	
    	private String mTitle;
    	private String mMessage;
    	
    	public showErrorRunnable(String title, String message) {
    		mTitle = title;
    		mMessage = message;
    	}
    	
    	@Override
    	public void run() {
    		
    		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        	
    		alert.setTitle(mTitle).setMessage(mMessage)
    				.setPositiveButton(mContext.getString(R.string.ok), null)
    				.show();
    		
    	}
    }
    
    /**
     * Applies a progress step to the current dialog; nothing happens when no dialog has been
     * created yet.
     */
    private class incrementProgressByRunnable implements Runnable {
    	private long mIncrementProgress;
    	private int mFileCountIncrement;
    	
    	public incrementProgressByRunnable(long incrementProgress, int fileCountIncrement) {
    		
    		mIncrementProgress = incrementProgress;
    		mFileCountIncrement = fileCountIncrement;
    	}
    	
    	@Override
    	public void run() {
    		
    		if (mProgressDialog != null) {
    			
    			mProgressDialog.incrementProgressBy(mIncrementProgress);
    			
    			if (mFileCountIncrement > 0) {
    				mProgressDialog.incrementFileCountBy(mFileCountIncrement);
    			}
    		}
    	}
    }
    
    /**
     * Changes the text of the current dialog only if one exists.
     */
    public class setProgressDialogMessageRunnable implements Runnable {
    	private String mMessage;
    	
    	public setProgressDialogMessageRunnable(String message) {
    		mMessage = message;
    	}
    	
    	@Override
    	public void run() {
    		
    		if (mProgressDialog != null) {
    			mProgressDialog.setMessage(mMessage);
    		}
    	}
    }
    
    /**
     * Posted after FileEditCompleted so the list reloads once the dialog is closed.
     */
    private Runnable reflashCurrentPathRunnable = new Runnable() {
        @Override
        public void run() {
        	reflashCurrentPath();
        }
    };
    
    private Runnable cancelProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
        	// The dialog is dismissed, so its window goes; it stays referenced until the next
        	// showProgressDialog replaces it. download_list.xml is deleted only when a dialog was
        	// actually showing.
        	if (mProgressDialog != null && mProgressDialog.isShowing()) {
        		mContext.deleteFile("download_list.xml");
	    		mProgressDialog.dismiss();
        	}
            
        }
    };

    /**
     * Auth callbacks are received but have empty bodies.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        }

        public void onAuthFail(String error) {
        }
    }

    /**
     * Logout callbacks are received but have empty bodies.
     */
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }

        public void onLogoutFinish() {
        }
    }

    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * After a successful login the pending share continues with the file in mLongClickFile.
         */
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
            runOnUiThread(new showToastRunnable(mContext.getString(R.string.login_successful)));
            runOnUiThread(uploadFacebookPhotoRunnable);
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            runOnUiThread(new showToastRunnable(mContext.getString(R.string.login_failed)));
        }
        
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            runOnUiThread(new showToastRunnable(mContext.getString(R.string.login_failed)));
        }

        /**
         * A cancelled login is reported to SessionEvents only, with no toast.
         */
        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, final Object state) {
            // Tells SessionEvents the logout finished; onLogoutBegin was called before the request
            // was sent.
            SessionEvents.onLogoutFinish();
        }
    }

    public class SampleUploadListener extends BaseRequestListener {

        public void onComplete(final String response, final Object state) {
            try {
                // process the response here: (executed in background thread)
                Log.d("Facebook-Example", "Response: " + response.toString());
                // A parse failure or an error response ends in the catch blocks below and an
                // upload-failed toast; otherwise upload-successful is shown.
                Util.parseJson(response);
                runOnUiThread(new showToastRunnable(mContext.getString(R.string.upload_successful)));
            } catch (JSONException e) {
                Log.w("test", "JSON Error in response");
                runOnUiThread(new showToastRunnable(mContext.getString(R.string.upload_failed)));
            } catch (FacebookError e) {
                Log.w("test", "Facebook Error: " + e.getMessage());
                runOnUiThread(new showToastRunnable(mContext.getString(R.string.upload_failed)));
            }
        }
    }
    
    private Runnable uploadFacebookPhotoRunnable = new Runnable() {
        @Override
        public void run() {
        	
        	// Does nothing without a valid session; login success posts this runnable again.
        	if (mFacebook.isSessionValid()) {
        		mThread = new Thread() {
        			@Override
        			public void run() {
        				Bundle params = new Bundle();
        				params.putString("method", "photos.upload");
        				// The file is fetched and read in a worker thread, its whole content is
        				// put into the "picture" byte array, and the POST goes through the async
        				// runner, with the result handled by SampleUploadListener.
        				File localFile = mFileOperator.getLocalFile(mLongClickFile);
        				
        				if (localFile != null) {
        					
        					try {
        						FileInputStream fis = new FileInputStream(localFile);
        						byte[] b;
        						try {
        							b = new byte[fis.available()];
        							fis.read(b);
        						} finally {
        							fis.close();
        						}
        						
            	            	params.putByteArray("picture", b);
        						mAsyncRunner.request(null, params, "POST", new SampleUploadListener(), null);
        					} catch (Exception e) {
        						e.printStackTrace();
        						runOnUiThread(new showToastRunnable(mContext.getString(R.string.upload_failed)));
        					}
        				}
        			}
        		};
	                
        		mThread.start();
        	}
        }
    };
    
}
