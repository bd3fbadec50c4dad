/*
 * Loads the club calendar from the API and shows it as a list of dates. getData sends type
 * "calendar" with the API key and session from Globals. A JSON-array answer replaces DataArray, is
 * turned into ListItems by populateList and is shown through a new ListAdapter. A pull to refresh
 * repeats the request. A tap indexes ListItems by position and passes that item's id to
 * TerminActivity. The screen also starts and stops the ActivityLock countdown.
 */
package de.drabero.knz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the club's dates (type "calendar" without "item"). A tapped date opens TerminActivity.
 * The rows are rebuilt from each response; AuftritteItems carries them with an empty
 * confirmation, which this list does not show.
 */
public class TermineActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    /**
     * Static and public: the latest answer outlives this screen, and every successful load of any
     * instance overwrites it.
     */
    public static JSONArray DataArray;
    /**
     * Backs the adapter directly, so clearing and refilling it changes what both the current
     * adapter and the click listener see.
     */
    private List<AuftritteItems> ListItems = new ArrayList<>();

    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_termine);

        getSupportActionBar().setTitle("Termine");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The answer arrives later through the main looper, by which time swipeContainer below has
        // been assigned for the callbacks that use it.
        getData();
        // Registered once on the ListView; it survives each new adapter that populateListView
        // sets.
        registerClickCallback();

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityLock.getInstance(TermineActivity.this, getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityLock.getInstance(TermineActivity.this, getApplicationContext()).stopTimer();
    }

    private void getData()
    {
        RequestParams params = new RequestParams();
        params.put("type", "calendar");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Reached only when the body parses as a JSON array; for any other reply just
                // onFinish runs, and the old rows stay.
                DataArray = response;

                // populateList only appends, so the old rows go first, once the answer is there.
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
     * Each row is read by position: 0 id, 1 title, 2 description, 4 date (dd.MM.yyyy) and 5 time.
     * The answer ["nothing found"] gives the one placeholder row.
     */
    private void populateList()
    {
        for(int i = 0; i < DataArray.length(); i++)
        {
            try {
                // Checks element 0 on every pass. For a list of rows, getString gives that row's
                // JSON text, which never matches. For ["nothing found"] the placeholder is added,
                // and getJSONArray below then throws on the same string, which is caught, so no
                // second row appears.
                if(DataArray.getString(0).equals("nothing found")) {
                    ListItems.add(new AuftritteItems(DataArray.getString(0), "", "", "", "", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A row that is not an array or has fewer than six elements throws, is logged and
                // is skipped, leaving the other rows in place.
                JSONArray s = DataArray.getJSONArray(i);

                // Example: ["7","Probe","Text","x","dd.MM.yyyy","19:00"] becomes id 7, title
                // Probe, the first five characters dd.MM, the full date "dd.MM.yyyy 19:00" and
                // description Text; position 3 is never read.
                ListItems.add(new AuftritteItems(s.get(0).toString(), s.get(1).toString(), s.get(4).toString().substring(0,5), s.get(4).toString() + " " + s.get(5).toString(), s.get(2).toString(), ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView() {
        // A new adapter on each load, always wrapping the same ListItems instance.
        ArrayAdapter adapter = new TermineActivity.ListAdapter();
        ListView list = findViewById(R.id.TerminelistView);
        list.setAdapter(adapter);
    }

    private void registerClickCallback() {
        ListView list = findViewById(R.id.TerminelistView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // ListItems is cleared only once a new answer is in, so a tap while a refresh runs
                // or after it fails opens a row of the previous load.
                AuftritteItems clickedItem = ListItems.get(position);

                Intent intent = new Intent(TermineActivity.this, TerminActivity.class);
                intent.putExtra("item_id", clickedItem.getID());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen.
        this.finish();
        return true;
    }

    /**
     * Draws two kinds of row from the same list: the placeholder row and a date row.
     */
    private class ListAdapter extends ArrayAdapter<AuftritteItems> {
        public ListAdapter() {
            super (TermineActivity.this, R.layout.termine_item, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;

            // A recycled convertView is reused only for the date row.
            if(itemView == null) {

                itemView = getLayoutInflater().inflate(R.layout.termine_item, parent, false);
            }

            AuftritteItems currentItem = ListItems.get(position);

            // The placeholder always inflates its own layout and ignores convertView.
            if(currentItem.getID().equals("nothing found")) {
                itemView = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);
                itemView.setOnClickListener(null);

                TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);

                textViewTitle.setText("Derzeit sind keine Termine vorhanden.");
            }
            else {

                TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                TextView textViewDate = itemView.findViewById(R.id.textViewDate);
                TextView textViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);

                textViewTitle.setText(currentItem.getTitle());
                textViewDate.setText(currentItem.getDate());
                textViewFullDate.setText(currentItem.getFullDate());
                textViewDescription.setText(currentItem.getDescription());
            }

            return itemView;
        }
    }
}
