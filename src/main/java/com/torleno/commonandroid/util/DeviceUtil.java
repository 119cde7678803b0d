/*
 * Reads the display size from the context's display metrics, either in pixels or in inches, and
 * builds a device identifier. The identifier is the telephony device id, or the wifi MAC address
 * when that id is null. Every method takes the Context on each call and keeps no state between
 * calls.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class DeviceUtil {

    public int getDisplayWidth(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public int getDisplayHeight(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public float getPhysicalWidth(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Physical width in inches is pixels divided by horizontal dots per inch; for example,
        // 1080 pixels at 432 xdpi gives 2.5.
        return displayMetrics.widthPixels / displayMetrics.xdpi;
    }

    public float getPhysicalHeight(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Uses the vertical density ydpi, which can differ from xdpi, so height and width are each
        // divided by their own axis density.
        return displayMetrics.heightPixels / displayMetrics.ydpi;
    }

    public String getDeviceId(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The wifi connection info is fetched before the telephony lookup, so the wifi service is
        // queried even when the telephony id ends up being used.
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueId = tm.getDeviceId();
        // fall back to the wifi MAC address when there is no telephony device id
        if (uniqueId == null) {
            uniqueId = wifiInfo.getMacAddress();
        }
        return uniqueId;
    }
}
