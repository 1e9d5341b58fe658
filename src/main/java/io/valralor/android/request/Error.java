package io.valralor.android.request;

/**
 * The error part of the backend envelope; its message becomes the VolleyError's message.
 */
public class Error {
    public String message;
}
