/*
 * Drives a phone-side Wi-Fi or Wi-Fi Direct link to a playback host and controls a playlist that
 * is streamed to that host. All state is static and shared by two sides. One side is the receiver
 * callbacks, which run on the main looper. The other is the StateMachineThread loop, which reads
 * mState once per tick, acts on it, then sleeps for period_delay. onReceive turns system
 * broadcasts and the app's own WFD_ACTION, WIFI_ACTION and RawAudio.RESULT intents into
 * setStateMachineState calls or playlist moves. Playback commands go out as broadcasts to
 * RawAudioPlayBackService, and its results come back as RawAudio.RESULT. startStateMachie must run
 * first, because until the thread is alive onReceive drops every action except WFD_ACTION.
 */
package com.pelravia.rawplay;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The constructor stores each new instance in ref, but every field is static. State therefore
 * carries over from one receiver instance to the next, and the WifiP2pManager listener callbacks
 * land on whichever instance registered them.
 */
@SuppressLint("DefaultLocale")
public class Monitor 
	extends BroadcastReceiver 
	implements 	WifiP2pManager.ChannelListener,
				WifiP2pManager.PeerListListener,
				WifiP2pManager.ConnectionInfoListener,
				WifiP2pManager.GroupInfoListener
{	
	/**
	 * Only read by onReceive, which copies the state extra into mWifiState and logs it; no state
	 * transition depends on it.
	 */
	public 	static final String				WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

	// WiFi Connection Status
	public static final int INITIAL 		= 0;
	/**
	 * Values of mState, handled by the switch in StateMachineThread.run. Their numeric order
	 * matters: while bForceExit is set, setStateMachineState refuses any move to a lower number,
	 * so the DISABLING to DISABLED shutdown path can still complete.
	 */
	public static final int ENABLING		= 1;
	public static final int ENABLED 		= 2;
	public static final int SCANNING		= 3;
	public static final int CONNECTING 		= 4;
	public static final int CONNECTED 		= 5;
	public static final int DISCONNECTING	= 6;
	public static final int DISCONNECTED	= 7;
	public static final int DISABLING 		= 8;
	public static final int DISABLED 		= 9;
	public static final int FIRMWARE_UPLOAD = 10;
	public static final int FIRMWARE_UPGRADE= 11;

	/**
	 * Values of mStateResult. Every accepted state change resets it to RESULT_UNDEF. The async
	 * discoverPeers and connect callbacks then set it to success or failure, and the SCANNING and
	 * CONNECTING ticks poll it.
	 */
	public static final int	RESULT_UNDEF	= 0;
	public static final int	RESULT_SUCCESS	= 1;
	public static final int	RESULT_FAILED	= -1;
	
	// Broadcast Action List	
	public static final String 				WFD_ACTION 							= "com.pelravia.rawplay.wfd.action";
	/**
	 * Each intent with one of these actions carries its operation code in an int extra whose key
	 * is the action string itself. The WFD and WIFI operation codes reuse the same numbers, so the
	 * action string alone decides which table applies.
	 */
	public static final String 				WIFI_ACTION							= "com.pelravia.rawplay.wifi.action";
	public static final int 				WFD_ACTION_DISCOVERY 				= 2;
	public static final int 				WFD_ACTION_CONNECT 					= 3;
	public static final int 				WFD_ACTION_DISCONNECT 				= 4;
	public static final int 				WFD_ACTION_DISABLE 					= 5;
	public static final int 				WFD_ACTION_RESTART 					= 6;
	public static final int 				WiFI_ACTION_SCAN 					= 2;
	public static final int 				WIFI_ACTION_CONNECT 				= 3;
	public static final int 				WIFI_ACTION_DISCONNECT 				= 4;
	public static final int 				WIFI_ACTION_DISABLE 				= 5;
	public static final int 				WIFI_ACTION_RESTART 				= 6;
	
	/**
	 * Id of the ongoing "playing" notification. Stop notifications are posted under id 0, so
	 * cancelNotification never removes them.
	 */
	private static final int 				NOTIFICATION_ID						= 1;
	
	// The device's address: the JVM property rawplay.device, else the device's own group-owner address
	public static final String 				GBx_HOST							= System.getProperty("rawplay.device", "192.168.49.1");
	/**
	 * Derived from GBx_HOST, so setting the rawplay.device property moves the firmware-info URL as
	 * well as the UDP smart-config target and the playback host passed to the service.
	 */
	public static final String 				GBx_FW_URL							= "http://" + GBx_HOST + "/cgi-bin/info";
	
	private static final String 			TAG 								= "WiFimonitor";
	
	/**
	 * Created lazily by checkStaticMember. The channel is bound to the main looper, so peer,
	 * connection-info and action-listener callbacks all run on the main thread.
	 */
	private static WifiP2pManager 			mWifiP2pManager 					= null;
	private static WifiP2pManager.Channel 	mChannel 							= null;
	/**
	 * Target peer for a P2P connect. It is set by WFD_ACTION_CONNECT, connectDefaultGBx and the
	 * replay path of onPeersAvailable, and cleared on every INITIAL tick. A non-null value with a
	 * successful discovery moves SCANNING to CONNECTING.
	 */
	private static WifiP2pConfig 			mP2pConfig 							= null;
	private static NotificationManager 		mNotificationManager 				= null;

	private static WifiManager 				mWifiManager 						= null;
	/**
	 * Legacy-mode target SSID. It is set by WIFI_ACTION_CONNECT or a scan match, and is required
	 * before the CONNECTING tick adds a network or the network callback accepts CONNECTED.
	 */
	private static String					mWifiSsid							= null;

	/**
	 * Null when no machine has been started. run sets it back to null on exit, and getSMAlive
	 * treats null or a finished thread as not running.
	 */
	private static StateMachineThread 		mSMThread 							= null;
	private static WifiP2pDevice 			mThisDevice 						= null;
	private static WifiP2pInfo 				mInfo 								= null;

	/**
	 * Chooses between the P2P path and the legacy station path in every state that differs between
	 * the two. The default is P2P.
	 */
	static 			    boolean 			bWifiDirectMode 					= true;
	
	/**
	 * Current state-machine state. The loop writes it only through setStateMachineState, while
	 * firmwareUpload and firmwareupgrade write it directly.
	 */
	private static int 						mState								= INITIAL;
	private static int 						mStateResult						= RESULT_SUCCESS; 
	/**
	 * Last constructed instance, returned by getWiFiMonitor. connectDefaultGBx only moves to
	 * CONNECTING while it is non-null.
	 */
	private static Monitor					ref 								= null;
	private static int 						mWifiP2pState;
	private static int 						mWifiState;
	private static int 						mWifiApState;
	
	/**
	 * Tracked from the power broadcasts. BATTERY_LOW shuts everything down only while this is
	 * false.
	 */
	private static boolean 					mPowerConnected						= false;
	
	/**
	 * Shared limit for the scan timeout in SCANNING and the disconnected-idle timeout in
	 * DISABLING.
	 */
	private static final long 				IDLE_TIMEOUT						= 300000;	// 5 min
	private static 		 final int			WPS_PIN_METHOD						=0;
	
	/**
	 * Percent value clamped to 0..99 by rawPlay_SetVolume and read back by rawPlay_GetVolume.
	 */
	private static int 						mPlayBackVolume						= 60;
	/**
	 * Index into mPlayList. It can briefly equal the list size after a finished or unplayable
	 * track, so every caller checks it against size() before playing.
	 */
	private static int 						mPlayList_idx 						= 0;
	private static List<String> 			mPlayList 							= null;
	/**
	 * Peer address remembered from the last connect request. onPeersAvailable rebuilds mP2pConfig
	 * from it when bReplay asks for a reconnect.
	 */
	private static String 					GB_DeviceAddress 					= null;
		
	// RawPlay State
	public static final int					RAWPLAY_INITIAL 					= 0;
	/**
	 * Values of mRawPlayState. JUMP marks a stop sent for a track change, so the coming stop
	 * result starts the chosen track instead of being treated as a plain stop.
	 */
	public static final int					RAWPLAY_PLAY 						= 1;
	public static final int					RAWPLAY_PAUSE 						= 2;
	public static final int					RAWPLAY_STOP 						= 3;
	public static final int					RAWPLAY_JUMP 						= 4;
	public static final int					RAWPLAY_EXCEPTION 					= 5;
	public static final int					RAWPLAY_NETRADIO 					= 6;

	
	private static AudioManager 			mAudio								= null;
	private static int 						mRawPlayState 						= RAWPLAY_INITIAL;
	/**
	 * Besides holding the device awake, a non-null value marks a running machine: startStateMachie
	 * refuses to start a second thread while it is set, and run nulls it only at the very end.
	 */
	private static PowerManager.WakeLock 	mWakeLock;
	private static WifiManager.WifiLock 	mWifiLock;
	/**
	 * Shuffle is on by default. It reorders mPlayList in place whenever a list is built or repeat
	 * wraps around.
	 */
	private static boolean 					bShuffleMode 						= true;
	private static boolean					bRepeatMode							= false;
	/**
	 * Set when the link or the service fails during playback. The CONNECTED tick then restarts the
	 * current track, and the DISABLED tick restarts the machine instead of exiting.
	 */
	private static boolean					bReplay								= false;
	/**
	 * When set, a DISABLED tick loops back to INITIAL for a fresh enable cycle instead of ending
	 * the thread.
	 */
	private static boolean					bResetPeriod						= false;
	/**
	 * Global shutdown latch. It blocks backward state moves so a late callback cannot pull the
	 * machine out of DISABLING. It is cleared when the thread exits, or by setStateMachineState
	 * when no thread is alive.
	 */
	private static boolean					bForceExit							= false;
	
	/**
	 * Start of the current disconnected period. Zero disables the DISABLING idle timeout, and the
	 * CONNECTED tick sets it to zero.
	 */
	private static long 					mIdleTimeMillis						= 0;
	/**
	 * Time SCANNING was entered from ENABLED, used for the scan timeout check.
	 */
	private static long 					mStartScanTimeMillis				= 0;
	
	/**
	 * Last URI handed to the playback service. rawPlay_GetMediaName derives the displayed title
	 * from it.
	 */
	private static String					mCurrentPlayBackFn					= null;
	/**
	 * Consumes exactly one following RET_STOP or RET_FINAL result. That way, the stop that
	 * rawPlay_Stop or rawPlay_Teardown causes does not advance or restart the playlist.
	 */
	private static boolean					bSkipResult							= false;
	
	
	private static GBxFirmwareInfo			mFwInfo								= null;
	
	// SmartConfig
	private static String 					mSta0Ssid							= null;
	/**
	 * Security code sent as one raw character in the smart-config packet.
	 */
	private static int 				    	mSta0Security;
	private static String	 		    	mSta0PskWep							= null;
	
	/**
	 * Pending-send flag for the smart config. It is consumed by the CONNECTED tick, and set again
	 * on each setSmartConfigSetting or legacy INITIAL with a stored SSID.
	 */
	private static boolean					updateMRSmartConfig					= false;
	
	// Phone event
	private static boolean					mOnPhoneActive						= false;
	/**
	 * True while notification id 1 is posted. The stop paths and thread exit check it before
	 * cancelling.
	 */
	private static boolean					mPlayNotificatActive				= false;
	
	// Smart config increase counter
	private static int						mSmartConfUpdateCount				= -1;

	// Service idle state
	private static boolean					mServIdle							= false;
	
	/**
	 * Net radio playback uses this state so RET_EXCEPTION results are ignored instead of forcing a
	 * reconnect.
	 */
	public static void setNetRadioState()
	{
		mRawPlayState = RAWPLAY_NETRADIO;
	}

	/**
	 * Leaves any other player state untouched, so it only ends a net radio session.
	 */
	public static void resetNetRadioState()
	{
		if ( mRawPlayState == RAWPLAY_NETRADIO )
			mRawPlayState = RAWPLAY_STOP;
	}
	/**
	 * Starts at -1, is zeroed when the thread starts and is incremented by each
	 * setSmartConfigSetting, so callers can detect a new setting by comparing values.
	 */
	public static int getSmartConfUpdateCount()
	{
		return mSmartConfUpdateCount;
	}
	public static void setPhoneState(boolean status)
	{
		mOnPhoneActive = status;
	}
	
	/**
	 * True once the CONNECTED tick has seen more than five one-second ticks with no playback
	 * progress.
	 */
	public static boolean getServIdle()
	{
		return mServIdle;
	}
	/**
	 * Reads the modification time of the classes.dex entry inside the installed APK zip and
	 * formats it as year-month-day. Any failure, such as a missing entry giving a null ZipEntry,
	 * falls back to the fixed string in the catch block.
	 */
	public static String getBuildDate()
	{
		long time;
	    String timeString;
		try{
			ApplicationInfo ai = rawPlayApplication.getAppContext().getPackageManager().getApplicationInfo(
						rawPlayApplication.getAppContext().getPackageName(), 0);
		    ZipFile zf = new ZipFile(ai.sourceDir);
		    ZipEntry ze = zf.getEntry("classes.dex");
		    time = ze.getTime();
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    timeString = sdf.format(new Date(time));
		    zf.close();	
		}
		catch(Exception e){
			timeString = "2015-01-01";
		}
	    return timeString;
	}
	/**
	 * A non-null wake lock means a thread is still running, so that thread is asked to exit rather
	 * than a second one being started. Otherwise the state is reset to INITIAL before the thread
	 * exists. Because mSMThread is null or dead at that point, setStateMachineState also clears
	 * bForceExit and the stored result.
	 */
	public static void startStateMachie()
	{
		if ( mWakeLock == null ) {
			setStateMachineState(INITIAL);
			mSMThread = new StateMachineThread();
		} else {
			Log.e(TAG, "Another SM may running");
			if ( mSMThread != null ) {
				mSMThread.setStateMachineExit();
			}
		}
	}
	/**
	 * Uses the current track title as the detail line, which is empty while bReplay is set or
	 * nothing has played.
	 */
	public static void sendPlayingNotification(Class<?> source,String msg)
	{
		showNotification(source, msg ,rawPlay_GetMediaName());
		
	}
	public static void sendNetradioNotification(Class<?> source,String msg)
	{
		showNotification(source, msg ,null);
	}
	/**
	 * In P2P mode this joins a fixed prefix with the last two octets of the peer MAC address,
	 * uppercased. For example, deviceAddress 02:11:22:33:4a:5b gives characters 12-13 "4a" and
	 * 15-16 "5b", hence suffix 4A5B. In legacy mode it returns the SSID without its first seven
	 * characters. With no target it returns an empty string.
	 */
	public static String getConnectedDevice()
	{
		if ( bWifiDirectMode ) {
			if ( mP2pConfig != null ) {
				return ("PROS_" + mP2pConfig.deviceAddress.substring(12, 14) + mP2pConfig.deviceAddress.substring(15, 17)).toUpperCase();
			}
		} else {
			if ( mWifiSsid != null )
				return mWifiSsid.substring(7);
		}
		return "";
	}
	/**
	 * Silently does nothing until checkStaticMember has fetched the notification manager. The
	 * notification is marked ongoing, and the no-clear, auto-cancel and alert-once bits are
	 * cleared. Posting again under the same id replaces the previous one, and FLAG_UPDATE_CURRENT
	 * refreshes the PendingIntent that opens the given activity class.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Class<?> source,String msg,String eventInfo) 
	{
		if ( mNotificationManager == null )
			return;
		String EventInfo = eventInfo;
		if ( eventInfo == null )
			EventInfo = "";

		Log.d(TAG, "showNotification");
		Intent notifyIntent = new Intent(rawPlayApplication.getAppContext(), source);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(rawPlayApplication.getAppContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = msg;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags &= ~Notification.FLAG_NO_CLEAR;
		notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		notification.flags &= ~Notification.FLAG_ONLY_ALERT_ONCE;
		notification.setLatestEventInfo(rawPlayApplication.getAppContext(), msg, EventInfo, appIntent);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		
		mPlayNotificatActive = true;
	}
	/**
	 * Removes only the id 1 playing notification. The flag stays set if the manager was never
	 * created.
	 */
	public static void cancelNotification()
	{
		if ( mNotificationManager != null ){
			mNotificationManager.cancel(NOTIFICATION_ID);
			mPlayNotificatActive = false;
		}
	}
	/**
	 * Stores station credentials for the host and raises the pending flag. The CONNECTED tick
	 * sends them over UDP once the firmware info shows the host link is not yet connected.
	 */
	public static void setSmartConfigSetting(String ssid,int security,String wep_psk)
	{
		Log.d(TAG,"setSmartConfigSetting ssid:"+ssid);
		
		mSta0Ssid = ssid;
		mSta0Security = security;
		mSta0PskWep = wep_psk;
		updateMRSmartConfig = true;
		mSmartConfUpdateCount++;
	}
	/**
	 * Returns null until refreshGBxFwInfo has run for the current connection. Thread exit clears
	 * it again.
	 */
	public static GBxFirmwareInfo getGBxFwInfo()
	{
		if ( mFwInfo == null ){
			Log.d(TAG,"getGBxFwInfo mFwInfo == null");
			return null;
		} else {
			return mFwInfo;
		}
	}
	/**
	 * Builds a new info object from the fixed URL each time the machine enters CONNECTED,
	 * replacing the previous one.
	 */
	public static GBxFirmwareInfo refreshGBxFwInfo()
	{
		mFwInfo = new GBxFirmwareInfo(GBx_FW_URL);
		Log.d(TAG,"refreshGBxFwInfo mFwInfo:"+mFwInfo);
		return mFwInfo;
	}

	/**
	 * Shuffles the live list in place without moving mPlayList_idx, so the same index points to a
	 * different track afterwards.
	 */
	public static void rawPlay_SetShuffle(boolean shuffle)
	{
		Log.d(TAG,"rawPlay_SetShuffle:"+shuffle);
		bShuffleMode = shuffle;
		if ( bShuffleMode && mPlayList != null )
			Collections.shuffle(mPlayList);
	}
	public static void rawPlay_SetRepeat(boolean repeat)
	{
		Log.d(TAG,"SetRepeat:"+repeat);
		bRepeatMode = repeat;
		
	}
	public static boolean rawPlay_GetRepeat()
	{
		return bRepeatMode;
	}

	public static int stateMachine_getState()
	{
		return mState;
	}
	public static int rawPlay_GetState()
	{
		return mRawPlayState;
	}
	/**
	 * Packet layout is "TT", then 'P' or 'W' for the current mode, then one char holding the SSID
	 * length, the SSID, one char holding the security code, and the key. For example, ssid "home",
	 * security 2, key "pw" gives "TTP", char 4, "home", char 2, "pw". The caller guarantees
	 * mSta0Ssid is non-null.
	 */
	private static void sendSmartConfig()
	{
		StringBuffer smartConfigString = new StringBuffer("TT");
		
		if ( bWifiDirectMode ) {
			smartConfigString.append('P');
		} else {
			smartConfigString.append('W');
		}
		
		Log.d(TAG,"SmartConfig ssid:"+mSta0Ssid+" Security:"+mSta0Security);
		
		smartConfigString.append((char)mSta0Ssid.length());
		smartConfigString.append(mSta0Ssid);
		smartConfigString.append((char)mSta0Security);
		smartConfigString.append(mSta0PskWep);
		
		// Waits at most one second for a reply. A "TTT" reply is only logged, and a timeout or any
		// other exception is printed and swallowed, so the caller's pending flag is cleared either
		// way.
		try (DatagramSocket clientSocket = new DatagramSocket()) {
		    InetAddress IPAddress = InetAddress.getByName(GBx_HOST);
		    byte[] receiveData = new byte[1024];
		    clientSocket.setSoTimeout(1000);
		    byte[] sendData = smartConfigString.toString().getBytes();
		    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 44099);
		    clientSocket.send(sendPacket);
		    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		    clientSocket.receive(receivePacket);
		    String receivedData = new String (receivePacket.getData(), 0, receivePacket.getLength());
		    if ( receivedData.equals("TTT") ){
		    	Log.d(TAG, "UDP SmartConfig Done.");
		    }
			clientSocket.close(); 
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * On success the machine is parked in FIRMWARE_UPLOAD, where the loop does nothing and P2P
	 * connection events skip requestConnectionInfo. On failure it jumps straight to nextState,
	 * writing mState without the bForceExit check in setStateMachineState.
	 */
	public void firmwareUpload(boolean result,int nextState)
	{
		if ( result ) {
			mState = FIRMWARE_UPLOAD;
			if ( mSMThread != null )
				mSMThread.resetPeriodCount();
		} else {
			mState = nextState;
			mStateResult = RESULT_UNDEF;
		}
	}
	/**
	 * Same contract as firmwareUpload, but parks the machine in FIRMWARE_UPGRADE.
	 */
	public void firmwareupgrade(boolean result,int nextState)
	{
		if ( result ) {
			mState = FIRMWARE_UPGRADE;
			if ( mSMThread != null )
				mSMThread.resetPeriodCount();
		} else {
			mState = nextState;
			mStateResult = RESULT_UNDEF;
		}
	}

	/**
	 * Central transition. With no live thread it first clears bForceExit and the result, so a
	 * stale shutdown latch cannot block a new start. Then it refuses lower-numbered states while
	 * bForceExit is set. For example, in DISABLING (8) a request for DISCONNECTED (7) is refused,
	 * but DISABLED (9) is accepted. Every accepted change resets mStateResult to RESULT_UNDEF.
	 */
	private static void setStateMachineState(int state)
	{
		if ( mSMThread == null || mSMThread.getThreadAlive() == false ){
			Log.e(TAG, "mSMThread == null ||"
							+" mSMThread.getThreadAlive() == false. reset.");
			bForceExit = false;
			mStateResult = RESULT_UNDEF;
		}	
				
		if ( state < mState & bForceExit == true ) {
			Log.w(TAG,"bForceExit == true , "
						+"refuse setStateMachineState state:"+mState+" -->"+state);
		} else {
			Log.d(TAG,"setStateMachineState state:"+mState+" -->"+state);
			mState = state;
			mStateResult = RESULT_UNDEF;
		}
	}
	public 	Monitor()
	{
		ref = this;
	}
	public static Monitor getWiFiMonitor()
	{
		Log.d(TAG, "getWiFiMonitor ref:"+ref);
		return ref;
	}
	public static void setWifiDirectMode()
	{
		bWifiDirectMode = true;
	}
	public static void setLegacyWifiMode()
	{
		bWifiDirectMode = false;
	}
	public static boolean isWifiDirectMode()
	{
		return bWifiDirectMode;
	}
	public static int getWifiP2pState()
	{
		return mWifiP2pState;
	}
	/**
	 * Fetches each system service only the first time it is missing, so every entry point can call
	 * it cheaply. The initial volume is the music stream level as a percent of its maximum:
	 * current 9 of max 15 gives 900/15 = 60.
	 */
	private static void checkStaticMember()
	{
		// Static member set if need.
		if ( mWifiP2pManager == null ) {
			mWifiP2pManager = (WifiP2pManager)rawPlayApplication.getAppContext().getSystemService(Context.WIFI_P2P_SERVICE);
			mChannel = mWifiP2pManager.initialize(rawPlayApplication.getAppContext(), rawPlayApplication.getAppContext().getMainLooper(), null);
		}
		if ( mWifiManager == null ){
			mWifiManager = (WifiManager)rawPlayApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		}
		if ( mNotificationManager == null ) {
			mNotificationManager = (NotificationManager)rawPlayApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if ( mAudio == null ){
			mAudio = (AudioManager)rawPlayApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
			int CurrVol = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int MaxVol = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			rawPlay_SetVolume((CurrVol*100)/MaxVol);
		}

	}
	/**
	 * Every broadcast first makes sure the services exist. Most branches only move the state
	 * machine or set the bReplay and bForceExit flags; the thread performs the real work on its
	 * next tick.
	 */
	@Override
	public void onReceive(Context context,Intent intent) {
		String action = intent.getAction();
		
		checkStaticMember();
		
		// Until the thread runs, everything except WFD_ACTION is dropped, including WIFI_ACTION,
		// power events and playback results.
		if ( getSMAlive() == false && !WFD_ACTION.equals(action)) {
			return;
		}

		if ( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ) {
			if ( bWifiDirectMode == false ){
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				Log.w(TAG,"NETWORK_STATE_CHANGED_ACTION info:"+info);
				if ( info != null )
				{
					// CONNECTED is accepted only while the machine is waiting in CONNECTING with a
					// chosen SSID and no shutdown is pending. Firmware info is refreshed before
					// the transition, so the first CONNECTED tick can already check the host link
					// state.
					if ( info.getState() == NetworkInfo.State.CONNECTED
							&& mState == CONNECTING
							&& mWifiSsid != null
							&& bForceExit == false ) {
						mSMThread.resetPeriodCount();
						refreshGBxFwInfo();
						setStateMachineState(CONNECTED);
						ConnectionManagerActivity activity = ConnectionManagerActivity.getActivity();
						ConnectionManagerActivity.startup_check = true;
						if ( activity != null ) {
							activity.onConnectionInfoAvailable(info,mWifiSsid);
						} else {
							Log.e(TAG, "onConnectionInfoAvailable activity==null");
							// Without the connection UI, playback resumes on its own from the
							// saved preferences when the player was playing before.
							if ( mRawPlayState == RAWPLAY_PLAY)
								playDefaultList();
						}
					} else if ( info.getState() == NetworkInfo.State.DISCONNECTED && mState == CONNECTED ) {
						Log.w(TAG,	"info.getState() == NetworkInfo.State.DISCONNECTED && mState == CONNECTED "+
									"mRawPlayState:"+mRawPlayState);
						// A link lost during play, pause or stop is marked for replay. Pause is
						// turned into stop, so the player state matches the torn-down stream.
						if ( mRawPlayState == RAWPLAY_PLAY || mRawPlayState == RAWPLAY_PAUSE || mRawPlayState == RAWPLAY_STOP ){
							bReplay = true;
							Log.d(TAG,"bReplay = true");
							if ( mRawPlayState == RAWPLAY_PAUSE ){
								Log.w(TAG,"disconnect at pause state , put player state to stop");
								mRawPlayState = RAWPLAY_STOP;
							}
						}
						setStateMachineState(DISCONNECTED);
					} 
				}
			}
		} else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
			// The state extra is read with -1 as the default and only logged; it overwrites
			// mWifiState, which the Wi-Fi state branch also writes.
			Integer state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			mWifiState = state;
			Log.d(TAG,"WifiP2pManager.WIFI_AP_STATE_CHANGED_ACTION state:"+mWifiState);

		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			// Scan results count only while scanning in legacy mode. The UI list keeps only SSIDs
			// with the fixed prefix, and addFirst reverses their order. The unfiltered results go
			// to the auto-connect matcher.
			if ( mState == SCANNING && bWifiDirectMode == false ){
				List<ScanResult> results = mWifiManager.getScanResults();
				if ( results != null )
				{
					Log.d(TAG,"scan results.size:"+results.size());
					ConnectionManagerActivity activity = ConnectionManagerActivity.getActivity();
					if ( activity != null ) {
						LinkedList<ScanResult> res_list = new LinkedList<ScanResult>();
						for (Iterator<ScanResult> iterator = results.iterator(); iterator.hasNext(); ) {
							ScanResult res = iterator.next();
							if(res.SSID.startsWith("DIRECT-PROS"))
							{
								res_list.addFirst(res);
							}
						}
						activity.onScanResultsAvailable(res_list);
					} else if ( activity == null){
						Log.e(TAG, "onScanResultsAvailable but activity == null");
					}
					connectDefaultGBx(results);
				}
			}
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			Integer state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,-1);
			mWifiState = state;
			if ( getSMAlive() == true ){
				Log.d(TAG,"WifiP2pManager.WIFI_STATE_CHANGED_ACTION state:"+mWifiState);
				// Only the ENABLING to ENABLED and DISABLING to DISABLED moves are driven by this
				// event; the loop also polls the Wi-Fi state itself in ENABLING and DISABLING.
				if( mWifiState == WifiManager.WIFI_STATE_DISABLED  && mState == DISABLING ) {
					setStateMachineState(DISABLED);
					Log.d(TAG, "WIFI_STATE_DISABLED");
				} else if ( mWifiState == WifiManager.WIFI_STATE_ENABLED && mState == ENABLING ) {
					setStateMachineState(ENABLED);
					Log.d(TAG, "WIFI_STATE_ENABLED");
				} else { 
					Log.d(TAG, "unexpected State.");
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			
			Integer state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,-1);
			mWifiP2pState = state;
			Log.d(TAG,"WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION mWifiP2pState:"+mWifiP2pState+" mState:"+mState);

			// Losing P2P while connected forces a disconnect, and active playback is marked for
			// replay after reconnecting.
			if( mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED  && bWifiDirectMode ) {
				if (  mState == CONNECTED ){
					setStateMachineState(DISCONNECTED);
					Log.d(TAG, "WIFI_P2P_STATE_DISABLED");
				}
				Log.d(TAG, "DISABLED"+
							" mRawPlayState:"+mRawPlayState);
				if ( mRawPlayState == RAWPLAY_PLAY ) {
					bReplay = true;
					Log.d(TAG,"bReplay = true");
				}
			} else if ( mWifiP2pState != WifiP2pManager.WIFI_P2P_STATE_ENABLED ) {
				Log.d(TAG, "unexpected State. mWifiP2pState:"+mWifiP2pState);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Call WifiP2pManager.requestPeers() to get a list of current peers
			if (mWifiP2pManager != null) {
				// The peer list arrives asynchronously in onPeersAvailable on this instance.
				mWifiP2pManager.requestPeers(mChannel, this);
	        }
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
		        .equals(action)) {
			mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			onThisDeviceInfoAvailable(mThisDevice);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
		        .equals(action)) {
			if (getSMAlive() == true && mWifiP2pManager != null) {
				NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				Log.d(TAG,"WIFI_P2P_CONNECTION_CHANGED_ACTION networkInfo:"+networkInfo);
				// The group owner address arrives in onConnectionInfoAvailable, which makes the
				// move to CONNECTED. While a firmware transfer is parked, the request is skipped
				// so the machine stays in that state.
				if (networkInfo.isConnected()) {
					// we are connected with the other device, request connection
		            // info to find group owner IP
					if ( mState != FIRMWARE_UPLOAD 
						&& mState != FIRMWARE_UPGRADE )
						mWifiP2pManager.requestConnectionInfo(mChannel,this);
				} else {
					// A P2P drop while connected only tears down the machine when playing. With
					// pause or stop the state stays CONNECTED and bReplay is only set; every other
					// state ignores the drop.
					switch ( mState ){
					case CONNECTED:
						switch ( mRawPlayState ) {
						case RAWPLAY_PLAY :
							setStateMachineState(DISCONNECTED);
							break;
						case RAWPLAY_PAUSE:
						case RAWPLAY_STOP :
							bReplay = true;
							Log.d(TAG,	" mRawPlayState == RAWPLAY_PAUSE || mRawPlayState"
										+ " == RAWPLAY_STOP , bReplay = true");
							break;
						}
						break;
					}
				}
			}
		} else if ( WFD_ACTION.equals(action) ){
			Integer op = intent.getIntExtra(WFD_ACTION, -1);
			Log.d(TAG, "WFD_ACTION action:"+op);
			switch ( op ){
			// SCANNING is set first because p2p_discovery aborts in any other state.
			case WFD_ACTION_DISCOVERY:
				setStateMachineState(SCANNING);
				p2p_discovery();
				break;
			case WFD_ACTION_CONNECT:
				String deviceAddress = intent.getStringExtra(Intent.EXTRA_TEXT);
				// A repeated connect to the same address while already connecting leaves the
				// switch here, so the running attempt and its tick budget are kept.
				if ( mState == CONNECTING
						&& mP2pConfig != null 
						&& mP2pConfig.deviceAddress.equals(deviceAddress))
				break;
				
				Log.d(TAG, "WFD mode "+
							", ACTION_WFD_CONNECT deviceAddress:"+deviceAddress);
				
				mP2pConfig = new WifiP2pConfig();
				mP2pConfig.deviceAddress = deviceAddress;
				mP2pConfig.wps.setup = WPS_PIN_METHOD;
				
				GB_DeviceAddress = deviceAddress;
				
				// Only a request made during scanning moves to CONNECTING with a 20-tick budget.
				// Otherwise the new config is only stored, for a later SCANNING tick to pick up
				// after a successful discovery.
				if ( mState == SCANNING ) {
					if ( mSMThread != null ) {
						mSMThread.resetPeriodCount();
						mSMThread.setPeriodCountMax(20);
					}
					setStateMachineState(CONNECTING);
				}
				break;
			case WFD_ACTION_DISCONNECT:
				Log.d(TAG, "WFD_ACTION_DISCONNECT");
				if ( mSMThread != null )
					mSMThread.resetPeriodCount();
				// bResetPeriod makes the DISABLED tick restart from INITIAL, so a user disconnect
				// ends in a fresh cycle instead of thread exit.
				bResetPeriod = true;
				setStateMachineState(DISCONNECTED);
				break;
			case WFD_ACTION_DISABLE:
				bReplay = false;
				bResetPeriod = false;
				// bForceExit is set before the DISABLING request so nothing can move the machine
				// back. That request is itself refused if mState is already DISABLED, since 8 is
				// lower than 9. The interrupt cuts the current sleep short so shutdown starts at
				// once.
				bForceExit = true;
				if ( mSMThread != null ) {
					mSMThread.resetPeriodCount();
					setStateMachineState(DISABLING);
					mSMThread.setStateMachineExit();
				}
				break;
			case WFD_ACTION_RESTART:
				Log.d(TAG, "WFD_ACTION_RESTART");
				// A pending P2P connect is cancelled first, so the framework is not left
				// negotiating while the machine tears the link down.
				if ( mState == CONNECTING && bWifiDirectMode ){
					
					Log.d(TAG, "cancelConnect -----");
					mWifiP2pManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener(){

						@Override
						public void onSuccess() {
							Log.d(TAG, "cancelConnect onSuccess.");
						}

						@Override
						public void onFailure(int reason) {
							Log.d(TAG, "cancelConnect onFailure.");
						}} );
				}
				if ( mSMThread != null )
					mSMThread.resetPeriodCount();
				bResetPeriod = true;
				setStateMachineState(DISCONNECTED);
				break;
			}
		} else if ( WIFI_ACTION.equals(action) ){
			Integer op = intent.getIntExtra(WIFI_ACTION, -1);
			Log.d(TAG, "WIFI_ACTION action:"+op);
			switch ( op ){
			case WiFI_ACTION_SCAN:
				setStateMachineState(SCANNING);
				break;
			case WIFI_ACTION_CONNECT:
				String SSID = intent.getStringExtra(Intent.EXTRA_TEXT);
				
				Log.d(TAG, "STA mode "+
					", ACTION_WFD_CONNECT SSID:"+SSID);
				mWifiSsid = SSID;				
				// As with WFD connect, only a request made during scanning starts CONNECTING;
				// otherwise the SSID is only stored.
				if ( mState == SCANNING ) {
					mSMThread.resetPeriodCount();
					mSMThread.setPeriodCountMax(20);
					setStateMachineState(CONNECTING);
				}
				break;
			case WIFI_ACTION_DISCONNECT:
				Log.d(TAG, "WIFI_ACTION_DISCONNECT");
				if ( mSMThread != null )
					mSMThread.resetPeriodCount();
				bResetPeriod = true;
				setStateMachineState(DISCONNECTED);
				break;
			case WIFI_ACTION_RESTART:
				Log.d(TAG, "WIFI_ACTION_RESTART");
				if ( mSMThread != null )
					mSMThread.resetPeriodCount();
				// Restarts directly from INITIAL without DISABLING. The move is refused while
				// bForceExit is set, since INITIAL is the lowest state.
				setStateMachineState(INITIAL);

				break;
			}
		} else if ( "android.intent.action.ACTION_POWER_CONNECTED".equals(action) ){
			Log.e(TAG, "ACTION_POWER_CONNECTED");
			mPowerConnected = true;
		} else if ( "android.intent.action.ACTION_POWER_DISCONNECTED".equals(action) ){
			Log.e(TAG, "ACTION_POWER_DISCONNECTED");
			mPowerConnected = false;
		} else if ( "android.intent.action.BATTERY_LOW".equals(action) ) {
			Log.e(TAG, "BATTERY_LOW mPowerConnected"+mPowerConnected);
			// Shuts down only on battery power. It stops playback, clears replay and reset so
			// DISABLED ends the thread, and posts a stop notification.
			if ( mPowerConnected == false ){
				Log.e(TAG, "BATTERY_LOW Force Stop Rawplay");
				if ( mRawPlayState == RAWPLAY_PLAY ) {
					rawPlay_Stop();	
				}
				bReplay = false;
				bResetPeriod = false;
				bForceExit = true;
				sendStopNotification("App Stopped","Reason: Low Battery");

				if ( mSMThread != null ) {
					mSMThread.resetPeriodCount();
					setStateMachineState(DISABLING);
					mSMThread.setStateMachineExit();
				}
			}
		} else if ( "RawAudio.RESULT".equals(action) ) {
			// The result code arrives as a decimal string in EXTRA_TEXT.
			int ret = Integer.parseInt(intent.getStringExtra(Intent.EXTRA_TEXT).toString());
			Log.d(TAG,"RawAudioPlayBackService.RAWAUDIO_RESULT ret:"+ret+" bSkipResult:"+bSkipResult);
			switch ( ret ){
			case RawAudioPlayBackService.RET_EXCEPTION:
				// Net radio streams ignore service exceptions, so a radio hiccup does not drop the
				// link.
				if ( mRawPlayState == RAWPLAY_NETRADIO ) {
					Log.d(TAG, "Netradio: skip RET_EXCEPTION");
					return;
				}
					
				// Network abnormal
				if ( mRawPlayState == RAWPLAY_PLAY ) {
					bReplay = true;
					Log.d(TAG, "bReplay = true");
				}
				setStateMachineState(DISCONNECTED);
				break;
			// A finished track advances the index and then falls through into the stop handling,
			// which plays the new index.
			case RawAudioPlayBackService.RET_FINAL:
				// Next Song.
				mPlayList_idx++;
			case RawAudioPlayBackService.RET_STOP:
			{
				if ( bSkipResult == true ){
					Log.w(TAG, "bSkipResult is true , skip one result");
					bSkipResult = false;
				} else {
					if ( mRawPlayState == RAWPLAY_PLAY ){
						Log.w(TAG, "mRawPlayState == RAWPLAY_PLAY"+
								" bRepeatMode:"+bRepeatMode+
								" mPlayList_idx:"+mPlayList_idx);
						// For example, with three tracks the index becomes 3 after the last one
						// finishes. Repeat then reshuffles when shuffle is on and restarts at 0;
						// otherwise the player stops.
						if ( mPlayList_idx < mPlayList.size() )
							rawPlay_Play();
						else if ( bRepeatMode ){
							if ( bShuffleMode
								 && mPlayList != null )
								Collections.shuffle(mPlayList);
							rawPlay_Play(0,false);
						} else {
							Log.w(TAG, "FINAL:STOP PlayBack reach End. "+
										"mRawPlayState = RAWPLAY_STOP ");
							mRawPlayState = RAWPLAY_STOP;
						}
					} 
					else if ( mRawPlayState == RAWPLAY_JUMP ){
						if ( mPlayList_idx < mPlayList.size() )
							rawPlay_Play();
					}
				}
			}
				break;
			// Unplayable files are skipped one at a time. For example, with index 4 of 5 tracks a
			// bad last file makes it 5, which wraps to 0 with repeat or stops the player without
			// repeat.
			case RawAudioPlayBackService.RET_BAD_RATE:
			case RawAudioPlayBackService.RET_SMALL_FILE:
			case RawAudioPlayBackService.RET_OPENSLES_ERROR:
				// Media can not be played, skip to the next one.
				if ( mPlayList != null ){
					mPlayList_idx++;
					if ( mPlayList_idx >= mPlayList.size() ){
						Log.w(TAG, "PlayBack reach End. ");
						if ( bRepeatMode ){
							if ( bShuffleMode
								 && mPlayList != null )
								Collections.shuffle(mPlayList);
							rawPlay_Play(0,false);
							return;
						}
						else{
							Log.w(TAG, "OPENSLES_ERROR:SMALL_FILE:RET_BAD_RATE "+
									"mRawPlayState = RAWPLAY_STOP ");
							mRawPlayState = RAWPLAY_STOP;
						}
					}
					if ( mRawPlayState == RAWPLAY_PLAY ){
						if ( mPlayList_idx < mPlayList.size() )
							rawPlay_Play();
					}
				}
				break;
			// Another user took over the host, so this side finishes its player UI, posts a stop
			// notice and forces a full shutdown without replay.
			case RawAudioPlayBackService.RET_HIJACK:
			{
				// Playback taken over by another job
				RawPlayActivity rawplay_act = RawPlayActivity.getActivity();
					if ( rawplay_act != null ){
						rawplay_act.finish();
					}
					if ( mNotificationManager != null ) {
						String title ="RAW PLAY Stopped";
						if ( mRawPlayState == RAWPLAY_NETRADIO )
							title = "Internet Radio Stopped";
						NotificationCompat.Builder mBuilder =
						        new NotificationCompat.Builder(rawPlayApplication.getAppContext())
						        .setSmallIcon(android.R.drawable.ic_dialog_info)
						        .setContentTitle(title)
						        .setContentText("Reason: Another service hijack.");
						
						// Posted under id 0, apart from the playing notification, so it stays
						// visible after the playing notification is cancelled.
						mNotificationManager.notify(0, mBuilder.build());
					}
				bReplay = false;
				bResetPeriod = false;
				bForceExit = true;
				if ( mSMThread != null ) {
					mSMThread.resetPeriodCount();
					setStateMachineState(DISABLING);
					mSMThread.setStateMachineExit();
				}
			}
				break;
			}
		} else {
			Log.e(TAG, "Unhandle intent:" + intent);
		}
	}
	/**
	 * Auto-starts playback only with the AUTOLINK preference. It takes volume from the music
	 * stream, shuffle and repeat from WFDD_PREFS, and the media folder, defaulting to Music on
	 * external storage. It returns true only when something started.
	 */
	private static boolean playDefaultList()
	{
		boolean bPlayMusic = false;
		SharedPreferences RawPlaySettings = rawPlayApplication.getAppContext().getSharedPreferences("WFDD_PREFS", 0);
		SharedPreferences CMSettings = rawPlayApplication.getAppContext().getSharedPreferences("Preference", 0);
		boolean autoLink = CMSettings.getBoolean("AUTOLINK", false);
		
		if ( !autoLink )
			Log.e(TAG, "playDefaultList "+
						", autoLink == false . Do nothing");
		else 
		{
			int MaxVol;
	        int CurrVol = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
	        MaxVol = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        rawPlay_SetVolume((CurrVol*100)/MaxVol);
	        rawPlay_SetShuffle(RawPlaySettings.getBoolean("shuffle", false));
	        rawPlay_SetRepeat(RawPlaySettings.getBoolean("repeat",false));
	        String media_path = RawPlaySettings.getString("media_path", Environment.getExternalStorageDirectory().getPath()+"/Music");
	        int mediaCount = rawPlay_AddDir(media_path,false);
	        if ( mediaCount == 0 )
				Log.e(TAG, "playDefaultList "+
							", No media . Do nothing");
	        else
	        {
				int track_num = RawPlaySettings.getInt("track_num", 0);
				// Resumes the saved track only when it lies inside the new list. For example, 10
				// files with a saved track_num of 12 start at 0.
				if ( mediaCount > track_num )
					rawPlay_Play(track_num, false);
				else
					rawPlay_Play(0,false);
		        // Clears bReplay because playback has just been started here; otherwise the
		        // CONNECTED tick would start the track a second time.
		        bReplay = false;
		        bPlayMusic = true;
	        }
		}
		return bPlayMusic;
	}
	/**
	 * Auto-connect runs only with AUTOLINK or a pending replay. Every available peer whose name
	 * equals the preferred name overwrites mP2pConfig, so the last match wins. The return value
	 * reports whether the preference path ran, not whether a peer matched.
	 */
	private static boolean connectDefaultGBx(WifiP2pDeviceList peers)
	{
		boolean bGoAuthorization = false;
		SharedPreferences CMSettings = rawPlayApplication.getAppContext().getSharedPreferences("Preference", 0);
		boolean autoLink = CMSettings.getBoolean("AUTOLINK", false);
		
		if ( autoLink || (bReplay == true) )
		{
			String 	PreferenceGB 	= CMSettings.getString("GBPREFERENCE", "PreferenceGB");
			Iterator<WifiP2pDevice> iterator = peers.getDeviceList().iterator();
			WifiP2pDevice dev;
			while ( iterator.hasNext() ) 
			{
				dev = iterator.next();

				if( dev.deviceName.equals(PreferenceGB) && dev.status == WifiP2pDevice.AVAILABLE ) 
				{	
					Log.d(TAG, "p2p mode : connect to ["+PreferenceGB+"] dev:"+dev.deviceAddress);
					mP2pConfig = new WifiP2pConfig();
					mP2pConfig.deviceAddress = dev.deviceAddress;
					mP2pConfig.wps.setup = WPS_PIN_METHOD;
					
					GB_DeviceAddress = dev.deviceAddress;
					
					// mSMThread is dereferenced without a check; the callers run only while
					// scanning, which needs a live thread.
					mSMThread.resetPeriodCount();
					mSMThread.setPeriodCountMax(20);
					if ( ref != null )
						setStateMachineState(CONNECTING);
				}
			}
			bGoAuthorization = true;
		} else {
			Log.w(TAG, "connectDefaultGBx "+
						", autoLink == false && bReplay == false . Do nothing");
		}
		return bGoAuthorization;
	}

	/**
	 * Legacy counterpart. It matches any SSID containing the preferred name as a substring, the
	 * last match wins, and the return value has the same meaning as the peer version.
	 */
	private static boolean connectDefaultGBx(List<ScanResult> results)
	{
		boolean bGoAuthorization = false;
		SharedPreferences CMSettings = rawPlayApplication.getAppContext().getSharedPreferences("Preference", 0);
		boolean autoLink = CMSettings.getBoolean("AUTOLINK", false);
		
		if ( autoLink || (bReplay == true) )
		{
			String 	PreferenceGB 	= CMSettings.getString("GBPREFERENCE", "PreferenceGB");

			for (Iterator<ScanResult> iterator = results.iterator(); iterator.hasNext(); ) 
			{
				ScanResult res = iterator.next();

				if( res.SSID.contains(PreferenceGB))
				{
					Log.d(TAG, "sta mode : connect to ["+PreferenceGB+"]");
					mWifiSsid = res.SSID;
					
					mSMThread.resetPeriodCount();
					mSMThread.setPeriodCountMax(20);
					if ( ref != null )
						setStateMachineState(CONNECTING);
				}
			}
			bGoAuthorization = true;
		} else {
			Log.w(TAG, "connectDefaultGBx "+
						", autoLink == false && bReplay == false  . Do nothing");
		}
		return bGoAuthorization;
	}

	/**
	 * Accepts the listed extensions in any letter case. Among those, it still rejects names
	 * starting with a dot and files exactly 4096 bytes long. File.length returns 0 for a missing
	 * path, so a nonexistent file with a good extension is accepted.
	 */
	public static boolean isSupportMedia(String fn)
	{
		boolean ret = false;
		if ( fn.toLowerCase().endsWith(".mp3")	|| fn.toLowerCase().endsWith(".flac")||
			 fn.toLowerCase().endsWith(".wav")	|| fn.toLowerCase().endsWith(".ogg") ||
			 fn.toLowerCase().endsWith(".m4a")	|| fn.toLowerCase().endsWith(".mp4") ||
			 fn.toLowerCase().endsWith(".aac")	|| fn.toLowerCase().endsWith(".ape") ){	
			File f = new File(fn);
			if ( !f.getName().startsWith(".") && f.length() != 4096 )
				ret = true;
			else
				ret = false;
		}
		return ret;
	}
	/**
	 * Builds the list from the MediaStore rows flagged as music instead of a folder. When
	 * CountOnly is false it needs mPlayList to exist already, which the public overload ensures,
	 * and it shuffles when shuffle mode is on.
	 */
	private static int rawPlay_AddDir(boolean CountOnly)
	{
		int media_count = 0;
		String url, fullPath,selection ="is_music != 0";
		Cursor cursor;
		String projection[] = {
		        MediaStore.Audio.Media.DATA
		};
		
		cursor = rawPlayApplication.getAppContext().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				 projection,
				 selection,
				 null,
				 null);

		if ( cursor != null && cursor.moveToFirst() ){
			do {
				fullPath = cursor.getString(cursor.getColumnIndex(projection[0]));
				
				if ( isSupportMedia(fullPath) ){
					url = new String("file://"+fullPath);
					Log.d(TAG, "uri : "+url);
					if (!CountOnly)
						mPlayList.add(url.toString());
					media_count++;
				}
			} while (cursor.moveToNext());
		}
		if ( cursor != null )
			cursor.close();
		if ( bShuffleMode  && !CountOnly )
			Collections.shuffle(mPlayList);
		return media_count;
	}
	/**
	 * A null dir means the whole media library. Otherwise only the folder and its direct
	 * subfolders are searched. Top-level names are sorted, while entries inside a subfolder keep
	 * the order list() returns. For example, a.mp3, notes.txt and sub/c.flac give a count of 2.
	 * Without CountOnly the old list is cleared first, but mPlayList_idx is left unchanged.
	 */
	public static int rawPlay_AddDir(String dir,boolean CountOnly)
	{
		String url;
		File 	set = null;
		String 	files[] = null;
		int 	media_count = 0;
		Log.d(TAG, "rawPlay_AddDir dir:"+dir+" CountOnly:"+CountOnly);

		if (!CountOnly)
		{
			if ( mPlayList != null ) {
				mPlayList.clear();
			} else {
				mPlayList = new ArrayList<String>();
			}
		}
		if ( dir == null ){
					
			media_count = rawPlay_AddDir(CountOnly);
		}
		else
		{
			set = new File(dir);
			if(set.exists() && set.isDirectory()){
				files = set.list();
				if (files != null && files.length != 0){
					Arrays.sort(files);
					for(int i = 0;i < files.length;i++)
					{
						File sel = new File(set, files[i]);
						
						if(sel.isDirectory())
						{
							String subPathList[] = sel.list();
							if ( subPathList!=null && subPathList.length > 0 )
							{
								for ( String subf : subPathList ){
											
									if ( isSupportMedia(new File(sel, subf).getPath())){
							    				
										url = new String("file://"+sel.getAbsolutePath() +"/"+ subf.toString());
										if (!CountOnly)
											mPlayList.add(url);
										media_count++;
									}
								}
							}
						}
						else if ( isSupportMedia(sel.getPath()) ){
							url = new String("file://"+set.toString() +"/"+ files[i].toString());
							if(!CountOnly)
								mPlayList.add(url);
							media_count++;
						}
					}
					if ( bShuffleMode && !CountOnly )
						Collections.shuffle(mPlayList);
				}
			}
		}
		return media_count;
	}
	/**
	 * Sends a stop and moves the index, wrapping from the last track to 0. The new track is not
	 * started here; the resulting stop result is handled in onReceive, which plays mPlayList_idx
	 * while the state is PLAY, and pause is turned into play for that reason.
	 */
	public static void rawPlay_Next()
	{
		Intent message = null;
		message = new Intent("RawAudio.STOP");
		rawPlayApplication.getAppContext().sendBroadcast(message);

		if ( mRawPlayState == RAWPLAY_PAUSE )
			mRawPlayState = RAWPLAY_PLAY;
		mPlayList_idx++;
		if ( mPlayList_idx >= mPlayList.size() )
			mPlayList_idx = 0;
		Log.d(TAG,"rawPlay_Next mPlayList_idx:"+mPlayList_idx);
	}
	/**
	 * Mirror of rawPlay_Next. From index 0 it wraps to the last track.
	 */
	public static void rawPlay_Previous()
	{
		Intent message = null;
		message = new Intent("RawAudio.STOP");
		rawPlayApplication.getAppContext().sendBroadcast(message);

		if ( mRawPlayState == RAWPLAY_PAUSE )
			mRawPlayState = RAWPLAY_PLAY;
		mPlayList_idx--;
		if ( mPlayList_idx < 0 )
			mPlayList_idx = mPlayList.size()-1;
		Log.d(TAG,"rawPlay_Previous mPlayList_idx:"+mPlayList_idx);
	}
	/**
	 * Does nothing unless paused, so it cannot restart a stopped player.
	 */
	public static void rawPlay_Resume()
	{
		if ( mRawPlayState == RAWPLAY_PAUSE ){

			Log.d(TAG, "rawPlay_Play resume");
			Intent message = null;
			message = new Intent("RawAudio.PLAY");
			rawPlayApplication.getAppContext().sendBroadcast(message);
			mRawPlayState = RAWPLAY_PLAY;
		}
	}
	/**
	 * Plays the track at the current index without jump. It needs a non-null list and logs instead
	 * when the index has run past the end.
	 */
	public static void rawPlay_Play()
	{
		Log.d(TAG, "rawPlay_Play Play current song");
		if ( mPlayList.size() > 0 && mPlayList_idx < mPlayList.size() )
			rawPlay_Play(mPlayList_idx,false);
		else 
			Log.w(TAG, "rawPlay_Play Stop. "+
						"mPlayList_idx:"+mPlayList_idx);
	}
	/**
	 * Stores the index only while RawPlayActivity exists, so playDefaultList can later resume from
	 * it.
	 */
	private static void saveTrackNum(int track_num)
	{
	    RawPlayActivity activity = RawPlayActivity.getActivity();		
	    if ( activity != null ) {
	    	SharedPreferences RawPlaySettings = activity.getSharedPreferences("WFDD_PREFS", 0);
	    	RawPlaySettings.edit().putInt("track_num", track_num).commit();
	    }
	}
	/**
	 * Accepts indices 0..size-1 only. With jump it sends a stop, marks JUMP and sets the index, so
	 * the stop result starts the track. Without jump it starts the track directly.
	 */
	public static void rawPlay_Play(int trackNum, boolean jump)
	{
		Log.d(TAG, "rawPlay_Play trackNum:"+trackNum+" jump:"+jump);
		if ( mPlayList == null
			 || trackNum > mPlayList.size() - 1
			 || trackNum < 0 ){
			Log.d(TAG, "rawPlay_Play: Bad trackNum Input.");
		} else if ( jump ){
			rawPlay_Jump();
			mPlayList_idx = trackNum;
			saveTrackNum(mPlayList_idx);
		} else {
			mPlayList_idx = trackNum;
			saveTrackNum(mPlayList_idx);
			rawPlay_PlayUri( mPlayList.get(mPlayList_idx) );
		}
	}
	private static void rawPlay_PlayUri(String uri)
	{
		if ( uri.startsWith("file://")) {
			
			Log.d(TAG, "rawPlay_PlayUri uri:"+uri);

		    Intent serviceIntent = new Intent(rawPlayApplication.getAppContext(), RawAudioPlayBackService.class);
			serviceIntent.setAction("com.pelravia.SEND");
			serviceIntent.putExtra("file_url", uri);
			serviceIntent.putExtra("go_host", GBx_HOST);
			serviceIntent.putExtra("go_port", 44100);
			
			mCurrentPlayBackFn = uri;
 			serviceIntent.putExtra("file_length", (new File(uri.substring(7)).length()));  
 			
			rawPlayApplication.getAppContext().startService(serviceIntent);
			mRawPlayState = RAWPLAY_PLAY;
		} else
			Log.e(TAG, "rawPlay_PlayUri Unknow uri:"+uri);
	}
	public static void rawPlay_Stop()
	{
		rawPlay_Stop(true,false);
	}
	/**
	 * skip arms bSkipResult only when something was playing or paused, so the stop's own result
	 * does not advance the playlist. release selects a different stop broadcast for the service.
	 */
	public static void rawPlay_Stop(boolean skip,boolean release)
	{
		Log.d(TAG, "rawPlay_Stop "+
					"bSkip:"	+skip+
					" bRelease:"+release);
		
		Intent message = null;
		if ( release )
			message = new Intent("RawAudio.STOP_RELEASE");
		else 
			message = new Intent("RawAudio.STOP");
			
		rawPlayApplication.getAppContext().sendBroadcast(message);
		
		if ( mRawPlayState == RAWPLAY_PLAY 
			|| mRawPlayState == RAWPLAY_PAUSE ){
			bSkipResult = skip;
		}
		mRawPlayState = RAWPLAY_STOP;
		if ( mPlayNotificatActive == true ){
			cancelNotification();
		}
	}
	/**
	 * Like rawPlay_Stop but sends the teardown broadcast, and arms bSkipResult only from PLAY.
	 */
	public static void rawPlay_Teardown(boolean skip)
	{
		Log.d(TAG, "rawPlay_Teardown");

		Intent message = null;
		message = new Intent("RawAudio.TEARDOWN");

		rawPlayApplication.getAppContext().sendBroadcast(message);
		
		if ( mRawPlayState == RAWPLAY_PLAY ){
			bSkipResult = skip;
		}
		mRawPlayState = RAWPLAY_STOP;
		if ( mPlayNotificatActive == true ){
			cancelNotification();
		}
	}
	public static void rawPlay_Jump()
	{
		Intent message = null;
		message = new Intent("RawAudio.STOP");
		rawPlayApplication.getAppContext().sendBroadcast(message);
		mRawPlayState = RAWPLAY_JUMP;
	}
	public static void rawPlay_Pause()
	{
		Intent message = null;
		message = new Intent("RawAudio.PAUSE");
		rawPlayApplication.getAppContext().sendBroadcast(message);
		mRawPlayState = RAWPLAY_PAUSE;
	}
	/**
	 * Clamps to 0..99, so 100 becomes 99 and -5 becomes 0. The broadcast carries no extras; the
	 * value is only available through rawPlay_GetVolume.
	 */
	public static void rawPlay_SetVolume(int vol)
	{
		if ( vol >= 100 )
			vol = 99;
		if ( vol < 0 )
			vol = 0;
		Log.d(TAG, "rawPlay_SetVolume:"+vol);
		mPlayBackVolume = vol;
		Intent message = null;
		message = new Intent("RawAudio.VOL");
		rawPlayApplication.getAppContext().sendBroadcast(message);
	}
	public static int rawPlay_GetVolume()
	{
		return mPlayBackVolume;
	}
	public static boolean rawPlay_IsFirstSong()
	{
		if ( mPlayList != null && mPlayList_idx == 0 )
			return true;
		else
			return false;
	}
	/**
	 * Also true for an empty list, since index 0 is then at least size()-1, which is -1.
	 */
	public static boolean rawPlay_IsLastSong()
	{
		if ( mPlayList != null && mPlayList_idx >= mPlayList.size()-1 )
			return true;
		else
			return false;
	}
	/**
	 * Returns an empty string while not connected or during a replay. The position is shown
	 * 1-based, so index 2 of a 7-track list reads "Play 3 of 7".
	 */
	public static String rawPlay_GetPlayListInfo()
	{
		String info = null;
		if ( bReplay != true && mState == CONNECTED )
		{
			if ( mRawPlayState == RAWPLAY_INITIAL || mCurrentPlayBackFn == null ){
				info = new String("Please Choose media directory to play");
			} else {
				info = "Play "+(mPlayList_idx+1) +  " of "+mPlayList.size()+" - "
						+"Rate:"+RawAudioPlayBackService.getMediaSimpleRate()
						+" Channel:"+RawAudioPlayBackService.getMediaChannel()
						+" BitPerSample:"+RawAudioPlayBackService.getMediaBitPerSample();
			} 
		} else {
			info = new String("");
		}
			
		return info;
	}
	public static int rawPlay_GetPlayListIndex()
	{
		return mPlayList_idx;
	}

	public static String rawPlay_GetArtist()
	{
		return RawAudioPlayBackService.getMediaArtist();
	}
	public static String rawPlay_getPlayDuration()
	{
		// Milliseconds become whole seconds, then days:hh:mm:ss. For example, 3725000 ms is 3725
		// s, shown as "Time: 0:01:02:05".
		Long PlayDuration = RawAudioPlayBackService.getPlayDuration()/1000L;
	    return "Time: " +
	        	 (int) ((PlayDuration / 86400)) + ":" +
	             String.format("%02d",(int) (((PlayDuration % 86400) / 3600))) + ":" +
	             String.format("%02d",(int) ((PlayDuration % 3600) / 60)) + ":" +
	             String.format("%02d",(int) ((PlayDuration % 60))) ;
	}
	public static String rawPlay_GetMediaRateInfo()
	{
		String info = RawAudioPlayBackService.getMediaType();
		// Integer division by 100 then by 10.0 keeps one decimal: 44100 gives 441 and then
		// 44.1kHz, while 22050 gives 22.0kHz.
		info = info + "   " + ((RawAudioPlayBackService.getMediaSimpleRate()/100)/10.0F) + "kHz";
		
		String BitRate = RawAudioPlayBackService.getMediaBitRate();
		// Drops the last three characters of the bitrate string, so "320000" is shown as 320kbps.
		// Strings of three characters or fewer are left out.
		if ( BitRate != null && BitRate.length() > 3 ){
			info = info+"   "+BitRate.substring(0, BitRate.length()-3) + "kbps";
		}
		int BitPerSample = RawAudioPlayBackService.getMediaBitPerSample();
		if ( BitPerSample != 0 ){
			info = info+"   "+BitPerSample+"bits";
		}
		return info;
	}
	public static String rawPlay_GetMediaName()
	{
		String info ;

		if ( bReplay == true || mRawPlayState == RAWPLAY_INITIAL 
				|| mCurrentPlayBackFn == null ){
			info = new String("");
		} else {
			info = mCurrentPlayBackFn.substring(mCurrentPlayBackFn.lastIndexOf('/')+1,mCurrentPlayBackFn.length());
			info = info.substring(0, info.lastIndexOf("."));
		}
		return info;
	}
	public static List<String> rawPlay_GetPlayList()
	{
		return mPlayList;
	}
	
	/**
	 * With the connection UI open, the status goes out as a broadcast it listens for. Otherwise it
	 * becomes the ongoing notification, and startup_check is cleared while the machine runs.
	 */
	private static void updateNetworkStatus(String status,String deviceAddress)
	{
		ConnectionManagerActivity cm_act = ConnectionManagerActivity.getActivity();
		if ( cm_act != null ){
			Intent message = null;
			message = new Intent("com.pelravia.rawplay.ConnectionManagerActivity.StatusMessage");
		    message.putExtra(Intent.EXTRA_TEXT, status+" : "+deviceAddress);
		    rawPlayApplication.getAppContext().sendBroadcast(message);
		} else {
		    
			if ( getSMAlive() == true )
				ConnectionManagerActivity.startup_check = false;
			
			showNotification(ConnectionManagerActivity.class,status,deviceAddress);
		}
	}
	/**
	 * Runs only in SCANNING. The result arrives later through the listener and is stored in
	 * mStateResult, which the next SCANNING tick reads.
	 */
	private static void p2p_discovery()
	{
		Log.d(TAG, "p2p_discovery"+
					" mState:"+mState+
		  			" mStateResult:"+mStateResult
					);
		if ( mState != SCANNING ) {
			Log.d(TAG,"The mState != SCANNING , abort. ");
			return;
		}
        mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
           		mStateResult = RESULT_SUCCESS;
            	Log.d(TAG, "discoverPeers onSuccess");
            	updateNetworkStatus("WiFi P2P","Discovery");
            }

            @Override
            public void onFailure(int reasonCode) {
            	mStateResult = RESULT_FAILED;
            	Log.d(TAG, "discoverPeers onFailure reasonCode"+reasonCode);
            }
        });
	}
	/**
	 * Asynchronous. mStateResult stays UNDEF until the listener fires, so a CONNECTING tick that
	 * runs before then issues the connect again.
	 */
	private static void p2p_connect()
	{
	    Log.d(TAG, "p2p_connect ");
		if ( mP2pConfig != null )
		{
			mWifiP2pManager.connect(mChannel, mP2pConfig, new WifiP2pManager.ActionListener() {

			    @Override
			    public void onSuccess() {
			    	mStateResult = RESULT_SUCCESS;
			    	Log.d(TAG, "connect onSuccess.");
			    	updateNetworkStatus("WiFi P2P","Connect to P2P device:"+mP2pConfig.deviceAddress);
			    }

			    @Override
			    public void onFailure(int reason) {
			    	mStateResult = RESULT_FAILED;
			    	Log.d(TAG, "connect onFailure.");
			    }
			});
		}		
	}
	
	/**
	 * Skipped once connected. It first tries a hidden enableP2p method by reflection, turning
	 * station Wi-Fi off before calling it. If the method is missing or the call fails, it falls
	 * back to switching Wi-Fi on, which is enough for P2P on the older releases named in the log.
	 */
	private static void enableP2p()
	{
		if ( mState != CONNECTED  ){
			
			Log.d(TAG, "Enter enableP2p");

			try {
				Method enableP2p = mWifiP2pManager.getClass().getMethod("enableP2p",WifiP2pManager.Channel.class);
				try {					
					mWifiManager.setWifiEnabled(false);
					enableP2p.invoke(mWifiP2pManager,mChannel);
					return;
				} catch (IllegalArgumentException | IllegalAccessException |InvocationTargetException e) {
				} 
			} catch (NoSuchMethodException e) {
			}
			
			Log.d(TAG,"enableP2p Android 4.1 or 4.2 case");
			
			if ( mWifiManager.isWifiEnabled() == false ) {
				mWifiManager.setWifiEnabled(true);
				updateNetworkStatus("WiFi P2P","Enable WiFi/WiFi Direct");
				Log.d(TAG, "Turn wifi on.");
			} else {
				Log.e(TAG, "Wifi already On");
			}
			
		}
	}
	/**
	 * Removes any P2P group and drops the station association before trying the hidden disableP2p
	 * method. Reflection failures are ignored, because DISABLING then switches Wi-Fi off anyway.
	 */
	private static void disableP2p()
	{
		Log.d(TAG, "disableP2p");
        mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener(){

			@Override
			public void onSuccess() {
				Log.d(TAG, "removeGroup onSuccess.");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "removeGroup onFailure.");
			}});

        if ( mWifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.DISCONNECTED){
        	mWifiManager.disconnect();
        }
        
		try {
			Method disableP2p = mWifiP2pManager.getClass().getMethod("disableP2p",WifiP2pManager.Channel.class);
			try {					
					disableP2p.invoke(mWifiP2pManager,mChannel);
				} catch (IllegalArgumentException | IllegalAccessException |InvocationTargetException e) {
				} 
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * Adds a WPA2-PSK network for the quoted SSID with a fixed pre-shared key and a very low
	 * priority. It then enables it with disableOthers set, so the phone tries only this network.
	 * It returns false when the add or the enable fails.
	 */
	private static boolean connectSSID(String ssid)
	{
		
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + ssid + "\"";
		wc.priority = -100;
		wc.preSharedKey = "\"12345678\"";
		wc.status = WifiConfiguration.Status.ENABLED;
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);				
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		int netId = mWifiManager.addNetwork(wc);

		boolean rc;
		if (netId < 0) {
			Log.e(TAG,"addNetwork , netId < 0");
			rc = false;
		} else {
		    rc = mWifiManager.enableNetwork(netId, true);
		    if( rc == false ){
		    	Log.e(TAG,"enableNetwork. rc < 0");
		    	rc = false;
		    } else
		    	rc = true;
		}
	    return rc;
	}
	/**
	 * Forwards group details to the connection UI when it is open.
	 */
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		Log.d(TAG, "onGroupInfoAvailable");
		ConnectionManagerActivity cm_act = ConnectionManagerActivity.getActivity();
		if ( cm_act != null ){
			cm_act.onGroupInfoAvailable(group);
		}
	}
	/**
	 * Moves to CONNECTED once a group owner address is known, unless already connected or shutting
	 * down. It resets the tick count and refreshes firmware info first. Without the UI, playback
	 * resumes from preferences when the player was playing.
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {

		Log.d(TAG, "onConnectionInfoAvailable");
		mInfo = info;
		if ( mInfo.groupOwnerAddress != null
				&& mState != CONNECTED
				&& bForceExit == false ) 
		{
			ConnectionManagerActivity.startup_check = true;
			mSMThread.resetPeriodCount();
			refreshGBxFwInfo();
			setStateMachineState(CONNECTED);
			
			ConnectionManagerActivity cm_act = ConnectionManagerActivity.getActivity();
			Log.d(TAG, "onConnectionInfoAvailable"+
						" groupOwnerAddress:"+mInfo.groupOwnerAddress);
			Log.d(TAG, "onConnectionInfoAvailable activity:"+cm_act);
			
			if(cm_act != null)
				cm_act.onConnectionInfoAvailable(info);
			else 
			{
				Log.e(TAG, "onConnectionInfoAvailable activity==null");
				if ( mRawPlayState == RAWPLAY_PLAY )
					playDefaultList();
			}
		}
	}
	/**
	 * Ignored once connected or when the list is empty. On a replay, the config is rebuilt for the
	 * remembered address if that peer is available. With the UI open the UI chooses the peer;
	 * otherwise the preference auto-connect runs during scanning.
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		if ( mState != CONNECTED ) {
			Log.d(TAG, "onPeersAvailable"+
						" mRawPlayState:"+mRawPlayState+
						" bReplay:"+bReplay+
						" mState:"+mState+
						" peers:"+peers.getDeviceList().size());
			if ( peers.getDeviceList().size() == 0 )
				return;
			WifiP2pDevice dev;
			ConnectionManagerActivity activity = ConnectionManagerActivity.getActivity();
			if ( bReplay == true && GB_DeviceAddress != null )
			{
				Collection<WifiP2pDevice> c = peers.getDeviceList();
				Iterator<WifiP2pDevice> iterator = c.iterator();
				while ( iterator.hasNext() ) 
				{
					dev = iterator.next();
					if( dev.deviceAddress.equals(GB_DeviceAddress) && dev.status == WifiP2pDevice.AVAILABLE ) 
					{	
						Log.d(TAG, "Re-Generate mConfig for Connection");
						mP2pConfig = new WifiP2pConfig();
						mP2pConfig.deviceAddress = GB_DeviceAddress;
						mP2pConfig.wps.setup = WPS_PIN_METHOD;
					}
				}
			}
			if ( activity != null ){
				activity.onPeersAvailable(peers.getDeviceList());
			} else {
				Log.d(TAG, "onPeersAvailable , but CM activity == null");
				if ( mState == SCANNING )
					connectDefaultGBx(peers);
			}
		}
	}

    /**
     * Passes this phone's own P2P device details to the UI when it is open.
     */
    public void onThisDeviceInfoAvailable(WifiP2pDevice dev)
    {
    	Log.d(TAG, "onThisDeviceInfoAvailable");

    	ConnectionManagerActivity activity = ConnectionManagerActivity.getActivity();
    	if ( activity != null )
    		activity.updateThisDevice(dev);
    }

	/**
	 * A lost framework channel is handled as a link loss, so the machine tears down through
	 * DISCONNECTED.
	 */
	@Override
	public void onChannelDisconnected() 
	{
		Log.d(TAG, "onChannelDisconnected");
		
		setStateMachineState(DISCONNECTED);
		
		ConnectionManagerActivity cm_act = ConnectionManagerActivity.getActivity();
		if ( cm_act != null ) {
			cm_act.onChannelDisconnected();
		}
	}

	/**
	 * Running means a thread object exists and its Thread has not finished.
	 */
	public static boolean getSMAlive()
	{
		if ( mSMThread == null )
			return false;
		else
			return mSMThread.getThreadAlive();
	}
	/**
	 * Posts under id 0, which cancelNotification leaves alone, so the stop reason stays visible
	 * after shutdown.
	 */
	static void sendStopNotification(String title, String reason){
		if ( mNotificationManager != null ){
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(rawPlayApplication.getAppContext())
			        .setSmallIcon(android.R.drawable.ic_dialog_info)
			        .setContentTitle(title)
			        .setContentText(reason);
			
			mNotificationManager.notify(0, mBuilder.build());
		}
	}
	/**
	 * Owns the polling loop. The constructor starts its thread immediately, so creating the object
	 * is enough to run the machine.
	 */
	static class StateMachineThread 
			implements Runnable 
	{
		Thread thread;
		int period_count;
		int period_delay;
		/**
		 * Tick budget checked by SCANNING and CONNECTING. ENABLED and CONNECTING overwrite this
		 * unlimited default.
		 */
		int period_CountMax = Integer.MAX_VALUE;
	
		int reset_count = 0;
		/**
		 * Thread-side exit request, separate from the static bForceExit. It is set by
		 * setStateMachineExit or a timeout, and is acted on only when the loop reaches DISABLED.
		 */
		boolean forceExit = false;
		/**
		 * Wi-Fi on/off and SSID found at thread start, restored after the loop ends.
		 */
		boolean OriginWifiState = false;
		String OriginSsid = null;
		
		StateMachineThread(){
			thread = new Thread(this,"StateMachineThread");
			thread.start();
		}
		boolean getThreadAlive()
		{
			return thread.isAlive();
		}
		void setPeriodCountMax(int maxCount)
		{
			period_CountMax = maxCount;
		}
		void setPeriodDelay(int delay)
		{
			period_delay = delay;
		}
		void resetPeriodCount()
		{
			period_count = 0;
		}
		/**
		 * Forgets every saved network whose SSID contains the fixed prefix, so old host links
		 * cannot be rejoined automatically.
		 */
		void clear_all_gbx_link_config()
		{
			List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
			
			if ( configs != null && configs.size() > 0 ) {
				for( WifiConfiguration config : configs ){
					if ( config.SSID.contains("DIRECT-PROS")){
						mWifiManager.removeNetwork(config.networkId);
						Log.e(TAG,"remove net id:"+config.networkId+" SSID:"+config.SSID);
					}
				}
				mWifiManager.saveConfiguration();
			}
		}
		/**
		 * The interrupt only wakes the current sleep. The loop still walks through DISABLING to
		 * DISABLED before it ends, where forceExit makes it exit.
		 */
		void setStateMachineExit()
		{
			Log.e(TAG, "setStateMachineExit");
			forceExit = true;
			thread.interrupt();
		}
		/**
		 * Sets up the start conditions and locks, then runs one state handler per tick until a
		 * DISABLED tick decides to exit. The exit path turns Wi-Fi off, releases the locks, stops
		 * the service, finishes the activities and restores the original Wi-Fi.
		 */
		@Override
		@SuppressLint("Wakelock") public void run(){

			boolean threadFinish = false;
			int servProgessCount = 0;
			int servIdleCount = 0;
			int playerStopCount = 0;
			
			Log.d(TAG, "SMThread Start");
			
			checkStaticMember();
			
			// Wi-Fi already on at start counts as a reset cycle, so the first DISABLED tick loops
			// back instead of ending.
			if ( mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ){
				bResetPeriod = true;
			}
			bReplay = false;
			period_count = 0;
			mSmartConfUpdateCount = 0;
			
			mIdleTimeMillis = System.currentTimeMillis();
			
			OriginWifiState = mWifiManager.isWifiEnabled();
	        ConnectivityManager connManager = (ConnectivityManager) rawPlayApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if ( mWifi.isConnected() ){
	        	OriginSsid = mWifiManager.getConnectionInfo().getSSID();
	        }
	        
			RawAudioPlayBackService.initPlaybackTime();

			// Created only when no earlier run left a lock behind; the loop's exit releases it and
			// sets it back to null.
			if ( mWakeLock == null ){
				PowerManager pm = (PowerManager)rawPlayApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "Monitor");
			    mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Monitor");
			    mWifiLock.acquire();
			    if( mWakeLock != null && !mWakeLock.isHeld() ) {
			    	mWakeLock.acquire();
			    }
			}
			
			
			// Each pass handles mState once, then increments period_count and sleeps for
			// period_delay. The delay persists until a handler changes it, and the count is zeroed
			// only by handlers or resetPeriodCount.
			while ( threadFinish == false ){
				
				Log.d(TAG, "mState:"+mState+
						   " mRawPlayState:"+mRawPlayState+
						   " period_count:"+period_count+				
						   " bReplay:"+bReplay+
						   " mPowerConnected:"+mPowerConnected
						   );
				
				switch ( mState ) {
				case INITIAL:
					{
						mP2pConfig = null;
						servIdleCount = 0;
						period_count = 0;
						playerStopCount = 0;
						mStateResult = RESULT_UNDEF;
						Log.d(TAG,
							"INITIAL"+
							" mWifiP2pState:"+mWifiP2pState+
							" mWifiState:"+mWifiState+
							" mWifiApState:"+mWifiApState+
							" getWifiState():"+mWifiManager.getWifiState()
							);
						// Wi-Fi found on is switched off first while the state stays INITIAL. Each
						// later tick repeats the check every two seconds, and enabling starts only
						// once Wi-Fi reads as not enabled.
						if ( Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH 
								&& Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH
								&& mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
							bResetPeriod = true; // found already enable
							if ( mWifiManager.isWifiEnabled() )
								updateNetworkStatus("WiFi/WiFi P2P","Reset WiFi/WiFi Direct");
							period_delay = 2000;
							mWifiManager.setWifiEnabled(false);
							break;
						}
						setStateMachineState(ENABLING);
						if ( bWifiDirectMode )
							enableP2p();
						else
						{
							mWifiManager.setWifiEnabled(true);
							updateNetworkStatus("WiFi","Enable WiFi");
							if ( mSta0Ssid != null )
								updateMRSmartConfig = true;
						}
						// Counts enable attempts; the count is not otherwise read.
						reset_count++;
						period_delay = 2000;
					}
					break;
				// Polls once a second. period_count starts near 1 after INITIAL, so about ten
				// seconds without Wi-Fi coming on triggers a full reset cycle.
				case ENABLING:
					period_delay = 1000;
					if ( mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
						setStateMachineState(ENABLED);
					} else {
						if ( period_count > 10 ){
							bResetPeriod = true;
							setStateMachineState(DISABLING);
						}
					}
					break;
				// Disables every saved network and disconnects, so the phone cannot join some
				// other network while looking for the host. The scan budget is then 60 one-second
				// ticks in P2P mode or 30 in legacy mode.
				case ENABLED:
					{
					List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
					if ( configs != null && configs.size() > 0 ) {
						for( WifiConfiguration config : configs ){
							mWifiManager.disableNetwork(config.networkId);
						}
					}
					mWifiManager.disconnect();
					Log.d(TAG, "Disable All network and disconnect");
					setStateMachineState(SCANNING);
					mStartScanTimeMillis = System.currentTimeMillis();
					period_count = 0;
					period_delay = 1000;
					if ( bWifiDirectMode ) 
						period_CountMax = 60;
					else
						period_CountMax = 30;
					bResetPeriod = false;
					}
					break;
				case SCANNING:
					{
						// When a round's budget runs out, scanning starts a new round. Only when
						// the total since mStartScanTimeMillis passes IDLE_TIMEOUT does it post a
						// stop notice and shut the machine down.
						if( period_count > period_CountMax ) {
							period_count = 0;
							Log.w(TAG,"period_count > period_CountMax , reset period_count. scan again ");
							if ( mStartScanTimeMillis != 0
									&& System.currentTimeMillis()-mStartScanTimeMillis > IDLE_TIMEOUT ) {
								Log.e(TAG, "SCAN_TIMEOUT > 5 min");
								sendStopNotification("App Stopped","Reason: scan timeout for 5 mins");
								mIdleTimeMillis = 0;
								forceExit = true;
								setStateMachineState(DISABLING);
							}
						} else if ( bWifiDirectMode ){
							// Discovery is issued on ticks 1 and 5 of each round. Once a discovery
							// has succeeded and a peer config exists, the machine moves on to
							// CONNECTING.
							if ( period_count == 1 || period_count == 5)
								p2p_discovery();
							if ( mStateResult == RESULT_SUCCESS ){
								if ( mP2pConfig != null )
									setStateMachineState(CONNECTING);
							}
						} else if ( period_count == 1 || period_count == 10){
							mWifiManager.startScan();
						}
					}
					break;
				case CONNECTING:
					// Three-second ticks with a limit of 20 allow about a minute before the
					// connect times out.
					period_delay = 3000;
					period_CountMax = 20;
					if ( bWifiDirectMode ){
						if ( mStateResult == RESULT_UNDEF ){
							p2p_connect();
						} else if ( mStateResult == RESULT_FAILED ){
							bResetPeriod = true;
							setStateMachineState(DISABLING);
							Log.d(TAG,"p2p_connect failed , restart.");
						}
					} else {
						// Earlier saved entries for the same SSID are removed before adding a
						// fresh one, and success is recorded so the network is added only once per
						// attempt. The CONNECTED move itself comes from
						// NETWORK_STATE_CHANGED_ACTION.
						if ( mStateResult != RESULT_SUCCESS && mWifiSsid != null ){
	
							List<WifiConfiguration> nets = mWifiManager.getConfiguredNetworks();
							if ( nets!=null && nets.size() > 0 ){
								for( WifiConfiguration config : nets ){
									if ( config.SSID.contains(mWifiSsid)){
										Log.e(TAG,"remove previous network id["+config.networkId+"] ssid:"+config.SSID);
										mWifiManager.removeNetwork(config.networkId);
									}
								}
							}
							
							if ( connectSSID(mWifiSsid) ) {
								mStateResult = RESULT_SUCCESS;
							} else {
								Log.e(TAG,"AddNetwork failed");
								bResetPeriod = true;
								setStateMachineState(DISABLING);
							}
							updateNetworkStatus("WiFi","Connect to "+mWifiSsid);
						} 
					}
					if ( period_count > period_CountMax ){
						if ( bWifiDirectMode ) 
							updateNetworkStatus("WiFi P2P","Connecting Tiemout");
						else	
							updateNetworkStatus("WiFi","Connecting Tiemout");
						
						bResetPeriod = true;
						setStateMachineState(DISABLING);
						period_delay = 2000;
					}
					break;
				// These states only wait: a disconnect event, a firmware callback or another
				// action has to move the machine out.
				case DISCONNECTING:
				case FIRMWARE_UPLOAD:
				case FIRMWARE_UPGRADE:
					break;
				case CONNECTED:
					period_delay = 1000;
					// Zeroed so that the idle timeout in DISABLING measures only time spent
					// disconnected.
					mIdleTimeMillis = 0;
					
					// Push the smart config while the device link is not up
					if ( mFwInfo != null 
						 && updateMRSmartConfig == true
						 && mFwInfo.getLinkState() != GBxFirmwareInfo.CONN_STATE_CONNECTED 
						 && mSta0Ssid != null ){
						sendSmartConfig();
						updateMRSmartConfig = false;
					}
					// Replays the current track once the link is back, clearing the flag so it
					// fires only once.
					if ( bReplay == true && mPlayList != null && mRawPlayState == RAWPLAY_PLAY ) {
						rawPlay_Play();
						bReplay = false;
						Log.w(TAG,"Replay after disconnect.");
					}
					// Stall check: the service's progress counter has not moved since the previous
					// one-second tick, while the player should be playing, the service is not
					// final and not asleep. More than 5 such ticks sets mServIdle; more than 18
					// forces a reconnect with replay.
					if ( servProgessCount == RawAudioPlayBackService.getProgessCount()
							&& mRawPlayState == RAWPLAY_PLAY
							&& RawAudioPlayBackService.getServiceState() != RawAudioPlayBackService.STATE_FINAL
							&& !RawAudioPlayBackService.isServiceSleep() ){
						if ( ++servIdleCount > 5 ) {
							mServIdle = true;
							Log.w(TAG,"service may have problem. servIdleCount:"+servIdleCount
										+" ["+RawAudioPlayBackService.getProgessCount()+
										":"+RawAudioPlayBackService.getProgessLocation()
										+ "]");
						}
						if ( servIdleCount > 18 ){
							Log.d(TAG,"Reset service and connection");
							bReplay = true;
							setStateMachineState(DISCONNECTED);
						}
					} else {
						servIdleCount = 0;
						mServIdle = false;
					}
					servProgessCount = RawAudioPlayBackService.getProgessCount();
					
					// A stopped or paused player counts one per second, except while a phone call
					// is active. More than 300 ticks, about five minutes, ends the session. The
					// count resets only once playback resumes.
					if ( mRawPlayState == RAWPLAY_STOP 
							|| mRawPlayState == RAWPLAY_PAUSE ){
						if ( mOnPhoneActive == false ){
							playerStopCount++;
						}
						if ( playerStopCount > 300 ) {
							Log.e(TAG, "Player Stop or Pause > 5 min");
							forceExit = true;
							sendStopNotification("RAW PLAY Stopped","Reason: Idle for 5 mins");
							setStateMachineState(DISCONNECTED);
						}
					} 
					if ( (mRawPlayState == RAWPLAY_PLAY) && (playerStopCount != 0) ){
						playerStopCount = 0;
					}
					break;
				// Clears the playing notification, starts the disconnected-idle clock and always
				// continues into DISABLING.
				case DISCONNECTED:
					Log.e(TAG,"Network Disconnect.");
					
					if ( mPlayNotificatActive == true ){
						cancelNotification();
					}

					mIdleTimeMillis = System.currentTimeMillis();
					period_delay = 2000;
					setStateMachineState(DISABLING);
					break;
				// Teardown runs in steps keyed off period_count, which most callers zero with
				// resetPeriodCount before asking for DISABLING. Tick 0 forgets the saved host
				// networks. From tick 1 on, the link is dropped. From tick 2 on, Wi-Fi is switched
				// off and a running playback service is stopped.
				case DISABLING:
				{
					period_delay = 1500;
					
					RawPlayActivity rawplay_act = RawPlayActivity.getActivity();
					NetRadioActivity netradio_act = NetRadioActivity.getActivity();
					// A foreground player screen is finished and the connection screen is opened,
					// unless the session is being forced to exit.
					if ( rawplay_act != null && 
						RawPlayActivity.mOnPause == false && 
						forceExit == false ) {
						Log.e(TAG,	"WiFi DISCONNECTED , RawPlay Activity"+
									" still active , disable that and start CM.");
						rawplay_act.finish();
						Intent activityIntent = new Intent(rawPlayApplication.getAppContext(), ConnectionManagerActivity.class);
    					ConnectionManagerActivity.startup_check = false;
						activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						rawPlayApplication.getAppContext().startActivity(activityIntent);
					} else if ( netradio_act != null ){
						Log.e(TAG,	"WiFi DISCONNECTED , NetRadioActivity"+
									" Activity still active , disable that and start CM.");
						if ( !netradio_act.getBackKeyState() )
							sendStopNotification("Internet Radio Stopped","Internet Radio: Disconnect or Idle timeout.");
					}
					if ( period_count == 0 ){
						clear_all_gbx_link_config();
					} else if ( period_count >= 1 ){
						if ( bWifiDirectMode )
							disableP2p();
						mWifiManager.disconnect();
						Log.d(TAG, "disconnect");
					} 
					
					if ( period_count >= 2 ){
						mWifiManager.setWifiEnabled(false);
						Log.d(TAG, "disable wifi");
						if (RawAudioPlayBackService.getServiceState() != RawAudioPlayBackService.STATE_UNDEF ) {
							Log.d(TAG, "stopService RawAudioPlayBackService");
							rawPlayApplication.getAppContext().stopService(new Intent(rawPlayApplication.getAppContext(), RawAudioPlayBackService.class));
						}
					} 
					// More than IDLE_TIMEOUT spent disconnected turns this teardown into a final
					// exit.
					if ( mIdleTimeMillis != 0
							&& System.currentTimeMillis()-mIdleTimeMillis > IDLE_TIMEOUT ) {
						Log.e(TAG, "DISCONNECT_IDLE_TIMEOUT > 5 min");
						forceExit = true;
						sendStopNotification("RAW PLAY Stopped","Reason: disconnect for 5 mins");
					}
					// Moves on once Wi-Fi reads as off, whichever step turned it off.
					if ( mWifiManager.isWifiEnabled() == false ){
						setStateMachineState(DISABLED);
					}
				}
					break;
				case DISABLED:
					// Either exit flag ends the loop. Otherwise a reset, a pending replay or a
					// player that was playing restarts from INITIAL, and with none of these the
					// thread finishes.
					if ( forceExit ) {
						Log.e(TAG, "forceExit == true");
						threadFinish = true;
						bForceExit = false;
					} else if ( bResetPeriod == true || bReplay == true || mRawPlayState == RAWPLAY_PLAY ) {
						setStateMachineState(INITIAL);
					} else {
						Log.d(TAG,	"bResetPeriod:"+bResetPeriod+
									" bReplay:"+bReplay+
									" mRawPlayState:"+mRawPlayState);
						
						threadFinish = true;
						bForceExit = false;
					} 
					// Zero delay so the next state is handled at once.
					period_delay = 0;
					break;
				default:
					Log.w(TAG, "Unspect SM state:"+mState);
					break;
				}
				
				period_count++;

				// An interrupt only cuts this sleep short; the loop continues with the current
				// state.
				try {
					Thread.sleep(period_delay);
				} catch (InterruptedException e) {
					Log.d(TAG, "Child interrupted.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Wi-Fi that is still on when the loop ends is switched off here, so the original
			// state can be restored cleanly below.
			if ( mWifiManager.isWifiEnabled() ){
				Log.w(TAG, "Exit Loop , Wifi still turn-On. mState:"+mState);
				if ( bWifiDirectMode )
					disableP2p();
				mWifiManager.disconnect();
				mWifiManager.setWifiEnabled(false);
			}
			if ( mPlayNotificatActive == true ){
				cancelNotification();
			}
			if ( mWifiLock != null && mWifiLock.isHeld() ) {
				mWifiLock.release();
			}
			mWifiLock = null;

			if ( RawAudioPlayBackService.getServiceState() != RawAudioPlayBackService.STATE_UNDEF ){
				Log.d(TAG, "Stop Service");
				rawPlayApplication.getAppContext().stopService(new Intent(rawPlayApplication.getAppContext(), RawAudioPlayBackService.class));
			}
			if ( mWakeLock != null  && mWakeLock.isHeld() ){
				mWakeLock.release();
			}						
			mWakeLock = null;
			
			Log.d(TAG, "SMThread Finish");
			ConnectionManagerActivity.startup_check = true;
			RawPlayActivity rawplay_act = RawPlayActivity.getActivity();
			ConnectionManagerActivity cm_act = ConnectionManagerActivity.getActivity();
			NetRadioActivity netradio_act = NetRadioActivity.getActivity();
			if ( rawplay_act != null ){
				rawplay_act.finish();
			}
			if ( cm_act != null ){
				cm_act.finish();
			}
			if ( netradio_act != null ){
				netradio_act.finish();
			}
			// Clears the per-run state. The smart-config SSID and firmware info do not carry over,
			// and the next start begins from an initial player.
			mRawPlayState = RAWPLAY_INITIAL;
			mSMThread = null;
			mFwInfo = null;
			mSta0Ssid = null;
			// Wi-Fi is switched back on only if it was on when the thread started. Saved networks
			// whose SSID appears within the SSID recorded at start are then re-enabled.
			if ( OriginWifiState ){
				if ( mWifiManager != null ){
					Log.d(TAG, "Restore Wifi to turn.");
					mWifiManager.setWifiEnabled(true);
					List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
					if ( configs != null && configs.size() > 0 ) {
						for( WifiConfiguration config : configs ){
							if (OriginSsid!=null && OriginSsid.contains(config.SSID) ) {
								mWifiManager.enableNetwork(config.networkId, true);
							}
						}
					}
				}
			}
			Log.d(TAG, "All Down.");
		}
	}
}
