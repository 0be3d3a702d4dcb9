/*
 * Sets up log4j once per JVM: the first configure() call sends all logging at DEBUG and above to
 * standard output in UTF-8.
 */
package edu.mit.media.ie.shair.middleware;

import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class LoggerConfigurer {

	private static boolean configured = false;

	public static void configure() {
		if (!configured) {
			// The flag is set first; calling markConfigured before configure skips this setup
			// altogether.
			markConfigured();
			
			// pipes everything to stdout
			Logger root = Logger.getRootLogger();
			ConsoleAppender ca = new ConsoleAppender();
			ca.setEncoding("UTF-8");
			ca.setWriter(new OutputStreamWriter(System.out, Charset.forName("UTF-8")));
			ca.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
			root.addAppender(ca);
			root.setLevel(Level.DEBUG);
			
			Logger.getLogger("edu.mit.media.ie.shair.middleware").setLevel(Level.DEBUG);
		}
	}

	public static void markConfigured() {
		configured = true;
	}
}
