package io.valralor.android.request.model;

/**
 * The ids of an article's related articles; this endpoint's body is not wrapped in the envelope.
 */
public class RelatedArticlesResponse {
    public int[] result;
}
