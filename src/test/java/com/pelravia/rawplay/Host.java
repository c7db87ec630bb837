/*
 * Gives the Robolectric tests one place to act as the host. start() runs a Device bound to
 * Monitor.GBx_HOST and resets Monitor's static fields, and the other helpers send the app the
 * broadcasts the OS would send (scan results, Wi-Fi and Wi-Fi Direct links, peers) and start its
 * activities and service. Every activity controller, service and service thread made here is kept
 * in static lists, which stop() walks to destroy screens, end streams, disable the state machine
 * and close the Device. Main-thread work runs only when idle() drains the main looper, so
 * waitFor() idles before each check. A test calls start() first and stop() in its @After.
 */
package com.pelravia.rawplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Device;

/** The host's part in the tests: the OS's Wi-Fi events, the device stand-in, waiting. */
class Host {
	/**
	 * The running Device, or null between runs; start() loops until it is set and stop() clears it
	 * again.
	 */
	static Device device;
	/**
	 * Kept in step with workers: the service at index i is the one whose onHandleIntent runs on
	 * workers[i], so endServices() can flag each one and then wait for its thread.
	 */
	static final List<RawAudioPlayBackService> services = new ArrayList<RawAudioPlayBackService>();
	static final List<Thread> workers = new ArrayList<Thread>();
	/**
	 * Every activity built here, so stop() can destroy them and leave() and comeBack() can find
	 * one by identity.
	 */
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the device stand-in afresh and clears what the app keeps between runs. */
	static Device start(String... options) throws Exception {
		stop();
		// The host option is appended last, and Device applies options in order, so it wins over
		// any host= the caller passed.
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "host=" + Monitor.GBx_HOST;
		// Tries runs from 0 to 90, so the bind is tried up to 91 times with a one-second sleep
		// between tries before the BindException is rethrown.
		for (int tries = 0; device == null; tries++)
			try {
				device = Device.start(args);
			} catch (BindException e) {
				// the app's closed connections hold their ports for a minute, and one may be the device's
				if (tries == 90)
					throw e;
				Thread.sleep(1000);
			}
		// Pairs of a Monitor static field name and its value for a fresh run. field.set(null, ...)
		// needs every field to be static, and boxed 0 and false are unboxed for int and boolean
		// fields. A name that Monitor lacks throws NoSuchFieldException.
		Object[][] fresh = { { "mWifiP2pManager", null }, { "mChannel", null }, { "mWifiManager", null },
				{ "mNotificationManager", null }, { "mAudio", null }, { "mState", 0 }, { "mRawPlayState", 0 },
				{ "bReplay", false }, { "bForceExit", false }, { "mPlayList", null }, { "mPlayList_idx", 0 },
				{ "mFwInfo", null }, { "mP2pConfig", null }, { "mWifiSsid", null }, { "mSta0Ssid", null },
				{ "bSkipResult", false }, { "mCurrentPlayBackFn", null }, { "bWifiDirectMode", true } };
		for (Object[] f : fresh) {
			Field field = Monitor.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
		ConnectionManagerActivity.startup_check = true;
		return device;
	}

	/** Ends the state machine as the app's exit does, and the device stand-in. */
	static void stop() throws Exception {
		for (ActivityController<?> screen : screens)
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// left already
			}
		screens.clear();
		// Streams are ended before the state machine is disabled, so no service thread outlives
		// the run.
		endServices();
		// The disable broadcast is sent again on every 50 ms poll while the machine is alive and
		// below DISABLING. From DISABLING on, it is left to finish by itself. After 20 s the
		// AssertionError ends stop() before the Device is closed.
		waitFor(() -> {
			if (Monitor.getSMAlive() && Monitor.stateMachine_getState() < Monitor.DISABLING)
				app().sendBroadcast(new Intent(Monitor.WFD_ACTION).putExtra(Monitor.WFD_ACTION, Monitor.WFD_ACTION_DISABLE));
			return !Monitor.getSMAlive();
		}, 20000);
		if (device != null)
			device.stop();
		device = null;
	}

