/*
 * Checks the device and network facts PixoAnalytics reports, each read once per instance and then
 * kept. A later change of network, screen or Wi-Fi address shows only in a new instance. Network
 * info, screen qualifiers and Wi-Fi connection info are set through Robolectric shadows. The WAN
 * address comes from the backend at Globals' API base URL, and the first install date and version
 * go to the default preferences on the first call.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Each new PixoAnalytics stands for a new app process; the app keeps one per process. */
public class PixoAnalyticsTest extends AppTestBase {
    /**
     * The application every getter here receives as its context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkTypePrefersWifiThenMobileAndIsKept() {
        // Wi-Fi off and mobile on gives "WWAN". With both on, the same instance still answers
        // "WWAN", while a new one answers "WiFi", so Wi-Fi wins over mobile.
        network(false, true);
        PixoAnalytics analytics = new PixoAnalytics();
        assertEquals("WWAN", analytics.getNetworkType(app));
        network(true, true);
        assertEquals("cached", "WWAN", analytics.getNetworkType(app));
        assertEquals("WiFi", new PixoAnalytics().getNetworkType(app));
        network(false, false);
        assertEquals("Unknown", new PixoAnalytics().getNetworkType(app));
        // With no network info for either type, the result is "Unknown", the same as with both
        // networks off.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("no such network", "Unknown", new PixoAnalytics().getNetworkType(app));
    }

    @Test
    public void deviceTypeAndScreenSizeAreReadOnce() {
        // At mdpi one dp is one pixel. The resolution is given height first, so w360dp-h640dp
        // yields "640x360", and a normal screen counts as a phone.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-normal-mdpi");
        PixoAnalytics analytics = new PixoAnalytics();
        assertEquals("Phone", analytics.getDeviceType(app));
        assertEquals("640x360", analytics.getScreenResolution(app));
        // A large screen, and below it an xlarge one, counts as a tablet, but only in a new
        // instance.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-large-mdpi");
        assertEquals("cached", "Phone", analytics.getDeviceType(app));
        assertEquals("cached", "640x360", analytics.getScreenResolution(app));
        PixoAnalytics large = new PixoAnalytics();
        assertEquals("Tablet", large.getDeviceType(app));
        assertEquals("960x600", large.getScreenResolution(app));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertEquals("Tablet", new PixoAnalytics().getDeviceType(app));
    }

    @Test
    public void addressesComeFromWifiAndBackendAndAreKept() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.178.200"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        PixoAnalytics analytics = new PixoAnalytics();
        assertEquals("192.168.178.200", analytics.getLanIp(app));
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.7"));
        assertEquals("cached", "192.168.178.200", analytics.getLanIp(app));

        String checkIp = Globals.getAPIBaseURL();
        Globals.setAPIBaseURL(backend.baseUrl() + "api/0.0/");
        assertNull("the backend could not tell", analytics.getWanIp());
        Globals.setAPIBaseURL(checkIp);
        assertEquals("asked again", "127.0.0.1", analytics.getWanIp());
        Globals.setAPIBaseURL(backend.baseUrl() + "api/0.0/");
        assertEquals("cached", "127.0.0.1", analytics.getWanIp());
    }

    @Test
    public void firstInstallDateAndVersionAreStoredOnFirstCallAndKept() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PixoAnalytics analytics = new PixoAnalytics();
        String date = analytics.getFirstInstallDate(app);
        // Fourteen digits and a signed four-digit offset, e.g. "20180814021800+0000".
        assertTrue(date, date.matches("\\d{14}[+-]\\d{4}"));
        assertEquals(date, prefs.getString("FirstInstallDate", null));
        assertEquals("1.0.7", analytics.getFirstInstallVersion(app));
        assertEquals("1.0.7", prefs.getString("FirstInstallVersion", null));

        // An update over an install from an earlier version: what that install stored stays.
        prefs.edit().putString("FirstInstallDate", "20180814021800+0000").putString("FirstInstallVersion", "1.0.2").commit();
        PixoAnalytics updated = new PixoAnalytics();
        assertEquals("20180814021800+0000", updated.getFirstInstallDate(app));
        assertEquals("1.0.2", updated.getFirstInstallVersion(app));
        // The current version with its build number in parentheses, unlike the stored first
        // install version.
        assertEquals("1.0.7 (9)", updated.getAppVersionBuild());
        assertEquals("20180814021800+0000", prefs.getString("FirstInstallDate", null));
        assertEquals("1.0.2", prefs.getString("FirstInstallVersion", null));
    }

    /**
     * Each call sets both network types. Wi-Fi's state is always DISCONNECTED and mobile's always
     * CONNECTED, so the expected results change only with the two boolean flags.
     */
    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, wifi, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, mobile, NetworkInfo.State.CONNECTED));
    }
}
