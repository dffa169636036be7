package com.garlano.omninas2;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.garlano.omninas2.fileoperator.ASLocalFileOperator;
import com.garlano.omninas2.fileoperator.ASNasFileOperator;
import com.garlano.omninas2.utilities.TopExceptionHandler;

public class ASNasTabView extends TabActivity  implements TabHost.OnTabChangeListener {

	private SetTitleReceiver mReceiver;
	
	private TabActivity mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Applies to every thread in the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.nas_table_view);
        
        // Both operators are rebuilt on every create, replacing earlier ones, and each starts at
        // its root path.
        ASDirector.getSharedInstance().mNasFileOperator = new ASNasFileOperator();
        ASDirector.getSharedInstance().mLoaclFileOperator = new ASLocalFileOperator();
        ASDirector.getSharedInstance().mNasFileOperator.setCurrentPath(ASDirector.getSharedInstance().mNasFileOperator.getRoot());
        ASDirector.getSharedInstance().mLoaclFileOperator.setCurrentPath(ASDirector.getSharedInstance().mLoaclFileOperator.getRoot());
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ASFileListView.class);
        // The same list class serves both tabs; this flag picks the NAS operator, and false picks
        // the local one.
        intent.putExtra("IsNasFileOperator", true);
        String nasString = res.getText(R.string.nas).toString();
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec(nasString).setIndicator(nasString,
                          res.getDrawable(R.drawable.nas))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, ASFileListView.class);
        intent.putExtra("IsNasFileOperator", false);
        String loaclString = res.getText(R.string.loacl_device).toString();
        spec = tabHost.newTabSpec(loaclString).setIndicator(loaclString,
                          res.getDrawable(R.drawable.local))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        tabHost.setOnTabChangedListener(this);
    }

    // 如果tab有多个方法关系着tab的切换，比如：
    // onclik事件引起的tab切换，还有用户其他的方式引起tab切换（比如：点击了快捷键，或者找了其他地方引起的tab切换），
    // 这个时候我需要在两种切换方法中都插入同一个操作，为了方便，就可以设置这个tab改变监听事件。
    //即：点击任何地方引起的tab改变该类都会触发onTabChanged事件
	@Override
	public void onTabChanged(String tabId) {

		// The cast holds because both tabs launch ASFileListView, so the current tab's activity is
		// one. (The tab's view has a DecorContext, not the activity, as its context.) Its operator
		// becomes the shared one, so later actions target the tab on screen.
		ASFileListView tabh = (ASFileListView)getLocalActivityManager().getCurrentActivity();
		ASDirector.getSharedInstance().mFileOperator = tabh.mFileOperator;
		 tabh.reflashCurrentPath();

	}

    @Override
    protected void onStart() {
            
            super.onStart();
    }

    @Override
    protected void onResume() {
            super.onResume();
            // Registered here and unregistered in onPause, so title broadcasts are only handled
            // while this screen is in the foreground.
            mReceiver = new SetTitleReceiver();
            registerReceiver(mReceiver,
                             new IntentFilter("com.garlano.omninas.setTitleAction"));
            // Takes the title from whichever operator the director currently holds as active.
            mContext.setTitle(ASDirector.getSharedInstance().mFileOperator.getCurrentPath());
    }
    
    @Override
    protected void onPause() {
            super.onPause();

            unregisterReceiver(mReceiver);
    }

    public class SetTitleReceiver extends BroadcastReceiver{
                
            @Override
            public void onReceive(Context context, Intent intent) {
                    // A broadcast without a "title" extra gives null here.
                    String title = intent.getStringExtra("title");
                    mContext.setTitle(title);
            }
    }
	
    @Override
    public void onDestroy() {
            super.onDestroy();
    }
}
