/*
 * Runs one MediaPlayer inside a bound service that plays an array of ASFile entries, with clients
 * driving it through the ServiceStub binder. Opening a track resolves its data source through
 * ASDirector, resets the player and prepares it asynchronously. The prepared callback marks the
 * player initialized, broadcasts ACTION_PREPARED and calls play(), which starts playback and puts
 * the service in the foreground with a notification. A finished track is passed through mHandler
 * to next(), which wraps the playlist index. Open failures go to handleStreamingError, which
 * either broadcasts ACTION_STREAMING_ERROR to a bound UI or skips ahead, and mIsInitialized is the
 * flag that play() and position() check before using the player.
 */
package com.garlano.omninas2.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.ASVideoView;
import com.garlano.omninas2.R;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.widget.AudioChangedListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaPlaybackService extends Service {
    private static final String LOG_TAG = "MediaPlaybackService";
    /**
     * Notification id used by startForeground in play(); stop() removes that notification again
     * with stopForeground(true).
     */
    public static final int PLAYBACKSERVICE_STATUS = 1738;
    public static final String ACTION_PREPARED = "com.garlano.omninas.ACTION_PREPARED";
    public static final String ACTION_STREAMING_ERROR = "com.garlano.omninas.ACTION_STREAMING_ERROR";

    /**
     * Starts at -1 until a list is opened; next() and prev() wrap it around the list length.
     */
    private int mPlayPos = -1; // playlist position
    /**
     * True only from onPrepared until the next reset: open(String), stop() and the server-died
     * branch of mErrorListener set it false, and play() and position() do no real work while it is
     * false.
     */
    private boolean mIsInitialized = false;
		private Thread mDownloadThread = null;
		/**
		 * Set by playInBackground and cleared by open(ASFile[], int); while set, each prepared
		 * track is first seeked to mRecentContentPosition.
		 */
		private boolean mIsPlayInBackground = false;
		
		private AudioManager mAudioManager;
		private AudioChangedListener mChangedListener;
    private MediaPlayer mPlayer;
    
    /**
     * Millisecond offset handed in by playInBackground and applied through seek() in
     * mPreparedListener.
     */
    private int mRecentContentPosition;
    /**
     * Raised and lowered by clients over the binder; any value above zero makes
     * handleStreamingError leave the error to the UI instead of skipping.
     */
    private int mActivityCount = 0;
    /**
     * Tracks that failed to open in a row, so a list of which none opens is not skipped through
     * without end.
     */
    private int mFailedCount = 0;

    private ASFile[] mPlaylist;

    /**
     * Created once per service instance; the stub reaches the service only through a weak
     * reference.
     */
    private final IBinder mBinder = new ServiceStub(this);

    private WakeLock mWakeLock;

    /**
     * Posted to mHandler from onCompletion, so the track change runs from the handler's message
     * queue rather than inside the MediaPlayer callback.
     */
    private static final int TRACK_ENDED = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Audio focus is only used above API level 7 (ECLAIR_MR1), so mChangedListener stays null
        // on older systems, and each focus call below sits behind the same check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	mChangedListener = new AudioChangedListener();
        }
        
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference counted, so the single release in onDestroy drops the lock however many
        // times onCompletion acquired it.
        mWakeLock.setReferenceCounted(false);
        
        mPlayer = new MediaPlayer();        
        // Only the error listener is set here; the prepared listener is attached by each
        // open(String), and the completion listener only once a track is prepared.
        mPlayer.setOnErrorListener(mErrorListener);
    }

    @Override
    public void onDestroy() {
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
    		mAudioManager.abandonAudioFocus(mChangedListener.getAudioFocusListener());
    	}
    	
      mWakeLock.release();
        
      super.onDestroy();
        
      // The player is released after the focus and wake lock are given up, and the field is nulled
      // so the released instance is not used again.
      mPlayer.release();
      mPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Starts a fresh playlist outside background mode and resets the failure count, so
     * handleStreamingError may skip through up to the whole new list.
     */
    public void open(ASFile[] list, int position) {
        mPlaylist = list;
        mPlayPos = position;
        mIsPlayInBackground = false;
        mFailedCount = 0;
        openCurrent();
    }
    
    public void open(String path) {
      // Holding the monitor keeps the reset, source change and prepare together with respect to
      // other synchronized calls; a null path does nothing.
      synchronized (this) {
        if (path != null) {
					try {
						// reset() returns the player to its idle state so a new data source can be
						// set, whatever track it held before.
						mPlayer.reset();
						// Nothing is prepared until mPreparedListener says so.
						mIsInitialized = false;
			      mPlayer.setOnPreparedListener(mPreparedListener);
						mPlayer.setDataSource(path);
						// MediaPlayer applies the stream type only when it is set before
						// preparing.
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Returns at once; playback begins from mPreparedListener once preparation
						// finishes, and later failures arrive through mErrorListener.
						mPlayer.prepareAsync();
					} catch (IOException e) {
						mIsInitialized = false;
						handleStreamingError();
					} catch (IllegalArgumentException e) {
						mIsInitialized = false;
						handleStreamingError();
					}
        }
      }
    }

    /**
     * Requests focus every time but starts the player only once mIsInitialized is set. When called
     * straight after openCurrent, as next() and prev() do, preparation is still running, so the
     * real start comes when onPrepared calls play() again.
     */
    public void play() {
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
    		mAudioManager.requestAudioFocus(mChangedListener.getAudioFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    	}
        
      if (mIsInitialized) {
          mPlayer.start();
                    
          RemoteViews views = new RemoteViews(getPackageName(), R.layout.statusbar);
          views.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
          // Reads mPlaylist[mPlayPos] without a bounds check, so open or playInBackground must
          // have set a playlist and a valid position first.
          views.setTextViewText(R.id.trackname, mPlaylist[mPlayPos].getName());        

          Notification status = new Notification();
          status.icon = R.drawable.stat_notify_musicplayer;
          status.contentView = views;
          // The ongoing flag keeps the notification from being dismissed while playback runs.
          status.flags |= Notification.FLAG_ONGOING_EVENT;
          
          Intent intent = new Intent(this, ASVideoView.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // The array is copied into an ArrayList so it travels as a Serializable extra;
          // ASVideoView receives the whole list together with the current index.
          ArrayList<ASFile> videos = new ArrayList<ASFile>();
          for (ASFile asFile : mPlaylist) {
          	videos.add(asFile);
          }
          intent.putExtra("videos", videos);
          intent.putExtra("videoIndex", mPlayPos);
          // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
          // 0, so tapping the notification opens the track now playing.
          status.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          
          // Foreground state lets playback keep running without a visible screen; reusing the same
          // id replaces the notification on each call.
          startForeground(PLAYBACKSERVICE_STATUS, status);
        }
    }

    public void pause() {
      synchronized (this) {
      	// Pausing only a playing player keeps the call out of states such as idle, where
      	// MediaPlayer rejects pause().
      	if (mPlayer.isPlaying()) {
          mPlayer.pause();
      	}
      }
    }

    public void stop() {
    	// The completion listener is detached so the stopped track posts no TRACK_ENDED;
    	// mPreparedListener attaches it again once the next track is prepared.
    	mPlayer.setOnCompletionListener(null);
        mPlayer.reset();
        mIsInitialized = false;
        stopForeground(true);
    }
    
    /**
     * Returns the offset in milliseconds, or -1 while no track is prepared.
     */
    public long position() {
      if (mIsInitialized) {
          return mPlayer.getCurrentPosition();
      }
   
      return -1;
    }

		/**
		 * Unlike position(), this queries the player whatever its state.
		 */
		public long duration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

		/**
		 * Interrupts the thread started by downloadCurrent and drops it, so isDownloading()
		 * reports false afterwards.
		 */
		public void cancelDownloading() {
			if (mDownloadThread != null) {
				mDownloadThread.interrupt();
				mDownloadThread = null;
			}
		}
		
		/**
		 * Like open(ASFile[], int), but sets background mode so each prepared track is first
		 * seeked to contentPosition milliseconds.
		 */
		public void playInBackground(ASFile[] fileList, int mediaPosition, int contentPosition) {
			mPlaylist = fileList;
			mPlayPos = mediaPosition;
			mIsPlayInBackground = true;
			mRecentContentPosition = contentPosition;
			mFailedCount = 0;

			openCurrent();
		}
		
    /**
     * The position is narrowed to int for seekTo, and the requested value is returned rather than
     * the player's resulting position.
     */
    public long seek(long pos) {
      mPlayer.seekTo((int)pos);
      return pos;
    }
    
    public int getPlaylistPosition() {
    	return mPlayPos;
    }
   
    /**
     * Returns null before any playlist is set or when mPlayPos lies past its end.
     */
    public ASFile getPlayingFile() {
    	if ((mPlaylist != null) && (mPlaylist.length > mPlayPos))
    		return mPlaylist[mPlayPos];
    	else
    		return null;
    }
    
    public boolean isPlayInBackground() {
    	return mIsPlayInBackground;
    }
    
    /**
     * Advances with wrap-around: with three entries, position 2 becomes 3, which is not below the
     * length, so it restarts at 0. The lock keeps the index change, stop and reopen together, and
     * open(String) taking the same monitor again is allowed for the thread that owns it.
     */
    public void next() {
      synchronized (this) {
        mPlayPos += 1;
        if (mPlayPos >= mPlaylist.length) mPlayPos = 0;

        stop();
        openCurrent();
        play();
      }      
    }

    /**
     * Steps back with wrap-around: from position 0 it goes to -1 and then to length - 1, the last
     * entry.
     */
    public void prev() {
      synchronized (this) {
        mPlayPos -= 1;
        if (mPlayPos < 0) {
        	mPlayPos = mPlaylist.length - 1;
        }

        stop();
        openCurrent();
        play();
      }          
    }

    /**
     * True only while the thread from downloadCurrent is still running.
     */
    public boolean isDownloading() {
    	return ((mDownloadThread != null) && (mDownloadThread.isAlive()));
    }

    public void increaseActivityCount() {
    	mActivityCount++;
    }
    
    public void decreaseActivityCount() {
    	mActivityCount--;
    }

    /**
     * Binder entry point for clients; each method forwards to the service obtained from the weak
     * reference.
     */
    static class ServiceStub extends IMediaPlaybackService.Stub {
      WeakReference<MediaPlaybackService> mService;

      public ServiceStub(MediaPlaybackService service) {
    	  mService = new WeakReference<MediaPlaybackService>(service);
      }

      public void open(ASFile[] list, int position) throws RemoteException {
        mService.get().open(list, position);
      }

      public void play() throws RemoteException {
      	mService.get().play();
      }

      public void pause() throws RemoteException {
        mService.get().pause();
      }

      public long position() throws RemoteException {
        return mService.get().position();
      }

      public long duration() throws RemoteException {
        return mService.get().duration();
      }

      public boolean isPlaying() throws RemoteException {
        return mService.get().isPlaying();
      }

  		public void cancelDownloading() throws RemoteException {
  			mService.get().cancelDownloading();
  		}
  		
  		public void playinBackground(ASFile[] fileList, int mediaPosition, int contentPosition) throws RemoteException {
				mService.get().playInBackground(fileList, mediaPosition, contentPosition);
  		}

      public long seek(long pos) throws RemoteException {
      	return mService.get().seek(pos);
      }
      
      public boolean isPlayInBackground() throws RemoteException {
      	return mService.get().isPlayInBackground();
      }
      
      public void stop() throws RemoteException {
        mService.get().stop();
      }    

      public void next() throws RemoteException {
        mService.get().next();
      }
      
      public void prev() throws RemoteException {
        mService.get().prev();
      }
      
      public int getPlaylistPosition() throws RemoteException {
      	return mService.get().getPlaylistPosition();
      }
      
    public ASFile getPlayingFile() throws RemoteException {
    	return mService.get().getPlayingFile();
    }
      
    public boolean isDownloading() throws RemoteException {
    	return mService.get().isDownloading();
    }

    public void increaseActivityCount() throws RemoteException {
    	mService.get().increaseActivityCount();
    }
    
    public void decreaseActivityCount() throws RemoteException {
    	mService.get().decreaseActivityCount();
    }

    public void downloadCurrent() throws RemoteException {
    	mService.get().downloadCurrent();
    }
    };

    /**
     * Resolves the current entry into a data source string through ASDirector's file operator and
     * hands it to open(String); mPlaylist and mPlayPos must already be set.
     */
    private void openCurrent() {
      synchronized (this ) {
				String path = ASDirector.getSharedInstance().mFileOperator.getDataSource(mPlaylist[mPlayPos]);
				
				open(path);
      }
    }
    
    /**
     * Starts a thread that resets ASDirector's cancel state and then opens the local copy of the
     * current entry if it exists; with no local file the thread ends without changing playback.
     * The thread is kept in mDownloadThread for isDownloading and cancelDownloading.
     */
    public void downloadCurrent() {
    	mDownloadThread = new Thread() {
    		
    		@Override
    		public void run() {
    			ASFile file = null;
    			File localFile = null;

    			ASDirector.getSharedInstance().resetCancelState();

    			file = mPlaylist[mPlayPos];
    			localFile = ASDirector.getSharedInstance().mFileOperator.getLocalFile(file);
    				if ((localFile != null) && (localFile.exists())) {
    					open(localFile.getAbsolutePath());
    				}
    		}
    	};
    	mDownloadThread.start();
    }
    
    OnCompletionListener mCompletionListener = new OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            Log.d(LOG_TAG, "OnCompletion");
            // A partial wake lock is held for 30 seconds (30 * 1000 ms) so the device stays awake
            // while TRACK_ENDED leads next() to prepare the following track.
            mWakeLock.acquire(30 * 1000);
            mHandler.sendEmptyMessage(TRACK_ENDED);
        }
    };

    OnErrorListener mErrorListener = new OnErrorListener() {

			// Returning true marks the error handled; returning false, as the default branch does,
			// lets MediaPlayer go on to call the completion listener if one is set.
			public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        				handleStreamingError();
                        return true;
                    // After the media server dies the old player cannot be used, so a new one is
                    // built with a wake mode and this listener, and it stays unprepared until a
                    // track is opened again.
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        mPlayer.release();
                        mPlayer = new MediaPlayer();
                        mPlayer.setWakeMode(MediaPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
                        mPlayer.setOnErrorListener(mErrorListener);
                        mIsInitialized = false;
                        return true;
                    default:
                        Log.d(LOG_TAG, "Error: " + what + ", " + extra);
                        break;
                }
                
                return false;
            }
    };

    OnPreparedListener mPreparedListener = new OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
                // Attached only here, after preparation, and removed again by stop().
                mPlayer.setOnCompletionListener(mCompletionListener);

                notifyChange(ACTION_PREPARED);

                mIsInitialized = true;
                // A successful prepare resets the failure count, so only failures in a row count
                // toward the limit in handleStreamingError.
                mFailedCount = 0;
                
                if (mIsPlayInBackground) {
                	// In background mode the track first jumps to the saved offset, so it resumes
                	// rather than starting at zero.
                	seek(mRecentContentPosition);
                }
                
                play();
            }    	
	};    

    private void notifyChange(String what) {
        // Receivers get the current entry as a Parcelable under "file" and its index under
        // "position".
        Intent i = new Intent(what);
        i.putExtra("file", (android.os.Parcelable) mPlaylist[mPlayPos]);
        i.putExtra("position", mPlayPos);
        sendBroadcast(i);
    }

    /**
     * With a UI bound, the error is left to the UI. With none, the service skips to the next
     * track, until every track of the list has failed in a row.
     */
    private void handleStreamingError() {
    	// With three tracks and no UI, the first and second failures raise the count to 1 and 2,
    	// both below 3, so next() runs; the third makes it 3 and skipping stops. A failure thrown
    	// inside open(String) re-enters this method from within next(), so these steps can nest in
    	// one call stack.
    	if (mActivityCount > 0) {
	    	Intent intent = new Intent(ACTION_STREAMING_ERROR);
	    	sendBroadcast(intent);
    	} else if (++mFailedCount < mPlaylist.length) {
    		next();
    	}
    }    
    
    /**
     * Created while the service is constructed, so it uses that thread's looper and next() after a
     * finished track runs there.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRACK_ENDED:
                    next();
                    break;
            }
        }
    };
}
