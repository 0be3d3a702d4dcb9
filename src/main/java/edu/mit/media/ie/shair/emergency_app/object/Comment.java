package edu.mit.media.ie.shair.emergency_app.object;

import java.io.Serializable;

/**
 * A comment on a content: who wrote it, when, and the text.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 4183920156708249631L;
    public final String name;
    public final long time;
    public final String comment;

    public Comment(final String name, final long time, final String comment) {
        this.name = name;
        this.time = time;
        this.comment = comment;
    }
}
