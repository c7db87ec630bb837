/*
 * Plays internet radio on a remote device that is driven by a line-based text protocol. Every
 * command opens its own TCP connection to Monitor.GBx_HOST on port 44105 and sends a line ending
 * in " NETRADIO/1.0". Stations come from a database that is filled by importing m3u files. Tapping
 * a station sends Stop and then Play with its URL, and a background PollingInfoTask polls the
 * device and copies the stream info into the title, station, codec and start-time views. The
 * player's state is shared through three things: the info fields, which the poll thread writes and
 * the UI thread reads; polling_task, whose null value means "not playing"; and LAST_SELECT_URL in
 * preferences, which holds the station the device last confirmed. The volume keys map the phone's
 * music volume onto a decibel curve that is sent to the device.
 */
package com.pelravia.rawplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NetRadioActivity extends Activity {
	
	public static final String TAG = "NetRadio";
	
	public static final String LAST_SELECT_URL = "LastSelectURL";
	public static final String LAST_SELECT_DIRECTORY = "LastSelectDIR";
	public static final String PREFS_NAME = "NETRADIO_PREFS" ;
	SharedPreferences mSettings = null;

	/**
	 * The poll counter starts here after a Play. Queries run only once the counter is above zero
	 * and each pass sleeps 1 s, so the counter steps -3, -2, -1, 0, 1 and the first query comes
	 * after about four seconds. While the counter is negative, list taps are ignored.
	 */
	private static final int NETRAIO_ACTION_GUARD_TIME = -3;
	
	/**
	 * This is the device's control endpoint, used by ctrlSend and by every info query.
	 */
	private static final String host = Monitor.GBx_HOST;
	private static final int ctrl_port = 44105;
	private static final String version_str = " NETRADIO/1.0\n";
	
	private MenuItem mMenuMode = null;
	
	protected AdView adView;
	
	private ListView mPlayList = null;
	
	public boolean mBackPressExit = false;
	
	/**
	 * Set in onCreate and cleared in onDestroy. The poll task checks it to notice a destroyed
	 * activity, and the dialogs use it as the Toast context.
	 */
	static NetRadioActivity ref = null;
	
	/**
	 * A null value is read as "stopped" by the play button. onPostExecute clears it only when this
	 * same task ends.
	 */
	PollingInfoTask polling_task = null;
	private ProgressDialog pd = null;
	private PlayListAdapter mPlayListAD = null;
	
	DatabaseHandler db_helper;
	
	ListView mPlayListView;
	
	private static AlertDialog ad = null;
	
	/**
	 * The poll thread fills these fields from the device's "key : value" reply lines, and the UI
	 * runnable reads them. When start_time is null, no full info has arrived yet, so the poll task
	 * asks for Info_All instead of Info_Title.
	 */
	String title = null;
	String organization = null;
	String genre = null;
	String codec = null;
	String bitrate = null;
	String start_time = null;
	String location = null;
	String url = null;
	
	ScrollTextView mMusicNameTextView = null;
	TextView mArtistNameTextView = null;
	TextView mMusicDetailTextView = null;
	TextView mPlayDurationTextView = null;
	
	ImageButton playButton = null;
    Drawable playBackground = null;
    Drawable stopBackground = null;
    
    private AudioManager audio = null;
    private RatingBar mVolSeekBar = null;
    
    /**
     * Indices match the list rows because updateListView builds the adapter from this list in
     * order.
     */
    List<netRadioSite> mSites = null;
    private String mSelectURL = null;
    
    /**
     * Linear search that returns the index of the first site whose URL equals url. It returns -1
     * when the list or url is null or when nothing matches.
     */
    private int getIndex(String url) {
    	int c;
    	int ret= -1;  
    	
    	if (mSites == null || url == null)
    		return ret;
    	
		for (c = 0; c < mSites.size(); c++) {
			if (mSites.get(c).getURL().equals(url)) {
				ret = c;
				break;
			}
		}
		return ret;
    }
	
	/**
	 * Becomes true only after the user confirms exit from the back-key dialog while the state
	 * machine is alive.
	 */
	public boolean getBackKeyState() {
		return mBackPressExit;
	}
	
    /**
     * Fire-and-forget command: "Stop" goes out as "Stop NETRADIO/1.0\n" on a fresh connection with
     * a 1 s connect timeout, and no reply is read. It returns 0, or -1 on any exception; the shown
     * callers ignore the result.
     */
    private static int ctrlSend(String cmd)
	{
	    int ret = 0;
	    
	    try (Socket ctrl_socket = new Socket()) {
    		ctrl_socket.connect(new InetSocketAddress(host, ctrl_port), 1000);
	    	String buf = cmd + version_str;
	        if (ctrl_socket != null) {
	        	Log.d(TAG, "ctrlSend cmd:" + cmd );
	        	OutputStream o = ctrl_socket.getOutputStream();
	        	o.write(buf.getBytes());
	        	o.flush();
	        	ctrl_socket.close();
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "ctrlSend e:" + e.toString());
	        ret = -1;
	    }
	    return ret;
	}
    
    /**
     * Rebuilds the adapter from the database and re-highlights the last played URL. If the site
     * list is null, the list shows no sites.
     */
    private void updateListView() {
    	
    	mSites = db_helper.getAllsites();
    	if (mSites == null) {
    		mPlayListView.setAdapter(null);
    		return;
    	}
    	
    	// Re-read on every rebuild so the highlight follows the URL the poll task last saved.
    	mSelectURL = mSettings.getString(LAST_SELECT_URL, null);
    	
    	List<String> siteList  = new ArrayList<String> ();
    	for (int c = 0; c < mSites.size(); c++)
    		siteList.add(mSites.get(c).getName());
		mPlayListAD = new PlayListAdapter(this, siteList.toArray(new CharSequence[siteList.size()]));
		mPlayListView.setAdapter(mPlayListAD);
		// The playing animation stays off until a poll reply confirms that this station's URL is
		// the one streaming.
		mPlayListAD.setAnimationDrawable(false);
		int idx = getIndex(mSelectURL);
		if (idx >= 0) {
			mPlayListAD.setSelectedPosition(idx);
			// Scrolls the list so that the highlighted row is on screen.
			mPlayList.setSelection(idx);
		}
    }
    
	private boolean _play(String url) {
		
		boolean ret = true;
			
		if (url.startsWith("http://")) {
			ctrlSend("Play " + url);
			polling_task = new PollingInfoTask();
	        polling_task.execute(NETRAIO_ACTION_GUARD_TIME);
			playButton.setBackgroundDrawable(stopBackground);
		} else {
			ret = false;
			Log.e(TAG, "_play: invaild url. url:" + url);
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The player UI is built only when Monitor reports a live, CONNECTED state machine.
		// Otherwise the user is sent to ConnectionManagerActivity.
		if (Monitor.getSMAlive() == true && 
			Monitor.stateMachine_getState() == Monitor.CONNECTED) {
			setContentView(R.layout.activity_net_radio);
		
			ref = this;
			
			setTitle("Internet Radio");
			getActionBar().setIcon(R.drawable.netradio);
					
			((SeekBar) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
			
			mMusicNameTextView = (ScrollTextView) findViewById(R.id.musicNameTextView);
			mArtistNameTextView = (TextView) findViewById(R.id.artistNameTextView);
			mMusicDetailTextView = (TextView) findViewById(R.id.musicDetailTextView);
			mPlayDurationTextView = (TextView) findViewById(R.id.PlayDurationTextView); 
			
			((ImageButton) findViewById(R.id.prev)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.next)).setVisibility(View.INVISIBLE);
			((ToggleButton) findViewById(R.id.shuffle)).setVisibility(View.INVISIBLE);
			((ToggleButton) findViewById(R.id.repeat)).setVisibility(View.INVISIBLE);
						
			playBackground = getResources().getDrawable(R.drawable.play);
			stopBackground = getResources().getDrawable(R.drawable.stop);
			
			playBackground.setAlpha(255);
			stopBackground.setAlpha(255);
						
			audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			mVolSeekBar = (RatingBar) findViewById(R.id.volSeekBar);
			playButton = (ImageButton) findViewById(R.id.play);
			
			Monitor.setNetRadioState();
			
			// init gain setting
			set_volume();
	
			// play button onClick action
			playButton.setOnClickListener(new View.OnClickListener() {        
			     public void onClick(View v) {
			    	 // A null polling_task means nothing is playing. The button stays hidden until
			    	 // a full info reply shows it again, or shows again at once when there is no
			    	 // station to play.
			    	 if (polling_task == null) {
			    		playButton.setVisibility(View.INVISIBLE);
			    		ctrlSend("Stop");
			    		String url = mSettings.getString(LAST_SELECT_URL, "");
			    		if (!_play(url))
			    			playButton.setVisibility(View.VISIBLE);
			    	 } else {
						 ctrlSend("Stop");
						 // The cancelled task ends on its own; a new play or station starts another.
						 polling_task.cancel();
						 polling_task = null;
						 playButton.setBackgroundDrawable(playBackground);
						 
						 mPlayListAD.setAnimationDrawable(false);
						 
						 clearInfo();
			    	 }
			    }
			});
			
	        mPlayList = (ListView) findViewById(R.id.PlayList);
	        if (mPlayList != null) {
				mPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			        {
			        	Log.w(TAG, "PlayList onItemClick position:" + position);	 	        	
			        	// A running task that is still inside its guard (negative count) blocks
			        	// taps. Otherwise the existing task is reused through resetCount, so taps
			        	// never start a second poller.
			        	if (polling_task == null || polling_task.getCount() >= 0) {
			        		ctrlSend("Stop");
			        		clearInfo();
			        		// Relies on row positions matching mSites, as built by updateListView.
			        		ctrlSend("Play " + mSites.get(position).getURL());
			        		
			        		mPlayListAD.setAnimationDrawable(false);
			        		mPlayListAD.setSelectedPosition(position);
			        		mPlayList.setSelection(position);
			        		
			        		playButton.setVisibility(View.INVISIBLE);
			        		
			        		if (polling_task == null) {
			        			Log.w(TAG, " Start PollingInfoTask");
			        			polling_task = new PollingInfoTask();
			        	        polling_task.execute(NETRAIO_ACTION_GUARD_TIME);
			        		} else {
			        			polling_task.resetCount(NETRAIO_ACTION_GUARD_TIME);
			        		}
			        	}
			        }
			    });
				mPlayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			        	Log.w(TAG, "PlayList onItemLongClick position:" + position);
			        	// Deletion is by site name, after a confirm dialog.
			        	openSiteDelectConfirmDailog(mSites.get(position).getName());
			            return true;
			        }
			    });
	        }
	        
	        // db_helper and mSettings must exist before updateListView runs; the listeners above
	        // use them only later, when they fire. mPlayListView and mPlayList refer to the same
	        // view.
	        db_helper = new DatabaseHandler(this);
	        mPlayListView = (ListView) findViewById(R.id.PlayList);
			mSettings = getSharedPreferences(PREFS_NAME, 0);
	        updateListView();
		} else {
			Log.v(TAG, "Monitor.getSMAlive():" + Monitor.getSMAlive() 
					+ " Monitor.stateMachine_getState():" + Monitor.stateMachine_getState());			
			Intent myIntent = new Intent(this, ConnectionManagerActivity.class);
			startActivity(myIntent);
			finish();
		}
		return;
	}
	
	/**
	 * Returns the live instance, or null after onDestroy.
	 */
	static NetRadioActivity getActivity() {
		return ref; 
	}
	
	/**
	 * Mirrors the phone's music volume onto the star bar and the device. For example, with CurrVol
	 * 5 and MaxVol 15 the rating is 60/15 = 4, vol is 500/15 = 33, and the lower branch gives -60
	 * + 40/50*33 = -33.6 dB, so "Vol 0.021" is sent. With 15 of 15, vol is clamped to 99 and the
	 * upper branch gives -20 + 20/49*49 = 0 dB, so "Vol 1.000" is sent.
	 */
	public void set_volume() {
		
		int CurrVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int MaxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Integer division happens before Math.round, so the 0–12 rating is already truncated.
		mVolSeekBar.setRating(Math.round(CurrVol*12/MaxVol));
		
		// Zero is sent as an exact 0.000 rather than through the curve, whose floor is -60 dB.
		if (CurrVol == 0) {
			mVolSeekBar.setBackgroundResource(R.drawable.volume_mute);
			ctrlSend("Vol 0.000");
		} else {
	    	mVolSeekBar.setBackgroundDrawable(null);
			int vol = (CurrVol * 100) / MaxVol;
			if (vol < 0) vol = 0;
			if (vol >= 100) vol = 99;
			
			float decibel;
			final int range = 49;
			
			// volume curve
        	if (CurrVol < MaxVol / 2) {
        		decibel = vol_min_db + (vol_mid_db - vol_min_db) / vol_mid_point * vol;
           	} else {
        		decibel = vol_mid_db + (vol_max_db - vol_mid_db) / range * (vol - vol_mid_point);
        	}
			// Converts decibels to an amplitude ratio: 10^(dB/20).
			double fraction = Math.exp(decibel / 20.0f * Math.log(10.0f));
			ctrlSend("Vol " + String.format("%.3f", fraction));
		}
	}
	
	/**
	 * The curve runs from -60 dB at vol 0 up to -20 dB at vol 50, then to 0 dB at vol 99. The
	 * upper segment's 49 steps cover 50..99, which is why vol is capped at 99.
	 */
	final static float vol_mid_db = -20.0f;
	final static float vol_max_db = 0.0f;
	final static float vol_min_db = -60.0f; //60dB!
	final static int   vol_mid_point = 50;

	/**
	 * Clearing start_time makes a running poll task go back to full Info_All queries on its next
	 * active pass.
	 */
	private void clearInfo() {
		
		title = null;
		organization = null;
		genre = null;
		codec = null;
		bitrate = null;
		start_time = null;
		location = null;
		url = null;
		
		mMusicNameTextView.setText("Internet Radio");
		mMusicNameTextView.pauseScroll();
		mMusicNameTextView.setVisibility(View.VISIBLE);
		
		mArtistNameTextView.setText("");
		mMusicDetailTextView.setText("");
		mPlayDurationTextView.setText("");
	}
	
	@Override
    public void onResume() { 
    	super.onResume();

   		clearInfo();
    	Monitor.refreshGBxFwInfo();
    	// If the device reports SERV_STATE_PLAY, the app attaches to the running stream with no
    	// guard period. Otherwise it replays the last URL, falling back to the first site.
    	if (Monitor.getGBxFwInfo().getNetRadioState() == GBxFirmwareInfo.SERV_STATE_PLAY) {
    		Log.w(TAG, "onResume. Start PollingInfoTask");
			polling_task = new PollingInfoTask();
	        // Attaching to an already playing stream starts the counter at 0, so the first query
	        // comes after one 1 s sleep.
	        polling_task.execute(0);
	        
	        playButton.setClickable(true);
	        playButton.setVisibility(View.VISIBLE);
	        playButton.setBackgroundDrawable(stopBackground);
		} else {
			String url = mSettings.getString(LAST_SELECT_URL, "");
			// If no station is saved, the first site in the database is tried instead.
			if (url.length() == 0 && mSites != null && mSites.get(0) != null)
				url = mSites.get(0).getURL();
			
			if (url != null && url.length() > 0 && _play(url)) {
				// The button stays hidden and unclickable until the first full info reply
				// re-enables it.
				playButton.setClickable(false);
				playButton.setVisibility(View.INVISIBLE);
			    playButton.setBackgroundDrawable(stopBackground);
			} else {
				playButton.setClickable(true);
				playButton.setVisibility(View.VISIBLE);
			    playButton.setBackgroundDrawable(playBackground);
			}
		}
		// Removes the notification that onStop posts while the activity is in the background.
		Monitor.cancelNotification();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.netradio, menu);
		
		mMenuMode = menu.findItem(R.id.menu_mode);
		
		Drawable mode_bg = this.getResources().getDrawable(R.drawable.rawplay_player);
		
		mMenuMode.setIcon(mode_bg);
		mMenuMode.setVisible(true);
		
		return true;
	}

	/**
	 * Builds a simple message dialog whose OK button only dismisses it.
	 */
	private AlertDialog getAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int which) {
					}
		});
		return builder.create();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_mode:
	    	// Playback is stopped and polling flagged to end before switching to the file player
	    	// screen.
	    	ctrlSend("Stop");
	    	if (polling_task != null)
	    		polling_task.cancel();
			Intent myIntent = new Intent(this, RawPlayActivity.class);
			startActivity(myIntent);
			finish();
			break;
		case R.id.menu_folder:
			if (ref != null) {
				// The browser opens at the last directory used and lists only m3u files. Its
				// result comes back to onActivityResult under request code 2.
				Intent fileExploreIntent = new Intent("com.pelravia.SELECT_FILE_ACTION", null, ref, FileBrowserActivity.class);
											
				String dir = mSettings.getString(LAST_SELECT_DIRECTORY, null);
				if (dir != null)
					fileExploreIntent.putExtra("com.pelravia.directoryPath", dir);
							
				fileExploreIntent.putExtra("com.pelravia.filterExtension", "m3u");
							
				startActivityForResult(fileExploreIntent, 2);
			}
			break;
		case R.id.menu_about:
			GBxFirmwareInfo info = Monitor.getGBxFwInfo();
			if (info != null) {
				getAlertDialog("About", "Example Audio Co.\n" + "Internet Radio Player AD.\n" +
						"Build: " + Monitor.getBuildDate() + "\n" + 
						"HW: " + info.getHw().toUpperCase(Locale.getDefault()) + "\n" +
						"Firmware: " + info.getBuildTime() + "\n" +
						"GO Channel: " + info.getGoChannel() + "\n" +
						"Device: " + Monitor.getConnectedDevice()).show();
			}
			else {
				getAlertDialog("About", "Example Audio Co.\n" + "Internet Radio Player AD.\n" +
						"Build: " + Monitor.getBuildDate() + "\n" + 
						"Device: " + Monitor.getConnectedDevice()).show();
			}	
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * A non-cancellable spinner shown during the exit teardown; onDestroy dismisses it.
	 */
	private void showClosingDialog()
	{
		pd = new ProgressDialog(this);
		pd.setTitle("Disconnect and Close App...");
		pd.setMessage("Please wait.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}
	
	@Override
	public void onStop() { 
		super.onStop();
		Log.v(TAG, "onStop...");
		
		// Polling is flagged to stop, but nothing tells the device to stop, so the stream keeps
		// playing in the background. The notification names the station when it is known. It is
		// suppressed only when the user is exiting through the back dialog and no station name is
		// known.
		Monitor.resetNetRadioState();
		if (polling_task != null)
			polling_task.cancel();
		if (organization != null) {
			Monitor.sendNetradioNotification(NetRadioActivity.class, "Internet radio:" + organization);
		}
		else if (mBackPressExit == false) {
			Monitor.sendNetradioNotification(NetRadioActivity.class, "Internet radio playing");
		}
	}
	
	private void openSiteDelectConfirmDailog(final String name)
	{	
		// The static ad holds the dialog while it is open, and either button clears it. A
		// successful delete rebuilds the list.
		ad = new AlertDialog.Builder(this)
		.setTitle("Delete Site")
		.setMessage("Name: " + name)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		
				ad = null;
				if (db_helper.deleteSite(name) == true)
					updateListView();
				else
					Toast.makeText (ref, "Delete Error.", Toast.LENGTH_SHORT).show();
			}
		})		
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		
				ad = null;
			}
		})
		
		.show();
	}
	
	private void openM3UConfirmDailog(String name, final String url)
	{	
		// The name field is prefilled and can be edited before saving. addSite returning false is
		// reported as a duplicate.
		final EditText txtUrl = new EditText(this);
		txtUrl.setInputType(InputType.TYPE_CLASS_TEXT);
		txtUrl.setText(name);
		
		ad = new AlertDialog.Builder(this)
		.setTitle("Import M3U")
		.setMessage("URL: " + url)
		.setView(txtUrl)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				String confirm_name = txtUrl.getText().toString();
				ad = null;
				netRadioSite site = new netRadioSite(confirm_name, url);
				if (db_helper.addSite(site) == true)
					updateListView();
				else
					Toast.makeText (ref, "Import Error. Duplicate resource.", Toast.LENGTH_SHORT).show();
			}
		})		
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		
				ad = null;
			}
		})
		
		.show();
	}
	
	public void updateM3UFile(String fn) {
		
		String line;
		String url = null;
		String name = null;
		boolean extm3u = false;
		
		if (fn != null) {
			try (InputStream fis = new FileInputStream(fn)) {
				InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
				BufferedReader br = new BufferedReader(isr);
	    	
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#EXTM3U")) {
						extm3u = true;
					} else if (line.startsWith("#EXTINF:") && extm3u == true) {
						int ls = line.indexOf(',');
						name = line.substring(ls + 1);
					} else if (line.startsWith("#")) {
							continue;
					} else if (line.startsWith("http://") && url == null) {
						url = line;
					}
				}
				br.close();
			} catch (Exception e) {
				Log.e(TAG, "e:" + e.toString());
				return;
			}
			
			if (url == null) 
				Toast.makeText (ref, "Import Error. Invalid m3u file.", Toast.LENGTH_SHORT).show();
			else {
				if (name == null) {
					// With no #EXTINF name, the file's base name is used: for example,
					// "/sdcard/radio/rock.m3u" gives "rock".
					int ls = fn.lastIndexOf('/') + 1;
					int le = fn.lastIndexOf('.');
					name = fn.substring(ls, le);
				}
				openM3UConfirmDailog(name, url);
			}
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            String file_name = data.getStringExtra("com.pelravia.filePathRet");
            // The chosen file's directory is saved so the next browse starts there.
            String dir = file_name.substring(0, file_name.lastIndexOf("/"));
            Log.e(TAG, "m3u file: " + file_name + " dir:" + dir);
            
            mSettings.edit().putString(LAST_SELECT_DIRECTORY, dir).commit();
            updateM3UFile(file_name);
          }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// Clearing ref lets a still-running poll task see that the activity is gone and stop.
		ref = null;
		Log.v(TAG, "onDestroy...");
		Monitor.cancelNotification();
		
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	  }
	  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         
    	// volume key
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Adjusts the phone's music stream silently, then pushes the new level to the device
			// through set_volume.
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			set_volume();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			set_volume();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			
			// confirm exit, then teardown
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					
					case DialogInterface.BUTTON_POSITIVE:					
			   			Log.v(TAG, "mBackPressExit = true");
						
			   			// On confirm, the device gets Teardown and polling is flagged to stop.
			   			// With the state machine alive, the app shows the closing spinner and
			   			// broadcasts a WFD disable action. Otherwise it finishes at once.
			   			ctrlSend("Teardown");
			   			
			    		if (polling_task != null) {
				    		polling_task.cancel();
				    	}
			   			
			    		if (Monitor.getSMAlive()) {
			    			showClosingDialog();
			    			// Setting this flag also suppresses the generic "playing" notification
			    			// in onStop.
			    			mBackPressExit = true;
						
							Intent message = new Intent("com.pelravia.rawplay.wfd.action");
							message.putExtra("com.pelravia.rawplay.wfd.action", Monitor.WFD_ACTION_DISABLE);
					        sendBroadcast(message);
		    			} else {
		    				finish();   				
		    			}
			   							
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						break;
						
					default:
						break;
					};
				}
			};
			
			new AlertDialog.Builder(this).setMessage("Exit RAW PLAY?")
				.setTitle("Internet Radio")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener)
				.show();
	
			return mBackPressExit ? true : false;
		}
		return false;
    }

    /**
     * Replaces "&#N;" and "&#xH;" references, so "&#72;&#x69;" becomes "Hi". A number that does
     * not parse becomes unknownCh, and an "&#" with no later ';' is copied through unchanged.
     */
    public static String decodeNumericCharacterReference(String input, char unknownCh) {
        StringBuffer sb = new StringBuffer();
        int amp, semi;
        for (int pos = 0; pos < input.length(); pos++) {
            amp = input.indexOf("&#", pos);
            if (amp == -1) {
                sb.append(input.substring(pos));
                break;
            }
            sb.append(input.substring(pos, amp));
            // pos now points at the ';', so the loop's pos++ resumes scanning right after it.
            pos = input.indexOf(";", amp);
            if (pos == -1) {
                sb.append(input.substring(amp));
                break;
            }
            String tok = input.substring(amp + 2, pos);
            int radix = 10;
            try {
                // A leading x or X switches the number to hex: for example, "x69" parses as 0x69.
                if (tok.startsWith("x") || tok.startsWith("X")) {
                    radix = 16;
                    tok = tok.substring(1);
                }
                sb.append((char) Integer.parseInt(tok, radix));
            }
			catch (NumberFormatException e) {  
		        sb.append(unknownCh);
		    }  
        }
        return sb.toString();
    }

    
	// polling for stream info
    private class PollingInfoTask extends AsyncTask<Integer, Integer, Void> {
    	
    	/**
    	 * Set by this class's cancel(), not by AsyncTask.cancel. The loop checks it only at the
    	 * top of each pass.
    	 */
    	private boolean cancel = false;
    	private int loop_count = 0;
    	private String error = null;

    	@Override
    	protected void onPreExecute() {

    		super.onPreExecute();
    		Log.w(TAG, "onPreExecute");
    		Monitor.setNetRadioState();
    	}

    	public void cancel() {
    		cancel = true;
    	}

    	/**
    	 * A station tap calls this to restart the guard period without creating a new task.
    	 */
    	public void resetCount(int val) {
    		loop_count = val;
    	}
    	
    	public int getCount() {
    		return loop_count;
    	}
    	
	    /**
	     * Sends Info_Title or Info_All and reads "key : value" lines until a blank line or the end
	     * of the stream. Each known key is stored in the activity's shared fields: for example,
	     * "title : Song" becomes "Song" through substring(8). On success it posts a UI refresh and
	     * returns true.
	     */
	    private boolean queryNetradioInfo(final boolean title_only) throws Exception {
	    	
    		int line_count = 0;
	    	Socket ctrl_socket = new Socket(host, ctrl_port);  	
	    	// The finally closes the connection on every return and exception.
	    	try {
			DataOutputStream outToServer = new DataOutputStream(ctrl_socket.getOutputStream());
		    BufferedReader inFromServer = new BufferedReader(new InputStreamReader(ctrl_socket.getInputStream()));
		    
			if (title_only == true)
				outToServer.writeBytes("Info_Title NETRADIO/1.0\n");
			else
				outToServer.writeBytes("Info_All NETRADIO/1.0\n");
		    
		    String resp;
			while ( (resp = inFromServer.readLine()) != null && resp.length() != 0) {
				line_count++;
				// The first line is the status, "NETRADIO/1.0 <code> ...", split on runs of
				// spaces. Any code other than 200 returns false. 409 broadcasts RawAudio.RESULT
				// with RET_HIJACK and stops polling, 408 keeps the third token in error and stops, and
				// other codes are left to the caller's retry count.
				if (line_count == 1 && resp.startsWith("NETRADIO/1.0 ")) {
					final String delims = "[ ]+";
				    String[] tokens = resp.split(delims);
				    // For example, "NETRADIO/1.0 408 X" splits into {"NETRADIO/1.0", "408", "X"},
				    // so the code is 408 and the error text is "X".
				    int state = Integer.parseInt(tokens[1]);
				    if (state != 200) {
				    	Log.e(TAG, "state != 200. resp:" + resp);
				    	// With the activity already destroyed, any non-200 code ends polling.
				    	if (ref == null) {
					    	cancel = true;
				    	} else if (state == 409) {
					    	Log.e(TAG, "state == 409. hijack");
							Intent message = new Intent("RawAudio.RESULT");
							message.putExtra(Intent.EXTRA_TEXT, Integer.toString(RawAudioPlayBackService.RET_HIJACK));
					        sendBroadcast(message);
					    	cancel = true;
				    	} else if (state == 408) {
					    	Log.e(TAG, "state == 408 msg:" + tokens[2]);
					    	error = tokens[2];
				    		cancel = true;
				    	}
				    	return false;
				    }
				}
				Log.d(TAG, "resp:" + resp);
				
				if (resp.startsWith("title : ")) {
					title = resp.substring(8).trim();
				}
				else if (resp.startsWith("organization : ")) {
					organization = resp.substring(15).trim();
				}
				else if (resp.startsWith("codec : ")) {
					codec = resp.substring(8).trim();
				}
				else if (resp.startsWith("start_time : ")) {
					start_time = resp.substring(13).trim();
				}
				else if (resp.startsWith("url : ")) {
					url = resp.substring(6).trim();
				}
				else if (resp.startsWith("location : ")) {
					location = resp.substring(11).trim();
				}
				else if (resp.startsWith("genre : ")) {
					genre = resp.substring(8).trim();
				}
				else if (resp.startsWith("bitrate : ")) {
					bitrate = resp.substring(10).trim();
				}
			}
			
			// The runnable reads the shared fields when it runs on the UI thread, not when it is
			// posted. It does nothing until start_time is known.
			runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				String val;
    				Log.w(TAG, "runOnUiThread Start");
    				
    				if (start_time != null) {
    					Log.w(TAG, "runOnUiThread title:" + title);
						// The title is set only when it changed, so an unchanged title keeps its
						// scroll running. A title starting with "&#" is decoded, and any bad
						// reference becomes a space.
						if (title != null && title.length() > 0 && 
								mMusicNameTextView.getText().equals(title) == false) {
		    				Log.w(TAG, "runOnUiThread set title:");      				
							if (title.startsWith("&#"))
								mMusicNameTextView.setText(decodeNumericCharacterReference(title, ' '));
							else
								mMusicNameTextView.setText(title);
		    		 		if (mMusicNameTextView.isNeedScrolling())
		    		 			mMusicNameTextView.startScroll();
		    		 		else {
		    		 			mMusicNameTextView.pauseScroll();
		    	   				mMusicNameTextView.setVisibility(View.VISIBLE);
		    		 		}
						}
						
						if (title_only == false) {
	    					// start_time is seconds since the epoch, multiplied by 1000 to get
	    					// milliseconds and shown in local time.
	    					Timestamp stamp = new Timestamp(Integer.parseInt(start_time) * (long)1000);
	    					Date date = new Date(stamp.getTime());
	    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    					mPlayDurationTextView.setText("Since " + sdf.format(date));
	    					
	    					Log.w(TAG, "runOnUiThread set mArtistNameTextView");
							if (organization != null) {
								mArtistNameTextView.setText(organization);
							}
							
			    	 		if (codec != null) {
			    	 			Log.w(TAG, "runOnUiThread set mMusicDetailTextView");
			    	 			if (codec.startsWith("MPEG-1 layer 3") && bitrate != null) {
			    	 				// bitrate is in bit/s: for example, "128000" shows as "mp3
			    	 				// bitrate:128kbps". "MPEG Audio" is shown as aac, and any
			    	 				// other codec clears the detail text.
			    	 				val = "mp3 bitrate:" + Integer.parseInt(bitrate)/1000 + "kbps";
			    	 			} else if (codec.startsWith("MPEG Audio")) {
					 				val = "aac";
			    	 			} else {
			    	 				val = null;
			    	 			}
			    		 		mMusicDetailTextView.setText (val);
			    	 		}
			    	 		
			    	 		if (url != null) {
			    	 			int idx = getIndex(url);
		    					if (idx >= 0) {
			    	 				mPlayListAD.setSelectedPosition(idx);
			    	 				mPlayListAD.setAnimationDrawable(true);
			    	 				mPlayList.setSelection(idx);
			    	 				// This is the only place that saves LAST_SELECT_URL, so
			    	 				// onResume replays a URL the device itself reported and that
			    	 				// matches a stored site.
			    	 				if (mSettings.getString(LAST_SELECT_URL, "").equals(url) == false)
			    	 					mSettings.edit().putString(LAST_SELECT_URL, url).commit();	 
				    	 		}
			    	 		}
			    	 		
			    	 		// Only a full-info reply shows and enables the play button again.
			    	 		playButton.setClickable(true);
	    					playButton.setVisibility(View.VISIBLE);
	    					playButton.setBackgroundDrawable(stopBackground);
						}
   					}
    			}
    		});
    	      
		    
			outToServer.close();
			inFromServer.close();
			ctrl_socket.close();
			Log.d(TAG, "queryNetradioInfo done.");
			
		    return true;
	    	} finally {
	    		ctrl_socket.close();
	    	}
		}
		
    	// doInBackground
 	    @Override
    	protected Void doInBackground(Integer... params) {
	    	
    		// On each pass, full info is queried while start_time is unknown; after that, a
    		// title-only query runs when the counter is a multiple of 10, roughly every 10 s.
    		// Other passes only sleep. Guard passes (counter 0 or below) never query, so they
    		// cannot fail.
    		int failure_count = 0;
	    	loop_count = params[0];
    		
	 		Log.w(TAG, "doInBackground Start. Initial loop_count:" + loop_count);
    		
    		// poll until cancelled or too many failures
    		while (cancel == false) {
    		   
    		   boolean ret = true; 
   			   try {
	    		   if (loop_count > 0 && start_time == null) {
	    			   ret = queryNetradioInfo(false);
	    		   }
	    		   else if (loop_count > 0 && loop_count % 10 == 0) {
	    			   ret = queryNetradioInfo(true);
	    		   }
    		   } catch (Exception e) {
    			   Log.e(TAG, "e:" + e.toString());
    			   ret = false;
    		   }
	    		   
	           try {
	        	   // On a false reply or a failed query the counter is not advanced, so the same
	        	   // query is retried after 10 s. The post-increment lets three consecutive failures
	        	   // pass and breaks on the fourth. A cancel set inside the query takes effect only
	        	   // after this 10 s sleep.
	        	   if (ret == false && loop_count > 0) {
	        		   Thread.sleep(10000);  // 10sec
	        		   if (failure_count++ >= 3) {
	        			   Log.e(TAG, "failure_count++ >= 3 , exit loop.");
	        			   error = "Stream Stop: Error or failed to retrive.";
	        			   break;
	        		   }
	        	   }
	        	   else {
	        		   Thread.sleep(1000);  // 1sec
	        		   loop_count++;
	        		   // Any successful pass resets the count, so only consecutive failures can end
	        		   // the loop.
	        		   failure_count = 0;
	        	   }
	        	   
	           } catch (Exception e) {
        		   Log.e(TAG, "e:" + e.toString());
	           }
    	}
	    Log.w(TAG, "doInBackground Finish");
    	return null;
    }
 	    
 	   @Override
    	protected void onProgressUpdate(Integer... progress) {
 		   Log.w(TAG, "onProgressUpdate progress:" + progress[0]);
    	}
 	   
	    @Override
    	protected void onPostExecute(Void v) {
	    	Log.w(TAG, "onPostExecute Finish");
	    	// A task that was replaced or stopped leaves the current one and its info alone.
	    	if (polling_task != this)
	    		return;
	    	// Clearing start_time means no later UI runnable from this task will update the views.
	    	start_time = null;
	    	
    		runOnUiThread(new Runnable() {
    		    public void run() {
    		    	// The view reset is posted to the UI thread. polling_task is cleared right
    		    	// away, so the play button treats the player as stopped.
    		    	playButton.setBackgroundDrawable(playBackground);
					clearInfo();
    		    }
    		});
	    	
    	    polling_task = null;
    } 
   }
}
