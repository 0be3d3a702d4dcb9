/*
 * Wraps a private SharedPreferences file with typed load, store and default helpers and with
 * per-key change listeners. The store methods only stage values in one shared editor, and nothing
 * is written until save commits it, while the setDefault methods store and commit in one step when
 * a key has no value yet. Changes reported by SharedPreferences are forwarded to every listener
 * registered for the changed key. getNetworkConfig lazily keeps one shared instance, but the
 * public constructor can create separate ones.
 */
package edu.mit.media.ie.shair.network_wifi.config;

import android.content.Context;
import android.content.SharedPreferences;

import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfigListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MP2PNetworkConfig implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String PREF_NAME = "shair_network_wifi";
	private static MP2PNetworkConfig networkConfig = null;
	private SharedPreferences sharedPref;
	/**
	 * Listeners per preference key; a key may have several, called in registration order.
	 */
	private HashMap<String, List<MP2PNetworkConfigListener>> listenerListMap;
	/**
	 * One editor is reused by all store calls, so staged values build up until save.
	 */
	private SharedPreferences.Editor editor;

	public MP2PNetworkConfig(Context ctx) {
		this.sharedPref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		this.listenerListMap = new HashMap<String, List<MP2PNetworkConfigListener>>();

		// This registration is what makes onSharedPreferenceChanged fire.
		this.sharedPref.registerOnSharedPreferenceChangeListener(this);
		this.editor = sharedPref.edit();
	}

	public static MP2PNetworkConfig getNetworkConfig(Context ctx) {
		if (networkConfig == null) {
			networkConfig = new MP2PNetworkConfig(ctx);
		}
		return networkConfig;
	}

	public void setListener(String attr, MP2PNetworkConfigListener listener) {
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(attr);
		if (listenerList == null) {
			listenerList = new ArrayList<MP2PNetworkConfigListener>();
			listenerListMap.put(attr, listenerList);
		}
		listenerList.add(listener);
	}

	public void removeListener(String attr, MP2PNetworkConfigListener listener) {
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(attr);
		if (listenerList != null) {
			for (MP2PNetworkConfigListener l : listenerList) {
				// Matches by identity, not equals, and removes only the first match; the break
				// ends the loop right after the list changes.
				if ((l != null) && (l == listener)) {
					listenerList.remove(l);
					break;
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String attr) {
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(attr);
		if (listenerList != null) {
			for (MP2PNetworkConfigListener l : listenerList) {
				if (l != null) {
					l.preferenceChanged(attr);
				}
			}
		}
	}

	public void setDefaultB(String key, boolean def) {
		// Checks only whether the key exists, whatever its type, so a stored false, 0 or "" is
		// kept rather than overwritten.
		if (this.sharedPref.getAll().get(key) == null) {
			storeB(key, def);
			save();
		}
	}
	public void setDefaultI(String key, int def) {
		if (this.sharedPref.getAll().get(key) == null) {
			storeI(key, def);
			save();
		}
	}
	public void setDefaultS(String key, String def) {
		if (this.sharedPref.getAll().get(key) == null) {
			storeS(key, def);
			save();
		}
	}

	/**
	 * A missing key reads as false; loadI gives 0 and loadS gives "".
	 */
	public boolean loadB(String key) {
		return this.sharedPref.getBoolean(key, false);
	}

	public int loadI(String key) {
		return this.sharedPref.getInt(key, 0);
	}

	public String loadS(String key) {
		return this.sharedPref.getString(key, "");
	}

	public void storeB(String key, boolean val) {
		this.editor.putBoolean(key, val);
	}

	public void storeI(String key, int val) {
		this.editor.putInt(key, val);
	}

	public void storeS(String key, String val) {
		this.editor.putString(key, val);
	}

	public boolean save(){
		// commit writes synchronously and returns whether the write succeeded.
		return this.editor.commit();
	}

	class defValue {
	}
	class defValueI extends defValue {
		public int def;
		public defValueI(int def) {
			this.def = def;
		}
	}
	class defValueB extends defValue {
		public boolean def;
		public defValueB(boolean def) {
			this.def = def;
		}
	}
	class defValueS extends defValue {
		public String def;
		public defValueS(String def) {
			this.def = def;
		}
	}
}