	static void idle() {
		// Runs every task queued on the paused main looper, such as broadcast receivers and
		// runnables posted by worker threads; nothing on the main thread runs otherwise.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition is checked at least once, even with ms of 0. Each check is preceded by idle(),
	 * so main-thread effects of the last step are visible, and checks repeat every 50 ms until the
	 * deadline.
	 */
	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** Waits until the device has taken a command that matches. */
	static void sent(String regex) throws InterruptedException {
		// String.matches needs the whole command to match. Commands pile up for the whole run, so
		// a match sent earlier satisfies this at once: after one PAUSE, a second sent("PAUSE")
		// proves nothing new.
		waitFor(() -> device.commands.stream().anyMatch(c -> c.matches(regex)), 5000);
	}

	static void waitForState(int state) throws InterruptedException {
		waitFor(() -> Monitor.stateMachine_getState() == state, 20000);
	}

	static ConnectionManagerActivity launch() {
		// The launch intent comes from the manifest's launcher entry, as a tap on the app icon
		// would.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return show(ConnectionManagerActivity.class, intent);
	}

	/** The activity that the app asked the OS to start last, started. */
	static <T extends Activity> T started(Class<T> type) {
		return started(type, true);
	}

	/** The same, shown, or only resumed: its window and menu not made yet. */
	static <T extends Activity> T started(Class<T> type, boolean shown) {
		// getNextStartedActivity consumes the queue, so intents for other activity types found on
		// the way are dropped and can no longer be fetched by a later call.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("not started: " + type);
		if (shown)
			return show(type, intent);
		// create, start and resume only; unlike setup(), this skips postCreate and visible.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen.create().start().resume().get();
	}

	/** The user leaves the screen for another app: paused and stopped. */
	static void leave(Activity activity) {
		// The activity is matched by identity, so one not built through this class is left
		// untouched.
		for (ActivityController<?> screen : screens)
			if (screen.get() == activity)
				screen.pause().stop();
	}

	/** The user comes back to a screen that was left. */
	static void comeBack(Activity activity) {
		for (ActivityController<?> screen : screens)
			if (screen.get() == activity)
				screen.restart().resume();
	}

	static <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		// setup() runs create, start, postCreate, resume and visible, the full path to a shown
		// screen.
		return screen.setup().get();
	}

