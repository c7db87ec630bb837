/*
 * Streams decoded audio from a local file to a network receiver over two TCP sockets: a data
 * socket on the given port and a control socket on port + 1 that carries newline-terminated text
 * commands. Each ACTION_SEND_FILE intent runs on the IntentService worker thread. onHandleIntent
 * reads the file's metadata and then calls processs_single_task up to three times. Each attempt
 * opens the native decoder, rejects unusable media, connects both sockets, and sends SETUP and
 * VOL. snedRawPCM then pumps decoded chunks until the stream ends or a stop flag is seen. A
 * broadcast receiver registered in onCreate runs on the main thread, writes control commands to
 * the same socket and sets bStop and bStopCmd, which the worker polls. Static fields expose state,
 * progress and media details to other classes.
 */
package com.pelravia.rawplay;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Date;

public class RawAudioPlayBackService extends IntentService {

	static {
		// Runs once when the class loads, so the native methods below are linked before any
		// instance calls them.
		System.loadLibrary("decode");
	}

	/**
	 * The return value is stored as mediaDuration and checked against MIN_MEDIA_DURATION; a
	 * negative value is treated as failure to open the file.
	 */
	public native int decodeMedia(String path, boolean localDecode);

	/**
	 * Fills pcm and returns the number of bytes to send. A negative value ends the stream in
	 * snedRawPCM; zero sends nothing for that round.
	 */
	public native int decodeGetPCM(byte[] pcm);

	/**
	 * Called on each rejection path and in the finally block of processs_single_task; onDestroy
	 * calls it again unless the state is STATE_DONE.
	 */
	public native void decodeClose();

	public native void decodeReset();

	public native int getSimpleRate();

	public native int getChannel();

	public native int getPosition();
	
	public native int getBitPerSample();
	public native boolean getForce16Bit();
	
	public native void seekTo(int positionMs);
	
	public native boolean getFlacEncSupport();
	
	/**
	 * Blocks the worker after SETUP and VOL are sent and before snedRawPCM starts, while the state
	 * is STATE_BUFFERING.
	 */
	public native void waitForBufferFull();
	
	public final static String RawAudioVersion10 = " RawAudio/1.0\n";
	public final static String RawAudioVersion11 = " RawAudio/1.1\n";

	/**
	 * Appended to every control command; the leading space and trailing newline make each command
	 * one text line.
	 */
	private String RawAudioVersion = " RawAudio/1.1\n";

	public final static String Mixer_VOL = "RawAudio.VOL";
	public final static String PROGRESS_UPDATE = "RawAudio.PROGRESS";
	public final static String RAWAUDIO_RESULT = "RawAudio.RESULT";
	public final static String RAWAUDIO_ACTION_SETUP = "RawAudio.SETUP";
	public final static String RAWAUDIO_ACTION_INFO = "RawAudio.INFO";
	public final static String RAWAUDIO_ACTION_STOP = "RawAudio.STOP";
	public final static String RAWAUDIO_ACTION_STOP_RELEASE = "RawAudio.STOP_RELEASE";
	public final static String RAWAUDIO_ACTION_PLAY = "RawAudio.PLAY";
	public final static String RAWAUDIO_ACTION_SEEK = "RawAudio.SEEK";
	public final static String RAWAUDIO_ACTION_PAUSE = "RawAudio.PAUSE";
	public final static String RAWAUDIO_ACTION_VOL = "RawAudio.VOL";
	public final static String RAWAUDIO_ACTION_TEARDOWN = "RawAudio.TEARDOWN";
	public final static String RAWAUDIO_STOP_RELEASE = "RawAudio.stop.bRelease";
	
	public final static String STATUS_UPDATE = "RawAudio.STATUS";
	
	public final static String STATUS_BUFFERING = "BUFFERING";
	public final static String STATUS_CONNECTING = "CONNECTING";
	public final static String STATUS_FINISH = "FINISH";
	public final static String STATUS_STOP = "STOP";
	public final static String STATUS_PLAYING = "PLAYING";
	public final static String STATUS_EXCEPTION = "EXCEPTION";

	public final static String ACTION_SEND_FILE = "com.pelravia.SEND";
	public final static String FLUSH_ALL = "com.pelravia.FLUSH_ALL";
	public final static String INITIALIZE = "initialize";
	public final static String EXTRAS_FILE_PATH = "file_url";
	public final static String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";
	public final static String EXTRAS_GROUP_OWNER_PORT = "go_port";
	public final static String EXTRAS_FILE_LENGTH = "file_length";

	/**
	 * Retry numbers 0 to RETRY_LIMIT - 1 index SOCKET_TIMEOUT, so this limit must not exceed that
	 * array's length of 3.
	 */
	private final static int RETRY_LIMIT = 3;

