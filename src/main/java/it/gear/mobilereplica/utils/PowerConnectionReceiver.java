/*
 * For any broadcast it receives, reopens the app's launch activity when the app is not in the
 * foreground and SettingsController reports an industrial device connected, then sends
 * POWER_STATUS_CHANGED_ACTION so other components learn of the change. The foreground test asks
 * ActivityManager, using running processes on API 21 and later and the top task before that.
 */
package it.gear.mobilereplica.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import it.gear.mobilereplica.controller.SettingsController;

import java.util.List;

public class PowerConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
				
		if( isAppIsInBackground( context ) &&
			SettingsController.isIndustrialDeviceConnected(context))
		{
    		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    		context.startActivity(LaunchIntent);
		}
		
		// This broadcast goes out whether or not the app was relaunched.
		Intent i = new Intent();
		i.setAction(MRConstants.POWER_STATUS_CHANGED_ACTION);
		
		context.sendBroadcast(i);
	}
	
    private boolean isAppIsInBackground(Context context) {
        // Starts as true, so a missing ActivityManager or any exception makes the app count as in
        // the background.
        boolean isInBackground = true;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if(am == null) return true;
			if (Build.VERSION.SDK_INT > 20) {
			    List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			    if(runningProcesses != null) {
				    // The loop does not stop at a match; any foreground process listing this
				    // package sets the result to false.
				    for (RunningAppProcessInfo processInfo : runningProcesses) {
				        if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				            for (String activeProcess : processInfo.pkgList) {
				                if (activeProcess.equals(context.getPackageName())) {
				                    isInBackground = false;
				                }
				            }
				        }
				    }
			    }
			} else {
			    // Older releases compare the package of the top activity in the most recent task.
			    List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			    ComponentName componentInfo = taskInfo.get(0).topActivity;
			    if (componentInfo.getPackageName().equals(context.getPackageName())) {
			        isInBackground = false;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return isInBackground;
    }
}
