/*
 * Mutable holder for one entry's six text fields: identifier, title, image URL, a short and a full
 * date, and a description. The constructor and the setters store values as given and the getters
 * return them, with no parsing or checks.
 */
package de.drabero.knz;

public class VeranstaltungenItems {

    private String ID, Title, ImageURL, Date, FullDate, Description;

    /**
     * Arguments map to fields in parameter order, so swapping Date and FullDate at a call site
     * compiles but mixes them up. Null is stored unchanged.
     */
    public VeranstaltungenItems(String ID, String Title, String ImageURL, String Date, String FullDate, String Description) {
        this.ID = ID;
        this.Title = Title;
        this.ImageURL = ImageURL;
        this.Date = Date;
        this.FullDate = FullDate;
        this.Description = Description;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public void setImageURL(String ImageURL) {
        this.ImageURL = ImageURL;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String Date) {
        this.Date = Date;
    }

    public String getFullDate() {
        return FullDate;
    }

    public void setFullDate(String FullDate) {
        this.FullDate = FullDate;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

}