	/**
	 * Set just before the socket write, so a logged progress_location of 13 in an IOException
	 * shows that the write failed.
	 */
	public final static int TCP_WRITE_POSITION = 13;

	/**
	 * Negative outcome codes, returned by processs_single_task and broadcast as RAWAUDIO_RESULT.
	 * ECONNRESET, EPIPE and TIMEOUT lead to another attempt in onHandleIntent.
	 */
	public final static int RET_STOP = -1;
	public final static int RET_FINAL = -2;
	public final static int RET_EXCEPTION = -3;
	
	public final static int RET_HIJACK = -4;
	
	public final static int RET_OPENSLES_ERROR = -10;
	
	public final static int RET_SMALL_FILE = -11;
	
	public final static int RET_BAD_RATE = -12;
	
	public final static int RET_TCP_ECONNRESET = -13;
	public final static int RET_TCP_EPIPE = -14;
	
	public final static int RET_TCP_TIMEOUT = -15;

	public final static int RET_OK = 0;

	public final static int AUDIO_DEVICE_CLOSED = 0;
	public final static int AUDIO_DEVICE_OPENED = 1;
	public final static int AUDIO_DEVICE_HIJACK = 2;

	private final static int SIZE_OF_BUFFER =  0x1800;
	
	/**
	 * Media whose decoded duration is below this value is rejected with RET_SMALL_FILE before any
	 * socket is opened.
	 */
	public final static int MIN_MEDIA_DURATION = 35000;
	
	/**
	 * The nonzero PROTO values are bit flags OR'ed into the last SETUP field. For example, FLAC
	 * support in P2P mode gives 2 | 1 = 3, and zero means raw data over Wi-Fi.
	 */
	public final static int PROTO_DATA_RAW = 0;
	public final static int PROTO_DATA_FLAC = 2;
	
	/**
	 * processs_single_task picks an entry by its zero-based retry index.
	 */
	private final static int[] SOCKET_TIMEOUT = { 3000, 4000, 6000 };
	
	/**
	 * The worker sleeps this long after sending FINAL or FINAL_TEARDOWN, then sets the state to
	 * STATE_DONE.
	 */
	private final static int FINAL_BUFFERING_TIME = 6000; 
	
	public final static int PROTO_CONN_MODE_WIFI = 0;
	public final static int PROTO_CONN_MODE_P2P = 1;

	/**
	 * Set by FLUSH_ALL and by the receiver's stop actions on the main thread. snedRawPCM checks it
	 * after each chunk. It is cleared by INITIALIZE and at the start of each send-file intent.
	 */
	boolean bStop = false;
	private Socket raw_audio_pcm_socket = null;
	private Socket raw_audio_ctrl_socket = null;
	public long mediaDuration = 0l;
	/**
	 * Set only by the receiver's stop and teardown actions and cleared before each attempt's
	 * buffering step. It turns any snedRawPCM result into RET_STOP.
	 */
	private boolean bStopCmd = false;
	/**
	 * Once TEARDOWN sets this, onHandleIntent ignores every later send-file intent for this
	 * service instance.
	 */
	private boolean bTeardown = false;
	/**
	 * Holds the last volume percent sent, so sendVolume can skip writes when nothing has changed.
	 */
	private int raw_Volume = 0;
	private AudioManager audio;

	public static final String TAG = "RawAudioPlayBack";
	
	private final IntentFilter intentFilter = new IntentFilter();
	
	 private static int progress_count=0;
	 /**
	  * Marks the step the worker has reached; error logs include it, and getProgessLocation
	  * exposes it.
	  */
	 private static int progress_location=0;
	 
	 private static Date StartPlayTime = null;
	 
	 private static Time  NowTime = new Time();
	 
	 private static int mediaSimpleRate = 0;
	 private static int mediaChannel		= 0;
	 private static int mediaBitPerSample = 0;
	 private static String mediaArtist = null;
	 private static String mediaBitRate = null;
	 private static String mediaType = null;
	 
	 /**
	  * Holds one of the STATE_ constants, which the worker updates as it moves through each
	  * attempt.
	  */
	 private static int mServiceState = 0;
     private static boolean bSleep = false;
      /**
       * Backoff in milliseconds before the next attempt; it is set after a retryable failure and
       * reset to zero once it has been used.
       */
      private static int initialSleep = 0;


	
    /**
     * Must run before getPlayDuration, which reads StartPlayTime.
     */
    public static void initPlaybackTime()
    {
    	StartPlayTime = new Date(System.currentTimeMillis()); 
    }
    
    public static int getServiceState()
    {
    	return mServiceState;
    }
	
	public static int getProgessCount()
	{
		return progress_count;
	}
	
