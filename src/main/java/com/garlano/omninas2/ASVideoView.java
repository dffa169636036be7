/*
 * Plays a list of files passed in the launching intent, either as video in this screen's VideoView
 * or as audio through a bound playback service, and serves as the MediaController's player by
 * forwarding each control call to whichever of the two is current. onCreate reads the list and
 * start index and wires the listeners, and onStart binds the service. The connection callback then
 * decides whether to start playback fresh, take back a video the service was playing in the
 * background, or just show the controls. onPause passes a playing video's playlist and position to
 * the service's playinBackground, and onStop unbinds. A receiver registered only while resumed
 * drives the progress dialog, toasts, error dialogs and audio prepared events.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialogA;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.garlano.omninas2.service.IMediaPlaybackService;
import com.garlano.omninas2.service.MediaUtils;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.utilities.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ASVideoView extends Activity implements MediaController.MediaPlayerControl {
	// @formatter:off
	private static final String ACTION_SHUTTLE = "com.garlano.omninas.action";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_DOWNLOAD = 0;
	private static final int DIALOG_UNSUPPORT_FORMAT = 1;
	/**
	 * Static, so one field is shared across instances; it is replaced on every onResume and
	 * unregistered in onPause.
	 */
	private static MessageReceiver mReceiver;
	
	private MediaController mMediaController;
	private VideoView mVideoView = null;
	private PowerManager.WakeLock mWakeLock = null;
	private ProgressDialogA mProgressDialog = null;
	/**
	 * Set by the error listener and interrupted in onPause if it is still running.
	 */
	private Thread mThread = null;
	
	/**
	 * Null until the service connects and again after onStop or a disconnect, which is why many
	 * calls below also catch NullPointerException.
	 */
	protected IMediaPlaybackService mService = null;
	/**
	 * Returned by bindToService and handed back to unbindFromService in onStop.
	 */
	private MediaUtils.ServiceToken mToken;
	/**
	 * Array copy of mVideos, built because the service calls take ASFile[].
	 */
	private ASFile[] mPlaylist;
	private ArrayList<ASFile> mVideos = null;
	/**
	 * Index into mVideos; the next and previous listeners wrap it so it stays in [0, size).
	 */
	private int mMediaPosition = 0;
	/**
	 * True when the video plays in this VideoView, false when the service plays audio; every
	 * MediaPlayerControl method below branches on it.
	 */
	private boolean mIsForeground = false;
	/**
	 * Set in onPause and not cleared anywhere in this class, so after any pause the connection
	 * callback no longer restarts just because the service is playing a different file.
	 */
	private boolean mIsPaused = false;
	/**
	 * Set by onBackPressed so the onPause that follows does not pass the video to the service.
	 */
	private boolean mIsBackPressed = false;

	private static String[] mSoundTypes = { "m4a", "mp3", "ogg", "aac", "mid", "midi", "wav", "wma" };
	// @formatter:on

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		// When no list is passed, the view, listeners and controller are left unset.
		mVideos = (ArrayList<ASFile>) getIntent().getSerializableExtra("videos");
		mMediaPosition = getIntent().getIntExtra("videoIndex", 0);
		if (mVideos != null) {
			mVideoView = (VideoView) findViewById(R.id.video);
			mVideoView.setOnPreparedListener(mPreparedListener);
			mVideoView.setOnErrorListener(mErrorListener);

			mMediaController = new MediaController(this, false);
			// The MediaController takes the next listener first, then the previous one.
			mMediaController.setPrevNextListeners(mNextListener, mPrevListener);

			mVideoView.requestFocus();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding completes asynchronously; playback begins in conn.onServiceConnected, not here.
		mToken = MediaUtils.bindToService(this, conn);
	}

	@Override
	protected void onStop() {
		try {
			// Paired with increaseActivityCount in onServiceConnected; the NullPointerException
			// catch covers a stop that happens before the service connected.
			mService.decreaseActivityCount();
		} catch (NullPointerException ignore) {
		} catch (RemoteException ignore) {
		}
		MediaUtils.unbindFromService(mToken);
		// Cleared so the control methods fall into their NullPointerException catches instead of
		// using an unbound service.
		mService = null;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		mIsBackPressed = true;
		try {
			if (mIsForeground) {
				// The service is stopped only in video mode; audio the service is playing keeps
				// going after leaving.
				mService.stop();
			}
		} catch (RemoteException ignore) {
		}
		super.onBackPressed();
	}

	private void playVideo(long mseconds) {
		// Clears the shared cancel state before the data source for the current file is resolved.
		ASDirector.getSharedInstance().resetCancelState();
		ASFile file = mVideos.get(mMediaPosition);

		mVideoView.setVideoPath(ASDirector.getSharedInstance().mFileOperator.getDataSource(file));
		// Seeks before start, so a resume from the service (for example pos 90000) continues at 90
		// seconds; the long is cast to int milliseconds.
		mVideoView.seekTo((int) mseconds);
		mVideoView.start();
	}

	private void playVideo() {
		playVideo(0);
	}

	private void setLoadingVisibility(boolean visible) {
		View loading = findViewById(R.id.loading);
		if (loading != null) {
			loading.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Called after a listener has already moved mMediaPosition. For audio the service's own next
	 * or prev picks the track; for video the service is stopped and the file plays here.
	 */
	private void prepareNextPrevFile(boolean isNext) {
		setLoadingVisibility(true);
		if (isAudio(mVideos.get(mMediaPosition)) == true) {
			// action to start music
			mIsForeground = false;
			try {
				if (isNext) {
					mService.next();
				} else {
					mService.prev();
				}
			} catch (RemoteException ignore) {
			}
		} else {
			mIsForeground = true;
			// Audio the service was playing stops before the video starts.
			try {
				mService.stop();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
			playVideo();
		}
	}

	private void acquireWakeLock() {
		// Acquired only once per resume; the SCREEN_DIM lock keeps the screen on, dimmed, while
		// this screen is resumed.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			// Nulled so the next onResume creates and acquires a fresh lock.
			mWakeLock = null;
		}
	}

	/**
	 * Attaches the controller to this activity, then posts the UI updates through mHandler so they
	 * run on the thread that created the handler even when called from a service callback.
	 */
	private void onPrepared() {
		mMediaController.setAnchorView(findViewById(R.id.main_view_view));
		mMediaController.setMediaPlayer(ASVideoView.this);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setLoadingVisibility(false);
				mMediaController.setEnabled(true);
				mMediaController.show();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mMediaController.show();
		// Returning false leaves the event unconsumed after showing the controls.
		return false;
	}

	/**
	 * Compares the extension with case-sensitive equals against the shared audio list; the first
	 * match ends the loop.
	 */
	private boolean isAudio(ASFile file) {
		boolean isAudio = false;
		String ext = StringUtils.getExtension(file.getName());
		for (String type : ASFileListView.mAudioSupportTypes) {
			if (type.equals(ext)) {
				isAudio = true;
				break;
			}
		}
		return isAudio;
	}

	@Override
	protected void onResume() {
		super.onResume();
		acquireWakeLock();

		// add BroadcastReceiver
		mReceiver = new MessageReceiver();
		// A new receiver and filter on each resume, matching the unregister in onPause.
		IntentFilter iFilter = new IntentFilter(ACTION_SHUTTLE);
		iFilter.addAction("com.garlano.omninas.ACTION_STREAMING_ERROR");
		iFilter.addAction("com.garlano.omninas.ACTION_PREPARED");
		registerReceiver(mReceiver, iFilter);
		// The controller is null when no list was passed.
		if (mMediaController != null)
			mMediaController.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
		unregisterReceiver(mReceiver);
		if (mThread != null && mThread.isAlive())
			mThread.interrupt();

		// Runs on every pause, before any background hand-off.
		ASDirector.getSharedInstance().DeleteDownloadedDirectory();
		// Hands off only when leaving by something other than back while a video plays here; the
		// position is in milliseconds.
		if (!mIsBackPressed && mIsForeground && mVideoView.isPlaying() == true) {
			int position = mVideoView.getCurrentPosition();
			mPlaylist = new ASFile[mVideos.size()];
			for (int i = 0; i < mVideos.size(); i++) {
				mPlaylist[i] = mVideos.get(i);
			}
			try {
				mService.playinBackground(mPlaylist, mMediaPosition, position);
			} catch (RemoteException ignore) {
			}
		}
		mIsPaused = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a new dialog on each call and replaces mProgressDialog. It cannot be dismissed by
	 * back, so the Cancel button is the only way out.
	 */
	private void showProgressDialog(String message, long max, int fileTotalCount) {
		mProgressDialog = new ProgressDialogA(ASVideoView.this);
		mProgressDialog.setIsTransportFile(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setProgress(0);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(max);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTotalFileCount(fileTotalCount);
		mProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button id triggers cancellation.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Cancels both the shared request and the service's download, then closes this
					// screen with RESULT_CANCELED.
					ASDirector.getSharedInstance().cancelRequest();
					try {
						mService.cancelDownloading();
					} catch (RemoteException ignore) {
					}
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});

		mProgressDialog.show();
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(ASVideoView.this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean canPause() {
		// In audio mode pause is always allowed while seeking is reported as not possible, so the
		// controller's seek buttons are off, though seekTo still forwards to the service.
		return mIsForeground ? mVideoView.canPause() : true;
	}

	@Override
	public boolean canSeekBackward() {
		return mIsForeground ? mVideoView.canSeekBackward() : false;
	}

	@Override
	public boolean canSeekForward() {
		return mIsForeground ? mVideoView.canSeekForward() : false;
	}

	@Override
	public int getAudioSessionId() {
		// 0 in audio mode, as no session id is read from the service.
		return mIsForeground ? mVideoView.getAudioSessionId() : 0;
	}

	@Override
	public int getBufferPercentage() {
		return mIsForeground ? mVideoView.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition() {
		// Stays 0 when the service is unbound or the remote call fails.
		int currentPosition = 0;
		if (mIsForeground == true) {
			currentPosition = mVideoView.getCurrentPosition();
		} else {
			try {
				// The service position is a long, narrowed to int milliseconds for the controller.
				currentPosition = (int) mService.position();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
		return currentPosition;
	}

	@Override
	public int getDuration() {
		// As in getCurrentPosition, 0 on failure and the service's long duration narrowed to int.
		int duration = 0;
		if (mIsForeground == true) {
			duration = mVideoView.getDuration();
		} else {
			try {
				duration = (int) mService.duration();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
		return duration;
	}

	@Override
	public boolean isPlaying() {
		// Reports false when the service is unbound or the call fails.
		boolean isPlaying = false;
		if (mIsForeground == true) {
			isPlaying = mVideoView.isPlaying();
		} else {
			try {
				isPlaying = mService.isPlaying();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
		return isPlaying;
	}

	@Override
	public void pause() {
		if (mIsForeground == true) {
			mVideoView.pause();
		} else {
			try {
				mService.pause();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
	}

	@Override
	public void seekTo(int pos) {
		if (mIsForeground == true) {
			mVideoView.seekTo(pos);
		} else {
			try {
				mService.seek(pos);
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
	}

	@Override
	public void start() {
		if (mIsForeground == true) {
			mVideoView.start();
		} else {
			try {
				mService.play();
			} catch (NullPointerException ignore) {
			} catch (RemoteException ignore) {
			}
		}
	}

	/**
	 * Routes VideoView readiness to the same onPrepared used for the service's prepared broadcast.
	 */
	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			ASVideoView.this.onPrepared();
		}
	};

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			// A new worker on each error; only the playback call is posted back with
			// runOnUiThread, since VideoView is driven from the UI thread.
			mThread = new Thread() {
				public void run() {
					ASDirector.getSharedInstance().resetCancelState();
					ASFile file = mVideos.get(mMediaPosition);
					File localFile = ASDirector.getSharedInstance().mFileOperator.getLocalFile(file);
					// When no local copy exists, nothing further happens.
					if (localFile != null && localFile.exists()) {
						runOnUiThread(new playRunnable(localFile));
					}
				}
			};

			// Returning true marks the error as handled so VideoView shows no dialog of its own.
			// These two errors get the unsupported-format dialog. Any other error plays a local
			// copy of the file in place of the stream.
			if (framework_err == MediaPlayer.MEDIA_ERROR_UNKNOWN || framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
				showDialog(DIALOG_UNSUPPORT_FORMAT);
				return true;
			}
			// Kept in mThread so onPause can interrupt it.
			mThread.start();
			return true;
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			int len = mVideos.size();
			// Wraps past the end: with three files, index 2 becomes 3 and then 0.
			mMediaPosition++;
			if (mMediaPosition >= len) {// last file
				mMediaPosition = 0;
			}
			prepareNextPrevFile(true);
		}
	};

	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			int len = mVideos.size();

			// Wraps past the start: with three files, index 0 becomes -1 and then 2.
			mMediaPosition--;
			if (mMediaPosition < 0) {// first file
				mMediaPosition = len - 1;
			}
			prepareNextPrevFile(false);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_CONFIRM_DOWNLOAD:
			builder = new AlertDialog.Builder(ASVideoView.this);
			// Yes asks the service to download the current file; no closes the screen.
			builder.setMessage(R.string.confirm_download).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						mService.downloadCurrent();
					} catch (RemoteException ignore) {
					}
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_UNSUPPORT_FORMAT:
			builder = new AlertDialog.Builder(ASVideoView.this);
			// Back may dismiss it, but its yes button closes the whole screen.
			builder.setCancelable(true);
			builder.setMessage(R.string.unsupport_format);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Plays a local file path from the start, with no seek.
	 */
	public class playRunnable implements Runnable {
		private File mFile;

		public playRunnable(File file) {
			mFile = file;
		}

		public void run() {
			mVideoView.setVideoPath(mFile.getPath());
			mVideoView.start();
		}
	}

	/**
	 * Receives the shuttle, prepared and streaming-error broadcasts and turns each into a UI
	 * change.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		private static final String LOG_TAG = "R2FVideoView";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_SHUTTLE)) {
				ASActionType actionType = (ASActionType) intent.getSerializableExtra("actionType");
				switch (actionType) {
				case ShowProgressDialog:
					String message = intent.getStringExtra("message");
					// Defaults: max 100, count 0 when the extras are absent.
					long max = intent.getLongExtra("max", 100);
					int count = intent.getIntExtra("count", 0);
					runOnUiThread(new showProgressDialogRunnable(message, max, count));
					break;
				case FileEditIncrementProgress:
					// Defaults: increment 1, file count 0, which the runnable then skips.
					long increment = intent.getLongExtra("increment", 1);
					int fileCountIncrement = intent.getIntExtra("fileCountIncrement", 0);
					runOnUiThread(new incrementProgressByRunnable(increment, fileCountIncrement));
					break;
				case SetProgressDialogMessage:
					String m = intent.getStringExtra("message");
					runOnUiThread(new setProgressDialogMessageRunnable(m));
					break;
				case FileTransportCompleted:
					// The same dismiss runnable serves completion and errors.
					runOnUiThread(cancelProgressDialogRunnable);
					break;
				case ShowToast:
					String toastMessage = intent.getStringExtra("message");
					runOnUiThread(new showToastRunnable(toastMessage));
					break;
				case FileEditError:
					runOnUiThread(cancelProgressDialogRunnable);
					ASFileProcessType processType = (ASFileProcessType) intent.getSerializableExtra("processType");
					String errorTitle;
					// Only DownloadFile gets a localized title; every other type gets a fixed
					// text.
					switch (processType) {
					case DownloadFile:
						errorTitle = ASVideoView.this.getString(R.string.download_file);
						break;
					default:
						errorTitle = "unkown";
						break;
					}
					String errorMessage = intent.getStringExtra("errorMessage");
					// The title is inserted into the localized format string, and the service's
					// message becomes the body.
					runOnUiThread(new showErrorRunnable(String.format(ASVideoView.this.getString(R.string.when_do_something_error_occurred), errorTitle), errorMessage));
					break;
				default:
					break;
				}
			} else if (action.equals("com.garlano.omninas.ACTION_PREPARED")) {
				// The service has prepared audio: show the controls, then start it; an unbound
				// service is only logged.
				onPrepared();
				try {
					mService.play();
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "Service is null");
				} catch (RemoteException e) {
					// Do nothing
				}
			} else if (action.equals("com.garlano.omninas.ACTION_STREAMING_ERROR")) {
				showDialog(DIALOG_UNSUPPORT_FORMAT);
			}
		}
	}

	/**
	 * A single shared instance, used by both FileTransportCompleted and FileEditError.
	 */
	private Runnable cancelProgressDialogRunnable = new Runnable() {
		public void run() {
			if (mProgressDialog != null) {
				// dismiss removes the dialog's window. showProgressDialog always builds a new one.
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Updates the current dialog's text and does nothing when no dialog was ever shown.
	 */
	public class setProgressDialogMessageRunnable implements Runnable {
		private String mMessage;

		public setProgressDialogMessageRunnable(String message) {
			mMessage = message;
		}

		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(mMessage);
			}
		}
	}

	/**
	 * Carries the broadcast values so showProgressDialog runs on the UI thread.
	 */
	public class showProgressDialogRunnable implements Runnable {
		private String mMessage;
		private long mMax;
		private int mCount;

		public showProgressDialogRunnable(String message, long max, int count) {
			mMessage = message;
			mMax = max;
			mCount = count;
		}

		public void run() {
			showProgressDialog(mMessage, mMax, mCount);
		}
	}

	/**
	 * Advances the byte progress on every call and the file count only when its increment is
	 * positive.
	 */
	private class incrementProgressByRunnable implements Runnable {
		private long mIncrementProgress;
		private int mFileCountIncrement;

		public incrementProgressByRunnable(long incrementProgress, int fileCountIncrement) {
			mIncrementProgress = incrementProgress;
			mFileCountIncrement = fileCountIncrement;
		}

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
	 * Shows the message as a centered short toast.
	 */
	public class showToastRunnable implements Runnable {
		private String mMessage;

		public showToastRunnable(String message) {
			mMessage = message;
		}

		public void run() {
			showToast(mMessage);
		}
	}

	/**
	 * Shows a one-button alert whose OK only dismisses it.
	 */
	public class showErrorRunnable implements Runnable {
		private String mTitle;
		private String mMessage;

		public showErrorRunnable(String title, String message) {
			mTitle = title;
			mMessage = message;
		}

		public void run() {
			new AlertDialog.Builder(ASVideoView.this).setTitle(mTitle).setMessage(mMessage)
					.setPositiveButton(ASVideoView.this.getString(R.string.ok), null).show();
		}
	}

	/**
	 * Drives playback once the service is bound.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMediaPlaybackService.Stub.asInterface(service);

			try {
				// Paired with decreaseActivityCount in onStop.
				mService.increaseActivityCount();
				ASFile file = mVideos.get(mMediaPosition);
				ASFile playingFile = mService.getPlayingFile();
				// The service already plays this same file and not in background mode, so only the
				// controls need showing.
				if ((playingFile != null) && (file.getName().equals(playingFile.getName())) && (mService.isPlayInBackground() == false)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onPrepared();
						}
					});
				}
				// Restarts when this is a first start and the service plays a different file, or
				// when the service is idle. Example: service idle, so playback begins at
				// mMediaPosition.
				if ((mIsPaused == false && playingFile != null && !file.getName().equals(playingFile.getName())) || !mService.isPlaying()) {
					mPlaylist = new ASFile[mVideos.size()];
					for (int i = 0; i < mVideos.size(); i++) {
						mPlaylist[i] = mVideos.get(i);
					}
					// Stops the service's current playback before anything new starts.
					if (mService.isPlaying()) {
						mService.stop();
					}
					// Audio goes to the service with the whole playlist and index; video plays
					// here.
					if (isAudio(file)) {
						mIsForeground = false;
						mService.open(mPlaylist, mMediaPosition);
					} else {
						mIsForeground = true;
						playVideo();
					}
				} else {
					try {
						// The position is read before stop so it survives the stop.
						long pos = mService.position();
						if (mService.isPlayInBackground() == true) {
							mService.stop();
							// Takes the service's playlist index, since the track may have changed
							// while in the background.
							mMediaPosition = mService.getPlaylistPosition();
							mIsForeground = true;
							playVideo(pos);
						}
					} catch (RemoteException ignore) {
					}
				}
			} catch (RemoteException ignore) {
			}
		}
	};
}
