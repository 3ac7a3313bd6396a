/*
 * Holds the names of the updater's single private SharedPreferences file and its keys. get opens
 * that one file, so every reader and writer shares the same store.
 */
package com.nortavo.updater.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preference names and keys used by the updater.
 */

final public class Preferences {

    public static final String PREFERENCES_NAME = "updater_preferences";
    public static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    public static final String DEVICEREGISTRATION_KEY = "deviceRegistrationID";
    
    public static SharedPreferences get(Context context) {
        // MODE_PRIVATE restricts the file to this application.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
