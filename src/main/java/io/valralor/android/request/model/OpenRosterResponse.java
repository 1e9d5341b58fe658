/*
 * Same shape as OpenMatchResponse: one HTML string and no message field.
 */
package io.valralor.android.request.model;

public class OpenRosterResponse {
    public String html;
}
