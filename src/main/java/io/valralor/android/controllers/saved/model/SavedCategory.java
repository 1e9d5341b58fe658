package io.valralor.android.controllers.saved.model;

/**
 * A row of DBSavedCategories: a category opened by a QR scan.
 */
public class SavedCategory {
    public String id;
    public int type;
    public String typeName;
    public String url;
    public String featuredImage;
    public String title;
}
