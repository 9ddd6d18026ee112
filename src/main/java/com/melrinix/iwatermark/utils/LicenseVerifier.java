/*
 * Wraps the platform licensing library's checker for one context. checkLicense runs the server
 * check only when Utils reports a connection; otherwise it shows an alert that ends the activity.
 * isVerified compares a stored preference integer with a fixed value. onDestroy must be called
 * when the owner goes away, to release the checker.
 */
package com.melrinix.iwatermark.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class LicenseVerifier {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Used to randomize the output
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private Context fContext = null;
	private LicenseChecker mChecker;

	public LicenseVerifier(Context context) {
		fContext = context;
		
		// The device ID and the package name go with SALT into the policy's encryption of its
		// cached license responses, tying that cache to this device and app.
		String deviceId = Settings.Secure.getString(fContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		mChecker = new LicenseChecker(
		    fContext, new ServerManagedPolicy(fContext,
		        new AESObfuscator(SALT, fContext.getPackageName(), deviceId)),
		        BASE64_PUBLIC_KEY);
	}
	
	public boolean isVerified() {
    	SharedPreferences pref = fContext.getSharedPreferences("PLUM", 0);
    	return (pref.getInt("DRIVERINSTALLED", 0) == 12124756) ? true : false;
    }
	
	/**
	 * Call to License checker callback and check for the license
	 */
	public void checkLicense(LicenseCheckerCallback callback)
	{
		// fContext must be an Activity, since the offline branch casts it in order to finish it.
		if(Utils.hasConnection(fContext)){
			doCheck(callback);
		} else {
			Utils.Alert(fContext, "This application needs to check the License. Please turn on your Wifi.", 
					"License Check", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((Activity)fContext).finish();
				}
			});
		}
	}
	
	private void doCheck(LicenseCheckerCallback callback) {
        mChecker.checkAccess(callback);
    }
	
	public void onDestroy() {
		mChecker.onDestroy();
	}
}
