// Plain stand-in for the player module's podcast model, a separate module that this program
// loads by class name (JSInterfaceBase.openPlayer builds it by reflection and puts it in the
// player's intent): keeps the values it is given.
package io.appworks.player.model;

import java.io.Serializable;

public class Podcast implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    public final String title;
    public final String image;
    public final String description;
    public final String fileUrl;
    /** The caller passes "" and 0L for the last two; their meaning is the player module's. */
    public final String extra;
    public final Long number;

    public Podcast(String id, String title, String image, String description, String fileUrl,
                   String extra, Long number) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.description = description;
        this.fileUrl = fileUrl;
        this.extra = extra;
        this.number = number;
    }
}
