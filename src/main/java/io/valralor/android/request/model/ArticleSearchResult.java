package io.valralor.android.request.model;

/**
 * Answer to getArticleId: whether a URL is one of the CMS's articles, and its id.
 */
public class ArticleSearchResult {
    public boolean found;
    public int articleId;
}
