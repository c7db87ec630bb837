package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void tappingAReceiverInNormalModeConnectsAndOpensThePlayer() throws Exception {
		Host.start();
		Host.connectNormal("DIRECT-PROS_1A2B");
		assertEquals(Monitor.CONNECTED, Monitor.stateMachine_getState());
		assertEquals("gbx1", Monitor.getGBxFwInfo().getHw());
		RawPlayActivity player = Host.started(RawPlayActivity.class);
		assertTrue(player != null);
	}
}
