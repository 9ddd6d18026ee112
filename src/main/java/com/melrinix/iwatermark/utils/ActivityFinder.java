package com.melrinix.iwatermark.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Looks up the installed apps that answer an intent, so a screen can aim a share at one app or
 * turn a button off when no app can do the work.
 */
public class ActivityFinder {

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The first activity for the action and type whose package or class name holds the fragment
	 * (e.g. "facebook"); null when no such app is installed.
	 */
	public static ResolveInfo getActivityInfo(Context AContext, String AAction, String AMimeType, String ANameFragment)
	{
		Intent intent = new Intent(AAction);
		intent.setType(AMimeType);
		// Flags 0 does not limit the list to CATEGORY_DEFAULT activities, so this can find apps
		// that isActivityAvailable would not count.
		List<ResolveInfo> list = AContext.getPackageManager().queryIntentActivities(intent, 0);
		// Matching ignores case on both names, and the first hit in the package manager's order
		// wins.
		String sFragment = ANameFragment.toLowerCase();
		for (ResolveInfo ri : list)
		{
			if (ri.activityInfo.packageName.toLowerCase().contains(sFragment)
					|| ri.activityInfo.name.toLowerCase().contains(sFragment))
				return ri;
		}
		return null;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static boolean isActivityAvailable(Context AContext, String AAction)
	{
		// No type or data is set, so only activities that accept the bare action are counted.
		Intent intent = new Intent(AAction);
		// MATCH_DEFAULT_ONLY keeps only activities that an implicit startActivity could launch.
		List<ResolveInfo> list = AContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}
}
