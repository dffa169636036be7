/*
 * Loads a bundled HTML asset into the layout's WebView; pointing the help at another page needs
 * only a new help_file string.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page, an asset named by the string help_file.
 */
public class ASHelpView extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helphtml);
		WebView webView = (WebView) findViewById(R.id.htmlview);
		webView.loadUrl("file:///android_asset/" + getString(R.string.help_file));
	}
}
