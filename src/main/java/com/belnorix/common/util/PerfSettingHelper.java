/*
 * A process-wide settings store. instance creates one helper on the application context, and typed
 * load/save pairs read and write string, boolean and int entries of a single private
 * SharedPreferences file. Per-instance int entries append an int key to a base name, so each
 * screen keeps and can remove its own tab position. Writes use apply and return before reaching
 * disk; loadMultiLang alone reads the device locale instead of the file.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The app's saved settings in one SharedPreferences file. The tab positions are kept per screen
 * instance, under a key that ends with the instance's hashCode.
 */
public class PerfSettingHelper {
	private static final String PREFS_NAME = "PerfSetting";
	/**
	 * Created by the first instance call and kept for the life of the process.
	 */
	private static PerfSettingHelper sInstance;

	private final SharedPreferences mPrefs;

	/**
	 * The first call needs a context. Later calls return the same helper, so a null context
	 * (a fragment's field initialiser) is then accepted.
	 */
	public static synchronized PerfSettingHelper instance(Context context) {
		// The first call dereferences context, so a null context there throws; synchronized keeps
		// two threads from building two helpers.
		if (sInstance == null)
			sInstance = new PerfSettingHelper(context.getApplicationContext());
		return sInstance;
	}

	private PerfSettingHelper(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String load(String key) {
		// Missing strings come back as the empty string, never null.
		return mPrefs.getString(key, "");
	}

	private void save(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so an
		// immediate load already sees the new value.
		mPrefs.edit().putString(key, value).apply();
	}

	private boolean loadFlag(String key) {
		// Unset flags read as false, so tablet mode, auto login and the others start off.
		return mPrefs.getBoolean(key, false);
	}

	private void saveFlag(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	private int load(String key, int instanceKey) {
		// The int key is appended as text: base EnterTabIndex with key 12345 is stored as
		// EnterTabIndex12345. An unset entry gives 0.
		return mPrefs.getInt(key + instanceKey, 0);
	}

	private void save(String key, int instanceKey, int value) {
		mPrefs.edit().putInt(key + instanceKey, value).apply();
	}

	private void remove(String key, int instanceKey) {
		// After remove, load for the same key and instance returns 0 again.
		mPrefs.edit().remove(key + instanceKey).apply();
	}

	/**
	 * Each pair reads and writes one fixed key, so load and save of a setting stay in step only
	 * while they share the same name.
	 */
	public String loadAccount() { return load("Account"); }
	public void saveAccount(String v) { save("Account", v); }
	public String loadPd() { return load("Pd"); }
	public void savePd(String v) { save("Pd", v); }
	public String loadUid() { return load("Uid"); }
	public void saveUid(String v) { save("Uid", v); }
	public String loadTn() { return load("Tn"); }
	public void saveTn(String v) { save("Tn", v); }
	public String loadGCMID() { return load("GCMID"); }
	public void saveGCMID(String v) { save("GCMID", v); }
	public String loadVersion() { return load("Version"); }
	public void saveVersion(String v) { save("Version", v); }
	public String loadOutsideIP() { return load("OutsideIP"); }
	public void saveOutsideIP(String v) { save("OutsideIP", v); }
	public void saveOutdoorURL(String v) { save("OutdoorURL", v); }
	public String loadPhoneNum() { return load("PhoneNum"); }
	public void savePhoneNum(String v) { save("PhoneNum", v); }
	public String loadFacetoneAcc() { return load("FacetoneAcc"); }
	public void saveFacetoneAcc(String v) { save("FacetoneAcc", v); }
	public String loadFacetonePBXIP() { return load("FacetonePBXIP"); }
	public void saveFacetonePBXIP(String v) { save("FacetonePBXIP", v); }
	public String loadFacetonePSWD() { return load("FacetonePSWD"); }
	public void saveFacetonePSWD(String v) { save("FacetonePSWD", v); }

	/**
	 * Boolean settings default to false when never saved.
	 */
	public boolean loadAutoLogin() { return loadFlag("AutoLogin"); }
	public void saveAutoLogin(boolean v) { saveFlag("AutoLogin", v); }
	public boolean loadCloseFromBack() { return loadFlag("CloseFromBack"); }
	public void saveCloseFromBack(boolean v) { saveFlag("CloseFromBack", v); }
	public boolean loadTablet() { return loadFlag("Tablet"); }
	public void saveTablet(boolean v) { saveFlag("Tablet", v); }
	public boolean loadPushstatus() { return loadFlag("Pushstatus"); }
	public void savePushstatus(boolean v) { saveFlag("Pushstatus", v); }
	public boolean loadShowDialog() { return loadFlag("ShowDialog"); }
	public void saveShowDialog(boolean v) { saveFlag("ShowDialog", v); }

	/**
	 * "zhTW", "zhCN" or "enUS", from the device's language: Chinese in China (or simplified
	 * script) is zhCN, other Chinese is zhTW, anything else enUS.
	 */
	public String loadMultiLang() {
		// The default locale is read at every call, so a language change applies from the next
		// lookup.
		Locale locale = Locale.getDefault();
		if (!"zh".equals(locale.getLanguage()))
			return "enUS";
		// The script test covers locales such as zh-Hans-SG; the country test covers zh-CN with no
		// script. zh-TW and zh-HK both give zhTW.
		if ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()))
			return "zhCN";
		return "zhTW";
	}

	/**
	 * Each triple shares one base name; load, save and remove must receive the same int key, or
	 * the saved position is not found.
	 */
	public int loadEnterTabIndex(int key) { return load("EnterTabIndex", key); }
	public void saveEnterTabIndex(int key, int v) { save("EnterTabIndex", key, v); }
	public void removeEnterTabIndex(int key) { remove("EnterTabIndex", key); }
	public int loadEnterTabPage(int key) { return load("EnterTabPage", key); }
	public void saveEnterTabPage(int key, int v) { save("EnterTabPage", key, v); }
	public void removeEnterTabPage(int key) { remove("EnterTabPage", key); }
	public int loadEnterHeaderTabIndex(int key) { return load("EnterHeaderTabIndex", key); }
	public void saveEnterHeaderTabIndex(int key, int v) { save("EnterHeaderTabIndex", key, v); }
	public void removeEnterHeaderTabIndex(int key) { remove("EnterHeaderTabIndex", key); }
	public int loadEnterHeaderTabPage(int key) { return load("EnterHeaderTabPage", key); }
	public void saveEnterHeaderTabPage(int key, int v) { save("EnterHeaderTabPage", key, v); }
	public void removeEnterHeaderTabPage(int key) { remove("EnterHeaderTabPage", key); }
	public int loadEnterInnerHeaderTabIndex(int key) { return load("EnterInnerHeaderTabIndex", key); }
	public void saveEnterInnerHeaderTabIndex(int key, int v) { save("EnterInnerHeaderTabIndex", key, v); }
	public void removeEnterInnerHeaderTabIndex(int key) { remove("EnterInnerHeaderTabIndex", key); }
}
