/*
 * Drives a local audio player screen: it mirrors the playback state held by Monitor into buttons,
 * a playlist view, a progress bar and a volume rating, and it forwards user actions back to
 * Monitor. Status, progress and result broadcasts from the playback side arrive through mReceiver,
 * which is registered in onResume and unregistered in onPause; each one refreshes the screen
 * through updateStatus, updatePlayList and updateNextPrevShuffleButton. The bStopUpdateUI flag is
 * shared by all handlers: most actions set it to lock the controls, and setProgress clears it once
 * playback has clearly resumed. Shuffle, repeat and the media folder persist in SharedPreferences
 * under PREFS_NAME. If the Monitor state machine is not connected, onCreate and onResume hand off
 * to ConnectionManagerActivity and finish.
 */
package com.pelravia.rawplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class RawPlayActivity extends Activity {
	public static final String TAG = "RawPlay" ;
	public static final String MEDIR_PATH = "media_path";
	public static final String PREFS_NAME="WFDD_PREFS";
	public static final String SHUFFLE_MODE = "shuffle";
	public static final String REPEAT_MODE = "repeat";
	public static final String TRACK_NUM = "track_num";
	/**
	 * Static, so other classes can read it; onResume sets it true, and onPause sets it false
	 * unless the exit came from the back-key dialog.
	 */
	public static  boolean isInFront = true;
	/**
	 * Full entry paths as returned by Monitor.rawPlay_GetPlayList; wPlayList holds the display
	 * rows at the same indices, so both lists must be rebuilt together in updatePlayList.
	 */
	private static List<String> mPlayList = null;
	private static List<String> wPlayList = null;
	
	/**
	 * Set in onCreate only on the connected path and cleared in onDestroy; the receiver checks it
	 * through getActivity before acting on STATUS and RESULT broadcasts.
	 */
	static RawPlayActivity ref = null;
	/**
	 * While true, updateNextPrevShuffleButton does nothing and the playlist adapter is built
	 * without animation.
	 */
	public static boolean mOnPause = false;
	
	/**
	 * Number of playable entries returned by the last rawPlay_AddDir; zero keeps the play button
	 * from restarting playback and shows the "no media" toast instead.
	 */
	private static int mMediaCount = 0;
	protected AdView adView;
	private AudioManager audio;
	private MenuItem mMenuFolder = null;
	private MenuItem mMenuMode = null;
	
	
	/**
	 * Wall-clock milliseconds of the last user seek; 0 means no seek is pending, and a CONNECTING
	 * status resets it to 0.
	 */
	private long seek_time = 0;
	private SeekBar mProgressSeekBar= null;
	private RatingBar mVolSeekBar= null;	
	/**
	 * Stays -1 until updatePlayList or a list tap sets it; the track label shows it plus one, so
	 * -1 shows as track 0.
	 */
	private int mPlayListIndex = -1;
	/**
	 * Asks the next unlocked updateStatus call to rebuild the whole playlist instead of only
	 * comparing the current index.
	 */
	private boolean updateList = false;
	private boolean bShuffle,bRepeat;
	
	private String mPlayBackPath;
	SharedPreferences mSettings =null;
	private boolean mAudioOnPause = false;
	/**
	 * Starts true, so the controls stay locked until setProgress sees playback running.
	 */
	private boolean bStopUpdateUI = true;
	
	/**
	 * Set by the back-key confirmation and by onBackPressed; onPause then cancels the notification
	 * instead of posting one.
	 */
	public boolean mBackPressExit = false;	
	
	private ProgressDialog pd = null;	

	/**
	 * Set when playback reaches the stopped or final state; the next uncheck of the play toggle
	 * consumes the flag instead of calling rawPlay_Pause.
	 */
	private boolean isStopPlay = false;
	/**
	 * When set, checking the play toggle restarts from track 0 instead of resuming.
	 */
	private boolean isFinalPlay = false;
	static RawPlayActivity getActivity() {
		return ref;
	}
	/**
	 * Advances in Monitor first so the playlist highlight and labels read the new index, then
	 * locks the controls until progress arrives again.
	 */
	private void play_next() {
		Monitor.rawPlay_Next();
		updatePlayListStatus();
		updateStatus();
		bStopUpdateUI = true;
		updateNextPrevShuffleButton(false);
	}
	/**
	 * Builds a dialog with a single OK button whose handler is empty; the AlertDialog button
	 * dismisses the dialog on click by itself.
	 */
	private AlertDialog getAlertDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(title); 
		builder.setMessage(msg);
		
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();
		return alert; 
	}
	
	/**
	 * Must run after setContentView and after mProgressSeekBar is assigned, because it
	 * dereferences mProgressSeekBar directly when attaching the seek listener.
	 */
	private void setupAllListener() {
		ImageButton nextButton= (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			

			public void onClick(View v) {				
				play_next();
			}
		});

		ToggleButton play_butt_onoff =  (ToggleButton) findViewById(R.id.play);
		play_butt_onoff.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.e(TAG, " rawPlay_Play play button onCheckedChanged call, isChecked: "+isChecked);
				// Three cases: unchecking while stopped restarts from track 0; unchecking in
				// NETRADIO resumes the saved TRACK_NUM (for example 4 starts track 4); any other
				// change is a pause or resume.
				if ((Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP) && (isChecked == false)) {
					Log.d(TAG, " Monitor.RAWPLAY_STOP , play again.");
					bStopUpdateUI = true;
					Monitor.rawPlay_Play(0, false);
					updateNextPrevShuffleButton(false);
					updatePlayList();
				} else if ((Monitor.rawPlay_GetState() == Monitor.RAWPLAY_NETRADIO) && (isChecked == false)) {
					Log.d(TAG, "Monitor.RAWPLAY_NETRADIO.");
					if (mSettings!=null) 
						Monitor.rawPlay_Play(mSettings.getInt(TRACK_NUM, 0), false);
					else
						Monitor.rawPlay_Play(0, false);
					
					
					bStopUpdateUI = true;	
					updateNextPrevShuffleButton(false);
					updatePlayList();
				} else {
					// Checked means playing, so the pause flag is the inverse of the toggle state.
					mAudioOnPause = (isChecked)?false:true;
					if (isChecked){
						// After the last track has finished, checking play restarts the list from
						// track 0 when media exist; otherwise a toast is shown and the flag stays
						// set.
						if(isFinalPlay){
							if (mMediaCount>0){ 
								Log.e(TAG, "rawPlay_Play Monitor.RAWPLAY_INITIAL or Monitor.RAWPLAY_STOP , play again.");
								Monitor.rawPlay_Play(0, false);
								isFinalPlay = false;
								}
							 else
								Toast.makeText(ref, "No any acceptable media", Toast.LENGTH_SHORT).show();							 
						} else
							Monitor.rawPlay_Resume();
						
						updateNextPrevShuffleButton(false);
						updatePlayList();						
						
					} else {
						// A toggle flip caused by reaching the stop state is absorbed here, so
						// Monitor is not asked to pause something already stopped.
						if(isStopPlay ==false) 
							Monitor.rawPlay_Pause();
						else
							isStopPlay = false;
						
						updateNextPrevShuffleButton(false);
						updatePlayList();	
					}
				}
			}
			});

		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {			
				Monitor.rawPlay_Previous();
				updateStatus();
				updatePlayListStatus();
				bStopUpdateUI = true;
				updateNextPrevShuffleButton(false);
			}
		});
		
		ToggleButton shuffleButton = (ToggleButton) findViewById(R.id.shuffle);
		shuffleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only an off-to-on change counts; turning shuffle off just records bShuffle,
				// which onPause saves, without calling Monitor.
				boolean needSuffle=false;
				if (bShuffle==false && isChecked) 
					needSuffle = true;
				bShuffle = isChecked;
				// The change is ignored while not actively playing or while the controls are
				// locked, although bShuffle has already been updated above.
				if ((Monitor.rawPlay_GetState() != Monitor.RAWPLAY_PLAY) ||
					(bStopUpdateUI)||
					(!needSuffle) ){
					
				} else {					
					if (needSuffle){
						Log.d(TAG, "onCheckedChanged call rawPlay_SetShuffle:"+bShuffle);
						Monitor.rawPlay_SetShuffle(bShuffle);
					}
		            updateList= true;
		           // Replays the current index with the second argument true, then toasts the part
		           // of the path after the last slash, for example "/sdcard/Music/a.mp3" gives
		           // "Play - a.mp3".
		           if (bShuffle && (mPlayListIndex>=0) ) {
		        	   Monitor.rawPlay_Play(mPlayListIndex, true);
		        	   bStopUpdateUI= true;
		        	   updatePlayListStatus();
		        	   updateStatus();					
		        	   updateNextPrevShuffleButton(false);
						
		        	   Context context = getApplicationContext();
		        	   CharSequence text = "Play - "+mPlayList.get(mPlayListIndex).substring(mPlayList.get(mPlayListIndex).lastIndexOf("/")+1);
		        	   int duration = Toast.LENGTH_SHORT;
		        	   
		        	   Toast toast = Toast.makeText(context, text, duration);
		        	   toast.show();
		           }
				}
				
			}
		});
		
		ToggleButton repeatButton = (ToggleButton) findViewById(R.id.repeat);
		repeatButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Repeat is always forwarded to Monitor; turning it on while stopped also restarts
				// the list from track 0.
				bRepeat = isChecked;
				Monitor.rawPlay_SetRepeat(bRepeat);
				
				if (bRepeat) {
					if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP) {
						bStopUpdateUI = true;
						Monitor.rawPlay_Play(0, false);
					}
				}
				updateNextPrevShuffleButton(false);
			}
		});
		
		ListView listView  = (ListView)findViewById(R.id.PlayList);
		listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            	Log.d(TAG, "PlayList onItemClick position:"+position+" bStopUpdateUI:"+bStopUpdateUI+" state:"+Monitor.rawPlay_GetState());
            	// When not actively playing or while locked, only the STOP and NETRADIO states
            	// start the tapped track; in any other state, including PLAY while locked, the tap
            	// is ignored.
            	if (  (Monitor.rawPlay_GetState() != Monitor.RAWPLAY_PLAY) ||
            		  (bStopUpdateUI)) {
            		if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP){
	            		mPlayListIndex = position;
	            		Monitor.rawPlay_Play(mPlayListIndex, false);
	            		updatePlayListStatus();
	            		updateStatus();
	            		bStopUpdateUI = true;
	            		updateNextPrevShuffleButton(false);
            		} else
            			if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_NETRADIO){
		                    mPlayListIndex = position;
		                    Monitor.rawPlay_Play(mPlayListIndex, false);
		                    updatePlayListStatus();
		                    updateStatus();
		                    bStopUpdateUI = true;
		                    updateNextPrevShuffleButton(false);
            			}
            	} else {
            		// Unlocked active playback switches straight to the tapped track, using the
            		// same second argument as the shuffle path, and toasts its file name.
            		mPlayListIndex = position;
            		Monitor.rawPlay_Play(mPlayListIndex, true);
            		updatePlayListStatus();
            		updateStatus();            		
            		bStopUpdateUI = true; 
            		updateNextPrevShuffleButton(false);
            		
		            Context context = getApplicationContext();
		            CharSequence text = "Play - "+mPlayList.get(mPlayListIndex).substring(mPlayList.get(mPlayListIndex).lastIndexOf("/")+1);
		            int duration = Toast.LENGTH_SHORT;
		            
		            Toast toast = Toast.makeText(context, text, duration);
		            toast.show();
            	}
            		
            }   
		});
		
				
		// val tracks the last reported position, so the release handler acts on where the thumb
		// ended, in the bar's percentage range.
		mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		
			    int val;

			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			      val = progress;
			    }
			    public void onStartTrackingTouch(SeekBar seekBar) {
			    	val = seekBar.getProgress();			     
			    }
			    public void onStopTrackingTouch(SeekBar seekBar) {
			    	// A release at 98 or above skips to the next track rather than seeking near
			    	// the end; otherwise, for example at 40, it broadcasts RawAudio.SEEK with text
			    	// "40".
			    	if (val >=98) {
			    		play_next();
			    	} else {
			    		
			    		bStopUpdateUI = true;
						updateNextPrevShuffleButton(false);
				    	// Recording the seek time makes setProgress keep the controls locked for
				    	// SEEK_DEBOUND milliseconds after this seek.
				    	seek_time = System.currentTimeMillis();
				    	Intent message = new Intent("RawAudio.SEEK");
		
						message.putExtra(Intent.EXTRA_TEXT, Integer.toString(val));				
		
						sendBroadcast(message);
			    	}
			    	   
			    }
			});			
	}
	
	// Copies the bundled example media to /Music if it is missing or differs in size
	void check_and_update_example_media() {
		File f = new File(Environment.getExternalStorageDirectory().getPath()+"/Music", "test.mp3");
        AssetManager assetManager = this.getAssets();
        AssetFileDescriptor assetfd;
        OutputStream out;
        InputStream in;
        try { 
        	assetfd = assetManager.openFd("test.mp3")	;
	        if (assetfd !=null)	{
	        	// The check compares sizes only: a file with the same length as the asset is left
	        	// as it is, and any other length is overwritten.
	        	if ((!f.exists()) || (assetfd.getLength()!=f.length())){
	        		out = new FileOutputStream(f);
	        		in = assetManager.open("test.mp3");
	        			                // Transfer bytes from in to out
	    			Log.w(TAG, "update example media");
	    			byte[] buf = new byte[1024];
	    			int len;
	    			
	    			// Copies in 1 KB chunks until read returns -1 at the end of the asset.
	    			while ((len = in.read(buf)) != -1) {
	    				    out.write(buf, 0, len);
	    			}
	    			in.close();
	    			out.close();	    			
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();    			
        } 		
	}
	/**
	 * Always overwrites test.mp3 inside the current playback folder with the bundled asset; an
	 * IOException is printed and the partial file stays.
	 */
	void update_example_media(){
        AssetManager assetManager = this.getAssets();
		InputStream in;
		try {
			in = assetManager.open("test.mp3");
			File file = new File(mPlayBackPath, "test.mp3");
			OutputStream out = new FileOutputStream(file);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) != -1) {
				    out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			Log.w(TAG, "update_example_media done");
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	/**
	 * Views are looked up and listeners attached before any playback call, and the filter actions
	 * are added here so the receiver registered in onResume sees them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "OnCreate...");
		super.onCreate(savedInstanceState);
		
		if (Monitor.getSMAlive() && (Monitor.stateMachine_getState() == Monitor.CONNECTED)) {
			setContentView(R.layout.activity_raw_play);
			
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);   
			
			mProgressSeekBar = (SeekBar) findViewById(R.id.progressBar);
			mVolSeekBar = (RatingBar) findViewById(R.id.volSeekBar);
	
	        // The intentFilter field is declared further down, but instance field initializers run
	        // before onCreate, so it is already non-null here.
	        intentFilter.addAction("RawAudio.STATUS");
	        intentFilter.addAction("RawAudio.PROGRESS");
	        intentFilter.addAction("RawAudio.VOL");
	        intentFilter.addAction("RawAudio.RESULT");
	        setupAllListener();
			ref = this;
			
			mSettings = getSharedPreferences(PREFS_NAME, 0);
			
			set_volume();
					
			bShuffle = mSettings.getBoolean(SHUFFLE_MODE, false);
			bRepeat = mSettings.getBoolean(REPEAT_MODE, false);
			Log.d(TAG, "onCreate call rawPlay_SetShuffle:"+bShuffle);
			Monitor.rawPlay_SetShuffle(bShuffle);
			Monitor.rawPlay_SetRepeat(bRepeat);		
			Log.d(TAG, "onCreate bShuffle:"+bShuffle+ " bRepeat:"+bRepeat);
			
			Boolean isFirstTime=false;
			mPlayBackPath = mSettings.getString(MEDIR_PATH, null);
			int track_num ;
			
			// INITIAL loads the saved folder and starts the saved track when it is in range: with
			// 10 entries and a saved track 12, playback starts at 0. Other states keep the
			// playback already running.
			switch (Monitor.rawPlay_GetState()) {
			case Monitor.RAWPLAY_INITIAL:
				mMediaCount = Monitor.rawPlay_AddDir (mPlayBackPath, false);
				if (mMediaCount >0) { 
					track_num = mSettings.getInt(TRACK_NUM, 0);
					Log.d(TAG, "track_num:"+track_num);
					if (mMediaCount > track_num)
						Monitor.rawPlay_Play(track_num, false);
					else
						Monitor.rawPlay_Play(0, false);
					
					// The folder is saved back only after it produced at least one entry.
					mSettings.edit().putString(MEDIR_PATH, mPlayBackPath).commit();
					
				} else if (isFirstTime) {
					update_example_media();						 
					mMediaCount = Monitor.rawPlay_AddDir (mPlayBackPath, false);
					if ( mMediaCount>0) {
						track_num = mSettings.getInt(TRACK_NUM, 0);
						if (mMediaCount > track_num)
							Monitor.rawPlay_Play(track_num, false);
						else
							Monitor.rawPlay_Play(0, false);						
					}
				} else {
					Toast.makeText(this, "No any acceptable media", Toast.LENGTH_SHORT).show();					
				}
				break;
			case Monitor.RAWPLAY_NETRADIO:
				Log.d(TAG, "call from NetRadio ...");
				mMediaCount = Monitor.rawPlay_AddDir (mPlayBackPath, false);
				if (mMediaCount >0) {
					track_num = mSettings.getInt(TRACK_NUM, 0);
					Log.d(TAG, "track_num:"+track_num);
					if (mMediaCount > track_num)
						Monitor.rawPlay_Play(track_num, false);
					else
						Monitor.rawPlay_Play(0, false);
				
					bStopUpdateUI = true;					
				}
				break;
			default:
				break;
			}
		} else {
			Log.v(TAG, "Monitor.getSMAlive():"+Monitor.getSMAlive()+" Monitor.stateMachine_getState():"+Monitor.stateMachine_getState());
			Intent myIntent = new Intent(this, ConnectionManagerActivity.class);
		    startActivity(myIntent);
		    finish();
		}    
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_raw_play, menu);
		mMenuFolder = menu.findItem(R.id.menu_folder);
		mMenuMode = menu.findItem(R.id.menu_mode);
		
		
		final Resources res = getResources();
		
		if ( bStopUpdateUI) {
			mMenuFolder.setVisible(false);
		}
		
		if (!Monitor.isWifiDirectMode() && Monitor.getGBxFwInfo().getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED ) {
			Drawable mode_bg = res.getDrawable(R.drawable.netradio);
			mMenuMode.setIcon(mode_bg);
			mMenuMode.setVisible(true);
		} else {
			mMenuMode.setVisible(false);
			if (!Monitor.isWifiDirectMode() && Monitor.getGBxFwInfo().getLinkState() != GBxFirmwareInfo.CONN_STATE_CONNECTED ) {
				Log.w(TAG, "Issue delay GBxFwInfo check");
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						GBxFirmwareInfo fwinfo;
						
						Log.w(TAG, "start GBxFwInfo check");
						fwinfo = Monitor.refreshGBxFwInfo();
						Log.w(TAG, "GBxFwInfo getLinkState:"+fwinfo.getLinkState());
						
						if (fwinfo.getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED) {
							mMenuMode.setIcon(res.getDrawable(R.drawable.netradio));
							mMenuMode.setVisible(true);
						}
					}
				}, 60000);				
			}

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_about:
			GBxFirmwareInfo info = Monitor.getGBxFwInfo();

			// The detailed dialog needs both the firmware info and its hardware string; the
			// network line is added only when the link is connected.
			if ((info!=null) && info.getHw() !=null){
				getAlertDialog("About", "Example Audio Co.\nRAW Media Player AD."+
											"\nBuild: "+Monitor.getBuildDate()+
											"\nHW: "+info.getHw().toUpperCase(Locale.getDefault())+
											"\nFirmware: "+info.getBuildTime() +
											"\nGO Channel: "+info.getGoChannel()+
											"\nDevice: "+Monitor.getConnectedDevice()+ 
											"\nMode: "+ (Monitor.isWifiDirectMode()?"Car":"Home")+
											((info.getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED )?"\nNetwork: "+Monitor.getGBxFwInfo().getUplinkSsid():"")).show();
			} else
				getAlertDialog("About", "Example Audio Co.\nRAW Media Player AD."+
											"\nBuild: "+Monitor.getBuildDate()+ 
											"\nDevice: "+Monitor.getConnectedDevice()+ 
											"\nMode: "+ (Monitor.isWifiDirectMode()?"Car":"Home")).show();			
			return true;
		case R.id.menu_folder:			
			// The browser is refused only while actively playing with locked controls, so a folder
			// change cannot interrupt a track that is still starting.
			if (!bStopUpdateUI || ((Monitor.rawPlay_GetState() != Monitor.RAWPLAY_PLAY))) {
		                Intent fileExploreIntent = new Intent(
		                        "com.pelravia.SELECT_DIR_SHOW_MEDIAFILE_ACTION",
		                        null, this,
		                        FileBrowserActivity.class);
		                fileExploreIntent.putExtra("com.pelravia.directoryPath", mPlayBackPath);
		                startActivityForResult(fileExploreIntent , 3);
			} 
			return true;
		case R.id.menu_mode:
			Monitor.rawPlay_Stop(true, true);
			Intent myIntent = new Intent(this, NetRadioActivity.class);
		    startActivity(myIntent);
		    finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private final IntentFilter intentFilter = new IntentFilter();			
    /**
     * Handles STATUS, PROGRESS and RESULT broadcasts; RawAudio.VOL is in the filter but reaches
     * the last branch and is only logged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("RawAudio.STATUS".equals(action)) {
            	RawPlayActivity activity = getActivity();
            	// Expects EXTRA_TEXT to be present on every status broadcast.
            	String msg = intent.getStringExtra(Intent.EXTRA_TEXT).toString();
            	if (activity != null) {
            		if (msg.equals("PLAYING")) {
            			updateStatus();
            			updatePlayList();            			
            		} else if (msg.equals("STOP") || msg.equals("FINISH") || msg.equals("BUFFERING")) {
            			bStopUpdateUI = true;
            			if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY) {
            				updateStatus();
            				updateNextPrevShuffleButton(false);
            			}
            		} else if (msg.equals("CONNECTING")){
            			// Clearing the seek time makes setProgress unlock on the minimum-duration
            			// rule rather than on the seek delay.
            			seek_time = 0;
        			} else if (msg.equals("EXCEPTION")){
            			Log.d(TAG, msg+": Do nothing");
        			} else {
        				Log.d(TAG, "Unexpected  status:"+msg);
        			}
            		
            	}
            } else if ("RawAudio.PROGRESS".equals(action)) {
            	// Progress text has the form "current/total", parsed in setProgress.
            	String msg = intent.getStringExtra(Intent.EXTRA_TEXT).toString();
            	setProgress(msg);
				updateStatus();
            	
            } else if ("RawAudio.RESULT".equals(action)) {
            	String msg = intent.getStringExtra(Intent.EXTRA_TEXT).toString();
            	Log.e(TAG,"RAWAUDIO_RESULT msg:"+ msg);
            	// The text must be a decimal integer; it is matched against the
            	// RawAudioPlayBackService result codes.
            	int result_code = Integer.parseInt(msg);
            	RawPlayActivity activity = getActivity();
            	if (activity != null) {
	            	switch (result_code) {
	            	
	        		case RawAudioPlayBackService.RET_EXCEPTION:
	        			Log.e(TAG, "RET_EXCEPTION , Do nothing");
	        			break;
	        		// Another user of the playback has taken over, so this screen closes.
	        		case RawAudioPlayBackService.RET_HIJACK:
	        			activity.finish();
	        			break;
	        		case RawAudioPlayBackService.RET_OPENSLES_ERROR:
	        			Toast.makeText(context, "Decode failed!! Skip song.", Toast.LENGTH_SHORT).show();  
	        			// decode failure is then handled like the final result
	        		case RawAudioPlayBackService.RET_FINAL:
        				// End of the list: lock, reset the bar, and pass true so
        				// updateNextPrevShuffleButton can mark the final-play state. Outside Wi-Fi
        				// Direct mode the link state is refreshed, so the net-radio item can
        				// appear.
        				Log.w(TAG, "RET_FINAL Monitor.rawPlay_IsLastSong:"+Monitor.rawPlay_IsLastSong());
    					bStopUpdateUI = true;
	        			if (mProgressSeekBar != null)
	        				mProgressSeekBar.setProgress(0);
	        			updateNextPrevShuffleButton(true);
        				if ( !Monitor.isWifiDirectMode() && Monitor.getGBxFwInfo().getLinkState() != GBxFirmwareInfo.CONN_STATE_CONNECTED ) {
        					GBxFirmwareInfo fwinfo;   						
        					fwinfo = Monitor.refreshGBxFwInfo();
    						Log.w(TAG, "refresh GBxFwInfo,getLinkState:"+fwinfo.getLinkState());
        					if (fwinfo.getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED && mMenuMode != null) {
								mMenuMode.setIcon(context.getResources().getDrawable(R.drawable.netradio));
								mMenuMode.setVisible(true);
							}        					
        				}	        			
	            		break;
	        		// A skipped song needs end-of-list handling only if it was the last one and
	        		// repeat is off; otherwise playback moves on by itself.
	        		case RawAudioPlayBackService.RET_BAD_RATE:
	        			Toast.makeText(context, "Rate 22050 and 11025 not supported,  Skip song.", Toast.LENGTH_SHORT).show();
	        			if (Monitor.rawPlay_IsLastSong() && !Monitor.rawPlay_GetRepeat()){
	    					bStopUpdateUI = true;
		        			if (mProgressSeekBar != null)
		        				mProgressSeekBar.setProgress(0);
		        			updateNextPrevShuffleButton(true);               				
		        		}
	            		break;  
	        		case RawAudioPlayBackService.RET_SMALL_FILE:
	        			Toast.makeText(context, "Small media file,  Skip song.", Toast.LENGTH_SHORT).show();
	        			if (Monitor.rawPlay_IsLastSong() && !Monitor.rawPlay_GetRepeat()){
	    					bStopUpdateUI = true;
		        			if (mProgressSeekBar != null)
		        				mProgressSeekBar.setProgress(0);
		        			updateNextPrevShuffleButton(true);               				
		        		}
	            		break; 	            			
	            	}
            	}
            } else {
                Log.d(TAG, "unexpect intent:"+intent);
            }
        }
    };        

	@Override
	public void onResume(){
		super.onResume();
		Log.v(TAG, "onResume...");
		
		isInFront = true;
        mOnPause = false;
		
        registerReceiver(mReceiver, intentFilter);
        if (Monitor.getSMAlive() && (Monitor.stateMachine_getState()== Monitor.CONNECTED) ) {
        	Monitor.refreshGBxFwInfo();
			
			
        	bShuffle = mSettings.getBoolean(SHUFFLE_MODE, false);
        	bRepeat = mSettings.getBoolean(REPEAT_MODE, false);
        	
        	((ToggleButton)findViewById(R.id.shuffle)).setChecked(bShuffle);	        	
        	((ToggleButton)findViewById(R.id.repeat)).setChecked(bRepeat);			
        	// Restores the pause flag from Monitor, because the activity may return after playback
        	// was paused elsewhere.
        	if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PAUSE)
        		mAudioOnPause = true;
        	else
        		mAudioOnPause = false;
			
        	updateNextPrevShuffleButton(false);
        	updatePlayList();
			set_volume();
			
			Monitor.cancelNotification();
		} else {
			Intent myIntent = new Intent(this, ConnectionManagerActivity.class);
		    startActivity(myIntent);
	        finish();			
		}
		
	}

	@Override
	public void onPause(){
		super.onPause();	
		
		mOnPause = true;
		
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit() ;
		editor.putBoolean(SHUFFLE_MODE, bShuffle);
		editor.putBoolean(REPEAT_MODE, bRepeat);
		editor.commit();		
		
		// A normal leave keeps playback going behind a notification that returns to this activity;
		// an exit through the back dialog cancels it instead.
		if (mBackPressExit) {
			Monitor.cancelNotification();
		} else {			
			Monitor.sendPlayingNotification(RawPlayActivity.class, "RAW Audio Playing ...");
			isInFront = false;
	        
		}
		
		// Exceptions from unregistering are caught and printed, so onPause always finishes.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e)  {
			e.printStackTrace();
		}
		Log.v(TAG, "onPause...");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.v(TAG, "onStop...");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		ref = null;
		Log.v(TAG, "onDestroy...");

		Monitor.cancelNotification();
		
		Log.d(TAG, "onDestroy bShuffle:"+bShuffle+ " bRepeat:"+bRepeat);
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}		
	}
	
	/**
	 * Only request code 3 from the folder menu is handled. Current playback is stopped before the
	 * new folder is loaded, and a folder with no entries leaves the play button unclickable until
	 * a later cancel re-enables it.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		Log.v(TAG, " onActivityResult data:" + data);
        if (requestCode==3) {
            if(resultCode==RESULT_OK){                
                if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY || Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PAUSE ) {
                	Monitor.rawPlay_Stop();
                }
                
                String dir = data.getStringExtra("com.pelravia.directoryPathRet");
                
                mPlayBackPath = dir;
                mMediaCount = Monitor.rawPlay_AddDir (dir, false);
                updateList= true;
                if (mMediaCount>0) { 
                	// The new folder is saved only when it contains playable media, so a bad
                	// choice does not replace the stored folder.
                	getSharedPreferences(PREFS_NAME, 0).edit().putString(MEDIR_PATH, mPlayBackPath).commit();
                	Monitor.rawPlay_Play(0, false);
                	bStopUpdateUI = true;
                	updateStatus();
                	updatePlayList();
				} else {
					Toast.makeText(this, "No any acceptable media", Toast.LENGTH_SHORT).show();
					((ToggleButton)findViewById(R.id.play)).setClickable(false);
				}
            } else {
				((ToggleButton)findViewById(R.id.play)).setClickable(true);
			}
        } 		
	}	
	
	
	/**
	 * Does nothing until a playlist is loaded. The title is only reset when it changed, so its
	 * scrolling does not restart on every progress tick. The track label shows, for example,
	 * "Track: 3/10" for index 2 of 10.
	 */
	public void updateStatus(){
		if (mPlayList!= null) {
			
			
			
			ScrollTextView mMusicNameTextView = (ScrollTextView)findViewById(R.id.musicNameTextView);
			String mediaName = Monitor.rawPlay_GetMediaName();
			if (mediaName != null) {
				if (!mMusicNameTextView.getText().equals(mediaName)){
					mMusicNameTextView.setText(mediaName);
					if(mMusicNameTextView.isNeedScrolling()) {
						mMusicNameTextView.startScroll();
					} else {
						mMusicNameTextView .pauseScroll();
						mMusicNameTextView.setVisibility(View.VISIBLE);		            	
                     
					}
				} else {
					mMusicNameTextView.setText(mediaName);
				}
				
			}
			((TextView)findViewById(R.id.artistNameTextView)).setText(Monitor.rawPlay_GetArtist());
			((TextView)findViewById(R.id.PlayDurationTextView)).setText(Monitor.rawPlay_getPlayDuration()+"    Track: "+(mPlayListIndex+1)+"/"+mPlayList.size());
			
			((TextView)findViewById(R.id.musicDetailTextView)).setText(Monitor.rawPlay_GetMediaRateInfo());
			
			// Below runs only with unlocked controls: a stop disables previous and next, arms the
			// restart flags and fills the bar, and then the list is synced with Monitor's index.
			if (!bStopUpdateUI) {
                switch(Monitor.rawPlay_GetState()) {
                    case Monitor.RAWPLAY_STOP:
                		((ImageButton)findViewById(R.id.next)).setClickable(false);
                		((ImageButton)findViewById(R.id.prev)).setClickable(false);
                		
                    		isStopPlay = true;
	                    	if (mMediaCount>0)
	                    		((ToggleButton)findViewById(R.id.play)).setClickable(true);
	                    	else
	                    		((ToggleButton)findViewById(R.id.play)).setClickable(false);
	                    	isFinalPlay = true;
                    		
                    		
                    		mProgressSeekBar.setProgress(100);
                        	break;
                        default:
                        	break;
                	}
                	
                	updateNextPrevShuffleButton(false);
                
                	if ( updateList )  {
                		updatePlayList();
                		updateList = false;
                	}	else {
	    			
	    	    			int CurrPlayIndex = Monitor.rawPlay_GetPlayListIndex();
	    	    			// When Monitor moved to another track, the adapter is detached and
	    	    			// rebuilt so the highlight follows the new index.
	    	    			if (mPlayListIndex != CurrPlayIndex) {
	    	    				Log.v(TAG, "curr:"+CurrPlayIndex+" Last:"+mPlayListIndex);
	    	    				ListView PlayList = (ListView) findViewById(R.id.PlayList);
	    	    				PlayList.setAdapter(null);
	    	    				mPlayListIndex = CurrPlayIndex;
	    	    				updatePlayListStatus();
	    	    			}
                	}
			}			
		}
		
		
	}

	/**
	 * Applies layers in order: lock state, then pause state, then an override for STOP and
	 * NETRADIO, then first or last song limits. Alpha 100 dims a disabled control and 255 shows it
	 * fully; isResultCode true marks the end of the list.
	 */
	private void updateNextPrevShuffleButton(boolean isResultCode){
		if (!mOnPause) {
			ImageButton PrevButton = (ImageButton) findViewById(R.id.prev);
			ImageButton NextButton = (ImageButton) findViewById(R.id.next);
			ToggleButton shuffleButton = (ToggleButton) findViewById(R.id.shuffle);
			ToggleButton playButton = (ToggleButton) findViewById(R.id.play);
			
			Resources res = getResources();

			Drawable PrevBackground = res.getDrawable(R.drawable.previous);    		
			Drawable NextBackground = res.getDrawable(R.drawable.next);			
			Drawable shuffleBackground = res.getDrawable(R.drawable.shuffle);
			Drawable playBackground = res.getDrawable(R.drawable.play);
			Drawable pauseBackground = res.getDrawable(R.drawable.pause);
			if (bStopUpdateUI){
				shuffleButton.setClickable(false);
				shuffleBackground.setAlpha(100);
				playButton.setClickable(false);
				playBackground.setAlpha(100);
				pauseBackground.setAlpha(100);
						
				if (mMenuFolder!= null)
					mMenuFolder.setVisible(false);
				
				
			} else {
				shuffleButton.setClickable(true);
				shuffleBackground.setAlpha(255);
				playButton.setClickable(true);
				playBackground.setAlpha(255);
				pauseBackground.setAlpha(255);
				
				if (mMenuFolder!= null)
					mMenuFolder.setVisible(true);
			}					
			if ((mMenuMode!= null) && !Monitor.isWifiDirectMode() && Monitor.getGBxFwInfo().getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED ) {
				mMenuMode.setVisible(true);
			}
			
			shuffleButton.setBackgroundDrawable(shuffleBackground);
			if (mAudioOnPause) {
				playButton.setBackgroundDrawable(playBackground);
				shuffleButton.setClickable(false);
				shuffleBackground.setAlpha(100);
				
				if (mProgressSeekBar!=null)
					mProgressSeekBar.setEnabled(false);
			} else {
				playButton.setBackgroundDrawable(pauseBackground);
				
				if (bStopUpdateUI) {
					if ( mProgressSeekBar!=null)
						mProgressSeekBar.setEnabled(false);
				}
				else
					if (mProgressSeekBar!=null)
						mProgressSeekBar.setEnabled(true);		
			}
			// Stopped or net-radio state: only play is offered, and the folder item is shown so
			// another folder can be picked.
			if ((Monitor.rawPlay_GetState() == Monitor.RAWPLAY_STOP) || (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_NETRADIO)) {
				PrevButton.setClickable(false);
				PrevBackground.setAlpha(100);
				NextButton.setClickable(false);
				NextBackground.setAlpha(100);
				
				playButton.setBackgroundDrawable(playBackground);
				playButton.setClickable(true);
				playBackground.setAlpha(255);
				shuffleButton.setClickable(false);
				shuffleBackground.setAlpha(100);
				if (mProgressSeekBar!=null)
					mProgressSeekBar.setProgress(0);
				
				if (mMenuFolder!= null)
					mMenuFolder.setVisible(true);
				if ((mMenuMode!= null) && !Monitor.isWifiDirectMode() && Monitor.getGBxFwInfo().getLinkState() == GBxFirmwareInfo.CONN_STATE_CONNECTED ) {
					mMenuMode.setVisible(true);
				}
			} else {
		   										
				// Previous is disabled on the first song unless repeat wraps around, and also
				// while paused or locked; next is handled the same way for the last song.
				if ((Monitor.rawPlay_IsFirstSong() &&  !bRepeat) ||	mAudioOnPause || bStopUpdateUI) {
					PrevButton.setClickable(false);  		    			    
					PrevBackground.setAlpha(100);  		    			    
				} else {
					PrevButton.setClickable(true);
					PrevBackground.setAlpha(255);
				}
				PrevButton.setBackgroundDrawable(PrevBackground);
					
				if ((Monitor.rawPlay_IsLastSong() && !bRepeat) || mAudioOnPause || bStopUpdateUI ){
					NextButton.setClickable(false);
					NextBackground.setAlpha(100);
				} else {
					NextButton.setClickable(true);
					NextBackground.setAlpha(255);
				}
				NextButton.setBackgroundDrawable(NextBackground);

				// Only a result broadcast at the last song without repeat arms the restart flags,
				// so the next press of play starts from track 0.
				if (Monitor.rawPlay_IsLastSong()  && !bRepeat && isResultCode == true ) {
					isStopPlay = true;
            		isFinalPlay = true;
        			playBackground.setAlpha(255);
    				playButton.setBackgroundDrawable(playBackground);
    				playButton.setClickable(true);
    				if (mMenuFolder!= null)
    					mMenuFolder.setVisible(true);
    				if (mMenuMode!= null && !Monitor.isWifiDirectMode())
    					mMenuMode.setVisible(true);
        				
            	}
			}			
		}		
	}

	/**
	 * Builds rows of "name   [size]". Sizes: 512 bytes gives "512B", 45678 gives "45KB", and
	 * 3456789 gives 345 after integer division by 10000, so "3.45MB". An empty or null playlist
	 * leaves the old rows in place.
	 */
	private void updatePlayList() {	    	 		
		mPlayList = Monitor.rawPlay_GetPlayList();
		mPlayListIndex = Monitor.rawPlay_GetPlayListIndex();
		if (mPlayList != null && mPlayList.size()>0 ) {
			if (wPlayList != null)
				wPlayList.clear();
			else
				wPlayList = new ArrayList<String>();
			
			for (int i=0; i< mPlayList.size(); i++) {
				String mPlayLisRow = mPlayList.get(i).substring(mPlayList.get(i).lastIndexOf("/")+1);
				// The first five characters of each entry are dropped to form the file path whose
				// length is read.
				File file = new File(mPlayList.get(i).substring(5)); 
				
				String mSize;
				if  (file.length() <1000) 
					mSize = file.length()+"B";
				else
					if  (file.length() <1000000) 
						mSize = (int)(file.length()/1000)+"KB";
					else
						mSize = Math.round(file.length()/10000)/(100.0f)+"MB";
				
				mPlayLisRow = mPlayLisRow+"   ["+mSize+"]";
				wPlayList.add(mPlayLisRow);
			} 
			updatePlayListStatus();
		}
	}
	
	/**
	 * Expects mPlayList to be loaded and wPlayList to match it; each call builds a new adapter,
	 * highlights the current index and scrolls to it.
	 */
	private void updatePlayListStatus() {
		if (mPlayList.size() > 0) {
		    ListView PlayList = (ListView) findViewById(R.id.PlayList);				
			
			CharSequence listArray[] = wPlayList.toArray(new CharSequence[wPlayList.size()]);
			
			PlayListAdapter PlayListAD = new  PlayListAdapter(this, listArray);
			PlayListAD.setAnimationDrawable(!mOnPause);
			
			PlayListAD.setSelectedPosition(mPlayListIndex);
			PlayList.setAdapter(PlayListAD);	    				
		    PlayList.setSelection(mPlayListIndex);
		}
	}	
	

	
	/**
	 * Not cancelable, so it stays until onDestroy dismisses it.
	 */
	private void showClosingDialog(){
		pd = new ProgressDialog(this);
		pd.setTitle("Disconnect and Close App...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}	
	
	/**
	 * Expects "current/total" with a non-zero total; for example "30000/120000" gives 25 percent.
	 */
	private void setProgress(String progress_str){
		if ( progress_str != null) {
			int sep_index = progress_str.indexOf('/', 0);
			Long curr = Long.parseLong(progress_str.substring(0, sep_index));
			Long total = Long.parseLong(progress_str.substring(sep_index+1));
			int progress = (int)((curr*100)/total);
			// Controls unlock either without a pending seek once the position passes
			// MIN_MEDIA_DURATION, or more than SEEK_DEBOUND milliseconds after a seek, and only
			// while still locked.
			if ( (((seek_time == 0)&& (curr > RawAudioPlayBackService.MIN_MEDIA_DURATION)) || 
					((seek_time!= 0) && (seek_time+SEEK_DEBOUND < System.currentTimeMillis())))
					&&(bStopUpdateUI)){
			    	bStopUpdateUI = false;
			    	if (Monitor.rawPlay_GetState() == Monitor.RAWPLAY_PLAY) {
						updateNextPrevShuffleButton(false);			    	
					}
		    }
			if (mProgressSeekBar !=null)
				mProgressSeekBar.setProgress(progress);
		}
		
	}
	/**
	 * Milliseconds that controls stay locked after a user seek.
	 */
	private static final int SEEK_DEBOUND = 5000; 
	/**
	 * Maps the music stream volume onto the 12-step rating and a 0 to 100 value for Monitor:
	 * volume 7 of 15 gives round(5.6) = 6 steps and 7*100/15 = 46. Zero shows the mute background
	 * and sends 0.
	 */
	public void set_volume(){
		int CurrVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int MaxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		mVolSeekBar.setRating(Math.round(CurrVol*12f/MaxVol));
		
		if  (CurrVol == 0) {
			mVolSeekBar.setBackgroundResource(R.drawable.volume_mute);
			Monitor.rawPlay_SetVolume (0);
		} else {			
			mVolSeekBar.setBackgroundDrawable(null);
			Monitor.rawPlay_SetVolume (CurrVol*100/MaxVol);
		}
	}
	

	/**
	 * Sets the exit flag without calling super, so this callback never finishes the activity by
	 * itself; closing goes through the dialog in onKeyDown.
	 */
	public void onBackPressed(){
		mBackPressExit = true;	    		
	} 

	/**
	 * Volume keys adjust the music stream and refresh the rating, and are consumed. Back shows a
	 * confirmation; Yes tears down raw playback and, while the state machine is alive, shows the
	 * closing dialog and broadcasts the disable action, otherwise it finishes directly.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean is_handle = false;
		
		Log.v(TAG, event.toString() );
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			set_volume();
			is_handle = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			set_volume();
			is_handle = true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			         	Monitor.rawPlay_Teardown(true);
		        		Log.v(TAG, "mBackPressExit = true");

						if (Monitor.getSMAlive()) {
								showClosingDialog();
				        		mBackPressExit = true;
		        				Intent message = new Intent("com.pelravia.rawplay.wfd.action");
		        				message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);						
		        				sendBroadcast(message);
			            } else
		        			finish();
			            

			             break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Exit RAW PLAY?").setTitle("RAW PLAY").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();			
			
			// The dialog is shown on every back press, but the key counts as handled only after an
			// exit was already confirmed.
			if (mBackPressExit){
				is_handle = true;
			}
		}
		return is_handle;
	}   	
}
