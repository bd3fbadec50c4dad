/*
 * Shows one member's data as a list of mixed rows. onCreate takes the member id from the "item_id"
 * extra and issues a GET with type "member" and the session from Globals. A JSON-array reply is
 * stored in DataArray, wrapped row by row into MitgliedItems, and handed to ListAdapter. The
 * adapter inflates a different layout for each row type named at index 0: "profile", "group",
 * "detail" or "action". Action rows wire a button to call, mail or open a web address, with the
 * call permission requested through EasyPermissions on Android 6 and later. onPause starts the app
 * lock timer and onResume stops it.
 */
package de.drabero.knz;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import pub.devrel.easypermissions.EasyPermissions;

public class MitgliedActivity extends AppCompatActivity {
    private Globals g = Globals.getInstance();
    private String itemID;
    /**
     * Static, so it is shared by every instance. Each successful fetch replaces it before the list
     * is built.
     */
    public static JSONArray DataArray;
    /**
     * Backs the adapter; populateList only appends to it.
     */
    private List<MitgliedItems> ListItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitglied);

        getSupportActionBar().setTitle("Mitglieder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = getIntent();
        // Sent to the server as the "item" parameter.
        itemID = intent.getStringExtra("item_id");

        getData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with stopTimer in onResume: the lock timer runs only while this screen is not
        // shown.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    private void getData() {
        RequestParams params = new RequestParams();
        params.put("type", "member");
        params.put("item", itemID);
        params.put("api_key", g.getAPIKey());
        // Uses the session Globals received at login; api_key and the other parameters travel in
        // the GET query.
        params.put("session", g.getSession());

        // Http-Client und -Request ausführen
        AsyncHttpClient client = new AsyncHttpClient();
        // Only a JSON-array reply is handled. It fills the items before attaching the adapter,
        // because the adapter reads ListItems.
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {

            // Daten empfangen
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                DataArray = response;
                populateList();
                populateListView();
            }

        });
    }


    private void populateList() {
        // Each element must be an array. One that fails to read is printed and skipped, so the
        // remaining rows still show.
        for (int aktuellerRecord = 0; aktuellerRecord < DataArray.length(); aktuellerRecord++) {
            try {
                JSONArray thisLine = (JSONArray) DataArray.get(aktuellerRecord);
                ListItems.add(new MitgliedItems(thisLine));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void populateListView() {
        ArrayAdapter<MitgliedItems> adapter = new ListAdapter();
        ListView list = findViewById(R.id.MitgliedlistView);
        list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the up arrow enabled in onCreate, closes this screen and
        // returns to the previous one.
        finish();
        return true;
    }

    /**
     * Rows are arrays; index 0 is the type, and the meaning of later indexes depends on it, as
     * handled in getView.
     */
    private class ListAdapter extends ArrayAdapter<MitgliedItems> {
        public ListAdapter() {
            super(MitgliedActivity.this, R.layout.mitglied_item_group, ListItems);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            JSONArray MitgliedsData;
            View itemView = view;

            // Make sure we have a view to work with (may have been given null)
            if (itemView == null) {
                // Fallback when nothing is recycled. Each known type below inflates its own fresh
                // layout anyway, so a recycled view is returned only for an unknown type.
                itemView = getLayoutInflater().inflate(R.layout.mitglied_item_group, parent, false);
            }

            final MitgliedItems MI = ListItems.get(position);

            try {
                MitgliedsData = MI.getMitgliedItem();




                final String itemType = MitgliedsData.get(0).toString();

                if(itemType.equals("profile")) {
                    itemView = getLayoutInflater().inflate(R.layout.mitglied_item_head, parent, false);
                    TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                    TextView textViewGroup = itemView.findViewById(R.id.textViewGroup);
                    TextView textViewShortName = itemView.findViewById(R.id.textViewShortName);

                    ImageView imageViewProfile=itemView.findViewById(R.id.imageViewProfile);
                    ImageView imageViewProfileHeader=itemView.findViewById(R.id.imageViewProfileHeader);

                    // Index 4 is the group list as JSON text. Stripping quotes and brackets and
                    // spacing commas turns ["A","B"] into "A, B". A comma inside a name gets the
                    // space as well.
                    String groupList = MI.getMitgliedItem().get(4).toString().replace("\"", "").replace("[", "").replace("]", "").replace(",", ", ");

                    textViewTitle.setText(MI.getMitgliedItem().get(1).toString());
                    textViewShortName.setText(MI.getMitgliedItem().get(5).toString());
                    textViewGroup.setText(groupList);

                    // Both the small and the header image load the same file, named at index 2,
                    // from cdn/mitglieder/ under the base URL. The placeholder shows while loading
                    // and on error.
                    Picasso.with(getApplicationContext())
                            .load( g.getBaseURL() + "cdn/mitglieder/" + MI.getMitgliedItem().get(2).toString())
                            .placeholder(R.mipmap.profile_placeholder)
                            .error(R.mipmap.profile_placeholder)
                            .into(imageViewProfile);

                    Picasso.with(getApplicationContext())
                            .load( g.getBaseURL() + "cdn/mitglieder/" + MI.getMitgliedItem().get(2).toString())
                            .placeholder(R.mipmap.profile_placeholder)
                            .error(R.mipmap.profile_placeholder)
                            .into(imageViewProfileHeader);

                }

                if(itemType.equals("group")) {
                    itemView = getLayoutInflater().inflate(R.layout.mitglied_item_group, parent, false);
                    TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(MI.getMitgliedItem().get(1).toString());
                }

                if(itemType.equals("detail")) {
                    itemView = getLayoutInflater().inflate(R.layout.mitglied_item_detail, parent, false);
                    TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                    TextView textViewValue = itemView.findViewById(R.id.textViewValue);

                    textViewTitle.setText(MI.getMitgliedItem().get(1).toString());
                    textViewValue.setText(MI.getMitgliedItem().get(2).toString());
                }

                if(itemType.equals("action")) {
                    itemView = getLayoutInflater().inflate(R.layout.mitglied_item_action, parent, false);
                    TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
                    TextView textViewValue = itemView.findViewById(R.id.textViewValue);
                    ImageView imageViewAction = itemView.findViewById(R.id.imageViewAction);
                    Button buttonAction = itemView.findViewById(R.id.buttonAction);

                    textViewTitle.setText(MI.getMitgliedItem().get(1).toString());
                    textViewValue.setText(MI.getMitgliedItem().get(2).toString());

                    final String itemValue = MI.getMitgliedItem().get(2).toString();

                    // Index 3 names the action kind. Each kind sets its own icon and click
                    // behaviour, and any other kind leaves the button without a listener.
                    if(MI.getMitgliedItem().get(3).toString().equals("phone") ){
                        imageViewAction.setImageResource(R.mipmap.button_icon_phone);

                        // Strips separators before dialing. For example, "0171 / 123-45.6" becomes
                        // "0171123456", while a leading "+" is kept.
                        final String finalRawNumber = itemValue.replace("/","").replace(",","").replace(":","").replace(".","").replace("-","").replace(" ", "");
                        buttonAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + finalRawNumber));
                                // Before Android 6 the permission comes with installation. Later
                                // versions start the call only if it is already granted at tap
                                // time; otherwise they request it with code 1001.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    startActivity(callIntent);
                                } else {
                                    if (EasyPermissions.hasPermissions(MitgliedActivity.this, Manifest.permission.CALL_PHONE)) {
                                        startActivity(callIntent);
                                    } else {
                                        EasyPermissions.requestPermissions(MitgliedActivity.this, "Um den Anruf starten zu können, braucht die App Ihre Freigabe.", 1001, Manifest.permission.CALL_PHONE);
                                    }
                                }
                            }
                        });
                    }

                    if(MI.getMitgliedItem().get(3).toString().equals("email") ){
                        imageViewAction.setImageResource(R.mipmap.button_icon_mail);

                        buttonAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row value becomes the mailto address, with an empty subject
                                // and body, and the user picks the mail app from a chooser.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", itemValue, null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                startActivity(Intent.createChooser(intent, ""));
                            }
                        });
                    }

                    if(MI.getMitgliedItem().get(3).toString().equals("web") ){
                        imageViewAction.setImageResource(R.mipmap.button_icon_web);

                        buttonAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row value is parsed as the web address as it stands.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(itemValue)));
                            }
                        });
                    }

                }



            } catch (JSONException e) {
                e.printStackTrace();
            }


            return itemView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Kontrolle der Berechtigungen und Handhabung derer
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MitgliedActivity.this);
    }
}
