/*
 * Lets the user choose groups, functions, ranks and branches to filter the member list, with each
 * category handled the same way. onCreate shows selections kept in the Globals singleton, starts
 * four independent API requests that fill parallel title/value lists, and attaches a multi-choice
 * dialog to each text field. A dialog turns checked positions into server values and updates the
 * count shown in its field. The finish menu item writes all selections and positions back to
 * Globals and ends with RESULT_OK, the reset button clears them to null, and any other menu item
 * leaves without saving.
 */
package de.drabero.knz;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MitgliederFilterActivity extends AppCompatActivity {

    /**
     * Process-wide state shared with other screens; the selections reach the caller only through
     * it, never through the result Intent.
     */
    private Globals g = Globals.getInstance();

    /**
     * Raw response of the last successful request per category; only read inside its own callback
     * to fill the title and value lists.
     */
    private JSONArray Gruppen;
    private JSONArray Funktionen;
    private JSONArray Dienstgrade;
    private JSONArray Branchen;
    
    /**
     * Labels shown in the Gruppen dialog, filled asynchronously; the dialog is empty until the
     * response arrives.
     */
    private ArrayList<String> GruppenTitles = new ArrayList<String>();
    /**
     * Parallel to GruppenTitles: the entry at position n is the server value for the title at
     * position n, which is what the filter stores.
     */
    private ArrayList<String> GruppenValues = new ArrayList<String>();
    /**
     * Values of the checked entries; this is the list handed to Globals on finish.
     */
    private ArrayList<String> GruppenSelected = new ArrayList<String>();
    /**
     * Checked positions in GruppenTitles, passed back to the dialog as its preselection; null
     * means nothing is checked.
     */
    private Integer[] GruppenSelectedIndex;

    /**
     * Same title/value/selected/index arrangement as the Gruppen fields, for Funktionen.
     */
    private ArrayList<String> FunktionenTitles = new ArrayList<String>();
    private ArrayList<String> FunktionenValues = new ArrayList<String>();
    private ArrayList<String> FunktionenSelected = new ArrayList<String>();
    private Integer[] FunktionenSelectedIndex;
    
    /**
     * Same arrangement for Dienstgrade.
     */
    private ArrayList<String> DienstgradeTitles = new ArrayList<String>();
    private ArrayList<String> DienstgradeValues = new ArrayList<String>();
    private ArrayList<String> DienstgradeSelected = new ArrayList<String>();
    private Integer[] DienstgradeSelectedIndex;
    
    /**
     * Same arrangement for Branchen.
     */
    private ArrayList<String> BranchenTitles = new ArrayList<String>();
    private ArrayList<String> BranchenValues = new ArrayList<String>();
    private ArrayList<String> BranchenSelected = new ArrayList<String>();
    private Integer[] BranchenSelectedIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitglieder_filter);
        
        getSupportActionBar().setTitle("Mitglieder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The four fields only display a count and open a chooser when clicked;
        // registerFilterFieldClickCallback looks them up again by the same ids.
        EditText TextFieldGruppen = findViewById(R.id.textGruppen);
        EditText TextFieldFunktionen = findViewById(R.id.textFunktionen);
        EditText TextFieldDienstgrade = findViewById(R.id.textDienstgrade);
        EditText TextFieldBranchen = findViewById(R.id.textBranchen);

        // Default text for the case where Globals holds no earlier selection.
        TextFieldGruppen.setText("0 ausgewählt");
        TextFieldFunktionen.setText("0 ausgewählt");
        TextFieldDienstgrade.setText("0 ausgewählt");
        TextFieldBranchen.setText("0  ausgewählt");
        
        // Restore selected items
        if(g.getMitgliederGruppenSelected() != null)
        {
            // A list is restored only when Globals holds one; after reset it is null and the
            // default text stays. After a finish without any dialog use, it is an empty list, so
            // this branch runs and shows 0 while the index stays null.
            GruppenSelected = g.getMitgliederGruppenSelected();
            GruppenSelectedIndex = g.getMitgliederGruppenSelectedIndex();
            TextFieldGruppen.setText(GruppenSelected.size() + "  ausgewählt");
        }

        // Restored positions are applied to titles reloaded from the server, so they match the
        // same entries only if the server returns the lists in the same order each time.
        if(g.getMitgliederFunktionenSelected() != null)
        {
            FunktionenSelected = g.getMitgliederFunktionenSelected();
            FunktionenSelectedIndex = g.getMitgliederFunktionenSelectedIndex();
            TextFieldFunktionen.setText(FunktionenSelected.size() + "  ausgewählt");
        }

        if(g.getMitgliederDienstgradeSelected() != null)
        {
            DienstgradeSelected = g.getMitgliederDienstgradeSelected();
            DienstgradeSelectedIndex = g.getMitgliederDienstgradeSelectedIndex();
            TextFieldDienstgrade.setText(DienstgradeSelected.size() + "  ausgewählt");
        }

        if(g.getMitgliederBranchenSelected() != null)
        {
            BranchenSelected = g.getMitgliederBranchenSelected();
            BranchenSelectedIndex = g.getMitgliederBranchenSelectedIndex();
            TextFieldBranchen.setText(BranchenSelected.size() + "  ausgewählt");
        }

        // Handle the reset button
        final Button ButtonReset = findViewById(R.id.buttonFilterReset);
        // Reset leaves immediately instead of clearing the fields on screen; nothing picked in
        // this visit is kept.
        ButtonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                
                // Edited is still true here, so the caller is told the filter changed even though
                // it is now empty.
                g.setMitgliederFilterEdited(true);
                // Nulling both the value lists and the index arrays makes the next onCreate skip
                // all four restore branches and open every dialog with nothing checked.
                g.setMitgliederGruppenSelected(null);
                g.setMitgliederFunktionenSelected(null);
                g.setMitgliederDienstgradeSelected(null);
                g.setMitgliederBranchenSelected(null);
                g.setMitgliederGruppenSelectedIndex(null);
                g.setMitgliederFunktionenSelectedIndex(null);
                g.setMitgliederDienstgradeSelectedIndex(null);
                g.setMitgliederBranchenSelectedIndex(null);

                // The Intent carries no extras; the caller has to read the cleared state from
                // Globals.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // The four requests run concurrently and each writes only its own fields, so their call
        // order and arrival order do not matter.
        getBranchen();
        getGruppen();
        getFunktionen();
        getDienstgrade();
        registerFilterFieldClickCallback();
    }

    /**
     * The timer started here is stopped again in onResume. Recording this activity lets it be found
     * again after a lock.
     */
    protected void onPause() {
        super.onPause();
        // Recording this instance in Globals after starting the timer lets the lock logic return
        // to this screen.
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        g.setLastActivity(MitgliederFilterActivity.this);
    }

    protected void onResume()
    {
        super.onResume();
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Provides the profil_edit_finish item that onOptionsItemSelected treats as the save
        // action.
        getMenuInflater().inflate(R.menu.profil_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the group options: a GET to the shared API URL with a type selector plus the API key
     * and session from Globals. No failure handler is set, so on error the title list stays empty
     * and the dialog shows no items.
     */
    private void getGruppen()
    {
        RequestParams params = new RequestParams();
        params.put("type", "profile_get_gruppen");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        // The handler's JSONArray variant of onSuccess is used, so a successful response is
        // expected to be a top-level array of objects with title and value fields.
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // getGruppen runs once per onCreate, so the lists are filled once and not
                // duplicated.
                Gruppen = timeline;

                for(int i = 0; i < Gruppen.length(); i++)
                {
                    // The element at index 0 is skipped, so dialog position n maps to array
                    // element n + 1. For example, a response of four elements yields three titles,
                    // and checked position 0 stores the value of element 1.
                    if(i > 0)
                    {
                        try {
                            // Title and value are read together and added together, so a
                            // JSONException in either leaves both lists untouched for that element
                            // and keeps them aligned.
                            String title = Gruppen.getJSONObject(i).get("title").toString();
                            String value = Gruppen.getJSONObject(i).get("value").toString();

                            GruppenTitles.add(title);
                            GruppenValues.add(value);
                        }
                        catch (JSONException e)
                        {
                            // A malformed element is logged and dropped; later elements still
                            // load, shifting their positions down by one.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same request and parsing as getGruppen with the profile_get_funktionen type; the first array
     * element is skipped here too.
     */
    private void getFunktionen()
    {
        RequestParams params = new RequestParams();
        params.put("type", "profile_get_funktionen");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Funktionen = timeline;

                // As in getGruppen, index 0 is skipped so dialog positions stay aligned with
                // FunktionenValues.
                for(int i = 0; i < Funktionen.length(); i++)
                {
                    if(i > 0)
                    {
                        try {
                            String title = Funktionen.getJSONObject(i).get("title").toString();
                            String value = Funktionen.getJSONObject(i).get("value").toString();

                            FunktionenTitles.add(title);
                            FunktionenValues.add(value);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same request and parsing for ranks with the profile_get_dienstgrade type.
     */
    private void getDienstgrade()
    {
        RequestParams params = new RequestParams();
        params.put("type", "profile_get_dienstgrade");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Dienstgrade = timeline;

                for(int i = 0; i < Dienstgrade.length(); i++)
                {
                    if(i > 0)
                    {
                        try {
                            String title = Dienstgrade.getJSONObject(i).get("title").toString();
                            String value = Dienstgrade.getJSONObject(i).get("value").toString();

                            DienstgradeTitles.add(title);
                            DienstgradeValues.add(value);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same request and parsing for branches with the profile_get_branchen type.
     */
    private void getBranchen()
    {
        RequestParams params = new RequestParams();
        params.put("type", "profile_get_branchen");
        params.put("api_key", g.getAPIKey());
        params.put("session", g.getSession());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(g.getAPIURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Branchen = timeline;

                for(int i = 0; i < Branchen.length(); i++)
                {
                    if(i > 0)
                    {
                        try {
                            String title = Branchen.getJSONObject(i).get("title").toString();
                            String value = Branchen.getJSONObject(i).get("value").toString();

                            BranchenTitles.add(title);
                            BranchenValues.add(value);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Wires one multi-choice dialog per field; a dialog builds its item list from the titles
     * loaded at the moment it is clicked.
     */
    private void registerFilterFieldClickCallback()
    {
        final EditText TextFieldGruppen = findViewById(R.id.textGruppen);
        final EditText TextFieldFunktionen = findViewById(R.id.textFunktionen);
        final EditText TextFieldDienstgrade = findViewById(R.id.textDienstgrade);
        final EditText TextFieldBranchen = findViewById(R.id.textBranchen);

        TextFieldGruppen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click so it picks up the latest titles and the
                // last saved positions.
                new MaterialDialog.Builder(MitgliederFilterActivity.this)
                        .title("Gruppen wählen")
                        .items(GruppenTitles)
                        .itemsCallbackMultiChoice(GruppenSelectedIndex, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                // The checked positions are kept so the next dialog opens with the
                                // same boxes checked and the finish action can store them in
                                // Globals.
                                GruppenSelectedIndex = which;

                                // The selected list is rebuilt from scratch each time, so
                                // unchecking an entry removes its value rather than leaving a
                                // stale one.
                                GruppenSelected.clear();

                                // Maps each checked position to its value. For example, checking
                                // positions 0 and 2 stores GruppenValues[0] and GruppenValues[2]
                                // and shows "2 ausgewählt".
                                for (Integer index : GruppenSelectedIndex)
                                {
                                    String value = GruppenValues.get(index).toString();
                                    GruppenSelected.add(value);
                                }

                                // The field shows only the number of chosen entries, not their
                                // titles.
                                TextFieldGruppen.setText(GruppenSelected.size() + " ausgewählt");
                                
                                // Returning true lets the dialog accept the selection.
                                return true;
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });

        // Same dialog flow for Funktionen, backed by FunktionenTitles and FunktionenValues.
        TextFieldFunktionen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(MitgliederFilterActivity.this)
                        .title("Funktionen wählen")
                        .items(FunktionenTitles)
                        .itemsCallbackMultiChoice(FunktionenSelectedIndex, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                FunktionenSelectedIndex = which;

                                FunktionenSelected.clear();

                                for (Integer index : FunktionenSelectedIndex)
                                {
                                    String value = FunktionenValues.get(index).toString();
                                    FunktionenSelected.add(value);
                                }

                                TextFieldFunktionen.setText(FunktionenSelected.size() + " ausgewählt");
                                
                                return true;
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });

        // Same dialog flow for Dienstgrade.
        TextFieldDienstgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(MitgliederFilterActivity.this)
                        .title("Dienstgrade wählen")
                        .items(DienstgradeTitles)
                        .itemsCallbackMultiChoice(DienstgradeSelectedIndex, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                DienstgradeSelectedIndex = which;

                                DienstgradeSelected.clear();

                                for (Integer index : DienstgradeSelectedIndex)
                                {
                                    String value = DienstgradeValues.get(index).toString();
                                    DienstgradeSelected.add(value);
                                }

                                TextFieldDienstgrade.setText(DienstgradeSelected.size() + " ausgewählt");
                                
                                return true;
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });

        // Same dialog flow for Branchen.
        TextFieldBranchen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(MitgliederFilterActivity.this)
                        .title("Branchen wählen")
                        .items(BranchenTitles)
                        .itemsCallbackMultiChoice(BranchenSelectedIndex, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                BranchenSelectedIndex = which;

                                BranchenSelected.clear();

                                for (Integer index : BranchenSelectedIndex)
                                {
                                    String value = BranchenValues.get(index).toString();
                                    BranchenSelected.add(value);
                                }

                                TextFieldBranchen.setText(BranchenSelected.size() + "  ausgewählt");
                                
                                return true;
                            }
                        })
                        .positiveText("Fertig")
                        .show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        // Only the finish item saves; everything else, including the Up arrow, goes to the discard
        // branch.
        if(item_id == R.id.profil_edit_finish)
        {
            Intent data = new Intent();

            // Edited true tells the caller to apply the stored filter; it is set whether or not
            // any selection changed.
            g.setMitgliederFilterEdited(true);
            g.setMitgliederGruppenSelected(GruppenSelected);
            g.setMitgliederFunktionenSelected(FunktionenSelected);
            g.setMitgliederDienstgradeSelected(DienstgradeSelected);
            g.setMitgliederBranchenSelected(BranchenSelected);
            // The positions are stored next to the values so onCreate can restore the dialog
            // preselection on the next visit.
            g.setMitgliederGruppenSelectedIndex(GruppenSelectedIndex);
            g.setMitgliederFunktionenSelectedIndex(FunktionenSelectedIndex);
            g.setMitgliederDienstgradeSelectedIndex(DienstgradeSelectedIndex);
            g.setMitgliederBranchenSelectedIndex(BranchenSelectedIndex);
            
            // As with reset, the Intent is empty and the selections travel only through Globals.
            setResult(RESULT_OK, data);
            finish();
        }
        else
        {
            // Any other item (e.g. Up) discards the changes
            g.setMitgliederFilterEdited(false);
            // No result is set on this path, so the caller receives the default RESULT_CANCELED,
            // and the earlier selections in Globals keep their values.
            finish();
            return true;
        }

        // Reached only after the finish branch, which has already called finish(); the superclass
        // decides the return value.
        return super.onOptionsItemSelected(item);
    }

}
