/*
 * Gathers app, OS, device, network and install facts as strings for reporting, through one shared
 * instance from getInstance. Most getters compute their value on first call and cache it in a
 * field, so later calls return that first result even if the device state changes. Each setter
 * overwrites the cache directly. Getters that need system services or preferences take a Context.
 * The WAN address comes from a blocking HTTP request to the API base URL held by Globals, while
 * the first-install date and version are kept in the default shared preferences so they persist
 * across restarts.
 */
package de.drabero.knz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PixoAnalytics extends AppCompatActivity {

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static PixoAnalytics instance = null;

    //==============================================================================================
    // Define vars
    //==============================================================================================
    // Define closed classes
    private Globals g = Globals.getInstance();

    // Define internal variables
    private String appVersion;              // Gobal app version
    private String appBuild;                // App build number
    private String appVersionBuild;         // App version and build number
    private String os;                      // OS type
    private String osVersion;               // OS Version
    private String osBuild;                 // OS Build
    private String osVersionBuild;          // OS Version and OS build
    private String deviceOEM;               // Device OEM
    private String devicePlatform;          // Device Platform
    private String deviceType;              // Device Type
    private String screenResolution;        // Screen resolution
    private String wanIp;                   // WAN IP
    private String lanIp;                   // Local LAN IP
    private String networkType;             // Network type (WiFi, WWAN or Unknown)
    private String language;                // 2 digit language type
    private String locale;                  // language_type such as de_DE
    /**
     * Unlike the other cached fields, this one and FirstInstallVersion are reloaded from
     * preferences on every getter call.
     */
    private String FirstInstallDate;        // The date when first installed, with zone offset
    private String FirstInstallVersion;     // The version of app when first installed
    private String deviceId;                // Device Id

    //==============================================================================================
    // Functions to initialize if not yet initialized, and then read out of local variables
    //==============================================================================================
    public static synchronized PixoAnalytics getInstance() {
        if(instance  == null) {
            instance  = new PixoAnalytics();
        }
        return instance;
    }

    public String getAppVersion() {
        if (this.appVersion == null) {
            // Fixed default, used unless setAppVersion stored another value before the first call.
            this.appVersion = "1.0.7";
        }
        return this.appVersion;
    }

    public String getAppBuild() {
        if (this.appBuild == null) {
            this.appBuild = Integer.toString(9);
        }
        return this.appBuild;
    }

    public String getAppVersionBuild() {
        if (this.appVersionBuild == null) {
            // Built from the two getters once and then cached, e.g. "1.0.7" and "9" give "1.0.7
            // (9)"; a later setAppVersion or setAppBuild does not update this combined string.
            this.appVersionBuild = getAppVersion()+" ("+getAppBuild()+")";
        }
        return this.appVersionBuild;
    }

    public String getOs() {
        if (this.os == null) {
            this.os = "Android";
        }
        return this.os;
    }

    public String getOsVersion() {
        if (this.osVersion == null) {
            this.osVersion = Build.VERSION.RELEASE;
        }
        return this.osVersion;
    }

    public String getOsBuild() {
        if (this.osBuild == null) {
            this.osBuild = Build.DISPLAY;
        }
        return this.osBuild;
    }

    public String getOsVersionBuild() {
        if (this.osVersionBuild == null) {
            // Same pattern as getAppVersionBuild: the release string followed by Build.DISPLAY in
            // parentheses, fixed after the first call.
            this.osVersionBuild = getOsVersion()+" ("+getOsBuild()+")";
        }
        return this.osVersionBuild;
    }

    public String getLanIp(Context context) {

        if (this.lanIp == null) {
            // Only the WiFi connection is consulted, so an address on mobile data is not reported
            // here.
            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipInt = wifiInfo.getIpAddress();
            this.lanIp = String.format("%d.%d.%d.%d",
                    (ipInt & 0xff),
                    (ipInt >> 8 & 0xff),
                    (ipInt >> 16 & 0xff),
                    (ipInt >> 24 & 0xff));
        }
        return this.lanIp;
    }

    public String getWanIp() {

        if (this.wanIp == null) {
            // SyncHttpClient runs the request on the calling thread and invokes the handler before
            // get returns, so wanIp is already set when it is returned below.
            SyncHttpClient client = new SyncHttpClient();
            client.get (g.getAPIBaseURL() + "check_ip.php", null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        wanIp = response.get(0).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An array whose first element cannot be read caches the empty string, so
                        // no further request is made.
                        wanIp = "";
                    }
                }
            });
        }
        return this.wanIp;
    }

    public String getNetworkType(Context context) {
        if (this.networkType == null) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // WiFi is tested before mobile, so a device with both available reports "WiFi";
            // isAvailable is checked rather than isConnected.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // getNetworkInfo returns null for network types the device does not support
            if (wifi != null && wifi.isAvailable()) {
                this.networkType = "WiFi";
            }
            else if (mobile != null && mobile.isAvailable()) {
                this.networkType = "WWAN";
            }
            else {
                this.networkType = "Unknown";
            }
        }

        return this.networkType;
    }

    public String getLocale() {
        if (this.locale == null) {
            // Reads the system-wide configuration, which can differ from the process default
            // Locale that getLanguage uses.
            this.locale = Resources.getSystem().getConfiguration().locale.toString(); // returns something like "de_DE"
        }
        return this.locale;
    }

    public String getLanguage() {
        if (this.language == null) {
            // Gives only the lowercase language code, e.g. "de", without the country part.
            this.language = Locale.getDefault().getLanguage();
        }
        return this.language;
    }

    public String getDevicePlatform() {
        if (this.devicePlatform == null) {
            this.devicePlatform = Build.MODEL;
        }
        return this.devicePlatform;
    }

    public String getDeviceOEM() {
        if (this.deviceOEM == null) {
            this.deviceOEM = Build.MANUFACTURER;
        }
        return this.deviceOEM;
    }

    public String getDeviceType(Context context) {
        if (this.deviceType == null) {
            // Decided once through isTablet; a later configuration change does not alter the
            // cached type.
            if(isTablet(context)) {
                this.deviceType = "Tablet";
            }
            else {
                this.deviceType = "Phone";
            }
        }
        return this.deviceType;
    }

    public static boolean isTablet(Context context) {
        // The mask isolates the size bits of screenLayout; LARGE and XLARGE are at or above
        // SIZE_LARGE and count as tablet, while SMALL, NORMAL and UNDEFINED count as phone.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getScreenResolution(Context context) {
        if (this.screenResolution == null) {

            // Get the screen size as height x width
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Reflects the orientation at the first call: a screen 1920 tall and 1080 wide in
            // portrait gives "1920x1080", but the same device first asked in landscape caches
            // "1080x1920".
            this.screenResolution = Integer.toString(height) + "x" + Integer.toString(width);
        }
        return this.screenResolution;
    }

    public String getFirstInstallDate(Context context) {

        // Check if there is a entry in app preferences with the key FirstInstallDate
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every call, so a value set through setFirstInstallDate lasts only until the next
        // call whenever a date is stored.
        this.FirstInstallDate = prefs.getString("FirstInstallDate", null);

        // If not yet stored, create the first install date
        if (this.FirstInstallDate == null) {

            // Create a calendar instance
            Calendar calendar = Calendar.getInstance();

            // Generate new date string in local time yyyy MM dd HHmm SS Z ( => 20180814021800+0000 )
            this.FirstInstallDate = new SimpleDateFormat("yyyyMMddHHmmssZ").format(calendar.getTime());

            // Store this value as  preference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FirstInstallDate", this.FirstInstallDate);
            // commit writes synchronously, so the date is stored before it is returned and every
            // later call reuses it.
            editor.commit();
        }

        // Return install date
        return this.FirstInstallDate;
    }

    public String getFirstInstallVersion(Context context) {

        // Check if there is a entry in app preferences with the key FirstInstallVersion
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.FirstInstallVersion = prefs.getString("FirstInstallVersion", null);

        // If not yet stored, use the current app version
        if (this.FirstInstallVersion == null) {

            // Records whatever getAppVersion returns at that moment, "1.0.7" unless setAppVersion
            // ran earlier; the version that first calls this keeps its value from then on.
            this.FirstInstallVersion = getAppVersion();

            // Store this value as  preference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FirstInstallVersion", this.FirstInstallVersion);
            editor.commit();
        }

        // Return install version
        return this.FirstInstallVersion;
    }

    public String getDeviceId(Context context) {
        if (this.deviceId == null) {

            // Get the device id secure android id
            this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return this.deviceId;
    }

    //==============================================================================================
    // Functions to set the internal variables
    //==============================================================================================
    public void setFirstInstallVersion(String firstInstallVersion) { FirstInstallVersion = firstInstallVersion; }

    /**
     * Setters replace one cached value without recomputing dependents: after getAppVersionBuild
     * has run, changing the version leaves the combined string as it was.
     */
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public void setAppBuild(String appBuild) { this.appBuild = appBuild; }

    public void setAppVersionBuild(String appVersionBuild) { this.appVersionBuild = appVersionBuild; }

    public void setOs(String os) { this.os = os; }

    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    public void setOsBuild(String osBuild) { this.osBuild = osBuild; }

    public void setOsVersionBuild(String osVersionBuild) { this.osVersionBuild = osVersionBuild; }

    public void setLanIp(String lanIp) { this.lanIp = lanIp; }

    public void setWanIp(String wanIp) { this.wanIp = wanIp; }

    public void setNetworkType(String networkType) { this.networkType = networkType; }

    public void setLocale(String locale) { this.locale = locale; }

    public void setLanguage(String language) { this.language = language; }

    public void setDevicePlatform(String devicePlatform) { this.devicePlatform = devicePlatform; }

    public void setDeviceOEM(String deviceOEM) { this.deviceOEM = deviceOEM; }

    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * Changes only the field; getFirstInstallDate reloads from preferences, so this value is
     * replaced on its next call whenever a date is stored.
     */
    public void setFirstInstallDate(String firstInstallDate) { FirstInstallDate = firstInstallDate; }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
