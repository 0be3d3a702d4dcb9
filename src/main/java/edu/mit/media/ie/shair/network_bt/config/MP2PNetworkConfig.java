/*
 * Stores this module's settings in a private SharedPreferences file and tells listeners,
 * registered per key, when a value changes. All writes share one editor: store calls only stage
 * values, and save() commits them. Each key changed by a commit then reaches
 * onSharedPreferenceChanged and the listeners registered for it. The setDefault calls write only
 * keys with no stored value, so they never overwrite existing settings.
 */
package edu.mit.media.ie.shair.network_bt.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MP2PNetworkConfig implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Base of the boolean, int and string holders below, each of which only wraps one default
     * value.
     */
    class defValue {
    }

    class defValueB extends defValue {
        public boolean def;

        public defValueB(boolean def) {
            this.def = def;
        }
    }

    class defValueI extends defValue {
        public int def;

        public defValueI(int def) {
            this.def = def;
        }
    }

    class defValueS extends defValue {
        public String def;

        public defValueS(String def) {
            this.def = def;
        }
    }

    private final static String PREF_NAME = "shair_network_bt";

    /**
     * Built on the first getNetworkConfig call and reused afterwards; the Context passed to later
     * calls is ignored.
     */
    private static MP2PNetworkConfig networkConfig = null;

    public static MP2PNetworkConfig getNetworkConfig(Context ctx) {
        if (networkConfig == null) {
            networkConfig = new MP2PNetworkConfig(ctx);
        }
        return networkConfig;
    }

    private SharedPreferences sharedPref;
    /**
     * A key can have several listeners, and the same listener can be added more than once.
     */
    private HashMap<String, List<MP2PNetworkConfigListener>> listenerListMap;
    /**
     * Shared by every store and setDefault call, so staged values pile up until the next save.
     */
    private SharedPreferences.Editor editor;

    public MP2PNetworkConfig(Context ctx) {
        sharedPref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        listenerListMap = new HashMap<String, List<MP2PNetworkConfigListener>>();
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        editor = sharedPref.edit();
    }

    public void setListener(String key, MP2PNetworkConfigListener listener) {
        List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
        if (listenerList == null) {
            listenerList = new ArrayList<MP2PNetworkConfigListener>();
            listenerListMap.put(key, listenerList);
        }
        listenerList.add(listener);
    }

    public void removeListener(String key, MP2PNetworkConfigListener listener) {
        List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
        if (listenerList != null) {
            // Removes only the first entry identical to the listener; the break stops the for-each
            // from going on over the list it just changed.
            for (MP2PNetworkConfigListener candidate : listenerList) {
                if (candidate != null)
                    if (candidate == listener) {
                        listenerList.remove(candidate);
                        break;
                    }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
        if (listenerList != null) {
            for (MP2PNetworkConfigListener listener : listenerList) {
                if (listener != null)
                    listener.preferenceChanged(key);
            }
        }
    }

    public void setDefaultB(String key, boolean def) {
        // getAll has no entry for a key never stored, so a stored false or 0 is kept as it is.
        if (sharedPref.getAll().get(key) == null) {
            storeB(key, def);
            // This commit also writes any values staged earlier by store calls.
            save();
        }
    }

    public void setDefaultI(String key, int def) {
        if (sharedPref.getAll().get(key) == null) {
            storeI(key, def);
            save();
        }
    }

    public void setDefaultS(String key, String def) {
        if (sharedPref.getAll().get(key) == null) {
            storeS(key, def);
            save();
        }
    }

    /**
     * Falls back to false when the key has no value; loadI likewise falls back to 0.
     */
    public boolean loadB(String key) {
        return sharedPref.getBoolean(key, false);
    }

    public int loadI(String key) {
        return sharedPref.getInt(key, 0);
    }

    public String loadS(String key) {
        return sharedPref.getString(key, "");
    }

    /**
     * Staged only; reads do not see the value until save commits it.
     */
    public void storeB(String key, boolean val) {
        editor.putBoolean(key, val);
    }

    public void storeI(String key, int val) {
        editor.putInt(key, val);
    }

    public void storeS(String key, String val) {
        editor.putString(key, val);
    }

    public boolean save() {
        return editor.commit();
    }

}
