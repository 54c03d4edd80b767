package com.evvivan.u3d.plugins.google.iab;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Shows a message as a Toast; posted to the UI thread by IabUtils.logToUi.
 */
class LogRunnable implements Runnable
{
	private final String message;
	private final int lengthMode;
	
	LogRunnable(String message, int lengthMode)
	{
		this.message = message;
		this.lengthMode = lengthMode;
	}
	
	@Override
	public void run()
	{
		// Must run on the UI thread. lengthMode goes to Toast as given: LENGTH_SHORT or
		// LENGTH_LONG.
		Toast.makeText(UnityPlayer.currentActivity, message, lengthMode).show();
	}
}
