/*
 * Lets the user choose which parts of the profile others may see, image, contact, address and work
 * data, each as a switch. getData loads the profile and turns on each switch whose flag is "1".
 * The finish menu item calls EditFinish, which encodes every switch as "1" or "0", posts them and
 * closes the screen once the server answers with anything but "wrong user_id". Leaving by any
 * other menu item discards changes.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilEditDatenfreigabeActivity extends AppCompatActivity{

    /**
     * Supplies the user id, API key, session and API URL to both requests.
     */
    private Globals g = Globals.getInstance();

    /**
     * The four switches match the four profile_*_visible flags read in getData and the four
     * privacy_* params sent in EditFinish.
     */
    private Switch switchPrivacyImage;
    private Switch switchPrivacyContact;
    private Switch switchPrivacyAddress;
    private Switch switchPrivacyWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_datenfreigabe);
        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        switchPrivacyImage = findViewById(R.id.switchPrivacyImage);
        switchPrivacyContact = findViewById(R.id.switchPrivacyContact);
        switchPrivacyAddress = findViewById(R.id.switchPrivacyAddress);
        switchPrivacyWork = findViewById(R.id.switchPrivacyWork);

        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLock.getInstance(this,getApplicationContext()).startTimer();
        // Paired with stopTimer in onResume, so the ActivityLock timer runs only while this screen
        // is paused.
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
        // Uses the same profile request as the work screen but reads only the four visibility
        // flags.
        RequestParams params = new RequestParams();
        params.put("type", "profile_detail_get");
        params.put("user_id", g.getUserID());
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject userDetails) {

                try {

                    // Switches are only turned on here; any value other than "1", such as "0",
                    // leaves a switch as the layout set it, and a missing key throws and skips the
                    // remaining flags.
                    if (userDetails.getString("profile_image_visible").equals("1")) {
                        switchPrivacyImage.setChecked(true);
                    }
                    if (userDetails.getString("profile_contact_visible").equals("1")) {
                        switchPrivacyContact.setChecked(true);
                    }
                    if (userDetails.getString("profile_address_visible").equals("1")) {
                        switchPrivacyAddress.setChecked(true);
                    }
                    if (userDetails.getString("profile_work_visible").equals("1")) {
                        switchPrivacyWork.setChecked(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * All four flags are always sent, so one post saves the full state of the screen. Example:
     * image and work on, contact and address off give privacy_image=1, privacy_contact=0,
     * privacy_address=0, privacy_work=1.
     */
    private void EditFinish() {

        RequestParams params = new RequestParams();

        params.put("user_id", g.getUserID());

        String privacy_image = "0";
        if (switchPrivacyImage.isChecked()) {
            privacy_image = "1";
        }

        String privacy_contact = "0";
        if (switchPrivacyContact.isChecked()) {
            privacy_contact = "1";
        }

        String privacy_address = "0";
        if (switchPrivacyAddress.isChecked()) {
            privacy_address = "1";
        }

        String privacy_work = "0";
        if (switchPrivacyWork.isChecked()) {
            privacy_work = "1";
        }

        params.put("privacy_image", privacy_image);
        params.put("privacy_contact", privacy_contact);
        params.put("privacy_address", privacy_address);
        params.put("privacy_work", privacy_work);

        AsyncHttpClient client = new AsyncHttpClient();
        // type, api_key and session go in the URL query while user_id and the flags go in the
        // body; the first element of the response array decides: "wrong user_id" shows an error
        // and keeps the screen, anything else closes it.
        client.post(g.getAPIURL() + "?type=profile_edit_datenfreigabe&api_key=" + g.getAPIKey() + "&session=" + g.getSession(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, JSONArray responseData) {
                try {
                    // An empty array makes get(0) throw; the exception is only printed and the
                    // screen stays open.
                    Object responseMessage = responseData.get(0);

                    if (!responseMessage.equals("wrong user_id")) {
                        finish();
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditDatenfreigabeActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ein unerwarteter Fehler ist aufgetreten. Bitte versuchen Sie es erneut!");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // OK only dismisses the dialog; the switches keep their state for
                            // another try.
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

    // SONSTIGES:
    // =======================================================================================================================
    // =======================================================================================================================

    private boolean isNotEmpty(String text) {
        return text.length() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No validation here: finish posts straight away and the screen stays until the response,
        // while any other item, Up included, closes without saving.
        switch (item.getItemId()) {
            case R.id.profil_edit_finish:
                EditFinish();
                break;

            default:
                finish();
                return true;
        }

        // Reached only after the finish item.
        return super.onOptionsItemSelected(item);
    }
}
