/*
 * Drives the home page's WAI bridge (JSInterfaceBase) to add and remove favourite articles and
 * categories. For each call it checks the toast text and the POST form that reached StubBackend.
 * It then opens "Saved content" and checks which favourites the HTML in its web view holds. When
 * logged in through Reader.login, every call is sent. When logged out, the bridge calls only show
 * a toast and send nothing, and the saved list's request comes back with the backend's refusal
 * message.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.StubBackend;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.utils.JSInterfaceBase;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesFragmentTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Test
    public void favouritesAreKeptAndSavedContentShowsThem() {
        HomeActivity home = Launch.home("en");
        // Logging in must come first, because the logged-out test shows that these bridge calls
        // send nothing without it.
        Reader.login();
        JSInterfaceBase page = Reader.bridge(Reader.homePage(home));

        // call returns the form sorted by field, so "action=favorite&article_id=2" matches
        // whatever order the fields were sent in.
        assertEquals("action=favorite&article_id=2", call(() -> page.addFavoriteArticles("2"), "/favoriteArticles", "\"Local team wins the cup\" was added to your favourites"));
        call(() -> page.addFavoriteArticles("3"), "/favoriteArticles", "\"Museum opens a new wing\" was added to your favourites");
        // Article 3 is added and then removed, so the saved list must later hold article 2 only.
        assertEquals("action=unfavorite&article_id=3", call(() -> page.removeFavoriteArticles("3"), "/favoriteArticles", "\"Museum opens a new wing\" was removed from your favourites"));
        // Categories go to /favorites with the "favourite" spelling and category_id, whereas
        // articles use "favorite" and article_id.
        assertEquals("action=favourite&category_id=10", call(() -> page.favorites("10"), "/favorites", "Magazines was added to your categories"));
        assertEquals("action=unfavourite&category_id=10", call(() -> page.removeFavorites("10"), "/favorites", "Magazines was removed from your categories"));

        Reader.pick(home, "Saved content");
        WebView saved = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.webView);
        // The saved list reaches the web view through loadDataWithBaseURL, so the test waits until
        // that call has happened.
        Wait.until(() -> shadowOf(saved).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(saved).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Local team wins the cup"));
        // Article 3 ("Museum opens a new wing") was unfavourited, so its title must be absent from
        // the HTML.
        assertFalse(html.contains("Museum"));
        // The saved page gets the same WAI bridge object type as the home page.
        assertTrue(shadowOf(saved).getJavascriptInterface("WAI") instanceof JSInterfaceBase);
    }

    @Test
    public void loggedOutTheyAskToLogInAndSendNothing() {
        HomeActivity home = Launch.home("en");
        JSInterfaceBase page = Reader.bridge(Reader.homePage(home));
        // This is the request count before the calls, and it must not change.
        int sent = StubBackend.requests().size();

        page.addFavoriteArticles("2");
        page.removeFavoriteArticles("2");
        page.favorites("10");

        // Each of the three bridge calls shows one toast, and the latest one is the logged_in
        // string.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, StubBackend.requests().size());

        Reader.pick(home, "Saved content"); // the backend refuses the list: its message shows
        // The fourth toast carries the backend's refusal of the saved list.
        Wait.until(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        // The list request went out with no x-authorized header, since nobody logged in.
        assertNull(StubBackend.last("/favoriteArticles").get("header:x-authorized"));
    }

    /** The page's call: the message shown, and the form the backend got. */
    private static String call(Runnable call, String path, String message) {
        // The count is taken before the call, so the wait below ends only on a toast that the call
        // produced.
        int toasts = ShadowToast.shownToastCount();
        call.run();
        Wait.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        Map<String, String> request = StubBackend.last(path);
        assertEquals("POST", request.get("method"));
        // The body is split on '&', sorted by the TreeSet and joined again, so "b=2&a=1" compares
        // as "a=1&b=2". Duplicate fields collapse into one.
        return String.join("&", new java.util.TreeSet<>(java.util.Arrays.asList(request.get("body").split("&"))));
    }
}
