/*
 * Shows members whose birthdays fall in a day-and-month range picked by the user, and opens a
 * member's detail screen on tap. onCreate sends a first request before either bound is set. Each
 * pick in one of the two date dialogs stores a dd.MM bound and sends a new request with both
 * bounds, the session and the API key. Every successful JSON answer replaces the static DataArray,
 * clears and refills ListItems, builds a fresh adapter over that list and registers the item click
 * listener again. An answer whose first element is the string "nothing found" becomes a single
 * placeholder row.
 */
package de.drabero.knz;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MitgliederGeburtstagActivity extends AppCompatActivity {
    /**
     * Last answer from the birthdays request. It is static, so every instance of this activity
     * shares it, and each successful response overwrites it.
     */
    public static JSONArray DataArray;
    /**
     * Range bounds in dd.MM form, for example "05.03", written only by the date pickers. Each
     * stays null until its field is picked, and neither ever holds a year.
     */
    public String DateStartString, DateEndString;

    private Globals g = Globals.getInstance();
    /**
     * Backs the adapter and serves the click lookup, so a list position is also an index here. It
     * is cleared only when an answer arrives.
     */
    private List<MitgliederGeburtstagItems> ListItems = new ArrayList<MitgliederGeburtstagItems>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitglieder_geburtstag);
        getSupportActionBar().setTitle("Mitglieder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both range fields are still null at this point, so the first request carries no bounds
        // the user chose.
        getData();
        registerDateFieldClickCallback();
    }

    //Start the activity lock timer when leaving
    @Override
    protected void onPause() {
        super.onPause();
        // The lock timer runs while the activity is away and is stopped again in onResume.
        ActivityLock.getInstance(this, this.getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        ActivityLock.getInstance(this, this.getApplicationContext()).stopTimer();
    }

    //Build item list
    private void getData(){
        //JSON Request
        RequestParams params = new RequestParams();
        params.put("type" ,"birthdays");
        params.put("api_key" , g.getAPIKey());
        params.put("range_from" , DateStartString);
        params.put("range_to" , DateEndString);
        params.put("session",g.getSession());
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(g.getAPIURL(), params ,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                DataArray = response;
                //Clear previous list elements, once the answer is there
                ListItems.clear();
                populateList();
                populateListView();
                // The listener is set again on each answer, but setOnItemClickListener replaces
                // the old one, so a tap still fires once.
                registerClickCallback();
            }
        });
    }

    //JSON to list
    private void populateList(){
        // Runs once per top-level element of the answer. Each pass can add at most one row from
        // each of the two try blocks.
        for(int i=0; i<DataArray.length();i++) {
            try {
                // The answer marks an empty result with "nothing found" as its first element. That
                // adds a row whose ID carries the marker, which getView recognises. For the answer
                // ["nothing found"] the loop runs once and adds this row. The getJSONArray call
                // below then throws and is caught, so no second row appears.
                if (DataArray.getString(0).equals("nothing found")) {
                    ListItems.add(new MitgliederGeburtstagItems(DataArray.getString(0)  ,"", "", "" , "" ,""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A member row is an array read by position: 0 is the ID, 1 and 2 are the name
                // parts joined by a space, 4 is the image file name, 5 is the group list, and 6
                // and 7 are the two birthday texts. A row that is not an array, or has fewer than
                // eight entries, throws and is skipped.
                JSONArray Item = DataArray.getJSONArray(i);
                // Turns the group array's JSON text into a readable list: ["A","B"] becomes [A,B],
                // then A,B, then "A, B". A quote, bracket or comma inside a group name is changed
                // the same way.
                String Groups = Item.get(5).toString().replace("\"", "").replace("[", "").replace("]", "").replace(",", ", ");
                ListItems.add(new MitgliederGeburtstagItems(Item.get(0).toString(), Item.get(1).toString() + " " + Item.get(2).toString(), Groups, Item.get(4).toString(), Item.get(6).toString(), Item.get(7).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //List to listview
    private void populateListView(){
        // A new adapter is built on every answer, always over the same ListItems list.
        ArrayAdapter<MitgliederGeburtstagItems> adapter = new ListAdapter() ;
        ListView MitgliederGeburtstaglistView = findViewById(R.id.MitgliederGeburtstaglistView);
        MitgliederGeburtstaglistView.setAdapter(adapter);
    }

    //Click Callback on datepicker field
    private void registerDateFieldClickCallback() {
        final EditText DateFieldStart = findViewById(R.id.DateFieldStart);
        final EditText DateFieldEnd = findViewById(R.id.DateFieldEnd);

        DateFieldStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The dialog opens on today's date. The year the user picks is dropped in
                // onDateSet.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(MitgliederGeburtstagActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String dm,mm;
                                // DatePicker counts months from 0, so January arrives as 0 and is
                                // shifted to 1 here.
                                monthOfYear ++;
                                dm = String.valueOf(dayOfMonth);
                                mm = String.valueOf(monthOfYear);
                                // Pads both parts to two digits. Day 5 of month 3 gives "05.03",
                                // while day 12 of month 11 gives "12.11" unchanged.
                                if ( dayOfMonth < 10 ) {
                                    dm = "0" + String.valueOf(dayOfMonth);
                                }
                                if ( monthOfYear < 10 ) {
                                    mm = "0" + String.valueOf(monthOfYear);
                                }
                                DateFieldStart.setText(  dm + "." + mm);
                                DateStartString = dm + "." + mm;
                                // Reloads with the new start and whatever end bound is already
                                // set, which may still be null.
                                getData();
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }

        });
        DateFieldEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(MitgliederGeburtstagActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String dm,mm;
                                // Same zero-based month shift and padding as the start picker, so
                                // March 9 gives "09.03".
                                monthOfYear ++;
                                dm = String.valueOf(dayOfMonth);
                                mm = String.valueOf(monthOfYear);
                                if ( dayOfMonth < 10 ) {
                                    dm = "0" + String.valueOf(dayOfMonth);
                                }
                                if ( monthOfYear < 10 ) {
                                    mm = "0" + String.valueOf(monthOfYear);
                                }
                                DateFieldEnd.setText(  dm + "." + mm);
                                DateEndString = dm + "." + mm;
                                // Reloads with the new end and the current start bound.
                                getData();
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }

        });
    }

    //ItemList Click Callback
    private void registerClickCallback() {
        ListView MitgliederGeburtstaglist = findViewById(R.id.MitgliederGeburtstaglistView);

        MitgliederGeburtstaglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The position indexes ListItems directly, which matches because the adapter shows
                // that list in order.
                MitgliederGeburtstagItems clickedItem = ListItems.get(position);
                Intent intent = new Intent(MitgliederGeburtstagActivity.this ,MitgliedActivity.class);
                // The detail screen gets the member ID as the item_id extra.
                intent.putExtra("item_id" , clickedItem.getID());
                startActivity(intent);
            }
        });

    }

    //Item Adapter
    private class ListAdapter extends ArrayAdapter<MitgliederGeburtstagItems> {
        public ListAdapter() {
            // The adapter is handed ListItems itself, so clearing and refilling that list changes
            // what the adapter holds.
            super (MitgliederGeburtstagActivity.this, R.layout.mitglieder_geburtstag_item, ListItems);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)  {
            //Make sure we have a view to work with (convertview not null)
            View itemView = convertView;
            // A new row is inflated only when the list offers no recycled one.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.mitglieder_geburtstag_item,parent,false);
            }
            //List item to work with
            MitgliederGeburtstagItems currentItem = ListItems.get(position);
            //Fill empty listview placeholder if no results
            if (currentItem.getID().equals("nothing found")){
                // The placeholder always gets a freshly inflated layout of its own instead of the
                // recycled or regular row view.
                itemView = getLayoutInflater().inflate(R.layout.item_empty_placeholder,parent,false);

                // Setting a click listener, even a null one, marks the view clickable. The
                // placeholder then takes taps itself, and the list's item click never starts the
                // detail screen for it.
                itemView.setOnClickListener(null);

                TextView emptyText = itemView.findViewById(R.id.textViewTitle);
                emptyText.setText("Es konnten leider keine Ergebnisse gefunden werden.");
            }else{
                //Fill view
                TextView Fullname = itemView.findViewById(R.id.textViewTitle);
                TextView Groups = itemView.findViewById(R.id.textViewFullDate);
                ImageView Thumbnail = itemView.findViewById(R.id.imageViewProfile);
                TextView birthdayText = itemView.findViewById(R.id.textViewBirthday);
                TextView birthdayDateText = itemView.findViewById(R.id.textViewBirthdayAge);


                Fullname.setText(currentItem.getFullName());
                Groups.setText(currentItem.getGroup());
                birthdayText.setText( currentItem.getBirthday() );
                birthdayDateText.setText(currentItem.getBirthdayDate() );
                //Set thumbnail
                Picasso.with(getApplicationContext()).
                        load(g.getBaseURL() + "cdn/mitglieder/" + currentItem.getImageURL()).
                        placeholder(R.mipmap.profile_placeholder). error(R.mipmap.profile_placeholder).
                        into(Thumbnail);
            }
            return itemView;
        }
    }

    //Back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, closes this screen and
        // returns to the one below.
        finish();
        return true;
    }
}
