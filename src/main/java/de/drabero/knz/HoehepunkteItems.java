/*
 * Holds one news row for the list screen: id, title, image path, full date and description, all
 * kept as text, set in the constructor and open to change through setters.
 */
package de.drabero.knz;

public class HoehepunkteItems {

	private String ID;
	private String Title;
    private String ImageURL;
    private String FullDate;
	private String Description;

	/**
	 * The id also works as a marker: the list screen stores "nothing found" here for its
	 * empty-state row and tests for it when drawing rows.
	 */
	public HoehepunkteItems(String iD, String title, String imageURL, String fullDate, String description) {
		super();
		ID = iD;
		Title = title;
        ImageURL = imageURL;
        FullDate = fullDate;
		Description = description;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public void setImageURL(String imageURL) {
		ImageURL = imageURL;
	}

    public String getFullDate() {
        return FullDate;
    }

    public void setFullDate(String fullDate) {
        FullDate = fullDate;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }
}
