/*
 * Lists all events and opens VeranstaltungActivity for the one tapped. getData fetches the events,
 * from the session API when a session is set and from the public one otherwise. On success it
 * stores the answer in the static DataArray, refills ListItems through populateList and attaches a
 * new ListAdapter. ListItems is shared by the adapter and the click listener, so a list position
 * names the same event in both. Pull-to-refresh repeats getData.
 */
package de.drabero.knz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class VeranstaltungenActivity extends AppCompatActivity {
    private Globals g = Globals.getInstance();

    private List<VeranstaltungenItems> ListItems = new ArrayList<>();
    private SwipeRefreshLayout swipeContainer;

    /**
     * Static, so it holds the last answer for every instance; populateList reads it.
     */
    public static JSONArray DataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veranstaltungen);

        getSupportActionBar().setTitle("Veranstaltungen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getData runs before swipeContainer is looked up. This works because the answer is
        // delivered through the main thread after onCreate has returned, so the field is set by
        // then.
        getData();
        registerClickCallback();

        // Lookup the swipe container view
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        // Customize the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void getData() {
        RequestParams params = new RequestParams();
        // No item is sent, unlike in VeranstaltungActivity.
        params.put("type", "events");

        String nURL = g.getPublicAPIURL();

        // With a non-empty session, the key and session go to getAPIURL. Otherwise the public URL
        // gets only the type.
        if (!TextUtils.isEmpty(g.getSession())) {
            params.put("api_key", g.getAPIKey());
            params.put("session", g.getSession());

            nURL = g.getAPIURL();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(nURL, params, new JsonHttpResponseHandler(){
            public void onSuccess(int i, Header[] headers, JSONArray response)
            {
                DataArray = response;
                // Cleared when the answer is there, because populateList only appends.
                ListItems.clear();
                populateList();
                populateListView();
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFinish() {
                // Also stops the spinner when the request failed or its answer was no list.
                swipeContainer.setRefreshing(false);
            }

        });
    }

    /**
     * Builds one entry per element of DataArray and appends without clearing. An answer of
     * ["nothing found"] gives exactly one placeholder entry. At i = 0 the check adds it, then
     * getJSONArray(0) fails on the string and that step is skipped. The check reads element 0 on
     * every pass, whatever i is.
     */
    private void populateList() {

        for (int i = 0; i < DataArray.length(); i++) {

            try {
                if (DataArray.getString(0).equals("nothing found"))
                {
                    ListItems.add(new VeranstaltungenItems(DataArray.getString(0), "", "", "", "", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                JSONArray Event = DataArray.getJSONArray(i);
                // Passes element 0, element 1, element 8, the first five characters of 4, elements
                // 4 and 5 joined by a space, and element 2. So "dd.MM.yyyy" and "19:30" give
                // "dd.MM" and "dd.MM.yyyy 19:30".
                ListItems.add(new VeranstaltungenItems(Event.get(0).toString(), Event.get(1).toString(), Event.get(8).toString(), Event.get(4).toString().substring(0, 5), Event.get(4).toString() + " " + Event.get(5).toString(), Event.get(2).toString()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView()
    {
        // A new adapter over ListItems is set on each load instead of notifying the old one.
        ListAdapter adapter = new ListAdapter();
        ListView listView = findViewById(R.id.VeranstaltungenlistView);
        listView.setAdapter(adapter);
    }

    private class ListAdapter extends ArrayAdapter<VeranstaltungenItems> {
        public ListAdapter(){
            super(VeranstaltungenActivity.this, R.layout.veranstaltungen_item, ListItems);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            // The recycled view is reused for event rows; the placeholder row always inflates its
            // own layout.
            if(view == null){
                view = getLayoutInflater().inflate(R.layout.veranstaltungen_item, parent, false);
            }

            VeranstaltungenItems currentItem = ListItems.get(position);

            // Only the entry made for a "nothing found" answer carries this id.
            if (currentItem.getID().equals("nothing found"))
            {
                view = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);
                // A listener, even null, makes the row clickable. The row takes the tap, so the
                // item click listener does not open the placeholder.
                view.setOnClickListener(null);
                TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                TextViewTitle.setText("Derzeit sind keine Veranstaltungen vorhanden.");

            }
            else {
                TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                ImageView Header = view.findViewById(R.id.imageViewHeader);
                TextView TextViewDate = view.findViewById(R.id.textViewDate);
                TextView TextViewFullDate = view.findViewById(R.id.textViewFullDate);
                TextView TextViewDescription = view.findViewById(R.id.textViewDescription);

                TextViewTitle.setText(currentItem.getTitle());
                TextViewDate.setText(currentItem.getDate());
                TextViewFullDate.setText(currentItem.getFullDate());
                TextViewDescription.setText(currentItem.getDescription());
                // The image file name is resolved under cdn/veranstaltungen/ on the base URL. The
                // placeholder shows while loading and on error.
                Picasso.with(getApplicationContext())
                        .load(g.getBaseURL() + "cdn/veranstaltungen/" + currentItem.getImageURL())
                        .placeholder(R.mipmap.image_placeholder)
                        .error(R.mipmap.image_placeholder)
                        .into(Header);
            }

            return view;
        }
    }

    private void registerClickCallback() {
        ListView listView = findViewById(R.id.VeranstaltungenlistView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int
                    position, long id) {
                // The tapped entry's id goes to VeranstaltungActivity as item_id, which sends it
                // as the item parameter.
                VeranstaltungenItems clickedItem = ListItems.get(position);

                Intent intent = new Intent(VeranstaltungenActivity.this, VeranstaltungActivity.class);
                intent.putExtra("item_id", clickedItem.getID());
                startActivity(intent);

            }
        });
    }

    /**
     * Every menu item, the up arrow included, closes the list and is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return(true);
    }
}
