/*
 * Sets up process-wide logging and thread policy once: log4j's root logger gets a LogCat appender
 * that prints only the message, and the calling thread's StrictMode policy is relaxed to permit
 * everything.
 */
package edu.mit.media.ie.shair.android;

import android.os.StrictMode;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import edu.mit.media.ie.shair.middleware.LoggerConfigurer;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class AndroidConfigurer {

	private static boolean configured = false;
	@SuppressWarnings("ucd")
	static public void configure() {
		// The static flag makes later calls do nothing, so the static blocks of several modules
		// can all call this without adding duplicate appenders.
		if (!configured) {
			configured = true;
			
			LoggerConfigurer.markConfigured();

			Logger rootlogger = Logger.getRootLogger();
			Layout layout = new PatternLayout("%m%n");
			LogCatAppender appender = new LogCatAppender(layout);
			rootlogger.addAppender(appender);
			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
}
