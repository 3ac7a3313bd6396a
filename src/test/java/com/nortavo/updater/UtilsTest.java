/*
 * Tests the Utils helpers under Robolectric: pulling the version number out of the system build
 * property, ordering version strings, and loading saved update details from the app's files
 * folder. Each test feeds Utils a run of inputs and checks the result or the filled UpdateInfo.
 */
package com.nortavo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortavo.updater.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Overrides ro.nortavo.version through the Robolectric shadow and then reads it back through
     * Utils, so each assertion sees only the value it passes in.
     */
    private static String versionOf(String property) {
        ShadowSystemProperties.override("ro.nortavo.version", property);
        return Utils.getSystemVersion();
    }

    @Test
    public void systemVersionIsTheNumberInTheBuildName() {
        assertEquals("1.0", versionOf("NORTAVO-V1.0-20120101"));
        assertEquals("2.3", versionOf("NORTAVO-V2.3-20120101 user release-keys"));
        // A DailyBuild name with no V number is expected to give 1.0 rather than null.
        assertEquals("1.0", versionOf("NORTAVO-DailyBuild-20120101"));
        // A name without the trailing date part gives null, and so does an empty property.
        assertNull(versionOf("NORTAVO-V1.0"));
        assertNull(versionOf(""));
    }

    @Test
    public void compareVersionOrdersMajorThenMinor() {
        assertTrue(Utils.compareVersion("1.0", "1.1") < 0);
        assertTrue(Utils.compareVersion("1.9", "2.0") < 0);
        assertTrue(Utils.compareVersion("2.1", "1.9") > 0);
        assertEquals(0, Utils.compareVersion("1.2", "1.2"));
        assertTrue("a version without a minor part is older than any",
                Utils.compareVersion("1", "0.1") < 0);
    }

    @Test
    public void localVersionInfoIsParsedFromTheSavedFile() throws Exception {
        // Utils loads the saved details from .UpdateInfo in the app's files folder.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".UpdateInfo");
        UpdateInfo info = new UpdateInfo();
        // Nothing has been written there yet, so loading fails and returns false.
        assertFalse(Utils.getVersionInfoFromLocal(RuntimeEnvironment.getApplication(), info));

        // Malformed JSON must also make loading return false rather than throw.
        Files.write(saved.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertFalse(Utils.getVersionInfoFromLocal(RuntimeEnvironment.getApplication(), info));

        Files.write(saved.toPath(), ("{\"version\":\"1.1\",\"firmwareVersion\":\"FW\",\"fileSize\":\"42\","
                + "\"md5\":\"abc\",\"publicDate\":\"d\",\"changeLog\":\"c\",\"fileUrl\":\"u\"}")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(Utils.getVersionInfoFromLocal(RuntimeEnvironment.getApplication(), info));
        // The JSON key version fills newVersion, and the other keys fill fields of the same name;
        // fileSize stays a string.
        assertEquals("1.1", info.newVersion);
        assertEquals("FW", info.firmwareVersion);
        assertEquals("42", info.fileSize);
        assertEquals("abc", info.md5);
        assertEquals("d", info.publicDate);
        assertEquals("c", info.changeLog);
        assertEquals("u", info.fileUrl);
    }
}
