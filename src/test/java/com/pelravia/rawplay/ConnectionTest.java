/*
 * Drives ConnectionManagerActivity under Robolectric against the Host test double, checking
 * discovery lists, connection outcomes, remembered settings, firmware upgrade, NFC pairing and
 * shutdown. Each test starts Host, sometimes with KEY=VALUE strings in the same form as the keys
 * later read from Host.device.info. It then launches or connects, feeds scan results, peers or
 * link events, and waits on Monitor's state machine. tearDown stops Host after every test, so no
 * state carries into the next one.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static int icon(View row) {
		// Returns the resource id that the row's connect icon was created from, so icons can be
		// compared as R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.connectIcon)).getDrawable()).getCreatedFromResId();
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.deviceName)).getText().toString();
	}

	@Test
	public void hiResDiscoveryListsReceiversPreferredFirstAndConnectsOnATap() throws Exception {
		Host.start();
		// Stores PROS_1A2B as the preferred device before launch so the list can rank it first.
		Host.app().getSharedPreferences("Preference", 0).edit().putString("GBPREFERENCE", "PROS_1A2B").commit();
		// Host.launch's first flag is true only in this Hi-Res test, and its second flag only in
		// the auto-link test.
		ConnectionManagerActivity cma = Host.launch(true, false);
		Host.peers(Host.peer("PROS_C3D4", "02:00:00:00:c3:d4"), Host.peer("Phone", "02:00:00:00:00:99"),
				Host.peer("PROS_1A2B", "02:00:00:00:1a:2b"), Host.peer("PROS_0F0F", "02:00:00:00:0f:0f"));
		ListView list = cma.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		// Four peers give three rows, because the peer not named PROS_ is left out.
		assertEquals(3, adapter.getCount());
		String[] names = new String[3];
		for (int i = 0; i < 3; i++)
			names[i] = name(adapter.getView(i, null, list));
		// The preferred device leads, and the rest follow in ascending name order, 0F0F before
		// C3D4.
		assertArrayEquals(new String[] { "PROS_1A2B(Available)", "PROS_0F0F(Available)", "PROS_C3D4(Available)" }, names);
		assertEquals(R.drawable.ic_pref_gb, icon(adapter.getView(0, null, list)));
		assertEquals(R.drawable.ic_gb, icon(adapter.getView(1, null, list)));

		// Row 2 is PROS_C3D4, which the final assertion expects as the connected device.
		shadowOf(list).performItemClick(2);
		Host.waitForState(Monitor.CONNECTING);
		Thread.sleep(500);
		Host.p2pLink();
		Host.waitForState(Monitor.CONNECTED);
		assertNotNull(Host.started(RawPlayActivity.class));
		assertEquals("PROS_C3D4", Monitor.getConnectedDevice());
	}

	@Test
	public void normalModeSortsScanResultsFollowsTheStatusAndOpensTheRadioOnAHomeLink() throws Exception {
		// The start strings describe a playing net radio on a home link, and the test expects
		// NetRadioActivity rather than the RawPlayActivity of the Hi-Res test.
		Host.start("NETRADIO_STATE=PLAY", "STA_LINK=CONNECTED", "UPLINK_SSID=HomeAP");
		ConnectionManagerActivity cma = Host.launch(false, false);
		Host.scanResults("DIRECT-PROS_C3D4", "HomeAP", "DIRECT-PROS_0F0F");
		ListView list = cma.findViewById(R.id.listView1);
		// HomeAP is not a DIRECT-PROS network, so three results give two rows sorted by name; row
		// 1 is DIRECT-PROS_C3D4.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("DIRECT-PROS_0F0F", name(list.getAdapter().getView(0, null, list)));
		shadowOf(list).performItemClick(1);
		Host.waitForState(Monitor.CONNECTING);
		TextView status = cma.findViewById(R.id.status_msg);
		Host.waitFor(() -> status.getText().toString().startsWith("WiFi : Connect to DIRECT-PROS"), 5000);
		Host.wifiLink(true);
		assertEquals(Monitor.CONNECTED, Monitor.stateMachine_getState());
		// The stored preference drops the DIRECT- prefix of the tapped SSID.
		assertEquals("PROS_C3D4", Host.app().getSharedPreferences("Preference", 0).getString("GBPREFERENCE", null));
		assertNotNull(Host.started(NetRadioActivity.class));
	}

	@Test
	public void autoLinkConnectsToThePreferredDeviceAndBothTogglesAreRemembered() throws Exception {
		Host.start();
		Host.app().getSharedPreferences("Preference", 0).edit().putString("GBPREFERENCE", "PROS_1A2B").commit();
		ConnectionManagerActivity cma = Host.launch(false, true);
		// With auto link on, a scan showing the preferred device starts connecting without any
		// tap.
		Host.scanResults("DIRECT-PROS_1A2B");
		Host.waitForState(Monitor.CONNECTING);

		// Tapping the link icon turns auto link off while the connection is running.
		cma.findViewById(R.id.autoLinkImg).performClick();
		assertEquals("Manual", ((TextView) cma.findViewById(R.id.status_msg)).getText().toString());
		assertEquals(R.drawable.ic_link_manually,
				shadowOf(((ImageView) cma.findViewById(R.id.autoLinkImg)).getDrawable()).getCreatedFromResId());
		shadowOf(cma).clickMenuItem(R.id.menu_wifi_mode);
		assertEquals("Hi-Res", ((TextView) cma.findViewById(R.id.mode_msg)).getText().toString());

		// A fresh Host and a plain launch must show the manual icon and the Hi-Res label again,
		// proving both toggles were persisted.
		Host.stop();
		Host.start();
		ConnectionManagerActivity again = Host.launch();
		assertEquals(R.drawable.ic_link_manually,
				shadowOf(((ImageView) again.findViewById(R.id.autoLinkImg)).getDrawable()).getCreatedFromResId());
		assertEquals("Hi-Res", ((TextView) again.findViewById(R.id.mode_msg)).getText().toString());
		assertTrue(Monitor.isWifiDirectMode());
	}

	@Test
	public void adminModeOpensTheDevicesAdminPageAfterConnecting() throws Exception {
		Host.start();
		ConnectionManagerActivity cma = Host.launch(false, false);
		ImageView setup = cma.findViewById(R.id.setupImg);
		// The setup icon switches to admin mode, as its mode_admin drawable shows.
		setup.performClick();
		assertEquals(R.drawable.mode_admin, shadowOf(setup.getDrawable()).getCreatedFromResId());
		Host.scanResults("DIRECT-PROS_1A2B");
		shadowOf((ListView) cma.findViewById(R.id.listView1)).performItemClick(0);
		Host.waitForState(Monitor.CONNECTING);
		Host.wifiLink(true);
		// After connecting in admin mode the app starts a VIEW intent; the test fetches its URL
		// for real, so that URL must answer from inside the test.
		Intent browser = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		try (InputStream page = new URL(browser.getData().toString()).openStream()) {
			assertTrue(new String(page.readAllBytes()).contains("Admin"));
		}
	}

	@Test
	public void aBusyDeviceIsRetriedAndABusyAirPlayClosesTheApp() throws Exception {
		// With RAD44100_STATE=PLAY the first connect is refused as busy and retried, as the
		// toast's counter shows.
		Host.start("RAD44100_STATE=PLAY");
		Host.connectNormal("DIRECT-PROS_1A2B");
		assertEquals("RawPlay daemon busy , retry. retry counter:1", ShadowToast.getTextOfLatestToast());

		// A paused AIRPLAYD_STATE is fatal: the state machine stops, and notification 0 gives the
		// reason.
		Host.start("AIRPLAYD_STATE=PAUSE");
		Host.connectNormal("DIRECT-PROS_1A2B");
		Host.waitFor(() -> !Monitor.getSMAlive(), 20000);
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Reason:AirPlay service is is busy.", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void theHomeWifiAndItsTypedKeyGoToTheDevice() throws Exception {
		Host.start();
		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration keeps the SSID in double quotes, while the dialog and the device
		// command use it bare.
		home.SSID = "\"HomeAP\"";
		home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifi.addNetwork(home);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeAP");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The phone is made to look joined to HomeAP, so the app offers to pass that network on to
		// the device.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.wifiInfo(true));

		Host.connectNormal("DIRECT-PROS_1A2B");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connecting to Home Wi-Fi AP\nSSID: HomeAP", shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText("secret key");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The typed key, space included, must end the SMARTCONFIG command that the device
		// receives.
		Host.waitFor(() -> Host.device.commands.contains("SMARTCONFIG W HomeAP 2 secret key"), 5000);
		assertEquals("CONNECTED", Host.device.info.get("STA_LINK"));
		assertEquals("HomeAP", Host.device.info.get("UPLINK_SSID"));
	}

	@Test
	public void anOldBuildGetsTheFirmwareImageAndARefusedUploadOrTooLittleSpaceShowsADialogThenBackCloses() throws Exception {
		// SW_BUILD=40 marks the device's build as old, and the registered StatFs leaves room for
		// the image.
		Host.start("SW_BUILD=40");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Host.connectNormal("DIRECT-PROS_1A2B");
		Host.waitFor(() -> Host.device.firmware != null, 10000);
		try (InputStream image = Host.app().getAssets().open("fw_spi.img.gbx1")) {
			// The bytes the device received must equal the bundled asset exactly.
			assertArrayEquals(image.readAllBytes(), Host.device.firmware);
		}
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		Host.waitFor(() -> message.getText().toString().contains("Counter: 13"), 5000);
		// Interrupts every thread currently inside a doInBackground frame to cut the running
		// upgrade short; the test then waits for the state machine to leave FIRMWARE_UPGRADE.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getMethodName().equals("doInBackground"))
					t.interrupt();
		Host.waitFor(() -> Monitor.stateMachine_getState() != Monitor.FIRMWARE_UPGRADE, 5000);

		// password=changed makes the device refuse the upload, which must end in the failure
		// dialog.
		Host.start("SW_BUILD=40", "password=changed");
		Host.connectNormal("DIRECT-PROS_1A2B");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Firmware upgrade failed.\nPlease contact RD."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);

		// Clearing the recorded dialogs keeps the previous run's failure dialog from satisfying
		// the next wait.
		ShadowAlertDialog.reset();
		Host.start("SW_BUILD=40");
		// 100 blocks leaves too little space for the image, which gives the same failure dialog
		// before the Back key closes the app.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		ConnectionManagerActivity cma = Host.connectNormal("DIRECT-PROS_1A2B");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Firmware upgrade failed.\nPlease contact RD."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
		cma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(() -> !Monitor.getSMAlive(), 20000);
		Host.idle();
		assertTrue(cma.isFinishing());
	}

	@Test
	public void anNfcTagSetsThePreferredDeviceAndAutoLink() throws Exception {
		Host.start();
		byte[] name = "PROS_1A2B".getBytes();
		// Places the name 12 bytes into the memory that ShadowTagTechnology serves, where the tag
		// read picks it up.
		System.arraycopy(name, 0, ShadowTagTechnology.memory, 12, name.length);
		ConnectionManagerActivity cma = Host.launch(false, false);
		Bundle extras = new Bundle();
		// NfcV reads the response flags and the DSFID from the tech extras, so a mock tag needs
		// both.
		extras.putByte("respflags", (byte) 0);
		extras.putByte("dsfid", (byte) 0);
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xe0 }, new int[] { TagTechnology.NFC_V },
				new Bundle[] { extras }, 0);
		// Delivering the tag as a new intent must store PROS_1A2B and switch auto link on.
		cma.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		assertEquals("PROS_1A2B", Host.app().getSharedPreferences("Preference", 0).getString("GBPREFERENCE", null));
		assertEquals(R.drawable.ic_link_auto,
				shadowOf(((ImageView) cma.findViewById(R.id.autoLinkImg)).getDrawable()).getCreatedFromResId());
		Host.scanResults("DIRECT-PROS_1A2B");
		Host.waitForState(Monitor.CONNECTING);
	}

	@Test
	public void aboutAndBackConfirmTearDownAndRestoreWifi() throws Exception {
		Host.start();
		ConnectionManagerActivity cma = Host.launch(false, false);
		shadowOf(cma).clickMenuItem(R.id.menu_about);
		assertEquals("Sample Audio Co.\nConnection Manager",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Back shows the Please wait progress dialog; once the state machine stops, the activity
		// finishes and Wi-Fi is on again.
		cma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Please wait.", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Host.waitFor(() -> !Monitor.getSMAlive(), 20000);
		Host.idle();
		assertTrue(cma.isFinishing());
		assertTrue(((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}

	@Test
	public void aDeviceThatDoesNotAnswerIsNotCompatible() throws Exception {
		Host.start();
		// Stopping Host.device before connecting leaves the app with no answer, which must give
		// the not-compatible dialog.
		Host.device.stop();
		Host.connectNormal("DIRECT-PROS_1A2B");
		assertEquals("The device is not RAW PLAY compatible device.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
