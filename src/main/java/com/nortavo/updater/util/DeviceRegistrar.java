/*
 * Sends a register or unregister call to the update server, with the push registration id and the
 * device's details as query parameters. It keeps the id in preferences only when the server
 * answers, then broadcasts one of four status codes. Both public methods run sendToServer, then
 * the preference write, then sendStatus, in that order. So by the time the broadcast goes out, the
 * stored id already matches the outcome.
 */
package com.nortavo.updater.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nortavo.updater.RegistrationActivity;

import java.io.IOException;

/**
 * Tells the update server of the device's push registration id, with the device's details, and
 * reports the outcome to RegistrationActivity in the "Status" extra of UPDATE_UI_ACTION.
 */
public class DeviceRegistrar {
    public static final int REGISTERED_STATUS = 1;
    public static final int REGISTER_ERROR_STATUS = 2;
    public static final int UNREGISTERED_STATUS = 3;
    public static final int UNREGISTER_ERROR_STATUS = 4;

    public static void registerWithServer(Context context, String deviceRegistrationID) {
        boolean done = sendToServer(context, "register", deviceRegistrationID);
        // On failure the stored id is left as it was, so an earlier registration survives a failed
        // retry.
        if (done) {
            Preferences.get(context).edit()
                    .putString(Preferences.DEVICEREGISTRATION_KEY, deviceRegistrationID).commit();
        }
        sendStatus(context, done ? REGISTERED_STATUS : REGISTER_ERROR_STATUS);
    }

    public static void unregisterWithServer(Context context, String deviceRegistrationID) {
        boolean done = sendToServer(context, "unregister", deviceRegistrationID);
        if (done) {
            // With the key removed, a read that gives null as its default returns null, which is
            // how "not registered" shows.
            Preferences.get(context).edit().remove(Preferences.DEVICEREGISTRATION_KEY).commit();
        }
        sendStatus(context, done ? UNREGISTERED_STATUS : UNREGISTER_ERROR_STATUS);
    }

    /**
     * Any answer from the server is success; no answer or an error is failure.
     */
    private static boolean sendToServer(Context context, String call, String deviceRegistrationID) {
        DeviceInfoHelper info = new DeviceInfoHelper(context);
        // The call name is joined to the base URL with no separator added: for a base ending in
        // /api/, "register" gives /api/register followed by the encoded query.
        // appendQueryParameter encodes each value.
        String url = Uri.parse(Utils.getBaseUrl() + call).buildUpon()
                .appendQueryParameter("devregid", deviceRegistrationID)
                .appendQueryParameter("deviceId", info.getDeviceId())
                .appendQueryParameter("phoneNumber", info.getLine1Number())
                .appendQueryParameter("operatorName", info.getOperatorName())
                .appendQueryParameter("operatorNumeric", info.getOperatorNumericName())
                .appendQueryParameter("deviceName", info.getDeviceName())
                .appendQueryParameter("product", info.getProductName())
                .appendQueryParameter("customer", info.getCustomer())
                .appendQueryParameter("version", info.getVersion())
                .appendQueryParameter("sdk", info.getSdkVersion())
                .build().toString();
        try {
            // Any non-null content counts as success, whatever the server says in it.
            return Utils.readContent(url) != null;
        } catch (IOException e) {
            Log.w("Unable to " + call + " with the update server", e);
            return false;
        }
    }

    private static void sendStatus(Context context, int status) {
        // The status travels as an int extra named Status on a broadcast with no target component,
        // so any receiver registered for UPDATE_UI_ACTION gets it.
        Intent intent = new Intent(RegistrationActivity.UPDATE_UI_ACTION);
        intent.putExtra("Status", status);
        context.sendBroadcast(intent);
    }
}
