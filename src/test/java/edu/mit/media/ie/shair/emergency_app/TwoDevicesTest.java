package edu.mit.media.ie.shair.emergency_app;

import edu.mit.media.ie.shair.network_wifi.MP2PNetworkTwoDevicesTest;

import org.junit.Test;

/**
 * Two phones running the app, each a process in its own network namespace with Wi-Fi between
 * them (the Wi-Fi driver's two-device set-up): see AppDevice for what each user does.
 */
public class TwoDevicesTest {

	@Test
	public void messagePostedOnOneAppearsOnTheOther() throws Exception {
		MP2PNetworkTwoDevicesTest.runDevices(AppDevice.class);
	}
}
