/*
 * Drives the screen that finds GB devices, lists them, connects to one (as a Wi-Fi Direct peer or
 * as a Wi-Fi access point) and then hands off to a player screen. The lifecycle methods start
 * Monitor's state machine, register mReceiver for status and list broadcasts, and arm NFC
 * foreground dispatch so that a tapped tag can set the preferred device. Discovery results arrive
 * through onPeersAvailable or onScanResultsAvailable. Each rebuilds mDeviceList, binds an adapter
 * and broadcasts connect requests. Once connected, onConnectionInfoAvailable calls
 * check_fw_and_play, which uploads firmware, asks for a home-network key, or opens the player. The
 * static ref and mOnPause let getActivity return the live instance.
 */
package com.pelravia.rawplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionManagerActivity extends Activity{

    static final String TAG = "CMA";
    /**
     * Broadcast action whose Intent.EXTRA_TEXT mReceiver shows in the status line through
     * setStatusMsg.
     */
    public static final String STATUS_ACTION = "com.pelravia.rawplay.ConnectionManagerActivity.StatusMessage";
    /**
     * The three list actions below are handled by mReceiver only while it is registered, which is
     * between the non-player branch of onResume and onPause.
     */
    public final static String CM_REFRESH_LIST = "CM_REFRESH_LIST";
    public final static String CM_CLEAR_SELECTION = "CM_CLEAR_SELECTION";
    public final static String CM_CLEAR_LIST = "CM_CLEAR_LIST";
    public static final String PREFERENCE_GB = "PreferenceGB";
    public static final String START_UP_CHECK = "StartUpCheck";
    /**
     * onScanResultsAvailable puts this prefix before mPreferenceGB to find the preferred SSID, and
     * the STA connection callback strips it off to recover the device name.
     */
    public static final String P2P_SSID_PREFIX = "DIRECT-";
    /**
     * An SSID or P2P device name is drawn and treated as a GB entry only when it starts with one
     * of these prefixes; other entries get the stranger icon and cannot be selected.
     */
    public static final String GBx_SSID_PREFIX = "DIRECT-PROS";
    public static final String GBx_DEVICENAME_PREFIX = "PROS";

    /**
     * Security classes kept in mSmartConfigSecurity and passed to Monitor.setSmartConfigSetting;
     * they also pick the key hint in openSmartConfigInputDailog.
     */
    public final static int WIFI_NO_SECURITY = 0;
    public final static int WIFI_WEP = 1;
    public final static int WIFI_WPAxPSK = 2;

    /**
     * First message of the firmware dialog. Once the upload succeeds, the countdown replaces it
     * with the next message plus a per-second counter.
     */
    private final static String PD_UPLOAD_DEFAULT_MSG    =  "Version check...\nUpload new firmware...\nDon't power off GB!";
    private final static String PD_UDATE_DEFAULT_MSG     =  "Update new firmware...\nDon't power off GB!";

    /**
     * Peer last clicked in the Wi-Fi Direct list; the P2P onConnectionInfoAvailable saves its name
     * as the preferred device.
     */
    private WifiP2pDevice mGBDevice = null;
	/**
	 * Set by the back or home key, after which getActivity keeps returning this instance even
	 * while it is paused.
	 */
	private boolean 	mBackPressExit = false;
    /**
     * True when the package manager reports no Wi-Fi Direct feature; it forces legacy mode and
     * blocks switching back from the menu.
     */
    private boolean 	bForceStaMode = false;
    /**
     * Toggled by the setup image and reset on every onResume; while true, check_fw_and_play opens
     * the admin page instead of the player.
     */
    private boolean     mAdmin = false;
    boolean             bWifiDirectMode = true;
	/**
	 * Name of the preferred GB, loaded from the GBPREFERENCE setting and overwritten by an NFC tag
	 * or by a successful connection.
	 */
	private String 		mPreferenceGB = null;
	/**
	 * Raw list holding ScanResult items in legacy mode or WifiP2pDevice items in Wi-Fi Direct
	 * mode; the item-click handlers cast entries back to the type their own callback stored.
	 */
	private ArrayList   mDeviceList = null;
    /**
     * Only ever set to true, by the connection callbacks; after that, a list click sends no
     * connect request unless the state machine is CONNECTING.
     */
    private boolean 	mIsConnected = false;
	/**
	 * Auto connects to the preferred device whenever it appears and nothing is selected; a manual
	 * click sets mManualConnect and mConnectingDevice, and that match then takes precedence in the
	 * discovery callbacks.
	 */
	private boolean 	mAutoConnect = false;
	private boolean 	mManualConnect = false;
	private String	 	mConnectingDevice = null;
	private SharedPreferences mSettings = null;
	/**
	 * Filled with actions once in onCreate and registered together with mReceiver in onResume.
	 */
	private final IntentFilter intentFilter = new IntentFilter();
    private MenuItem mWifiModeMenuItem = null;
    private ProgressDialog     pd = null;
    /**
     * Watchdog pair: the runnable finishes the activity if Monitor's state machine is not alive
     * when it fires.
     */
    Handler mSM_checker_handler;
    Runnable mSM_checker_Runnable;
    /**
     * Set once an NFC tag has been read; from then on update_autoLink_image forces auto connect
     * on, whatever the saved setting says.
     */
    private boolean mNFCDetect = false;
    /**
     * SSID and security class of the Wi-Fi network the phone was on at first start;
     * check_fw_and_play may hand them to the GB through Monitor.setSmartConfigSetting.
     */
    private String  mSmartConfigSSID = null;
    private int mSmartConfigSecurity = ConnectionManagerActivity.WIFI_NO_SECURITY;
    private String NfcWifiSsid = null;
    /**
     * Counts busy-daemon retries in checkActiveService. It is reset in onCreate, and once it
     * reaches the limit of 20 the app is closed with a notification instead.
     */
    private int     rawplay_connect_retry_count = 0;
    private final int RAWPLAY_CONNECTION_RETRY_COUNT = 20;

    private ListView mList = null;
    private TextView mStatueTextView = null;
    private TextView mModeTextView = null;

    /**
     * Ignores null text and a missing view. A message of 33 or more characters is cut to its first
     * 31, for example 40 characters become 31, while one of exactly 32 is shown whole.
     */
    private void setStatusMsg(String msg){
    	if(msg != null && mStatueTextView != null){
    		if(msg.length() > 32 ) msg = msg.substring(0, 31);
    		mStatueTextView.setText(msg);
    	}
    }

    /*CMA enable & static definition*/
	public static final String CM_PREFERENCE   = "Preference";
	/**
	 * Settings key for the auto-connect switch in the CM_PREFERENCE file; it defaults to true when
	 * it has never been saved.
	 */
	public static final String AUTOLINK   = "AUTOLINK";
	/**
	 * Static lifecycle flags. mOnPause starts true and is cleared only in the non-player branch of
	 * onResume, so getActivity returns null until that point.
	 */
	public static boolean mOnPause = true;
	public static boolean mOnStop = false;



    /**
     * Wi-Fi Direct callback that accepts the device update and ignores it.
     */
    public void updateThisDevice(WifiP2pDevice dev){//wifi direct callback
        return;
    }
    /**
     * Wi-Fi Direct callback that accepts the group info and ignores it.
     */
    public void onGroupInfoAvailable(WifiP2pGroup arg0){//wifi direct callback
        return;
    }

    /**
     * Runs on the AsyncTask worker thread. It copies the firmware image for the GB's hardware out
     * of the app assets to external storage, posts it as multipart field "fw" to the device's
     * FwUpgrade CGI with HTTP Basic credentials, and returns false on any exception or non-200
     * reply. Monitor is told the upload started, and told again only if it failed.
     */
    private boolean upLoadFw(){
        Monitor monitor = Monitor.getWiFiMonitor();

        if(ConnectionManagerActivity.ref != null)
            monitor.firmwareUpload(true , Monitor.INITIAL);
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://" + Monitor.GBx_HOST + "/cgi-bin/FwUpgrade");
        String authorizationString = "Basic " + Base64.encodeToString(("admin" + ":" + "admin").getBytes(),Base64.DEFAULT);

        httppost.setHeader("Authorization", authorizationString);
        boolean ret = true;

        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free space is block size times available blocks, with both cast to long so the
            // product cannot overflow int. Anything under 30 × 1024 × 1024 = 31,457,280 bytes
            // throws, and the catch below turns that into a false return.
            if( (long) stat.getBlockSize() *(long) stat.getAvailableBlocks() < 30*1024*1024 ) {
                Log.w(TAG,"Error: External Storage Free space must large than 30MB.");
                throw new IOException("External Storage Free space");
            }

            // The asset is copied to a real file because FileBody takes a File. The asset name is
            // "fw_spi.img." followed by the hardware string from Monitor.getGBxFwInfo.
            File fileFw = new File(Environment.getExternalStorageDirectory().getPath()+"/fw");
            // Try-with-resources closes both streams before the upload starts, so the whole image
            // is flushed to disk even though the copy loop works in 1024-byte chunks.
            try (InputStream is = ConnectionManagerActivity.ref.getAssets().open("fw_spi.img."+Monitor.getGBxFwInfo().getHw());
                 OutputStream os = new FileOutputStream(fileFw)) {
              byte[] buffer = new byte[1024];
              int bytesRead;
              while((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
              }
            }

            MultipartEntity entity = new MultipartEntity();
            entity.addPart("fw", new FileBody(fileFw));
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            // The temporary copy is removed once the request has returned, whatever the status.
            fileFw.delete();
            // A non-200 reply is turned into an exception so that the single catch below handles
            // every failure the same way.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException("Upload refused: " + response.getStatusLine());
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        // Only the failure case sends the second notice; on success FirmwareUploadTask sends the
        // upgrade start and end notices instead.
        if(ret == false && ConnectionManagerActivity.ref != null)
            monitor.firmwareUpload(false , Monitor.INITIAL);

        return ret;
    }
	
	/**
	 * onPreExecute shows a blocking dialog on the UI thread. doInBackground uploads, then waits
	 * out a fixed countdown while Monitor is told the upgrade is running. onPostExecute removes
	 * the dialog and reports an upload failure. check_fw_and_play starts it when the build is too
	 * old.
	 */
	private class FirmwareUploadTask extends AsyncTask<Void, String, Void> {

        /**
         * Length of the post-upload wait in seconds, with one sleep of 1000 ms each.
         */
        static final int FW_UPDATE_TIMEOUT = 135;
        /**
         * Set only when upLoadFw returns false; onPostExecute reads it to decide whether to show
         * the error alert.
         */
        boolean failure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.w(TAG, "onPreExecute");
            // Drops any dialog already on screen, such as the closing dialog, so that pd refers
            // only to the upgrade dialog.
            if(pd != null) {
                pd.dismiss();
                pd = null;
            }
            showFwUpgradeProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.w(TAG, "doInBackground Start");
            if( upLoadFw() ) {
                Monitor monitor = Monitor.getWiFiMonitor();
                if( monitor != null) {
                    // The upgrade start and end notices bracket the countdown below; the end
                    // notice is sent even if the sleep is interrupted.
                    monitor.firmwareupgrade(true, Monitor.INITIAL); // update start notify
                }
                try {
                    // The counter runs from 135 down to 1, and each value is shown after its 1 s
                    // sleep, so the first message reads "Counter: 135 seconds" at 1 s and the last
                    // reads "Counter: 1 seconds" at about 135 s. An interrupt skips the rest of
                    // the countdown.
                    for (int c = FW_UPDATE_TIMEOUT; c > 0; --c) {
                        Thread.sleep(1000);
                        publishProgress(PD_UDATE_DEFAULT_MSG + "\n\nCounter: " + Integer.toString(c) + " seconds");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if( monitor != null) { // update end notify
                    monitor.firmwareupgrade(false, Monitor.INITIAL);
                }
            } else {
                failure = true;
            }
            Log.w(TAG, "doInBackground Finish");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // pd can already be null here if onDestroy or another dialog cleared it, so progress
            // is dropped rather than shown.
            if( pd != null) {
                pd.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            
            // Only an upload failure is reported; the end of the countdown is not checked against
            // the device.
            if( failure ) {
                getAlertDialog("Error", "Firmware upgrade failed.\nPlease contact RD.").show();
            }
            Log.w(TAG, "onPostExecute Finish");
       }
    }
	
	/**
	 * Empties the shared list, drops the current selection and detaches the adapter, so the list
	 * stays blank until the next discovery callback binds a new one.
	 */
	private void clearListView(){
		if(mDeviceList != null) mDeviceList.clear(); 
		mConnectingDevice = null;
		if(mList != null) {
			mList.setAdapter(null);
			mList.invalidateViews();
		}
	}
	
	/**
	 * Wires the two header images. The auto-link image flips and persists the auto-connect switch,
	 * and the setup image flips admin mode.
	 */
	private void setupListener(){
		ImageView ivAutoLink = (ImageView) findViewById(R.id.autoLinkImg);
		ivAutoLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The new value is committed under AUTOLINK before update_autoLink_image runs,
                // because that method reads the value back from settings.
                mAutoConnect = !mAutoConnect;
                Log.w(TAG , "mAutoLink:" + mAutoConnect);
                SharedPreferences settings = getSharedPreferences(CM_PREFERENCE,0);
                settings.edit().putBoolean(AUTOLINK, mAutoConnect).commit();
                update_autoLink_image();
                clearListView();

                // Switching to manual while not connected broadcasts a restart to Monitor's state
                // machine; switching to auto, or any switch while connected, only clears the list.
                if(Monitor.stateMachine_getState() != Monitor.CONNECTED &&  ! mAutoConnect){
                    Log.w(TAG , "Manual mode : rest SM");
                    Intent wfd_action = new Intent("com.pelravia.rawplay.wfd.action");
                    wfd_action.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_RESTART);
                    sendBroadcast(wfd_action);
                }
			}
		});
		ImageView ivSetup = (ImageView) findViewById(R.id.setupImg);
		ivSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Admin mode lasts until the next onResume, which resets both the flag and the
				// icon.
				mAdmin = !mAdmin;
				((ImageView) v).setImageResource(mAdmin ? R.drawable.mode_admin : R.drawable.ic_cm_setup);
			}
		});
	}

    /**
     * Removes one pair of surrounding double quotes, which Android adds around SSIDs in WifiInfo
     * and WifiConfiguration. For example "\"Home\"" becomes Home, while Home stays Home.
     */
    private String getSsid(String ssid) {
        StringBuffer buf = new StringBuffer();
        if(ssid.startsWith("\"") && ssid.endsWith("\"")) {
            buf.append(ssid.subSequence(1, ssid.length()-1));
        } else {
            buf.append(ssid);
        }
        return buf.toString();
    }

	/**
	 * Reloads mAutoConnect from the saved setting (true if never saved), forces it on after an NFC
	 * tag, then shows the matching icon and status text. Any in-memory value is replaced on each
	 * call.
	 */
	private void update_autoLink_image(){
		mAutoConnect = mSettings.getBoolean(AUTOLINK, true);
		if(mNFCDetect == true) {
            mAutoConnect = true;
        }
        ImageView iv = (ImageView)findViewById(R.id.autoLinkImg);
        if( mAutoConnect == true ) {
            iv.setImageResource(R.drawable.ic_link_auto);
            setStatusMsg("Auto");
        } else{
            iv.setImageResource(R.drawable.ic_link_manually);
            setStatusMsg("Manual");
        }
    }

    /**
     * Shows "Hi-Res" for Wi-Fi Direct mode and "Normal" for legacy Wi-Fi, as Monitor reports it.
     */
    private void update_mode_textview() {
        if(Monitor.isWifiDirectMode()) {
            mModeTextView.setText("Hi-Res");
        } else {
            mModeTextView.setText("Normal");
        }
    }

	/* Activity default behavior*/
    static ConnectionManagerActivity ref = null;
    /**
     * When true, onCreate performs the hand-off and stale-state-machine checks, the SmartConfig
     * capture and the state-machine start; it is set back to true at the end of every onCreate.
     */
    public static boolean startup_check = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG , "OnCreate startup_check:"+startup_check);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connection_manager);

        ref = this;

        // If playback is already in progress and Monitor is connected, the screen is skipped: the
        // state machine is revived if needed and the player opens.
        if(startup_check){
    		if ((Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY
    	               || Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP
    	               || Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PAUSE
    	               ) && Monitor.stateMachine_getState() == Monitor.CONNECTED ) {
                if(Monitor.getSMAlive() == false ) Monitor.startStateMachie();
                openPlayerActivity();
        		Log.d(TAG , "OnCreate Start openPlayerActivity");
                ConnectionManagerActivity.this.finish();
                return;
    		}
            // A state machine still alive at a fresh start is told to disable, and this screen
            // closes instead of starting a second one.
            if(Monitor.getSMAlive() == true) {
                Log.e(TAG, "UnExpect -- Another SM is Alive.");
                Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
                ConnectionManagerActivity.this.sendBroadcast(message);
                ConnectionManagerActivity.this.finish();
                return;
            }
        }

        // NFC is set up only when the device has an adapter. The pending intent uses SINGLE_TOP so
        // that a tag read while this screen is on top arrives through onNewIntent on this same
        // instance.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if(mAdapter != null) {
            Log.d(TAG, "OnCreate NfcAdapter.mAdapter:" + mAdapter);

            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter nfcv_filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            try {
                nfcv_filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            mFilters = new IntentFilter[]{
                nfcv_filter,
            };
            // Foreground dispatch is limited to tags that expose the NfcV technology.
            mTechLists = new String[][] { new String[] { NfcV.class.getName() } };

            // The launching intent itself may be a tag discovery, so it is parsed too. At this
            // point mList is still null, which resolveIntent allows for.
            Intent intent = getIntent();
            try {
                Log.d(TAG, "onCreate entering debug_1");
                resolveIntent(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Captures the network the phone is on before the state machine starts. The SSID is
        // matched against the saved configurations to learn its security class; if several
        // configurations match, the last one wins.
        if(startup_check) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if( connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ){
                WifiManager m = (WifiManager)getSystemService((Context.WIFI_SERVICE)) ;
                String connected_ssid = getSsid(m.getConnectionInfo().getSSID());
                Log.w(TAG, "Wifi is Connected , connected_ssid:"+ connected_ssid );
                List<WifiConfiguration> configs = m.getConfiguredNetworks();
                if( configs != null && configs.size() > 0) {
                    for(WifiConfiguration config : configs) {
                        if( getSsid(config.SSID).equals(connected_ssid) ) {
                            mSmartConfigSSID =  connected_ssid;
                            Log.d(TAG, "mSmartConfigSSID:"+mSmartConfigSSID);

                            // No key management with no WEP key 0 counts as open, no key
                            // management with a WEP key counts as WEP, and WPA_PSK counts as
                            // WPA/PSK. Anything else only logs and leaves the previous value,
                            // which starts as open.
                            if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                                if(config.wepKeys[0] == null) {
                                    mSmartConfigSecurity = ConnectionManagerActivity.WIFI_NO_SECURITY;
                                } else {
                                    mSmartConfigSecurity = ConnectionManagerActivity.WIFI_WEP;
                                }
                            } else if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                                mSmartConfigSecurity = ConnectionManagerActivity.WIFI_WPAxPSK;
                            } else {
                                Log.e(TAG, "SmartConfig: Unexpct security.");
                            }
                        }
                    }
                }
                if( mSmartConfigSSID != null) {
                    setStatusMsg("Use SSID:"+mSmartConfigSSID+" for MR");
                }
            }
            // Monitor's state machine starts only on a checked start, and only after the
            // SmartConfig SSID has been captured.
            Monitor.startStateMachie();
        }

    	// Resets the static lifecycle flags and the busy retry counter for this new instance.
    	mOnStop = false;
    	mOnPause = true;
        rawplay_connect_retry_count = 0;

    	// Keeps whichever orientation the screen was created in while letting the sensor flip it
    	// 180 degrees; a landscape start stays landscape.
    	int currentOrientation = getResources().getConfiguration().orientation; 
	    if ( currentOrientation == Configuration.ORIENTATION_LANDSCAPE ) {  
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    	
		mSettings = getSharedPreferences(CM_PREFERENCE, 0);
		// "PreferenceGB" is only the fallback used until a device name has been saved under
		// GBPREFERENCE.
		mPreferenceGB = mSettings.getString("GBPREFERENCE" , "PreferenceGB");
        bWifiDirectMode = mSettings.getBoolean("WIFIDIRECTMODE" , true);
		mList = (ListView)findViewById(R.id.listView1);
		mStatueTextView = (TextView)findViewById(R.id.status_msg);
        mModeTextView = (TextView)findViewById(R.id.mode_msg);

        // Without the Wi-Fi Direct system feature the saved WIFIDIRECTMODE choice is overridden
        // and legacy mode is used.
        bForceStaMode = ! getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        Log.d(TAG , "bForceStaMode:" + bForceStaMode);

        if(bForceStaMode) bWifiDirectMode = false;

		((LinearLayout)findViewById(R.id.thisDeviceLayout)).setVisibility(View.GONE);
        // Tells Monitor which mode to use before any discovery broadcast is sent.
        if ( bWifiDirectMode == true ) {
            Monitor.setWifiDirectMode();
        } else {
            Monitor.setLegacyWifiMode();
        }

		// The listeners and filter actions are set up after the views are bound, because
		// setupListener looks up its images with findViewById.
		setupListener();
		intentFilter.addAction(STATUS_ACTION);
        intentFilter.addAction(CM_REFRESH_LIST);
        intentFilter.addAction(CM_CLEAR_LIST);
        intentFilter.addAction(CM_CLEAR_SELECTION);
    	Log.d(TAG , "onCreate");

        // Watchdog run once, 8000 ms after creation, and again 5000 ms after each onResume while
        // the state machine is not alive. A dead state machine finishes the activity.
        mSM_checker_handler = new Handler();
        mSM_checker_Runnable = new Runnable() {
            @Override
            public void run() {
                if(Monitor.getSMAlive() == false && ref != null) {
                    Log.e(TAG,"Wifi State Machine Fatal error -- expect WIFI SM alive , but SM is dead");
                    if(ref != null) ref.finish();
                }
            }
        };
        mSM_checker_handler.postDelayed(mSM_checker_Runnable, 8000);
        // A start with startup_check already false skipped all the checks above and forces auto
        // connect on. The flag is then restored so that the next creation runs the checks.
        if( startup_check == false) mAutoConnect = true;
        startup_check = true;
	}
    /**
     * Static NFC dispatch settings, filled in onCreate only when an adapter exists and used by
     * onResume to enable foreground dispatch.
     */
    private static NfcAdapter mAdapter = null;
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
    private static String[][] mTechLists;

    /**
     * Handles only tech-discovered NFC intents and ignores all other actions. It reads the tag's
     * UID and blocks, decodes a device name, saves it as the preferred GB and forces auto connect
     * on. IOException from the tag is passed to the caller.
     */
    void resolveIntent(Intent intent) throws IOException {
        Log.d(TAG, "resolveIntent entering");
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Log.d(TAG, "resolveIntent debug_1");
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NfcV mNfcV = NfcV.get(tagFromIntent);
            // The tag is connected before reading and always closed in the finally block, even
            // when the block read throws.
            mNfcV.connect();
            NfcVUtil mNfcVutil = new NfcVUtil(mNfcV);

            String nfcV_uid = mNfcVutil.getUID();
            Log.d(TAG, "TagID:" + nfcV_uid);

            String nfcV_block;
            try {
                nfcV_block = mNfcVutil.readStBlocks(3, 3);
            } finally {
                mNfcV.close();
            }
            // Keeps the characters at indexes 1 to 9 of the decoded text, which is nine
            // characters. That is the same length the STA callback derives from a 16-character
            // SSID minus the 7-character "DIRECT-" prefix.
            NfcWifiSsid = mNfcVutil.convertHexToString(nfcV_block).substring(1,10);
            Log.d(TAG, "WIFI_SSID:" + NfcWifiSsid);
            mSettings = getSharedPreferences(CM_PREFERENCE, 0);
            // The name is committed and then read back, so mPreferenceGB holds exactly what
            // settings store.
            mSettings.edit().putString("GBPREFERENCE", NfcWifiSsid).commit();
            mPreferenceGB = mSettings.getString("GBPREFERENCE", "PreferenceGB");

            mNFCDetect = true;
            mAutoConnect = true;
            // mList is null when this runs from onCreate before the views are bound, so the redraw
            // and the auto icon are applied only once the screen exists.
            if (mList != null){
                mList.invalidateViews();
                ((ImageView)findViewById(R.id.autoLinkImg)).setImageResource(R.drawable.ic_link_auto);
            }
        }
    }
	/**
	 * Re-arms the watchdog and resets admin mode. Then it either hands off to the player when
	 * playback is active and connected, or becomes the live discovery screen: NFC dispatch on,
	 * receiver registered, notification cancelled, mOnPause cleared and the header refreshed.
	 */
	@Override
	public void onResume() {
    	Log.d(TAG , "onResume");
        super.onResume();
        // Posts the watchdog again only when the state machine is already dead; the checks inside
        // the runnable still decide whether to finish.
        if(Monitor.getSMAlive() == false && mSM_checker_handler != null && mSM_checker_Runnable != null)
            mSM_checker_handler.postDelayed(mSM_checker_Runnable, 5000);
        mAdmin = false;
        ((ImageView) findViewById(R.id.setupImg)).setImageResource(R.drawable.ic_cm_setup);
        if ((Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY
                || Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP
                || Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PAUSE
                ) && Monitor.stateMachine_getState() == Monitor.CONNECTED ) {
            openPlayerActivity();

            this.fileList();
        } else {
            if(mAdapter != null) mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,mTechLists);
            this.registerReceiver(mReceiver, intentFilter);
            Monitor.cancelNotification();
            mOnPause = false;
            update_autoLink_image();
            update_mode_textview();
        }
	}
    /**
     * Receives tags delivered by foreground dispatch to this SINGLE_TOP instance; a failed tag
     * read is only logged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG,"Discovered tag with intent: " + intent);
        try {
            Log.d(TAG, "Discovered tag debug_1");
            resolveIntent(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	/**
	 * unregisterReceiver is wrapped because onResume registers the receiver only on its non-player
	 * branch, and unregistering a receiver that was never registered throws.
	 */
	@Override
	public void onPause() {
		super.onPause();
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e ) { e.printStackTrace(); }

		mOnPause = true;
		Log.d(TAG , "onPause");
        // Foreground dispatch must be disabled before the activity leaves the foreground, matching
        // the enable call in onResume.
        if(mAdapter != null) mAdapter.disableForegroundDispatch(this);
	}
	/**
	 * Clears the static ref so that the upload code, the dialogs and getActivity stop using this
	 * instance, and removes any progress dialog still attached to it.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG , "onDestroy...");
		super.onDestroy();
        ref = null;
        if(pd != null){pd.dismiss();pd = null;}
	}

    /**
     * Returns the instance while the back or home key has started an exit, even if it is paused;
     * otherwise returns it only while it is resumed, and null when there is no instance.
     */
    static  ConnectionManagerActivity getActivity(){
    	if(ref != null && ref.mBackPressExit == true) return ref;
    	return  (! mOnPause) ? ref : null ;
    }
	
    /* Broadcast receiver*/
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
        	Log.d(TAG, "onReceive action:" + action);
    		if (STATUS_ACTION.equals(action)) {	
    			setStatusMsg(intent.getStringExtra(Intent.EXTRA_TEXT));
    		} else if (CM_REFRESH_LIST.equals(action)) {
    			Log.d(TAG, "CM_REFRESH_LIST");
    			// invalidate only redraws the list view; unlike invalidateViews it does not rebind
    			// the rows.
    			if(mList != null) mList.invalidate();
    		} else if (CM_CLEAR_SELECTION.equals(action)) {
    			Log.d(TAG, "CM_CLEAR_SELECTION");
    			mConnectingDevice = null;
    			// Rows are rebound so that the selected background disappears from the previously
    			// chosen device.
    			mList.invalidateViews();
    		} else if (CM_CLEAR_LIST.equals(action)) {
    			Log.d(TAG, "CM_CLEAR_LIST");
    			ConnectionManagerActivity.this.clearListView();
    		}  
		}
	};
	
    /* Option menu*/   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The mode icon shows the saved mode at menu creation; onOptionsItemSelected swaps it on
        // each change.
        getMenuInflater().inflate(R.menu.activity_connection_manager, menu);
        mWifiModeMenuItem = menu.findItem(R.id.menu_wifi_mode);
        if(bWifiDirectMode)
            mWifiModeMenuItem.setIcon(R.drawable.ic_menu_icon_mobile);
        else
            mWifiModeMenuItem.setIcon(R.drawable.ic_menu_icon_wifi);
        return true;
    }
    
    /**
     * Builds, without showing, a dialog with a single OK button. The button's empty listener
     * leaves dismissal to AlertDialog's default behaviour.
     */
    private AlertDialog getAlertDialog(String title , String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int whichButton) {
			}
		});
        return builder.create();
    }

    /**
     * Shows the closing dialog, tells the state machine to disable, and posts a status-bar notice
     * with the reason. The fixed id 0 means each new notice replaces the previous one.
     */
    private void snedNotificationAndClose(String message){
        showClosingDialog(message);
        Intent nMessage = new Intent("com.pelravia.rawplay.wfd.action");
        nMessage.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
        this.sendBroadcast(nMessage);

        NotificationManager mNotificationManager = (NotificationManager) rawPlayApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mBuilder = new NotificationCompat.Builder(rawPlayApplication.getAppContext())
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("RAW PLAY Stopped")
        .setContentText("Reason:"+message)
        .build();
        mNotificationManager.notify(0, mBuilder);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {	
        switch (item.getItemId()) {		
	        case R.id.menu_wifi_mode:
                boolean bModeChanged = false;
                // The mode can change only while not connected. Wi-Fi Direct to legacy is always
                // allowed, and legacy to Wi-Fi Direct only when the phone has Wi-Fi Direct.
                if ( Monitor.stateMachine_getState() != Monitor.CONNECTED ) {
                    if ( Monitor.isWifiDirectMode() == true ) {
                        item.setIcon(R.drawable.ic_menu_icon_wifi);
                        Monitor.setLegacyWifiMode();
                        mSettings.edit().putBoolean("WIFIDIRECTMODE", false).commit();
                        bModeChanged = true;
                        update_mode_textview();
                    } else if ( bForceStaMode == false ) {
                        item.setIcon(R.drawable.ic_menu_icon_mobile);
                        Monitor.setWifiDirectMode();
                        mSettings.edit().putBoolean("WIFIDIRECTMODE", true).commit();
                        bModeChanged = true;
                        update_mode_textview();
                    } // else bModeChanged = false

                    //************** start wifi change mode **************
                    if ( bModeChanged == true && ref != null ) {
                        mConnectingDevice = null;
                        mSM_checker_handler.removeCallbacks(mSM_checker_Runnable);
                        clearListView();

                        Intent wfd_action = new Intent("com.pelravia.rawplay.wfd.action");
                        wfd_action.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_RESTART);
                        sendBroadcast(wfd_action);
                    }
                }
                break;
	        // Wi-Fi Direct mode asks the state machine for peer discovery, and legacy mode asks
	        // for a Wi-Fi scan; results come back through onPeersAvailable or
	        // onScanResultsAvailable.
	        case R.id.menu_discovery:
                if(Monitor.isWifiDirectMode()) {
                    Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                    message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISCOVERY);
                    this.sendBroadcast(message);
                } else {
                    Intent message = new Intent("com.pelravia.rawplay.wifi.action");
                    message.putExtra("com.pelravia.rawplay.wifi.action", Monitor.WiFI_ACTION_SCAN);
                    this.sendBroadcast(message);
                }
	        	break;
	        case R.id.menu_about:
	        	getAlertDialog("About", "Sample Audio Co.\nConnection Manager").show();
	        	break;	        	
			default:
				return super.onOptionsItemSelected(item);    		
        }
        return true;
    }
    
    /**
     * The dialog cannot be cancelled and has no progress bar; FirmwareUploadTask updates its
     * message and dismisses it.
     */
    private void showFwUpgradeProgressDialog() {

        pd = new ProgressDialog(this);
        pd.setTitle("Firmware Update");
        pd.setMessage(PD_UPLOAD_DEFAULT_MSG);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

    }

    /**
     * Asks for the home network key when SmartConfig needs one. OK passes the SSID, security class
     * and entered key to Monitor, and Cancel sends nothing; both open the player.
     */
    private void openSmartConfigInputDailog() {
        EditText txtUrl = new EditText(this);
        txtUrl.setInputType(InputType.TYPE_CLASS_TEXT);
        String hint = "";
        // Open networks get an empty hint; check_fw_and_play does not open this dialog for them
        // anyway.
        switch(mSmartConfigSecurity) {
        case ConnectionManagerActivity.WIFI_WEP:
            hint = "WEP Key";
            break;
        case ConnectionManagerActivity.WIFI_WPAxPSK:
            hint = "WPA-PSK Key";
            break;
        default:
            break;
        }

        txtUrl.setHint(hint); 

        // The dialog is kept in the static ad so that both buttons and the timeout runnable can
        // tell whether it is still open; each button clears it first.
        ad = new AlertDialog.Builder(this)
        .setTitle("PIN of Wi-Fi Network")
        .setMessage("Connecting to Home Wi-Fi AP\nSSID: "+mSmartConfigSSID)
        .setView(txtUrl)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String wep_psk = txtUrl.getText().toString();
                ad = null;
                Monitor.setSmartConfigSetting(mSmartConfigSSID, mSmartConfigSecurity, wep_psk);
                openPlayerActivity();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ad = null;
                openPlayerActivity();
            }
        })
        .show();

        // If the dialog is still open after 3 × 60 × 1000 = 180,000 ms, it is closed and the busy
        // check runs again; the player opens only when no service is busy.
        Handler h = new Handler();
        Runnable r = new Runnable() {
        @Override
        public void run() {
            if(ad != null) {
                ad.dismiss();
                ad = null;
                Log.d(TAG , "AlertDialog > 3min , close");
                if (checkActiveService() ) {
                    Log.d(TAG, "checkActiveService : true.");
                } else {
                    openPlayerActivity();
                }
            }
        }
        };
        h.postDelayed(r, 3*60*1000);
    }
    private static AlertDialog ad = null;

    /**
     * Check the GB service states; if another service is busy, retry or close instead of opening the player.
     */
    private boolean checkActiveService() {
        boolean ret = false;
        GBxFirmwareInfo info = Monitor.getGBxFwInfo();
        if(info == null) {
            Log.e(TAG, "openRawPLayActivity: GBxFirmwareInfo == null");
            // Missing firmware info counts as busy, so callers neither open the player nor retry.
            return true;
        } else {
            // For a playing or paused raw-play daemon, each of the first 20 calls broadcasts a
            // Wi-Fi disconnect and shows the count; on the 21st, the counter being 20, the app
            // closes instead.
            if(info.getRad44100State() == GBxFirmwareInfo.SERV_STATE_PLAY || info.getRad44100State() == GBxFirmwareInfo.SERV_STATE_PAUSE ) {
                    if(rawplay_connect_retry_count < RAWPLAY_CONNECTION_RETRY_COUNT) {
                        Intent message = new Intent("com.pelravia.rawplay.wifi.action");
                        message.putExtra("com.pelravia.rawplay.wifi.action", Monitor.WIFI_ACTION_DISCONNECT);
                        sendBroadcast(message);
                        rawplay_connect_retry_count++;
                        Toast.makeText(this, "RawPlay daemon busy , retry. retry counter:"+rawplay_connect_retry_count, Toast.LENGTH_SHORT).show();
                    } else {
                        snedNotificationAndClose("RAW PLAY service is busy.");
                    }
                ret = true;
            }
            if(info.getShairportState() == GBxFirmwareInfo.SERV_STATE_PLAY
                    || info.getAirPlaydState() == GBxFirmwareInfo.SERV_STATE_PLAY
                    || info.getShairportState() == GBxFirmwareInfo.SERV_STATE_PAUSE
                    || info.getAirPlaydState() == GBxFirmwareInfo.SERV_STATE_PAUSE) {
                snedNotificationAndClose("AirPlay service is is busy.");
                ret = true;
            }
            if(info.getA2dpdState() == GBxFirmwareInfo.SERV_STATE_PLAY || info.getA2dpdState() == GBxFirmwareInfo.SERV_STATE_PAUSE )  {
                snedNotificationAndClose("BT A2DP service is busy.");
                ret = true;
            }
            if(info.getDmrUplinkState() == GBxFirmwareInfo.SERV_STATE_PLAY || info.getDmrDownlinkState() == GBxFirmwareInfo.SERV_STATE_PLAY )  {
                snedNotificationAndClose("DLNA DMR service is is busy.");
                ret = true;
            }
            if(ret == true){
                Log.e(TAG,"openRawPLayActivity: Another service ongoing.");
            }
        }
        return ret;
    }

    /**
     * Opens the net-radio screen only when net radio is playing, the link is connected and legacy
     * Wi-Fi mode is active; every other case opens the raw-play screen. Either way this screen
     * finishes.
     */
    private void openPlayerActivity() {
        Log.e(TAG,"openPlayerActivity: Start Player UI");
        GBxFirmwareInfo FwInfo  =  Monitor.getGBxFwInfo();
        if( FwInfo != null && FwInfo.getNetRadioState() == GBxFirmwareInfo.SERV_STATE_PLAY && FwInfo.getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED && Monitor.isWifiDirectMode() == false){
            Intent myIntent = new Intent(this, NetRadioActivity.class);
            this.startActivity(myIntent);
            finish();
        } else { // always RAW PLAY in wifi direct mode
            Intent myIntent = new Intent(this, RawPlayActivity.class);
            this.startActivity(myIntent);
            finish();
        }
    }

    /**
     * Opens the device's admin CGI page in whatever app handles the VIEW intent for that URL.
     */
    private void open_admin(){
        Intent browserIntent = new Intent("android.intent.action.VIEW", 
        Uri.parse("http://" + Monitor.GBx_HOST + "/cgi-bin/Admin"));
        this.startActivity(browserIntent);
    }
    /**
     * Firmware builds below this number are upgraded before playing, except on the hardware named
     * in check_fw_and_play.
     */
    private static final int SUPPORT_BUILD_NUMBER = 46;
    /**
     * Called after either connection callback. Missing firmware info or hardware means an
     * incompatible device, which gets an alert and a disconnect. An old build gets the firmware
     * upload. Otherwise, if no service is busy, it does SmartConfig when needed, then opens the
     * admin page or the player.
     */
    private void check_fw_and_play(){
    	
    	GBxFirmwareInfo FwInfo  =  Monitor.getGBxFwInfo();
    	if(FwInfo != null && FwInfo.getHw() != null){
    		Log.d(TAG,"FwInfo != null , getHw:"+ FwInfo.getHw() + " SwBuild:" + FwInfo.getSwBuild());
    		// The build string is parsed as a decimal int; for example a build of "45" on any
    		// other hardware starts the upload, while "46" goes on to play.
    		if(Integer.parseInt(FwInfo.getSwBuild()) < SUPPORT_BUILD_NUMBER && ! FwInfo.getHw().equals("gb1c13rabs2m")) {
    			new FirmwareUploadTask().execute();
    		} else {
                //****************************** SmartConfig region check *****************************

                Log.d(TAG, "MR check , mSmartConfigSSID:" + mSmartConfigSSID);
                if( checkActiveService() ) {
                    Log.w(TAG, "checkActiveService : true.");
                } else if(mSmartConfigSSID != null && ! mSmartConfigSSID.contains(mPreferenceGB) && FwInfo.getLinkState() != GBxFirmwareInfo.CONN_STATE_CONNECTED) {
                    if(mSmartConfigSecurity == ConnectionManagerActivity.WIFI_NO_SECURITY) {
                        Monitor.setSmartConfigSetting(mSmartConfigSSID, mSmartConfigSecurity, "");
                        openPlayerActivity();
                    } else {

                        // The key dialog appears only while Monitor's SmartConfig update count is
                        // zero; after that the player opens directly.
                        if(Monitor.getSmartConfUpdateCount() == 0 ) {
                            openSmartConfigInputDailog();
                        } else { // avoid repeat pop up windows.
                            openPlayerActivity();
                        }
                    }
                    // ***************************** SmartConfig region End *********************************
                } else {
                    if(mAdmin) open_admin();
                    else openPlayerActivity();
                }
    		}
    	} else {
			// The alert needs a live instance to attach to, while the disconnect is broadcast
			// either way.
			if(ref != null) getAlertDialog("Error", "The device is not RAW PLAY compatible device.").show();
    	    Intent message = new Intent("com.pelravia.rawplay.wfd.action");
    		message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISCONNECT);
    		sendBroadcast(message);
    	}
    }
	/**
	 * Wi-Fi Direct connection callback: it marks the screen connected, saves the last clicked
	 * peer's name as the preferred GB, then runs the firmware and play checks.
	 */
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
        /* p2p mode callback information*/
        Log.w(TAG,"onConnectionInfoAvailable p2p mode mConnectingDevice:" + mConnectingDevice);
        mIsConnected = true;
        if(mGBDevice != null) {
            WifiP2pDevice dev = mGBDevice;
            mSettings.edit().putString("GBPREFERENCE", dev.deviceName).commit();
            mPreferenceGB = dev.deviceName;
            mList.invalidateViews();
        }

        check_fw_and_play();
	}

    /**
     * Legacy Wi-Fi connection callback: it marks the screen connected, derives the preferred GB
     * from the SSID when possible, then runs the same firmware and play checks.
     */
    public void onConnectionInfoAvailable(NetworkInfo info ,String Ssid) {
        /* sta mode callback information*/
        Log.w(TAG,"onConnectionInfoAvailable STA mode");
        mIsConnected = true;
        // **************** Check and set preference GB ****************
        if(Ssid.length() == 16) {
            mPreferenceGB = Ssid.substring(P2P_SSID_PREFIX.length());
            mSettings.edit().putString("GBPREFERENCE", mPreferenceGB).commit();
            Log.d(TAG, "Set preference GB:" + mPreferenceGB);
        }
        check_fw_and_play();
        return;
    }
	/* Wifi listener*/
	public static String getDeviceStatus(int deviceStatus) {
        String out = "Unknown";
        switch (deviceStatus) {
        case WifiP2pDevice.AVAILABLE:
            out = "Available";
            break;
        case WifiP2pDevice.INVITED:
            out = "Invited";
            break;
        case WifiP2pDevice.CONNECTED:
            out = "Connected";
            break;
        case WifiP2pDevice.FAILED:
            out = "Failed";
            break;
        case WifiP2pDevice.UNAVAILABLE:
            out = "Unavailable";
            break;
        }
        return out;
    }
    /**
     * Row adapter for legacy scan results. GB SSIDs get the normal or selected background and the
     * preferred or plain GB icon, and other SSIDs get the unknown background and the stranger
     * icon.
     */
    private class WiFiScanResultsListAdapter extends ArrayAdapter<ScanResult> {

        private List<ScanResult> items;
        private Context ctx = null;
        private LayoutInflater mLayoutInflater = null;
        
        public WiFiScanResultsListAdapter(Context context, int textViewResourceId,
                List<ScanResult> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            ctx = context ;
            mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycles convertView when given and inflates a new row only otherwise.
            if (v == null) {
            	if(mLayoutInflater != null ) v = mLayoutInflater.inflate(R.layout.list_item, null);
            }
            ScanResult device = items.get(position);
            if (device != null) {
                TextView tv = (TextView) v.findViewById(R.id.deviceName);
                ImageView iv = (ImageView) v.findViewById(R.id.connectIcon);
                if (tv != null) {
                    tv.setText(device.SSID);
                    // The selected background marks the SSID equal to mConnectingDevice, which is
                    // set only by a click on a GB entry.
                    if(device.SSID.startsWith(GBx_SSID_PREFIX)){
                    	if(device.SSID.equals(mConnectingDevice)) {
                    			tv.setBackgroundResource(R.drawable.ic_tv_gb_background_selected);
                    	}else{
                    		tv.setBackgroundResource(R.drawable.ic_tv_gb_background);
                    	}
                    }else{
                		tv.setBackgroundResource(R.drawable.ic_tv_gb_background_unknown);
                    }
                }
                if(iv != null){
                    if(device.SSID.startsWith(GBx_SSID_PREFIX)) {
                        // The preferred icon is chosen by substring, so "DIRECT-PROS…" matches
                        // when it contains the nine-character preferred name.
                        if( device.SSID.contains(mPreferenceGB) ) {
                            iv.setImageResource(R.drawable.ic_pref_gb);
                        } else {
                            iv.setImageResource(R.drawable.ic_gb);
                        }
                    } else {
                        iv.setImageResource(R.drawable.ic_peer_stranger);
                    }
                }
            }
            return v;
        }
    }
    /**
     * Legacy scan callback. It places the SSID equal to "DIRECT-" plus the preferred name first,
     * sorts the rest by the locale Collator, then on the UI thread binds the adapter, broadcasts
     * connect requests and installs the click handler. An empty result clears and drops the list.
     */
    public void onScanResultsAvailable(List<ScanResult> results){
        if(results.size() != 0) {
            mDeviceList = new ArrayList<ScanResult>();

            List<ScanResult> tmp_list = new ArrayList<ScanResult>();
            Iterator<ScanResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                ScanResult res = iterator.next();
                // Every result with exactly the preferred SSID goes first, so duplicates of it are
                // all kept ahead of the sorted rest.
                if(res.SSID.equals(P2P_SSID_PREFIX+mPreferenceGB)){
                    mDeviceList.add(res);
                } else {
                    tmp_list.add(res);
                }
            }
            // Collator orders the names by the current locale's rules rather than by raw char
            // codes.
            Collections.sort(tmp_list, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult s1, ScanResult s2) {
                    return Collator.getInstance().compare(s1.SSID, s2.SSID);
                }
            });
            mDeviceList.addAll(tmp_list);
            // Adapter, listener and view changes are posted through ref.runOnUiThread because
            // views may only be changed on the UI thread. The runnable reads mDeviceList when it
            // runs, not when it is posted.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mList.setAdapter(new WiFiScanResultsListAdapter(ref, android.R.layout.simple_selectable_list_item, mDeviceList));
                    Log.d(TAG, "onScanResultsAvailable mAutoConnect:" + mAutoConnect);
                    Iterator<ScanResult> iterator = mDeviceList.iterator();
                    while (iterator.hasNext()) {
                        boolean needConnect = false;
                        ScanResult res = iterator.next();
                        // A manual choice connects to the clicked SSID. Auto connect picks the
                        // preferred SSID only while nothing is selected, and a connect request is
                        // broadcast for every entry that matches.
                        if (mManualConnect && res.SSID.equals(mConnectingDevice)) {
                            needConnect = true;
                        } else if (mAutoConnect && res.SSID.equals(P2P_SSID_PREFIX + mPreferenceGB) && mConnectingDevice == null) {
                            needConnect = true;
                        }

                        if (needConnect == true) {
                            Intent message = new Intent("com.pelravia.rawplay.wifi.action");
                            message.putExtra("com.pelravia.rawplay.wifi.action", Monitor.WIFI_ACTION_CONNECT);
                            message.putExtra(Intent.EXTRA_TEXT, res.SSID);
                            sendBroadcast(message);
                        }
                    }
                    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            Log.d(TAG, "onItemClick:" + position);

                            if (mDeviceList != null) {
                                mManualConnect = true;
                                ScanResult res = (ScanResult) mDeviceList.get(position);
                                // Only GB SSIDs become the selection; a click on another SSID
                                // keeps the previous selection and sends no connect request.
                                if (res.SSID.startsWith(GBx_SSID_PREFIX)) mConnectingDevice = res.SSID;

                                Log.w(TAG, "mManualConnect = true , mConnectingDevice:" + mConnectingDevice);
                                // While the state machine is CONNECTING, a click restarts it
                                // instead of connecting, and the next scan result then connects
                                // through the manual-choice branch above.
                                if (Monitor.stateMachine_getState() == Monitor.CONNECTING) {
                                    Log.w(TAG, "rest SM");
                                    Intent wfd_action = new Intent("com.pelravia.rawplay.wfd.action");
                                    wfd_action.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_RESTART);
                                    sendBroadcast(wfd_action);
                                } else if (!mIsConnected) {
                                    if (res.SSID.startsWith(GBx_SSID_PREFIX)) {
                                        mList.invalidateViews();
                                        Intent message = new Intent("com.pelravia.rawplay.wifi.action");
                                        message.putExtra("com.pelravia.rawplay.wifi.action", Monitor.WIFI_ACTION_CONNECT);
                                        message.putExtra(Intent.EXTRA_TEXT, res.SSID);
                                        sendBroadcast(message);
                                    }
                                }
                            }
                        }

                    });
                    mList.invalidateViews();
                }
            };
            ref. runOnUiThread(r);
        } else {
            // An empty scan blanks the rows and drops the list, so a later click finds null and
            // does nothing.
            if(mDeviceList != null) {
                mDeviceList.clear();
                mList.invalidateViews();
                mDeviceList = null;
            }
        }
    }

	/**
	 * Row adapter for Wi-Fi Direct peers. It shows the name with its status label, marks the
	 * clicked GB, and picks the preferred or plain GB icon in connected or idle form.
	 */
	private class WiFiPeerListAdapter extends ArrayAdapter<WifiP2pDevice> {

        private List<WifiP2pDevice> items;
        private Context ctx = null;
        private LayoutInflater mLayoutInflater = null;
        
        public WiFiPeerListAdapter(Context context, int textViewResourceId,
                List<WifiP2pDevice> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            ctx = context ;
            mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
            	v = mLayoutInflater.inflate(R.layout.list_item, null);
            }
            WifiP2pDevice device = items.get(position);
            if (device != null) {
                TextView tv = (TextView) v.findViewById(R.id.deviceName);
                ImageView iv = (ImageView) v.findViewById(R.id.connectIcon);
                if (tv != null) {
                    // The row text is the device name followed by its status label in parentheses,
                    // for example "PROSx(Available)".
                    tv.setText(device.deviceName + "("+getDeviceStatus(device.status)+")");
                	if(device.deviceName.startsWith(GBx_DEVICENAME_PREFIX)){
                    	if(device.deviceName.equals(mConnectingDevice)) {
                    		tv.setBackgroundResource(R.drawable.ic_tv_gb_background_selected);
                    	}else{
                    		tv.setBackgroundResource(R.drawable.ic_tv_gb_background);
                    	}
                	}else{
                		tv.setBackgroundResource(R.drawable.ic_tv_gb_background_unknown);
                	}
                }
                
                if(iv != null){
                	if(device.deviceName.startsWith(GBx_DEVICENAME_PREFIX)){
                		// The preferred peer is matched by whole-name equality, unlike the
                		// substring match used for SSIDs in legacy mode.
                		if(device.deviceName.equals(mPreferenceGB)) {
                            if(device.status == WifiP2pDevice.CONNECTED){
                                iv.setImageResource(R.drawable.ic_pref_gb_connected);
                            }else {
                                iv.setImageResource(R.drawable.ic_pref_gb);
                            }
                        } else {
                            if(device.status == WifiP2pDevice.CONNECTED){
                                iv.setImageResource(R.drawable.ic_gb_connected);
                            }else {
                                iv.setImageResource(R.drawable.ic_gb);
                            }
                        }
                	}else{
                		iv.setImageResource(R.drawable.ic_peer_stranger);
                	}             	
                }

            }
            return v;
        }
    }

	/**
	 * Wi-Fi Direct peer callback. It keeps only GB-named peers, with the preferred one first and
	 * the rest sorted by Collator, binds them, and broadcasts a connect request by MAC address for
	 * each peer that is available and chosen. It always reinstalls the click handler.
	 */
	public void onPeersAvailable(Collection<WifiP2pDevice> peers) {
		List<WifiP2pDevice> list = new LinkedList<WifiP2pDevice> ();

        List<WifiP2pDevice> tmp_list = new LinkedList<WifiP2pDevice> ();
        Iterator<WifiP2pDevice> it = peers.iterator();
		while (it.hasNext()) {
			WifiP2pDevice dev = it.next();	
			if(dev.deviceName.startsWith(GBx_DEVICENAME_PREFIX) && dev.deviceName.equals(mPreferenceGB)){
                list.add(dev);
            }else {
                if (dev.deviceName.startsWith(GBx_DEVICENAME_PREFIX)) {
                    tmp_list.add(dev);
                }
            }
		}
		Collections.sort(tmp_list, new Comparator<WifiP2pDevice>() {
            @Override
            public int compare(WifiP2pDevice d1, WifiP2pDevice d2) {
                return Collator.getInstance().compare(d1.deviceName, d2.deviceName);
            }
		});

        list.addAll(tmp_list);
		// The check is on the raw peers, so a callback with only non-GB peers binds an empty list,
		// while an empty callback leaves the previous list and adapter in place.
		if (peers.size() != 0) {
			mDeviceList = new ArrayList<WifiP2pDevice>(list);
			mList.setAdapter(new WiFiPeerListAdapter(this, android.R.layout.simple_selectable_list_item, mDeviceList));
			Log.d(TAG , "onPeersAvailable mAutoLink:" + mAutoConnect);
			Iterator<WifiP2pDevice> iterator = mDeviceList.iterator();
			while (iterator.hasNext()) {
				boolean needConnect = false;
                WifiP2pDevice dev = iterator.next();
				// A peer is connected only while its status is AVAILABLE, so invited, connected or
				// failed peers are skipped on every refresh.
				if(mManualConnect && dev.deviceName.equals(mConnectingDevice) && dev.status == WifiP2pDevice.AVAILABLE ){
					needConnect = true;
				}else if(mAutoConnect && dev.deviceName.equals(mPreferenceGB) && dev.status == WifiP2pDevice.AVAILABLE && mConnectingDevice == null){
					needConnect = true;
				}

                if(needConnect == true){
                	Log.d(TAG,"needConnect is true,  WFD_ACTION_CONNECT dev:"+dev.deviceAddress);
                    Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                    message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_CONNECT);
                    message.putExtra(Intent.EXTRA_TEXT, dev.deviceAddress);
                    sendBroadcast(message);
                }
			}
		}
		// A click records the peer both as the selection, by name, and as mGBDevice, whose name
		// becomes the preference once the connection info arrives.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Log.d(TAG , "onItemClick:" + position);
				if(mDeviceList != null){
					mManualConnect = true;
                    WifiP2pDevice dev = (WifiP2pDevice) mDeviceList.get(position);
					mConnectingDevice = dev.deviceName;
                    mGBDevice = dev;
                    Log.d(TAG , "mManualConnect = true mConnectingDevice:"+mConnectingDevice);
                    if(Monitor.stateMachine_getState() == Monitor.CONNECTING){
                        Log.w(TAG , "rest SM");
                        Intent wfd_action = new Intent("com.pelravia.rawplay.wfd.action");
                        wfd_action.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_RESTART);
                        sendBroadcast(wfd_action);
                    } else if(! mIsConnected){
                    	mList.invalidateViews();
                        Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                        message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_CONNECT);
                        message.putExtra(Intent.EXTRA_TEXT, dev.deviceAddress);
                        sendBroadcast(message);
					}
				}
			}
		});
		mList.invalidateViews();
	}

	/**
	 * Wi-Fi Direct channel-loss callback that takes no action.
	 */
	public void onChannelDisconnected() {
	}

    /**
     * Volume keys are consumed without effect. Back and home start an exit, through the state
     * machine's disable when it is alive or directly otherwise. Any other key returns false and
     * goes on to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, event.toString());
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            break;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
            // Set before closing so that getActivity still returns this instance while it is
            // paused during the shutdown.
            mBackPressExit = true;
        Log.e(TAG , "onKeyDown keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ");
            if(Monitor.getSMAlive() == true ){
                showClosingDialog("Please wait.");
                Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
                ConnectionManagerActivity.this.sendBroadcast(message);
            } else {
                Log.d(TAG, "onKeyDown finish ");
                this.finish();
            }
            break;
        default:
            return false;
        }
        return true;
    }
    /**
     * Shows a firmware-progress notification when stopped during an upload or upgrade. Otherwise,
     * when not connected and nothing is being connected, it disables the state machine, which ends
     * the app's Wi-Fi work.
     */
    @Override
    public void onStop(){
        super.onStop();
        Log.v(TAG, "onStop... ");
        mOnStop = true;
        if(Monitor.stateMachine_getState() == Monitor.FIRMWARE_UPGRADE || Monitor.stateMachine_getState() == Monitor.FIRMWARE_UPLOAD  ){
            Monitor.showNotification(getClass(), "Firmware", "Firmware updating...");
        } else {
            if( Monitor.stateMachine_getState() != Monitor.CONNECTED && mConnectingDevice == null ) {
                Log.w(TAG,"onStop. APP exit.");
                Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
                sendBroadcast(message);
            }
        }

    }
    /**
     * Shows a non-cancellable closing dialog only while the instance exists and the state machine
     * is alive. Ten seconds later, if the dialog is still tracked but the state machine has died,
     * it removes the dialog and broadcasts disable again.
     */
    private void showClosingDialog(String msg){
        if(ref != null && Monitor.getSMAlive()) {
            if (pd != null)
                pd.dismiss();
            pd = new ProgressDialog(this);
            pd.setTitle("Close App...");
            pd.setMessage(msg);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
        // The 10 × 1000 ms check runs even when no dialog was shown; with pd null it does nothing.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG , "close check.");
                if(pd != null){
                if (Monitor.getSMAlive() == false) {
                    Log.e(TAG, "Unexpect path , close progress dialog and set WFD_ACTION_DISABLE");
                    pd.dismiss();
                    pd = null;

                    Intent message = new Intent("com.pelravia.rawplay.wfd.action");
                    message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
                    ConnectionManagerActivity.this.sendBroadcast(message);
                    }
                }
            }
        };
        h.postDelayed(r, 10*1000);
    }
}
