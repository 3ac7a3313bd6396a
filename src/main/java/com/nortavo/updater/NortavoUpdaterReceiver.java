/*
 * Opens the updater screen in a new task when a download notification is clicked or a download
 * completes; other actions are only logged. The new-task flag is needed because a receiver's
 * context is not an activity.
 */
package com.nortavo.updater;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortavo.updater.util.Log;

public class NortavoUpdaterReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(intent.getAction());
		if (intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
			Intent openIntent = new Intent(context, NortavoUpdaterActivity.class);
			context.startActivity(openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETED")) {
			Intent updater = new Intent(Intent.ACTION_VIEW);
			updater.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			updater.setClass(context, NortavoUpdaterActivity.class);
			try {
				// A missing activity for the completed-download case is logged instead of crashing
				// the receiver.
				context.startActivity(updater);
			} catch (ActivityNotFoundException ex) {
				Log.d("no activity for Downloads.NOTIFICATION_CLICKED_ACTION" + ex);
			} 
		}
	}
}
