/*
 * Builds the app's ShAir middleware instance and applies the demo configuration. Each private mode
 * field holds one constant that picks the network and storage drivers, the access point mode, the
 * behavior manager, the menu, the settings buttons, the locale and the comment switch. initApp
 * runs createShAir first and, only if an instance was set, runs the subscribe, access point,
 * behavior and logger steps in that order. The public getters and setters are called separately by
 * activities and read the same fixed modes.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import edu.mit.media.ie.shair.android.AndroidDriverFactory;
import edu.mit.media.ie.shair.android.ClientServerAndroidConfigurationModule;
import edu.mit.media.ie.shair.android.StandardAndroidConfigurationModule;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.behavior.BehaviorManagerAlwaysOn;
import edu.mit.media.ie.shair.emergency_app.behavior.BehaviorManagerOffWhenInactive;
import edu.mit.media.ie.shair.emergency_app.behavior.BehaviorManagerPeriodic;
import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.StandardConfigurationModule;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.net.AsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.PartitionedAsynchronousNetworkDriver;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;

public class InitUtil {
    /* Tag name for logging */
    private static final String TAG = "InitUtil";

    /* ShAir network name prefix */
    private static final String SHAIR_NETWORK_PREFIX = "SERS_";

    /* ShAir mode */
    private static final int modeShAir = InitUtil.MODE_SHAIR_MULTI_NETWORK;

    /**
     * The mode fields above name these constants through the class name, which the language allows
     * even though the constants are declared later. Because all are compile-time constants, each
     * switch below always takes the same branch in a build; here that is MODE_SHAIR_MULTI_NETWORK.
     */
    private static final int MODE_SHAIR_VIRTUAL_NETWORK_VIRTUAL_STORAGE = 1;
    private static final int MODE_SHAIR_VIRTUAL_NETWORK_FILE_STORAGE = 2;
    private static final int MODE_SHAIR_REAL_NETWORK_FILE_STORAGE_WITH_FLASHAIR = 3;
    private static final int MODE_SHAIR_CLIENT_SERVER_FULL = 4;
    private static final int MODE_SHAIR_CLOUD_NETWORK = 5;
    private static final int MODE_SHAIR_CLOUD_NETWORK_PARTITIONED = 6;
    private static final int MODE_SHAIR_BLUETOOTH_NETWORK = 7;
    private static final int MODE_SHAIR_MULTI_NETWORK = 8;

    /* AP mode */
    private static final int modeAP = InitUtil.MODE_AP_DISABLE;

    /**
     * setAPMode reads these; any value outside 0 to 2 falls to its default and disables the access
     * point.
     */
    private static final int MODE_AP_DISABLE = 0;
    private static final int MODE_AP_ENABLE = 1;
    private static final int MODE_AP_LOCK = 2;

    /* Behavior mode */
    private static final int modeBehavior = InitUtil.MODE_BEHAVIOR_OFF_WHEN_INACTIVE;

    /**
     * setBehavior has no default branch, so a value outside 0 to 2 leaves no behavior manager set.
     */
    private static final int MODE_BEHAVIOR_ALWAYS_ON = 0;
    private static final int MODE_BEHAVIOR_OFF_WHEN_INACTIVE = 1;
    private static final int MODE_BEHAVIOR_PERIODIC = 2;

    /* Behavior period setting */
    private static final long BEHAVIOR_PERIODIC_ON_PERIOD = 300000; // milli seconds
    /**
     * Used only by MODE_BEHAVIOR_PERIODIC: 300000 ms (five minutes) as the on period and 600000 ms
     * (ten minutes) as the off period, passed in that order to BehaviorManagerPeriodic.
     */
    private static final long BEHAVIOR_PERIODIC_OFF_PERIOD = 600000; // milli seconds

    /* Log mode */
    private static final int modeLog = InitUtil.MODE_LOG_CONTENT | InitUtil.MODE_LOG_VIEWING | InitUtil.MODE_LOG_PEERS
            | InitUtil.MODE_LOG_NICKNAME | InitUtil.MODE_LOG_BATTERY;

    /**
     * Each flag is a distinct bit so they can be OR-ed together; all five together give 0x1F.
     */
    private static final int MODE_LOG_CONTENT = 0x00000001;
    private static final int MODE_LOG_VIEWING = 0x00000002;
    private static final int MODE_LOG_PEERS = 0x00000004;
    private static final int MODE_LOG_NICKNAME = 0x00000008;
    private static final int MODE_LOG_BATTERY = 0x00000010;

    /* Menu mode */
    private static final int modeMenu = InitUtil.MODE_MENU_NONE;

    /**
     * getMenuResourceId maps each value to one menu resource; the current MODE_MENU_NONE gives
     * R.menu.main_none.
     */
    private static final int MODE_MENU_FULL = 0;
    private static final int MODE_MENU_CHAT_DISABLE = 1;
    private static final int MODE_MENU_SETTINGS_ONLY = 2;
    private static final int MODE_MENU_READ_DISABLE = 3;
    private static final int MODE_MENU_NONE = 4;

    /* Settings mode (valid only if avilable) */
    private static final int modeSettings = InitUtil.MODE_SETTINGS_NO_AP_NO_RESET;

    /**
     * setSettings reads these; the current mode hides both the access point toggle and the reset
     * button.
     */
    private static final int MODE_SETTINGS_FULL = 0;
    private static final int MODE_SETTINGS_UNCHANGEABLE_AP = 1;
    private static final int MODE_SETTINGS_UNCHANGEABLE_AP_NO_RESET = 2;
    private static final int MODE_SETTINGS_NO_AP_NO_RESET = 3;

    /* Comment mode */
    private static final int modeComment = InitUtil.MODE_COMMENT_ON;

    /**
     * isCommentEnabled maps these to false and true; the current mode makes it return true.
     */
    private static final int MODE_COMMENT_OFF = 0;
    private static final int MODE_COMMENT_ON = 1;

    /* Locale mode */
    private static final int modeLocale = InitUtil.MODE_LOCALE_DEFAULT;

    /**
     * setLocale does nothing for the default and forces French for MODE_LOCALE_FRENCH.
     */
    private static final int MODE_LOCALE_DEFAULT = 0;
    private static final int MODE_LOCALE_FRENCH = 1;

    /**
     * Returns false only when no ShAir instance could be set; if one is already set, every step is
     * skipped and it returns true, so calling it again does not subscribe, set behavior or start
     * loggers twice.
     */
    public static boolean initApp(ShAirApplication app) {
        /* Make an instance of ShAir application for Demo */

        if (!app.isShAirSet()) {
            /* Create shair instance and set it to application */
            createShAir(app);

            // createShAir sets nothing when the external files directory is missing, and it passes
            // null when driver creation throws, so the application's flag is checked again here
            // before anything uses the instance.
            if (!app.isShAirSet()) {
                /* ShAir failed to initialize */
                return false;
            }

            /* Subscribe all channels for the demo */
            subscribeAll(app);

            /* Set the AP mode */
            setAPMode(app);

            /* Start viewing behavior */
            setBehavior(app);

            /* Set loggers */
            setLoggers(app);
        }

        // Reached both after a fresh setup and when the instance already existed.
        return true;
    }

    /**
     * Picks drivers from modeShAir and hands the result to app.setShAir; errors are logged, not
     * thrown, and leave the caller to detect failure through isShAirSet.
     */
    private static void createShAir(ShAirApplication app) {
        /* Variable for ShAir instance */
        ShAirInterface shair = null;

        /* Get the library path */
        File file = app.getExternalFilesDir(null);
        // Without external storage nothing is created and setShAir is not called at all.
        if (file == null) {
            Log.e(TAG, "failed to getExternalFilesDir()");
        } else {
            String shairFilesDir = file.getAbsolutePath();

            // The factory supplies the local peer and the Android network and storage drivers for
            // the cases below.
            AndroidDriverFactory factory = new AndroidDriverFactory(app);

            // There is no default branch: an unknown mode leaves shair null, which is still passed
            // to setShAir.
            switch (modeShAir) {
                case MODE_SHAIR_VIRTUAL_NETWORK_VIRTUAL_STORAGE:
                    /* Virtual Network & Volatile Storage */
                    shair = ShAir.create(
                            new StandardConfigurationModule(DriverFactory.newVirtualNetworkDriver(factory.getLocalPeer()),
                                    DriverFactory.newVirtualStorageDriver()));
                    break;

                case MODE_SHAIR_VIRTUAL_NETWORK_FILE_STORAGE:
                    /* Virtual Network & Real File Storage */
                    try {
                        shair = ShAir.create(
                                new StandardConfigurationModule(DriverFactory.newVirtualNetworkDriver(factory.getLocalPeer()),
                                        factory.newFileStorageDriver()));
                    } catch (IOException ex) {
                        // On IOException, shair stays null; the same pattern repeats in every case
                        // that can throw.
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_REAL_NETWORK_FILE_STORAGE_WITH_FLASHAIR:
                    /* Android Driver (Real Network & Real File Storage) */
                    try {
                        // Only this Android module and the client-server one take the prefix and
                        // the files directory directly; the other cases get storage from the
                        // factory.
                        shair = ShAir.create(new StandardAndroidConfigurationModule(app, SHAIR_NETWORK_PREFIX,
                                shairFilesDir));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_CLIENT_SERVER_FULL:
                    /* client server driver */
                    try {
                        shair = ShAir.create(new ClientServerAndroidConfigurationModule(app, SHAIR_NETWORK_PREFIX,
                                shairFilesDir));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_CLOUD_NETWORK:
                    /* Cloud network */
                    try {
                        NetworkDriver network = DriverFactory.newRabbitMQNetworkDriver(factory.getLocalPeer(), "broker.example", 5672, SHAIR_NETWORK_PREFIX);
                        shair = ShAir.create(new StandardConfigurationModule(network, factory.newFileStorageDriver()));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_CLOUD_NETWORK_PARTITIONED:
                    /* Cloud network (partitioned) */
                    try {
                        NetworkDriver network = DriverFactory.newRabbitMQNetworkDriver(factory.getLocalPeer(), "broker.example", 5672, SHAIR_NETWORK_PREFIX);
                        // The cloud driver is wrapped with a single-thread scheduled executor
                        // before being given to the middleware.
                        NetworkDriver pnetCloud = new PartitionedAsynchronousNetworkDriver(network,
                                Executors.newSingleThreadScheduledExecutor());
                        shair = ShAir.create(new StandardConfigurationModule(pnetCloud, factory.newFileStorageDriver()));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_BLUETOOTH_NETWORK:
                    /* Bluetooth network driver */
                    try {
                        shair = ShAir.create(
                                new StandardConfigurationModule(factory.newBluetoothNetworkDriver(), factory.newFileStorageDriver()));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;

                case MODE_SHAIR_MULTI_NETWORK:
                    /* Multi-network driver */
                    try {
                        NetworkDriver netWifi = factory.newWiFiNetworkDriver(SHAIR_NETWORK_PREFIX);
                        NetworkDriver netBle = factory.newBluetoothNetworkDriver();
                        // Wi-Fi and Bluetooth are each wrapped in an AsynchronousNetworkDriver
                        // before the meta driver combines them into the one network the middleware
                        // uses.
                        NetworkDriver mnetWifi = new AsynchronousNetworkDriver(netWifi);
                        NetworkDriver mnetBle = new AsynchronousNetworkDriver(netBle);
                        NetworkDriver network = DriverFactory.newMetaNetworkDriver(mnetWifi, mnetBle);
                        shair = ShAir.create(new StandardConfigurationModule(network, factory.newFileStorageDriver()));
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to create ShAir: " + ex.toString());
                        ex.printStackTrace();
                    }
                    break;
            }

            /* Set ShAir into application */
            app.setShAir(shair);
        }
    }

    private static void subscribeAll(ShAirApplication app) {
        app.getContentController().subscribeAll();
    }

    /**
     * MODE_AP_LOCK also saves the lock flag as true and WIFI_AP_LIFE_MIN as -1 in the network
     * config, which save() stores.
     */
    private static void setAPMode(ShAirApplication app) {
        MP2PNetworkConfig config;
        switch (modeAP) {
            case MODE_AP_DISABLE:
                app.disableAP();
                break;
            case MODE_AP_ENABLE:
                app.enableAP();
                break;
            case MODE_AP_LOCK:
                app.enableAP();

                config = MP2PNetworkConfig.getNetworkConfig(app);
                config.storeB(MP2PWifiManager.WIFI_AP_LOCK, true);
                config.storeI(MP2PWifiManager.WIFI_AP_LIFE_MIN, -1);
                config.save();
                break;
            default:
                app.disableAP();
                break;
        }
    }

    /**
     * Installs one behavior manager chosen by modeBehavior; the current mode installs
     * BehaviorManagerOffWhenInactive.
     */
    private static void setBehavior(ShAirApplication app) {
        switch (modeBehavior) {
            case MODE_BEHAVIOR_ALWAYS_ON:
                app.setBehavior(new BehaviorManagerAlwaysOn(app));
                break;
            case MODE_BEHAVIOR_OFF_WHEN_INACTIVE:
                app.setBehavior(new BehaviorManagerOffWhenInactive(app));
                break;
            case MODE_BEHAVIOR_PERIODIC:
                app.setBehavior(new BehaviorManagerPeriodic(app, BEHAVIOR_PERIODIC_ON_PERIOD,
                        BEHAVIOR_PERIODIC_OFF_PERIOD));
                break;
        }
    }

    /**
     * Starts the content, viewing, peers, nickname and battery loggers in that order.
     */
    private static void setLoggers(ShAirApplication app) {
        /* Start log */
        app.startLogContent();
        app.startLogViewing();
        app.startLogPeers();
        app.startLogNickname();
        app.startLogBattery();
    }

    public static int getMenuResourceId() {
        switch (modeMenu) {
            case MODE_MENU_FULL:
                return R.menu.main;
            case MODE_MENU_CHAT_DISABLE:
                return R.menu.main_no_chat;
            case MODE_MENU_SETTINGS_ONLY:
                return R.menu.main_settings_only;
            case MODE_MENU_READ_DISABLE:
                return R.menu.main_no_read;
            case MODE_MENU_NONE:
                return R.menu.main_none;
        }
        // Fallback for any modeMenu outside 0 to 4.
        return R.menu.main;
    }

    /**
     * Both buttons must be non-null when the mode touches them; INVISIBLE keeps the reset button's
     * layout space, while GONE removes the toggle from the layout.
     */
    public static void setSettings(ToggleButton buttonToggleAP, Button buttonReset) {
        switch (modeSettings) {
            case MODE_SETTINGS_FULL:
                break;
            case MODE_SETTINGS_UNCHANGEABLE_AP:
                buttonToggleAP.setEnabled(false);
                break;
            case MODE_SETTINGS_UNCHANGEABLE_AP_NO_RESET:
                buttonToggleAP.setEnabled(false);
                buttonReset.setVisibility(View.INVISIBLE);
                break;
            case MODE_SETTINGS_NO_AP_NO_RESET:
                buttonToggleAP.setVisibility(View.GONE);
                buttonReset.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Changes both the JVM default locale and the locale of the context's resources, so strings
     * loaded later from that context use it; a fresh Configuration carries only the locale.
     */
    private static void forceLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration cc = new Configuration();
        cc.locale = locale;
        context.getResources().updateConfiguration(cc, context.getResources().getDisplayMetrics());
    }

    /**
     * Must run before resources are read for the forced locale to apply; the default mode leaves
     * the system locale untouched.
     */
    public static void setLocale(Context context) {
        switch (modeLocale) {
            case MODE_LOCALE_DEFAULT:
                break;
            case MODE_LOCALE_FRENCH:
                forceLocale(context, Locale.FRENCH);
                break;
        }
    }

    /**
     * Returns false for any modeComment that is not one of the two constants.
     */
    public static boolean isCommentEnabled() {
        switch (modeComment) {
            case MODE_COMMENT_OFF:
                return false;
            case MODE_COMMENT_ON:
                return true;
        }
        return false;
    }
}
