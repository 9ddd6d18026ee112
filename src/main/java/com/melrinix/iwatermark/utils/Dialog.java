/*
 * Static helpers for a modal alert and a single progress spinner. The spinner lives in one static
 * field. ShowProgressSpinner dismisses any spinner already showing before it creates a new one.
 * UpdateMessage and DismissProgressSpinner post messages to a Handler, so the dialog is changed on
 * that handler's thread, while dismissProgress and isProgressShowing act on the dialog directly.
 */
package com.melrinix.iwatermark.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.melrinix.iwatermark.R;

public class Dialog {

    private static ProgressDialog fpdProgress;
    

    public static  void AlertMe(Context aContext, String aTitle, String aAlert, DialogInterface.OnClickListener aListener )
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(aContext,R.style.AlertDialogTheme);
        
        // Not cancelable, so the dialog closes only through its single button.
        ab.setCancelable(false);  
        ab.setTitle(aTitle);  
        ab.setMessage(aAlert);  
        // The button is added as the negative button, labeled with the OK string, and it runs the
        // given listener.
        ab.setNegativeButton(aContext.getString(R.string.picktextpanelok),aListener);  
        try  
        {  
            // Showing throws BadTokenException when the context's window is gone; that case is
            // caught and no dialog appears.
            ab.show();
        }
        catch(WindowManager.BadTokenException e)  
        {  
        	e.getMessage();
        }catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Created with no looper argument, so it handles messages on the looper of the thread that
     * first loaded this class. arg1 selects the action: 1 dismisses, and 2 sets the message from
     * obj.
     */
    private static Handler FHandler = new Handler(){
        @Override
        public void handleMessage(Message m) {
            switch (m.arg1) {
                case 1: // dismiss progress dialog
                    fpdProgress.dismiss();
                    break;
                case 2: // update progress message
                    fpdProgress.setMessage(m.obj.toString());
                    break;
            }
        }
    }; 	
    
    public static void ShowProgressSpinner(Context aContext, String sTitle, String aMessage)
    {
		
    	try{
    		// Any spinner still showing is dismissed first, so only one is ever open.
    		if (fpdProgress != null) {
	    		if (fpdProgress.isShowing())
	    			fpdProgress.dismiss();	
    		}
		    fpdProgress = new ProgressDialog(aContext);
		    fpdProgress.setTitle(sTitle);
		    fpdProgress.setMessage(aMessage);
		    fpdProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    // Not cancelable, so only the dismiss methods remove it.
		    fpdProgress.setCancelable(false);
		    fpdProgress.show();
    	}
    	catch (Exception ex)
    	{
    		
    	}
    }
    
    public static boolean isProgressShowing() {
    	if (fpdProgress != null)
    		return fpdProgress.isShowing();
    	
    	return false;
    }
    
    public static void dismissProgress() {
    	if (fpdProgress != null) {
    		if (fpdProgress.isShowing())
    			fpdProgress.dismiss();
    	}
    }

    public static void UpdateMessage(String sMessage)
    {
        // Taken from the shared message pool rather than allocated.
        Message m = FHandler.obtainMessage();
        m.arg1 = 2;
        m.obj = sMessage;
        FHandler.sendMessage(m);
    }

    public static void DismissProgressSpinner()
    {
        Message m = FHandler.obtainMessage();
        m.arg1 = 1;
        FHandler.sendMessage(m);
  
    }
	
}
