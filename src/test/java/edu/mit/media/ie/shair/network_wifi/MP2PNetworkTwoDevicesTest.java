package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Job 2: two devices, each a process in its own network namespace joined by a veth pair
 * (10.201.0.1/24 and .2), find each other, exchange a message, and lose a stopped device.
 */
public class MP2PNetworkTwoDevicesTest {

	private static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		new ProcessBuilder(cmd).inheritIO().start().waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void devicesFindEachOtherAndExchangeMessages() throws Exception {
		runDevices(WifiDevice.class);
	}

	/**
	 * Runs the JUnit class as device a and device b (-Dwifi.device=a|b, -Dwifi.ip=its address), each
	 * in its own process and namespace; both must pass.
	 */
	public static void runDevices(Class<?> deviceClass) throws Exception {
		String[] ns = { "w" + ProcessHandle.current().pid() + "a", "w" + ProcessHandle.current().pid() + "b" };
		Process[] devices = new Process[2];
		File[] logs = new File[2];
		try {
			ip("netns", "add", ns[0]);
			ip("netns", "add", ns[1]);
			ip("link", "add", ns[0], "netns", ns[0], "type", "veth", "peer", "name", ns[1], "netns", ns[1]);
			for (int i = 0; i < 2; i++) {
				String addr = "10.201.0." + (i + 1);
				ip("-n", ns[i], "addr", "add", addr + "/24", "dev", ns[i]);
				ip("-n", ns[i], "link", "set", ns[i], "up");
				logs[i] = File.createTempFile("wifi-device-" + i, ".log");
				devices[i] = new ProcessBuilder("ip", "netns", "exec", ns[i],
						System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
						"-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.logging=stdout",
						"-Dwifi.device=" + "ab".charAt(i), "-Dwifi.ip=" + addr,
						"org.junit.runner.JUnitCore", deviceClass.getName())
						.redirectErrorStream(true).redirectOutput(logs[i]).start();
			}
			for (int i = 0; i < 2; i++) {
				boolean ended = devices[i].waitFor(240, TimeUnit.SECONDS);
				String log = new String(Files.readAllBytes(logs[i].toPath()));
				String tail = log.substring(Math.max(0, log.length() - 4000));
				assertTrue("device " + i + " timed out: " + tail, ended);
				assertEquals("device " + i + " failed: " + tail, 0, devices[i].exitValue());
			}
		} finally {
			for (int i = 0; i < 2; i++) {
				if (devices[i] != null) {
					devices[i].destroyForcibly().waitFor(10, TimeUnit.SECONDS);
				}
				if (logs[i] != null) {
					logs[i].delete();
				}
				ip("netns", "del", ns[i]);
			}
		}
	}
}
