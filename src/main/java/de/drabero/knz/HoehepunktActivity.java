/*
 * Shows one news highlight, fetched from the public API by the item_id the screen was started
 * with, and offers a button to its gallery when the entry has one. onCreate reads the ID and calls
 * getData. The success handler fills the title, description, date and header image from the first
 * inner array, and goToGalerie passes the same ID on. Like the list screen, it starts the
 * ActivityLock timer and records itself in Globals on pause, and stops the timer on resume.
 */
package de.drabero.knz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

public class HoehepunktActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    private String itemID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hoehepunkt);

        getSupportActionBar().setTitle("Aktuelles");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        itemID = getIntent().getStringExtra("item_id");

        // Fetched only here, not in onResume, so returning to this screen shows the data loaded
        // when it was created.
        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityLock.getInstance(HoehepunktActivity.this, getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityLock.getInstance(HoehepunktActivity.this, getApplicationContext()).stopTimer();
    }

    private void getData()
    {
        RequestParams params = new RequestParams();
        params.put("type", "hoehepunkte");
        params.put("item", itemID);

        // Make an HTTP Request
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(g.getPublicAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                try {
                    // Only the first inner array is used: field 2 is the title, 4 the description,
                    // 6 the full date, 5 the gallery marker and 3 the image file name.
                    JSONArray s = response.getJSONArray(0);

                    TextView textViewTitle = findViewById(R.id.textViewTitle);
                    TextView textViewDescription = findViewById(R.id.textViewDescription);
                    TextView textViewFullDate = findViewById(R.id.textViewFullDate);
                    ImageView imageViewHeader = findViewById(R.id.imageViewHeader);

                    RelativeLayout linearLayoutGallerie = findViewById(R.id.GalerieButton);
                    Button galerie = findViewById(R.id.buttonHoehepunktGalerie);

                    textViewTitle.setText(s.get(2).toString());
                    textViewDescription.setText(s.get(4).toString());
                    textViewFullDate.setText(s.get(6).toString());

                    // Galerie vorhanden, dann einblenden
                    if(s.get(5).toString().equals("null") || s.get(5) == null) {
                        linearLayoutGallerie.setVisibility(View.GONE);
                    } else {
                        linearLayoutGallerie.setVisibility(View.VISIBLE);

                        galerie.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goToGalerie();
                            }
                        });
                    }

                    // Loads base URL + cdn/aktuelles/ + field 3, showing the placeholder image
                    // while loading and again if loading fails.
                    Picasso.with(getApplicationContext())
                            .load(g.getBaseURL() + "cdn/aktuelles/" + s.get(3).toString())
                            .placeholder(R.mipmap.image_placeholder)
                            .error(R.mipmap.image_placeholder)
                            .into(imageViewHeader);

                } catch(JSONException e) {
                    // An empty response, a first element that is not an array, or a missing field
                    // closes the screen, even if some text views were already filled.
                    finish();

                }
            }
        });
    }

    private void goToGalerie() {

        Intent intent = new Intent(HoehepunktActivity.this, HoehepunktGalleryActivity.class);
        intent.putExtra("item_id", itemID);
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes this screen.
        this.finish();
        return true;
    }

}
