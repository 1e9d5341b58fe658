/*
 * Covers opening an ebook issue in the geopoetika variant. The issue is requested and its epub
 * downloaded into the app's external files. It is then recorded in DBSavedIssues and handed to the
 * reader, whose opens are collected in Helper.OPENED. Later opens reuse the file unless it was
 * deleted; storage permission is asked for before any download; a failed download shows an error
 * and saves nothing. Download counts are read with Reader.sent before and after each step.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.StubBackend;
import io.appworks.ebook_reader.Helper;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.Reader;
import io.valralor.android.utils.JSInterfaceBase;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityEbookTest {

    /**
     * The server path of the book for issue 2. Counting requests to it tells a fresh download
     * apart from a reuse of the saved file.
     */
    private static final String BOOK = "/files/book-2.epub";

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * Each test starts through Reader.freshProcess, with an empty list of opened books and the
     * geopoetika flavor, which the ebook assertions depend on.
     */
    @Before
    public void geopoetika() throws ReflectiveOperationException {
        Reader.freshProcess();
        Helper.OPENED.clear();
        App.flavor = "geopoetika";
    }

    /**
     * Brings the shared backend back after failedDownloadShowsTheErrorAndSavesNothing cuts it off.
     */
    @After
    public void reachable() {
        StubBackend.setReachable(true);
    }

    @Test
    public void ebookIsDownloadedSavedAndOpenedThenOpenedFromItsFile() {
        HomeActivity home = Launch.home("en");
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSInterfaceBase page = Reader.bridge(Reader.homePage(home));
        int downloads = Reader.sent(BOOK);

        page.openIssue("2");
        Wait.until(() -> Helper.OPENED.size() == 1);

        // The saved file is named by the String hashCode of the issue title, Short Stories, under
        // ebooks/ in the external files directory.
        File book = new File(home.getExternalFilesDir(null), "ebooks/" + "Short Stories".hashCode() + ".epub");
        assertEquals("publisher-three.example", StubBackend.last("/getIssue/2").get("host"));
        assertEquals(downloads + 1, Reader.sent(BOOK));
        assertTrue(book.length() > 0);
        assertEquals("2", Helper.OPENED.get(0).url);
        assertEquals(book.getPath(), Helper.OPENED.get(0).name);
        // The saved record for id 2 keeps the file path in issueId, not the issue number, and the
        // reader is opened with that same path.
        assertEquals(book.getPath(), DBSavedIssues.getInstance(home).getByID("2").issueId);
        assertEquals(home.getString(R.string.ebook_saved), ShadowToast.getTextOfLatestToast());

        page.openIssue("2");
        Wait.until(() -> Helper.OPENED.size() == 2);
        assertEquals(book.getPath(), Helper.OPENED.get(1).name);
        assertEquals(downloads + 1, Reader.sent(BOOK));

        assertTrue(book.delete()); // a saved book whose file is gone is downloaded again
        page.openIssue("2");
        Wait.until(() -> Helper.OPENED.size() == 3);
        assertEquals(downloads + 2, Reader.sent(BOOK));
    }

    @Test
    public void storageIsAskedForFirstThenTheBookIsDownloaded() {
        HomeActivity home = Launch.home("en");

        Reader.bridge(Reader.homePage(home)).openIssue("2");
        // Without the permission no download starts. The screen requests WRITE_EXTERNAL_STORAGE,
        // and the reader stays unopened until a result is delivered.
        Wait.until(() -> shadowOf(home).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Helper.OPENED.isEmpty());

        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow alone opens nothing. The result has to reach the activity with
        // its request code before the book is downloaded and opened.
        home.onRequestPermissionsResult(HomeActivity.REQUEST_CODE_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Wait.until(() -> Helper.OPENED.size() == 1);
        assertEquals("2", Helper.OPENED.get(0).url);
    }

    @Test
    public void failedDownloadShowsTheErrorAndSavesNothing() throws InterruptedException {
        HomeActivity home = Launch.home("en");
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int asked = Reader.sent("/getIssue/2");

        Reader.bridge(Reader.homePage(home)).openIssue("2");
        // Polls at most 1000 times, 10 ms apart (about ten seconds), until the backend has counted
        // the issue request. Plain sleeps keep the main looper from running meanwhile.
        for (int i = 0; i < 1000 && Reader.sent("/getIssue/2") == asked; i++) {
            Thread.sleep(10); // the answer waits for the main looper: the book's server is gone before it is read
        }
        StubBackend.setReachable(false);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(home.getString(R.string.error_loading_book), ShadowToast.getTextOfLatestToast());
        assertNull(DBSavedIssues.getInstance(home).getByID("2"));
        assertTrue(Helper.OPENED.isEmpty());
    }
}
