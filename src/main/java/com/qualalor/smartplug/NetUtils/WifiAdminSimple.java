package com.qualalor.smartplug.NetUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the phone's Wi-Fi state: whether it is connected, and the name (SSID) and access point
 * (BSSID) of the network it is connected to.
 */
public class WifiAdminSimple
{
	private final Context mContext;

	public WifiAdminSimple(Context context)
	{
		mContext = context;
	}

	public boolean isWifiConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Android reports the SSID in double quotes; they are removed. Null when not on Wi-Fi.
	 */
	public String getWifiConnectedSsid()
	{
		WifiInfo info = getConnectionInfo();
		if (info == null) return null;
		String ssid = info.getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public String getWifiConnectedBssid()
	{
		WifiInfo info = getConnectionInfo();
		return (info == null) ? null : info.getBSSID();
	}

	private WifiInfo getConnectionInfo()
	{
		if (!isWifiConnected()) return null;
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo();
	}
}
