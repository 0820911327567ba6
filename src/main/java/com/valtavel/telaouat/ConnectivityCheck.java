package com.valtavel.telaouat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers whether the device has an active network. The callers have no Context at hand, so
 * AudioCacheService gives the application context here when it is created; until then both
 * checks report no network.
 */
final class ConnectivityCheck
{
	
	private static volatile Context appContext;
	
	private ConnectivityCheck() { }
	
	/**
	 * Only the application context is kept, so no service or activity is leaked.
	 */
	static void setContext(Context context)
	{
		if (context != null)
			appContext = context.getApplicationContext();
	}
	
	/**
	 * True when there is an active network and it is connected.
	 */
	@SuppressWarnings("deprecation")
	static boolean isConnected()
	{
		ConnectivityManager manager = getManager();
		if (manager != null)
		{
			NetworkInfo info = manager.getActiveNetworkInfo();
			return (info != null && info.isConnected());
		}
		return false;
	}
	
	/**
	 * True when the active network is connected and, where the system reports the network's
	 * capabilities (API 23+), it offers internet access.
	 */
	static boolean isOnline()
	{
		if (!isConnected())
			return false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ConnectivityManager manager = getManager();
			Network network = (manager != null) ? manager.getActiveNetwork() : null;
			NetworkCapabilities capabilities = (network != null) ? manager.getNetworkCapabilities(network) : null;
			// Without reported capabilities the connected state above is all there is to go on.
			if (capabilities != null)
				return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		return true;
	}
	
	private static ConnectivityManager getManager()
	{
		Context context = appContext;
		if (context != null)
			return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return null;
	}
	
}
