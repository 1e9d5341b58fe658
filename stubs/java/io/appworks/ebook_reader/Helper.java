// Plain stand-in for the e-book reader module, a separate module that this program loads by
// class name (IntentUtil.openEbook creates it by reflection to open a book): records what it
// was asked to open.
package io.appworks.ebook_reader;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Helper {

    /** Every Helper created, oldest first. */
    public static final List<Helper> OPENED = new CopyOnWriteArrayList<>();

    /**
     * IntentUtil.openEbook's url and name parameters, in that order (HomeActivity passes the
     * issue id and the book's file path).
     */
    public final String url;
    public final String name;

    public Helper(Context context, String url, String name) {
        this.url = url;
        this.name = name;
        OPENED.add(this);
    }
}
