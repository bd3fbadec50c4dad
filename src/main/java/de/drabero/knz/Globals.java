/*
 * Holds app-wide state in one place: the login session and user ID, lock and fingerprint flags,
 * member filter selections, a direct-open target, and the backend URLs and keys that screens build
 * requests from. Nearly all fields are static, so every accessor, static or not, reads and writes
 * one shared copy. The four index arrays are instance fields, but they are still shared because
 * getInstance hands out a single instance. Screens keep that instance in a field and read its
 * getters when they build requests; the list screen, for example, reads the API URL, key and
 * session for each fetch.
 */
package de.drabero.knz;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Globals {

    private static Globals instance;

    /**
     * Starts false. The other Boolean flags below start as null until someone sets them, so a
     * caller that unboxes one to boolean before then gets a NullPointerException.
     */
    private static Boolean Debug = false;

    // Fingerprint Zugang
    private static Boolean touchAccessGranted;

    // App In Background
    private static Boolean appIsLocked;

    private static Boolean lockScreenPresent;

    private static Boolean appWasInBackground;

    /**
     * Instance fields, unlike the lists below, yet shared in practice because getInstance returns
     * a single object.
     */
    private Integer[] MitgliederBranchenSelectedIndex;
    private Integer[] MitgliederGruppenSelectedIndex;
    private Integer[] MitgliederFunktionenSelectedIndex;
    private Integer[] MitgliederDienstgradeSelectedIndex;
    /**
     * Stored and returned by reference, so a caller that changes a returned list changes the
     * shared selection too.
     */
    private static ArrayList<String> MitgliederBranchenSelected;
    private static ArrayList<String> MitgliederGruppenSelected;
    private static ArrayList<String> MitgliederFunktionenSelected;
    private static ArrayList<String> MitgliederDienstgradeSelected;
    private static Boolean MitgliederFilterEdited;
    private static Boolean isLoggedIn;

    /**
     * Holds a weak reference to the activity that last paused, set from each screen's onPause, so a
     * screen that was left and destroyed is not kept in memory.
     */
    private static WeakReference<Activity> lastActivity;

    private static String directItemID;
    private static String directType;
    private static Boolean goToViewDirect;
    private static String registerID;

    /**
     * Sent as the session parameter with each request for the performance list.
     */
    private static String Session = "";
    private static String UserID;

    // API Variablen
    private static String SiteURL = "https://club.example/";
    /**
     * Prefix for CDN paths; the highlight screen appends cdn/aktuelles/ and an image file name to
     * it.
     */
    private static String BaseURL = "https://backend.example/";
    private static String APIBaseURL = "https://backend.example/api/1.0/";
    /**
     * Endpoint of the list screen's keyed request. Its setter is an instance method and its getter
     * is static, but both use the same static field.
     */
    private static String APIURL = "https://backend.example/api/1.0/get.php";
    private static String APIAnalyticsURL = "https://backend.example/api/1.0/analytics.php";
    private static String APILoginURL  = "https://backend.example/api/1.0/login.php";
    /**
     * Endpoint of the highlight detail request, which sends no API key or session.
     */
    private static String PublicAPIURL = "https://backend.example/api/1.0/public.php";

    /**
     * Sent as api_key with the list request; setAPIKey changes it for every later request.
     */
    private static String APIKey = "API_KEY_PLACEHOLDER";
    private static String PasswordSalt = "PASSWORD_SALT_PLACEHOLDER";
    private static String PasswordSaltBefore = "PASSWORD_SALT_BEFORE_PLACEHOLDER";
    private static String PasswordSaltAfter = "PASSWORD_SALT_AFTER_PLACEHOLDER";

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private Globals() {
    }

    public static Boolean getDebug() {
        return Debug;
    }
    public static void setDebug(Boolean val) {
        Debug = val;
    }

    public static Boolean getTouchAccessGranted() {
        return touchAccessGranted;
    }
    /**
     * Written by the fingerprint callback on a successful match.
     */
    public static void setTouchAccessGranted(Boolean val) {touchAccessGranted = val; }

    public static Boolean getAppIsLocked() {
        return appIsLocked;
    }
    public static void setAppIsLocked(Boolean val) { appIsLocked = val; }

    public static Boolean getLockScreenPresent() {
        return lockScreenPresent;
    }
    public static void setLockScreenPresent(Boolean val) { lockScreenPresent = val; }

    public static Boolean getAppWasInBackground() {
        return appWasInBackground;
    }
    public static void setAppWasInBackground(Boolean val) { appWasInBackground = val; }

    public static Activity getLastActivity() {
        // Returns null both when no screen has paused yet and when the referenced activity has
        // already been collected.
        return lastActivity == null ? null : lastActivity.get();
    }
    /**
     * Each call wraps the new activity in a fresh WeakReference and drops the old one.
     */
    public static void setLastActivity(Activity val) { lastActivity = new WeakReference<>(val); }

    public static String getDirectItemID() {
        return directItemID;
    }
    public static void setDirectItemID(String val) { directItemID = val; }

    public static String getDirectType() { return directType; };
    public static void setDirectType(String val) { directType = val; }

    public static Boolean getGoToViewDirect() { return goToViewDirect; };
    public static void setGoToViewDirect(Boolean val) { goToViewDirect = val; }

    public static String getRegisterID() { return registerID; };
    public static void setRegisterID(String val) { registerID = val; }

    public static ArrayList<String> getMitgliederGruppenSelected() {
        return MitgliederGruppenSelected;
    }
    public static void setMitgliederGruppenSelected(ArrayList<String> val) {
        MitgliederGruppenSelected = val;
    }

    public static ArrayList<String> getMitgliederFunktionenSelected() {
        return MitgliederFunktionenSelected;
    }
    public static void setMitgliederFunktionenSelected(ArrayList<String> val) {
        MitgliederFunktionenSelected = val;
    }

    public static ArrayList<String> getMitgliederDienstgradeSelected() {
        return MitgliederDienstgradeSelected;
    }
    public static void setMitgliederDienstgradeSelected(ArrayList<String> val) {
        MitgliederDienstgradeSelected = val;
    }

    public static ArrayList<String> getMitgliederBranchenSelected() {
        return MitgliederBranchenSelected;
    }
    public static void setMitgliederBranchenSelected(ArrayList<String> val) {
        MitgliederBranchenSelected = val;
    }

    public static Boolean getMitgliederFilterEdited() {
        return MitgliederFilterEdited;
    }
    public static void setMitgliederFilterEdited(Boolean val) {
        MitgliederFilterEdited = val;
    }

    public Integer[] getMitgliederBranchenSelectedIndex() {
        return MitgliederBranchenSelectedIndex;
    }
    public void setMitgliederBranchenSelectedIndex(Integer[] val) {
        MitgliederBranchenSelectedIndex = val;
    }
    public Integer[] getMitgliederGruppenSelectedIndex() {
        return MitgliederGruppenSelectedIndex;
    }
    public void setMitgliederGruppenSelectedIndex(Integer[] val) {
        MitgliederGruppenSelectedIndex = val;
    }
    public Integer[] getMitgliederFunktionenSelectedIndex() {
        return MitgliederFunktionenSelectedIndex;
    }
    public void setMitgliederFunktionenSelectedIndex(Integer[] val) {
        MitgliederFunktionenSelectedIndex = val;
    }
    public Integer[] getMitgliederDienstgradeSelectedIndex() {
        return MitgliederDienstgradeSelectedIndex;
    }
    public void setMitgliederDienstgradeSelectedIndex(Integer[] val) {
        MitgliederDienstgradeSelectedIndex = val;
    }

    public Boolean getIsLoggedIn() {
        return isLoggedIn;
    }
    public void setIsLoggedIn(Boolean val) {
        isLoggedIn = val;
    }

    public String getSession() {
        return Session;
    }
    public void setSession(String val) {
        Session = val;
    }

    public String getUserID() {
        return UserID;
    }
    public void setUserID(String val) {
        UserID = val;
    }

    public void setBaseURL(String val) {
        BaseURL = val;
    }
    public String getBaseURL() {
        return BaseURL;
    }

    public static String getSiteURL() {
        return SiteURL;
    }
    public static void setSiteURL(String val) { SiteURL = val; };

    public void setAPIURL(String val) {
        APIURL = val;
    }

    public void setAPILoginURL(String val) {
        APILoginURL = val;
    }
    public String getAPILoginURL() {
        return APILoginURL;
    }

    public void setPublicAPIURL(String val) {
        PublicAPIURL = val;
    }
    public String getPublicAPIURL() {
        return PublicAPIURL;
    }

    public void setAPIKey(String val) {
        APIKey = val;
    }
    public String getAPIKey() {
        return APIKey;
    }

    public void setPasswordSalt(String val) {
        PasswordSalt = val;
    }
    public String getPasswordSalt() {
        return PasswordSalt;
    }

    public void setPasswordSaltBefore(String val) { PasswordSaltBefore = val; }
    public String getPasswordSaltBefore() { return PasswordSaltBefore; }

    public void setPasswordSaltAfter(String val) {
        PasswordSaltAfter = val;
    }
    public String getPasswordSaltAfter() {
        return PasswordSaltAfter;
    }

    public static String getAPIAnalyticsURL() {
        return APIAnalyticsURL;
    }
    public static void setAPIAnalyticsURL(String val) { APIAnalyticsURL = val; };

    public static String getAPIBaseURL() {
        return APIBaseURL;
    }
    public static void setAPIBaseURL(String val) { APIBaseURL = val; };

    public static String getAPIURL() {
        return APIURL;
    }


    /**
     * Creates the single instance lazily on the first call; because the method is synchronized,
     * two threads calling it at once still get the same object.
     */
    public static synchronized Globals getInstance() {
        if(instance == null) {
            instance = new Globals();
        }
        return instance;
    }
}
