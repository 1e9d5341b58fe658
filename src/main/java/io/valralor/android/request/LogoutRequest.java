/*
 * Sends a POST to the logout endpoint and clears local sign-in state whatever the outcome. On
 * success it shows any non-empty server message, on failure it shows the Volley error text, and
 * both paths then call UserAuth.logout.
 */
package io.valralor.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;

import io.valralor.android.request.model.Login;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.UserAuth;

public class LogoutRequest extends RequestModel<Login> {
    /**
     * Creating the object is enough to send it, because the RequestModel constructor queues the
     * request when the context is non-null.
     */
    public LogoutRequest(Context context) {
        super(context, Request.Method.POST, "https://api.example/api/v1/android/logout", Login.class,
                result -> {
                    if (result != null && result.message != null && !TextUtils.isEmpty(result.message))
                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                    UserAuth.logout(context);
                },
                error -> {
                    if (error != null)
                        Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    UserAuth.logout(context);
                });
    }
}
