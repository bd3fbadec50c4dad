/*
 * Signs a user in through two chained requests. Login posts the email and the salted SHA-1 of the
 * password, and on success keeps the returned user ID and session in fields. getUserData then
 * posts those values together with the push token and fills UserGroup from the reply. It also
 * stores the login state in Globals and in the default shared preferences, then replaces the whole
 * task with UebersichtActivity. Outside debug mode, initAnalytics reports app and device details
 * from a background thread.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilLoginActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();
    private PixoAnalytics Analytics = PixoAnalytics.getInstance();

    private EditText textFieldEmail;
    private EditText textFieldPasswort;
    private View FormView;

    /**
     * Set from the login reply and read later by getUserData; they are kept in fields because the
     * second request starts inside a later callback.
     */
    String UserID;
    String UserSession;
    ArrayList<String> UserGroup = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_login);
        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textFieldEmail = findViewById(R.id.textEmail);
        textFieldPasswort = findViewById(R.id.textPassword);
        Button ButtonLogin = findViewById(R.id.buttonLogin);
        Button ButtonPasswordForget = findViewById(R.id.buttonPasswordForget);

        ButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForm();
            }
        });

        ButtonPasswordForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent PasswordResetIntent = new Intent(ProfilLoginActivity.this, ProfilPasswordResetActivity.class);
                startActivity(PasswordResetIntent);
            }
        });

        FormView = findViewById(R.id.login_form);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    /**
     * The password is checked before the email, so when both fail the email field gets focus. Here
     * the password only has to be non-empty; the length rule applies only when a new password is
     * chosen.
     */
    private void checkForm() {
        textFieldEmail.setError(null);
        textFieldPasswort.setError(null);
        String email = textFieldEmail.getText().toString();
        String password = textFieldPasswort.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (!isPasswordValid(password)) {
            textFieldPasswort.setError("Pflichtfeld");
            focusView = textFieldPasswort;
            cancel = true;
        }

        // TextUtils.isEmpty catches the empty string first, so the "@" test only reports non-empty
        // addresses that lack one.
        if (TextUtils.isEmpty(email)) {
            textFieldEmail.setError("Pflichtfeld");
            focusView = textFieldEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            textFieldEmail.setError("Ungültige E-Mail Adresse");
            focusView = textFieldEmail;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            Login();
        }
    }

    private void Login() {
        RequestParams params = new RequestParams();
        params.put("email", textFieldEmail.getText());
        // Uses the same salt order as the change-password screen, so the same typed password gives
        // the same digest on both screens.
        params.put("password", getSha1(g.getPasswordSaltBefore() + textFieldPasswort.getText() + g.getPasswordSaltAfter()));

        AsyncHttpClient client = new AsyncHttpClient();
        // Posts to the login URL with no session parameter, because no session exists yet at this
        // point.
        client.post(g.getAPILoginURL() + "?type=profile_login&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Any reply other than the error string is read as the user ID at index 0 and
                    // the session at index 1. A one-element reply makes get(1) throw
                    // JSONException; the exception is logged and getUserData is never reached.
                    if (!response.get(0).equals("wrong password")) {
                        UserID = response.get(0).toString();
                        UserSession = response.get(1).toString();
                        getUserData();
                    } else {
                        AlertDialog.Builder WrongPasswordAlert = new AlertDialog.Builder(ProfilLoginActivity.this);
                        WrongPasswordAlert.setTitle("Anmeldung fehlgeschlagen");
                        WrongPasswordAlert.setMessage("Die von Ihnen eingegebenen Benutzerdaten konnten nicht gefunden werden. Bitte versuchen Sie es erneut!");
                        WrongPasswordAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });

                        AlertDialog alert = WrongPasswordAlert.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The second step, reached only after Login has set UserID and UserSession. It also sends the
     * device's push token and the OS name.
     */
    private void getUserData() {
        RequestParams params = new RequestParams();
        params.put("user_id", UserID);
        params.put("session", UserSession);
        params.put("push_token", Globals.getRegisterID());
        params.put("device_os", "Android");

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(g.getAPIURL() + "?type=profile_get&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Each entry of "funktion" is itself an array, and only its element at index 1
                    // is kept. For example, [[3,"X"],[7,"Y"]] gives UserGroup ["X","Y"]. The list
                    // is cleared first so a repeated login keeps no stale groups.
                    JSONArray GroupJArray = response.getJSONArray("funktion");

                    UserGroup.clear();
                    for (int i = 0; i < GroupJArray.length(); i++) {
                        JSONArray GroupRow = GroupJArray.getJSONArray(i);
                        UserGroup.add(GroupRow.get(1).toString());
                    }

                    // Login state is set only after the group list has parsed; a JSONException
                    // before this point leaves the user logged out.
                    g.setIsLoggedIn(true);
                    g.setUserID(UserID);
                    g.setSession(UserSession);

                    SharedPreferences.Editor SharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(ProfilLoginActivity.this).edit();
                    SharedPreferencesEditor.putString("UserID", UserID);
                    SharedPreferencesEditor.putString("UserSession", UserSession);
                    // commit writes synchronously, so UserID is already stored when initAnalytics
                    // reads it on its own thread, and the user is reported as "member".
                    SharedPreferencesEditor.commit();

                    if (!Globals.getDebug()) {
                        initAnalytics();
                    }

                    // NEW_TASK together with CLEAR_TASK drops this screen and everything beneath
                    // it from the back stack, so Back from the overview cannot return to the login
                    // form.
                    Globals.setLockScreenPresent(false);
                    Intent Ubersicht = new Intent(ProfilLoginActivity.this, UebersichtActivity.class);
                    Ubersicht.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(Ubersicht);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on a new thread because SyncHttpClient blocks until its post completes. Any exception,
     * including one from an Analytics getter, is caught and logged inside the thread.
     */
    private void initAnalytics() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                RequestParams params = new RequestParams();
                final SharedPreferences SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ProfilLoginActivity.this);
                // "none" is the fallback when no UserID is stored; it selects visitor with an
                // empty ID. After a successful login the member branch is taken.
                String userId = SharedPreferences.getString("UserID", "none");
                if (!userId.equals("none")) {
                    params.put("user_type", "member");
                    params.put("user_id", userId);
                }
                else{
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
                client.post(Globals.getAPIAnalyticsURL() + "?type=set_activity&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // No response needed
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same as the change-password screen's getSha1: lower-case hex, two digits per byte because
     * 0x100 is added and the leading "1" dropped, and null on any exception.
     */
    public static String getSha1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes("UTF-8"));
            byte[] digest = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte d : digest) {
                hexString.append(Integer.toString((d & 0xff) + 0x100, 16).substring(1));
            }

            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    /**
     * Any menu item, including the home/up arrow enabled in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }
}
