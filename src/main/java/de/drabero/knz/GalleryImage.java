/*
 * Data holder for one gallery entry, with plain string getters and setters and no logic. Every
 * field stays null until its setter fills it.
 */
package de.drabero.knz;

import java.io.Serializable;

/**
 * One tile of the gallery: a picture or a video. small is the thumbnail shown in the grid, large
 * the picture shown in the slideshow, url the playable file of a video. The whole list is handed
 * to the slideshow in a Bundle, hence Serializable.
 */
public class GalleryImage implements Serializable {

    /**
     * medium has only a setter: it is stored and serialized, but nothing here reads it back.
     */
    private String name, small, medium, large, timestamp, type, url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
