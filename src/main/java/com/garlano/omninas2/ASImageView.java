/*
 * Shows the ASFile images passed in the intent as "images", starting at "imageIndex", in a
 * thumbnail Gallery and a full-size PhotoPager that follow each other's selection. For a NAS file
 * with no cached copy, getImageBitmap queues a download into the cache directory and shows a
 * loading image. The DownloadFileCompleted broadcast then reloads every view tagged with that file
 * name. Bitmap loads wait in the mLoadingData queue and run one LoadBitmapTask at a time; mHandler
 * starts the next on MSG_TASK_DONE. A Timer drives an optional slideshow that moves the gallery on
 * after mDelay milliseconds of display, and the delay is saved in seconds on pause.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garlano.omninas2.net.ASDownloadManager;
import com.garlano.omninas2.net.ASDownloadUrlGetRequest;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.task.LoadBitmapTask;
import com.garlano.omninas2.widget.PhotoPager;
import com.garlano.omninas2.widget.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ASImageView extends Activity implements ViewSwitcher.ViewFactory, ViewPager.OnPageChangeListener {
	public static final int MSG_TOGGLE_PANEL = 0;
	public static final int MSG_TASK_DONE = 1;
	
	/**
	 * Static, and replaced on every onResume; onPause unregisters the instance that the matching
	 * onResume registered.
	 */
	private static MessageReceiver mReceiver;
	/**
	 * Pending bitmap loads in arrival order; the head entry is the one currently being loaded.
	 */
	private ArrayList<Bundle> mLoadingData;
	
	private ArrayList<ASFile> mImages = null;
	private int mImageIndex = 0;
	private Gallery mGallery = null;
	private boolean mIsPlaying = false;
	private Activity mContext = null;
	/**
	 * Slideshow delay in milliseconds, overwritten in onCreate from the stored preference, which
	 * is kept in seconds.
	 */
	private int mDelay = 2000; 
	private Timer mTimer = null;
	private PhotoPager mPager = null;
	private PagerAdapter mPagerAdapter = null;
	private TextView mIndicator = null;
	private ImageAdapter mImageAdapter = new ImageAdapter(this);
	
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Time the current image started showing, or -1 once the timer has moved past it.
	 */
	private long mStartTime = -1;
	
	private Bitmap mLoadingBitmap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String slide_show_time = STPreference.getSlideShowSpeed(this);
		// The preference is in seconds, so "3" gives a 3000 ms delay.
		mDelay = Integer.valueOf(slide_show_time) * 1000;
		mContext = this;

		setContentView(R.layout.image_view);
		mLoadingBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.loading)).getBitmap();
		mLoadingData = new ArrayList<Bundle>();
		
		mImages = (ArrayList<ASFile>) this.getIntent().getSerializableExtra("images");
		mImageIndex = this.getIntent().getIntExtra("imageIndex", 0);
		
		// Without an "images" extra, only the layout is shown and none of the views are wired up.
		if(mImages != null) {
			mGallery = (Gallery) findViewById(R.id.gallery);
			mGallery.setAdapter(mImageAdapter);
			mGallery.setOnItemSelectedListener(myGalleryOnItemSelectedListener);
			mGallery.setSelection(mImageIndex);
			// With callbacks off during a fling, selection callbacks, and so the pager moves, come
			// only after the fling settles.
			mGallery.setCallbackDuringFling(false);
			
			mPager = (PhotoPager) this.findViewById(R.id.photo_pager);
			mPagerAdapter = new PhotoPagerAdapter();
			mPager.setAdapter(mPagerAdapter);
			mPager.setOnPageChangeListener(this);
			
			mIndicator = (TextView) this.findViewById(R.id.indicator);
			this.updateIndicator(mImageIndex);
		}
	}
	
	private void updateIndicator(int position) {
		// For position 2 of 10 images, with the file named a.jpg, this gives "a.jpg (3/10)".
		String text = String.format("%s (%s/%s)", mImages.get(position).getName(), position + 1, mImages.size());
		mIndicator.setText(text);
	}
	
	/**
	 * Runs on the Timer's background thread every 100 ms; it only reads the clock and hands the
	 * image change to the UI thread.
	 */
	public class timerTask extends TimerTask {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			
			// advance once the current image has been shown for the full delay
			if (mStartTime != -1 && now - mStartTime >= mDelay) {
				// Reset before posting so the same image is not moved past twice while the posted
				// runnable waits; onItemSelected sets a fresh start time for the next image.
				mStartTime = -1;
				ASImageView.this.runOnUiThread(changeImageRunnable);
			}
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			if (mIsPlaying)
				mIsPlaying = false;
		}
	}

	private void startTimer() {
		// A daemon timer whose first check comes after mDelay and then every 100 ms, so an image
		// changes within about 100 ms of its delay running out.
		mTimer = new Timer(true);
		mTimer.schedule(new timerTask(), mDelay, 100);
		mIsPlaying = true;
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, mContext.getString(R.string.start_slideshow));
		menu.add(Menu.NONE, 1, 1, mContext.getString(R.string.slideshow_delay_setting));

		return super.onCreateOptionsMenu(menu);
		
	}
	
	public boolean onOptionsItemSelected(final MenuItem item){
		switch(item.getItemId())
		{
			case 0:
				// toggle start-stop
				if (mIsPlaying)
				{
					stopTimer();
					item.setTitle(mContext.getString(R.string.start_slideshow));
				}
				else
				{
					startTimer();
					item.setTitle(mContext.getString(R.string.stop_slideshow));
				}
	
				break;
			case 1:
				//set delay time
				final String[] items = {"2", "3", "4", "5", "6", "7", "8", "9", "10"};
				// Maps the delay to a choice index: 3000 ms gives 1, the "3" entry.
				int index = mDelay / 1000 -2;
				
				// Creating and Building the Dialog
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle(mContext.getString(R.string.slideshow_delay_seconds));
				alert.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Turns the index back into milliseconds: choosing "5", index 3, gives
						// 5000.
						mDelay = ((whichButton+2)*1000);
						dialog.dismiss();
						// A running slideshow is restarted so that a new Timer is scheduled with
						// the new delay.
						if (mIsPlaying)
						{
							stopTimer();
							startTimer();
						}
					}
				});
				alert.show();
				
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
		
	}
	
	private void acquireWakeLock() {
		// Only one wake lock is created; releaseWakeLock sets it to null so the next onResume
		// makes a new one.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the viewer is in the
			// foreground.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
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
		this.acquireWakeLock();
		mReceiver = new MessageReceiver();
        registerReceiver(mReceiver, new IntentFilter("com.garlano.omninas.action"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending downloads are dropped, and the director's temporary download directory is
		// deleted, each time the viewer leaves the foreground.
		ASDownloadManager.getSharedInstance().clearAllRequest();
		this.releaseWakeLock();
		this.unregisterReceiver(mReceiver);
		ASDirector.getSharedInstance().DeleteDownloadedDirectory();
		// Saves the delay in seconds, the unit onCreate reads back.
		STPreference.setSlideShowSpeed(this, Integer.toString(mDelay / 1000));
	}
	
	/**
	 * Reloads the image for pager pages and gallery thumbnails whose file_name tag equals the
	 * finished download, matching on the name only; the break stops at the first match in each
	 * group.
	 */
	private void handlePagerPhotoDownloaded(String fileName) {
		ViewGroup[] groups = new ViewGroup[]{mPager, mGallery};
		for (int k = 0; k < groups.length; k++) {
			for (int i = 0; i < groups[k].getChildCount(); i++) {
				ImageView photo = (ImageView) groups[k].getChildAt(i);
				String _fileName = (String) photo.getTag(R.id.file_name);
				int position = (Integer) photo.getTag(R.id.position);
				if (fileName != null && fileName.equals(_fileName)) {
					// A match in the gallery reloads as a thumbnail, and a match in the pager
					// reloads at full size.
					getImageBitmap(position, groups[k] != mPager);
					break;
				}
			}
		}
	}

	public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
			// Other action types on the shared broadcast action are ignored here.
			ASActionType actionType = (ASActionType)intent.getSerializableExtra("actionType");
            if(actionType == ASActionType.DownloadFileCompleted) {
            	String fileName = intent.getStringExtra("filename");
            	handlePagerPhotoDownloaded(fileName);
            	// While the slideshow is playing, a finished download restarts the display clock.
            	if (mIsPlaying)
            		mStartTime = System.currentTimeMillis();
            }
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
		// The timer is also cancelled here, since onPause leaves a running slideshow's Timer
		// alive.
		ASDirector.getSharedInstance().DeleteDownloadedDirectory();
	}
	
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	private Runnable changeImageRunnable = new Runnable() {
		public void run() {
			int totalCount = mImages.size();
			// Moves on from the gallery's selection and wraps around: with 10 images, position 9
			// gives 10, which becomes 0.
			int nextPos = mGallery.getSelectedItemPosition() + 1;
			if (nextPos >= totalCount)
				nextPos = 0;
			// The gallery selection drives everything else, because onItemSelected moves the pager
			// and restarts the clock.
			mGallery.setSelection(nextPos);
		}
	};

	private AdapterView.OnItemSelectedListener myGalleryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long idx) {
			// Keeps the pager on the thumbnail's position; onPageSelected skips re-selecting the
			// gallery when the positions already match, so the two do not loop.
			mPager.setCurrentItem(position);
			updateIndicator(position);
			mStartTime = System.currentTimeMillis();
			// Only the visible thumbnails are children, so clearing all of them and then marking v
			// leaves just the selected one highlighted.
			for (int i = 0; i < parent.getChildCount(); i++) {
				parent.getChildAt(i).setBackgroundDrawable(null);
			}
			v.setBackgroundResource(R.drawable.gallery_selected_bg);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return mImages.size();
		}

		public Object getItem(int position) {
			return mImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			
			// Recycled views keep their size settings, but the tags are rewritten below because
			// the view may now show another position.
			if(convertView == null) {
				i = new ImageView(context);
				i.setLayoutParams(new Gallery.LayoutParams(133, 100));
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setPadding(8, 8, 8, 8);
			} else {
				i = (ImageView) convertView;
			}
			
			i.setTag(R.id.file_name, mImages.get(position).getName());
			i.setTag(R.id.position, position);
			
			// getImageBitmap returns a drawable, the loading image, only when it has queued a NAS
			// download; otherwise the placeholder is shown and the real bitmap is left to the
			// queued LoadBitmapTask.
			Drawable drawable = getImageBitmap(position, true);
			
			if (drawable != null) {
				i.setImageDrawable(drawable);
			}
			else {
				i.setImageBitmap(mLoadingBitmap);
			}
			return i;
		}

	}
	
	/**
	 * For NAS files, looks for a cached copy at cache dir + parent + name: cache dir "/c", parent
	 * "/photos" and name "a.jpg" give "/c/photos/a.jpg". If that copy is missing, it queues a
	 * download there and returns the loading drawable. Cached or local files are added to
	 * mLoadingData instead, and null is returned.
	 */
	private Drawable getImageBitmap(int position, boolean isSmallPic) {
    	Drawable drawable = null;
        try {
    		ASFile file = mImages.get(position);
    		File imageFile = null;
    		
    		if (ASDirector.getSharedInstance().mFileOperator.getFileOperatorType() == ASFileOperatorType.Nas) {
    			File fileDir = ASDirector.getSharedInstance().mFileOperator.mContext.getCacheDir();
                File file2 = new File(fileDir.getPath() + file.getParent(), file.getName());
                if (!file2.exists()) {
                    ASDownloadUrlGetRequest req = new ASDownloadUrlGetRequest();
                    req.mFileOperator = ASDirector.getSharedInstance().mFileOperator;
                    req.mFileName = file.getName();
                    req.mTargetDirectory = fileDir.getPath() + file.getParent();
                    req.SetUrl(file.getFullPath());
                    
                    ASDownloadManager.getSharedInstance().addRequest(req);
                    
                    return ASDirector.getSharedInstance().mFileOperator.mContext.getResources().getDrawable(R.drawable.loading);
                } else {
                	imageFile = file2;
                }
    		} else {
    			imageFile = ASDirector.getSharedInstance().mFileOperator.getLocalFile(file);
    		}
    		
    		if (imageFile != null) {
    			ViewGroup pager = isSmallPic ? mGallery : mPager;
    			Bundle data = new Bundle();
    			data.putBoolean("is_thumbnail", isSmallPic);
    			data.putString("filename", imageFile.getAbsolutePath());
    			mLoadingData.add(data);
    			// only one load task runs at a time; the handler starts the next one
    			if (mLoadingData.size() == 1) {
    				LoadBitmapTask task = new LoadBitmapTask(pager, mHandler);
    				task.execute(data);
    			}
    		}
        }
        catch (Exception e) { }
    	
        return drawable;
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TOGGLE_PANEL) {
				togglePanelVisibility();
			} else if (msg.what == MSG_TASK_DONE) {
				// The finished head entry is removed first, so the new head is the next request to
				// load.
				mLoadingData.remove(0);
				if (mLoadingData.size() > 0) {
					// The stored is_thumbnail flag decides whether the task draws into the gallery
					// or into the pager.
					ViewGroup parent = mLoadingData.get(0).getBoolean("is_thumbnail") ? mGallery : mPager;
					LoadBitmapTask task = new LoadBitmapTask(parent, mHandler);
					task.execute(mLoadingData.get(0));
				}
			}
		}
	};
	
	private void togglePanelVisibility() {
		// The indicator's current state decides for both views, so the gallery always ends with
		// the same visibility as the indicator.
		int visibility = (mIndicator.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE;
		mIndicator.setVisibility(visibility);
		mGallery.setVisibility(visibility);
	}
	
	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((TouchImageView) view).setmActivityHandler(null);
			((ViewPager) collection).removeView((View) view);
			((TouchImageView) view).release();
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			TouchImageView photo = new TouchImageView(mContext);
			// The 133x100 size is replaced on the next two lines by full width and height; both
			// constants are the same value, picked by SDK level.
			ViewGroup.LayoutParams params = new Gallery.LayoutParams(133, 100);
			params.height = (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.FILL_PARENT;
			params.width = (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.FILL_PARENT;
			photo.setTag(R.id.file_name, mImages.get(position).getName());
			photo.setTag(R.id.position, position);
			photo.setLayoutParams(params);
			photo.setmActivityHandler(mHandler);
			photo.setPadding(8, 8, 8, 8);
			// getImageBitmap returns either null or the loading drawable, a bitmap resource, as
			// onCreate also assumes when it casts it.
			BitmapDrawable drawable = (BitmapDrawable) ASImageView.this.getImageBitmap(position, false);
			if (drawable != null) {
				photo.setImageBitmap(drawable.getBitmap());
			}
			else {
				photo.setImageBitmap(mLoadingBitmap);
			}
			((ViewPager) collection).addView(photo);
			return photo;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}

	}

	/**
	 * Page position seen by the last onPageScrolled call, or -1 before the first call.
	 */
	private int mPrevPosition = -1;
	
	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		Log.d("Img", "pos: " + position + ", ppos: " + mPrevPosition);
		TouchImageView image = mPager.getScaleChild();
		if (image != null) {
			if  (mPrevPosition == -1)
				mPrevPosition = position;
			// Positive when the scroll has reached a later page than the last call, negative for
			// an earlier one; with a zoomed page, moving toward PhotoPager's reported opposite
			// boundary calls dispatchEvent(true).
			int direct = position - mPrevPosition;
			if (direct > 0 && mPager.reachBoundry() == PhotoPager.BOUNDRY_LEFT) {
				mPager.dispatchEvent(true);
			}
			
			if (direct < 0 && mPager.reachBoundry() == PhotoPager.BOUNDRY_RIGHT) {
				mPager.dispatchEvent(true);
			}
		}
		mPrevPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		// Moves the gallery only when it differs, since a gallery selection itself moves the
		// pager.
		if (mGallery.getSelectedItemPosition() != position) {
			mGallery.setSelection(position, true);
			updateIndicator(position);
		}
		
		// Any zoomed page is reset to scale 1, so a page comes back unzoomed.
		for (int i = 0; i < mPager.getChildCount(); i++) {
			TouchImageView photo = (TouchImageView) mPager.getChildAt(i);
			if (photo.getScale() > 1) {
				photo.zoomTo(1);
			}
		}
	}
}
