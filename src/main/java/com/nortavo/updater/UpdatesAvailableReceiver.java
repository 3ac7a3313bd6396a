/*
 * Turns the updates-available broadcast into a status-bar notification that opens
 * NortavoUpdaterActivity when tapped. onReceive stores the context and ignores any other action,
 * so showNotification only runs for that one action.
 */
package com.nortavo.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdatesAvailableReceiver extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
    	String action = intent.getAction();
    	if (action.equals(Consts.ACTION_UPDATES_AVAILABLE)) {
    		showNotification();
    	}
    }
    
    private void showNotification() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final int icon = R.drawable.notification_system_update_available;
        CharSequence title = mContext.getText(
                R.string.system_update_recommended_update_available_notification_title);

        Notification n = new Notification(icon, title, System.currentTimeMillis());
        Intent intent = new Intent(mContext, NortavoUpdaterActivity.class);
        // Request code 0 and no flags; the same activity intent is used every time.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
        CharSequence summary =  mContext.getText(
                R.string.system_update_recommended_update_available_notification_message);
        n.setLatestEventInfo(mContext, title, summary, pi);

        // Auto-cancel removes the notification once it is tapped.
        n.defaults |= Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The title's string resource id doubles as the notification id, so a repeated broadcast
        // replaces the existing notification rather than adding another.
        nm.notify(R.string.system_update_recommended_update_available_notification_title, n);
    }
}
