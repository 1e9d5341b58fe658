package io.valralor.android.request.model;

/**
 * The message every backend result may carry.
 */
public class BaseResponse {
    public String message;
}
