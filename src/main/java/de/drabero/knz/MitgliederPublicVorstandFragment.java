/*
 * Loads the board members of one group from the public API and shows each as a row with name,
 * group text and profile image. onCreateView clears the row list, starts the request and returns
 * the inflated layout. The success callback runs later: it stores the reply in the static
 * DataArray, turns each entry into an item in populateList, and only then attaches an adapter in
 * populateListView. The adapter is built over ListItems itself, so that list must be filled before
 * the adapter is created.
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

public class MitgliederPublicVorstandFragment extends Fragment {

    private Globals g = Globals.getInstance();
    /**
     * Static, so it is shared by every instance of this fragment, and the latest reply overwrites
     * it.
     */
    public static JSONArray DataArray;
    private List<MitgliederPublicVorstandItems> ListItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment object can outlive its view, so clearing here keeps a second onCreateView
        // from adding every member again.
        ListItems.clear(); //Clear list
        // The request runs asynchronously; the rows appear only when onSuccess fires, after the
        // layout below has been returned.
        getData();
        return inflater.inflate(R.layout.fragment_mitglieder_public_vorstand, container, false);
    }

    private void getData() {
        final RequestParams requestParams = new RequestParams();
        // Asks the API for only this group's members.
        String[] filter = {"geschaeftsfuehrender-vorstand"};
        requestParams.put("type", "members_public");
        requestParams.put("filter", filter);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getPublicAPIURL(), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuscode, Header[] headers, JSONArray timeline) {
                // The screen was left before the answer came: there is no list to fill.
                if (getActivity() == null) return;
                DataArray = timeline;
                populateList();
                populateListView();
            }
        });
    }

    /**
     * Each entry of DataArray is itself an array: slot 0 is the ID, slots 2 and 3 are joined with
     * a space into the full name, slot 6 is the group list and slot 5 the image file name. An
     * entry that throws is skipped alone, and the rest are still added.
     */
    private void populateList() {

        for (int i = 0; i < DataArray.length(); i++) {
            try {
                JSONArray jTemp = DataArray.getJSONArray(i);

                // Turns the JSON text of the group array into a readable list: ["A","B"] loses its
                // quotes and brackets to become A,B, and the comma then gets a space, giving "A,
                // B".
                String group = jTemp.get(6).toString().replace("\"","").replace("[","").replace("]","").replace(",",", ");

                ListItems.add(new MitgliederPublicVorstandItems(  //Add to vorstand list
                        jTemp.get(0).toString(),
                        jTemp.get(2).toString() + " " + jTemp.get(3).toString(),
                        group,
                        jTemp.get(5).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView() {
        ListAdapter adapter = new ListAdapter();
        // The ListView is looked up through the host activity, so it must be in the view hierarchy
        // when the reply arrives.
        ListView list = getActivity().findViewById(R.id.MitgliederlistViewVorstand);
        list.setAdapter(adapter);
    }

    private class ListAdapter extends ArrayAdapter<MitgliederPublicVorstandItems> {
        public ListAdapter() {
            // The adapter reads ListItems directly, which is why getView can index into it by
            // position.
            super(getActivity(), R.layout.mitglieder_public_item_large, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; only a new one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mitglieder_public_item_large, parent, false);
            }

            MitgliederPublicVorstandItems currentItem = ListItems.get(position);

            TextView title = convertView.findViewById(R.id.textViewTitle);
            TextView date = convertView.findViewById(R.id.textViewFullDate);
            ImageView imgProfile = convertView.findViewById(R.id.imageViewProfile);

            title.setText(currentItem.getFullName());
            // The second text line shows the group text.
            date.setText(currentItem.getGroup());

            // The image address is the base URL, then "cdn/mitglieder/", then the file name from
            // slot 5; the placeholder shows while loading and when loading fails.
            Picasso.with(getContext())
                    .load(g.getBaseURL() + "cdn/mitglieder/" + currentItem.getImageURL())
                    .placeholder(R.mipmap.profile_placeholder)
                    .error(R.mipmap.profile_placeholder)
                    .into(imgProfile);

            return convertView;
        }
    }

}
