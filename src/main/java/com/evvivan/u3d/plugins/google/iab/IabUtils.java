/*
 * Static helpers for the billing plugin that read the host app's package details through
 * UnityPlayer.currentActivity: its version name, manifest meta-data strings, and whether a
 * permission, activity or receiver is declared. The three check methods build one message, log it
 * at info level, and, when isError is set, also show it as a long toast through logToUi. They
 * return false instead of throwing, so the caller decides whether to go on. Every helper but
 * classExists reads UnityPlayer.currentActivity, so that activity must be set before they are
 * called.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

class IabUtils
{
	/**
	 * When false, logToUi returns before posting anything, so log and the error checks write only
	 * to logcat.
	 */
	static boolean uiLogEnabled = true;
	
	final static String LOG_TAG = "EvviVan-Google-IAB";
	
	static String getVersionName(){
		// Stays empty when the package lookup fails, so callers get "" rather than null.
		String ver = "";
		try
		{
			ver = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return ver;
	}
	
	static String getMetaDataString(String key){
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		// Null is returned when the manifest has no meta-data, when the key is absent, or when the
		// lookup throws.
		String found = null;
		try
		{
			ApplicationInfo appInf = manager.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			if(appInf != null && appInf.metaData != null){
				found = appInf.metaData.getString(key);
			}
			
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return found;
	}
	
	private static void logToUi(final String message, final int lengthMode){
		if(uiLogEnabled == false){
			return;
		}
		// Toasts must be shown on the UI thread, so the message and toast length are posted there
		// through runOnUiThread.
		UnityPlayer.currentActivity.runOnUiThread(new LogRunnable(message, lengthMode));
	}	
	static boolean checkPermission(String permission, boolean isError, String extraMsg){
		int result = UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission);
		// For example, permission X with isError false and extraMsg "needed for billing" logs
		// "<tag> Warning: Permission "X" is not declared in AndroidManifest.xml, needed for
		// billing." followed by the hint, and shows no toast.
		if(result != PackageManager.PERMISSION_GRANTED){
			String error = LOG_TAG + ((isError) ? " Error":" Warning") + ": Permission \"" + permission + "\" is not declared in AndroidManifest.xml";
			if(extraMsg != null){
				error += ", " + extraMsg + ".";
			}else{
				error += ".";
			}
			error += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(LOG_TAG, error);
			if(isError){
				logToUi(error, Toast.LENGTH_LONG);
			}
			return false;
		}
		return true;
	}
	
	static boolean classExists(String className){
		boolean exist = false;
		try{
			// Any Exception, such as ClassNotFoundException, leaves exist false. Loading the class
			// also initialises it.
			Class.forName(className);
			exist = true;
		}
		catch(Exception e){
			
		}
		return exist;
	}
	
	
	static boolean checkActivityDeclared(String activity, boolean isError, String extraMsg){
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		try
		{
			// The class name is resolved inside the current activity's package. A missing manifest
			// entry throws NameNotFoundException, which leads to the message branch.
			manager.getActivityInfo(new ComponentName(UnityPlayer.currentActivity, activity), PackageManager.GET_META_DATA);
			
			return true;
		}
		catch (NameNotFoundException e)
		{
			String error = LOG_TAG + ((isError) ? " Error":" Warning") + ": Activity \"" + activity + "\" is not declared in AndroidManifest.xml";
			if(extraMsg != null){
				error += ", " + extraMsg + ".";
			}else{
				error += ".";
			}
			error += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(LOG_TAG, error);
			if(isError){
				logToUi(error, Toast.LENGTH_LONG);
			}
		}
		// Reached only after the not-found branch has logged its message.
		return false;		
	}
	
	static void log(String msg){
		Log.i(LOG_TAG, msg);
		logToUi(msg, Toast.LENGTH_LONG);
	}
	
	static boolean checkReceiverDeclared(String recv, boolean isError, String extraMsg){
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		try
		{
			// Works like the activity check but queries receiver entries.
			manager.getReceiverInfo(new ComponentName(UnityPlayer.currentActivity, recv), PackageManager.GET_META_DATA);
			
			return true;
		}
		catch (NameNotFoundException e)
		{
			String error = LOG_TAG + ((isError) ? " Error":" Warning") + ": Receiver \"" + recv + "\" is not declared in AndroidManifest.xml";
			if(extraMsg != null){
				error += ", " + extraMsg + ".";
			}else{
				error += ".";
			}
			error += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(LOG_TAG, error);
			if(isError){
				logToUi(error, Toast.LENGTH_LONG);
			}
		}
		return false;		
	}	
}
