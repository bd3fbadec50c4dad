/*
 * Asks the server to reset a forgotten password for the entered address. checkForm requires a
 * non-empty email that contains "@", and then resetPassword posts it to the login URL. One of two
 * dialogs is shown, depending on the reply's first element. Only the success dialog's OK closes
 * the screen; after the error dialog the user stays on the form to correct the address.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfilPasswordResetActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    private EditText textFieldEmail;
    private View FormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_password_reset);
        getSupportActionBar().setTitle("Passwort vergessen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textFieldEmail = findViewById(R.id.textEmail);

        Button buttonDone = findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForm();
            }
        });

        FormView = findViewById(R.id.login_form);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Started on pause and stopped in onResume, so the timer only runs while this screen is
        // hidden; the activity is also recorded as the last one.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    /**
     * With only one field, focusView is always set whenever cancel is true, and that field gets
     * focus before any request is sent.
     */
    private void checkForm() {
        textFieldEmail.setError(null);
        String email = textFieldEmail.getText().toString();
        boolean cancel = false;
        View focusView = null;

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
            resetPassword();
        }
    }

    private void resetPassword() {
        RequestParams params = new RequestParams();
        // Only the address is sent; unlike login, nothing here is hashed.
        params.put("email", textFieldEmail.getText());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(g.getAPILoginURL() + "?type=profile_reset_password&api_key=" + g.getAPIKey(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Any first element other than the error string counts as a successful reset.
                    // An empty reply array makes get(0) throw JSONException, which is only logged,
                    // and no dialog appears.
                    if (!response.get(0).equals("wrong email")) {
                        AlertDialog.Builder ResetAlert = new AlertDialog.Builder(ProfilPasswordResetActivity.this);
                        ResetAlert.setTitle("Passwort zurückgesetzt");
                        ResetAlert.setMessage("Ihr Passwort wurde erfolgreich zurückgesetzt und an Ihre E-Mail Adresse verschickt!");
                        ResetAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closes this screen only after the user confirms the success
                                // message.
                                ProfilPasswordResetActivity.this.finish();
                            }
                        });

                        AlertDialog alert = ResetAlert.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder WrongEmailAlert = new AlertDialog.Builder(ProfilPasswordResetActivity.this);
                        WrongEmailAlert.setTitle("Fehler");
                        WrongEmailAlert.setMessage("Die von Ihnen eingegebene E-Mail Adresse konnte nicht gefunden werden. Bitte versuchen Sie es erneut!");
                        WrongEmailAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // An empty handler: OK just dismisses the dialog and keeps the typed
                            // address so it can be corrected.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });

                        AlertDialog alert = WrongEmailAlert.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A loose check, the same as on the login form: "a@" passes and "ab" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Any item, including the up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }
}
