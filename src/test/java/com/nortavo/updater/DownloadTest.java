/*
 * Robolectric tests of downloading, verifying and installing an update. Each test publishes
 * version 1.1 with a 20000-byte file and walks the updater screen through its confirm dialogs. It
 * reads the downloads content provider to see the rows the updater creates, waits on or removes.
 * Some tests seed the provider and the .UpdateInfo file before launch, to act as a download left
 * behind by an earlier run. Dialog titles tell which step the flow reached. Since ok() both checks
 * a title and accepts it, the order of ok() calls follows the flow.
 */
package com.nortavo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Downloads;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortavo.updater.stubs.ShadowRecoverySystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final Host host = new Host();
    private JSONObject info;
    private File updateInfoFile;
    /**
     * The path the tests expect the finished download at; insertRow gives it as the hint, and
     * installation is asserted against it.
     */
    private final File downloaded =
            new File(Environment.getExternalStorageDirectory(), "download/nortavo1.1.bin");

    @Before
    public void setUp() throws Exception {
        // The returned info is kept so tests can write it out as .UpdateInfo and reuse its md5 and
        // fileUrl.
        info = host.publish("1.1", new byte[20000]);
        updateInfoFile = new File(host.app.getFilesDir(), ".UpdateInfo");
    }

    private NortavoUpdaterActivity checked() {
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.waitForCheck(activity);
        return activity;
    }

    private static void click(NortavoUpdaterActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Fails unless the showing dialog has the expected title. It then presses the positive button
     * and runs the main looper, so the click's work is done before the next step.
     */
    private static void ok(int expectedTitle, NortavoUpdaterActivity activity) {
        assertEquals(activity.getString(expectedTitle), shadowOf(Host.dialog()).getTitle().toString());
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike ok(), this keeps advancing the looper until a dialog with that title shows, for steps
     * that end after a background download.
     */
    private void waitForDialog(int title, NortavoUpdaterActivity activity) {
        host.waitFor(() -> Host.dialog() != null
                && shadowOf(Host.dialog()).getTitle().toString().equals(activity.getString(title)));
    }

    /**
     * Counts every row in the provider, whatever its status.
     */
    private int rows() {
        try (Cursor c = host.app.getContentResolver().query(Downloads.Impl.CONTENT_URI,
                new String[] { "status" }, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Inserts a row with the updater's mime type, the expected file as hint and the published md5
     * as description. It then waits until the status is neither 190 nor 192, the Downloads.Impl
     * pending and running codes, so the provider has finished with it.
     */
    private long insertRow(String uri) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("mimetype", Consts.UPDATER_MIME_TYPE);
        values.put("hint", downloaded.getPath());
        values.put("description", info.optString("md5"));
        // The new row's id is the last segment of the returned content URI.
        long id = Long.parseLong(host.app.getContentResolver()
                .insert(Downloads.Impl.CONTENT_URI, values).getLastPathSegment());
        host.waitFor(() -> status(id) != 190 && status(id) != 192);
        return id;
    }

    private int status(long id) {
        // Precondition: a row with this id exists, since the cursor is read right after
        // moveToFirst.
        try (Cursor c = host.app.getContentResolver().query(Downloads.Impl.CONTENT_URI,
                new String[] { "status" }, "_id = " + id, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void downloadVerifyAndInstall() throws Exception {
        NortavoUpdaterActivity activity = checked();
        assertTrue(updateInfoFile.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".UpdateInfo").exists());
        click(activity, R.id.upgrade);
        ok(R.string.tips_title, activity);
        // While downloading, the upgrade button reads Hide.
        assertEquals(activity.getString(R.string.hide), ((TextView) activity.findViewById(R.id.upgrade)).getText());
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        TextView progress = activity.findViewById(R.id.progress_text);

        // Download and verification go on in the background, so this waits until the reboot prompt
        // appears.
        waitForDialog(R.string.reboot_title, activity);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Bar max and progress are in bytes: 20000 of 20000, which the text shows as 100%.
        assertEquals(20000, bar.getMax());
        assertEquals(20000, bar.getProgress());
        assertTrue(progress.getText().toString().contains("100% "));
        assertNotNull(activity.findViewById(R.id.current_action));
        // Asserts that the next activity started is NortavoUpdaterActivity.
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(NortavoUpdaterActivity.class.getName(), opened.getComponent().getClassName());

        // Accepting the reboot prompt is expected to hand the file to the recovery system, keep
        // the file, empty the provider and delete .UpdateInfo.
        ok(R.string.reboot_title, activity);
        assertEquals(downloaded, ShadowRecoverySystem.installedPackage);
        assertTrue(downloaded.exists());
        assertEquals(0, rows());
        assertFalse(updateInfoFile.exists());
    }

    @Test
    public void mismatchedMd5ReturnsToTheInfo() throws Exception {
        // Overwrites the update file one byte short after publish took its md5, so the downloaded
        // file's md5 no longer matches the info.
        host.write("1.1/update.zip", new byte[20000 - 1]);
        NortavoUpdaterActivity activity = checked();
        click(activity, R.id.upgrade);
        ok(R.string.tips_title, activity);
        waitForDialog(R.string.valid_error_title, activity);
        // After a failed check the button reads Upgrade again, the progress area is gone and the
        // row is removed.
        assertEquals(activity.getString(R.string.upgrade), ((TextView) activity.findViewById(R.id.upgrade)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(0, rows());
    }

    @Test
    public void cancelAsksThenRemovesTheDownload() {
        NortavoUpdaterActivity activity = checked();
        click(activity, R.id.upgrade);
        ok(R.string.tips_title, activity);
        // Accepting the tips dialog inserts exactly one download row.
        assertEquals(1, rows());
        click(activity, R.id.cancel);
        ok(R.string.cancel_downloading_title, activity);
        assertEquals(0, rows());
        assertEquals(activity.getString(R.string.upgrade), ((TextView) activity.findViewById(R.id.upgrade)).getText());
    }

    @Test
    public void progressWaitsWhileTheProviderHasNoRow() {
        NortavoUpdaterActivity activity = checked();
        click(activity, R.id.upgrade);
        ok(R.string.tips_title, activity);
        // Deletes every row mid-download. After two seconds of looper time the button must still
        // read Hide.
        host.app.getContentResolver().delete(Downloads.Impl.CONTENT_URI, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.hide), ((TextView) activity.findViewById(R.id.upgrade)).getText());
    }

    @Test
    public void upgradeNeedsStorageWithRoom() {
        NortavoUpdaterActivity activity = checked();
        // 8192 bytes are 2 blocks of 4096, less than the 20000-byte file, so the upgrade is
        // expected to stop at the low-storage dialog.
        host.setFreeBytes(8192);
        click(activity, R.id.upgrade);
        ok(R.string.storage_low_title, activity);
        // With storage removed, the no-storage dialog shows instead; neither refusal may add a
        // row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(activity, R.id.upgrade);
        ok(R.string.no_storage_title, activity);
        assertEquals(0, rows());
    }

    @Test
    public void reopenedOnARunningDownloadShowsItsProgress() throws Exception {
        // A non-ASCII change log checks that .UpdateInfo, written as UTF-8, reads back unchanged.
        info.put("changeLog", "Correções e melhorias");
        Files.write(updateInfoFile.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        // The URL names a file the test never wrote, so the real transfer ends. The row is then
        // forced to status 192 with 5000 of 20000 bytes.
        long id = insertRow(host.server.url() + "missing");
        ContentValues running = new ContentValues();
        running.put("status", 192);
        running.put("current_bytes", 5000);
        running.put("total_bytes", 20000);
        host.app.getContentResolver().update(Downloads.Impl.CONTENT_URI, running, "_id = " + id, null);

        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        TextView progress = activity.findViewById(R.id.progress_text);
        // 5000 of 20000 is 25%, the text the progress view must reach.
        host.waitFor(() -> progress.getText().toString().contains("25% "));
        assertEquals("Correções e melhorias", ((TextView) activity.findViewById(R.id.change_log)).getText().toString());
        assertEquals(activity.getString(R.string.hide), ((TextView) activity.findViewById(R.id.upgrade)).getText());
    }

    @Test
    public void reopenedOnAFinishedDownloadVerifiesIt() throws Exception {
        Files.write(updateInfoFile.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        // The row points at the published file, so insertRow returns after that download ends; on
        // launch the test expects verification to start without a click.
        insertRow(info.getString("fileUrl"));
        NortavoUpdaterActivity activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertNotNull(activity.findViewById(R.id.current_action));
        waitForDialog(R.string.reboot_title, activity);
    }

    @Test
    public void downloadBroadcastsOpenTheUpdater() {
        // Each download broadcast must open the updater; the looper is idled so the broadcast is
        // delivered before the check.
        for (String action : new String[] { "android.intent.action.DOWNLOAD_COMPLETED",
                "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED" }) {
            host.app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NortavoUpdaterActivity.class.getName(),
                    shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
