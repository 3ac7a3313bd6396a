/*
 * Robolectric tests of the update check that runs when the updater screen opens. Each test
 * publishes a version, or breaks the server or Wi-Fi, then launches the activity through Host and
 * waits for the check to end. It then asserts on the screen's texts or on the alert's message. The
 * device's own version reads as 1.0, so publishing 1.1 offers a newer version and 1.0 does not.
 */
package com.nortavo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    @Rule
    public final Host host = new Host();

    /**
     * Launches with a plain MAIN intent and returns only after the check has ended, either by
     * leaving the checking screen or by raising an alert.
     */
    private NortavoUpdaterActivity check() {
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.waitForCheck(activity);
        return activity;
    }

    private static String text(NortavoUpdaterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the showing dialog; a test that expects an alert fails with an exception when none is
     * up.
     */
    private static String alertMessage() {
        return shadowOf(Host.dialog()).getMessage().toString();
    }

    @Test
    public void newerVersionShowsItsInfo() throws Exception {
        JSONObject info = host.publish("1.1", new byte[5000]);
        NortavoUpdaterActivity activity = check();
        assertEquals("1.0", text(activity, R.id.current_version));
        assertEquals("1.1", text(activity, R.id.new_version));
        assertEquals("FW-1.1", text(activity, R.id.firmware_version));
        // The size is formatted through Formatter with the same context, so the expected text does
        // not depend on locale or unit style.
        assertEquals(Formatter.formatFileSize(activity, 5000), text(activity, R.id.file_size));
        assertEquals(info.getString("publicDate"), text(activity, R.id.public_date));
        assertEquals(info.getString("changeLog"), text(activity, R.id.change_log));
    }

    @Test
    public void noNewerVersionShowsNoUpdate() throws Exception {
        host.publish("1.0", new byte[10]);
        NortavoUpdaterActivity activity = check();
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.no_update)));
    }

    @Test
    public void checkEndingAfterTheScreenIsClosedIsDropped() throws Exception {
        host.publish("1.1", new byte[10]);
        ActivityController<NortavoUpdaterActivity> controller = host.launch(new Intent(Intent.ACTION_MAIN));
        NortavoUpdaterActivity activity = controller.get();
        host.waitForCheck(activity);
        controller.pause().stop().destroy();
        // Runs the check again by hand on the destroyed activity, on the test thread. The test
        // passes only if that run throws nothing.
        activity.new checkUpdateThread().run();
    }

    @Test
    public void unreachableServerShowsNoNetwork() {
        // Stopping the server before launch makes every request fail; the test expects the
        // no-network alert for this, not the unknown-error one.
        host.server.stop();
        NortavoUpdaterActivity activity = check();
        assertEquals(activity.getString(R.string.no_network), alertMessage());
    }

    @Test
    public void malformedListShowsUnknownError() throws Exception {
        // Only the version list is replaced, with text that is not JSON, so the request succeeds
        // but parsing fails.
        host.write("info", "{not a list".getBytes(StandardCharsets.UTF_8));
        NortavoUpdaterActivity activity = check();
        assertEquals(activity.getString(R.string.unknow_error), alertMessage());
    }

    @Test
    public void noWifiShowsNoNetworkAndOkCloses() {
        host.setWifi(NetworkInfo.State.DISCONNECTED);
        // No waitForCheck here: with Wi-Fi down, the alert is expected as soon as launch returns.
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(activity.getString(R.string.no_network), alertMessage());
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's posted work run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
