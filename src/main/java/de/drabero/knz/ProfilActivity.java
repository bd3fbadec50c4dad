/*
 * Shows the profile of the user whose id and session Globals holds, and lets them change the
 * photo, open edit screens or log out. onCreate wires the buttons and calls getData, whose
 * asynchronous GET keeps the response in DataArray and fills the name, the joined function list
 * and two photo views. pushChooseImage opens a picker; onActivityResult decodes the pick and its
 * Exif rotation into ImageBitmap and ImageRotation and, 250 ms later, calls setData, which
 * rotates, shows and uploads it, then calls getData again on success. logOut posts, clears Globals
 * and the stored login, and restarts at UebersichtActivity.
 */
package de.drabero.knz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilActivity extends AppCompatActivity implements View.OnClickListener {

    //==============================================================================================
    // Define vars
    //==============================================================================================
    // Define closed classes
    private Globals g = Globals.getInstance();

    /**
     * Holds the latest getData response; being static, it is shared by every instance and replaced
     * on each successful load.
     */
    public static JSONObject DataArray;

    /**
     * Both image views are assigned only in getData's success handler, and setData draws into
     * them, so a photo upload relies on an earlier successful load.
     */
    private ImageView imageViewProfile;
    private ImageView ImageViewProfileHeader;

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    public static final int CHOOSE_IMAGE = 1;
    /**
     * String produced by ImageUtil.convert from the rotated bitmap and sent as the "image"
     * parameter.
     */
    private String ImageDataEncoded;
    /**
     * Set to the decoded pick in onActivityResult, then replaced by its rotated copy in setData.
     */
    private Bitmap ImageBitmap;
    /**
     * Clockwise degrees taken from the Exif orientation: 0, 90, 180 or 270.
     */
    private int ImageRotation;

    private ProgressBar progressBar;

    //==============================================================================================
    // Handle create view
    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);

        // Set the activity title
        getSupportActionBar().setTitle("Mein Profil");

        //--------------------------------------------------------------------------------------
        // Enable action BAR (Back Button)
        //--------------------------------------------------------------------------------------
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //----------------------------------------------------------------------------------------------
        // Initiate the progressBar Variable
        //  We are have set to Visibility on INVISIBLE to prevent flickering of the ui
        //----------------------------------------------------------------------------------------------
        progressBar = findViewById(R.id.progressBar);
        DoubleBounce drawable = new DoubleBounce();
        progressBar.setIndeterminateDrawable(drawable);
        progressBar.setVisibility(View.INVISIBLE);

        // Buttons are wired before the profile request is sent, so the edit screens can be opened
        // while it is still running.
        registerButtonClickCallback();

        //Loading the values of user
        getData();

    }

    //==============================================================================================
    // Lock the APP du too inactivity
    //==============================================================================================
    @Override
    protected void onPause() {
        // The lock timer starts whenever the screen leaves the foreground. onResume stops it again
        // when the user returns before it fires.
        super.onPause();

        //Start ActivityLock Timer (Timer to lock app after X minutes)
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();

        //Save the activity when minimize
        g.setLastActivity(this);
    }

    //==============================================================================================
    // Handle Resume
    //==============================================================================================
    @Override
    protected void onResume() {
        super.onResume();

        //Clear ActivityLock Timer (Timer to lock app after X minutes)
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();

    }

    //==============================================================================================
    // Create the navigation menu
    //==============================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the profil_abmelden item that onOptionsItemSelected turns into a
        // logout.
        getMenuInflater().inflate(R.menu.profil_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //==============================================================================================
    // Methods to receive the profile data from server
    //==============================================================================================
    private void getData() {


        RequestParams params = new RequestParams();

        // The GET sends these four values as query parameters; all but the fixed request type come
        // from Globals.
        params.put("type", "profile_detail_get");
        params.put("api_key", g.getAPIKey());
        params.put("user_id", g.getUserID());
        params.put("session", g.getSession());

        // Send request and transmit data collected
        AsyncHttpClient client = new AsyncHttpClient();
        // Only the JSON object overload is overridden, so array responses and failures leave the
        // screen and DataArray unchanged.
        client.get(g.getAPIURL(),params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                DataArray = response;

                //----------------------------------------------------------------------------------
                // Stop the progressBar
                //----------------------------------------------------------------------------------
                progressBar.setVisibility(View.INVISIBLE);

                //----------------------------------------------------------------------------------
                // Get the text and image views
                //----------------------------------------------------------------------------------
                final TextView textViewTitle = findViewById(R.id.textViewTitle);
                final TextView textViewFullDate = findViewById(R.id.textViewFullDate);

                imageViewProfile = findViewById(R.id.imageViewProfile);

                ImageViewProfileHeader = findViewById(R.id.imageViewProfileHeader);

                //----------------------------------------------------------------------------------
                // Process the returned response
                //----------------------------------------------------------------------------------
                try
                {
                    //Here we get the function and join the array items into a plain string
                    String funktion = DataArray.getString("funktion");
                    // When the field is a JSON array, getString returns its JSON text; stripping
                    // quotes and brackets and then spacing the commas turns ["Vorstand","Kasse"]
                    // into "Vorstand, Kasse".
                    funktion = funktion.replace("\"","");
                    funktion = funktion.replace("[","");
                    funktion = funktion.replace("]","");
                    funktion =funktion.replace(",",", ");

                    // Name and function are set before the photo key is read, so a missing "foto"
                    // throws after the text views are filled and only the images stay unloaded.
                    textViewTitle.setText(DataArray.getString("vorname") + " " + DataArray.getString("nachname"));
                    textViewFullDate.setText(funktion);
                        // Both views load the same URL under the cdn/mitglieder path; only this
                        // one gets placeholder and error images.
                        Picasso.with(getApplicationContext())
                                .load(g.getBaseURL()+"cdn/mitglieder/"+DataArray.getString("foto"))
                                .placeholder(R.mipmap.profile_placeholder)
                                .error(R.mipmap.profile_placeholder)
                                .into(imageViewProfile);

                    Picasso.with(getApplicationContext())
                            .load(g.getBaseURL()+"cdn/mitglieder/"+DataArray.getString("foto"))
                            .into(ImageViewProfileHeader);

                } catch (JSONException e) {
                    // A missing or unreadable key ends processing at that point; the exception is
                    // only printed.
                    e.printStackTrace();
                }

            }

        });

    }

    //==============================================================================================
    // Methods to save the profile data on server
    //==============================================================================================
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setData() {

        // setData is the only place that shows the progress bar. It is hidden again when the
        // getData that follows a successful upload succeeds, or when the upload is refused.
        progressBar.setVisibility(View.VISIBLE);

        //rotation
        // The angle is the one the picked image carries in its Exif orientation. At 90 degrees a
        // 4000x3000 bitmap becomes 3000x4000.
        Matrix m = new Matrix();
        m.postRotate(ImageRotation);
        // With filter set to true the pixels are resampled smoothly; at 0 degrees the matrix is
        // the identity and the size stays the same.
        ImageBitmap = Bitmap.createBitmap(ImageBitmap, 0, 0, ImageBitmap.getWidth(), ImageBitmap.getHeight(), m, true);

        // UI
        imageViewProfile.setImageBitmap(ImageBitmap);
        // Both views show the rotated local bitmap at once, before the server answers.
        ImageViewProfileHeader.setImageBitmap(ImageBitmap);

        // Encoding happens after the rotation, so the server receives the corrected orientation.
        ImageDataEncoded = ImageUtil.convert(ImageBitmap);

        RequestParams params = new RequestParams();

        params.put("user_id", g.getUserID());
        params.put("image", ImageDataEncoded);


        // Send request and transmit data collected
        AsyncHttpClient client = new AsyncHttpClient();
        // Unlike getData, type, api_key and session travel in the URL, while user_id and the image
        // go in the POST body.
        client.post(g.getAPIURL() + "?type=profile_edit_picture&api_key=" + g.getAPIKey() + "&session=" + g.getSession(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                //----------------------------------------------------------------------------------
                // Process the returned response
                //----------------------------------------------------------------------------------
                try
                {
                    // Any first element other than "wrong user_id" counts as success and reloads
                    // the profile, which also hides the progress bar again.
                    if (!(response.get(0).equals("wrong user_id")))
                    {
                        getData();
                    }
                    else
                    {
                        //------------------------------------------------------------------------------
                        // Show error dialog
                        //------------------------------------------------------------------------------
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ein unerwarteter Fehler ist aufgetreten. Bitte versuchen Sie es erneut!");
                        // The listener does nothing; pressing OK only closes the dialog.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.create().show();
                        progressBar.setVisibility(View.INVISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    //==============================================================================================
    // Register button handler
    //==============================================================================================
    private void registerButtonClickCallback() {

        // set a on click listener
        Button buttonMitgliedsausweis = findViewById(R.id.buttonMitgliedsausweis);
        Button buttonKontaktdaten = findViewById(R.id.buttonKontaktdaten);
        Button buttonBeruflich = findViewById(R.id.buttonBeruflich);
        Button buttonKontodaten = findViewById(R.id.buttonKontodaten);
        Button buttonDatenfreigabe = findViewById(R.id.buttonDatenfreigabe);
        Button buttonPasswort = findViewById(R.id.buttonPasswort);
        Button buttonEinstellungen = findViewById(R.id.buttonEinstellungen);

        // All seven buttons share this activity as listener; onClick tells them apart by view id.
        buttonMitgliedsausweis.setOnClickListener(this);
        buttonKontaktdaten.setOnClickListener(this);
        buttonBeruflich.setOnClickListener(this);
        buttonKontodaten.setOnClickListener(this);
        buttonDatenfreigabe.setOnClickListener(this);
        buttonPasswort.setOnClickListener(this);
        buttonEinstellungen.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each case opens a separate screen on top of this one, so back returns here; any other id
        // does nothing.
        switch (view.getId()) {
            case R.id.buttonMitgliedsausweis:
                intent = new Intent(this,WalletPassActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonKontaktdaten:
                intent = new Intent(this,ProfilEditKontaktdatenActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonBeruflich:
                intent = new Intent(this,ProfilEditBeruflichActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonKontodaten:
                intent = new Intent(this,ProfilEditKontodatenActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonDatenfreigabe:
                intent = new Intent(this,ProfilEditDatenfreigabeActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonPasswort:
                intent = new Intent(this,ProfilEditPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonEinstellungen:
                intent = new Intent(this,ProfilEditEinstellungenActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    //==============================================================================================
    // Handles click on LOGOUT and calls the logout method
    //==============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The logout item calls logOut and then returns the superclass result; any other item,
        // including the up arrow enabled in onCreate, finishes this screen.
        if (item.getItemId() == R.id.profil_abmelden){
            logOut();
        } else {
            // close this activity
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks are ignored after the superclass call.
        if (requestCode == CHOOSE_IMAGE && resultCode == RESULT_OK) {
            if (data == null)
                return;

            // try-with-resources closes the stream; a second stream is opened for Exif because
            // decodeStream has consumed this one.
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                // decodeStream returns null when the content cannot be decoded as an image. Such a
                // pick is not processed.
                ImageBitmap = BitmapFactory.decodeStream(inputStream);

                // Process the picked image after a short delay (API 26+ only)
                if (ImageBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try (InputStream exifStream = getContentResolver().openInputStream(data.getData())) {
                        // The InputStream constructor of android.media.ExifInterface needs API 24,
                        // which this O check covers; a missing tag falls back to
                        // ORIENTATION_NORMAL.
                        int orientation = new ExifInterface(exifStream).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Only the three plain rotations map to degrees, e.g. ROTATE_270 gives
                        // 270; normal, flipped and transposed orientations all give 0.
                        ImageRotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                    }
                    // A Handler created without a looper binds to this thread's, so setData runs
                    // on the UI thread 250 ms later with the ImageBitmap and ImageRotation set
                    // above.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setData();
                        }
                    }, 250);
                }

            } catch (FileNotFoundException e) {
                // An unreadable URI or stream is only logged, and no upload is scheduled.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void pushChooseImage(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent,CHOOSE_IMAGE);
    }

    public int getRotationDegree() {
        // Walks the cameras by index and returns the sensor orientation of the first back-facing
        // one, a multiple of 90, or 0 when none faces back.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo); // check for thees cameras
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { // for the first back camera
                return cameraInfo.orientation;
            }
        }
        return 0;
    }


    public static Bitmap rotateImage(Bitmap src,float degree) {
        //create a new matrix object and postrotate the degree
        Matrix matrix = new Matrix();
        // postRotate turns clockwise, and createBitmap sizes the result to the rotated bounds,
        // e.g. 180 degrees keeps 4000x3000 while 90 swaps the sides.
        matrix.postRotate(degree);
        //create a new bitmap object here
        return Bitmap.createBitmap(src,0,0,src.getWidth(),src.getHeight(),matrix,true);
    }

    //==============================================================================================
    // Logging out
    //==============================================================================================
    private void logOut() {

        RequestParams params = new RequestParams();

        // Only user_id and session go in the body; api_key is appended to the URL.
        params.put("user_id", g.getUserID());
        params.put("session", g.getSession());

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(g.getAPIURL() + "?type=profile_logout&api_key=" + g.getAPIKey(),params, new JsonHttpResponseHandler() {

            // The local logout happens only on an array response; a failed request leaves Globals
            // and the stored login as they were.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                // set initial values
                g.setUserID("");
                g.setSession("");
                g.setIsLoggedIn(false);

                //--------------------------------------------------------------------------------------
                // Save user preferences
                //--------------------------------------------------------------------------------------
                // Get the default shared preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ProfilActivity.this);
                SharedPreferences.Editor editor = settings.edit();

                // Remove the stored login
                editor.remove("UserID");
                editor.remove("UserSession");
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                editor.apply();

                // finish and start uebersicht
                Intent intent = new Intent(ProfilActivity.this,UebersichtActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the existing task, so back
                // cannot return to this profile after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(intent);

            }

        });

    }

}
