package com.torleno.commonandroid.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void givesTheDisplaySizeInPixelsAndInches() {
        DeviceUtil deviceUtil = new DeviceUtil();
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(720, deviceUtil.getDisplayWidth(context));
        assertEquals(1280, deviceUtil.getDisplayHeight(context));
        assertEquals(2.25f, deviceUtil.getPhysicalWidth(context), 0.001f);
        assertEquals(4f, deviceUtil.getPhysicalHeight(context), 0.001f);
    }

    @Test
    public void deviceIdFallsBackToTheWifiMacAddress() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:1a:2b:3c:4d:5e");
        DeviceUtil deviceUtil = new DeviceUtil();

        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", deviceUtil.getDeviceId(app));

        shadowOf(tm).setDeviceId(null);
        assertEquals("02:1a:2b:3c:4d:5e", deviceUtil.getDeviceId(app));
    }
}
