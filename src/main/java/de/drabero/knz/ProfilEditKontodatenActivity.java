/*
 * Loads the signed-in user's bank account details from the API into six fields and posts the
 * edited values back, with the payment method fixed to "lastschrift". onCreate binds the fields
 * and starts the asynchronous load in getData. The menu's finish item runs checkForm, which calls
 * EditFinish only when bank, holder, IBAN and BIC are filled. Pausing starts the ActivityLock
 * timer and records this screen with Globals, and resuming stops the timer.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilEditKontodatenActivity extends AppCompatActivity {
    private EditText textBank;
    private EditText textInhaber;
    private EditText textKontonummer;
    private EditText textBLZ;
    private EditText textIBAN;
    private EditText textBIC;

    private Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_kontodaten);

        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textBank = findViewById(R.id.textBank);
        textInhaber = findViewById(R.id.textInhaber);
        textKontonummer = findViewById(R.id.textKontonummer);
        textBLZ = findViewById(R.id.textBLZ);
        textIBAN = findViewById(R.id.textIBAN);
        textBIC = findViewById(R.id.textBIC);

        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer is started when the screen leaves the foreground and stopped again in
        // onResume.
        ActivityLock.getInstance(ProfilEditKontodatenActivity.this, this.getApplicationContext()).startTimer();
        Globals.setLastActivity(ProfilEditKontodatenActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(ProfilEditKontodatenActivity.this, this.getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profil_edit_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches profile_detail_get with user id, API key and session and copies the konto_ values
     * into the form. A missing key makes getString throw, which leaves that field and the ones
     * after it unchanged, and the exception is only logged. A JSON null arrives as the text
     * "null".
     */
    private void getData() {
        RequestParams params = new RequestParams();
        params.put("type", "profile_detail_get");
        params.put("user_id", g.getUserID());
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    textBank.setText(response.getString("konto_bank"));
                    textInhaber.setText(response.getString("konto_inhaber"));
                    textKontonummer.setText(response.getString("konto_nummer"));
                    textBLZ.setText(response.getString("konto_blz"));
                    textIBAN.setText(response.getString("konto_iban"));
                    textBIC.setText(response.getString("konto_bic"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Kontonummer and BLZ are not checked, so they may be sent empty. Each failing check
     * overwrites focusView, so the last one in code order wins: with bank and BIC both empty, BIC
     * gets focus.
     */
    private void checkForm() {
        View focusView = null;
        boolean errors = false;

        textBank.setError(null);
        textInhaber.setError(null);
        textIBAN.setError(null);
        textBIC.setError(null);

        String m_bank = textBank.getText().toString();
        String m_inhaber = textInhaber.getText().toString();
        String m_iban = textIBAN.getText().toString();
        String m_bic = textBIC.getText().toString();

        if (!isNotEmpty(m_bank)) {
            textBank.setError("Pflichtfeld");
            errors = true;
            focusView = textBank;
        }

        if (!isNotEmpty(m_inhaber)) {
            textInhaber.setError("Pflichtfeld");
            errors = true;
            focusView = textInhaber;
        }

        if (!isNotEmpty(m_iban)) {
            textIBAN.setError("Pflichtfeld");
            errors = true;
            focusView = textIBAN;
        }

        if (!isNotEmpty(m_bic)) {
            textBIC.setError("Pflichtfeld");
            errors = true;
            focusView = textBIC;
        }

        if (errors) {
            // ERROR, focus
            focusView.requestFocus();
        } else {
            // Proceed
            EditFinish();
        }
    }

    /**
     * Sends the form as POST fields, with type, API key and session in the URL query, and always
     * adds the payment method "lastschrift". Only an array response is handled here. A first
     * element of "wrong user_id" shows an error dialog and keeps the screen open, and any other
     * first element closes it. An empty array makes get(0) throw, which is only logged, so the
     * screen stays open without a message.
     */
    private void EditFinish() {
        RequestParams params = new RequestParams();

        params.put("user_id", g.getUserID());
        params.put("konto_bank", textBank.getText());
        params.put("konto_inhaber", textInhaber.getText());
        params.put("konto_nummer", textKontonummer.getText());
        params.put("konto_blz", textBLZ.getText());
        params.put("konto_iban", textIBAN.getText());
        params.put("konto_bic", textBIC.getText());
        params.put("konto_zahlungsmethode", "lastschrift");

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(g.getAPIURL()+"?type=profile_edit_kontodaten&api_key="+g.getAPIKey()+"&session="+g.getSession(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    if (!response.get(0).equals("wrong user_id")) {

                        // SUCCESS
                        finish();
                    } else {

                        // ERROR

                        // Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditKontodatenActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ein unerwarteter Fehler ist aufgetreten. Bitte versuchen Sie es erneut!");


                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Done
                            }
                        });


                        builder.create().show();
                    }

                } catch (JSONException e) {
                    // Oops, error
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the length is tested, so whitespace-only input counts as filled.
     */
    private boolean isNotEmpty(String string) {
        return string.length() > 0;
    }

    /**
     * The finish item validates, submits when valid, and then returns super's result. Every other
     * item, including the up arrow enabled in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.profil_edit_finish:
                checkForm();
                break;
            default:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


}
