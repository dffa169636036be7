/*
 * Keeps the true totals in long fields and gives the inherited int bar scaled copies. In
 * file-transport mode, every change to the flag or to either count rewrites the number beside the
 * bar as done/total.
 */
package android.app;

import android.content.Context;

/**
 * A horizontal progress dialog whose maximum and progress are longs, so byte counts past 2 GiB
 * fit. The bar itself takes ints, so both are divided by the same factor before they reach it.
 * For a file transport the number beside the bar shows the files done of the total.
 */
public class ProgressDialogA extends ProgressDialog {
	private boolean mIsTransportFile = false;
	private long mMax = 0;
	private long mProgress = 0;
	private long mDivisor = 1;
	private int mTotalFileCount = 0;
	private int mFileCount = 0;

	public ProgressDialogA(Context context) {
		super(context);
		setProgressStyle(STYLE_HORIZONTAL);
	}

	public void setIsTransportFile(boolean isTransportFile) {
		mIsTransportFile = isTransportFile;
		updateFileCount();
	}

	public void setMax(long max) {
		mMax = max;
		// This is the smallest divisor that brings max within int range. For example,
		// 5,000,000,000 / 2,147,483,647 is 2, plus 1 gives 3, so the bar max is 1,666,666,666. Any
		// max below Integer.MAX_VALUE gives a divisor of 1.
		mDivisor = max / Integer.MAX_VALUE + 1;
		super.setMax((int) (max / mDivisor));
		// Progress already counted is rescaled by the new divisor so the bar stays in step with
		// the new max.
		super.setProgress((int) (mProgress / mDivisor));
	}

	public void incrementProgressBy(long diff) {
		mProgress += diff;
		// Progress past the max stays in mProgress, but the bar stops at full.
		super.setProgress((int) (Math.min(mProgress, mMax) / mDivisor));
	}

	public void setTotalFileCount(int totalFileCount) {
		mTotalFileCount = totalFileCount;
		updateFileCount();
	}

	public void incrementFileCountBy(int diff) {
		mFileCount += diff;
		updateFileCount();
	}

	private void updateFileCount() {
		if (mIsTransportFile) {
			setProgressNumberFormat(mFileCount + "/" + mTotalFileCount);
		}
	}

	/**
	 * A byte count for people: 512 gives "512 B", 1536 gives "1.50 KB", and so on up to GB.
	 */
	public static String getSize(long size) {
		if (size < 1024L) {
			return size + " B";
		} else if (size < 1024L * 1024) {
			return String.format("%.2f KB", size / 1024.0);
		} else if (size < 1024L * 1024 * 1024) {
			return String.format("%.2f MB", size / (1024.0 * 1024));
		}
		return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
	}
}
