/*
 * Shadows WifiP2pManager for the tests: discovery and cancelConnect report success at once, and a
 * peer request returns the static peers list. Host.peers() fills that list before sending the
 * peers-changed broadcast, and the connection info for Host.p2pLink comes from the inherited
 * shadow.
 */
package com.pelravia.rawplay;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/** The host's Wi-Fi Direct where Robolectric's shadow has none: discovery, peers, cancel. */
@Implements(WifiP2pManager.class)
public class ShadowP2p extends ShadowWifiP2pManager {
	/**
	 * Static, so the list set by Host.peers() is the one every shadow instance returns; it lasts
	 * across tests until replaced.
	 */
	static final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		if (listener != null)
			listener.onSuccess();
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
		// The listener gets a copy at once, on the calling thread, so later changes to peers leave
		// the delivered list alone.
		listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)));
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		if (listener != null)
			listener.onSuccess();
	}
}
