/*
 * Runs the app once as a device would, with one newer version of 65536 bytes published, and prints
 * the screen's visible texts and any open dialog once the check ends; it asserts nothing.
 */
package com.nortavo.updater;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the updater the way the device does, with the update server stand-in offering one newer
 * version, and prints what the screen shows once the check is done. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        host.publish("1.1", new byte[64 * 1024]);
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.waitForCheck(activity);
        System.out.println("== The screen ==\n" + Host.screen(activity));
    }
}
