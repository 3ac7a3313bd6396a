/*
 * Gathers device identity and build details for the updater. It reads the "android_id" value from
 * Settings.System, the phone number and network operator from the telephony service, and the build
 * device name and SDK level. Product, customer and version strings come from Utils. The context
 * and TelephonyManager are captured once in the constructor and reused by every getter.
 */
package com.nortavo.updater.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfoHelper {

    private TelephonyManager mTelephonyManager;
    
    private Context mContext;
    
    public DeviceInfoHelper(Context context) {
        // Retained so getDeviceId can reach the content resolver on every call, not just during
        // construction.
        mContext = context;

        // get a TelephonyManager
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    public String getDeviceId() {
        return Settings.System.getString(mContext.getContentResolver(), "android_id");
    }

    public String getLine1Number() {
        return mTelephonyManager.getLine1Number();
    }

    public String getOperatorName() {
        return mTelephonyManager.getNetworkOperatorName();
    }

    public String getOperatorNumericName() {
        return mTelephonyManager.getNetworkOperator();
    }

    public String getDeviceName() {
    	// /system/build.prop in setting
        return Build.DEVICE;
    }

    public String getProductName() {
    	// ro.product.name in build.prop
        return Utils.getProductName();
    }

    public String getCustomer() {
    	return Utils.getCustomer();
    }

    public String getVersion() {
	    // ro.nortavo.version in build.prop
        return Utils.getSystemVersion();
    }

    public String getSdkVersion() {
        // SDK_INT is rendered as decimal text, so API level 19 becomes "19".
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