	static void scanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			// The BSSID ends in the result's index, e.g. the third name gets 02:00:00:00:00:02;
			// the address keeps its six-pair form only up to the tenth name.
			r.BSSID = "02:00:00:00:00:0" + results.size();
			results.add(r);
		}
		// The list is set before the broadcast so the app's receiver reads these results when it
		// queries WifiManager.
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	static NetworkInfo wifiInfo(boolean connected) {
		// A Wi-Fi NetworkInfo with subtype 0, marked available, whose detailed and plain states
		// agree.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The phone's Wi-Fi joined (or left) the network it was told to join. */
	static void wifiLink(boolean connected) {
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo(connected)));
		idle();
	}

	/** A 16-bit WAV file of a rising tone; its PCM data is returned. */
	static byte[] wav(File file, int seconds, int rate, int channels) throws IOException {
		// 16-bit samples take two bytes, e.g. 40 s at 44100 Hz in stereo gives 40 × 44100 × 2 × 2
		// = 7,056,000 bytes.
		byte[] data = new byte[seconds * rate * channels * 2];
		for (int i = 0; i < data.length / 2; i++) {
			// A ramp that climbs in steps of 37 from -10000 and wraps every 20000, e.g. i = 0
			// gives -10000 and i = 1 gives -9963. Each sample is stored low byte first, as WAV's
			// little-endian PCM needs.
			short v = (short) ((i * 37) % 20000 - 10000);
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		// Device.writeWav puts a 44-byte header before the data, so tests compare the file from
		// offset 44.
		Device.writeWav(file, data, new int[] { rate, channels, 16 });
		return data;
	}

	/** The OS starts the playback service on the app's last request; its worker runs on. */
	static Intent startService() {
		// The start request is consumed here, so each call serves the next one the app made.
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null)
			throw new AssertionError("no service started");
		// Only onCreate runs; onHandleIntent is then called on a thread of its own, and that
		// thread is tracked so endServices() can wait for it.
		RawAudioPlayBackService service = Robolectric.buildService(RawAudioPlayBackService.class, intent).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		services.add(service);
		workers.add(worker);
		worker.start();
		return intent;
	}

	/** The OS runs the playback service on the app's last request, to its end. */
	static void runService() throws Exception {
		startService();
		// The worker just added by startService(), so the wait is on this request only.
		Thread worker = workers.get(workers.size() - 1);
		waitFor(() -> !worker.isAlive(), 60000);
	}

	/** The streams end, as when the link drops. */
	static void endServices() throws InterruptedException {
		// Every tracked service is flagged before any thread is waited for. Each thread then gets
		// up to 20 s, and the lists are cleared so the next startService() begins afresh.
		for (RawAudioPlayBackService service : services)
			service.bStop = true;
		for (Thread worker : workers)
			waitFor(() -> !worker.isAlive(), 20000);
		services.clear();
		workers.clear();
	}

	static WifiP2pDevice peer(String name, String address) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.status = WifiP2pDevice.AVAILABLE;
		return d;
	}

	/** Wi-Fi Direct discovery finds these peers. */
	static void peers(WifiP2pDevice... found) {
		// The static list that ShadowP2p.requestPeers hands out is replaced, then the
		// peers-changed broadcast makes the app ask for it.
		ShadowP2p.peers.clear();
		ShadowP2p.peers.addAll(Arrays.asList(found));
		app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		idle();
	}

	/** The Wi-Fi Direct group with the device formed; the device is its owner. */
	static void p2pLink() throws Exception {
		// The app's own channel is read back from Monitor, since the connection info is kept per
		// channel. It is null until the app has made the channel after start() reset it.
		Field channel = Monitor.class.getDeclaredField("mChannel");
		channel.setAccessible(true);
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		// The group owner is the address the Device listens on, so the app's connections reach it.
		info.groupOwnerAddress = InetAddress.getByName(Monitor.GBx_HOST);
		ShadowP2p p2p = Shadow.extract(app().getSystemService(Context.WIFI_P2P_SERVICE));
		p2p.setConnectionInfo((WifiP2pManager.Channel) channel.get(null), info);
		app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, wifiInfo(true)));
		idle();
	}

	static ConnectionManagerActivity launch(boolean hiRes, boolean autoLink) throws InterruptedException {
		// commit() writes synchronously, so the activity launched next reads these flags; hiRes is
		// stored as WIFIDIRECTMODE.
		app().getSharedPreferences("Preference", 0).edit().putBoolean("AUTOLINK", autoLink)
				.putBoolean("WIFIDIRECTMODE", hiRes).commit();
		ConnectionManagerActivity cma = launch();
		waitForState(Monitor.SCANNING);
		return cma;
	}

	/** The radio screen, reached as a user does: connect, then the player's mode menu. */
	static NetRadioActivity radio(String... options) throws Exception {
		start(options);
		connectNormal("DIRECT-PROS_1A2B");
		RawPlayActivity player = started(RawPlayActivity.class);
		// The player's mode menu opens the radio screen, which the next line fetches.
		shadowOf(player).clickMenuItem(R.id.menu_mode);
		return started(NetRadioActivity.class);
	}

	/** Normal mode from the launcher to the connected device: scan, tap, link. */
	static ConnectionManagerActivity connectNormal(String ssid) throws Exception {
		// Normal mode without auto-link, so the app waits for the user to pick from the scan list.
		ConnectionManagerActivity cma = launch(false, false);
		scanResults(ssid);
		android.widget.ListView list = cma.findViewById(R.id.listView1);
		// Position 0 is the only result, the ssid just reported.
		shadowOf(list).performItemClick(0);
		waitForState(Monitor.CONNECTING);
		waitFor(() -> Monitor.getWiFiMonitor() != null, 1000);
		Thread.sleep(500);
		wifiLink(true);
		return cma;
	}
}
