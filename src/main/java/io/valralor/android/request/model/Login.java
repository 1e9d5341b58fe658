package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

/**
 * Result of login and Google sign-in; password reset and logout fill only the message.
 */
public class Login extends BaseResponse {
    public String token;
    public String email;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
}
