/*
 * Shows a single push message, chosen by the "item_id" extra, fetched from the API with the stored
 * key and session. onCreate reads the ID, starts the request and then resets the direct-open state
 * in Globals. The callback takes the first entry of the reply and fills in the title, text and
 * date, plus a header image when one is given. Any JSON error closes the screen. onPause and
 * onResume start and stop the ActivityLock timer and record this activity as the last one.
 */
package de.drabero.knz;

import android.content.Intent;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class MitteilungActivity extends AppCompatActivity {
    /**
     * Set in onCreate before getData reads it into the request.
     */
    private String itemID;
    private Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mitteilung);
        getSupportActionBar().setTitle("Mitteilungen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        itemID = intent.getStringExtra("item_id");

        getData();

        Globals.setGoToViewDirect(false);
        Globals.setDirectType(null);
        Globals.setDirectItemID(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with stopTimer in onResume, so the timer runs only while this screen is paused.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    private void getData() {
        final RequestParams requestParams = new RequestParams();
        requestParams.put("type", "push_messages");
        requestParams.put("item", itemID);
        requestParams.put("api_key", g.getAPIKey());
        requestParams.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuscode, Header[] headers, JSONArray timeline) {
                try {
                    // Only the first entry is used; slot 1 is the title, 2 the text, 3 the
                    // timestamp and 5 the image address. If the reply is empty, this throws and
                    // the screen closes.
                    JSONArray jTemp = timeline.getJSONArray(0);

                    TextView title = findViewById(R.id.textViewTitle);
                    TextView description = findViewById(R.id.textViewDescription);
                    TextView date = findViewById(R.id.textViewFullDate);
                    ImageView imgHeader = findViewById(R.id.imageViewHeader);

                    // The timestamp arrives as yyyyMMddHHmm and is shown as dd.MM.yyyy HH:mm
                    // followed by " Uhr".
                    SimpleDateFormat jTempDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                    Date tmpDate = null;
                    try {
                        // If the text does not match yyyyMMddHHmm, the parse exception is only
                        // printed and tmpDate stays null.
                        tmpDate = jTempDateFormat.parse(jTemp.get(3).toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    SimpleDateFormat newDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    title.setText(jTemp.get(1).toString());
                    description.setText(jTemp.get(2).toString());
                    date.setText(newDateFormat.format(tmpDate) + " Uhr");

                    // The header shows only when slot 5 holds a non-empty address; otherwise it is
                    // set to GONE, which removes it from the layout instead of leaving an empty
                    // gap.
                    if(!jTemp.get(5).toString().equals("") && jTemp.get(5) != null) {
                        imgHeader.setVisibility(View.VISIBLE);

                        Picasso.with(getApplicationContext())
                                .load(jTemp.get(5).toString())
                                .placeholder(R.mipmap.image_placeholder)
                                .error(R.mipmap.image_placeholder)
                                .into(imgHeader);
                    }else {
                        imgHeader.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A missing slot or a reply that is not an array of arrays closes the screen
                    // instead of leaving it partly filled.
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the Up arrow included, simply closes this screen and returns to the one
        // below it.
        finish();
        return true;
    }
}
