/*
 * Drives the cart through the bridge a home page gives its web content: adding items, showing the
 * cart and the subscription offers as HTML loaded into that page, and opening the cart from the
 * toolbar. Logged out, the same actions end in a login toast and send nothing. Logged in with the
 * backend unreachable, the toolbar cart leaves the home pages in the container.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.StubBackend;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.controllers.saved.Reader;
import io.valralor.android.utils.JSInterfaceBase;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityCartTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Test
    public void pageFillsTheCartAndTheToolbarCartShowsIt() {
        HomeActivity home = Launch.home("en");
        Reader.login();
        WebView page = Reader.homePage(home);
        JSInterfaceBase wai = Reader.bridge(page);

        // The totals grow item by item, 49.90 after the first addition and 69.40 after the second.
        // Waiting on 69.40 shows the second item, 69.40 minus 49.90 = 19.50, reached the same
        // cart.
        wai.addToCart("1");
        assertTrue(loaded(page, "Total: 49.90 EUR").contains("Annual subscription"));
        assertEquals("Annual subscription was added to your cart, Rea Der", ShadowToast.getTextOfLatestToast());
        wai.addToCartNew("2", "2");
        assertTrue(loaded(page, "Total: 69.40 EUR").contains("Club T-shirt (Size L)"));
        assertEquals("/api/v1/android/addToCartNew/2/2", StubBackend.last("/addToCartNew/2/2").get("path"));
        wai.cart();
        loaded(page, "Yearly digital: 49.90 EUR");
        page.loadUrl("about:blank");
        wai.subscriptionOffers();
        loaded(page, "Monthly digital: 4.99 EUR");

        assertTrue(home.getMenu().findItem(R.id.action_right_cart).isVisible());
        home.getMenu().performIdentifierAction(R.id.action_right_cart, 0);
        // The toolbar cart replaces the home pages with a MenuPageFragment. Its WebView arrives
        // later through onWebView, hence the second wait.
        Wait.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPageFragment);
        MenuPageFragment cart = (MenuPageFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> cart.onWebView.getValue() != null && shadowOf(cart.onWebView.getValue()).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(cart.onWebView.getValue()).getLastLoadDataWithBaseURL();
        // The cart HTML is loaded with the shop's API path as base URL, so relative references in
        // it resolve against that host.
        assertEquals("https://shop.example/api/v1/android/", shown.baseUrl);
        assertTrue(shown.data.contains("Annual subscription") && shown.data.contains("Club T-shirt (Size L)"));
    }

    @Test
    public void loggedOutTheCartAsksToLogIn() {
        HomeActivity home = Launch.home("en");
        // The request counts are read before the taps, so the final asserts show neither tap sent
        // anything, whatever earlier tests sent.
        int carts = Reader.sent("/cart"), added = Reader.sent("/addToCart/1");

        home.getMenu().performIdentifierAction(R.id.action_right_cart, 0);
        assertEquals(home.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        Reader.bridge(Reader.homePage(home)).addToCart("1");
        // Exactly two toasts in this test, both the login one: the toolbar tap and the bridge call
        // each refuse.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(carts, Reader.sent("/cart"));
        assertEquals(added, Reader.sent("/addToCart/1"));
    }

    @Test
    public void cartRequestFailingLeavesTheHomeScreen() {
        HomeActivity home = Launch.home("en");
        Reader.login();
        StubBackend.setReachable(false);
        home.getMenu().performIdentifierAction(R.id.action_right_cart, 0);
        // Runs the looper for two seconds of wall time rather than on a condition. This gives the
        // failing cart request time to come back before the container is checked.
        long end = System.currentTimeMillis() + 2000;
        Wait.until(() -> System.currentTimeMillis() > end);
        StubBackend.setReachable(true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPagesFragment);
    }

    /** The page's HTML once it holds this text. */
    private static String loaded(WebView page, String text) {
        // Waits on the expected text rather than on any load, because every bridge call replaces
        // the page's HTML and the previous one may still be the last loaded.
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
