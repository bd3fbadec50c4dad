/*
 * Loads the signed-in user's contact details from the API into editable fields, lets the user pick
 * a salutation from a fixed two-item dialog, and posts the edited values back. onCreate binds the
 * fields, starts the asynchronous load in getData and wires the salutation picker. The menu's
 * finish item runs checkForm, which calls EditFinish only when every required field passes.
 * getData fills Anreden, AnredeTitles, AnredeSelectedIndex and AnredeSelected, which the picker
 * and EditFinish read later, so the picker offers no choices until the load has succeeded. Pausing
 * starts the ActivityLock timer and records this screen with Globals, and resuming stops the
 * timer.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilEditKontaktdatenActivity extends AppCompatActivity {

    private EditText textAnrede;
    private EditText textAnredeAkademisch;
    private EditText textVorname;
    private EditText textNachname;
    private EditText textGeburtsdatum;
    private EditText textAdresse;
    private EditText textPLZ;
    private EditText textOrt;
    private EditText textTelefon;
    private EditText textMobil;
    private EditText textEmail;

    /**
     * Position in Anreden that the picker preselects; it keeps its default 0 (Herr) when the
     * loaded salutation matches neither title.
     */
    private int AnredeSelectedIndex;
    private Globals g = Globals.getInstance();
    private ArrayList<String> AnredeTitles = new ArrayList<>();
    private JSONArray Anreden;
    /**
     * Salutation that EditFinish sends as "anrede"; getData sets it from the server and the picker
     * replaces it with the value of whatever the user selects.
     */
    private String AnredeSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_kontaktdaten);

        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textAnrede = findViewById(R.id.textAnrede);
        textAnredeAkademisch = findViewById(R.id.textAnredeAkademisch);
        textVorname= findViewById(R.id.textVorname);
        textNachname = findViewById(R.id.textNachname);
        textGeburtsdatum = findViewById(R.id.textGeburtsdatum);
        textAdresse = findViewById(R.id.textAdresse);
        textPLZ = findViewById(R.id.textPLZ);
        textOrt = findViewById(R.id.textOrt);
        textTelefon = findViewById(R.id.textTelefon);
        textMobil = findViewById(R.id.textMobil);
        textEmail = findViewById(R.id.textEmail);

        // The load finishes later; the picker reads Anreden and AnredeTitles only when clicked, so
        // it sees whatever has arrived by then.
        getData();

        registerFilterFieldClickCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer is started when the screen leaves the foreground and stopped again in
        // onResume.
        ActivityLock.getInstance(ProfilEditKontaktdatenActivity.this, this.getApplicationContext()).startTimer();
        Globals.setLastActivity(ProfilEditKontaktdatenActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(ProfilEditKontaktdatenActivity.this, this.getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profil_edit_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches profile_detail_get with user id, API key and session as query parameters, and the
     * handler fills the fields once the JSON object arrives. A missing key makes getString throw,
     * which is caught at the end, so the fields after it stay empty and the salutation list is not
     * built.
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

                    textAnredeAkademisch.setText(response.getString("anrede_akademisch"));
                    textVorname.setText(response.getString("vorname"));
                    textNachname.setText(response.getString("nachname"));
                    textGeburtsdatum.setText(response.getString("geburtsdatum"));
                    textAdresse.setText(response.getString("adresse"));
                    textPLZ.setText(response.getString("plz"));
                    textOrt.setText(response.getString("ort"));
                    textTelefon.setText(response.getString("telefon"));
                    textMobil.setText(response.getString("mobil"));
                    textEmail.setText(response.getString("email"));

                    // The salutation options are built here rather than read from the response;
                    // each entry has a value sent to the server and a title shown in the picker.
                    Anreden = new JSONArray();

                    JSONObject AnredeHerr = new JSONObject();
                    AnredeHerr.put("value", "Herr");
                    AnredeHerr.put("title", "Herr");
                    Anreden.put(AnredeHerr);

                    JSONObject AnredeFrau = new JSONObject();
                    AnredeFrau.put("value", "Frau");
                    AnredeFrau.put("title", "Frau");
                    Anreden.put(AnredeFrau);

                    // Finds the option whose title equals the server's anrede so the picker can
                    // preselect it; for "Frau" this sets AnredeSelectedIndex to 1.
                    for (int i = 0; i < Anreden.length(); i++) {
                        try {
                            String item = Anreden.getJSONObject(i).get("title").toString();
                            AnredeTitles.add(item);

                            if (Anreden.getJSONObject(i).get("title").toString().equals(response.getString("anrede"))) {
                                // Keep Default SELECTED
                                AnredeSelectedIndex = i;
                                AnredeSelected = Anreden.getJSONObject(i).get("value").toString();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // AnredeSelected ends up as the raw server string whether or not an option
                    // matched, so an unrecognised salutation is sent back unchanged unless the
                    // user picks another.
                    AnredeSelected = response.getString("anrede");

                    textAnrede.setText("-");
                    // The "null" check covers a JSON null, which getString returns as the text
                    // "null"; in that case, or for an empty string, the field keeps the
                    // placeholder "-".
                    if (AnredeSelected != null && !AnredeSelected.equals("null") && !AnredeSelected.equals(""))
                        textAnrede.setText(AnredeSelected);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears old errors, then marks each empty required field; telefon, mobil and the academic
     * title are not required. Each failing check overwrites focusView, so the last failing one in
     * code order gets focus: with email and Vorname both empty, Vorname is focused.
     */
    private void checkForm() {
        View focusView = null;
        boolean errors = false;

        textVorname.setError(null);
        textNachname.setError(null);
        textGeburtsdatum.setError(null);
        textAdresse.setError(null);
        textPLZ.setError(null);
        textOrt.setError(null);
        textEmail.setError(null);

        String m_vorname = textVorname.getText().toString();
        String m_nachname = textNachname.getText().toString();
        String m_adresse = textAdresse.getText().toString();
        String m_plz = textPLZ.getText().toString();
        String m_ort = textOrt.getText().toString();
        String m_telefon = textTelefon.getText().toString();
        String m_geburtsdatum = textGeburtsdatum.getText().toString();
        String m_email = textEmail.getText().toString();

        if (!isNotEmpty(m_email)) {
            textEmail.setError("Pflichtfeld");
            errors = true;
            focusView = textEmail;
        } else if (!isEmailValid(m_email)) {
            textEmail.setError("Ungültige E-Mail Adresse");
            errors = true;
            focusView = textEmail;
        }

        if (!isNotEmpty(m_geburtsdatum)) {
            textGeburtsdatum.setError("Pflichtfeld");
            errors = true;
            focusView = textGeburtsdatum;
        }

        if (!isNotEmpty(m_nachname)) {
            textNachname.setError("Pflichtfeld");
            errors = true;
            focusView = textNachname;
        }

        if (!isNotEmpty(m_vorname)) {
            textVorname.setError("Pflichtfeld");
            errors = true;
            focusView = textVorname;
        }

        if (!isNotEmpty(m_adresse)) {
            textAdresse.setError("Pflichtfeld");
            errors = true;
            focusView = textAdresse;
        }

        if (!isNotEmpty(m_plz)) {
            textPLZ.setError("Pflichtfeld");
            errors = true;
            focusView = textPLZ;
        }

        if (!isNotEmpty(m_ort)) {
            textOrt.setError("Pflichtfeld");
            errors = true;
            focusView = textOrt;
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
     * Sends the form as POST body fields, while type, API key and session go in the URL query.
     * Only an array response is handled here. A first element equal to "wrong user_id" shows an
     * error dialog and keeps the screen open, and any other first element closes it. An empty
     * array makes get(0) throw, which is only logged, so the screen stays open without a message.
     */
    private void EditFinish() {
        RequestParams params = new RequestParams();

        params.put("user_id", g.getUserID());
        params.put("anrede", AnredeSelected);
        params.put("anrede_akademisch", textAnredeAkademisch.getText());
        params.put("vorname", textVorname.getText());
        params.put("nachname", textNachname.getText());
        params.put("geburtsdatum", textGeburtsdatum.getText());
        params.put("adresse", textAdresse.getText());
        params.put("plz", textPLZ.getText());
        params.put("ort", textOrt.getText());
        params.put("telefon", textTelefon.getText());
        params.put("mobil", textMobil.getText());
        params.put("email", textEmail.getText());

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(g.getAPIURL()+"?type=profile_edit_kontaktdaten&api_key="+g.getAPIKey()+"&session="+g.getSession(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    if (!response.get(0).equals("wrong user_id")) {

                        // SUCCESS
                        finish();
                    } else {

                        // ERROR

                        // Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditKontaktdatenActivity.this);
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
     * Opens a single-choice dialog over AnredeTitles with the current index preselected. A choice
     * updates the index, the value sent by EditFinish and the field's shown title together, so the
     * three stay in step.
     */
    private void registerFilterFieldClickCallback() {
        // Looks up the same view that the textAnrede field holds; the listener captures this
        // local.
        EditText textAnrede = findViewById(R.id.textAnrede);

        textAnrede.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(ProfilEditKontaktdatenActivity.this)
                        .title("Anrede wählen")
                        .items(AnredeTitles)
                        .itemsCallbackSingleChoice(AnredeSelectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                AnredeSelectedIndex = which;

                                try {
                                    AnredeSelected = Anreden.getJSONObject(AnredeSelectedIndex).get("value").toString();
                                    textAnrede.setText(Anreden.getJSONObject(AnredeSelectedIndex).get("title").toString());
                                } catch (org.json.JSONException je) {
                                    je.printStackTrace();
                                }
                                // Returning true lets the choice stand.
                                return true; // allow selection
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });
    }

    /**
     * Only the length is tested, so whitespace-only text counts as filled.
     */
    private boolean isNotEmpty(String string) {
        return string.length() > 0;
    }

    private boolean isEmailValid(String inputEmail) {
        if (inputEmail.contains("@")) {
            return true;
        } else {
            return false;
        }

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
