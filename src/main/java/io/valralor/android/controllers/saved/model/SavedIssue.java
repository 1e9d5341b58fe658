package io.valralor.android.controllers.saved.model;

/**
 * A row of DBSavedIssues. What the columns hold depends on the type:
 * type 2, a saved page of an issue (ImageDownloader): id = page id, title = issue id,
 * issueId = issue name, url = issue id (the pages' folder), extra = page number, image = file path;
 * type 3, a saved e-book (HomeActivity): id = issue id, title = name, issueId = file path,
 * url = download url, image = cover url.
 */
public class SavedIssue {
    public String id;
    public int type;
    public String title;
    public String issueId;
    public String url;
    public String extra;
    public String image;
}
