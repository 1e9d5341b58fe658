/*
 * Envelope Gson fills from each backend reply: success flag, backend error and the typed result.
 */
package io.valralor.android.request;

public class ApiResponse<Model> {
    public Boolean success;
    public Error error;
    public Model result;
}
