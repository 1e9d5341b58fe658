/*
 * A backend result holding an HTML string besides the inherited message.
 */
package io.valralor.android.request.model;

public class CouponFormResponse extends BaseResponse {
    public String html;
}
