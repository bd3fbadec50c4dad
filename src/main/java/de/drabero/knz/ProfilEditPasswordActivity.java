/*
 * Lets a logged-in user change their password. The finish item in the options menu calls
 * checkForm, which checks the three fields on the device and only then calls EditFinish.
 * EditFinish posts the current and new passwords, each wrapped in the same salt prefix and suffix
 * and hashed by getSha1, so the request carries hex digests and never the typed text. If the
 * reply's first element equals the fixed error string, a dialog appears and the screen stays open;
 * any other reply closes it.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfilEditPasswordActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    private EditText textAktuellesPassword;
    private EditText textNeuesPassword;
    private EditText textNeuesPasswordWiederholen;
    private View FormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_password);
        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textAktuellesPassword = findViewById(R.id.textAktuellesPassword);
        textNeuesPassword = findViewById(R.id.textNeuesPassword);
        textNeuesPasswordWiederholen = findViewById(R.id.textNeuesPasswordWiederholen);

        FormView = findViewById(R.id.login_form);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing starts the ActivityLock timer and records this activity as the last one;
        // onResume stops the timer again, so the timer only runs while this screen is hidden.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profil_edit_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears old errors, then checks the fields from top to bottom, marking every field that
     * fails. focusView is overwritten at each failure, so focus lands on the lowest failing field:
     * an empty current password plus a mismatched repeat marks both, but focuses the repeat.
     * Nothing is sent unless every check passes.
     */
    private void checkForm() {
        textAktuellesPassword.setError(null);
        textNeuesPassword.setError(null);
        textNeuesPasswordWiederholen.setError(null);

        String AktuellesPassword = textAktuellesPassword.getText().toString();
        String NeuesPassword = textNeuesPassword.getText().toString();
        String NeuesPasswordWiederholen = textNeuesPasswordWiederholen.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (!isNotEmpty(AktuellesPassword)) {
            textAktuellesPassword.setError("Pflichtfeld");
            focusView = textAktuellesPassword;
            cancel = true;
        }

        if (!isNotEmpty(NeuesPassword)) {
            textNeuesPassword.setError("Pflichtfeld");
            focusView = textNeuesPassword;
            cancel = true;
        } else if (!isPasswordValid(NeuesPassword)) {
            textNeuesPassword.setError("Ungültiges Passwort");
            focusView = textNeuesPassword;
            cancel = true;
        }

        // The repeat is compared with the new password only after it passes the emptiness and
        // length checks, so a short repeat shows "Ungültiges Passwort" instead of a mismatch.
        if (!isNotEmpty(NeuesPasswordWiederholen)) {
            textNeuesPasswordWiederholen.setError("Pflichtfeld");
            focusView = textNeuesPasswordWiederholen;
            cancel = true;
        } else if (!isPasswordValid(NeuesPasswordWiederholen)) {
            textNeuesPasswordWiederholen.setError("Ungültiges Passwort");
            focusView = textNeuesPasswordWiederholen;
            cancel = true;
        } else if (!NeuesPassword.equals(NeuesPasswordWiederholen)) {
            textNeuesPasswordWiederholen.setError("Passwörter stimmen nicht überein");
            focusView = textNeuesPasswordWiederholen;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            EditFinish();
        }
    }

    private void EditFinish() {
        RequestParams params = new RequestParams();
        params.put("user_id", g.getUserID());
        // Concatenation turns each Editable into its text, so the digest covers salt before, then
        // the password, then salt after; the login screen builds its digest in the same order.
        params.put("password_current", getSha1(g.getPasswordSaltBefore() + textAktuellesPassword.getText() + g.getPasswordSaltAfter()));
        params.put("password", getSha1(g.getPasswordSaltBefore() + textNeuesPassword.getText() + g.getPasswordSaltAfter()));

        AsyncHttpClient client = new AsyncHttpClient();
        // Only the JSONArray success callback is overridden, so a failed request or a reply of any
        // other shape runs no code here and the screen stays as it is.
        client.post(g.getAPIURL() + "?type=profile_edit_password&api_key=" + g.getAPIKey() + "&session=" + g.getSession(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Any first element other than the error string counts as success. An empty
                    // array makes get(0) throw JSONException, which is only logged.
                    if (!response.get(0).equals("wrong user_id or password")) {
                        ProfilEditPasswordActivity.this.finish();
                    } else {
                        AlertDialog.Builder WrongPasswordAlert = new AlertDialog.Builder(ProfilEditPasswordActivity.this);
                        WrongPasswordAlert.setTitle("Fehler");
                        WrongPasswordAlert.setMessage("Das von Ihnen eingegebene Passwort stimmt nicht mit Ihrem aktuellen Passwort überein!");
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
     * Returns lower-case hex, 40 characters for SHA-1's 20 bytes, or null if hashing or UTF-8
     * encoding throws. Adding 0x100 keeps the leading zero: byte 5 gives 261, hex "105", cut to
     * "05"; byte -1 masks to 255, gives 511, hex "1ff", cut to "ff".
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

    private boolean isNotEmpty(String text) {
        return text.length() > 0;
    }

    /**
     * New passwords need at least 8 characters: 8 passes, 7 fails.
     */
    private boolean isPasswordValid(String text) {
        return text.length() >= 8;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the finish action, including the home/up arrow, closes the screen
        // without saving. The finish item runs validation and then falls through to the default
        // handling.
        if (item.getItemId() != R.id.profil_edit_finish) {
            finish();
            return true;
        } else {
            checkForm();
        }

        return super.onOptionsItemSelected(item);
    }
}
