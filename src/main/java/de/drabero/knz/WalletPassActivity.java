/*
 * Shows the signed-in member's card. On creation it sends a "profile_detail_get" request built
 * from the Globals credentials, and when the JSON reply arrives it fills in the name, the joined
 * functions, two profile images and a barcode image. The raw reply is also kept in a static field.
 * Pausing starts the ActivityLock timer and resuming stops it. Any options item closes the screen.
 */
package de.drabero.knz;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletPassActivity extends AppCompatActivity implements View.OnClickListener {

    private Globals g = Globals.getInstance();

    /**
     * Static, so it is shared across instances and outlives this screen. It stays null until the
     * first successful reply and is replaced on each later one.
     */
    public static JSONObject DataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_pass);

        getSupportActionBar().setTitle("Mitgliederausweis");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock timer runs while the screen is paused and is stopped again in onResume.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        // Records this instance in Globals each time the screen is paused, after the lock timer
        // has been started.
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    /**
     * Returns at once, and the views are filled only later in onSuccess. Nothing changes on screen
     * if the request fails.
     */
    private void getData() {

        RequestParams params = new RequestParams();
        params.put("type", "profile_detail_get");
        params.put("api_key", g.getAPIKey());
        params.put("user_id", g.getUserID());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Stored before any field is read, so a reply that is missing keys is still kept
                // here.
                DataArray = response;

                TextView textViewTitle = findViewById(R.id.textViewTitle);
                TextView textViewFullDate = findViewById(R.id.textViewFullDate);
                ImageView imageViewProfile = findViewById(R.id.imageViewProfile);
                ImageView imageViewProfileHeader = findViewById(R.id.imageViewProfileHeader);
                ImageView imageViewBarcode = findViewById(R.id.imageViewBarcode);

                try {

                    // Strips quotes and brackets and adds a space after each comma, e.g. ["A","B"]
                    // becomes A, B. The same characters are also removed from inside the names.
                    String Funktionen = response.getString("funktion");
                    Funktionen = Funktionen.replace("\"", "");
                    Funktionen = Funktionen.replace("[", "");
                    Funktionen = Funktionen.replace("]", "");
                    Funktionen = Funktionen.replace(",", ", ");

                    textViewTitle.setText(response.getString("vorname") + " " + response.getString("nachname"));
                    textViewFullDate.setText(Funktionen);

                    // The placeholder shows while the photo loads and if loading fails.
                    Picasso.with(getApplicationContext()).load(g.getBaseURL() + "cdn/mitglieder/" + response.getString("foto"))
                            .placeholder(R.mipmap.profile_placeholder)
                            .error(R.mipmap.profile_placeholder)
                            .into(imageViewProfile);

                    // Same photo URL, but with no placeholder or error image, so this view stays
                    // empty if loading fails.
                    Picasso.with(getApplicationContext()).load(g.getBaseURL() + "cdn/mitglieder/" + response.getString("foto"))
                            .into(imageViewProfileHeader);

                    // The uid comes from the reply's user_id, not from Globals.
                    Picasso.with(getApplicationContext()).load(Globals.getAPIBaseURL() + "wallet_barcode.php?uid=" + response.getString("user_id"))
                            .error(R.mipmap.image_placeholder)
                            .into(imageViewBarcode);

                } catch (JSONException e) {
                    // A missing key stops the remaining steps, but earlier steps stay done. For
                    // example, if "foto" is absent the name and functions are shown but no images
                    // load.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // No view ids are handled yet, so clicks do nothing.
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The default case falls through to home, so every menu item finishes the activity and
            // reports the event as handled.
            default:
            case android.R.id.home:
                finish();
                return true;
        }
    }

}
