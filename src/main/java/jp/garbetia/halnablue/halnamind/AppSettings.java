/*
 * Wraps the app's SharedPreferences so callers read and write typed settings without knowing the
 * key names. Most values live in the "settings" file, read through prefs() and written through
 * editor(), while the stored app version and the premium flag live in a separate "app" file. Every
 * setter calls commit(), so the value is written before the setter returns. Getters supply a
 * default when a key is absent, and updateAppVersion() compares the installed version code with
 * the stored one and resets orientation to portrait when no version was stored before.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class AppSettings {
	private Context context;
	/**
	 * storageRoot is the external storage path; defaultFolderPath appends the default_foldername
	 * string resource to it and serves only as the fallback in getDefaultFolder().
	 */
	private String storageRoot, defaultFolderPath;
	@SuppressWarnings("deprecation")
	public AppSettings(Context context) {
		this.context = context;
		File sdcard = Environment.getExternalStorageDirectory();
		this.storageRoot = sdcard.toString();
		defaultFolderPath =
			  storageRoot
			+ "/"
			+ this.context.getString(R.string.default_foldername);
	}
	/**
	 * A fresh editor is made on each call, and its changes are not saved until commit() is called,
	 * which every setter here does.
	 */
	private SharedPreferences.Editor editor() {
		return prefs().edit();
	}
	private SharedPreferences prefs() {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	/**
	 * Reached only from updateAppVersion() when no earlier version was stored.
	 */
	private void resetOrientation() {
		setLandscape(false);// 縦固定
	}
	public void setDefaultFolder(String path) {
		SharedPreferences.Editor editor = editor();
		editor.putString("DefaultFolder", path);
		editor.commit();
	}
	public void setStyle(TextStyle style) {
		SharedPreferences.Editor editor = editor();
		// The four style values go under the "default_stile_" keys, and loadStyle() must read the
		// same names or it falls back to its defaults.
		editor.putInt("default_stile_backgroundcolor", style.backgroundColor);
		editor.putInt("default_stile_fontcolor", style.fontColor);
		editor.putInt("default_stile_framecolor", style.frameColor);
		editor.putFloat("default_stile_fontsize", style.textSize);
		editor.commit();
	}
	public void setLandscape(boolean isLandscape) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean("landscape", isLandscape);
		editor.commit();
	}
	public boolean isAutoCapitalization() {
		SharedPreferences pref = prefs();
		return pref.getBoolean("AUTO_CAPITALIZATION", false);
	}
	/**
	 * Returns the version code stored before this call and stores the installed one. Example:
	 * stored 3 and installed 4 returns 3 and saves 4; on a first run nothing is stored, so it
	 * returns 0 and resetOrientation() runs.
	 */
	public int updateAppVersion() {
		PackageManager manager = context.getPackageManager();
		PackageInfo packageInfo;
		int version = 0, oldVersion;
		try {
			packageInfo =
				manager.getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA
				);
		} catch(PackageManager.NameNotFoundException ex) {
			// If the package info can't be read, version stays 0.
			ex.printStackTrace();
			packageInfo = null;
		}
		if(packageInfo != null) {
			version = packageInfo.versionCode;
		}
		SharedPreferences pref =
			context.getSharedPreferences("app", Context.MODE_PRIVATE);
		oldVersion = pref.getInt("APP_VERSION", 0);
		// Writes only when the value changed.
		if(version != oldVersion) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("APP_VERSION", version);
			editor.commit();
		}
		if(oldVersion == 0) {
			resetOrientation();
		}
		return oldVersion;
	}
	public void setAutoBackup(boolean state) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean("AUTOBACKUP", state);
		editor.commit();
	}
	public void setAutoCapitalization(boolean state) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean("AUTO_CAPITALIZATION", state);
		editor.commit();
	}
	public boolean isAutoBackup() {
		SharedPreferences pref = prefs();
		// Auto backup counts as on when never set, while auto capitalization counts as off.
		return pref.getBoolean("AUTOBACKUP", true);
	}
	public TextStyle loadStyle() {
		TextStyle style = new TextStyle();
		SharedPreferences pref = prefs();
		// Without saved values, the colors come from HsvPalette entries 0, 5 and 107, and the text
		// size is 16.
		style.backgroundColor =
			pref.getInt("default_stile_backgroundcolor", HsvPalette.getColor(0));
		style.fontColor =
			pref.getInt("default_stile_fontcolor", HsvPalette.getColor(5));
		style.frameColor =
			pref.getInt("default_stile_framecolor", HsvPalette.getColor(107));
		style.textSize =
			pref.getFloat("default_stile_fontsize", 16f);
		return style;
	}
	public void setPremium(boolean enabled) {
		// Written to the "app" file, not "settings", so isPremium() must read from that same file.
		SharedPreferences.Editor editor =
			context.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
		editor.putBoolean("PREMIUM", enabled);
		editor.commit();
	}
	public void setDeleteHistoryDialog(boolean enable) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean("show_deletehistory_dialog", enable);
		editor.commit();
	}
	public boolean isDeleteHistoryDialogShown() {
		SharedPreferences pref = prefs();
		return pref.getBoolean("show_deletehistory_dialog", true);
	}
	public String getDefaultFolder() {
		SharedPreferences pref = prefs();
		// Until setDefaultFolder() is called, this returns the folder built in the constructor.
		return pref.getString("DefaultFolder", defaultFolderPath);
	}
	public boolean isLandscape() {
		SharedPreferences pref = prefs();
		return pref.getBoolean("landscape", false);
	}
	public boolean isPremium() {
		SharedPreferences pref =
			context.getSharedPreferences("app", Context.MODE_PRIVATE);
		return pref.getBoolean("PREMIUM", false);
	}
}
