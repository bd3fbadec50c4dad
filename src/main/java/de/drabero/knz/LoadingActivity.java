/*
 * Shows a loading screen while it decides where the app starts. onCreate first marks the app
 * logged out in the shared Globals, starts a background thread that fetches a push token, and
 * sends analytics on another thread unless debug is on. After a 2-second delay it either opens the
 * main screen directly, when no UserID/UserSession pair is stored, or posts a profile request with
 * them. A valid reply fills the group list, sets the session in Globals and opens the passcode or
 * main screen. A failed request wipes the stored pair.
 */
package de.drabero.knz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends AppCompatActivity {
    /**
     * Singleton shared with the other screens; it carries login state, push token, lock flag and
     * direct-view target onward.
     */
    private Globals g = Globals.getInstance();
    private PixoAnalytics Analytics = PixoAnalytics.getInstance();

    /**
     * Group names taken from the profile reply's "funktion" array.
     */
    ArrayList<String> UserGroup = new ArrayList<>();
    /**
     * Both are read from default preferences in onCreate; "none" marks a missing value.
     */
    String userID;
    String userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // set App is not logged in
        g.setIsLoggedIn(false);

        // register for notification on google cloud
        getRegisterID("YOUR_GCM_SENDER_ID");

        // Analytics runs on its own thread, so onCreate continues without waiting for it.
        if (!g.getDebug()) {
            // send analytics data
            initAnalytics();
        }

        // get stored user ids
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        userID = sp.getString("UserID", "none");
        userSession = sp.getString("UserSession", "none");

        // Either value missing takes the visitor path. With both present the profile check runs,
        // and it can still fall back to the main screen. Both branches wait 2 seconds on the main
        // thread, so the loading layout stays visible at least that long.
        if (userID.equals("none") || userSession.equals("none")) {
            // user not logged in
            // start on main (UebersichtActivity)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    goToActivity();
                }
            }, 2000);
        } else {
            // load user profile and groups
            // decide for start on passcode or main screen
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getUserData();
                }
            }, 2000);
        }
    }

    private void initAnalytics() {
        // SyncHttpClient blocks its calling thread, so collecting the fields and posting both run
        // on this worker thread rather than the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams params = new RequestParams();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this);
                    String userId = sp.getString("UserID", "none");

                    // A stored UserID makes the report a "member" with that id; otherwise it is a
                    // "visitor" with an empty id.
                    if (!userId.equals("none")) {
                        params.put("user_type", "member");
                        params.put("user_id", userId);
                    } else {
                        params.put("user_type", "visitor");
                        params.put("user_id", "");
                    }

                    params.put("device_id", Analytics.getDeviceId(getApplicationContext()));

                    params.put("app_version", Analytics.getAppVersion());
                    params.put("app_build", Analytics.getAppBuild());
                    params.put("app_version_build", Analytics.getAppVersionBuild());

                    params.put("os", Analytics.getOs());
                    params.put("os_version", Analytics.getOsVersion());
                    params.put("os_build", Analytics.getOsBuild());
                    params.put("os_version_build", Analytics.getOsVersionBuild());

                    params.put("lan_ip", Analytics.getLanIp(getApplicationContext()));
                    params.put("wan_ip", Analytics.getWanIp());
                    params.put("network_type", Analytics.getNetworkType(getApplicationContext()));

                    params.put("language", Analytics.getLanguage());
                    params.put("locale", Analytics.getLocale());

                    params.put("device_oem", Analytics.getDeviceOEM());
                    params.put("device_platform", Analytics.getDevicePlatform());
                    params.put("device_type", Analytics.getDeviceType(getApplicationContext()));
                    params.put("screen_resolution", Analytics.getScreenResolution(getApplicationContext()));

                    params.put("first_install_date", Analytics.getFirstInstallDate(getApplicationContext()));
                    params.put("first_install_version", Analytics.getFirstInstallVersion(getApplicationContext()));

                    SyncHttpClient client = new SyncHttpClient();
                    // The reply is ignored, and nothing here waits on it. Any exception from
                    // gathering fields or sending is only printed below.
                    client.post(g.getAPIAnalyticsURL() + "?type=set_activity&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    private void getUserData() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the request and kept final so the callback can choose between the passcode
        // and main screens.
        final Boolean pinCodeEnabled = sharedPref.getBoolean("pin_code_enabled", false);

        RequestParams params = new RequestParams();
        params.put("user_id", userID);
        params.put("session", userSession);
        // Holds whatever the registration thread has stored so far. That thread may still be
        // retrying when this runs.
        params.put("push_token", g.getRegisterID());
        params.put("device_os", "Android");

        // Http-Client und -Request ausführen
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(g.getAPIURL() + "?type=profile_get&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {

            // Daten empfangen
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // Each entry is itself an array, and index 1 is taken as the group name. For
                    // example, [[3,"Vorstand"],[7,"Jugend"]] yields ["Vorstand","Jugend"].
                    JSONArray funktionArray = response.getJSONArray("funktion");

                    // Cleared first so a repeated success does not add the same groups twice.
                    UserGroup.clear();

                    for (int i = 0; i < funktionArray.length(); i++) {
                        JSONArray group = funktionArray.getJSONArray(i);
                        UserGroup.add(group.get(1).toString());
                    }

                    // With the PIN option on, the app is flagged locked and the passcode screen
                    // opens in "enter" mode; otherwise the main screen opens.
                    if (pinCodeEnabled) {
                        g.setAppIsLocked(true);
                        goToPassCode();
                    } else {
                        goToActivity();
                    }

                    g.setIsLoggedIn(true);
                    g.setUserID(userID);
                    g.setSession(userSession);


                } catch (JSONException e) {
                    // A reply without a readable "funktion" array still leads to the main screen.
                    // The user is not marked logged in, but the stored pair is kept, so the next
                    // launch checks it again.
                    e.printStackTrace();

                    // go to starting activity
                    goToActivity();
                }
            }

            // what to do when http request fail
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Any failed profile request ends the session. Globals are reset and both stored
                // keys are removed, so the next launch takes the visitor path without a request.
                g.setUserID("");
                g.setSession("");
                g.setIsLoggedIn(false);

                // remove logged-in user id
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this);
                SharedPreferences.Editor e = sp.edit();
                e.remove("UserID");
                e.remove("UserSession");
                e.apply();

                // go to starting activity
                goToActivity();
            }

            // A request that got no answer (timeout, no network) or an error answer with a JSON
            // body arrives in these variants, and fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // The (String) null cast selects the String overload above instead of calling this
                // method again.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                onFailure(statusCode, headers, (String) null, throwable);
            }

        });
    }

    private void goToActivity() {
        // The launching intent may carry a target to open directly.
        Intent startIntent = getIntent();
        String type = startIntent.getStringExtra("type");
        String itemId = startIntent.getStringExtra("item_id");
        // Only when both extras are present, e.g. type "news" with item_id "42", is the main
        // screen told to open that item directly.
        if (type != null && itemId != null) { g.setGoToViewDirect(true); g.setDirectType(type); g.setDirectItemID(itemId); }

        Intent intent = new Intent(this, UebersichtActivity.class);
        // Clearing the task removes this loading screen from the back stack, so Back does not
        // return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    private void goToPassCode() {
        Intent intent = new Intent(LoadingActivity.this, PassCodeActivity.class);
        intent.putExtra("mode", "enter");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    private void getRegisterID(final String senderId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set once the token has been cleared on the third attempt, so a later non-retry
                // failure does not clear it again.
                boolean android_id_empty = false;
                // Up to five token attempts. SERVICE_NOT_AVAILABLE on attempts 1–4 sleeps (i+1)·10
                // s, i.e. 10, 20, 30 and 40 s, about 100 s in all before the fifth try.
                for(int i=0; i<5; i++) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                        String registerID = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                        g.setRegisterID(registerID);
                    } catch (IOException ex) {
                        // Only this message is retried. The sleep is skipped after the fifth
                        // attempt, and continue then ends the loop.
                        if ("SERVICE_NOT_AVAILABLE".equals(ex.getMessage())) {
                            if (i < 4) {
                                // On the third failed attempt the token is set to empty, so
                                // readers get an empty value instead of a stale one while retries
                                // continue.
                                if(i==2) {
                                    g.setRegisterID("");
                                    android_id_empty = true;
                                }
                                try {
                                    Thread.sleep((i + 1) * 10000);
                                } catch (Throwable ignore) {
                                }
                            }
                            continue;
                        }
                        // Any other IOException stores an empty token unless the third-attempt
                        // clear already did, then stops retrying.
                        if(!android_id_empty) g.setRegisterID("");
                    } catch (Throwable t) {
                        g.setRegisterID("");
                    }
                    // Reached after a stored token or a non-retry failure; either ends the
                    // attempts.
                    break;
                }
            }
        });

        thread.start();
    }

}
