/*
 * Shows one calendar event fetched from the API using the "item_id" extra and lets the user answer
 * it: confirm or withdraw attendance, cancel or withdraw the cancellation, add the event to the
 * device calendar, or open its address in Maps. getData fills the views and the status fields from
 * a positional JSON array, and onClick reads those fields to choose which request to send, so it
 * relies on a completed getData response. Each action request compares the whole response text
 * with a fixed success string, reruns getData on a match to refresh the buttons, and finishes the
 * activity on any other text.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TerminActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Event details kept from the last getData response for the calendar and route buttons;
     * itemAddress is URL-encoded and itemTime is reformatted to HH:mm.
     */
    private String itemID,itemTitle,itemAddress,itemDate,itemTime;
    /**
     * Server values kept as strings, where "1" means set; confirmationType selects which companion
     * dialog onClick shows.
     */
    private String confirmationStatus,cancellationStatus,confirmationConfirmable,confirmationType,confirmationStatusCompanions, confirmationDeadline, confirmationCompanions;
    /**
     * Companion count sent by EventConfirm, always one of "0" to "6"; the dialogs set it just
     * before calling EventConfirm, while the "single" type sends whatever value it already holds.
     */
    private String confirmationSelectedCompanions="0";
    /**
     * Shared singleton that supplies the API URL, key, session and user id for every request.
     */
    private Globals g = Globals.getInstance();

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_termin);

         // Enable Toolbar Back Button
         getSupportActionBar().setTitle("Termine");
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

         // Get ID from Intent
         Intent intent = getIntent();
         // Event id, sent as "item" by getData and as "event" by the four action requests.
         itemID = intent.getStringExtra("item_id");

         getData();
         // Listeners are attached right away, before the asynchronous getData response has filled
         // the status fields that onClick reads.
         registerButtonClickCallback();
     }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock timer runs while this activity is in the background and is stopped again in
        // onResume.
        ActivityLock.getInstance(this,this.getApplicationContext()).startTimer();
        // Write last Activity to Global
        g.setLastActivity(this);
    }

    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this,this.getApplicationContext()).stopTimer();
    }

     /**
      * Loads the event and redraws the screen; it runs at start and after each successful action,
      * so the button labels follow the server state.
      */
     private void getData()    {
         RequestParams params = new RequestParams();

         params.put("type", "calendar");
         params.put("item",itemID);
         params.put("api_key",g.getAPIKey());
         params.put("session",g.getSession());

         AsyncHttpClient client = new AsyncHttpClient();
         // Only the JSONArray success callback is overridden; other outcomes fall to the handler's
         // library defaults.
         client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
             @Override
             public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                 try {
                     // Fields are read by position from the first inner array: 1 title, 2
                     // description, 3 address, 4 date, 5 time, 8 confirmation object, 9
                     // cancellation object.
                     JSONArray timeline = response.getJSONArray(0);

                     TextView textViewTitle = findViewById(R.id.textViewTitle);
                     TextView textViewDescription = findViewById(R.id.textViewDescription);
                     TextView textViewAdresse = findViewById(R.id.textViewAdresse);
                     TextView textViewDate = findViewById(R.id.textViewDate);
                     TextView textViewFullDate = findViewById(R.id.textViewFullDate);
                     Button EventConfirmButton = findViewById(R.id.EventConfirmButton);
                     Button EventCancelButton = findViewById(R.id.EventCancelButton);

                     textViewTitle.setText(timeline.get(1).toString());
                     textViewDescription.setText(timeline.get(2).toString());
                     textViewAdresse.setText(timeline.get(3).toString());
                     // Keeps the first five characters, so a date in dd.MM.yyyy form is shown as
                     // dd.MM.
                     textViewDate.setText(timeline.get(4).toString().substring(0, 5));
                     textViewFullDate.setText(timeline.get(4).toString()+" "+timeline.get(5).toString());

                     itemTitle=timeline.get(1).toString();
                     itemDate = timeline.get(4).toString();
                     itemTime = timeline.get(5).toString();
                     // Turns a value such as "18.30 Uhr" into "18:30", matching the HH:mm part of
                     // the calendar parse in onClick.
                     itemTime = itemTime.replace(" Uhr","");
                     itemTime = itemTime.replace(".",":");

                     // A missing index or key throws JSONException, which the outer catch handles
                     // by finishing the activity.
                     confirmationConfirmable = timeline.getJSONObject(8).getString("confirmable");
                     confirmationType = timeline.getJSONObject(8).getString("type");
                     confirmationStatus = timeline.getJSONObject(8).getString("confirmation_status");
                     confirmationStatusCompanions = timeline.getJSONObject(8).getString("confirmation_status_companions");
                     cancellationStatus = timeline.getJSONObject(9).getString("cancellation_status");

                     // Setze Buttons entsprechend den Werten
                     if (confirmationConfirmable.equals("1")) {
                         // Confirmable events show both buttons, and each label and colour shows
                         // what a tap will do, red for withdrawing a confirmation and for
                         // cancelling.
                         EventConfirmButton.setVisibility(View.VISIBLE);
                         EventCancelButton.setVisibility(View.VISIBLE);
                         // A set confirmation turns the button into a withdraw action, matching
                         // the branch onClick takes for status "1".
                         if (confirmationStatus.equals("1")) {
                             EventConfirmButton.setText("Zusage widerrufen");
                             EventConfirmButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                         }
                         else {
                             EventConfirmButton.setText("Zusagen");
                             EventConfirmButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_black));
                         }

                         // The cancel button mirrors the confirm button: a set cancellation offers
                         // to withdraw it, in black.
                         if (cancellationStatus.equals("1")){
                             EventCancelButton.setText("Absagen widerrufen");
                             EventCancelButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_black));

                         }
                         else{
                             EventCancelButton.setText("Absagen");
                             EventCancelButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_red));
                         }
                     }
                     else{
                         // Non-confirmable events hide both buttons, so the answer branches of
                         // onClick cannot be reached from the screen.
                         EventConfirmButton.setText("Zusagen");
                         EventConfirmButton.setVisibility(View.GONE);
                         EventCancelButton.setText("Absagen");
                         EventCancelButton.setVisibility(View.GONE);


                     }


                     try {
                         // Both branches encode with UTF-8; below API 24 the charset name is
                         // passed as a literal. Spaces become '+' and other special characters
                         // become percent escapes, which makes the address usable as a geo URI
                         // query.
                         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                             itemAddress = URLEncoder.encode(timeline.get(3).toString(), "UTF-8");
                         } else {
                             itemAddress = URLEncoder.encode(timeline.get(3).toString(), StandardCharsets.UTF_8.toString());
                         }
                     }
                     catch (UnsupportedEncodingException e){
                         // If encoding fails, itemAddress keeps whatever value it held before.
                         e.printStackTrace();
                     }
                 } catch (JSONException e) {
                     // Incomplete or malformed event data closes the screen instead of showing
                     // partial values.
                     finish();
                 }

             }
         });
     }

    /**
     * Sends a confirmation with the selected companion count. Success is recognised only by the
     * exact response text ["confirmed successfuly"], spelling included, and any other text
     * finishes the activity.
     */
    private void EventConfirm()    {
        RequestParams params = new RequestParams();

        params.put("type", "calendar_confirm");
        params.put("event",itemID);
        params.put("user", g.getUserID());
        params.put("companions", confirmationSelectedCompanions);
        params.put("api_key",g.getAPIKey());
        params.put("session",g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                if (response.toString().equals("[\"confirmed successfuly\"]")){
                    getData();
                }
                else{
                    finish();
                }

            }
        });
    }

    /**
     * Withdraws the confirmation; on success the status is set to "0" at once, before the
     * refreshing getData response arrives.
     */
    private void EventRevoke()    {
        RequestParams params = new RequestParams();

        params.put("type", "calendar_revoke");
        params.put("event",itemID);
        params.put("user", g.getUserID());
        params.put("api_key",g.getAPIKey());
        params.put("session",g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                if (response.toString().equals("[\"revoked successfuly\"]")){
                    confirmationStatus="0";
                    getData();
                }
                else{
                    finish();
                }

            }
        });
    }

    /**
     * Registers a cancellation, using the same exact-text check as the other actions, here
     * "cancelled successfuly".
     */
    private void EventCancel()    {
        RequestParams params = new RequestParams();

        params.put("type", "calendar_cancel");
        params.put("event",itemID);
        params.put("user", g.getUserID());
        params.put("api_key",g.getAPIKey());
        params.put("session",g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                if (response.toString().equals("[\"cancelled successfuly\"]")){
                    getData();
                }
                else{
                    finish();
                }

            }
        });
    }


    /**
     * Withdraws a cancellation. Its success text is the same as the one EventRevoke checks, so the
     * two replies are told apart only by which request was sent.
     */
    private void EventCancelRevoke()    {
        RequestParams params = new RequestParams();

        params.put("type", "calendar_cancel_revoke");
        params.put("event",itemID);
        params.put("user", g.getUserID());
        params.put("api_key",g.getAPIKey());
        params.put("session",g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                if (response.toString().equals("[\"revoked successfuly\"]")){
                    getData();
                }
                else{
                    finish();
                }

            }
        });
    }


    /**
     * Every menu item, not only the home arrow, finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; close the activity
        finish();
        return true;
    }

    /**
     * Routes all four buttons to onClick, which tells them apart by view id.
     */
    private void registerButtonClickCallback(){

        Button AddToCalendarButton = findViewById(R.id.AddToCalendarButton);
        Button CalculateRouteButton = findViewById(R.id.CalculateRouteButton);
        Button EventConfirmButton = findViewById(R.id.EventConfirmButton);
        Button EventCancelButton = findViewById(R.id.EventCancelButton);

        AddToCalendarButton.setOnClickListener(this);
        CalculateRouteButton.setOnClickListener(this);
        EventConfirmButton.setOnClickListener(this);
        EventCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Each answer button toggles: the status field from the last getData response decides
        // whether to send the answer or withdraw it.
        switch(v.getId()) {
            case R.id.EventCancelButton:
                if (cancellationStatus.equals("1")){
                    EventCancelRevoke();
                }
                else{
                    EventCancel();
                }
                break;
            case R.id.EventConfirmButton:
                if (confirmationStatus.equals("1")){
                    EventRevoke();
                }
                else {
                    // Confirmation types: "single" sends at once, "single_companion" asks yes or
                    // no for one companion, and "multiple_companion" offers 0 to 6 companions. Any
                    // other type sends nothing.
                    if (confirmationType.equals("single")) {
                        EventConfirm();
                    }
                    else if (confirmationType.equals("single_companion")){
                        // The two dialog buttons set "1" and "0" companions, and both then send
                        // the confirmation.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Teilnahme");
                        alert.setMessage("Möchtest du an diesem Termin mit Begleitung teilnehmen?");
                        alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                confirmationSelectedCompanions="1";
                            EventConfirm();
                            }
                        });
                        alert.setNegativeButton("Ohne Begleitung", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                confirmationSelectedCompanions="0";
                                EventConfirm();
                            }
                        });

                        AlertDialog dialog = alert.create();
                        dialog.show();

                    }
                    else if (confirmationType.equals("multiple_companion")){

                        // The labels double as the values sent: index 0 is mapped to "0", and the
                        // others are sent as their own text, so picking "3" sends companions=3.
                        List<String> items = new ArrayList<String>();
                        items.add("Ohne Begleitung");
                        items.add("1");
                        items.add("2");
                        items.add("3");
                        items.add("4");
                        items.add("5");
                        items.add("6");

                        // Index 0 is preselected. The selection callback sets the count and sends
                        // the request, while the button callbacks only print the current value.
                        new MaterialDialog.Builder(this)
                                .title("Teilnahme")
                                .content("Wähle bitte die Anzahl an Begleitungen mit der du an diesem Termin teilnehmen möchtest.")
                                .items(items)
                                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        if (text.equals("Ohne Begleitung")){
                                            text="0";
                                        }

                                        confirmationSelectedCompanions=text.toString();
                                        EventConfirm();

                                        System.out.println("#### "+confirmationSelectedCompanions);
                                        return true;
                                    }
                                })
                                .positiveText("Ok")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        System.out.println("##### Positive "+confirmationSelectedCompanions);
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        System.out.println("##### Negative "+confirmationSelectedCompanions);
                                    }}
                                )
                                .negativeText("Abbrechen")
                                .show();

                    }
                }
               
                break;
            case R.id.AddToCalendarButton:

                // Joins date and time into the dd.MM.yyyy-HH:mm pattern; if either value is
                // missing or in another format, parsing fails and the button does nothing.
                Date dateItem=null;
                try {
                    dateItem = new SimpleDateFormat("dd.MM.yyyy-HH:mm").parse(itemDate+"-"+itemTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (dateItem == null) {
                    break;
                }

                // ACTION_EDIT with the event item type opens a calendar editor prefilled with
                // start, end and a title such as "Title, 18:30".
                Intent intentCalendar = new Intent(Intent.ACTION_EDIT);
                intentCalendar.setType("vnd.android.cursor.item/event");
                intentCalendar.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,dateItem.getTime());
                // The calendar entry lasts one hour.
                intentCalendar.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateItem.getTime()+DateUtils.HOUR_IN_MILLIS);
                intentCalendar.putExtra(CalendarContract.Events.TITLE, itemTitle+", "+itemTime);
                startActivity(intentCalendar);

                break;
            case R.id.CalculateRouteButton:
                // A geo URI with 0,0 and a q parameter searches for the encoded address, and
                // setPackage limits the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q="+itemAddress);
                Intent intentMaps = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intentMaps.setPackage("com.google.android.apps.maps");
                startActivity(intentMaps);
                break;
        }
    }
}
