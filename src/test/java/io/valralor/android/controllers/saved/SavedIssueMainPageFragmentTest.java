/*
 * Saves an issue as a reader would and then browses it from its saved files. The bridge opens
 * issue 3, the save button is tapped, Reader.download writes the two requested files to their
 * destinations, and the issue screen is closed. "My issues" then lists the issue with a cover
 * image. Tapping it switches the SavedIssueMainPageFragment in the container to the issue's pages,
 * with the issue name as the action-bar title. Both the action bar's home item and the back button
 * return to the list and its "My issues" title.
 */
package io.valralor.android.controllers.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.issues.IssuesActivity;

@RunWith(RobolectricTestRunner.class)
public class SavedIssueMainPageFragmentTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Before
    public void fresh() throws ReflectiveOperationException {
        // Clears DBSavedIssues so the only issue listed is the one saved in this test.
        Reader.freshProcess();
    }

    @Test
    public void savedIssueShowsItsPagesFromTheFilesAndHomeOrBackReturnsToTheList() throws Exception {
        HomeActivity home = Launch.home("en");
        IssuesActivity issue = Reader.openIssue(home, "3");
        issue.findViewById(R.id.issue_save).performClick();
        // Saving asks the download manager for two files, and download waits for both requests
        // before writing each file where it was asked for.
        Reader.download(issue, 2);
        // The test waits for the save's toast before it closes the issue screen.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        issue.finish();

        Reader.pick(home, "My issues");
        assertEquals("Weekly Magazine 2/2024|", Reader.titles(list(home)));
        assertNotNull(((ImageView) list(home).getChildAt(0).findViewById(R.id.saved_item_image)).getDrawable());

        list(home).getChildAt(0).performClick();
        // The container still holds a SavedIssueMainPageFragment, now in its issue view.
        assertTrue(screen(home).isIssueShown());
        assertEquals("Weekly Magazine 2/2024", home.getSupportActionBar().getTitle().toString());
        // In the issue view, the same saved_list shows the issue's pages, two of them.
        RecyclerView pages = Reader.layOut(list(home));
        assertEquals(2, pages.getChildCount());
        assertEquals(64, ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap().getWidth()); // the saved file's image

        shadowOf(home).clickMenuItem(android.R.id.home);
        // This runs the back-to-list transaction at once, so the assertions see the list again.
        home.getSupportFragmentManager().executePendingTransactions();
        assertFalse(screen(home).isIssueShown());
        assertEquals("Weekly Magazine 2/2024|", Reader.titles(list(home)));
        assertEquals(home.getString(R.string.my_issues), home.getSupportActionBar().getTitle().toString());

        list(home).getChildAt(0).performClick();
        // The back button is checked as well, starting again from the issue view.
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
        assertFalse(screen(home).isIssueShown());
        assertEquals("Weekly Magazine 2/2024|", Reader.titles(list(home)));
    }

    /**
     * The helper reads the container each time, so it follows whichever fragment the container now
     * holds.
     */
    private static SavedIssueMainPageFragment screen(HomeActivity home) {
        return (SavedIssueMainPageFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(HomeActivity home) {
        return Reader.layOut(screen(home).requireView().findViewById(R.id.saved_list));
    }
}
