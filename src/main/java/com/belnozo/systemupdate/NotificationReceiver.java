/*
 * Reacts to device boot and passes any results that recovery left behind to SystemUpgradeService.
 * If the results file exists, the service is started with action 5 and an empty path. Otherwise
 * the receiver only logs. Every other broadcast action is ignored.
 */
package com.belnozo.systemupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class NotificationReceiver extends BroadcastReceiver {
    
    static final Object mStartingServiceSync = new Object();

    private static boolean mIsExpired = false;

	@Override
	public void onReceive(Context context, Intent intent) {

    	Log.e("NotificationReceiver", "onReceive");

    	String action = intent.getAction();

        // Comparing as action != null && action.equals(...) avoids a NullPointerException on
        // intents that carry no action.
        if (action!=null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // After reboot, report the results left by recovery, if any
        	Log.e("NotificationReceiver", "Boot completed");
        	File results_file = new File(SystemUpgradeUtils.UPDATE_RSLT_PROP);
        	if(results_file.exists()){
        		Log.d("NotificationReceiver", "Found update results from recovery. SystemUpgradeService...");
                Intent  serviceIntent = new Intent(context, SystemUpgradeService.class);
                // The path is empty because this action reports earlier results and needs no
                // package file.
                serviceIntent.putExtra("action", 5);
                serviceIntent.putExtra("path", "");
                context.startService(serviceIntent);
        	}
        	else{
        		Log.d("NotificationReceiver", "Update results from recovery not found.");
        	}
        }

  	} 	
}
