/*
 * An id, title and URL as plain public fields, with no logic.
 */
package io.valralor.android.request.model;

public class ArticleDetails {
    public int id;
    public String title;
    public String url;
}
