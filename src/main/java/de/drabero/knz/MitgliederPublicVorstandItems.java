/*
 * Holds one board-member row as the fragment builds it: ID, full name, the comma-separated group
 * text and the image file name that is appended to the CDN path.
 */
package de.drabero.knz;

public class MitgliederPublicVorstandItems {
    private String ID;
    private String FullName;
    private String Group;
    private String ImageURL;

    /**
     * The arguments come in this order: ID, name, group, image; the fragment passes them the same
     * way.
     */
    public MitgliederPublicVorstandItems(String ID, String FullName, String Group, String ImageURL) {
        this.ID = ID;
        this.FullName = FullName;
        this.Group = Group;
        this.ImageURL = ImageURL;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        this.FullName = fullName;
    }

    public String getGroup() {
        return Group;
    }

    public void setGroup(String group) {
        Group = group;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public void setImageURL(String imageURL) {
        ImageURL = imageURL;
    }
}
