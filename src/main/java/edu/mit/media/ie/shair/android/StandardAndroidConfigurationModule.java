/*
 * Guice module for a standalone node. The constructor first saves the SSID base to the network
 * config. It then creates the WiFi network, a file storage driver and a FlashAir network-storage
 * driver, with the storage and FlashAir drivers sharing one directory. These three are handed to a
 * StandardConfigurationModule. configure installs that module and binds the Android Context, and
 * the controller set gains AndroidController.
 */
package edu.mit.media.ie.shair.android;

import android.content.Context;

import com.google.inject.AbstractModule;

import edu.mit.media.ie.shair.android.control.AndroidController;
import edu.mit.media.ie.shair.flashair.MP2PFlashAir;
import edu.mit.media.ie.shair.middleware.ConfigurationModule;
import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.StandardConfigurationModule;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class StandardAndroidConfigurationModule extends AbstractModule implements ConfigurationModule {

	/**
	 * Second SSID base given to the FlashAir driver, next to the caller's own base.
	 */
	private static final String FLASHAIR_BASE = "flashair_";

	static {
		AndroidConfigurer.configure();
	}

	private final MP2PNetwork network;
	private final StorageDriver storage;
	private final MP2PFlashAir networkStorage;
	
	private final StandardConfigurationModule configurationModule;
	
	
	private final Context context;
	
	public StandardAndroidConfigurationModule(Context context, String ssidBase) throws IOException {
		this(context, ssidBase, null);
	}
	
	public StandardAndroidConfigurationModule(Context context, String ssidBase, String dir) throws IOException {
		// A null dir falls back to the app's external files directory. Both constructors therefore
		// end up with a non-null directory.
		if (dir == null) {
			dir = context.getExternalFilesDir(null).getAbsolutePath();
		}
		this.context = context;
		
		// The SSID base is saved before the network is created, so the value is already stored
		// when MP2PNetwork is constructed from the same context.
		MP2PNetworkConfig config = new MP2PNetworkConfig(context);
		config.storeS(MP2PWifiManager.WIFI_SSID_BASE, ssidBase);
		config.save();
		
		this.network = new MP2PNetwork(context);
		this.storage = DriverFactory.newFileStorageDriver(dir);
		// The FlashAir driver uses the same network instance and the same directory as the file
		// storage driver.
		this.networkStorage = new MP2PFlashAir(network, dir);
		this.networkStorage.setSSIDbases(ssidBase, FLASHAIR_BASE);
		
		this.configurationModule = new StandardConfigurationModule(network, storage, networkStorage);
	}
	
	@Override
	@SuppressWarnings("ucd")
	public void configure() {
		install(configurationModule);
		
		// Binding the Context instance lets Guice satisfy AndroidBridge's @Inject constructor,
		// which AndroidController falls back to through @ImplementedBy.
		bind(Context.class)
			.toInstance(context);
	}
	
	@Override
	public Set<Class<? extends Controller>> getControllers() {
		// New set built from the wrapped module's controllers, so adding AndroidController does
		// not change the wrapped set.
		Set<Class<? extends Controller>> controllers = new HashSet<Class<? extends Controller>>(configurationModule.getControllers());
		
		controllers.add(AndroidController.class);
		
		return controllers;
	}
	
	@Override
	public Set<Class<? extends EventExchanger>> getPlugins() {
		return configurationModule.getPlugins();
	}
}
