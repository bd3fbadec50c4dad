/*
 * Loads the public members filtered to "erweiterter-vorstand" and lists them with name, groups and
 * picture. onCreateView empties ListItems and starts the request against the public API URL. On
 * success the answer goes into the static DataArray, and each array row becomes an item in
 * ListItems. A new adapter over that list is then set on a ListView found through the hosting
 * activity.
 */
package de.drabero.knz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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

public class MitgliederPublicSenatsvorstandFragment extends Fragment {
    /**
     * Last answer for this fragment class, shared by all of its instances and separate from the
     * Gesamtvorstand fragment's field of the same name.
     */
    public static JSONArray DataArray;

    private Globals g = Globals.getInstance();
    /**
     * Cleared in onCreateView before the request starts; populateList only adds to it.
     */
    private List<MitgliederPublicSenatsvorstandItems> ListItems = new ArrayList<MitgliederPublicSenatsvorstandItems>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Clear previous list elements
        ListItems.clear();

        // The request starts before the layout is inflated. The callback then finds the list view
        // through the activity; an answer that comes after the fragment was detached is dropped.
        getData();
        return inflater.inflate(R.layout.fragment_mitglieder_public_senatsvorstand, container,false);

    }

    //Build item list
    private void getData(){

        //JSON Request
        RequestParams params = new RequestParams();

        // The filter travels as a one-element string array holding the board name.
        String[] filter = new String[1];
        filter[0] = "erweiterter-vorstand";

        params.put("type" ,"members_public");
        params.put("filter" ,filter);
        AsyncHttpClient client = new AsyncHttpClient();
        // The public API URL is used, and neither an API key nor a session is sent.
        client.get(g.getPublicAPIURL(), params ,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The screen was left before the answer came: there is no list to fill.
                if (getActivity() == null) return;

                DataArray = response;
                populateList();
                populateListView();
            }
        });
    }

    //JSON to list
    private void populateList(){
        // Every element is expected to be an array of at least seven entries. Any other element
        // throws a JSONException that is caught, so only that row is dropped.
        for(int i=0; i<DataArray.length();i++) {
            try {
                JSONArray Item = DataArray.getJSONArray(i);
                // Index 6 is the group list, flattened from its JSON text: quotes and brackets are
                // removed and each comma gets a space, so ["X","Y"] becomes "X, Y".
                String Groups = Item.get(6).toString().replace("\"","").replace("[","").replace("]","").replace(",",", ");
                // The ID comes from index 0, the full name from indexes 2 and 3 joined by a space,
                // and the image file name from index 5.
                ListItems.add(new MitgliederPublicSenatsvorstandItems (Item.get(0).toString() , Item.get(2).toString() + " " + Item.get(3).toString(),  Groups , Item.get(5).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //List to listview
    private void populateListView(){
        ArrayAdapter<MitgliederPublicSenatsvorstandItems> adapter = new ListAdapter() ;
        // The search covers the whole activity, so this fragment's layout must be attached by now,
        // and the id must not occur twice in that hierarchy.
        ListView MitgliederlistView = getActivity().findViewById(R.id.MitgliederlistViewSenatsvorstand);
        MitgliederlistView.setAdapter(adapter);
    }

    //Item Adapter
    private class ListAdapter extends ArrayAdapter<MitgliederPublicSenatsvorstandItems> {
        public ListAdapter() {
            // The adapter wraps ListItems directly, so it holds the rows populateList has just
            // appended.
            super (getActivity(), R.layout.mitglieder_public_item_large , ListItems);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)  {
            //Make sure we have a view to work with (convertview not null)
            View itemView = convertView;
            // A new row is inflated only when the list has no recycled view to hand over.
            if (itemView == null) {
                itemView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.mitglieder_public_item_large,parent,false);
            }
            //List item to work with
            MitgliederPublicSenatsvorstandItems currentItem = ListItems.get(position);
            //Fill view
            TextView Fullname = itemView.findViewById(R.id.textViewTitle);
            TextView Groups = itemView.findViewById(R.id.textViewFullDate);
            ImageView Thumbnail = itemView.findViewById(R.id.imageViewProfile);

            // Sets name and groups, then loads the picture from the base URL plus cdn/mitglieder/
            // plus the item's file name. The profile placeholder stays if loading fails.
            Fullname.setText(currentItem.getFullName());
            Groups.setText(currentItem.getGroup());
            //Set thumbnail
            Picasso.with(getContext()).
                    load(g.getBaseURL() + "cdn/mitglieder/" + currentItem.getImageURL()).
                    placeholder(R.mipmap.profile_placeholder). error(R.mipmap.profile_placeholder).
                    into(Thumbnail);

            return itemView;
        }
    }
}
