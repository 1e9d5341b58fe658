package io.valralor.android.request.model;

/**
 * An HTML page from the shop or the issues list; a non-empty message is shown instead of it.
 */
public class CartResponse extends BEBaseResponse {
}