	public static int getProgessLocation()
	{
		return progress_location;
	}
	
	public static int getMediaSimpleRate()
	{
		return mediaSimpleRate;
	}
	
	public static int getMediaChannel()
	{
		return mediaChannel;
	}
	
	public static int getMediaBitPerSample()
	{
		return mediaBitPerSample;
	}
	
	public static String getMediaArtist()
	{
		return mediaArtist;
	}
	
	public static String getMediaBitRate()
	{
		return mediaBitRate;
	}
	
	public static String getMediaType()
	{
		return mediaType;
	}
	
	
	/**
	 * Returns the milliseconds since initPlaybackTime; it throws NullPointerException if
	 * initPlaybackTime was never called.
	 */
	public static long getPlayDuration()
	{
		Date Now = new Date(System.currentTimeMillis()); 
		return (Now.getTime() - StartPlayTime.getTime());
	}
	
	public static final int BANDWIDTH_OK = 0;
	public static final int BANDWIDTH_NOK= -1;
	
	/**
	 * Counts consecutive measurement windows whose rate fell below mBandWidthBaseLine; any window
	 * at or above the baseline resets it.
	 */
	private static int mBandWidthFailedCount=0;
	private static int mBandWidthBaseLine=0;

	public static int getBandwidthFailedCount()
	{
		return mBandWidthFailedCount;
	}
	
	/**
	 * bitrate is in bits per millisecond, as computed in snedRawPCM. With a baseline of 500, a
	 * rate of 400 increments the count and 600 resets it to 0.
	 */
	private static void updateBandwidthStatus(int bitrate)
	{
		if(bitrate < mBandWidthBaseLine) {
			mBandWidthFailedCount++;
		} else 
			mBandWidthFailedCount=0;
	}
	
	
	/**
	 * Runs on the main thread before IntentService queues the intent. This lets FLUSH_ALL raise
	 * bStop at once and stop a running send loop instead of waiting in the queue behind it.
	 * stopSelf(startId) matches the newest start request. START_REDELIVER_INTENT has the system
	 * redeliver the intent if the process dies first.
	 */
	@Override
	public int onStartCommand(Intent mIntent, int flags, int startId) {
		Log.d(TAG, "PlayBack Service onStartCommand. startID:" + startId);		

		if (mIntent.getAction().equals(FLUSH_ALL)) {
			bStop = true;

			stopSelf(startId - 1);
			stopSelf(startId);
		} else if (mIntent.getAction().equals(INITIALIZE)) {

			bStop = false;
			Log.d(TAG, "Services Initialize ");
		}	
		super.onStartCommand(mIntent, flags, startId);
		return START_REDELIVER_INTENT;
	}

	public RawAudioPlayBackService(String name) {
		super(name);
	}

	public RawAudioPlayBackService() {
		super("RawAudioPlayBackService");
	}

