package com.nortavo.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdatesAvailableReceiver extends BroadcastReceiver {
    private Context mContent;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContent = context;
    	String action = intent.getAction();
    	if (action.equals(Consts.ACTION_UPDATES_AVAILABLE)) {
    		showNotification();
    	}
    }
    
    private void showNotification() {
        NotificationManager nm = (NotificationManager) mContent.getSystemService(Context.NOTIFICATION_SERVICE);

        final int icon = R.drawable.notification_system_update_available;
        CharSequence title = mContent.getText(
                R.string.system_update_recommended_update_available_notification_title);

        Notification n = new Notification(icon, title, System.currentTimeMillis());
        Intent intent = new Intent(mContent, NortavoUpdaterActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContent, 0, intent, 0);
        CharSequence summary =  mContent.getText(
                R.string.system_update_recommended_update_available_notification_message);
        n.setLatestEventInfo(mContent, title, summary, pi);

        n.defaults |= Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(R.string.system_update_recommended_update_available_notification_title, n);
    }
}
