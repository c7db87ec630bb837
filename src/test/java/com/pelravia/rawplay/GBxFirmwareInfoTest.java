/*
 * Feeds GBxFirmwareInfo an info page from a local HttpServer and checks which lines it keeps and
 * how their values are mapped.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class GBxFirmwareInfoTest {
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	/** The URL of an info page that answers these lines. */
	private String page(String lines) throws Exception {
		// Port 0 lets the system pick a free port; the context at / answers any path, so the
		// cgi-bin path in the URL is never checked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] b = lines.getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/info";
	}

	@Test
	public void readsTheDevicesLinesAndTheirStates() throws Exception {
		// Shows the parsing rules: HW is lowercased, the value after the colon is kept untrimmed,
		// and NETRADIO_STATE UNKNOWN PLAY maps to unknown. A missing AIRPLAYD line also gives
		// unknown, a hijack value of 2 counts as true, and OTHER is ignored.
		GBxFirmwareInfo info = new GBxFirmwareInfo(page("HW:GB1C13RABS2M\nSW_BUILD:47\nBuild time:2026-01-02\n"
				+ "BOARD_ID:3\nGO_CHANNEL:11\nSTA_LINK:DISCONNECT\nUPLINK_SSID: Home\nRAD44100_STATE:PAUSE\n"
				+ "NETRADIO_STATE:UNKNOWN PLAY\nSHAIRPORT_STATE:STOP\nA2DPD_STATE:PLAY\nAUDIO_DEVICE_HIJACK:2\nOTHER:1\n"));
		assertTrue(info.getInfoAvailable());
		assertEquals("gb1c13rabs2m", info.getHw());
		assertEquals("47", info.getSwBuild());
		assertEquals(11, info.getGoChannel());
		assertEquals(GBxFirmwareInfo.CONN_STATE_DISCONNECT, info.getLinkState());
		assertEquals(" Home", info.getUplinkSsid());
		assertEquals(GBxFirmwareInfo.SERV_STATE_PAUSE, info.getRad44100State());
		assertEquals(GBxFirmwareInfo.SERV_STATE_UNKNOWN, info.getNetRadioState());
		assertEquals(GBxFirmwareInfo.SERV_STATE_STOP, info.getShairportState());
		assertEquals(GBxFirmwareInfo.SERV_STATE_PLAY, info.getA2dpdState());
		assertEquals(GBxFirmwareInfo.SERV_STATE_UNKNOWN, info.getAirPlaydState());
		assertTrue(info.IsAudioDeviceHijack());
	}

	@Test
	public void failsWithoutTheFourKeysOnABadChannelAndWithNoDevice() throws Exception {
		// With only HW, SW_BUILD and Build time present, the info is unavailable.
		assertFalse(new GBxFirmwareInfo(page("HW:x\nSW_BUILD:47\nBuild time:t\n"), 500).getInfoAvailable());
		// Each page() call replaces server, so the old one is stopped here, because tearDown only
		// sees the last one.
		server.stop(0);
		// A GO_CHANNEL that is not a number makes the whole page unavailable.
		assertFalse(new GBxFirmwareInfo(page("HW:x\nSW_BUILD:47\nBuild time:t\nBOARD_ID:1\nGO_CHANNEL:six\n"), 500)
				.getInfoAvailable());
		server.stop(0);
		// Nothing listens on port 1, so the fetch fails, the info is unavailable and the getters
		// return null.
		GBxFirmwareInfo none = new GBxFirmwareInfo("http://127.0.0.1:1/cgi-bin/info", 500);
		assertFalse(none.getInfoAvailable());
		assertNull(none.getHw());
		// The server is already stopped, so this tells tearDown there is nothing left to stop.
		server = null;
	}
}
