/*
 * Receives cloud-to-device push messages and turns matching update announcements into a status-bar
 * notification. Registration callbacks hand the push registration id to DeviceRegistrar, and
 * unregistration reuses the id stored in Preferences. onMessage reads the version, url, product
 * and customer extras and compares them with the running system. Only for the same product and a
 * newer version does it call sendNotification, which carries the url to NortavoUpdaterActivity.
 */
package com.nortavo.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nortavo.updater.util.DeviceRegistrar;
import com.nortavo.updater.util.Log;
import com.nortavo.updater.util.Preferences;
import com.nortavo.updater.util.Utils;
import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
    /**
     * Passes the fixed sender id that the base receiver works with.
     */
    public C2DMReceiver() {
        super("sender@updater.example");
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        DeviceRegistrar.registerWithServer(context, registrationId);
    }

    @Override
    public void onUnregistered(Context context) {
        // Reads the id saved under DEVICEREGISTRATION_KEY; when none was saved, null is passed on.
        String registrationId = Preferences.get(context).getString(Preferences.DEVICEREGISTRATION_KEY, null);
        DeviceRegistrar.unregisterWithServer(context, registrationId);
    }

    /**
     * Registration errors are ignored, so nothing is retried here.
     */
    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String oldVersion = Utils.getSystemVersion();
        String newVersion = extras.getString("version");
        String updateUrl = extras.getString("url");
        String product = extras.getString("product");
        String customer = extras.getString("customer");
        
        Log.d("Got C2DM Message");
        Log.d("oldVersion = " + oldVersion);
        Log.d("newVersion = " + newVersion);
        Log.d("url = " + updateUrl);
        Log.d("product = " + product);
        Log.d("customer = " + customer);
        
        // Notifies only when compareVersion of the installed version against the announced one is
        // negative; customer is logged but plays no part in the decision.
        if ((product.equals(Utils.getProductName())) && 
            (Utils.compareVersion(oldVersion, newVersion) < 0)) {
            sendNotification(context, updateUrl);
        }
    }
    
    private void sendNotification(Context context, String updateUrl) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence title = getString(R.string.system_update_recommended_update_available_notification_title);
        long when = System.currentTimeMillis();

        Notification n = new Notification(R.drawable.notification_system_update_available, title, when);
        n.defaults |= Notification.DEFAULT_SOUND;
        // Auto-cancel removes the notification once it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence msg = getString(R.string.system_update_recommended_update_available_notification_message);
        Intent launchIntent = new Intent(context, NortavoUpdaterActivity.class);
        launchIntent.putExtra(Consts.UPDATE_ZIP_URL, updateUrl);
        // FLAG_UPDATE_CURRENT with request code 0 lets a later message replace the url extra in
        // the existing pending intent.
        n.setLatestEventInfo(context, title, msg, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Using the title resource id as the notification id means a new announcement replaces the
        // one shown instead of adding another.
        nm.notify(R.string.system_update_recommended_update_available_notification_title, n);
    }
}
