/*
 * Version screen with one contact button whose tap opens an email draft through a chooser.
 * onCreate sets the title and the Up arrow and makes this activity the button's listener, and
 * onClick then handles the tap by the view's id.
 */
package de.drabero.knz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.example.lukasz.knz.R;

public class InformationenVersionActivity extends AppCompatActivity implements View.OnClickListener{

    private Globals g = Globals.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informationen_version);

        getSupportActionBar().setTitle("Informationen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        registerButtonClickCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock timer starts when this screen leaves the foreground and stops again in onResume.
        // This screen is also recorded as the last activity.
        ActivityLock.getInstance(this,getApplicationContext()).startTimer();
        g.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this,getApplicationContext()).stopTimer();
    }

    private void registerButtonClickCallback() {
        Button KontaktButton = findViewById(R.id.buttonKontakt);
        // The activity itself is the listener, so the tap lands in onClick below.
        KontaktButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the contact button is handled; any other id does nothing.
        switch (v.getId()) {
            //Button Kontakt
            case R.id.buttonKontakt:
                // A mailto URI with ACTION_SENDTO keeps the choice to email apps, and the subject
                // is prefilled.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.fromParts("mailto","info@company.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Kontaktanfrage");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, ""));
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, including the Up arrow, closes the screen.
        finish();
        return true;
    }
}
