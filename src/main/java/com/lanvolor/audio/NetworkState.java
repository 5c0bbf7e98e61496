/*
 * Takes a snapshot of the active network once, at construction, so isConnected and isWifi describe
 * the network as it was then. isMobileDataEnabled instead asks the connectivity service again on
 * each call.
 */
package com.lanvolor.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class NetworkState {

	private ConnectivityManager cm;
	private NetworkInfo ni;
	
	NetworkState(Context ctx) {
		this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active; isConnected checks for that before ni is used.
		this.ni = this.cm.getActiveNetworkInfo();
	}
	
	boolean isConnected() { 
		return (ni != null) && ni.isConnected();
	}
	
	boolean isMobileDataEnabled(Context ctx) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Reads the hidden getMobileDataEnabled() of the connectivity manager by reflection.
		ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method dataButtonEnabledMethod;
		dataButtonEnabledMethod = Class.forName(manager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
		dataButtonEnabledMethod.setAccessible(true);
		// The reflective result is unboxed here; failures in lookup or invocation propagate as the
		// declared checked exceptions.
		return (Boolean) dataButtonEnabledMethod.invoke(manager);
				
	}
	
	boolean isWifi() { 
		// isConnected guards the null case, so getType is only reached with a connected network.
		return isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
