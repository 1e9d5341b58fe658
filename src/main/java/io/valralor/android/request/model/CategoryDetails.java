/*
 * Holds a single URL string as a public field.
 */
package io.valralor.android.request.model;

public class CategoryDetails {
    public String url;
}
