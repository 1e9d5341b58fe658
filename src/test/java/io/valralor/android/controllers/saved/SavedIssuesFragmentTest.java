/*
 * Sets App.flavor to "geopoetika", saves one e-book row and one magazine row in DBSavedIssues, and
 * opens "My issues". The container then holds SavedIssuesFragment, which lists only the e-book. A
 * tap on that row passes the e-book's id and file path to Helper, whose OPENED list the test
 * reads.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import io.appworks.ebook_reader.Helper;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.controllers.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SavedIssuesFragmentTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Before
    public void fresh() throws ReflectiveOperationException {
        Reader.freshProcess();
        // OPENED is static, so it is emptied before each test, and the single-entry assertion
        // below can hold.
        Helper.OPENED.clear();
    }

    @Test
    public void geopoetikaListsTheSavedEbooksAndOpensOne() {
        App.flavor = "geopoetika";
        HomeActivity home = Launch.home("en");
        // as HomeActivity saves a downloaded e-book: id, type, name, file, url, "", cover
        DBSavedIssues.getInstance(home).save("2", 3, "Short Stories", "/books/2.epub", "https://backend.example/files/book-2.epub", "", "https://backend.example/images/cover2.png");
        // This is a magazine page row with type 2, and it does not appear in the list under this
        // flavour.
        DBSavedIssues.getInstance(home).save("1_1", 2, "1", "Weekly Magazine 1/2024", "1", "1", "/pages/1_1.jpg");

        Reader.pick(home, "My issues");
        androidx.recyclerview.widget.RecyclerView list = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.saved_list);

        // Under this flavour, the "My issues" row opens SavedIssuesFragment itself.
        assertEquals(SavedIssuesFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals("Short Stories|", Reader.titles(list));
        list.getChildAt(0).performClick();
        assertEquals(1, Helper.OPENED.size());
        // The e-book's id arrives in the url field and its file path in name.
        assertEquals("2", Helper.OPENED.get(0).url);
        assertEquals("/books/2.epub", Helper.OPENED.get(0).name);
    }
}
