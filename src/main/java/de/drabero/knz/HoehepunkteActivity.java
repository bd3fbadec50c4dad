/*
 * Lists the news items and opens the detail screen for a tapped row. getData fetches the list and
 * stores the answer in the static DataArray. It uses the logged-in API with key and session when a
 * session exists and the public API otherwise. populateList turns each element of that array into
 * an item in ListItems, and populateListView puts a fresh adapter over that list. The click
 * listener reads the same list by position, and pulling the list down repeats the load.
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

public class HoehepunkteActivity extends AppCompatActivity{

    private SwipeRefreshLayout swipeContainer;

    private Globals g = Globals.getInstance();
    /**
     * Static, so the last answer is shared by every instance of this screen; populateList reads
     * only this field, so it must be set before that call.
     */
    public static JSONArray DataArray;
    /**
     * Shared by the adapter, populateList and the click listener; a position in the ListView is an
     * index into this list.
     */
    private List<HoehepunkteItems> ListItems = new ArrayList<HoehepunkteItems>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hoehepunkte);

        getSupportActionBar().setTitle("Aktuelles");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getData();
        // getData returns before its answer arrives; the handler runs on the main thread after
        // onCreate has finished, and by then swipeContainer below has been assigned.
        registerClickCallback();

        // Lookup the swipeRefreshLayout
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
                // Refreshing is stopped once the network request has finished.
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The lock timer runs while the screen is in the background and is stopped in onResume.
        ActivityLock.getInstance(this,getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this,getApplicationContext()).stopTimer();
    }

    //Load Data from API
    private void getData() {
        // Initialize and Set parameter values.
        RequestParams params = new RequestParams();
        params.put("type", "hoehepunkte");

        // Initialize API Endpoint
        String APIEndpointURL = g.getPublicAPIURL();

        // A non-empty session switches to the logged-in endpoint and adds the API key and session;
        // otherwise only type is sent to the public URL.
        if( !TextUtils.isEmpty(g.getSession()) ){
            params.put("api_key", g.getAPIKey());
            params.put("session", g.getSession());
            APIEndpointURL = g.getAPIURL();
        }

        AsyncHttpClient client = new AsyncHttpClient();


        // Make RESTful webservice call using AsyncHttpClient object
        client.get(APIEndpointURL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                DataArray = jsonArray;

                // populateList only appends, so the list is emptied first or every row would
                // appear twice. The rows stay shown until the answer is there.
                ListItems.clear();
                populateList();
                // A new adapter is set on every load, so the ListView rebinds to the refilled
                // ListItems.
                populateListView();

                // Stop refreshing animation
                swipeContainer.setRefreshing(false);

            }

            @Override
            public void onFinish() {
                // Also stops the animation when the request failed or its answer was no list.
                swipeContainer.setRefreshing(false);
            }
        });
    }

    // Add data to ListView
    private void populateList() {
        // For each index the first element is checked for the text "nothing found", and the
        // element itself is read as a row; any element that fails a read is logged and skipped.
        // For the answer ["nothing found"] the single pass adds the placeholder item and then
        // fails to read index 0 as a row, so the list holds only that placeholder.
        for( int i = 0; i < DataArray.length(); i++ ){

            //Hilfsvariable.. prüfen ob nothing found
            try {
                String nothing_found = DataArray.getString(0);
                if( nothing_found.equals("nothing found")  ){
                    ListItems.add(new HoehepunkteItems(DataArray.getString(0),  "",  "", "", ""));
                }
            } catch (JSONException error) {
                error.printStackTrace();
            }
            try {
                JSONArray JSONItem = DataArray.getJSONArray(i);

                // Row layout: index 0 id, 2 title, 3 image path, 4 description, 6 full date; a row
                // shorter than seven elements throws and is skipped.
                ListItems.add(new HoehepunkteItems(JSONItem.get(0).toString(), JSONItem.get(2).toString(), JSONItem.get(3).toString(), JSONItem.get(6).toString(), JSONItem.get(4).toString()));

            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
    }

    //needed to fill the ItemListView
    private void populateListView() {
        ArrayAdapter<HoehepunkteItems> adapter = new HoehepunkteActivity.ListAdapter();
        ListView list = findViewById(R.id.HoehepunktelistView);
        list.setAdapter(adapter);
    }

    //needed to fill the ItemListView
    private class ListAdapter extends ArrayAdapter<HoehepunkteItems> {
        public ListAdapter() {
            super(HoehepunkteActivity.this, R.layout.hoehepunkte_item, ListItems);
        }

        //drop item data into item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ItemView = convertView;

            if (ItemView == null) {
                // Inflated only when the list has no view to recycle.
                ItemView = getLayoutInflater().inflate(R.layout.hoehepunkte_item, parent, false);
            }
            HoehepunkteItems CurrentItem = ListItems.get(position);

            if( CurrentItem.getID().equals("nothing found") ){
                // The placeholder has its own layout and is inflated fresh, so a recycled normal
                // row is never used for it.
                ItemView = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);
                ItemView.setOnClickListener(null);

                TextView tvTitle = ItemView.findViewById(R.id.textViewTitle);
                tvTitle.setText("Derzeit sind keine Neuigkeiten vorhanden.");

            }else{
                TextView tvTitle = ItemView.findViewById(R.id.textViewTitle);
                TextView tvFullDate = ItemView.findViewById(R.id.textViewFullDate);
                TextView tvDescription = ItemView.findViewById(R.id.textViewDescription);
                ImageView Image = ItemView.findViewById(R.id.imageViewHeader);

                tvTitle.setText(CurrentItem.getTitle());
                tvFullDate.setText(CurrentItem.getFullDate());
                tvDescription.setText(CurrentItem.getDescription());

                // The image path is appended to the base URL's cdn/aktuelles/ folder; the
                // placeholder shows while loading and also when loading fails.
                Picasso.with(getApplicationContext()).load(g.getBaseURL()  + "cdn/aktuelles/" +  CurrentItem.getImageURL()).placeholder(R.mipmap.image_placeholder).error(R.mipmap.image_placeholder).into(Image);
            }

            return ItemView;
        }
    }

    private void registerClickCallback() {
        ListView list = findViewById(R.id.HoehepunktelistView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //onitemclick listener // passing the data to an intent when link clicked
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id) {
                // Shows items details
                HoehepunkteItems clickedItems = ListItems.get(position);
                Intent HoehepunktIntent = new Intent(HoehepunkteActivity.this, HoehepunktActivity.class);
                // The row id is sent as item_id, the same extra name HoehepunktGalleryActivity
                // reads.
                HoehepunktIntent.putExtra("item_id", clickedItems.getID()); //ID
                startActivity(HoehepunktIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, including the Up arrow, closes the screen.
        finish();
        return true;
    }

}
