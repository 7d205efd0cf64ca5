/*
 * Wraps one private SharedPreferences file, named by PREF_NAME, with string and boolean accessors.
 * The two IP keys and two port keys are also mirrored to a one-line text file per key in a
 * SmartPlug folder on external storage. GetString falls back to that file when the preference is
 * absent, so those values come back after the preferences are lost. Init fills in defaults only
 * for keys that have no value.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class SharedPref {
	public static final String PREF_NAME = "SMART_PLUG_PREF";
	public static final String KEY_SWITCH = "KEY_SWITCH_";
	public static final String KEY_SWITCH_NO = "KEY_SWITCH_NO";
	public static final String KEY_SWITCH_1 = KEY_SWITCH+"1";
	public static final String KEY_SWITCH_2 = KEY_SWITCH+"2";
	public static final String KEY_SWITCH_3 = KEY_SWITCH+"3";
	public static final String KEY_SWITCH_4 = KEY_SWITCH+"4";
	public static final String KEY_SWITCH_5 = KEY_SWITCH+"5";
	public static final String KEY_SWITCH_6 = KEY_SWITCH+"6";
	public static final String KEY_SWITCH_7 = KEY_SWITCH+"7";
	public static final String KEY_SWITCH_8 = KEY_SWITCH+"8";
	public static final String KEY_PASSWORD = "KEY_PASSWORD";
	public static final String KEY_PASSWORD_SAVED = "KEY_PASSWORD_SAVED";
	public static final String KEY_EXTERNAL_IP = "KEY_EXTERNAL_IP";
	public static final String KEY_INTERNAL_IP = "KEY_INTERNAL_IP";
	public static final String KEY_EXTERNAL_PORT = "KEY_EXTERNAL_PORT";
	public static final String KEY_INTERNAL_PORT = "KEY_INTERNAL_PORT";
	public static final String CHECK_VOICE_OUT = "CHECK_VOICE_OUT";
	public static final String FIRST_ICON_LAUNCH = "FIRST_ICON_LAUNCH";

	/**
	 * Seeds defaults only where GetString finds nothing; for the port keys a value in the mirror
	 * file counts as present. Both ports are seeded only when the internal port is missing.
	 */
	public static void Init(Activity activity){
		if (GetString(activity, CHECK_VOICE_OUT)==null)
			SetString(activity, CHECK_VOICE_OUT, "OFF");
		if (GetString(activity, KEY_SWITCH_NO)==null)
			SetString(activity, KEY_SWITCH_NO, "0");
		if (GetString(activity, KEY_INTERNAL_PORT)==null){
			SetString(activity, KEY_INTERNAL_PORT, "");
			SetString(activity, KEY_EXTERNAL_PORT, "");
		}
	}
	
	public static void SetString(Activity activity, String key, String val){
		SharedPreferences.Editor editor;
		editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, val);
		// apply stores the preference asynchronously; IP and port keys are then also written to
		// their mirror file.
		editor.apply();
		if(isIpKey(key))
			saveIp(key, val);
	}
	
	public static String GetString(Activity activity, String key){
		// A null default tells an absent key apart from a stored empty string.
		String keyVal = activity.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE).getString(key,null);
		if(keyVal==null && isIpKey(key))
			keyVal = restoreIp(key);
		return keyVal;
	}

	public static Boolean GetBool(Activity activity, String key){
		SharedPreferences pref;
		Boolean keyVal;
		pref = activity.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		// An absent key reads as false.
		keyVal = pref.getBoolean(key, false);
		return keyVal;
	}

	public static void SetBool(Activity activity, String key, boolean val){
		SharedPreferences.Editor editor;
		editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, val);
		editor.apply();
	}
	
	/**
	 * Exact matches against the four network keys only.
	 */
	private static boolean isIpKey(String key){
		return (key.equals(KEY_EXTERNAL_IP) || key.equals(KEY_INTERNAL_IP) || 
				key.equals(KEY_EXTERNAL_PORT) || key.equals(KEY_INTERNAL_PORT));
	}

	/**
	 * Creates only the last folder level if needed, replaces any existing file and writes the
	 * value followed by a line break. I/O errors are printed and swallowed, so the preference is
	 * still kept even when the file write fails.
	 */
	private static void saveIp(String key, String val){
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getPath() + "/SmartPlug"); 

		if(!dir.exists()){
			dir.mkdir(); 
		}

		File file = new File(dir, key); 
		
		if(file.exists()){
			file.delete();
			file = new File(dir, key);
		}
		
		FileOutputStream fos;
        try {
			fos = new FileOutputStream(file);
	        PrintWriter pw = new PrintWriter(fos);
	        pw.println(val);
	        pw.flush();
	        pw.close();
	        fos.close();

        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's last line, or null when the folder or file is missing, the file is empty,
	 * or reading fails.
	 */
	private static String restoreIp(String key){
		String val = null;
		List<String> vals;
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getPath() + "/SmartPlug"); 

		if(dir.exists()){
			File file = new File(dir, key); 
			if(!file.exists()) return val;

			try {
				// Guava reads the whole file as UTF-8 lines, without line terminators.
				vals = Files.readLines(file, Charsets.UTF_8);
				if(vals.size()>0)
					val = vals.get(vals.size()-1);
		    } catch (FileNotFoundException e) {
					e.printStackTrace();
		    } catch (IOException e) {
					e.printStackTrace();
			}
        }
		return val;
	}
}
