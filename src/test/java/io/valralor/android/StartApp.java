package io.valralor.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.controllers.HomeActivity;

/**
 * Runs the app as a user starts it (README: mvn test -Dtest=StartApp) and prints what the home
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HomeActivity home = Launch.home("en");
        System.out.println("Title:     " + home.getSupportActionBar().getTitle());
        System.out.println("Drawer:    " + String.join(" | ", Launch.drawerItems(home)));
        System.out.println("Container: " + home.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }
}
