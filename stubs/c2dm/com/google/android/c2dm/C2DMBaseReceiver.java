/*
 * Stand-in for the C2DM client library's base receiver (com.google.android.c2dm), which no
 * registry serves. It is an IntentService that hands what the push service delivers to the app:
 * a registration result to onRegistered, onUnregistered or onError, and a message to onMessage.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
    static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the C2DM library's receiver, this stub keeps no registration id and schedules no
        // retry after an error; it only passes each result on to the callbacks.
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                onError(this, error);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(this);
            } else if (registrationId != null) {
                onRegistered(this, registrationId);
            }
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
