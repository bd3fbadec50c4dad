/*
 * Shows the public dashboard: a list of highlight groups, an events button and single events
 * fetched from the public API. getData starts an asynchronous GET. Its success callback stores the
 * JSON array in the static DataArray, rebuilds ListItems through populateList and attaches a new
 * ListAdapter through populateListView. ListItems is the one list read by the adapter and by the
 * item click listener, so a row position means the same entry in both. Each entry is a JSON array
 * whose element 0 names the row type, and that type decides both the layout in getView and the
 * screen a tap opens.
 */
package de.drabero.knz;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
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

public class UebersichtPublicFragment extends Fragment {

    // Global
    private Globals g = Globals.getInstance();

    /**
     * Set in onViewCreated; getData's callbacks use it to stop the refresh indicator.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * Rows behind the adapter and the click listener; a list position indexes straight into it.
     * onSuccess empties and refills it, then attaches a fresh adapter over it.
     */
    private List<UebersichtItems> ListItems = new ArrayList<>();

    /**
     * Static, so it holds the last answer received by any instance of this fragment; populateList
     * reads it.
     */
    public static JSONArray DataArray;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mToggle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The field outlives the view, so rows from an earlier view of this fragment instance are
        // dropped before the new request starts.
        ListItems.clear();

        // getData only starts the request. The rows are built in its callback, after onViewCreated
        // has set up the list and swipeContainer.
        getData();
        return inflater.inflate(R.layout.fragment_uebersicht, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.UebersichtlistView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Element 0 of the row's array is its type and element 1 its id. Only top_group
                // and veranstaltung rows open a detail screen, passing the id as item_id; other
                // types do nothing on a tap, and a row without element 0 or 1 ends in the catch
                // with nothing opened.
                UebersichtItems clickedItem = ListItems.get(position);
                try {
                    String type = (clickedItem.getUebersichtItem().get(0).toString());
                    String itemID = (clickedItem.getUebersichtItem().get(1).toString());

                    if (type.equals("top_group")) {
                        Intent intent = new Intent(getActivity(), HoehepunktActivity.class);
                        intent.putExtra("item_id",itemID);
                        startActivity(intent);
                    }
                    if (type.equals("veranstaltung")) {
                        Intent intent = new Intent(getActivity(), VeranstaltungActivity.class);
                        intent.putExtra("item_id",itemID);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // A pull repeats the first load: the answer replaces the rows, and onFinish stops the
        // spinner.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        // Customize the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }

    /**
     * Only onSuccess with a JSON array is handled. Any other outcome leaves the list as it was and
     * stops the refresh indicator.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        // type selects the public dashboard data. The API key is sent even when no session exists.
        params.put("type", "dashboard_public");
        params.put("api_key", g.getAPIKey());

        AsyncHttpClient client = new AsyncHttpClient();
        // The handler was created on the main thread, so its callbacks are delivered there and may
        // touch the views directly.
        client.get(g.getPublicAPIURL(), params, new JsonHttpResponseHandler(){
            public void onSuccess(int i, Header[] headers, JSONArray response)
            {
                // The screen was left before the answer came: there is no list to fill.
                if (getActivity() == null) return;
                DataArray = response;
                // The list is emptied when the answer is there, because populateList only appends.
                ListItems.clear();
                // populateList must run before populateListView, so the new adapter is built over
                // the refilled list.
                populateList();
                populateListView();
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFinish() {
                // Runs after every outcome, including the early return in onSuccess when the
                // fragment is no longer attached.
                swipeContainer.setRefreshing(false);
            }

        });
    }

    /**
     * Wraps each element of DataArray in an UebersichtItems and appends it; each element is cast
     * to a JSON array. An element that cannot be read is skipped with a stack trace. The list is
     * not cleared here, so callers empty it first.
     */
    private void populateList() {
        for (int i = 0; i < DataArray.length(); i++) {
            try{
                JSONArray UebersichtItem = (JSONArray) DataArray.get(i);

                ListItems.add(new UebersichtItems(UebersichtItem));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView()
    {
        // A new adapter over ListItems is made on each load instead of notifying the old one. The
        // ListView is found through the activity, so the fragment must be attached; onSuccess
        // checks this first.
        ListAdapter adapter = new ListAdapter();
        ((ListView)getActivity().findViewById(R.id.UebersichtlistView)).setAdapter(adapter);
    }

    /**
     * Picks the row layout per item from element 0 of its array. The layout passed to super
     * matters only for rows whose type matches no case in getView.
     */
    private class ListAdapter extends ArrayAdapter<UebersichtItems> {
        public ListAdapter(){
            super(getActivity(), R.layout.uebersicht_group_item, ListItems);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent){
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Each known type inflates a fresh view below. The recycled or default view is
            // returned unchanged only for rows whose type matches no case.
            if(view == null){
                view = inflater.inflate(R.layout.uebersicht_group_item, parent, false);
            }

            UebersichtItems currentItem = ListItems.get(position);

            try {
                String type = (currentItem.getUebersichtItem().get(0).toString());

                // Hoehepunkte Groups
                if (type.equals("top_group")) {
                    // A top_group whose element 1 is "nothing found" stands for an empty group and
                    // shows the placeholder text instead of an item.
                    if (currentItem.getUebersichtItem().get(1).toString().equals("nothing found")) {
                        view = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        // Setting a listener, even null, makes the row clickable. The row then
                        // takes the tap itself, so onItemClick does not fire with "nothing found"
                        // as item_id.
                        view.setOnClickListener(null);
                        TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Neuigkeiten vorhanden.");

                    } else {
                        view = inflater.inflate(R.layout.hoehepunkte_uebersicht_item, parent, false);

                        TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = view.findViewById(R.id.textViewDescription);
                        TextView TextViewFullDate = view.findViewById(R.id.textViewFullDate);
                        ImageView Header = view.findViewById(R.id.imageViewHeader);

                        // For a top_group, elements 3, 5 and 6 are title, description and date
                        // text. Element 4 is the image file name under cdn/aktuelles/ on the base
                        // URL.
                        TextViewTitle.setText(currentItem.getUebersichtItem().get(3).toString());
                        TextViewDescription.setText(currentItem.getUebersichtItem().get(5).toString());
                        TextViewFullDate.setText(currentItem.getUebersichtItem().get(6).toString());
                        // Picasso shows the placeholder while loading and also when the image
                        // fails.
                        Picasso.with(getContext())
                                .load(g.getBaseURL() + "cdn/aktuelles/" + currentItem.getUebersichtItem().get(4).toString())
                                .placeholder(R.mipmap.image_placeholder)
                                .error(R.mipmap.image_placeholder)
                                .into(Header);

                        View HoehepunkteButton = view.findViewById(R.id.buttonHoehepunkte);
                        // The button opens HoehepunkteActivity without any id, unlike the row
                        // listener, which passes item_id to HoehepunktActivity.
                        HoehepunkteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), HoehepunkteActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }

                // Veranstaltungen Button
                if (type.equals("group_veranstaltungen")) {
                    // A group_veranstaltungen row is a single button. Element 1 is its label, and
                    // a tap opens the full event list.
                    view = inflater.inflate(R.layout.uebersicht_group_item, parent, false);

                    Button VeranstaltungenButton = view.findViewById(R.id.buttonGroup);
                    VeranstaltungenButton.setText(currentItem.getUebersichtItem().get(1).toString());
                    VeranstaltungenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VeranstaltungenActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                // Veranstaltungen Items

                if (type.equals("veranstaltung")) {
                    // Same empty-case rule as for top_group, with the events text.
                    if (currentItem.getUebersichtItem().get(1).toString().equals("nothing found")) {
                        view = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        view.setOnClickListener(null);
                        TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Veranstaltungen vorhanden.");
                    } else {
                        view = inflater.inflate(R.layout.veranstaltungen_item, parent, false);

                        TextView TextViewTitle = view.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = view.findViewById(R.id.textViewDescription);
                        TextView TextViewDate = view.findViewById(R.id.textViewDate);
                        TextView TextViewFullDate = view.findViewById(R.id.textViewFullDate);
                        ImageView Header = view.findViewById(R.id.imageViewHeader);

                        // For a veranstaltung, element 2 is the title, 3 the description, 5 the
                        // date, 6 the time and 7 the image file. These indices differ from the
                        // top_group ones above.
                        TextViewTitle.setText(currentItem.getUebersichtItem().get(2).toString());
                        TextViewDescription.setText(currentItem.getUebersichtItem().get(3).toString());
                        // The short date keeps the first five characters, so "dd.MM.yyyy" shows as
                        // "dd.MM". The value needs at least five characters.
                        TextViewDate.setText(currentItem.getUebersichtItem().get(5).toString().substring(0, 5));
                        TextViewFullDate.setText(currentItem.getUebersichtItem().get(5).toString() + " " + currentItem.getUebersichtItem().get(6).toString());

                        View ImageRightArrow = view.findViewById(R.id.ImageRightArrow);
                        ImageRightArrow.setVisibility(View.INVISIBLE);

                        Picasso.with(getContext())
                                .load(g.getBaseURL() + "cdn/veranstaltungen/" + currentItem.getUebersichtItem().get(7).toString())
                                .placeholder(R.mipmap.image_placeholder)
                                .error(R.mipmap.image_placeholder)
                                .into(Header);
                    }
                }
            }
            catch (JSONException e) {
                // A missing element ends the setup of this row; the view is returned with whatever
                // was already filled in.
                e.printStackTrace();
            }
            return view;
        }
    }
}
