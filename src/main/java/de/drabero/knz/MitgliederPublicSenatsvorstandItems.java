/*
 * Holds the ID, full name, group text and image file name of one Senatsvorstand row, each set by
 * the constructor from the public members answer. The fragment's adapter reads only the name,
 * group and image values.
 */
package de.drabero.knz;

public class MitgliederPublicSenatsvorstandItems {
    private String ID, FullName, Group, ImageURL;

    public MitgliederPublicSenatsvorstandItems(String id, String fullname, String group, String imgurl)  {
        ID = id;
        FullName = fullname;
        Group = group;
        ImageURL = imgurl;
    }

    //ID
    public String getID() {
        return ID;
    }
    public void setID(String ID) {
        this.ID = ID;
    }

    //Full name
    public String getFullName() {
        return FullName;
    }
    public void setFullName(String Title) {
        this.FullName = Title;
    }

    //Group
    public String getGroup() { return Group; }
    public void setGroup(String Group) { this.Group = Group; }

    //Image URL
    public String getImageURL() { return ImageURL; }
    public void setImageURL(String url) { this.ImageURL = url; }

}
