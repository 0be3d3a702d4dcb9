/*
 * Client module that first tries to start a local server. It builds a standard Android module and
 * creates a ShAir instance from it. It then asks that instance's ServerController to bind. If
 * binding throws IOException, only a log line is written, and the object still works as a plain
 * client using the superclass defaults.
 */
package edu.mit.media.ie.shair.android;

import android.content.Context;

import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ServerController;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientServerAndroidConfigurationModule extends ClientAndroidConfigurationModule {

	static {
		AndroidConfigurer.configure();
	}

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public ClientServerAndroidConfigurationModule(Context context, String ssidBase, String dir) throws IOException {
		// The no-argument superclass constructor is used, so the client side gets
		// ClientConfigurationModule's default host and port.
		super();
		
		StandardAndroidConfigurationModule modS = new StandardAndroidConfigurationModule(context, ssidBase, dir);
		
		ShAirInterface shair = ShAir.create(modS);

		try {
			shair.getController(ServerController.class).bind();
			logger.info("ClientServerAndroidConfigurationModule: New server bound!");
		}
		catch (IOException e) {
			logger.info("ClientServerAndroidConfigurationModule: Server NOT bound! Acting as simple client.");
			//the server wasn't inited, let's act as a simple client!
		}
	}
}
