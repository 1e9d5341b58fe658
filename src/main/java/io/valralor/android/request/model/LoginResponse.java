package io.valralor.android.request.model;

/**
 * Result of registration: success and message only, no token.
 */
public class LoginResponse extends BEBaseResponse {
}
