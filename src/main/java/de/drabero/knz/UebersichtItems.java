/*
 * Wraps one dashboard row, a JSON array of its fields, so the list adapter can hold rows; the
 * array is stored and returned as it is given.
 */
package de.drabero.knz;

import org.json.JSONArray;

public class UebersichtItems
{
    private JSONArray UebersichtItem;

    public UebersichtItems(JSONArray jsonArray)
    {
        this.UebersichtItem = jsonArray;
    }

    public JSONArray getUebersichtItem()
    {
        return UebersichtItem;
    }

    public void setUebersichtItem(JSONArray jsonArray)
    {
        this.UebersichtItem = jsonArray;
    }

}
