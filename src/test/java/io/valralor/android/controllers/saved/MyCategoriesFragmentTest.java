/*
 * Checks the "My categories" screen under Robolectric. Categories are written straight into
 * DBSavedCategories, the drawer row is tapped, and the rows are listed in the reverse of the order
 * they were saved. A tap on a row starts BrowserActivity with that row's page URL. With nothing
 * saved, the screen shows its empty view and no rows. Reader.freshProcess runs before each test so
 * that rows saved in one test are gone in the next.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MyCategoriesFragmentTest {

    @BeforeClass
    public static void startBackend() {
        // The backend is started once for the whole class, and the app's requests during each test
        // reach it.
        StubBackend.start();
    }

    @Before
    public void fresh() throws ReflectiveOperationException {
        // Without this, the DBSavedCategories instance from an earlier test would be reused, along
        // with its rows.
        Reader.freshProcess();
    }

    @Test
    public void scannedCategoriesAreListedAndOpenTheirPage() {
        HomeActivity home = Launch.home("en");
        // as a QR scan of each category saves it (ResultFragment)
        DBSavedCategories.getInstance(home).save("10", 2, "category", "https://backend.example/pages/category/10", "https://backend.example/images/category10.png", "category 10");
        // Category 20 is saved second but listed first, and the titles assertion below expects 20
        // before 10.
        DBSavedCategories.getInstance(home).save("20", 2, "category", "https://backend.example/pages/category/20", "https://backend.example/images/category20.png", "category 20");

        Reader.pick(home, "My categories");
        // This is the fragment in the container after the drawer's transaction, which Reader.pick
        // waits for.
        View screen = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        RecyclerView list = screen.findViewById(R.id.saved_list);

        // Reader.titles lays the list out and ends each row's title with a bar, so two rows give
        // "category 20|category 10|".
        assertEquals("category 20|category 10|", Reader.titles(list));
        assertEquals(View.GONE, screen.findViewById(R.id.saved_list_empty).getVisibility());
        // Child 1 is the second row, category 10, so the started intent must carry its URL and not
        // that of category 20.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // The URL saved with category 10 reaches the browser unchanged as ARG_URL.
        assertEquals("https://backend.example/pages/category/10", started.getStringExtra("ARG_URL"));
    }

    @Test
    public void nothingScannedSaysSo() {
        HomeActivity home = Launch.home("en");

        Reader.pick(home, "My categories");
        View screen = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView();

        // With nothing saved, the empty view shows and the laid-out list has no child rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.saved_list_empty).getVisibility());
        assertEquals(0, Reader.layOut(screen.findViewById(R.id.saved_list)).getChildCount());
    }
}
