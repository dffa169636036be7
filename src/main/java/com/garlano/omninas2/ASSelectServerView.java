/*
 * Lists NAS servers to sign in to, from two sources: names the user types, which get a fixed
 * DNS-service suffix and are kept in preferences, and hosts found on the local Wi-Fi by a JmDNS
 * service search. onResume reloads the saved names and may start the LAN search; onPause closes
 * the search and saves the names again. Tapping an entry resolves it to a host and opens a login
 * dialog. Sign-in stores the connection details in the ASDirector shared instance and starts
 * ConnectTestThread, whose result reaches EventHandler on the main thread. mMap is shared between
 * the background search task and the UI thread.
 */
package com.garlano.omninas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.omninas2.net.ASUrlGetRequest;
import com.garlano.omninas2.utilities.NetUtilities;
import com.garlano.omninas2.utilities.TopExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ASSelectServerView extends Activity {

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these same constants.
	 */
	private static final int MENU_HELP = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_CLEAR_CACHE = Menu.FIRST + 2;
	private static final int MENU_PREFERENCE = Menu.FIRST + 3;

	/**
	 * Set by startService and passed back to removeServiceListener in closeService, so the same
	 * instance must be kept while a search is open.
	 */
	public ServiceListener listener;
	public JmDNS jmdns = null;
	public InetAddress intf = null ;
	public WifiManager wm = null;
	/**
	 * Created and acquired in getLocalIpAddress and released in closeService, so discovery can
	 * receive multicast packets over Wi-Fi.
	 */
	public WifiManager.MulticastLock lock = null;

	/**
	 * DNS-SD service type that both addServiceListener and list query, and that
	 * removeServiceListener must match.
	 */
	private String mServiceType = "_http._tcp.local.";
	
	private WanAapter mWanAapter = null;
	private ArrayAdapter<String> mLanAapter = null;
	private Activity mContext = null;
	private ProgressDialog mProgressDialog;
	private Button btnRescan;
	/**
	 * Synchronized because the background search writes it while the UI thread reads it. It holds
	 * each discovered name mapped to its address and that address mapped back to the name, so one
	 * map answers lookups in either direction.
	 */
	private Map<String, String> mMap = Collections.synchronizedMap(new HashMap<String, String>());	
	/**
	 * Hosts found by the search and waiting to be added to the LAN list; filled in the background
	 * and drained on the UI thread.
	 */
	public List<String > mAddHostNames = null; 
	public List<String > mRemoveHostNames = null; 
	private NasTabViewResumeReceiver mReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAddHostNames = new ArrayList<String>();
        mRemoveHostNames = new ArrayList<String>();
        // Every uncaught exception on any thread goes to TopExceptionHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new
        		TopExceptionHandler(this));
        	
        mContext = this;
        setContentView(R.layout.select_server_view);
        mWanAapter = new WanAapter(this, R.layout.dns_server_name_row, R.id.serverNameTextView);
        ListView wanListView = (ListView)mContext.findViewById(R.id.wanListView); 
        wanListView.setAdapter(mWanAapter);
        wanListView.setOnItemClickListener(onItemClickListener);
        wanListView.setItemsCanFocus(true);
        
        final EditText dnsServerNameEditText = (EditText)mContext.findViewById(R.id.dnsServerNameEditText);
        
        // only lower-case letters, digits and '-' are allowed in a server name
        InputFilter filter = new InputFilter() {  
              
            // Builds the replacement from only the allowed characters, so any other typed or
            // pasted character is dropped, not changed. For example, input "Ab-1" gives "b-1": 'A'
            // is not lower case and is removed.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
      
                char line = '-';  
                StringBuilder stringBuilder = new StringBuilder();  
                for (int i = start; i < end; i++) {  
                    char c = source.charAt(i);  
            
                    if (!Character.isLowerCase(c) && !Character.isDigit(c) && line != c) {  
                       stringBuilder.append("");  
                    }  
                    else {  
                        stringBuilder.append(c);  
                   }
                }  
                return stringBuilder.toString();  
            }  
        };  
        dnsServerNameEditText.setFilters(new InputFilter[] { filter });  

                
        ImageButton addButton = (ImageButton)findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
          		String newServerName = dnsServerNameEditText.getText().toString();
          		// An empty name is refused before the suffix is added; otherwise the bare suffix
          		// would be listed as a server.
          		if((newServerName.length()==0))
           		{
            		 new AlertDialog.Builder(mContext)
					 .setMessage(mContext.getString(R.string.please_input_server_name))
					 .setPositiveButton(mContext.getString(R.string.ok), null)
					 .show();	
          			return;
           		}
          		newServerName = newServerName + ".storage-dns.example"; 
          		// getPosition compares with equals on the full suffixed name, so "nas1" typed
          		// twice is caught as a duplicate.
          		int p = mWanAapter.getPosition(newServerName);
          		if(p!=-1)
           		{
            		 new AlertDialog.Builder(mContext)
					 .setMessage(mContext.getString(R.string.duplicate_server_name))
					 .setPositiveButton(mContext.getString(R.string.ok), null)
					 .show();	
          			return;
           		}
          		// The new name only lives in the adapter until saveSettings runs in onPause.
          		mWanAapter.add(newServerName);
            }
        });
        

        mLanAapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView lanListView = (ListView)mContext.findViewById(R.id.lanListView); 
        lanListView.setAdapter(mLanAapter);
        lanListView.setOnItemClickListener(onItemClickListener);
        lanListView.setItemsCanFocus(true);
        
        btnRescan = (Button)findViewById(R.id.btnRescan);
        btnRescan.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	startService();
            }
        });
        
    }
    
    /**
     * Rebuilds the WAN list from the ';'-joined string. An empty or missing preference splits into
     * one empty token, which the check below skips, so the list stays empty.
     */
    private void reloadSettings(){
    	String names;
    	mWanAapter.clear();
        SharedPreferences sharedPreferences = getSharedPreferences("dns", MODE_PRIVATE);
        names = sharedPreferences.getString("server_names", "");
        
        for(String serverName : names.split(";"))
		{
        	if(serverName.compareTo("")!=0) mWanAapter.add(serverName);
		}
    }
    
    /**
     * Joins the WAN entries with ';' and no trailing separator. For example, two entries "a" and
     * "b" are stored as "a;b". It must run before the adapter is cleared, because it reads the
     * names from the adapter.
     */
    private void saveSettings(){
    	SharedPreferences sharedPreferences = getSharedPreferences("dns", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = mWanAapter.getCount();
        StringBuffer serverNames = new StringBuffer();
        
        if(count!=0)
        {
        	for (int i=0; i<count; i++)
        	{
        		if(i!=0) serverNames.append(";");
        		String serverName = mWanAapter.getItem(i);
        		serverNames.append(serverName);
        	}
        }
    	editor.putString("server_names", serverNames.toString());
    	editor.commit();
    }
    
    /**
     * Hashes the bytes of str with the named MessageDigest algorithm and returns lower-case hex.
     * Any failure, such as an unknown algorithm name, is logged and an empty string is returned.
     */
    public String encrypt(String str, String encType) {
    	String result = "";
    	try {
			MessageDigest md = MessageDigest.getInstance(encType);
			md.update( str.getBytes());
			result = toHexString(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String toHexString(byte[] in)
	{
		StringBuilder hexString = new StringBuilder();
		for (int i=0; i<in.length; i++)
		{
			// The mask turns the signed byte into 0..255. For example, byte -1 gives "ff" and byte
			// 10 gives "a", which the padding below makes "0a", so each byte always takes two
			// characters.
			String hex = Integer.toHexString(0xFF & in[i]);
			if (hex.length() == 1)
			{
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
    
    /**
     * Adapter for the WAN names whose rows carry a remove button. Removing a name also deletes its
     * saved credentials.
     */
    public class WanAapter extends ArrayAdapter<String> {

    	private LayoutInflater mInflater;

    	public WanAapter(Context context, int resource, int textViewResourceId) {
    		super(context, resource, textViewResourceId);
    		mInflater = LayoutInflater.from(context);
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		final WanAapter aapter = this;
    		
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.dns_server_name_row, null);

    			holder = new ViewHolder();
    			holder.mServerName = (TextView) convertView.findViewById(R.id.serverNameTextView);
    			holder.mRemoveButton = (ImageButton) convertView.findViewById(R.id.removeButton);
    			// Keeps the button from taking focus, so that tapping the row still reaches the
    			// list's item click listener.
    			holder.mRemoveButton.setFocusable(false);

    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		final String serverName = getItem(position);
    		
    		holder.mServerName.setText(serverName);
    		// A new listener is set on every bind because recycled rows show a different name each
    		// time.
    		holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View arg0) {
        			aapter.remove(serverName);
                    // Same preference keys that ConnectTestThread writes after a successful login
                    // and showLoginDialog reads, so that host's credentials are removed.
                    SharedPreferences sharedPreferences = getSharedPreferences("account_info", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
            		editor.remove(serverName+"_user");
            		editor.remove(serverName+"_password");
            		editor.commit();
        		}
    		});

    		return convertView;
    	}

    	class ViewHolder {
    		TextView mServerName;
    		ImageButton mRemoveButton;
    	}
    }
    
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          String serverName = (String)parent.getItemAtPosition(position);
          String host;
          // WAN entries are already full host names; LAN entries are display names whose address
          // comes from the search map.
          if (serverName.endsWith("storage-dns.example")) {
        	  host = serverName;
          }else{
        	  host = mMap.get(serverName); //LAN的nasName會對應到ip 
          }
          
          StringBuffer webBase = new StringBuffer(host);
    	  if(webBase.length()==0)
    	  {
    			 new AlertDialog.Builder(mContext)
				 .setMessage(mContext.getString(R.string.please_input_server_name))
				 .setPositiveButton(mContext.getString(R.string.ok), null)
				 .show();	
    	  }
    	  else 
    	  {
    		  // The network is checked here, before the login dialog opens.
    		  if(!NetUtilities.checkNetwork(mContext))
        	  {
        			AlertDialog dlg = new AlertDialog.Builder(mContext)
  				 .setMessage(mContext.getString(R.string.please_check_your_network_connection))
  				 .setPositiveButton(mContext.getString(R.string.ok), null)
  				 .create();
  				dlg.show();
        	  }
    		  else{
    			  showLoginDialog(host); //host可能是id or ip
    		  }
    	  }
        }
    };
    
    /**
     * Fills the dialog with the account and password last saved for this host. host is either a
     * full DNS name or a LAN address, and the same string is the key prefix for the saved
     * credentials.
     */
    private void showLoginDialog(final String host){
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		final EditText userid = (EditText) textEntryView.findViewById(R.id.username_edit);
		final EditText userpw = (EditText) textEntryView.findViewById(R.id.password_edit);
		
		SharedPreferences sharedPreferences = getSharedPreferences("account_info", MODE_PRIVATE);
		String user = sharedPreferences.getString(host+"_user","");
		String password = sharedPreferences.getString(host+"_password","");
		
		userid.setText(user);
		userpw.setText(password);
		
		new AlertDialog.Builder(mContext)
		    .setTitle(mContext.getString(R.string.sign_in))
		    .setView(textEntryView)
		    .setPositiveButton(mContext.getString(R.string.sign_in),
		         new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {
		            	 
		     			final EditText userid = (EditText) textEntryView.findViewById(R.id.username_edit);
		     			final EditText userpw = (EditText) textEntryView.findViewById(R.id.password_edit);
		     			final String account = userid.getText().toString();
		     	    	final String password = userpw.getText().toString();
		     	    	// Default HTTP port. It is used for LAN hosts and replaced for DNS-service
		     	    	// names by the port the lookup below returns.
		     	    	String port = "80";
		     			if (host.endsWith("storage-dns.example")) {
		     				// ask the DNS service for the port the NAS is reachable on
		     		    	ASUrlGetRequest gr = new ASUrlGetRequest();
		     		    	gr.mUseCredentials = false;
		     				// Only the first label is sent, so "nas1" plus the suffix queries for
		     				// "nas1".
		     				gr.prepareRequest(String.format("http://www.storage-dns.example/getOptions?host=%s", host.split("\\.")[0]));
		     				try {
		     					String res = gr.executeRequest();
		     					// Expects the fourth "<br>"-separated line of the reply to read
		     					// "label: port". A reply with fewer lines or no ": " throws, and
		     					// the catch reports that no port was found.
		     					String str = res.split("<br>")[3];
		     					port = str.split(": ")[1]; 
		     				} catch (Exception e) {
		     					 new AlertDialog.Builder(mContext)
		     					 .setMessage(mContext.getString(R.string.could_not_get_port))
		     					 .setPositiveButton(mContext.getString(R.string.ok), null)
		     					 .show();	
		     					return;
		     				}
		     			}
		            	 ASDirector.getSharedInstance().mHost = host;
		            	 // For a LAN address the reverse entry in mMap gives the display name. For
		            	 // a DNS name there is no entry, so the host itself is shown.
		            	 String serverName = mMap.get(host);
		            	 if(serverName==null)
		            	 {
		            		 serverName = host;
		            	 }
		            	 ASDirector.getSharedInstance().mServerName = serverName;
		     			 ASDirector.getSharedInstance().mAccount = account;
		     			 // The plain password is kept so it can be saved after a successful login;
		     			 // the MD5 hex form goes in mPassword.
		     			 ASDirector.getSharedInstance().mDecryptPassword = password;
		     			 ASDirector.getSharedInstance().mPassword = encrypt(password,"md5");
		     			 String url = String.format("http://%s:%s/",  host, port); 
		     			 ASDirector.getSharedInstance().mWebBase = url;
		     			 
		     			// Created before the dialog so the cancel listener can interrupt this
		     			// exact thread.
		     			final Thread thread = new ConnectTestThread();
		     			 
		     			 if(mProgressDialog==null)
		    				{
		    					mProgressDialog = new ProgressDialog(mContext);
		    				}
		    				
		    				mProgressDialog.setMessage(mContext.getString(R.string.connecting));
		    				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的形式为圆形转动的进度条
		    				
		    				// The single-argument setButton registers the positive button, which
		    				// is why the listener below checks BUTTON_POSITIVE for this cancel
		    				// button.
		    				mProgressDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    					if(which==DialogInterface.BUTTON_POSITIVE)// 处理确定按钮出发事件
		    					{
		    						// The interrupt only marks the thread; the thread checks the
		    						// mark after the request so that no result is delivered.
		    						thread.interrupt();
		    						mProgressDialog.dismiss();
		    					}
		    					}
		    				});
		    				
		    				mProgressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
		    				mProgressDialog.show();//让ProgressDialog显示
		    				thread.start();
		     	    	 
		             }
		         })
		    .setNeutralButton(mContext.getString(R.string.cancel),
		         new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {	            	 
		             }
		         })
		    .create()
		    .show();
    }
    
 	/**
 	 * Opens a new LAN search: checks the network, closes any earlier search, clears the old
 	 * results, binds JmDNS to the Wi-Fi address and starts the background listing task.
 	 */
 	private void startService() {
 		if(!NetUtilities.checkNetwork(this))
    	{
    		 new AlertDialog.Builder(this)
    		 .setMessage(mContext.getString(R.string.please_check_your_network_connection))
    		 .setPositiveButton(mContext.getString(R.string.ok), null)
    		 .create()
    		 .show();	
    		return;
    	}
 		
 		try {
 			// A search still open from an earlier scan is closed first.
 			closeService();
 			mMap.clear();
 			mLanAapter.clear();
 			
 			try {
 				// If this fails, intf stays as it was, which is null on the first scan, and the
 				// search is still created.
 				intf = getLocalIpAddress();
 			} catch (Exception e) {
 				Log.e("test", e.getMessage());
 				e.printStackTrace();
 			}
 			
 			jmdns = JmDNS.create(intf);
 			
			listener = new SampleListener();
			 
			jmdns.addServiceListener(mServiceType, listener);
			
	        Log.v("DEV", "3.4.1");
	        
	        final getLocalNasList task = new getLocalNasList();
	        task.execute();
	      
 		} catch (IOException e) {
 			Log.e("test", e.getMessage());
 			e.printStackTrace();
 		}
 	}
 	
	/**
	 * Registered only so the service type is being browsed; the LAN results themselves come from
	 * the list call in getLocalNasList.
	 */
	class SampleListener implements ServiceListener {
 		public void serviceAdded(ServiceEvent arg0) {
		}
 		public void serviceRemoved(ServiceEvent arg0) {
       }
 		public void serviceResolved(ServiceEvent arg0) {
		}
 	}
 	
    /**
     * Safe to call more than once: jmdns is set to null, and the lock is released only while it is
     * held.
     */
    private void closeService() {
 		if (null != jmdns){
 			try {
				jmdns.removeServiceListener(mServiceType, listener);
				jmdns.close();
 			} catch (IOException e) {
				 Log.e("test", e.getMessage());
			}
 		}
 		 jmdns = null;
 		 if (lock != null && lock.isHeld()) {
 			 lock.release();
 		 }
 	}
    
	@Override
    protected void onResume() {
    	super.onResume();
        
		// The receiver is registered here and unregistered in onPause, so it only runs while the
		// activity is in the foreground.
		mReceiver = new NasTabViewResumeReceiver();
		registerReceiver(mReceiver, new IntentFilter("com.garlano.omninas.dismissProgressDialog"));
	
	  	reloadSettings();
    	
    	// Automatic LAN search is a user preference; without it, only the rescan button starts a
    	// search.
    	if( STPreference.getAutoSearchNas(mContext) ) {
    		startService();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    
    	// Closing the search also releases the multicast lock.
    	closeService();
    	unregisterReceiver(mReceiver);
    	
    	saveSettings();
        // The list is emptied after saving; onResume reloads it from preferences.
        mWanAapter.clear();
    }
    
    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    
	/**
	 * Acquires the multicast lock and converts the Wi-Fi address to an InetAddress for JmDNS to
	 * bind to.
	 */
	public InetAddress getLocalIpAddress() throws Exception {
     if (wm == null)  
            wm = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
	                        
	    lock = wm.createMulticastLock( "fliing_lock" );  
	    // Reference counted, so each acquire here needs its own release. Each call replaces the
	    // field with a new lock, and closeService releases only the newest one.
	    lock.setReferenceCounted(true); 
	    lock.acquire(); 
	    
	    WifiInfo wifiinfo = wm.getConnectionInfo(); 
	    int intaddr = wifiinfo.getIpAddress(); 
	    // WifiInfo keeps the address lowest byte first. For example, an int whose bytes from low
	    // to high are 192, 168, 1, 10 becomes 192.168.1.10.
	    byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), 
	            (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), 
	            (byte) (intaddr >> 24 & 0xff) }; 
	        
	    InetAddress addr = InetAddress.getByAddress(byteaddr); 
	                
	    Log.i("test", String.format("found intaddr=%d, addr=%s, hostname = %s", 
	        		 intaddr, addr.toString(), addr.getHostName()));

	    return addr;
	}
   	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 0, mContext.getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_ABOUT, 1, mContext.getString(R.string.about)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_CLEAR_CACHE, 2, mContext.getString(R.string.clear_cache)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_PREFERENCE, 3, mContext.getString(R.string.preference)).setIcon(android.R.drawable.ic_menu_preferences);
		
	    return super.onCreateOptionsMenu(menu);
	}
	
   	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        	case MENU_HELP:
	        	    Intent intent = new Intent(this, ASHelpView.class);
	        	    startActivity(intent);					
	        		break;
	        	case MENU_ABOUT:
		        	Intent aboutIntent = new Intent(this, ASAboutView.class);
		        	startActivity(aboutIntent);					
	        		break;
	        	case MENU_CLEAR_CACHE:
					clearCache();
	        		break;
	        	case MENU_PREFERENCE:
		        	Intent preferenceIntent = new Intent(this, STPreference.class);
		        	startActivity(preferenceIntent);					
	        		break;
	        	}
	        
	        return super.onOptionsItemSelected(item);
	}
	   	
   	private void clearCache() {
		File cacheDir = getCacheDir();
		String[] children = cacheDir.list();
		// Each entry is deleted in turn; a failure on one entry does not stop the others.
		for (String child : children) {
			deleteDir(new File(cacheDir, child));
		}
   	}
   	
   	/**
   	 * Deletes depth first, because a directory can only be deleted once it is empty. It stops and
   	 * returns false at the first child that cannot be deleted.
   	 */
   	private static boolean deleteDir(File dir) {
   		if (dir.isDirectory()) {
   			String[] children = dir.list();
   			for (int i = 0; i < children.length; i++) {
   				boolean success = deleteDir(new File(dir, children[i]));
   				if (!success) {
   					return false;
   				}
   			}
   		}
   		return dir.delete();
   	}
   	

	/**
	 * Runs the login request off the UI thread and reports one code to EventHandler: 0 success, 1
	 * rejected credentials or no reply, 2 connection failure.
	 */
	public class ConnectTestThread extends Thread
	{
		
		@Override public void run()
		{
			
			int resultType = 2; //cannot connect
			
			Looper.prepare();
			
			ASUrlGetRequest gr = new ASUrlGetRequest();
			
			try {
				// The credentials are not passed here; the request reads them itself, and mWebBase
				// must already be set by showLoginDialog.
				gr.prepareRequest(String.format("%sapi/login.php", ASDirector.getSharedInstance().mWebBase));
				String result = gr.executeRequest();
			    if( result != null ) {
			    	// Only a reply that contains the success result element counts as a login; any
			    	// other reply is treated as wrong credentials.
			    	if( result.indexOf("<result>000</result>")>-1 ) {
						//login success
			            SharedPreferences sharedPreferences = getSharedPreferences("account_info", MODE_PRIVATE);
			            SharedPreferences.Editor editor = sharedPreferences.edit();
			            
			    		// Credentials are saved only after a successful login, keyed by host, for
			    		// showLoginDialog to fill in next time.
			    		editor.putString(ASDirector.getSharedInstance().mHost+"_user",ASDirector.getSharedInstance().mAccount);
			    		editor.putString(ASDirector.getSharedInstance().mHost+"_password",ASDirector.getSharedInstance().mDecryptPassword);
					    editor.commit();
						resultType = 0;
			    	
			    	} else {
			    		//username or password is error
			    		resultType = 1;
			    	}
			    } else {
					//no response is reported as a login error
					resultType = 1;
			    }
			} catch (Exception e) {
				resultType = 2;
			}
			
			// A thread interrupted by the cancel button sends nothing, so no alert or screen
			// change follows the cancel.
			if(isInterrupted() == false)
			{
				// Bound to the main looper so handleMessage runs on the UI thread and can show
				// dialogs or start activities.
				final EventHandler handler = new EventHandler(Looper.getMainLooper());
				Message message = handler.obtainMessage(resultType, 0, 0, null);
				handler.sendMessage(message);
			 
				// The looper is quit first, so loop() returns at once and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		   }		
	}
	
	public class EventHandler extends Handler 
	{
		public EventHandler(Looper looper) {
			super(looper);
		}
		
	    @Override
	    public void handleMessage(Message messae) 
	    {
	    	// On success the progress dialog stays up; the NasTabViewResumeReceiver broadcast is
	    	// what dismisses it later.
	    	if(messae.what == 0) 
	    	{
	    		   Intent intent = new Intent(mContext, ASNasTabView.class);
	    		   mContext.startActivity(intent);
	    	} else {
	    		if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				
	    		new AlertDialog.Builder(mContext)
	    		.setMessage(mContext.getString( (messae.what==1) ? R.string.user_or_password_is_error : R.string.server_cannot_connect))
	    		.setPositiveButton(mContext.getString(R.string.ok), null)
	    		.show();
	    	}
	    }
	}	
	
	/**
	 * Lists the services of the search type in the background, keeps those whose "name" property
	 * equals the fixed marker, and records each new host once. The results are added to the LAN
	 * list on the UI thread when the task ends.
	 */
	private class getLocalNasList extends AsyncTask<Void, Void, Void> 
	{

		private ProgressDialog spinDialog = new ProgressDialog(mContext);
		// The search this task was started with, which onPause may close and clear meanwhile.
		private JmDNS mJmdns = jmdns;

		protected Void doInBackground(Void... params) 
		{
			// list() can block while it waits for replies, which is why this runs in
			// doInBackground.
			ServiceInfo[] sl = mJmdns.list(mServiceType);
			 
			Log.v("DEV", "Search NAS...");
			 
			for (ServiceInfo item: sl) {
			  String serviceName = item.getPropertyString("name");
			  
			  if (serviceName != null) {
				  if (serviceName.compareTo("omniNAS2012") == 0) {
					  String hostName = item.getName();
						 
					  // strip the trailing suffix after the last space
					  int pos = hostName.lastIndexOf(" ");
					  // For example, a service named "Office NAS web" is listed as "Office NAS".
					  if( pos!=-1 ) {
						  hostName = hostName.substring(0,pos);
					  }
					 
					 String address = null;
					 Inet4Address[] addresses = item.getInet4Addresses();
					 // Only the first IPv4 address is used; services without one are skipped.
					 if (addresses.length != 0) {
					  Inet4Address thisAddress = addresses[0];
					   address = thisAddress.getHostAddress();
					 }
					 
					 if (address != null) {
						 String id = mMap.get(hostName);
						 // A name already in the map is skipped, so a host announced more than
						 // once shows up once.
						 if( null== id )
						 {
							 mMap.put(hostName, address);
							 mMap.put(address, hostName);
						 	mAddHostNames.add(hostName);
						 }
				   }
			  }
		   }
		  }
		    return null;
		}
		@Override
		protected void onPreExecute()
	    {
	        super.onPreExecute();
            spinDialog.setMessage(mContext.getString(R.string.loading));
            spinDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            spinDialog.show();	        
	    }
	    @Override
	    protected void onPostExecute(Void unused)
	    {
	        super.onPostExecute(unused);
            // Runs on the UI thread after doInBackground, so mAddHostNames is no longer being
            // written here.
            spinDialog.dismiss();
            
            //add the found hosts to the LAN list
            for (String host : mAddHostNames)
            {
            	mLanAapter.add(host);
            }
            mAddHostNames.clear();
            
            mLanAapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Dismisses the connecting dialog when the matching broadcast arrives.
	 */
	public class NasTabViewResumeReceiver extends BroadcastReceiver {
		public void onReceive(Context arg0, Intent arg1) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Applies the pending removals first and then the pending additions to the LAN list. Both
	 * lists are cleared, so each change is applied once.
	 */
	public Runnable reloadRunnable = new Runnable() {
		public void run() 
		{
            for (String host : mRemoveHostNames)
            {
            	mLanAapter.remove(host);
            }
            mRemoveHostNames.clear();
            
            for (String host : mAddHostNames)
            {
            	mLanAapter.add(host);
            }
            mAddHostNames.clear();
            
            mLanAapter.notifyDataSetChanged();
		}
	};	
}
