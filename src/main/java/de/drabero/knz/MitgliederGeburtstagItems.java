/*
 * Holds the six text values of one birthday list row, all set by the constructor from a response
 * row. The activity also puts the marker "nothing found" in ID to flag its placeholder row,
 * leaving the other five empty.
 */
package de.drabero.knz;

public class MitgliederGeburtstagItems {
    /**
     * Each field keeps the raw string from the response; nothing is parsed or checked here.
     */
    private String ID, FullName, Group, ImageURL,Birthday,BirthdayDate;

    public MitgliederGeburtstagItems(String id, String fullname, String group, String imgurl, String birthday, String birthdaydate)  {
        ID = id;
        FullName = fullname;
        Group = group;
        ImageURL = imgurl;
        Birthday = birthday;
        BirthdayDate = birthdaydate;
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

    //Birthday
    public String getBirthday() { return Birthday; }
    public void setBirthday(String Birthday) { this.Birthday = Birthday; }

    //BirthdayAge
    public String getBirthdayDate() { return BirthdayDate; }
    public void setBirthdayDate(String BirthdayDate) { this.BirthdayDate = BirthdayDate; }
}
