/*
 * Drives the splash screen under Robolectric against StubBackend, covering three paths. On a first
 * run with no language chosen, a language dialog appears, and the choice leads to a home screen in
 * that language. When the backend is unreachable, a snackbar appears whose action retries. The
 * backend is started once for the class. After each test it is made reachable again, so a test
 * that cuts it off cannot leak into the next one.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.utils.LanguageManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @After
    public void reachable() {
        StubBackend.setReachable(true);
    }

    @Test
    public void startShowsHomeWithTheLeftMenu() {
        HomeActivity home = Launch.home("en");

        // The first three rows are checked by title and the whole list by count, so a row added or
        // lost anywhere fails the size check even when the first three still match.
        assertEquals(Arrays.asList("Home", "News", "Html page"), Launch.drawerItems(home).subList(0, 3));
        assertEquals(16, Launch.drawerItems(home).size());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPagesFragment);
    }

    @Test
    public void firstRunAsksForTheLanguage() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog is not read right after setup; the test waits until ShadowDialog reports one.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("English", list.getAdapter().getItem(0));
        assertEquals("Crnogorski", list.getAdapter().getItem(1));

        // Clicking position 1 picks the second entry, which the assertion below expects to store
        // the language code sr.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = Launch.next(splash);

        assertEquals("sr", LanguageManager.getInstance(App.INSTANCE).getLanguage());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // A home screen built from that intent must show its first drawer row translated, which
        // proves the choice reaches the menu text.
        assertEquals("Početna", Launch.drawerItems(home).get(0));
    }

    @Test
    public void unreachableBackendOffersRetry() {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        StubBackend.setReachable(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.until(() -> splash.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView message = splash.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(splash.getString(R.string.error_network_connection), message.getText().toString());

        // The backend is made reachable before the retry tap so the retried requests can succeed.
        StubBackend.setReachable(true);
        // Counting requests before the tap lets the assertion below prove the snackbar action sent
        // new requests, rather than counting only the earlier failed ones.
        int before = StubBackend.requests().size();
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent next = Launch.next(splash);

        assertNotNull(StubBackend.last("/getSettings"));
        assertTrue(StubBackend.requests().size() > before);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
