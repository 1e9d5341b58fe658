/*
 * A backend result holding a triggerCart string besides the inherited message.
 */
package io.valralor.android.request.model;

public class AddToCartResponse extends BaseResponse {
    public String triggerCart;
}
