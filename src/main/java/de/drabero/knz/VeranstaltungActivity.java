/*
 * Shows one event, chosen by the item_id extra, and offers share, calendar, route and shop actions
 * for it. onCreate reads the id, starts getData and wires the four buttons to onClick. The success
 * callback fills the views from the first inner JSON array. It also stores the title, date, time,
 * encoded address and shop URL in fields that onClick reads later. Until the answer arrives those
 * fields are null. A JSON error in the answer closes the activity.
 */
package de.drabero.knz;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class VeranstaltungActivity extends AppCompatActivity implements View.OnClickListener {
    private Globals g = Globals.getInstance();

    /**
     * URL-encoded address, ready to put into a geo query.
     */
    private String itemAddress;
    private String itemTitle;
    private String itemTime;
    private String itemDate;
    /**
     * The event id from the intent. It is sent as item and builds the fallback shop page.
     */
    private String itemID;
    private String shopURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veranstaltung);

        getSupportActionBar().setTitle("Veranstaltungen");
        // The up arrow is handled by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        itemID = getIntent().getStringExtra("item_id");

        getData();
        // The buttons are wired before the answer arrives, so onClick may run while the fields set
        // in onSuccess are still null.
        registerButtonClickCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * With a non-empty session, the request goes to getAPIURL with api_key and session. Otherwise
     * it goes to the public URL with neither.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        params.put("type", "events");
        // VeranstaltungenActivity sends the same type without item.
        params.put("item", itemID);

        String nURL = g.getPublicAPIURL();

        if (!TextUtils.isEmpty(g.getSession())) {
            params.put("api_key", g.getAPIKey());
            params.put("session", g.getSession());

            nURL = g.getAPIURL();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(nURL, params, new JsonHttpResponseHandler(){
            // No failure or onFinish handler is set here. A failed request leaves the views empty
            // and the activity open.
            public void onSuccess(int i, Header[] headers, JSONArray response)
            {
                try {
                    // The answer holds one array per event, and only the first is used. Element 1
                    // is the title, 2 the description, 3 the address, 4 the date, 5 the time, 6
                    // goes to textViewEinlass, 7 to textViewPreis, 8 is the image file and 9 the
                    // shop URL.
                    JSONArray Item = response.getJSONArray(0);

                    TextView textViewTitle = findViewById(R.id.textViewTitle);
                    TextView textViewDescription = findViewById(R.id.textViewDescription);
                    TextView textViewAdresse = findViewById(R.id.textViewAdresse);
                    TextView textViewDate = findViewById(R.id.textViewDate);
                    TextView textViewFullDate = findViewById(R.id.textViewFullDate);
                    TextView textViewEinlass = findViewById(R.id.textViewEinlass);
                    TextView textViewPreis = findViewById(R.id.textViewPreis);

                    ImageView Header = findViewById(R.id.imageViewHeader);

                    Button ButtonShop = findViewById(R.id.ShopButton);

                    textViewTitle.setText(Item.get(1).toString());
                    textViewDescription.setText(Item.get(2).toString());
                    textViewAdresse.setText(Item.get(3).toString());
                    // Keeps the first five characters, so "dd.MM.yyyy" becomes "dd.MM".
                    textViewDate.setText(Item.get(4).toString().substring(0, 5));
                    textViewFullDate.setText(Item.get(4).toString() + " " + Item.get(5).toString());
                    textViewEinlass.setText(Item.get(6).toString());
                    textViewPreis.setText(Item.get(7).toString());

                    itemTitle = Item.get(1).toString();
                    itemDate = Item.get(4).toString();

                    // Time in HH:mm form for the calendar entry
                    itemTime = Item.get(5).toString();
                    // Example: "19.30 Uhr" becomes "19.30" and then "19:30", which fits the HH:mm
                    // part of the pattern in onClick.
                    itemTime = itemTime.replace(" Uhr", "");
                    itemTime = itemTime.replace(".", ":");

                    // Shop URL
                    shopURL = Item.get(9).toString();

                    try {
                        // Both branches encode with UTF-8; the newer one takes the name from
                        // StandardCharsets. URLEncoder turns spaces into "+" and non-ASCII bytes
                        // into %XX, so "ä b" becomes "%C3%A4+b".
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            itemAddress = URLEncoder.encode(Item.get(3).toString(), "UTF-8");
                        } else {
                            itemAddress = URLEncoder.encode(Item.get(3).toString(), StandardCharsets.UTF_8.toString());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Picasso.with(getApplicationContext())
                            .load(g.getBaseURL() + "cdn/veranstaltungen/" + Item.get(8).toString())
                            .placeholder(R.mipmap.image_placeholder)
                            .error(R.mipmap.image_placeholder)
                            .into(Header);

                } catch (JSONException noData) {
                    // Any missing or mistyped element, including an empty outer array, closes the
                    // screen.
                    finish();
                }
            }
        });
    }

    /**
     * All four buttons share this activity as listener; onClick tells them apart by view id.
     */
    private void registerButtonClickCallback() {
        Button ButtonShare = findViewById(R.id.ShareButton);
        Button ButtonAddToCal = findViewById(R.id.AddToCalendarButton);
        Button ButtonCalculateRoute = findViewById(R.id.CalculateRouteButton);
        Button ButtonShop = findViewById(R.id.ShopButton);

        ButtonShare.setOnClickListener(this);
        ButtonAddToCal.setOnClickListener(this);
        ButtonCalculateRoute.setOnClickListener(this);
        ButtonShop.setOnClickListener(this);
    }

    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.ShareButton:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Shares fixed text, not the event's data.
                intent.putExtra(Intent.EXTRA_TEXT, "http://www.festverein.example");
                intent.setType("text/plain");
                startActivity(intent);
                break;

            case R.id.AddToCalendarButton:
                // create a date format, must match the event date param
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy-HH:mm");

                Date myDate = null;
                try {
                    // create a dateobject from the event date param
                    myDate = sdf.parse(itemDate + "-" + itemTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The parse fails when onSuccess has not run yet, because the text is then
                // "null-null". With data, a date in "dd.MM.yyyy" form and "19:30" join to
                // "dd.MM.yyyy-19:30", which the pattern accepts.
                if (myDate == null) {
                    break;
                }

                // create a calendar entry
                Intent cal = new Intent(Intent.ACTION_EDIT);
                // ACTION_EDIT with the event item type opens the calendar's new-event editor,
                // prefilled from the extras.
                cal.setType("vnd.android.cursor.item/event");

                // assign some calendar options
                cal.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myDate.getTime() );
                // The event lasts one hour.
                cal.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, myDate.getTime() + DateUtils.HOUR_IN_MILLIS );
                // Example: title "Konzert" and time "19:30" give "Konzert, 19:30".
                cal.putExtra(CalendarContract.Events.TITLE, itemTitle + ", " + itemTime);

                // show the calendar view
                startActivity(cal);
                break;

            case R.id.CalculateRouteButton:
                // itemAddress is already URL-encoded, so it is appended as it stands. With q, the
                // 0,0 point makes Maps search for the address. setPackage limits the intent to
                // Google Maps.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + itemAddress);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
                break;

            case R.id.ShopButton:
                // An empty or null shop URL falls back to the event's page, built from the site
                // URL and itemID.
                if (!TextUtils.isEmpty(shopURL)) {
                    Uri webpage = Uri.parse(shopURL);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webIntent);
                }
                else
                {
                    Uri webpage = Uri.parse(Globals.getSiteURL() + "veranstaltungen/" + itemID);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webIntent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every menu item, the up arrow included, closes the screen and is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return(true);
    }
}
