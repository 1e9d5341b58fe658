/*
 * One Robolectric test: a user logged in with a token the stub backend refuses sends a
 * LogoutRequest and still ends up logged out. The test also checks that /logout was called, a
 * toast was shown and App.isLoggedIn reads false.
 */
package io.valralor.android.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Wait;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class LogoutRequestTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Test
    public void refusedTokenStillLogsOut() {
        Login login = new Login();
        login.token = "unknown-token";
        UserAuth.login(App.INSTANCE, login, UserAuth.TYPE_CLASSIC);

        // Constructing the request is enough to send it, and the test then polls the login state
        // for its effect.
        new LogoutRequest(App.INSTANCE);
        Wait.until(() -> !UserAuth.isLoggedIn(App.INSTANCE));

        assertNotNull(StubBackend.last("/logout"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(App.INSTANCE.isLoggedIn.getValue());
    }
}
