/*
 * Stand-in for the C2DM client library's C2DMessaging and for the push service behind it
 * (com.google.android.c2dm), which can't be had here. register issues a new registration id and
 * unregister drops it; each result goes to the app's C2DMReceiver service, as the push service's
 * REGISTRATION intent does.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

    public static void register(Context context, String senderId) {
        // Ignores senderId and hands back a random id at once, where the real library asks the
        // push service to register.
        deliver(context, C2DMBaseReceiver.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        deliver(context, C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
    }

    private static void deliver(Context context, String extra, String value) {
        Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        context.startService(intent);
    }
}
