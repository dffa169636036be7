/*
 * Turns the throwable into text once and uses it for both the log and the file. MODE_PRIVATE
 * replaces the file on each crash, so only the last trace is kept.
 */
package com.garlano.omninas2.utilities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records the stack trace of an uncaught exception in the app's private file stack.trace, then
 * hands the exception on to the handler that was in place before.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	private final Activity mActivity;

	public TopExceptionHandler(Activity activity) {
		// Whatever default handler is in place when this object is built becomes the next handler;
		// it may be null.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		mActivity = activity;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Log.e("TopExceptionHandler", trace.toString());
		// A failed write is swallowed so that the exception still reaches the earlier handler
		// below.
		try {
			FileOutputStream fos = mActivity.openFileOutput("stack.trace", Context.MODE_PRIVATE);
			fos.write(trace.toString().getBytes());
			fos.close();
		} catch (Exception ignore) {
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, e);
		}
	}
}
