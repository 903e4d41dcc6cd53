package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), which no
// registry here serves. Only the members config/RemoteConfig calls: defaults from an XML resource
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), typed getters, fetch and activateFetched as
// play-services Tasks. There is no remote server: a fetch brings the values set with setRemoteValues
// (none by default) and fails while they are set to null (server unreachable).

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

	private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
	private static FirebaseRemoteConfig instance;

	private final Map<String, String> defaults = new HashMap<>();
	private Map<String, String> active = new HashMap<>();
	private Map<String, String> fetched;
	private Map<String, String> remote = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	/** The values the (absent) server would hand to the next fetch; null makes fetches fail. */
	public synchronized void setRemoteValues(Map<String, String> values) {
		remote = values == null ? null : new HashMap<>(values);
	}

	public synchronized void setDefaults(int resourceId) {
		XmlResourceParser parser = application().getResources().getXml(resourceId);
		try {
			Map<String, String> map = new HashMap<>();
			String tag = null, key = null, value = null;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (ev == XmlPullParser.TEXT && "key".equals(tag)) {
					key = parser.getText();
				} else if (ev == XmlPullParser.TEXT && "value".equals(tag)) {
					value = parser.getText();
				} else if (ev == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null) {
						map.put(key.trim(), value == null ? "" : value);
						key = value = null;
					}
					tag = null;
				}
			}
			defaults.clear();
			defaults.putAll(map);
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad defaults XML resource " + resourceId, e);
		} finally {
			parser.close();
		}
	}

	/** The running app, which the real library takes from FirebaseApp. */
	private static Application application() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No application to read the defaults from", e);
		}
	}

	/**
	 * The task is already complete on return, and repeated fetches are never throttled. The
	 * library's fetch completes only after a network call and keeps to a minimum fetch interval.
	 */
	public synchronized Task<Void> fetch() {
		if (remote == null) {
			return Tasks.forException(new IOException("Remote config server unreachable"));
		}
		fetched = new HashMap<>(remote);
		return Tasks.forResult(null);
	}

	/** Makes the last fetched values the active ones; false when nothing new was fetched. */
	public synchronized boolean activateFetched() {
		if (fetched == null) {
			return false;
		}
		active = fetched;
		fetched = null;
		return true;
	}

	private synchronized String value(String key) {
		String v = active.get(key);
		return v != null ? v : defaults.get(key);
	}

	public String getString(String key) {
		String v = value(key);
		return v == null ? "" : v;
	}

	public long getLong(String key) {
		String v = value(key);
		if (v == null) {
			return 0L;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a long.");
		}
	}

	public boolean getBoolean(String key) {
		String v = value(key);
		if (v == null || FALSE.matcher(v.trim()).matches()) {
			return false;
		}
		if (TRUE.matcher(v.trim()).matches()) {
			return true;
		}
		throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a boolean.");
	}
}