	/**
	 * Registers the receiver for the control actions. Mixer_VOL holds the same string as
	 * RAWAUDIO_ACTION_VOL, so VOL broadcasts reach the Mixer_VOL branch. On API 33 and later,
	 * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		intentFilter.addAction(RAWAUDIO_ACTION_STOP);
		intentFilter.addAction(RAWAUDIO_ACTION_STOP_RELEASE);
		intentFilter.addAction(RAWAUDIO_ACTION_PLAY);
		intentFilter.addAction(RAWAUDIO_ACTION_SEEK);
		intentFilter.addAction(RAWAUDIO_ACTION_PAUSE);
		intentFilter.addAction(RAWAUDIO_ACTION_VOL);
		intentFilter.addAction(RAWAUDIO_ACTION_TEARDOWN);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
		
		Log.d(TAG, "PlayBack Service onCreate.");
		
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public static int current_startId;

	/**
	 * Records startId for onHandleIntent's log; the intent must carry extras here.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d(TAG, "PlayBack Service onStart. startId:" + startId + " url:"
			+ intent.getExtras().getString(EXTRAS_FILE_PATH));
		
		current_startId = startId;

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "PlayBack Service onBind.");
		return super.onBind(intent);
	}
	
	public final static int STATE_UNDEF=0;
	public final static int STATE_STARTING=1;	
	public final static int STATE_FETCH_MEDIA=2;
	public final static int STATE_BUFFERING=3;
	public final static int STATE_CONNECTING=4;
	public final static int STATE_CONNECTIED=5;
	public final static int STATE_SEND_PCM=6;
	public final static int STATE_FINAL=7;
	public final static int STATE_DONE=8;
	
	public final static int STATE_EXCEPTION=-1;


	/**
	 * Pumps decoder chunks into the data stream until end of stream, a stop or an IOException, and
	 * returns a RET_ code. bStop is checked after a chunk is decoded but before it is written, so
	 * a stop drops that chunk. Every 50 chunks, it measures throughput and broadcasts progress.
	 */
	private synchronized int snedRawPCM(OutputStream o, long duration) {

		int rc = RET_EXCEPTION;
		long  total_len = 0;
		long last_total = 0;
		long last_time = 0;
		
		int len;
		byte[] aPcm = new byte[SIZE_OF_BUFFER];

		progress_count = 0;
		
		mServiceState = STATE_SEND_PCM;
		
		Log.d(TAG, "Into snedRawPCM bStop:" + bStop);
		progress_location = 10;

		try {
			while (true) {

				len = decodeGetPCM(aPcm);
				progress_location = 11;
				
				// A negative length ends the stream. FINAL_TEARDOWN is sent only for the last song
				// with repeat off; otherwise FINAL is sent.
				if (len < 0)
				{
					mServiceState = STATE_FINAL;
					if (Monitor.rawPlay_IsLastSong() &&  ! Monitor.rawPlay_GetRepeat())
						ctrlSend("FINAL_TEARDOWN " + RawAudioVersion);
					else	
						ctrlSend("FINAL " + RawAudioVersion);
										
					// Setting rc before the break lets a connection reset thrown by the flush or
					// close after the loop still be reported as RET_FINAL.
					rc = RET_FINAL;
					sleep(FINAL_BUFFERING_TIME);
					mServiceState = STATE_DONE;
					break;
				}
				progress_location = 12;
				if (bStop) {
					Log.d(TAG,"bStop");
					rc = RET_STOP;
					break;
				}
				progress_location = TCP_WRITE_POSITION;
								
				// Zero-length chunks skip the write but still count toward progress_count and the
				// 50-chunk window.
				if ( 0 < len)
					o.write(aPcm,0,len);
				
				progress_location = 14;
				
				progress_count++;
				total_len+=len;
				// The rate is bytes × 8 ÷ milliseconds, which gives bits per millisecond. For
				// example, 1,000,000 bytes in 4000 ms gives 8,000,000 ÷ 4000 = 2000, which is then
				// compared with the baseline.
				if ( progress_count % 50 == 0 && progress_count > 0 )
				{
					long now = System.currentTimeMillis();
					
					// The first sample only sets the reference point, because no earlier window
					// exists to measure against; a window shorter than 1 ms has no rate to measure.
					if (last_time != 0 && last_total != 0 && now > last_time)
					{
						long s = total_len - last_total;
						long t = now - last_time;
						updateBandwidthStatus((int) (s * 8 / t));
					}
					last_total = total_len;
					last_time = now;
					
					// Broadcasts the decoder position against mediaDuration.
					sendProgress(getPosition(),mediaDuration);
					
				}
			}	
			// Closing a socket's output stream also closes the socket itself.
			o.flush();
			o.close();
			
		} catch (IOException e) {
			mServiceState = STATE_EXCEPTION;
			Log.e(TAG, "snedRawPCM progress_location:" + progress_location + " e:" + e.toString());
			
			// The exception is classified by its text. ECONNRESET is checked before EPIPE, and a
			// reset that happens after a finished song keeps RET_FINAL. onHandleIntent uses these
			// codes to decide whether to retry.
			if (e.toString().contains("ECONNRESET") &&  rc == RET_FINAL ) {
				rc = RET_FINAL;
			} else if (e.toString().contains("ECONNRESET")) {
				rc = RET_TCP_ECONNRESET;
			} else if (e.toString().contains("EPIPE")) {
				rc = RET_TCP_EPIPE;
			} else {
				rc = RET_EXCEPTION;
				Log.e(TAG, "snedRawPCM e:" + e.toString());
			}
		}
		
		Log.d(TAG, "Leave snedRawPCM bStop:" + bStop + " rc:" + rc);

		return rc;
	}

