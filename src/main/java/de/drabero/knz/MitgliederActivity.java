/*
 * Shows a searchable list of members loaded from the web API, narrowed by tag selections held in
 * the shared Globals object. onCreate clears those selections and loads the list; getData sends
 * the filters and search text, and each accepted reply replaces DataArray, is turned into
 * ListItems by populateList, and gets a new adapter and click listener. Every edit of the search
 * field starts another request, and replies for an outdated search text are dropped. When Globals
 * reports edited filters on resume, the selections are copied back and the list reloads. An
 * ActivityLock timer is stopped on start and resume and started on pause.
 */
package de.drabero.knz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MitgliederActivity extends AppCompatActivity {
    private Globals g = Globals.getInstance();

    /**
     * Static, so it is shared by every instance of this screen; holds the last accepted reply,
     * whose rows populateList reads by position.
     */
    public static JSONArray DataArray;
    private EditText SearchField;
    /**
     * Null until the first text change, so the first requests send no search text; getData's reply
     * handler compares it against the text a request was sent with.
     */
    public String Searchstring;
    private Button buttonClear;

    /**
     * Handed straight to ListAdapter as its backing list, so clearing and refilling it changes
     * what the current adapter shows.
     */
    public List<MitgliederItems> ListItems = new ArrayList<>();

    /**
     * Start empty, so the first load is unfiltered; onResume may replace them with whatever lists
     * Globals holds.
     */
    private ArrayList<String> BranchenSelected = new ArrayList<>();
    private ArrayList<String> GruppenSelected = new ArrayList<>();
    private ArrayList<String> FunktionenSelected = new ArrayList<>();
    private ArrayList<String> DienstgradeSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitglieder);
        getSupportActionBar().setTitle("Mitglieder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // reset indices
        g.setMitgliederGruppenSelectedIndex(null);
        g.setMitgliederFunktionenSelectedIndex(null);
        g.setMitgliederDienstgradeSelectedIndex(null);
        g.setMitgliederBranchenSelectedIndex(null);

        // reset selections
        g.setMitgliederGruppenSelected(null);
        g.setMitgliederFunktionenSelected(null);
        g.setMitgliederDienstgradeSelected(null);
        g.setMitgliederBranchenSelected(null);

        // reset edited
        g.setMitgliederFilterEdited(false);

        //find views
        SearchField = findViewById(R.id.SearchField);
        buttonClear = findViewById(R.id.buttonClear);

        //initiate
        getData();
        registerSearchFieldTextWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();

        // check if filter has been edited
        if (g.getMitgliederFilterEdited() != null) {
            if (g.getMitgliederFilterEdited()) {
                // selected tags
                GruppenSelected = g.getMitgliederGruppenSelected();
                FunktionenSelected = g.getMitgliederFunktionenSelected();
                DienstgradeSelected = g.getMitgliederDienstgradeSelected();
                BranchenSelected = g.getMitgliederBranchenSelected();
                // handled: a later return to this screen does not load again
                g.setMitgliederFilterEdited(false);

                //initiate
                getData();
                registerSearchFieldTextWatch();
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The lock timer runs while this screen is in the background and is stopped again in
        // onResume, also after a pause that did not hide it.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();

        // Globals keeps a reference to this screen as the last one paused.
        g.setLastActivity(this);
    }

    @Override
    protected void onStart(){
        super.onStart();

        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        // option menu
        getMenuInflater().inflate(R.menu.mitglieder_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Builds the query from the four filter lists, the search text, the API key and the session.
     * The search text is copied into a final local so the reply can be matched to its request:
     * typing "Ma" and then "Max" sends two requests, and if the "Ma" reply arrives after
     * Searchstring became "Max" it is discarded. Only replies that parse as a JSON array are
     * handled; any other reply leaves the list unchanged.
     */
    private void getData() {
        // set the data params
        RequestParams params = new RequestParams();
        params.put("type", "members");
        params.put("api_key",  g.getAPIKey());
        params.put("filter_gruppe", GruppenSelected);
        params.put("filter_funktion", FunktionenSelected);
        params.put("filter_dienstgrad", DienstgradeSelected);
        params.put("filter_branche", BranchenSelected);
        params.put("search", Searchstring);
        params.put("session", g.getSession());
        final String search = Searchstring;

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An answer for an earlier search text that comes after a newer one is dropped.
                if (!TextUtils.equals(search, Searchstring)) return;
                // Cleared before the rebuild so rows from an earlier reply are not kept.
                ListItems.clear();
                DataArray = response;
                populateList();
                populateListView();
                registerClickCallback();
            }
        });
    }


    /**
     * Expects each element of DataArray to be a JSON array with at least seven entries, reading
     * positions 0, 2, 3, 5 and 6; a row that is not an array or is shorter throws JSONException,
     * is logged and skipped.
     */
    private void populateList() {
        for (int i = 0; i < DataArray.length(); i++) {
            try {
                // Checks element 0 on every pass, not element i. A reply of ["nothing found"]
                // gives one placeholder item, and the following getJSONArray(0) then fails on the
                // string and is only logged.
                if (DataArray.getString(0).equals("nothing found")) {
                    ListItems.add(new MitgliederItems(DataArray.getString(0), "", "", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray item;

            try {
                item = DataArray.getJSONArray(i);

                // Entry 6 is turned from JSON text into a readable list: ["A","B"] becomes A, B.
                // Quotes, brackets and commas inside group names are changed the same way.
                String groups = (item.get(6).toString());
                groups = groups.replace("\"", "");
                groups = groups.replace("[", "");
                groups = groups.replace("]", "");
                groups = groups.replace(",", ", ");

                // Passes entry 0, entries 2 and 3 joined by a space, the group text and entry 5 to
                // MitgliederItems.
                ListItems.add(new MitgliederItems(item.get(0).toString(), item.get(2).toString() + " " + item.get(3).toString(), groups, item.get(5).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void populateListView() {
        //Bild und Text
        ArrayAdapter<MitgliederItems> adapter = new ListAdapter();
        ListView list = findViewById(R.id.MitgliederlistView);
        list.setAdapter(adapter);
    }


    private void registerSearchFieldTextWatch() {

        // Clearing the text fires afterTextChanged, which sets Searchstring to "" and calls
        // getData; the call here sends a second request with the same empty text, and both replies
        // pass the match check.
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchField.setText("");
                buttonClear.setVisibility(View.INVISIBLE);
                getData();
            }
        });

        // show the clear button only when there is text
        if (SearchField.getText().length() > 0) {
            buttonClear.setVisibility(View.VISIBLE);
        } else {
            buttonClear.setVisibility(View.INVISIBLE);
        }

        SearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Kept in the field so the next getData sends it and can check replies against it.
                Searchstring = editable.toString();

                if (SearchField.getText().length() > 0) {
                    buttonClear.setVisibility(View.VISIBLE);
                } else {
                    buttonClear.setVisibility(View.INVISIBLE);
                }

                getData();
            }
        });

        SearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search key is handled: it hides the keyboard and consumes the action.
                // No request is sent here, because the text watcher already loaded the list for
                // the current text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }


    private class ListAdapter extends ArrayAdapter<MitgliederItems> {
        public ListAdapter() {
            super(MitgliederActivity.this, R.layout.mitglieder_item, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Make sure that there is a view to work with (may be null)
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.mitglieder_item, parent, false);
            }

            //Find item to work with
            MitgliederItems currentItem = ListItems.get(position);

            // The marker text in the ID position selects the placeholder layout with a fixed
            // message instead of a member row.
            if (currentItem.getID().equals("nothing found")) {
                itemView = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);

                itemView.setOnClickListener(null);

                //Title
                TextView titleText = itemView.findViewById(R.id.textViewTitle);
                titleText.setText("Es konnten leider keine Ergebnisse gefunden werden.");
            } else {
                // A fresh layout is inflated every time, so the convertView found above is not
                // reused in either branch.
                itemView = getLayoutInflater().inflate(R.layout.mitglieder_item, parent, false);

                //Title
                TextView titleText = itemView.findViewById(R.id.textViewTitle);
                titleText.setText(currentItem.getFullName());

                //Group
                TextView groupText = itemView.findViewById(R.id.textViewFullDate);
                groupText.setText(currentItem.getGroup());

                //Image
                ImageView imageView = itemView.findViewById(R.id.imageViewProfile);
                // The image file name from entry 5 of the row is appended to the base URL and a
                // fixed folder; the placeholder image shows while loading and when the load fails.
                Picasso.with(getApplicationContext())
                        .load(g.getBaseURL() + "cdn/mitglieder/" + currentItem.getImageURL())
                        .placeholder(R.mipmap.profile_placeholder)
                        .error(R.mipmap.profile_placeholder)
                        .into(imageView);
            }
            return itemView;
        }
    }


    private void registerClickCallback() {
        ListView list = findViewById(R.id.MitgliederlistView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes ListItems, the same list the adapter shows.
                MitgliederItems clickedItem = ListItems.get(position);

                Intent intent = new Intent(MitgliederActivity.this, MitgliedActivity.class);

                // MitgliedActivity receives the member's ID from entry 0 of the reply under the
                // "item_id" key.
                intent.putExtra("item_id", clickedItem.getID());
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;

        // Both menu entries open their screen and then pass the item to the superclass.
        switch (item.getItemId()) {
            case R.id.mitglieder_geburtstage:
                intent = new Intent(this, MitgliederGeburtstagActivity.class);
                startActivity(intent);
                break;
            case R.id.mitglieder_filter:
                intent = new Intent(this, MitgliederFilterActivity.class);
                startActivity(intent);
                break;
            // Any other item, including the up button enabled in onCreate, closes this screen.
            default:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
