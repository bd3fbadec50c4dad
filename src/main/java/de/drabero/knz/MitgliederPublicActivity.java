/*
 * Shows the public board members screen and ties it into the app lock. onCreate sets the layout
 * and the Up button and adds the three board fragments. onPause starts the lock countdown and
 * records this screen as the last one, and onResume cancels the countdown.
 */
package de.drabero.knz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;

/**
 * Public board members for visitors: hosts the three board fragments one below the other. Each
 * fragment looks up its own list through the activity when its data arrives, so all three are
 * added at once.
 */
public class MitgliederPublicActivity extends AppCompatActivity {

    /**
     * The Globals singleton, used here only to record this screen as the last one paused.
     */
    private Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitglieder_public);

        getSupportActionBar().setTitle("Mitglieder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the containers already hold their restored boards.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container_vorstand, new MitgliederPublicVorstandFragment())
                .add(R.id.fragment_container_senatsvorstand, new MitgliederPublicSenatsvorstandFragment())
                .add(R.id.fragment_container_gesamtvorstand, new MitgliederPublicGesamtvorstandFragment())
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The application context is passed on so the lock runnable, which may fire minutes later,
        // reads preferences without needing this activity.
        ActivityLock.getInstance(MitgliederPublicActivity.this, getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after super.onResume, so when the app is locked the PIN screen starts over this
        // resumed screen.
        ActivityLock.getInstance(MitgliederPublicActivity.this, getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen.
        finish();
        return true;
    }
}