	/**
	 * Closes only sockets that are still connected. The decoder is closed here unless the last
	 * send reached STATE_DONE.
	 */
	@Override
	public void onDestroy() {
	    try
	    {
		if (raw_audio_pcm_socket != null)
		{
			Log.d(TAG, "onDestroy : close raw_audio_pcm_socket.");
			if(raw_audio_pcm_socket.isConnected())
			{
				raw_audio_pcm_socket.close();
				raw_audio_pcm_socket = null;
			}

		}
			
		if (raw_audio_ctrl_socket != null)
		{
			Log.d(TAG, "onDestroy: close raw_audio_ctrl_socket.");
			if(raw_audio_ctrl_socket.isConnected()) {
				raw_audio_ctrl_socket.close();
				raw_audio_ctrl_socket = null;
			}			
		}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    if (mServiceState!=STATE_DONE)
	    	decodeClose();
		super.onDestroy();
		unregisterReceiver(mReceiver);
		Log.d(TAG, "Service onDestroy");		
	}

	private void sendStatus(String status)
	{
		// Listeners read the status word from EXTRA_TEXT.
		Intent message = new Intent(STATUS_UPDATE);		
		message.putExtra(android.content.Intent.EXTRA_TEXT, status);
		sendBroadcast(message);		
	}
	
	private void sendProgress(long progress, long length) {
		Intent message = new Intent(PROGRESS_UPDATE);		
		// The text has the form "position/length", for example "12000/240000".
		message.putExtra(android.content.Intent.EXTRA_TEXT, progress + "/" + length);
		sendBroadcast(message);
	}

	private void sendResult(int resultCode) {
		Log.d(TAG, "sendResult resultCode:" + resultCode);
		Intent message = new Intent(RAWAUDIO_RESULT);
		message.putExtra(android.content.Intent.EXTRA_TEXT, Integer.toString(resultCode));
		sendBroadcast(message);
	}

	/**
	 * Converts the music stream volume into a percent clamped to 0–99. For example, 15 of 15 gives
	 * 100, which becomes 99, and 7 of 15 gives 700 ÷ 15 = 46. It sends the value only when it
	 * differs from raw_Volume and records it only after a successful send.
	 */
	private void sendVolume() {
	
		if (raw_audio_ctrl_socket != null)
		{	
			// check change
			int CurrVol = (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100)
						/ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			if( CurrVol >= 100 )
				CurrVol = 99;

			if( CurrVol < 0 )
				CurrVol = 0;
			
			if (CurrVol != raw_Volume)
			{
	
				try {
					ctrlSend("VOL " + CurrVol + RawAudioVersion);
					raw_Volume = CurrVol;

				} catch (Exception e) {
	
					e.printStackTrace();
				}
			} 
		} else {
			Log.e(TAG, "sendVolume: ctrl socket is null");
		}
	}
	
	/**
	 * Reads the field once into a local, so a worker thread setting it to null between the check
	 * and the write cannot break this call. Without a socket, the command is dropped silently, and
	 * write errors propagate to the caller.
	 */
	public void ctrlSend(String cmd) throws IOException {
		Socket ctrl_socket = raw_audio_ctrl_socket;
		if (ctrl_socket != null ) {
			Log.d(TAG, "ctrlSend cmd:" + cmd);
			OutputStream o = ctrl_socket.getOutputStream();
			o.write(cmd.getBytes());
			o.flush();
		}
	}
	
	/**
	 * Builds a GBxFirmwareInfo for the URL that Monitor holds and returns its hijack answer.
	 */
	private boolean check_hijack()
	{
		String url = Monitor.GBx_FW_URL;
		GBxFirmwareInfo info = new GBxFirmwareInfo(url,1000);
		return info.IsAudioDeviceHijack();
	}
	
	/**
	 * Builds "SETUP duration rate channels bits flags" followed by the version. For example,
	 * 240000 ms at 44100 Hz in stereo, forced to 16-bit, with FLAC supported over Wi-Fi gives
	 * "SETUP 240000 44100 2 16 2 RawAudio/1.1\n".
	 */
	private String getSetUpString() {
		StringBuffer b = new StringBuffer();
		int flag = 0;
		b.append("SETUP ");
		b.append(mediaDuration);
		b.append(" ");
		b.append(mediaSimpleRate);
		b.append(" ");
		b.append(mediaChannel);
		b.append(" ");
		if (getForce16Bit())
			b.append("16");
		else
			b.append(mediaBitPerSample);
		
		b.append(" ");
		if (getFlacEncSupport())
			flag |= PROTO_DATA_FLAC;
		
		if (Monitor.isWifiDirectMode())
			flag |= PROTO_CONN_MODE_P2P;
		
		b.append(flag);
		b.append(RawAudioVersion);

		Log.d(TAG, "setup string:" + b.toString());
		return b.toString();
	}
	

	/**
	 * Starts at 500, doubles it for 88.2 kHz and 96 kHz, quadruples it for 176.4 kHz and 192 kHz,
	 * and doubles it again above 16 bits. For example, 192000 Hz at 24 bits gives 500 × 4 × 2 =
	 * 4000, and 44100 Hz at 16 bits stays 500.
	 */
	private int getBandWidthBaseLine(int rate,int ch,int bits)
	{
		int baseline = 500;
		
		switch(rate)
		{
			case 88200:
			case 96000:
				baseline = baseline * 2;
				break;
			case 176400:
			case 192000:
				baseline = baseline * 4;
				break;
			default:
				break;			
		}
		
		if (bits > 16)
			baseline = baseline * 2;
		
		return baseline;
	}
	
	
	/**
	 * Runs one playback attempt and returns a RET_ code; retry must be 0, 1 or 2. Every outcome
	 * except reset, EPIPE and timeout (when no hijack is found) broadcasts its own result, and
	 * onHandleIntent retries those three.
	 */
	private int processs_single_task(String fileUri,String host, int port,int retry)
	{
		int ret = 0;
		
		int timeout = SOCKET_TIMEOUT[retry];
		
		Log.d(TAG, "processs_single_task retry:" + retry + " timeout:" + timeout);
		
		// Waits out the backoff set by the previous failed attempt.
		if ( initialSleep != 0 )
		{
			sleep(initialSleep);
			initialSleep = 0;
		}
	
		

		// Closes sockets left over from an earlier attempt before new ones replace them.
		if (null != raw_audio_pcm_socket )
		{
			Log.w(TAG, "raw_audio_pcm_socket != null , close raw_audio_pcm_socket.");
			if(raw_audio_pcm_socket.isConnected()) {
				try {
					raw_audio_pcm_socket.close();
					raw_audio_pcm_socket = null;
				} catch (IOException e) {
					Log.w(TAG, "close raw_audio_pcm_socket exception. e:" + e.toString());
				}
			}
		}
		
		if (null != raw_audio_ctrl_socket )
		{
			Log.w(TAG, "raw_audio_ctrl_socket != null , close raw_audio_ctrl_socket.");
			if(raw_audio_ctrl_socket.isConnected()) {
				try {
					raw_audio_ctrl_socket.close();
					raw_audio_ctrl_socket = null;
				} catch (IOException e) {
					Log.w(TAG, "close raw_audio_ctrl_socket exception. e:" + e.toString());
				}
			}
		}
		
		progress_location = 2;
		mServiceState = STATE_FETCH_MEDIA;
		mediaDuration = decodeMedia(fileUri.substring(7),false);

		if (mediaDuration < 0l) {
			Log.d(TAG, "decodeMedia Error , ret:" + mediaDuration);
			decodeClose();
			sendResult(RET_OPENSLES_ERROR);
			ret = RET_OPENSLES_ERROR;
			return ret;					
		}
		
		mediaSimpleRate = getSimpleRate();
		mediaChannel		= getChannel();
		mediaBitPerSample = getBitPerSample();
		// The baseline is set from the decoder's format before the duration and rate checks, so it
		// is also updated for media that will be rejected.
		mBandWidthBaseLine= getBandWidthBaseLine(mediaSimpleRate,mediaChannel,mediaBitPerSample);
		
		
		if ( mediaDuration < MIN_MEDIA_DURATION )
		{
			Log.e(TAG, "MediaDuration too small. mediaDuration:" + mediaDuration);
			decodeClose();
			sendResult(RET_SMALL_FILE);
			ret = RET_SMALL_FILE;
			return ret;		
		}
		
		// Media at 22050 Hz or 11025 Hz is rejected before any connection is made.
		if (getSimpleRate() == 22050 || getSimpleRate() == 11025) {
			Log.e(TAG, "getSimpleRate() == 22050 ||  getSimpleRate() == 11025 , abort");
			decodeClose();
			sendResult(RET_BAD_RATE);
			ret = RET_BAD_RATE;
			return ret;				
		}

		progress_location = 3;
		sendProgress(0, mediaDuration);
		
		try 
		{
			// Connect to the server

			sendStatus(STATUS_CONNECTING);
			mServiceState = STATE_CONNECTING;
			
			// The data socket uses port and the control socket uses port + 1. The one-argument
			// connect sets no Java-level timeout.
			raw_audio_pcm_socket = new Socket();
			raw_audio_pcm_socket.setTrafficClass(0xC0);			
			raw_audio_pcm_socket.bind(null);
			raw_audio_pcm_socket.connect(new InetSocketAddress(host, port));
			
			progress_location = 4;
			
			raw_audio_ctrl_socket = new Socket();
			
			//Ref: IPTOS_LOWDELAY 0x10
			//    IPTOS_THROUGHPUT 0x08
			//    IPTOS_RELIABILITY 0x04
			//    IPTOS_LOWCOST 0x02
			
			raw_audio_ctrl_socket.setTrafficClass(0xB0);
			raw_audio_ctrl_socket.bind(null);			
			raw_audio_ctrl_socket.connect(new InetSocketAddress(host, port + 1));
			
			progress_location = 5;
			mServiceState = STATE_CONNECTIED;
			sendStatus(STATUS_PLAYING);
			if (RawPlayActivity.mOnPause)
				Monitor.sendPlayingNotification(RawPlayActivity.class, "Raw Audio Playing ...");
				
			
			// SETUP goes first on the control socket, followed by the volume, before buffering and
			// data start.
			ctrlSend(getSetUpString());
			ctrlSend("VOL " + Monitor.rawPlay_GetVolume() + RawAudioVersion);
			
			bStopCmd = false;
			progress_location = 6;		
			mServiceState = STATE_BUFFERING;
			
			waitForBufferFull();			
			
			progress_location = 7;
			int rc = snedRawPCM(raw_audio_pcm_socket.getOutputStream(),mediaDuration);

			Log.d(TAG, "snedRawPCM rc:" + rc + " bStopCmd:" + bStopCmd);
			progress_location = 20;

			// Give up
			if (bStopCmd) {
				// A stop from the receiver overrides whatever ended the loop, so the attempt is
				// reported as stopped and is not retried.
				rc = RET_STOP;
			}
			
	
			switch(rc)
			{
			case RET_FINAL:
				sendStatus(STATUS_FINISH);
				sendResult(RET_FINAL);
				ret = RET_FINAL;
				break;
			case RET_STOP:
				sendStatus(STATUS_STOP);
				sendResult(RET_STOP);
				ret = RET_STOP;
				break;
			case RET_TCP_ECONNRESET:
			case RET_TCP_EPIPE:	
				ret = rc;
				// On a reset or broken pipe, if another service has taken the audio device,
				// RET_HIJACK is returned; onHandleIntent does not retry it.
				if ( check_hijack() )
				{
					Log.w(TAG, "Audio Device hijack by another service.");
					sendResult(RET_HIJACK);
					ret = RET_HIJACK;
				}
				break;
			case RET_EXCEPTION:
				sendResult(RET_EXCEPTION);
				break;
			default:
				break;
			}
			
			progress_location = 22;
			
		} catch (IOException e) {

			Log.e(TAG, "e:" + e.getMessage());
			// A failed connect or control send is retried like a reset.
			ret = RET_TCP_TIMEOUT;
		} finally {
			progress_location = 21;			

			// Runs on every path, including exceptions. Each field is reset to null only when its
			// close succeeds.
			decodeClose();
			Log.d(TAG, "decodeClose done.");
			
			if (null != raw_audio_pcm_socket ) {
				Log.d(TAG, "close raw_audio_pcm_socket.");
				if(!raw_audio_pcm_socket.isClosed()) {
					try {
						raw_audio_pcm_socket.close();
						raw_audio_pcm_socket = null;
						
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
			}
			
			progress_location = 23;
			
			if (null != raw_audio_ctrl_socket ) {
				Log.d(TAG, "close raw_audio_ctrl_socket.");
				if(!raw_audio_ctrl_socket.isClosed()) {
					try {
						raw_audio_ctrl_socket.close();
						raw_audio_ctrl_socket = null;
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}			
				
				progress_location = 24;
			}
			
		}
		return ret;
	}
	
	/**
	 * bSleep is true for the duration of the wait, for isServiceSleep. An interrupt is logged and
	 * ends the wait early without being rethrown.
	 */
	private static void sleep(int sleep_ms)
	{

		Log.d(TAG,"sleep :" + sleep_ms);
		
		bSleep = true;
		
		try {
			Thread.sleep(sleep_ms);
		} catch (InterruptedException e) {
			
			Log.d(TAG, "Child interrupted. e:" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		bSleep = false;
		
		Log.d(TAG,"sleep Done");
	}
	
	public static boolean isServiceSleep()
	{
		return(bSleep);
	}
	
	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		int retry_count = 0; 	 
		boolean serv_done=false;	
		Log.d(TAG, "onHandleIntent");
		
		progress_location = 0;
		mServiceState = STATE_STARTING;
		String fileUri,host;
		int port;
		
		if (intent.getAction().equals(ACTION_SEND_FILE) && !bTeardown) 
		{
			fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
			host = intent.getExtras().getString(EXTRAS_GROUP_OWNER_ADDRESS);
			port = intent.getExtras().getInt(EXTRAS_GROUP_OWNER_PORT);

			bStop = false;

			Log.d(TAG, "current_startId:" + current_startId);
			progress_location = 1;

			Log.d(TAG, "fileUri:" + fileUri);
			
			if (!fileUri.startsWith("file:///"))
			{
				Log.d(TAG, "Wrong URI , fileUri:" + fileUri);
				return;
			}
			
			int lastDot = fileUri.lastIndexOf(".");
			mediaType = fileUri.substring(lastDot + 1).trim().toLowerCase();
			
			try {
				
				// For MP3 files, the artist bytes are reread from ISO-8859-1 as Big5, and the
				// artist becomes null if that conversion fails. Other files clear both fields. A
				// metadata error is only logged, and playback continues.
				if ( fileUri.trim().toLowerCase().endsWith(".mp3"))
				{
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();				
					mmr.setDataSource(fileUri.substring(7));
						// artist
		 			mediaArtist = null;
					mediaArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		 			if (mediaArtist != null)
		 			{		 			
		 				try {
		 					mediaArtist = new String(mediaArtist.getBytes("ISO-8859-1"),"Big5");
	 					}catch (Exception e) {
							mediaArtist=null;
						}
		 			}
		 			mediaBitRate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		 			mmr.release();
		 			
				} else {
		 			mediaArtist = null;
		 			mediaBitRate = null;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
	
			// Runs at most three attempts with retry indexes 0, 1 and 2, and stops early if
			// Monitor is no longer CONNECTED. A retryable code sets a 2.5 s backoff; any other
			// code ends the loop. Three retryable failures in a row broadcast RET_EXCEPTION.
			while ((retry_count < RETRY_LIMIT) && (!serv_done)) 
			{
				retry_count++;
				
				int task_ret = processs_single_task( fileUri , host, port,retry_count-1 );
				
				Log.w(TAG, "processs_single_task retry :" + retry_count + " task_ret:" + task_ret);
			
				if (Monitor.stateMachine_getState() != Monitor.CONNECTED) {
						Log
								.e(
										TAG,
										"Monitor.stateMachine_getState() != Monitor.CONNECTED , exit. state:"
												+ Monitor
														.stateMachine_getState());
						break;
				}

				switch(task_ret)
				{
					case RET_TCP_ECONNRESET:
					case RET_TCP_EPIPE:					
					case RET_TCP_TIMEOUT:
						initialSleep = 2500; // 2.5 sec
						break;
					default:
						serv_done = true;
						break;		
				}
				
				Log.w(TAG, "processs_single_task ret done ");
					
			}
		
			if (retry_count >= RETRY_LIMIT && !serv_done) {
				sendResult(RET_EXCEPTION);
			}
		}
		
		// The early return for a non-file URI skips this reset and the notification cancel.
		mServiceState = STATE_UNDEF;
		Monitor.cancelNotification();
		Log.d(TAG, "Leave onHandleIntent");
	}

	/**
	 * Runs on the main thread while the worker sends data. Stop actions set bStop first so the
	 * loop exits, send STOP 0, STOP 1 or TEARDOWN when a control socket exists, and then set
	 * bStopCmd.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG,"action:" + action);
			try {
				if (RAWAUDIO_ACTION_STOP.equals(action)) {
	
					bStop = true;
					
					if ( null != raw_audio_ctrl_socket ) 
						ctrlSend("STOP 0" + RawAudioVersion);
					
					bStopCmd = true;
	
				} else if (RAWAUDIO_ACTION_STOP_RELEASE.equals(action)) {
	
					bStop = true;

					if ( null != raw_audio_ctrl_socket ) 
						ctrlSend("STOP 1"  + RawAudioVersion);
					
					bStopCmd = true;
	
				} else  if (RAWAUDIO_ACTION_TEARDOWN.equals(action)) {
	
					bStop = true;
					
					if ( null != raw_audio_ctrl_socket ) 
						ctrlSend("TEARDOWN " + RawAudioVersion);
					
					bStopCmd = true;
					bTeardown = true;
	
				} else if (RAWAUDIO_ACTION_PLAY.equals(action)) {

					ctrlSend("PLAY " + RawAudioVersion);

				} else if (RAWAUDIO_ACTION_PAUSE.equals(action)) {

					ctrlSend("PAUSE " + RawAudioVersion);
				} else if (RAWAUDIO_ACTION_SEEK.equals(action)) {
					String msg = intent.getStringExtra(Intent.EXTRA_TEXT)
					.toString();
					Log.d(TAG,"SEEK msg:" + msg);
					
					// msg is a percent of the duration. For example, a 240000 ms duration at "25"
					// gives 240000 × 25 ÷ 100 = 60000 ms. The int product stays in range for
					// durations up to about 21.4 million ms at 100 percent. The native seek runs
					// before the SEEK command is sent.
					int seek_ms = ( (int) mediaDuration * Integer.parseInt(msg) ) / 100;
					seekTo(seek_ms);
					ctrlSend("SEEK " + RawAudioVersion);

				} else if (Mixer_VOL.equals(action)) {
					
					if ( null != raw_audio_ctrl_socket ) {
						// Recording the volume here keeps sendVolume's change check in step with
						// what was last sent.
						raw_Volume = Monitor.rawPlay_GetVolume();
						ctrlSend("VOL " + Monitor.rawPlay_GetVolume() + RawAudioVersion);
					}
				} else {
					
					Log.d(TAG,"unhandle action:" + action);
					
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}

	};
}
