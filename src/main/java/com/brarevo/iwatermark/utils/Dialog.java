/*
 * Shows modal alerts and one shared progress spinner. ShowProgressSpinner builds the spinner on
 * the calling thread, while UpdateMessage and DismissProgressSpinner only post messages to a
 * handler that changes it later.
 */
package com.brarevo.iwatermark.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.brarevo.iwatermark.R;

public class Dialog {
	private static ProgressDialog fpdProgress;
    /**
     * Built with no looper argument, so it binds to the thread that first loads this class, which
     * must have a Looper; arg1 1 dismisses the spinner and 2 sets its message from obj.
     */
    private static Handler FHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.arg1){
	            case 1:
	                fpdProgress.dismiss();
	                break;
	            case 2:
	            	fpdProgress.setMessage(msg.obj.toString());
	            	break;
	        }
	    }
	};
	
	public static void AlertMe(Context aContext, String aTitle, String aAlert, DialogInterface.OnClickListener aListener){
		AlertDialog.Builder ab2 = new AlertDialog.Builder(aContext);
		//Show the AlertDialog
		ab2.setCancelable(false);
		ab2.setTitle(aTitle);
		ab2.setMessage(aAlert);
		ab2.setNegativeButton(aContext.getString(R.string.picktextpanelok), aListener);
		ab2.show();
	}

	public static void ShowProgressSpinner(Context aContext, String sTitle, String aMessage)
	{
		try
		{
			// Closes a spinner still on screen so only one is ever tracked.
			if (fpdProgress != null && fpdProgress.isShowing())
			{
				fpdProgress.dismiss();
			}
			fpdProgress = new ProgressDialog(aContext);
			fpdProgress.setTitle(sTitle);
   			fpdProgress.setMessage(aMessage);
    		fpdProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		fpdProgress.setCancelable(false);
			fpdProgress.show();
		}
		catch (Exception e) { }
	}
	
	public static void UpdateMessage(String sMessage)
	{
		 Message m = FHandler.obtainMessage();
		 m.arg1 = 2;
		 m.obj = sMessage; 
		 FHandler.sendMessage(m);
	}

	public static void DismissProgressSpinner()
	{
		 Message m = FHandler.obtainMessage();
		 // The handler dismisses whatever fpdProgress holds when the message runs, which may be a
		 // spinner shown after this call.
		 m.arg1 = 1;
		 FHandler.sendMessage(m);
	}
}
