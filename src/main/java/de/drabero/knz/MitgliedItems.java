/*
 * Holds one member-list row, a JSON array whose index 0 names its type, for MitgliedActivity's
 * adapter.
 */
package de.drabero.knz;

import org.json.JSONArray;

public class MitgliedItems {
    private JSONArray MitgliedItem;

    public MitgliedItems(JSONArray mitgliedItem) {
        MitgliedItem = mitgliedItem;
    }

    public JSONArray getMitgliedItem() {
        return MitgliedItem;
    }

    public void setMitgliedItem(JSONArray mitgliedItem) {
        MitgliedItem = mitgliedItem;
    }
}
