/*
 * Stand-in for the device's recovery: RecoverySystem.installPackage records the package that it is
 * handed, as the device can't reboot into recovery here. robolectric.properties registers it for
 * every run.
 */
package com.nortavo.updater.stubs;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    /** The package that recovery was last asked to install. */
    public static File installedPackage;

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        // Only records the file; the real RecoverySystem writes the recovery command and reboots
        // the device into recovery.
        installedPackage = packageFile;
    }

    @Resetter
    public static void reset() {
        installedPackage = null;
    }
}
