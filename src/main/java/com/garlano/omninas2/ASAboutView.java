/*
 * Shows the about screen and puts the versionName from this package's PackageInfo into the
 * text_version view; if the package lookup fails, the text stays as laid out.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class ASAboutView extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_view);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String Version = pinfo.versionName;
			TextView textVersion =  (TextView) this.findViewById(R.id.text_version);
			textVersion.setText(Version);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}
}
