/*
 * Holds one row of the message list: the ID, the title, the date already formatted for display,
 * and the description. For an empty server reply, the ID is "nothing found" and the other fields
 * are empty.
 */
package de.drabero.knz;

public class MitteilungenItems {
    private String ID;
    private String Title;
    private String FullDate;
    private String Description;

    /**
     * The date is passed third, before the description, and the title cannot be changed
     * afterwards.
     */
    public MitteilungenItems(String ID, String Title, String FullDate, String Description) {
        this.ID = ID;
        this.Title = Title;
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

    public String getFullDate() {
        return FullDate;
    }

    public void setFullDate(String fullDate) {
        this.FullDate = fullDate;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }
}
