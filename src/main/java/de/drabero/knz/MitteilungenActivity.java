/*
 * Lists the push messages for the current session. Swiping down reloads the list, and tapping a
 * row opens MitteilungActivity for that message's ID. Each request, the first and every refresh,
 * ends in onSuccess: the reply goes into the static DataArray, ListItems is emptied and rebuilt by
 * populateList, and a new adapter over it is attached. A server reply of "nothing found" becomes
 * one placeholder row with its own layout. As in the detail screen, pausing and resuming start and
 * stop the ActivityLock timer.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MitteilungenActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();
    private SwipeRefreshLayout swipeContainer;
    /**
     * Static, so it is shared across instances and replaced on each reply.
     */
    public static JSONArray DataArray;
    private List<MitteilungenItems> ListItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mitteilungen);
        getSupportActionBar().setTitle("Mitteilungen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getData();
        // The listener is set on the ListView itself, so it stays active when a refresh swaps in a
        // new adapter.
        registerClickCallback();

        //Swipe to Refresh
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh repeats the same request; the spinner stops in onSuccess or onFinish.
                getData();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        requestParams.put("api_key", g.getAPIKey());
        requestParams.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuscode, Header[] headers, JSONArray timeline) {
                DataArray = timeline;
                // Cleared when the answer is there, so that a refresh replaces the list instead of
                // appending to it.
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
     * The check on element 0 runs on every pass. Trace for the reply ["nothing found"]: length is
     * 1, so at i = 0 the string matches and one placeholder item with ID "nothing found" is added;
     * getJSONArray(0) then throws on the string, so no second row is added. For a normal reply,
     * element 0 is an array whose text never equals the marker.
     */
    private void populateList() {

        for (int i = 0; i < DataArray.length(); i++) {
            try {
                if(DataArray.getString(0).equals("nothing found")) { //Empty list
                    ListItems.add(new MitteilungenItems(
                            DataArray.getString(0),
                            "",
                            "",
                            ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Each message is an array: slot 0 is the ID, 1 the title, 2 the description, 3
                // the timestamp.
                JSONArray jTemp = DataArray.getJSONArray(i);

                // Dates arrive as yyyyMMddHHmm and are shown as dd.MM.yyyy HH:mm followed by "
                // Uhr".
                SimpleDateFormat jTempDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                Date tmpDate = null;
                try {
                    // A timestamp that does not parse is only printed and leaves tmpDate null.
                    tmpDate = jTempDateFormat.parse(jTemp.get(3).toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat newDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                // The constructor takes the date third and the description fourth, so slots 3 and
                // 2 are passed in swapped order here.
                ListItems.add(new MitteilungenItems(
                        jTemp.get(0).toString(),
                        jTemp.get(1).toString(),
                        newDateFormat.format(tmpDate) + " Uhr",
                        jTemp.get(2).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView() {
        ListAdapter adapter = new ListAdapter();
        ListView list = findViewById(R.id.MitteilungenlistView);
        list.setAdapter(adapter);
    }

    private class ListAdapter extends ArrayAdapter<MitteilungenItems> {
        public ListAdapter() {
            super(MitteilungenActivity.this, R.layout.mitteilungen_item, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mitteilungen_item, parent, false);
            }

            MitteilungenItems currentItem = ListItems.get(position);

            // The placeholder uses a separate layout, so a new view is inflated in place of the
            // recycled one. Setting any click listener, even null, makes the view clickable, so it
            // takes the touch itself and the list's item-click handler does not open a detail
            // screen for it.
            if(currentItem.getID().equals("nothing found")) { //Empty view
                convertView = getLayoutInflater().inflate(R.layout.item_empty_placeholder, parent, false);
                convertView.setOnClickListener(null);

                TextView placeholderText = convertView.findViewById(R.id.textViewTitle);
                placeholderText.setText("Derzeit sind keine Mitteilungen vorhanden.");
            }else {
                TextView title = convertView.findViewById(R.id.textViewTitle);
                TextView date = convertView.findViewById(R.id.textViewFullDate);
                TextView description = convertView.findViewById(R.id.textViewDescription);

                title.setText(currentItem.getTitle());
                date.setText(currentItem.getFullDate());
                description.setText(currentItem.getDescription());
            }

            return convertView;
        }
    }

    private void registerClickCallback() {
        ListView list = findViewById(R.id.MitteilungenlistView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // The position matches ListItems because the adapter is built directly on that
                // list.
                MitteilungenItems clickedItem = ListItems.get(position);

                Intent intent = new Intent(MitteilungenActivity.this, MitteilungActivity.class);
                // MitteilungActivity reads the ID back under the same "item_id" key.
                intent.putExtra("item_id", clickedItem.getID());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
