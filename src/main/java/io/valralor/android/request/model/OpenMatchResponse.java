/*
 * Holds one HTML string; it does not extend BaseResponse, so it has no message.
 */
package io.valralor.android.request.model;

public class OpenMatchResponse {
    public String html;
}
