/*
 * Fetches a device's status page over HTTP and turns its "KEY:value" lines into fields that the
 * getters expose. The constructor makes up to three attempts with `retrieveFwInfo`, pausing one
 * second after each failure, and stores the outcome for `getInfoAvailable`. The whole exchange
 * runs on the calling thread, so construction blocks until it succeeds or the attempts run out.
 * Fields are never reset between attempts, so values parsed by a failed attempt stay and count
 * toward the next attempt's check.
 */
package com.pelravia.rawplay;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GBxFirmwareInfo
{
	public static final String TAG = "GBxFirmwareInfo";

	/**
	 * Values produced by `getLinkState` from the STA_LINK line.
	 */
	public static final int CONN_STATE_UNLINK = 0;
	public static final int CONN_STATE_CONNECTED = 1;
	public static final int CONN_STATE_DISCONNECT = 2;

	/**
	 * Values produced by `getServState` for every *_STATE line.
	 */
	public static final int SERV_STATE_UNKNOWN = 0;
	public static final int SERV_STATE_PLAY = 1;
	public static final int SERV_STATE_PAUSE = 2;
	public static final int SERV_STATE_STOP = 3;

	/**
	 * Set once at the end of the constructor; true only if some attempt passed the required-field
	 * check.
	 */
	private boolean mRet = false;
	private String mHw = null;
	private String mSwBuild = null;
	private String mBuildTime = null;
	private String mBoardId = null;

	private String mUplinkSsid = null;
	private int mStaLinkState = CONN_STATE_UNLINK;
	private int rad44100_state = SERV_STATE_UNKNOWN;
    private int shairport_state = SERV_STATE_UNKNOWN;
    private int a2dpd_state = SERV_STATE_UNKNOWN;
    private int airplayd_state = SERV_STATE_UNKNOWN;
    private int dmr_uplink_state = SERV_STATE_UNKNOWN;
    private int dmr_downlink_state = SERV_STATE_UNKNOWN;
    private int netradio_state = SERV_STATE_UNKNOWN;
    private boolean audio_device_hijack = false;
    private int channel = 0;
	
	/**
	 * Matches by substring in the listed order, and the first hit wins. For example " PLAYING"
	 * contains "PLAY" and gives SERV_STATE_PLAY. A null value, or a value matching none of the
	 * words, stays SERV_STATE_UNKNOWN.
	 */
	private int getServState(String val) {
		int state = SERV_STATE_UNKNOWN;
		if (null != val) {
			if(val.contains("UNKNOWN"))
				state = SERV_STATE_UNKNOWN;
			else if(val.contains("PLAY"))
				state = SERV_STATE_PLAY;
			else if(val.contains("PAUSE"))
				state = SERV_STATE_PAUSE;
			else if(val.contains("STOP"))
				state = SERV_STATE_STOP;
		}
		return state;
	}

	/**
	 * Matches by substring in the listed order, so the first contained word decides. For example
	 * "CONNECTED" gives 1. A null value, or a value with no known word, gives CONN_STATE_UNLINK.
	 */
	private int getLinkState(String val) {
		int state = CONN_STATE_UNLINK;
		if (null != val) {
			if(val.contains("UNLINK"))
				state = CONN_STATE_UNLINK;
			else if(val.contains("CONNECTED"))
				state = CONN_STATE_CONNECTED;
			else if(val.contains("DISCONNECT"))
				state = CONN_STATE_DISCONNECT;
		}
		return state;
	}

	/**
	 * Uses 2500 ms for both the connect timeout and the read timeout.
	 */
	public GBxFirmwareInfo(String url) {
		this(url, 2500);
	}

	/**
	 * Each attempt can spend up to the connect timeout plus the read timeout for each blocking
	 * read.
	 */
	public GBxFirmwareInfo(String url, int timeout_ms) {
		boolean ret = false;
		for (int i = 0; i < 3; i++) {
			ret = retrieveFwInfo(url, timeout_ms);
			if (ret)
				break;

			Log.e(TAG, "retrieveFwInfo failed. retry:" + i);
			// This sleep also follows the third failed attempt, so a full failure adds three
			// seconds of pauses.
			sleep(1000);
		}
		mRet = ret;
	}

	/**
	 * An interrupt only logs and ends the pause early; the retry loop then carries on.
	 */
	private void sleep(int sleep_ms) {
		try {
			Thread.sleep(sleep_ms);
		} catch (InterruptedException e) {
			Log.d(TAG, "Child interrupted. e:" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * The device answers with one "KEY:value" entry per line.
	 */

	private boolean retrieveFwInfo(String urlstr, int timeout_ms) {
		// Reads the body line by line and, for each known prefix, keeps the text after it; the
		// substring offset equals the prefix length, e.g. "SW_BUILD:" is 9 characters. Any
		// exception, including a bad number, makes this attempt return false but leaves fields
		// already set in place.
		try {
			boolean ret = false;
			// allow network access on the calling thread
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			// The permissive policy stays on this thread after the method returns.
			StrictMode.setThreadPolicy(policy);

			URL url = new URL(urlstr);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setUseCaches(false);
			con.setConnectTimeout(timeout_ms);
			con.setReadTimeout(timeout_ms);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			// Values are not trimmed, so "HW: X" is stored as " x". A key that repeats overwrites
			// the earlier value, and unknown lines are ignored.
			for (String line; (line = reader.readLine()) != null;) {
				if (line.startsWith("HW:")) {
					mHw = line.substring(3).toLowerCase();
				} else if (line.startsWith("SW_BUILD:")) {
					mSwBuild = line.substring(9);
				} else if (line.startsWith("Build time:")) {
					mBuildTime = line.substring(11);
				} else if (line.startsWith("GO_CHANNEL:")) {
                    // Integer.parseInt throws on spaces or non-digits, which aborts the whole
                    // attempt.
                    channel = Integer.parseInt(line.substring(11));
				} else if (line.startsWith("BOARD_ID:")) {
					mBoardId = line.substring(9);
				} else if (line.startsWith("STA_LINK:")) {
					mStaLinkState = getLinkState(line.substring(9));
				}  else if (line.startsWith("RAD44100_STATE:")) {
					rad44100_state = getServState(line.substring(15));
				}else if (line.startsWith("UPLINK_SSID:")) {
					mUplinkSsid = line.substring(12);
				} else if (line.startsWith("NETRADIO_STATE:")) {
                    netradio_state = getServState(line.substring(15));
                } else if (line.startsWith("SHAIRPORT_STATE:")) {
                    shairport_state = getServState(line.substring(16));
                } else if (line.startsWith("A2DPD_STATE:")) {
                    a2dpd_state = getServState(line.substring(12));
                } else if (line.startsWith("DMR_UPLINK_STATE:")) {
                    dmr_uplink_state = getServState(line.substring(17));
                } else if (line.startsWith("DMR_DOWNLINK_STATE:")) {
                    dmr_downlink_state = getServState(line.substring(19));
                } else if (line.startsWith("AIRPLAYD_STATE:")) {
                    airplayd_state = getServState(line.substring(15));
                } else if (line.startsWith("AUDIO_DEVICE_HIJACK:")) {
                    // Any nonzero integer counts as hijacked.
                    if(Integer.parseInt(line.substring(20))==0)
                        audio_device_hijack = false;
                    else
                        audio_device_hijack = true;
                }
			}
			reader.close();
			con.disconnect();

			//to check if necessary information is retrieved properly
			if ((null != mHw) && (!mHw.equals("")) && (null != mSwBuild)
					&& (!mSwBuild.equals("")) && (null != mBuildTime)
					&& (!mBuildTime.equals("")) && 
					(null != mBoardId) && (!mBoardId.equals(""))) {
				Log.d(TAG, "HW:" + mHw + " SW_BUILD:" + mSwBuild
					 + " Build time:" + mBuildTime 
					 + " mGB_BoardId:" + mBoardId 
					 + " STA_LINK:" + mStaLinkState);
				ret = true;
			}
			return ret;
		} catch (Exception e) {
			Log.e(TAG, "retrieveFwInfo Exception. e:" + e.toString());
			return false;
		}
	}

	public int getLinkState() {
		return mStaLinkState;
	}

	public String getHw() {
		return mHw;
	}

	public String getSwBuild() {
		return mSwBuild;
	}

	public String getBuildTime() {
		return mBuildTime;
	}
	
	public String getBoardId() {
		return mBoardId;
	}
	
	public int getRad44100State(){
		return rad44100_state;
	}

    public int getNetRadioState(){
        return netradio_state;
    }
    public int getShairportState(){
        return shairport_state;
    }
    public int getA2dpdState(){
        return a2dpd_state;
    }
    public int getDmrUplinkState(){
        return dmr_uplink_state;
    }
    public int getDmrDownlinkState(){
        return dmr_downlink_state;
    }
    public int getAirPlaydState(){
        return airplayd_state;
    }
    /**
     * Stays 0 unless a GO_CHANNEL line was parsed.
     */
    public int getGoChannel(){
        return channel;
    }
    public boolean IsAudioDeviceHijack(){
        return audio_device_hijack;
    }

	public boolean getInfoAvailable() {
		return mRet;
	}

	public String getUplinkSsid() {
		return mUplinkSsid;
	}

}
