/*
 * Shows the dashboard screen. A request of type "dashboard" fetches a JSON array of rows, and each
 * row is itself a JSON array whose element 0 names its kind. getData sends that request from
 * onCreateView and on every pull to refresh. onSuccess stores the answer in DataArray, rebuilds
 * ListItems through populateList and sets a fresh ListAdapter through populateListView.
 * ListAdapter picks a layout for each row kind and fills it from fixed array positions, while the
 * item click listener and the group buttons open the matching detail or list activities.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UebersichtFragment extends Fragment
{
    /**
     * Supplies the API URL, API key and session sent with each request, and the base URL that
     * image file names are appended to.
     */
    private Globals g = Globals.getInstance();
    /**
     * Holds the last dashboard answer. It is static, so every instance of this fragment shares it,
     * and each successful load replaces it before populateList reads it.
     */
    public static JSONArray DataArray;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Holds the rows in server order. ListAdapter is built over this same list, so a position in
     * the ListView indexes it directly, both in getView and in the click listener.
     */
    private List<UebersichtItems> ListItems = new ArrayList<>();
    private SwipeRefreshLayout swipeContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState)
    {
        // The request starts before the view exists. Its answer comes later on the main thread,
        // after onViewCreated has stored swipeContainer, which both callbacks use.
        getData();
        return inflater.inflate(R.layout.fragment_uebersicht, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Wires up taps and pull to refresh on the inflated view; the list content itself arrives
     * later from getData.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ListView) view.findViewById(R.id.UebersichtlistView)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
            {
                // Reading by position is correct because the adapter is backed by this same list.
                final UebersichtItems item = ListItems.get(position);
                try
                {
                    // Element 0 is the row kind and element 1 is the item ID, passed on as the
                    // item_id extra. For example, a row starting "termin", 17 opens TerminActivity
                    // with item_id "17". Group rows and unknown kinds match none of the checks
                    // below, so tapping them does nothing here.
                    String typeID = item.getUebersichtItem().get(0).toString();
                    String itemID = item.getUebersichtItem().get(1).toString();

                    if(typeID.equals("top_group"))
                    {
                        Intent intent = new Intent(getActivity(), HoehepunktActivity.class);
                        intent.putExtra("item_id", itemID);
                        startActivity(intent);
                    }

                    if(typeID.equals("termin"))
                    {
                        Intent intent = new Intent(getActivity(), TerminActivity.class);
                        intent.putExtra("item_id", itemID);
                        startActivity(intent);
                    }

                    if(typeID.equals("geburtstag"))
                    {
                        Intent intent = new Intent(getActivity(), MitgliedActivity.class);
                        intent.putExtra("item_id", itemID);
                        startActivity(intent);
                    }

                    if(typeID.equals("veranstaltung"))
                    {
                        Intent intent = new Intent(getActivity(), VeranstaltungActivity.class);
                        intent.putExtra("item_id", itemID);
                        startActivity(intent);
                    }

                    if(typeID.equals("mitteilung"))
                    {
                        Intent intent = new Intent(getActivity(), MitteilungActivity.class);
                        intent.putExtra("item_id", itemID);
                        startActivity(intent);
                    }

                } catch (JSONException e)
                {
                    // A row with fewer than two elements lands here and the tap is ignored.
                    e.printStackTrace();
                }
            }
        });

        // Kept in a field because the request callbacks stop the spinner through it.
        swipeContainer = view.findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull to refresh runs the same full reload, which empties the list when it is
                // refilled.
                getData();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.colorRedPrimary);
    }

    private void getData()
    {
        // Old rows stay until the answer is there. Only onSuccess with a JSON array refills the
        // list; onFinish stops the refresh spinner whatever the outcome.
        //Ajax request here
        RequestParams params = new RequestParams();

        // The server chooses its answer by type; api_key and session are read from Globals at the
        // moment of each call.
        params.put("type", "dashboard");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        // AsyncHttpClient delivers these callbacks on the thread that made the request, here the
        // main thread, so they may touch views directly.
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                // The screen was left before the answer came: there is no list to fill.
                if (getActivity() == null) return;
                // Replaced before populateList runs, because populateList reads only this static
                // field.
                DataArray = response;
                // Cleared first so that a refresh replaces the rows instead of appending the new
                // ones after the old.
                ListItems.clear();
                populateList();
                populateListView();
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFinish()
            {
                swipeContainer.setRefreshing(false);
            }
        });
    }

    private void populateList()
    {
        // Each element must itself be a JSON array of that row's fields, and it is wrapped as it
        // is, keeping server order. An empty answer leaves ListItems empty and the list blank.
        for (int i = 0; i < DataArray.length(); i++) {
            try {
                JSONArray UebersichtItem = (JSONArray) DataArray.get(i);

                ListItems.add(new UebersichtItems(UebersichtItem));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView() {


        // A new adapter is made on each load. ArrayAdapter's list constructor uses ListItems
        // itself rather than a copy.
        ArrayAdapter<UebersichtItems> adapter = new ListAdapter();
        // The ListView is looked up through the activity; onSuccess drops an answer that comes
        // after the fragment was detached.
        ListView list = getActivity().findViewById(R.id.UebersichtlistView);
        list.setAdapter(adapter);
    }

    private class ListAdapter extends ArrayAdapter<UebersichtItems>
    {

        public ListAdapter()
        {
            // uebersicht_group_item is only the adapter's default resource; getView inflates its
            // own layout for each known kind.
            super(getActivity(), R.layout.uebersicht_group_item, ListItems);
        }

        /**
         * Builds each row from its kind in element 0. The recycled convertView is kept only for a
         * kind that none of the checks below names, because every known kind inflates a fresh
         * view, so layouts of different kinds never mix.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView = convertView;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (itemView == null)
            {
                itemView = inflater.inflate(R.layout.uebersicht_group_item, parent, false);
            }

            final UebersichtItems item = ListItems.get(position);

            try
            {
                // At most one of the following checks matches, since each compares this one string
                // with a different kind.
                String typeID = item.getUebersichtItem().get(0).toString();

                 // For item kinds, an element 1 equal to "nothing found" marks an empty section. A
                 // placeholder layout with a fixed German message is shown instead of fields.
                 if(typeID.equals("top_group") ) {
                    String itemID = item.getUebersichtItem().get(1).toString();
                    if(itemID.equals("nothing found")) {
                        itemView = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        itemView.setOnClickListener(null);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Neuigkeiten vorhanden.");
                    } else {
                        itemView = inflater.inflate(R.layout.hoehepunkte_uebersicht_item, parent, false);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = itemView.findViewById(R.id.textViewDescription);
                        TextView TextViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                        ImageView ImageViewHeader = itemView.findViewById(R.id.imageViewHeader);
                        // A top_group row uses element 3 for the title, 5 for the description and
                        // 6 for the date text, and 4 holds an image file name under cdn/aktuelles/
                        // of the base URL.
                        TextViewTitle.setText(item.getUebersichtItem().get(3).toString());
                        TextViewDescription.setText(item.getUebersichtItem().get(5).toString());
                        TextViewFullDate.setText(item.getUebersichtItem().get(6).toString());
                        // Picasso shows image_placeholder while loading and keeps it if the
                        // download fails.
                        Picasso.with(getContext()).load(g.getBaseURL() + "cdn/aktuelles/" + item.getUebersichtItem().get(4).toString()).placeholder(R.mipmap.image_placeholder).error(R.mipmap.image_placeholder).into(ImageViewHeader);
                        // This button opens the full list, while a tap on the row itself opens
                        // this single item through the list's click listener.
                        itemView.findViewById(R.id.buttonHoehepunkte).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), HoehepunkteActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }

                // Group rows are headers: element 1 is the button label, and the button opens the
                // whole list for that kind.
                if(typeID.equals("group_veranstaltungen") ) {
                    itemView = inflater.inflate(R.layout.uebersicht_group_item, parent, false);
                    Button GoToVeranstaltungen = itemView.findViewById(R.id.buttonGroup);
                    GoToVeranstaltungen.setText(item.getUebersichtItem().get(1).toString());
                    GoToVeranstaltungen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VeranstaltungenActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                if(typeID.equals("group_geburtstage") ) {
                    itemView = inflater.inflate(R.layout.uebersicht_group_item, parent, false);
                    Button GoToGeburtstage = itemView.findViewById(R.id.buttonGroup);
                    GoToGeburtstage.setText(item.getUebersichtItem().get(1).toString());
                    GoToGeburtstage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MitgliederGeburtstagActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                if(typeID.equals("group_termine") ) {
                    itemView = inflater.inflate(R.layout.uebersicht_group_item, parent, false);
                    Button GoToTermine = itemView.findViewById(R.id.buttonGroup);
                    GoToTermine.setText(item.getUebersichtItem().get(1).toString());
                    GoToTermine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), TermineActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                if(typeID.equals("group_mitteilungen") ) {
                    // The Mitteilungen header uses the _gap variant of the group layout; its label
                    // and button work as for the other groups.
                    itemView = inflater.inflate(R.layout.uebersicht_group_item_gap, parent, false);
                    Button GoToMitteilungen = itemView.findViewById(R.id.buttonGroup);
                    GoToMitteilungen.setText(item.getUebersichtItem().get(1).toString());
                    GoToMitteilungen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MitteilungenActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                if(typeID.equals("termin") ) {
                    String itemID = item.getUebersichtItem().get(1).toString();
                    if(itemID.equals("nothing found")) {
                        itemView = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        itemView.setOnClickListener(null);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Termine vorhanden.");
                    } else {
                        itemView = inflater.inflate(R.layout.termine_item, parent, false);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = itemView.findViewById(R.id.textViewDescription);
                        TextView TextViewDate = itemView.findViewById(R.id.textViewDate);
                        TextView TextViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                        // A termin row uses element 2 for the title and 3 for the description; the
                        // full date is element 5, a space, then element 6. The short date is the
                        // first five characters of element 5, so that element needs at least five
                        // characters or substring throws.
                        TextViewTitle.setText(item.getUebersichtItem().get(2).toString());
                        TextViewDescription.setText(item.getUebersichtItem().get(3).toString());
                        TextViewDate.setText(item.getUebersichtItem().get(5).toString().substring(0, 5));
                        TextViewFullDate.setText(item.getUebersichtItem().get(5).toString() + " " + item.getUebersichtItem().get(6).toString());
                        // INVISIBLE hides the arrow but keeps its space, so the row keeps the same
                        // width.
                        itemView.findViewById(R.id.ImageRightArrow).setVisibility(View.INVISIBLE);
                    }
                }

                if(typeID.equals("geburtstag") ) {
                    String itemID = item.getUebersichtItem().get(1).toString();
                    if(itemID.equals("nothing found")) {
                        itemView = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        itemView.setOnClickListener(null);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Keine bevorstehenden Geburtstage in den nächsten Wochen.");
                    } else {
                        itemView = inflater.inflate(R.layout.mitglieder_geburtstag_item, parent, false);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextView TextViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                        ImageView ImageViewProfile = itemView.findViewById(R.id.imageViewProfile);
                        TextView TextViewBirthday = itemView.findViewById(R.id.textViewBirthday);
                        TextView TextViewBirthdayAge = itemView.findViewById(R.id.textViewBirthdayAge);
                        // Element 6 is a JSON array whose text form is flattened for display.
                        // Quotes and brackets are removed and each comma gets a following space,
                        // so ["a","b"] becomes a, b; a comma inside a value is spaced out too.
                        String DatesInString = item.getUebersichtItem().get(6).toString();
                        DatesInString = DatesInString.replace("\"", "");
                        DatesInString = DatesInString.replace("[", "");
                        DatesInString = DatesInString.replace("]", "");
                        DatesInString = DatesInString.replace(",", ", ");
                        // Element 2 fills the title, 4 and 5 go to textViewBirthday and
                        // textViewBirthdayAge, and 3 is a profile image file under
                        // cdn/mitglieder/.
                        TextViewTitle.setText(item.getUebersichtItem().get(2).toString());
                        TextViewFullDate.setText(DatesInString);
                        TextViewBirthday.setText(item.getUebersichtItem().get(4).toString());
                        TextViewBirthdayAge.setText(item.getUebersichtItem().get(5).toString());
                        Picasso.with(getContext()).load(g.getBaseURL() + "cdn/mitglieder/" + item.getUebersichtItem().get(3).toString()).placeholder(R.mipmap.profile_placeholder).error(R.mipmap.profile_placeholder).into(ImageViewProfile);

                    }
                }

                if(typeID.equals("veranstaltung") ) {
                    String itemID = item.getUebersichtItem().get(1).toString();
                    if(itemID.equals("nothing found")) {
                        itemView = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        itemView.setOnClickListener(null);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Veranstaltungen vorhanden.");
                    } else {
                        itemView = inflater.inflate(R.layout.veranstaltungen_item, parent, false);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = itemView.findViewById(R.id.textViewDescription);
                        TextView TextViewDate = itemView.findViewById(R.id.textViewDate);
                        TextView TextViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                        ImageView ImageViewHeader = itemView.findViewById(R.id.imageViewHeader);
                        // Veranstaltung rows use the same positions as termin, including the
                        // five-character short date, plus element 7, an image file under
                        // cdn/veranstaltungen/.
                        TextViewTitle.setText(item.getUebersichtItem().get(2).toString());
                        TextViewDescription.setText(item.getUebersichtItem().get(3).toString());
                        TextViewDate.setText(item.getUebersichtItem().get(5).toString().substring(0, 5));
                        TextViewFullDate.setText(item.getUebersichtItem().get(5).toString() + " " + item.getUebersichtItem().get(6).toString());
                        itemView.findViewById(R.id.ImageRightArrow).setVisibility(View.INVISIBLE);
                        Picasso.with(getContext()).load(g.getBaseURL() + "cdn/veranstaltungen/" + item.getUebersichtItem().get(7).toString()).placeholder(R.mipmap.image_placeholder).error(R.mipmap.image_placeholder).into(ImageViewHeader);
                    }
                }

                if(typeID.equals("mitteilung") ) {
                    String itemID = item.getUebersichtItem().get(1).toString();
                    if(itemID.equals("nothing found")) {
                        itemView = inflater.inflate(R.layout.item_empty_placeholder, parent, false);
                        itemView.setOnClickListener(null);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextViewTitle.setText("Derzeit sind keine Mitteilungen vorhanden.");
                    } else {
                        itemView = inflater.inflate(R.layout.mitteilungen_item, parent, false);
                        TextView TextViewTitle = itemView.findViewById(R.id.textViewTitle);
                        TextView TextViewDescription = itemView.findViewById(R.id.textViewDescription);
                        TextView TextViewFullDate = itemView.findViewById(R.id.textViewFullDate);
                        Date date = null;
                        // Element 4 is twelve digits for year, month, day, hour and minute, shown
                        // again as day.month.year hour:minute followed by " Uhr".
                        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMddHHmm");
                        try {
                            date = sourceFormat.parse(item.getUebersichtItem().get(4).toString());
                        } catch (ParseException e) {
                            // On a parse failure, date stays null and textViewFullDate keeps the
                            // text from its layout.
                            e.printStackTrace();
                        }
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        TextViewTitle.setText(item.getUebersichtItem().get(2).toString());
                        TextViewDescription.setText(item.getUebersichtItem().get(3).toString());
                        if (date != null) {
                            TextViewFullDate.setText(simpleDateFormat.format(date) + " Uhr");
                        }
                        itemView.findViewById(R.id.ImageRightArrow).setVisibility(View.INVISIBLE);
                    }
                }


            }catch (JSONException e)
            {
                // A missing element stops the filling midway, and the partly filled view is still
                // returned.
                e.printStackTrace();
            }

            return itemView;
        }
    }
}
