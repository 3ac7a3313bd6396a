/*
 * A JUnit rule that prepares each Robolectric test's device and drives the app the way the system
 * would. before() sets system properties, Wi-Fi, external storage, free space and the downloads
 * provider, and starts an UpdateServer on a temporary folder; after() stops the server and deletes
 * the folder. Tests put server content in place with write and publish. launch wires the bound
 * service before the activity exists, and waitFor advances the main looper and its clock. Services
 * are created once per rule and kept in a map, so every start and bind of one class reaches the
 * same instance.
 */
package com.nortavo.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortavo.updater.stubs.DownloadProvider;
import com.nortavo.updater.stubs.UpdateServer;
import com.nortavo.updater.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part, a rule shared by Start and the tests: the device's settings, the update server
 * stand-in on a folder of its own, and the service starts and binds that Android does for the app.
 */
class Host extends ExternalResource {
    final TemporaryFolder folder = new TemporaryFolder();
    Application app;
    UpdateServer server;
    /**
     * One instance per service class, shared by launch and deliverStartedServices for the whole
     * test.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Incremented before each use, so start ids begin at 1 and never repeat within a test.
     */
    private int startId;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        folder.create();
        // The server must exist before its URL can be set as the update property below.
        server = new UpdateServer(folder.getRoot());
        ShadowSystemProperties.override("ro.nortavo.version", "NORTAVO-V1.0-20120101");
        ShadowSystemProperties.override("ro.product.name", "nortavo_tab");
        // Points the app at the local server; write() relies on the base URL beginning with
        // server.url().
        ShadowSystemProperties.override("ro.nortavo.update_url", server.url());
        setWifi(NetworkInfo.State.CONNECTED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100L << 20 is 104857600 bytes, 100 MiB, which is 25600 blocks of 4096.
        setFreeBytes(100L << 20);
        // Registers DownloadProvider under the downloads authority, where the tests'
        // Downloads.Impl.CONTENT_URI queries go.
        Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    void setWifi(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    void setFreeBytes(long bytes) {
        // Free space is set in whole blocks, so any remainder is dropped: 8192 bytes is 2 blocks
        // of 4096, and 5000 bytes is 1.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** Writes a file at a path under the base address that Utils.getBaseUrl() names. */
    File write(String path, byte[] content) throws IOException {
        // Strips the server URL from the base URL to get the base's path inside the folder; if the
        // base is the server URL plus a/, path info lands at a/info in the folder.
        File file = new File(folder.getRoot(), Utils.getBaseUrl().substring(server.url().length()) + path);
        // Creates missing parent folders so nested paths such as 1.1/update.zip can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Offers one version whose update file holds content; returns that version's info. */
    JSONObject publish(String version, byte[] content) throws IOException, JSONException {
        // The file is written first because the md5 is computed from it.
        File file = write(version + "/update.zip", content);
        JSONObject info = new JSONObject()
                .put("version", version)
                .put("firmwareVersion", "FW-" + version)
                .put("fileSize", String.valueOf(content.length))
                .put("md5", Utils.getFileMD5(file.getPath()))
                .put("publicDate", "2026-12-01")
                .put("changeLog", "Fixes and improvements")
                .put("fileUrl", Utils.getBaseUrl() + version + "/update.zip");
        // The version list holds only this version, so each publish replaces whatever was offered
        // before.
        write("info", new JSONArray().put(new JSONObject().put("version", version)).toString()
                .getBytes(StandardCharsets.UTF_8));
        // Each version's full info sits at <version>/info beside its update file.
        write(version + "/info", info.toString().getBytes(StandardCharsets.UTF_8));
        return info;
    }

    /** The running instance of a service, created on first use. */
    private <T extends Service> T service(Class<T> type) {
        // The service is built and its onCreate run on the first request only; later calls return
        // that same instance.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Hands each intent that was sent to startService to its service, as Android would. */
    void deliverStartedServices() {
        // Keeps taking start intents until none is left, including any added while the loop runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The package manager resolves the intent to the service class name the manifest
            // declares.
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            try {
                service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Launches the activity as Android would: the service it starts and binds is created, gets the
     * start intent, then the binding.
     */
    ActivityController<NortavoUpdaterActivity> launch(Intent intent) {
        // The binder is registered for the bind intent before the activity exists, so a bind made
        // during create gets this service's binder.
        Intent bind = new Intent(Consts.ACTION_UPDATER_SERVICE).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NortavoUpdaterService.class),
                service(NortavoUpdaterService.class).onBind(bind));
        ActivityController<NortavoUpdaterActivity> activity =
                Robolectric.buildActivity(NortavoUpdaterActivity.class, intent).create();
        // Start intents are delivered after create and before start, so the service has its start
        // intent by the time the activity resumes.
        deliverStartedServices();
        return activity.start().resume().visible();
    }

    /** Runs the main looper, its clock too, until done holds. */
    void waitFor(BooleanSupplier done) {
        // Gives up after 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock 100 ms, so delayed posts run, then sleeps 10 ms so
            // background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the check is done: the checking screen is gone or an alert is up. */
    void waitForCheck(Activity activity) {
        String checking = activity.getString(R.string.checking_update);
        // Done when the checking text is no longer visible or any dialog is showing.
        waitFor(() -> !screen(activity).contains(checking) || dialog() != null);
    }

    /** The open dialog, if any. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dialog that is no longer showing counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the screen's views, then an open dialog's title and message. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            out.append("[").append(shadowOf(dialog).getTitle()).append("] ")
                    .append(shadowOf(dialog).getMessage()).append("\n");
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Views that are not visible are skipped with all their children, so the text is only what
        // the screen shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
