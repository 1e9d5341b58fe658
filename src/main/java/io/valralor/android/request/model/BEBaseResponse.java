/*
 * Reply model that adds a success flag and an html string to BaseResponse.
 */
package io.valralor.android.request.model;

public class BEBaseResponse extends BaseResponse {
    public boolean success;
    public String html;
}
