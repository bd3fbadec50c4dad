/*
 * Edits the user's work profile: job, company, sector and the company's address, phone, mobile,
 * e-mail and web site. onCreate binds the fields, then getData loads the profile, and only once
 * that answers does getBranchen load the sector list, so the two requests run in a fixed order by
 * chaining. The chosen sector lives outside its text field, in BrancheSelected and
 * BrancheSelectedIndex, which getBranchen and the sector dialog both update. The finish menu item
 * runs checkForm, which either flags the e-mail field or hands off to EditFinish to post
 * everything and close the screen once the server answers.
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

public class ProfilEditBeruflichActivity extends AppCompatActivity {

    /**
     * Holder obtained through Globals.getInstance that supplies the user id, API key, session and
     * API URL for every request on this screen.
     */
    private Globals g = Globals.getInstance();

    private EditText textBeruf;
    private EditText textFirma;
    private EditText textBranche;
    private EditText textAdresse;
    private EditText textPLZ;
    private EditText textOrt;
    private EditText textTelefon;
    private EditText textMobil;
    private EditText textEmail;
    private EditText textInternetseite;

    /**
     * Sector entries from the server, each read for its title and value; null until getBranchen
     * succeeds.
     */
    private JSONArray Branchen;
    /**
     * Titles in the same order as Branchen, so a position in the dialog is also an index into
     * Branchen; getBranchen only appends, and it runs once per onCreate through getData.
     */
    private ArrayList<String> BranchenTitles = new ArrayList<>();
    /**
     * Sector sent to the server as branche: after getData it holds the profile's title (or empty),
     * then getBranchen or a dialog choice replaces it with the matching entry's value; if no title
     * matches, the profile's text is what gets sent back.
     */
    private String BrancheSelected;
    /**
     * Position preselected in the dialog; it stays at the int default 0, the first entry, when no
     * title matched.
     */
    private int BrancheSelectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_beruflich);
        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textBeruf = findViewById(R.id.textBeruf);
        textFirma = findViewById(R.id.textFirma);
        textBranche = findViewById(R.id.textBranche);
        textAdresse = findViewById(R.id.textAdresse);
        textPLZ = findViewById(R.id.textPLZ);
        textOrt = findViewById(R.id.textOrt);
        textTelefon = findViewById(R.id.textTelefon);
        textMobil = findViewById(R.id.textMobil);
        textEmail = findViewById(R.id.textEmail);
        textInternetseite = findViewById(R.id.textInternetseite);

        getData();
        // The click handler reads BranchenTitles and BrancheSelectedIndex only when the field is
        // tapped, so it sees whatever the requests have loaded by then.
        registerFilterFieldClickCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with stopTimer in onResume, so the ActivityLock timer runs only from pause until
        // this screen resumes.
        ActivityLock.getInstance(this,getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this,getApplicationContext()).stopTimer();
    }

    // MENÜ:
    // =======================================================================================================================
    // =======================================================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profil_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // DATEN VON SERVER:
    // =======================================================================================================================
    // =======================================================================================================================

    private void getData() {
        // Requests the full profile as one JSON object; only the work fields and branche are used
        // here.
        RequestParams params = new RequestParams();
        params.put("type", "profile_detail_get");
        params.put("user_id", g.getUserID());
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        // The handler runs once the response arrives; only the JSONObject overload of onSuccess is
        // overridden, so an array or a failed request leaves every field as the layout set it.
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject userDetails) {

                // getString throws on a missing key, which skips every later assignment in this
                // block, the sector included.
                try {
                    textBeruf.setText(userDetails.getString("beruf"));
                    textFirma.setText(userDetails.getString("firma"));
                    textAdresse.setText(userDetails.getString("firma_adresse"));
                    textPLZ.setText(userDetails.getString("firma_plz"));
                    textOrt.setText(userDetails.getString("firma_ort"));
                    textTelefon.setText(userDetails.getString("firma_telefon"));
                    textMobil.setText(userDetails.getString("firma_mobil"));
                    textEmail.setText(userDetails.getString("firma_email"));
                    textInternetseite.setText(userDetails.getString("firma_internetseite"));

                    // org.json returns the text "null" for a JSON null, so a profile without a sector
                    // gets "" here rather than sending that text back.
                    BrancheSelected = userDetails.isNull("branche") ? "" : userDetails.getString("branche");
                    // Dash shown whenever there is no sector. Example: branche null gives "" and
                    // the field shows "-", while "Bau" is shown as it is.
                    textBranche.setText("-");
                    if (BrancheSelected != null && !BrancheSelected.equals("null") && !BrancheSelected.equals("")) {
                        textBranche.setText(BrancheSelected);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called after the try block so the sector list loads even if a profile field
                // failed, and only once BrancheSelected holds the profile's title, which
                // getBranchen needs for its match.
                getBranchen();
            }
        });
    }

    /**
     * Loads every sector as a JSON array; unlike getData this request carries no user_id.
     */
    private void getBranchen(){
        RequestParams params = new RequestParams();
        params.put("type","profile_get_branchen");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray branchenJSON) {

                Branchen = branchenJSON;

                // Each entry adds its title; an entry whose title equals the profile's sector sets
                // the index and swaps the title for that entry's value. Example: profile title
                // "Bau" and entry 3 with title "Bau" and value "7" give index 3 and
                // BrancheSelected "7"; later entries are then compared against "7", not "Bau".
                for(int f = 0; f < Branchen.length(); f++){

                    try {
                        String title = Branchen.getJSONObject(f).get("title").toString();

                        BranchenTitles.add(title);

                        // the profile holds the title; map it to the index and value of the matching entry
                        if (Branchen.getJSONObject(f).get("title").toString().equals(BrancheSelected)) {
                            BrancheSelectedIndex = f;
                            BrancheSelected = Branchen.getJSONObject(f).get("value").toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    // DATEN ZUM SERVER:
    // =======================================================================================================================
    // =======================================================================================================================

    private void checkForm() {
        // Only the e-mail is checked: an empty value passes and a non-empty one needs just an "@".
        // Example: "abc" is flagged and focused, while "a@b" and "" go straight to EditFinish.
        View focusView = null;
        boolean sumError = false;

        // Reset errors
        textEmail.setError(null);

        // Value
        String email = textEmail.getText().toString();

        // Email
        if (isNotEmpty(email) && !isEmailValid(email)) {
            textEmail.setError("Ungültige E-Mail Adresse");
            focusView = textEmail;
            sumError = true;
        }

        if (sumError) {
            // There was an error; don't send the data and focus the form field with an error.
            focusView.requestFocus();
        } else {
            // No error; send the data
            EditFinish();
        }
    }

    /**
     * Posts the edited work profile with type, api_key and session in the URL query and the form
     * values in the body; branche comes from BrancheSelected, not from the visible text field.
     */
    private void EditFinish() {

        RequestParams params = new RequestParams();

        params.put("user_id", g.getUserID());
        params.put("beruf", textBeruf.getText());
        params.put("firma", textFirma.getText());
        params.put("branche", BrancheSelected);
        params.put("adresse", textAdresse.getText());
        params.put("plz", textPLZ.getText());
        params.put("ort", textOrt.getText());
        params.put("telefon", textTelefon.getText());
        params.put("mobil", textMobil.getText());
        params.put("email", textEmail.getText());
        params.put("internetseite", textInternetseite.getText());

        AsyncHttpClient client = new AsyncHttpClient();
        // The response is expected as a JSON array whose first element is the status; any first
        // element other than "wrong user_id" counts as success and closes the screen.
        client.post(g.getAPIURL() + "?type=profile_edit_beruflich&api_key=" + g.getAPIKey() + "&session=" + g.getSession(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, JSONArray responseData) {
                try {
                    // get(0) throws JSONException on an empty array; it is only printed, so the
                    // screen stays open with no message.
                    Object responseMessage = responseData.get(0);

                    if (!responseMessage.equals("wrong user_id")) {
                        finish();
                    } else {

                        // On "wrong user_id" the screen stays open with the entered data, so the
                        // user can press finish again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditBeruflichActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ein unerwarteter Fehler ist aufgetreten. Bitte versuchen Sie es erneut!");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The button only dismisses the dialog; nothing is sent again.
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    // BRANCHE BRANCHENLISTE:
    // =======================================================================================================================
    // =======================================================================================================================

    private void registerFilterFieldClickCallback() {
        // Tapping the sector field opens a single-choice list built from BranchenTitles with
        // BrancheSelectedIndex preselected; until getBranchen has answered, the list has no items.
        EditText filterField = findViewById(R.id.textBranche);
        filterField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(ProfilEditBeruflichActivity.this)
                        .title("Branche wählen")
                        .items(BranchenTitles)
                        .itemsCallbackSingleChoice(BrancheSelectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // which is a position in BranchenTitles and is used directly as an
                                // index into Branchen, since both were filled in the same loop
                                // order.
                                BrancheSelectedIndex = which;

                                try {
                                    // The value goes into BrancheSelected for saving, while the
                                    // field shows the title.
                                    BrancheSelected = Branchen.getJSONObject(BrancheSelectedIndex).get("value").toString();
                                    textBranche.setText(Branchen.getJSONObject(BrancheSelectedIndex).get("title").toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Returning true accepts the choice in the dialog.
                                return true;
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });
    }

    // SONSTIGES:
    // =======================================================================================================================
    // =======================================================================================================================

    private boolean isNotEmpty(String text) {
        return text.length() > 0;
    }

    private boolean isEmailValid(String email) {
        // Only checks for an "@": "a@" passes, "abc.de" fails.
        return email.contains("@");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The finish item validates and saves, and the screen stays open until the server
        // confirms; every other item, the Up arrow included, closes the screen without saving.
        switch (item.getItemId()) {
            case R.id.profil_edit_finish:
                checkForm();
                break;

            default:
                finish();
                return true;
        }

        // Reached only by the finish item, after checkForm has started its work.
        return super.onOptionsItemSelected(item);
    }
}
