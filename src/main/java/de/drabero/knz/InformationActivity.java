/*
 * Information screen with nine buttons that all share one click handler.
 * registerButtonClickCallback makes this activity the listener of each button, and onClick picks
 * the action by the tapped view's id. The actions open the profile or login screen, email drafts
 * for help and error reports, the store page, a share sheet, the version screen, or web pages. The
 * profile branch reads the global login flag at the moment of the tap.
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

public class InformationActivity extends AppCompatActivity implements View.OnClickListener {


    private Globals g = Globals.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        getSupportActionBar().setTitle("Informationen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The buttons are looked up in the layout, so this must run after setContentView.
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

    // Buttons on Click Listener
    private void registerButtonClickCallback() {
        Button ProfilButton = findViewById(R.id.buttonProfil);
        Button HilfeButton = findViewById(R.id.buttonHilfe);
        Button BewertenButton = findViewById(R.id.buttonBewerten);
        Button TeilenButton = findViewById(R.id.buttonTeilen);
        Button FehlerButton = findViewById(R.id.buttonFehlerMelden);
        Button DatenschutzButton = findViewById(R.id.buttonDatenschutz);
        Button ImpressumButton = findViewById(R.id.buttonImpressum);
        Button VersionButton = findViewById(R.id.buttonVersion);
        Button InternetseiteButton = findViewById(R.id.buttonInternetseite);

        // Every button gets the same listener, so a new button needs a line here and a matching
        // case in onClick.
        ProfilButton.setOnClickListener(this);
        HilfeButton.setOnClickListener(this);
        BewertenButton.setOnClickListener(this);
        TeilenButton.setOnClickListener(this);
        FehlerButton.setOnClickListener(this);
        DatenschutzButton.setOnClickListener(this);
        ImpressumButton.setOnClickListener(this);
        VersionButton.setOnClickListener(this);
        InternetseiteButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Ids without a case fall through the switch and do nothing.
        switch (v.getId()) {
            //Profil Button
            case R.id.buttonProfil:
                // Logged-in users go straight to their profile; everyone else goes to the login
                // screen.
                if (g.getIsLoggedIn()) {
                    Intent ProfilIntent = new Intent(this, ProfilActivity.class);
                    startActivity(ProfilIntent);
                } else {
                    Intent ProfilLoginIntent = new Intent(this, ProfilLoginActivity.class);
                    startActivity(ProfilLoginIntent);
                }
                break;
            //Help Button
            case R.id.buttonHilfe:
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email, and
                // the chooser asks the user to pick one on every tap.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.fromParts("mailto", "support@company.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Vereins App Kontakt");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, ""));
                break;
            //Bewerten Button
            case R.id.buttonBewerten:
                // Opens the store listing in an app that handles ACTION_VIEW for this link.
                Intent GooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                startActivity(GooglePlay);
                break;
            //Teilen Button
            case R.id.buttonTeilen:
                // Plain-text share sent without a chooser, so the system resolves it among the
                // apps that accept text/plain.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Schau dir die neue Vereins App an: https://play.google.com/store/apps/details?id=com.example.app");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            //Fehler melden Button
            case R.id.buttonFehlerMelden:
                // Same mail flow as the help button; only the subject differs.
                Intent FehlerReportIntent = new Intent(Intent.ACTION_SENDTO);
                FehlerReportIntent.setData(Uri.fromParts("mailto", "support@company.example", null));
                FehlerReportIntent.putExtra(Intent.EXTRA_SUBJECT, "Vereins App Fehler-Report");
                FehlerReportIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(FehlerReportIntent, ""));
                break;
            //Version Button
            case R.id.buttonVersion:
                // Opens the version screen inside the app.
                Intent InformationenVersionIntent = new Intent(this, InformationenVersionActivity.class);
                startActivity(InformationenVersionIntent);
                break;
            //Datenschutz Button
            case R.id.buttonDatenschutz:
                // The privacy, imprint and website buttons each open a fixed page in an app that
                // handles the link.
                Intent GotoDatenschutz = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.club-website.example/datenschutz.html"));
                startActivity(GotoDatenschutz);
                break;
            //Impressum Button
            case R.id.buttonImpressum:
                Intent GotoImpressum = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.club-website.example/impressum.html"));
                startActivity(GotoImpressum);
                break;
            //Internetseite Button
            case R.id.buttonInternetseite:
                Intent GotoWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.club-website.example"));
                startActivity(GotoWebsite);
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
