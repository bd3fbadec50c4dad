/*
 * Plain holder for one performance row, built by the list screen from one inner JSON array and
 * read back by its adapter and click handler.
 */
package de.drabero.knz;

public class AuftritteItems {

    /**
     * Either the server's item ID, passed on as item_id, or the text "nothing found", which marks
     * the placeholder row.
     */
    private String ID;
    private String Title;
    private String Date;
    private String FullDate;
    private String Description;
    /**
     * Empty unless the server marked the entry as confirmed.
     */
    private String Confirmation;

    public AuftritteItems(String ID, String Title, String Date, String FullDate, String Description, String Confirmation) {

        this.ID = ID;
        this.Title = Title;
        this.Date = Date;
        this.FullDate = FullDate;
        this.Description = Description;
        this.Confirmation = Confirmation;
    }

    // Getter und Setter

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

    public String getConfirmation() {
        return Confirmation;
    }
    public void setConfirmation(String Confirmation) {
        this.Confirmation = Confirmation;
    }

}
