/*
 * Alerts are shown through one static reference so another call can ask whether the latest one is
 * still up, or close it; hasConnection checks the active network.
 */
package com.melrinix.iwatermark.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.melrinix.iwatermark.R;

/**
 * Static helpers: one alert tracked at a time (so a screen can close it in onDestroy) and a
 * network check.
 */
public class Utils {

	/**
	 * Only the latest alert is held; a new Alert call replaces the reference without dismissing an
	 * earlier dialog.
	 */
	private static AlertDialog fadAlert;

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static void Alert(Context AContext, String AMessage, String ATitle, DialogInterface.OnClickListener AListener)
	{
		// The app's dialog theme is applied here.
		AlertDialog.Builder ab = new AlertDialog.Builder(AContext, R.style.AlertDialogTheme);
		ab.setTitle(ATitle);
		ab.setMessage(AMessage);
		// A null listener just closes the alert.
		ab.setPositiveButton(AContext.getString(R.string.picktextpanelok), AListener);
		try
		{
			// If show throws, fadAlert keeps its previous value.
			fadAlert = ab.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			// The screen that asked for the alert is already gone.
			e.printStackTrace();
		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static boolean isAlertShowing()
	{
		// False once the user has closed the dialog, even while the reference is still held.
		return (fadAlert != null && fadAlert.isShowing());
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static void dismissAlert()
	{
		if (fadAlert != null)
			fadAlert.dismiss();
		// Clearing the reference makes a repeated call a no-op and makes isAlertShowing return
		// false.
		fadAlert = null;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static boolean hasConnection(Context AContext)
	{
		ConnectivityManager cm = (ConnectivityManager) AContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active; otherwise it must also report connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}
}
