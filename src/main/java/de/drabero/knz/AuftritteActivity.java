/*
 * Shows the list of performances fetched from the backend API and opens a detail screen for a
 * tapped row. Each resume and each swipe-to-refresh runs getData. Its success handler stores the
 * raw JSON in DataArray, rebuilds ListItems through populateList and attaches a fresh ListAdapter
 * over that list. Rows and clicks both index into ListItems by position, so the list, the adapter
 * and the click callback must stay in step. The ActivityLock timer is started on pause and stopped
 * on start and resume, and the paused screen is recorded in Globals.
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

public class AuftritteActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    /**
     * Static, so the last response is shared by every instance of this screen; populateList reads
     * it right after onSuccess assigns it.
     */
    public static JSONArray DataArray;
    /**
     * Backs both the adapter and the click callback: position N in the ListView is element N here.
     */
    private List<AuftritteItems> ListItems = new ArrayList<>();

    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auftritte);

        getSupportActionBar().setTitle("Auftritte");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered once on the ListView; later refreshes only swap the adapter, so this listener
        // stays in place.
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
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(AuftritteActivity.this, getApplicationContext()).stopTimer();
        // onResume also runs right after onCreate, so the list is reloaded here on every return to
        // the screen.
        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityLock.getInstance(AuftritteActivity.this, getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLock.getInstance(AuftritteActivity.this, getApplicationContext()).stopTimer();
    }

    /**
     * Requests the performance list with the API key and the current session. AsyncHttpClient
     * delivers its callbacks to the thread that started the request, which here is the UI thread,
     * so the handler may touch views.
     */
    private void getData()
    {
        RequestParams params = new RequestParams();
        params.put("type", "performances");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        // Make an HTTP Request
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                DataArray = response;

                // Cleared when the answer is there, so the response rebuilds the rows from scratch
                // instead of appending to the old ones. The order matters: the items must be built
                // before the adapter is created over ListItems.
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
     * Turns each inner array into one row. Field 0 is the ID, 1 the title, the first five
     * characters of field 4 the short date, and fields 4 and 5 joined by a space the full date.
     * Field 2 is the description, and field 10 equal to "1" gives the confirmation text. For a
     * response of ["nothing found"], the first try adds one placeholder row with that ID; the
     * second try then fails on getJSONArray(0) and only prints the trace, so exactly one
     * placeholder results.
     */
    private void populateList()
    {
        for(int i = 0; i < DataArray.length(); i++)
        {
            try {
                if(DataArray.getString(0).equals("nothing found")) {
                    ListItems.add(new AuftritteItems(DataArray.getString(0), "", "", "", "", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONArray s = DataArray.getJSONArray(i);

                String confirmation = "";

                if(s.get(10).toString().equals("1")) {
                    confirmation = "ZUGESAGT";
                }

                // substring(0,5) needs field 4 to hold at least five characters; for "ABCDEFG" it
                // keeps "ABCDE".
                ListItems.add(new AuftritteItems(s.get(0).toString(), s.get(1).toString(), s.get(4).toString().substring(0,5), s.get(4).toString() + " " + s.get(5).toString(), s.get(2).toString(), confirmation));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new adapter on each call; it wraps ListItems directly, so rows show whatever that
     * list holds when they are drawn.
     */
    private void populateListView() {
        ArrayAdapter adapter = new AuftritteActivity.ListAdapter();
        ListView list = findViewById(R.id.AuftrittelistView);
        list.setAdapter(adapter);
    }

    private void registerClickCallback() {
        ListView list = findViewById(R.id.AuftrittelistView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                AuftritteItems clickedItem = ListItems.get(position);

                Intent intent = new Intent(AuftritteActivity.this, TerminActivity.class);
                // Only the ID travels to TerminActivity, under the key item_id.
                intent.putExtra("item_id", clickedItem.getID());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the up arrow included, closes this screen.
        this.finish();
        return true;
    }

    private class ListAdapter extends ArrayAdapter<AuftritteItems> {
        public ListAdapter() {
            super (AuftritteActivity.this, R.layout.auftritte_item, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;

            // Reuses a recycled row when the ListView offers one and inflates the normal row
            // layout only when it does not.
            if(itemView == null) {

                itemView = getLayoutInflater().inflate(R.layout.auftritte_item, parent, false);
            }

            AuftritteItems currentItem = ListItems.get(position);

            if(currentItem.getID().equals("nothing found")) {
                // The placeholder gets a freshly inflated layout every time, even when a recycled
                // row was passed in, because its layout differs from the normal row.
                itemView = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);
                // Setting a click listener, even null, makes the row view clickable, so it
                // consumes the tap and the ListView item-click callback does not open a detail
                // screen for it.
                itemView.setOnClickListener(null);

                TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);

                textViewTitle.setText("Derzeit sind keine Auftritte vorhanden.");
            }
            else {

                TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                TextView textViewDate = itemView.findViewById(R.id.textViewDate);
                TextView textViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
                TextView textViewConfirmed = itemView.findViewById(R.id.textViewConfirmed);

                textViewTitle.setText(currentItem.getTitle());
                textViewDate.setText(currentItem.getDate());
                textViewFullDate.setText(currentItem.getFullDate());
                textViewDescription.setText(currentItem.getDescription());
                textViewConfirmed.setText(currentItem.getConfirmation());
            }

            return itemView;
        }
    }
}
