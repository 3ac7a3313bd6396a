/*
 * Robolectric tests of push registration and push-driven updates. They cover the registration
 * screen's buttons, a boot broadcast, push messages handed to the app's service, and the update
 * URL a push carries into the download. Services the app starts are run through
 * Host.deliverStartedServices. Outcomes are read from the latest toast, the preferences, the
 * server's record of registrations and the posted notifications. The device's product is
 * nortavo_tab, so messages for other products or older versions are expected to be ignored.
 */
package com.nortavo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Downloads;
import android.widget.Button;

import com.nortavo.updater.util.Preferences;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final Host host = new Host();

    private String storedId() {
        // Null when no id is stored, the state before registering, after unregistering or after a
        // failed register.
        return Preferences.get(host.app).getString(Preferences.DEVICEREGISTRATION_KEY, null);
    }

    /** Clicks the button and waits for the toast that tells how it went. */
    private String press(Button button) {
        // Reset first, so a toast from an earlier press cannot end the wait.
        ShadowToast.reset();
        button.performClick();
        // The click only queues a service start; delivering it runs the call to the server.
        host.deliverStartedServices();
        host.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void registerThenUnregister() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Button register = activity.findViewById(R.id.btn_register);
        Button unregister = activity.findViewById(R.id.btn_unregister);
        // With no id stored, unregister starts disabled.
        assertFalse(unregister.isEnabled());

        assertEquals(activity.getString(R.string.txt_registration_success), press(register));
        String id = storedId();
        // The server keeps each registration's query parameters under its id; product comes from
        // the device's details.
        assertEquals("nortavo_tab", host.server.registrations.get(id).get("product"));
        assertTrue(unregister.isEnabled());

        assertEquals(activity.getString(R.string.txt_unregistration_success), press(unregister));
        assertNull(storedId());
        // Unregistering must clear both the server's entry and the stored id, and turn register
        // back on.
        assertTrue(host.server.registrations.isEmpty());
        assertTrue(register.isEnabled());
    }

    @Test
    public void registrationAtBootUpdatesAnOpenScreen() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ShadowToast.reset();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast queues a service start from its receiver, so the test waits for it
        // before delivering.
        host.waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.deliverStartedServices();
        host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.txt_registration_success), ShadowToast.getTextOfLatestToast());
        assertTrue(((Button) activity.findViewById(R.id.btn_unregister)).isEnabled());
    }

    @Test
    public void registerWithTheServerDownFails() {
        // Stopped before the screen opens, so the register call finds no server.
        host.server.stop();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Button register = activity.findViewById(R.id.btn_register);
        assertEquals(activity.getString(R.string.txt_registration_failed), press(register));
        assertNull(storedId());
        assertTrue(register.isEnabled());
    }

    /**
     * Builds a push RECEIVE intent for this app with version, url, product and customer extras.
     * The url ends with the product name joined to the version.
     */
    private static Intent message(String product, String version) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.nortavo.updater")
                .putExtra("version", version).putExtra("url", "http://push.example/" + product + version)
                .putExtra("product", product).putExtra("customer", "test");
    }

    @Test
    public void messageForANewerVersionOfThisProductNotifies() {
        // Of these three, only the nortavo_tab 2.0 message is for this product and newer than 1.0,
        // so exactly one notification is expected.
        host.app.startService(message("other_product", "2.0"));
        host.app.startService(message("nortavo_tab", "0.9"));
        host.app.startService(message("nortavo_tab", "2.0"));
        host.deliverStartedServices();
        host.waitFor(() -> !notifications().isEmpty());
        // Idles once more so that a late notification would be posted before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NortavoUpdaterActivity.class.getName(), opens.getComponent().getClassName());
        // The notification opens the updater with the pushed url under UPDATE_ZIP_URL.
        assertEquals("http://push.example/nortavo_tab2.0", opens.getStringExtra(Consts.UPDATE_ZIP_URL));

        // After a newer push, the wait ends when the first notification's url ends in 2.1.
        host.app.startService(message("nortavo_tab", "2.1"));
        host.deliverStartedServices();
        host.waitFor(() -> shadowOf(notifications().get(0).contentIntent).getSavedIntent()
                .getStringExtra(Consts.UPDATE_ZIP_URL).endsWith("2.1"));
    }

    @Test
    public void updateZipUrlIsWhatTheServiceDownloads() throws Exception {
        host.publish("1.1", new byte[100]);
        // The pushed URL differs from the published fileUrl, so the row's uri shows which of the
        // two was downloaded.
        String pushed = host.server.url() + "pushed.zip";
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra(Consts.UPDATE_ZIP_URL, pushed)).get();
        host.waitForCheck(activity);
        activity.findViewById(R.id.upgrade).performClick();
        // Accepts the confirm dialog that the upgrade button raises.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = host.app.getContentResolver().query(Downloads.Impl.CONTENT_URI,
                new String[] { "uri" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(pushed, c.getString(0));
        }
    }

    @Test
    public void bootCheckAfterThirtyDaysNotifiesAndRegisters() throws Exception {
        host.publish("1.1", new byte[100]);
        // The last sync is set just over UPDATE_PERIOD_TIME ago, so the boot check is due.
        Preferences.get(host.app).edit().putLong(Preferences.PREF_LAST_SYNC_TIME,
                System.currentTimeMillis() - Consts.UPDATE_PERIOD_TIME - 1000).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.waitFor(() -> !notifications().isEmpty());
        assertEquals(NortavoUpdaterActivity.class.getName(), shadowOf(notifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Besides the notification, boot queues a service start whose action is the push
        // REGISTRATION one.
        host.waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
        assertEquals("com.google.android.c2dm.intent.REGISTRATION",
                shadowOf(host.app).getNextStartedService().getAction());
    }
}
