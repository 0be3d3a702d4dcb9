package edu.mit.media.ie.shair.emergency_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Two phones running the app, each a process in its own network namespace joined by a veth pair
 * (10.202.0.1/24 and .2), their Wi-Fi between them: see AppDevice for what each user does.
 */
public class TwoDevicesTest {

	private static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		new ProcessBuilder(cmd).inheritIO().start().waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void messagePostedOnOneAppearsOnTheOther() throws Exception {
		String[] ns = { "u" + ProcessHandle.current().pid() + "a", "u" + ProcessHandle.current().pid() + "b" };
		Process[] devices = new Process[2];
		File[] logs = new File[2];
		try {
			ip("netns", "add", ns[0]);
			ip("netns", "add", ns[1]);
			ip("link", "add", ns[0], "netns", ns[0], "type", "veth", "peer", "name", ns[1], "netns", ns[1]);
			for (int i = 0; i < 2; i++) {
				String addr = "10.202.0." + (i + 1);
				ip("-n", ns[i], "addr", "add", addr + "/24", "dev", ns[i]);
				ip("-n", ns[i], "link", "set", ns[i], "up");
				logs[i] = File.createTempFile("app-device-" + i, ".log");
				devices[i] = new ProcessBuilder("ip", "netns", "exec", ns[i],
						System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
						"-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
						"-Dapp.device=" + "ab".charAt(i), "-Dapp.ip=" + addr,
						"org.junit.runner.JUnitCore", AppDevice.class.getName())
						.redirectErrorStream(true).redirectOutput(logs[i]).start();
			}
			for (int i = 0; i < 2; i++) {
				boolean ended = devices[i].waitFor(400, TimeUnit.SECONDS);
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
					logs[i].renameTo(new File("/tmp/ui-dev" + i + ".log")); // TMP
				}
				ip("netns", "del", ns[i]);
			}
		}
	}
}
