/*
 * Shows the media of one news item as a three-column grid and opens a slideshow dialog when a tile
 * is tapped. onCreate reads the item id from the starting intent. It wires the grid to an adapter
 * that shares the images list, and then calls getData, which asks the public API for that item.
 * The file names in the answer become image or video entries in that same list, so notifying the
 * adapter is enough to redraw the grid. Tapping a tile hands the list and the tapped position to
 * the dialog, and the progress dialog stays up only while the request runs.
 */
package de.drabero.knz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HoehepunktGalleryActivity extends AppCompatActivity {

    private String TAG = HoehepunktGalleryActivity.class.getSimpleName();
    private String itemID;

    private Globals g = Globals.getInstance();
    private static final String endpoint = "http://api.androidhive.info/json/glide.json";

    private ProgressDialog pDialog;
    private ArrayList<GalleryImage> images;
    private GalleryAdapter mAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hoehepunkt_gallery);

        getSupportActionBar().setTitle("Aktuelles");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The id is null when the intent lacks this extra; it is later sent as the item parameter
        // in getData.
        itemID = intent.getStringExtra("item_id");

        recyclerView = findViewById(R.id.GalleryRecyclerView);

        pDialog = new ProgressDialog(this);
        images = new ArrayList<>();
        // The adapter holds this same list object, so getData fills images in place instead of
        // replacing it, and the click handler below always sees the current entries.
        mAdapter = new GalleryAdapter(getApplicationContext(), images);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new GalleryGridSpacing(3, 12, false));

        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Bundle bundle = new Bundle();
                // The whole list goes to the dialog together with the tapped index, so the dialog
                // receives every entry and knows which one was tapped.
                bundle.putSerializable("images", images);
                bundle.putInt("position", position);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance();
                newFragment.setArguments(bundle);
                newFragment.show(ft, "slideshow");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Called last, so the list, adapter and grid all exist before a response can arrive.
        getData();
    }

    /**
     * Sends type=hoehepunkte and the item id to the public API URL; the answer is expected to be
     * an array whose first element is the item's own data array.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        params.put("type", "hoehepunkte");
        params.put("item", itemID);



        pDialog.setMessage("Bildergalerie wird geladen ...");
        pDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();


        // Make RESTful webservice call using AsyncHttpClient object
        client.get(g.getPublicAPIURL(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                try {

                    // The item's fields come as a nested array: index 1 holds the path segment
                    // used in every URL built below, and index 5 holds the array of media file
                    // names.
                    JSONArray DataArray = jsonArray.getJSONArray(0);

                    GalleryImage galleryImage;
                    JSONArray implodedGallery = DataArray.getJSONArray(5);

                    // The list is emptied before refilling, so no earlier entries stay in the
                    // grid.
                    pDialog.dismiss();
                    images.clear();

                    for (int i = 0; i < implodedGallery.length(); i++) {

                        // The extension is the text after the last dot, so "clip.final.mp4" gives
                        // "mp4"; a name with no dot yields the whole name, because lastIndexOf
                        // returns -1 and the substring then starts at 0. The checks below are
                        // case-sensitive, so "IMG.JPG" matches neither branch and is skipped.
                        String fileExt = implodedGallery.getString(i).substring(implodedGallery.getString(i).lastIndexOf(".") + 1, implodedGallery.getString(i).length());
                        String imgURL = g.getBaseURL() +"cdn/aktuelles/" + DataArray.getString(1) + "/" + implodedGallery.getString(i);
                        // Thumbnails are expected in a thumbs subfolder with a thumb_ prefix, so
                        // "a.jpg" becomes ".../thumbs/thumb_a.jpg".
                        String thumbURL = g.getBaseURL() +"cdn/aktuelles/" + DataArray.getString(1) + "/thumbs/thumb_" + implodedGallery.getString(i);


                        // Images use the thumbnail for the small and medium sizes and the full
                        // file as the large size.
                        if(fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("png")){

                            galleryImage = new GalleryImage();
                            galleryImage.setName("");
                            galleryImage.setSmall(thumbURL);
                            galleryImage.setMedium(thumbURL);
                            galleryImage.setLarge(imgURL);
                            galleryImage.setTimestamp("");
                            galleryImage.setType("imgage");

                            // adding gallery image to array
                            images.add(galleryImage);

                        }else if(fileExt.equals("mp4") || fileExt.equals("mov")){

                            // Videos keep the file URL in url and show a shared placeholder
                            // picture at all three sizes; files with any other extension are
                            // dropped.
                            String videoURL = g.getBaseURL() +"cdn/aktuelles/" + DataArray.getString(1) + "/" + implodedGallery.getString(i);

                            galleryImage = new GalleryImage();
                            galleryImage.setName("");
                            galleryImage.setSmall(g.getBaseURL() +"/img/base/video_placeholder_app.jpg");
                            galleryImage.setMedium(g.getBaseURL() +"/img/base/video_placeholder_app.jpg");
                            galleryImage.setLarge(g.getBaseURL() +"/img/base/video_placeholder_app.jpg");
                            galleryImage.setTimestamp("");
                            galleryImage.setType("video");
                            galleryImage.setUrl(videoURL);

                            // adding gallery image to array
                            images.add(galleryImage);

                        }
                    }

                    // A single notify after the loop redraws the grid for all added entries.
                    mAdapter.notifyDataSetChanged();

                } catch (JSONException error) {
                    // Any missing or mistyped field closes the screen, even if some entries were
                    // already added.
                    pDialog.dismiss(); // Hide progress dialog
                    finish();
                }
            }

            @Override
            public void onFinish() {
                // Also hides the progress dialog when the request failed or its answer was no list.
                pDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the Up arrow, closes the screen.
        finish();
        return true;
    }
}
