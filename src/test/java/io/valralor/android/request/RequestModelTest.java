/*
 * Robolectric tests of RequestModel against the stub backend. They cover JSON parsed into model
 * classes, errors carrying the server's message, the headers that follow language and login state,
 * and all requests sharing one Volley queue. The get helper turns the asynchronous request into a
 * blocking call that waits for either listener.
 */
package io.valralor.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Wait;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.request.model.Login;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.request.model.Settings;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class RequestModelTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * Both listeners write into one reference, so an error response makes the cast below throw
     * ClassCastException and fail the test with the error's type.
     */
    private static <T> T get(String url, Class<T> clazz) {
        AtomicReference<Object> result = new AtomicReference<>();
        new RequestModel<T>(App.INSTANCE, Request.Method.GET, url, clazz, result::set, result::set);
        Wait.until(() -> result.get() != null);
        return clazz.cast(result.get());
    }

    @Test
    public void settingsArriveAsSettings() {
        Settings settings = get("https://cms.example/api/v1/android/getSettings", Settings.class);

        // The stub settings hold two languages; the first one's menus are checked for a home left
        // menu and a non-empty right menu.
        assertEquals(2, settings.languages.length);
        assertEquals(MenuType.home, settings.languages[0].leftMenus[0].type);
        assertTrue(settings.languages[0].topMenus[0].rightMenu.length > 0);
        assertTrue(settings.options.multilanguage);
        assertNotNull(settings.options.showSearchButton);
    }

    @Test
    public void backendErrorCarriesTheServerMessage() {
        AtomicReference<VolleyError> error = new AtomicReference<>();
        new RequestModel<>(App.INSTANCE, Request.Method.GET, "https://cms.example/api/v1/android/getArticle/999",
                ArticleDetails.class, response -> {}, error::set);
        Wait.until(() -> error.get() != null);

        // The message is also passed as the assertion text, so a failure shows what the server
        // said.
        assertTrue(error.get().getMessage(), error.get().getMessage().contains("999"));
    }

    @Test
    public void headersFollowLanguageAndLogin() {
        String url = "https://cms.example/api/v1/android/getSettings";
        // The parsed settings are stored in App before the second request.
        App.INSTANCE.setSettings(get(url, Settings.class));
        Map<String, String> anonymous = StubBackend.last("/getSettings");
        // The first request is anonymous: no language is chosen and no one is logged in, so only
        // the version and uuid headers are present.
        assertEquals("102", anonymous.get("header:x-android-version-code"));
        assertNull(anonymous.get("header:x-language"));
        assertNull(anonymous.get("header:x-authorized"));

        // Choosing "sr" makes the next request send x-language "me" (see SettingsTest for that
        // mapping), and the login adds the token as x-authorized.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("sr");
        Login login = new Login();
        login.token = "token-1";
        UserAuth.login(App.INSTANCE, login, UserAuth.TYPE_CLASSIC);
        get(url, Settings.class);
        Map<String, String> chosen = StubBackend.last("/getSettings");

        // The uuid header is the same non-empty value on both requests.
        assertEquals(anonymous.get("header:x-android-uuid"), chosen.get("header:x-android-uuid"));
        assertFalse(chosen.get("header:x-android-uuid").isEmpty());
        assertEquals("me", chosen.get("header:x-language"));
        assertEquals("token-1", chosen.get("header:x-authorized"));
    }

    @Test
    public void requestsShareOneQueue() {
        // Counts live Volley NetworkDispatcher threads; a second queue would start dispatchers of
        // its own and raise the count.
        Supplier<Long> workers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        get("https://cms.example/api/v1/android/getSettings", Settings.class);
        long before = workers.get();
        get("https://cms.example/api/v1/android/getSettings", Settings.class);
        assertEquals(before, (long) workers.get());
    }
}
