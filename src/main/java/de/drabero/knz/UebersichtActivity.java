/*
 * Runs the overview screen: a navigation drawer plus a fragment container whose contents and menu
 * depend on the login flag in the shared Globals singleton. onCreate builds the drawer, adds the
 * member or public overview fragment, and removes the stored user id and session when not logged
 * in. It then checks for a pending direct push that opens a message screen. The lifecycle methods
 * start and stop the ActivityLock timer, and onResume rebuilds the drawer menu; on a return from
 * the background outside debug mode, it posts device and app details to the analytics API on a
 * worker thread.
 */
package de.drabero.knz;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.lukasz.knz.R;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The activity is its own drawer item listener; it registers itself in both onCreate and onResume,
 * each time right after the menu is inflated.
 */
public class UebersichtActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Globals
    private Globals g = Globals.getInstance();
    /**
     * Supplies every device, app and network value that initAnalytics sends.
     */
    private PixoAnalytics Analytics = PixoAnalytics.getInstance();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    private List<UebersichtItems> ListItems = new ArrayList<>();

    public static JSONArray DataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uebersicht);

        getSupportActionBar().setTitle("Übersicht");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Drawer Layout
        mDrawerLayout = findViewById(R.id.activity_uebersicht);
        // The toggle links the drawer to the action bar's home button; the two strings are the
        // accessibility descriptions for opening and closing.
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

        // As a drawer listener the toggle keeps its indicator in step while the drawer slides;
        // syncState then matches it to the drawer's current state.
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        // Fragment Transaction
        FragmentManager fragmentManager = getFragmentManager();
        // One transaction serves both branches below and is committed once in each, even when a
        // recreation means nothing was added to it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Create navigation view
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Clearing first means only the menu inflated below is shown, whatever the view held
        // before.
        navigationView.getMenu().clear();

        // Check if is logged in
        if(g.getIsLoggedIn()){

            UebersichtFragment Uebersicht = new UebersichtFragment();
            // add() is used here because the container starts empty; after a recreation it already
            // holds the restored fragment. The drawer handler uses replace() instead.
            if (savedInstanceState == null) fragmentTransaction.add(R.id.fragment_container, Uebersicht);
            fragmentTransaction.commit();

            // Inflate navigation menu
            navigationView.inflateMenu(R.menu.navigation_menu);
            navigationView.setNavigationItemSelectedListener(this);

        } else {

            // Delete user id and session
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UebersichtActivity.this);
            // Both keys are removed so a logged-out user leaves no session behind; initAnalytics
            // then finds no UserID and reports a visitor.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("UserID");
            editor.remove("UserSession");
            editor.apply();

            // Add public fragment, unless a recreation restored it already
            UebersichtPublicFragment UebersichtPublic = new UebersichtPublicFragment();
            if (savedInstanceState == null) fragmentTransaction.add(R.id.fragment_container, UebersichtPublic);
            fragmentTransaction.commit();

            // Inflate navigation menu
            navigationView.inflateMenu(R.menu.navigation_public_menu);
            navigationView.setNavigationItemSelectedListener(this);

        }

        // Open an item directly if requested (direct push)
        checkDirectPush();

    }

    @Override
    public void onResume(){
        super.onResume();
        ActivityLock.getInstance(UebersichtActivity.this, getApplicationContext()).stopTimer();

        // Create navigation view
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The menu is rebuilt on every resume, so a login state changed on another screen shows up
        // in the drawer; the clear stops the inflated items from adding to those from onCreate.
        navigationView.getMenu().clear();

        // Check if is logged in
        if(g.getIsLoggedIn()){

            // Inflate navigation menu
            navigationView.inflateMenu(R.menu.navigation_menu);
            navigationView.setNavigationItemSelectedListener(this);

        } else {

            // Inflate navigation menu
            navigationView.inflateMenu(R.menu.navigation_public_menu);
            navigationView.setNavigationItemSelectedListener(this);

        }

        // Check if app was in background
        if(g.getAppWasInBackground() != null){
            // The flag is an object that can be null, so the outer null check keeps this unboxing
            // from throwing; it is reset before the upload so further resumes do not send again
            // until the flag is set once more.
            if(g.getAppWasInBackground()){

                // Reset appInBackground var
                g.setAppWasInBackground(false);

                // Start Analytics Thread in release mode
                if(!g.getDebug()){

                    // Start init Analytics Thread
                    initAnalytics();

                }

            }
        }

    }

    /**
     * Starts the lock countdown when leaving the screen. onStart and onResume stop it again if the
     * user comes back in time.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ActivityLock.getInstance(UebersichtActivity.this, getApplicationContext()).startTimer();

        // Records this screen in Globals each time it is paused.
        g.setLastActivity(UebersichtActivity.this);

    }

    /**
     * Stopped in onStart, so the timer is cancelled before the screen becomes visible again, and
     * in onResume, which also follows a pause that left the screen visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLock.getInstance(UebersichtActivity.this, getApplicationContext()).stopTimer();

    }

    /**
     * Opens a message screen only when every check holds: the direct flag is true, user id and
     * session are set, the user is logged in, and type and item id are present. For example, type
     * "mitteilung" with an item id starts MitteilungActivity with that id as "item_id". For any
     * other type, the flag stays true. It is called only from onCreate.
     */
    public void checkDirectPush(){

        // Check for null
        if(g.getGoToViewDirect() != null){
            if(g.getUserID() != null && g.getSession() != null){
                if(g.getIsLoggedIn()){

                    if(g.getGoToViewDirect()){
                        if(g.getDirectType() != null){
                            if(g.getDirectItemID() != null){

                                if(g.getDirectType().equals("mitteilung")){

                                    // The flag is cleared before starting the activity, so a later
                                    // onCreate does not open the same message again.
                                    g.setGoToViewDirect(false);
                                    Intent MitteilungIntent = new Intent(UebersichtActivity.this, MitteilungActivity.class);
                                    MitteilungIntent.putExtra("item_id", g.getDirectItemID());
                                    startActivity(MitteilungIntent);

                                }

                            }
                        }
                    }

                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes home button taps to open or close the drawer; returning true stops
        // any further handling of them.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * The overview item swaps the fragment in place, while each other known item starts another
     * activity on top of this one. Every path closes the drawer and returns true, which marks the
     * tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_uebersicht) {

            // Fragment Transaction
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Check if is logged in
            if(g.getIsLoggedIn()){

                UebersichtFragment Uebersicht = new UebersichtFragment();
                // replace removes whichever fragment is in the container, so choosing the overview
                // again after a login change swaps the public fragment for the member one, or the
                // other way round.
                fragmentTransaction.replace(R.id.fragment_container, Uebersicht);
                fragmentTransaction.commit();

            } else {

                UebersichtPublicFragment UebersichtPublic = new UebersichtPublicFragment();
                fragmentTransaction.replace(R.id.fragment_container, UebersichtPublic);
                fragmentTransaction.commit();

            }

        } else if (id == R.id.nav_hoehepunkte) {

            Intent HoehepunkteIntent = new Intent(UebersichtActivity.this, HoehepunkteActivity.class);
            startActivity(HoehepunkteIntent);

        } else if (id == R.id.nav_veranstaltungen) {

            Intent VeranstaltungenIntent = new Intent(UebersichtActivity.this, VeranstaltungenActivity.class);
            startActivity(VeranstaltungenIntent);

        } else if (id == R.id.nav_performances) {

            Intent AuftritteIntent = new Intent(UebersichtActivity.this, AuftritteActivity.class);
            startActivity(AuftritteIntent);

        } else if (id == R.id.nav_mitglieder) {

            // The login flag is read at tap time, so members and visitors reach different member
            // list screens from the same menu item.
            Intent MitgliederIntent = new Intent(UebersichtActivity.this, g.getIsLoggedIn() ? MitgliederActivity.class : MitgliederPublicActivity.class);
            startActivity(MitgliederIntent);

        } else if (id == R.id.nav_termine) {

            Intent TermineIntent = new Intent(UebersichtActivity.this, TermineActivity.class);
            startActivity(TermineIntent);

        } else if (id == R.id.nav_mitteilungen) {

            Intent MitteilungenIntent = new Intent(UebersichtActivity.this, MitteilungenActivity.class);
            startActivity(MitteilungenIntent);

        } else if (id == R.id.nav_informationen) {

            Intent InformationIntent = new Intent(UebersichtActivity.this, InformationActivity.class);
            startActivity(InformationIntent);

        }

        DrawerLayout drawer = findViewById(R.id.activity_uebersicht);
        // Runs for every id, including ones matched by no branch above, so the drawer always
        // closes.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Gathers the tracking values into request parameters and posts them on a new thread, keeping
     * network work off the UI thread. Any exception is printed and dropped, so a failed upload
     * never reaches the screen. It is called only from onResume.
     */
    private void initAnalytics(){

        // Start new thread with network task
        Thread AnalyticsClient = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Init RequestParams for JSON api upload
                    RequestParams TrackingParameter = new RequestParams();

                    // Check user id
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(UebersichtActivity.this);
                    // "none" is the default when no UserID is stored, for example after the
                    // logged-out branch of onCreate removed it.
                    String UserID = sharedPrefs.getString("UserID", "none");

                    // Check if is member
                    if(!UserID.equals("none")){

                        TrackingParameter.put("user_type", "member");
                        TrackingParameter.put("user_id", UserID);

                    } else {

                        TrackingParameter.put("user_type", "visitor");
                        // Visitors send an empty user_id, so the API receives the same set of keys
                        // for both user types.
                        TrackingParameter.put("user_id", "");

                    }

                    TrackingParameter.put("device_id", Analytics.getDeviceId(getApplicationContext()));
                    TrackingParameter.put("app_version", Analytics.getAppVersion());
                    TrackingParameter.put("app_build", Analytics.getAppBuild());
                    TrackingParameter.put("app_version_build", Analytics.getAppVersionBuild());

                    TrackingParameter.put("os", Analytics.getOs());
                    TrackingParameter.put("os_version", Analytics.getOsVersion());
                    TrackingParameter.put("os_build", Analytics.getOsBuild());
                    TrackingParameter.put("os_version_build", Analytics.getOsVersionBuild());

                    TrackingParameter.put("lan_ip", Analytics.getLanIp(getApplicationContext()));
                    TrackingParameter.put("wan_ip", Analytics.getWanIp());
                    TrackingParameter.put("network_type", Analytics.getNetworkType(getApplicationContext()));
                    TrackingParameter.put("language", Analytics.getLanguage());
                    TrackingParameter.put("locale", Analytics.getLocale());

                    TrackingParameter.put("device_oem", Analytics.getDeviceOEM());
                    TrackingParameter.put("device_platform", Analytics.getDevicePlatform());
                    TrackingParameter.put("device_type", Analytics.getDeviceType(getApplicationContext()));
                    TrackingParameter.put("screen_resolution", Analytics.getScreenResolution(getApplicationContext()));

                    TrackingParameter.put("first_install_date", Analytics.getFirstInstallDate(getApplicationContext()));
                    TrackingParameter.put("first_install_version", Analytics.getFirstInstallVersion(getApplicationContext()));

                    // Blocking client, already running on a background thread
                    SyncHttpClient client = new SyncHttpClient();

                    // The request type and API key go in the query string, and the tracking values
                    // go in the POST body. The synchronous client blocks this worker thread until
                    // the reply arrives, and the content of a JSON array reply is not used.
                    client.post(g.getAPIAnalyticsURL()+"?type=set_activity&api_key="+g.getAPIKey(), TrackingParameter, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The thread is not kept, so each return from the background starts a new one.
        AnalyticsClient.start(); // Start Thread

    }

}
