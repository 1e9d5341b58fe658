/*
 * Tests the path from a scanned QR code to the result page, for each way the scanner can be
 * started. A test opens the home screen and starts the scanner from the drawer, the page's script
 * bridge or the map build's button. It grants the camera, feeds a decoded code to the scanner and
 * passes the scanner's result back to the home screen. It then checks the page the result fragment
 * loads, its headers and what the stub backend received. The `request` field links `scanner` to
 * `scan`, so a scanner has to be obtained before each scan.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.saved.DBSavedCategories;
import io.valralor.android.controllers.saved.model.SavedCategory;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {

    /**
     * Scanned codes are this prefix plus a code id; the stub backend answers under /qr/ for the
     * ids these tests use.
     */
    private static final String QR = "https://backend.example/api/v1/android/qr/";
    /**
     * The extra header every QR-driven page load is expected to carry.
     */
    private static final Map<String, String> IS_QR = Collections.singletonMap("isQr", "true");

    /** The intent the home screen started the scanner with, for handing its result back. */
    private Intent request;

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * One test makes the backend unreachable; restoring it after each test keeps later tests from
     * seeing failed fetches.
     */
    @After
    public void reachable() {
        StubBackend.setReachable(true);
    }

    @Test
    public void drawerScanLoadsTheCategoryPageAndSavesIt() {
        HomeActivity home = Launch.home("en");
        pickDrawerItem(home, "QR scanner");

        QrCodeScannerActivity scanner = scanner(home);
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // The scanner asks for the camera and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted on the app before the result is delivered, so a check made
        // while handling the result finds it held; the request code is given as 1 here.
        scanner.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(home.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        scan(home, scanner, QR + "10");

        WebView web = shownPage(home);
        // The QR lookup itself went to the backend with the isQr header, which the stub records
        // under a lower-cased key.
        assertEquals("true", StubBackend.last("/qr/10").get("header:isqr"));
        assertEquals("https://backend.example/pages/category/10", shadowOf(web).getLastLoadedUrl());
        assertEquals(IS_QR, shadowOf(web).getLastAdditionalHttpHeaders());
        // A successful scan also stores the category, e.g. code 10 is saved with id "10", the
        // category page URL and type "category".
        SavedCategory saved = savedCategory("10");
        assertEquals("https://backend.example/pages/category/10", saved.url);
        assertEquals("category", saved.typeName);
    }

    @Test
    public void unknownCodeShowsTheBackendsMessage() {
        HomeActivity home = Launch.home("en");
        pickDrawerItem(home, "QR scanner");
        scan(home, grantedScanner(home), QR + "99");

        // An unknown code ends in a toast with the backend's text instead of a page; the toast
        // comes later, so it is polled for.
        Wait.until(() -> "QR code 99 does not belong to any category".equals(ShadowToast.getTextOfLatestToast()));
        ResultFragment result = (ResultFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The result fragment stays on screen but its web view never loads anything, and nothing
        // is saved for the code.
        assertNull(shadowOf(result.webView).getLastLoadedUrl());
        assertNull(savedCategory("99"));
    }

    @Test
    public void failedFetchLoadsTheCodesHtmlPage() {
        HomeActivity home = Launch.home("en");
        StubBackend.setReachable(false);
        pickDrawerItem(home, "QR scanner");
        scan(home, grantedScanner(home), QR + "20");
        // With the lookup failing, the fragment falls back to the code's URL with "/html"
        // appended, e.g. QR + "20" loads QR + "20/html".
        assertEquals(QR + "20/html", shadowOf(shownPage(home)).getLastLoadedUrl());

        // Going home first puts a fresh fragment in the container before the second scan.
        pickDrawerItem(home, "Home");
        pickDrawerItem(home, "QR scanner");
        // A code that already ends in "/html" is loaded as it is, with no second suffix, and still
        // with the isQr header.
        scan(home, grantedScanner(home), QR + "20/html");
        WebView web = shownPage(home);
        assertEquals(QR + "20/html", shadowOf(web).getLastLoadedUrl());
        assertEquals(IS_QR, shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void pageAsksForAScanAndTheResultComesHome() {
        HomeActivity home = Launch.home("en");
        JSInterfaceBase wai = Launch.pageBridge(home);

        // The page's script bridge starts the same scanner the drawer does, and its result comes
        // back to the home screen the same way.
        wai.qrCodeScan();
        scan(home, grantedScanner(home), QR + "20");

        assertEquals("https://backend.example/pages/category/20", shadowOf(shownPage(home)).getLastLoadedUrl());
        assertEquals("https://backend.example/pages/category/20", savedCategory("20").url);
    }

    @Test
    public void mapAppScansFromItsFabAndOpensDeepLinks() {
        App.flavor = "mapapp";
        HomeActivity home = Launch.home("en");
        home.findViewById(R.id.fab_scan).performClick();
        scan(home, grantedScanner(home), QR + "10");
        assertEquals("https://backend.example/pages/category/10", shadowOf(shownPage(home)).getLastLoadedUrl());

        // A view intent carrying a QR link opens the home screen straight onto that code's
        // category page, with no scan.
        HomeActivity linked = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(QR + "20"))).setup().get();
        assertEquals("https://backend.example/pages/category/20", shadowOf(shownPage(linked)).getLastLoadedUrl());
    }

    @Test
    public void cedevitaLoadsTheScannedUrlItself() {
        Login login = new Login();
        login.token = "token-of-a-signed-in-reader";
        UserAuth.login(App.INSTANCE, login, UserAuth.TYPE_CLASSIC);
        App.flavor = "cedevita";
        HomeActivity home = Launch.home("en");
        // Counts the backend requests made so far, so the loop below checks only those made by the
        // scan.
        int asked = StubBackend.requests().size();

        pickDrawerItem(home, "QR scanner");
        scan(home, grantedScanner(home), QR + "10");

        WebView web = shownPage(home);
        assertEquals(QR + "10", shadowOf(web).getLastLoadedUrl());
        assertEquals(IS_QR, shadowOf(web).getLastAdditionalHttpHeaders());
        // In this build with a signed-in user, the scan must not cause any request to a /qr/ path;
        // the page loads the scanned URL itself.
        for (Map<String, String> r : StubBackend.requests().subList(asked, StubBackend.requests().size())) {
            assertTrue(r.get("path"), !r.get("path").contains("/qr/"));
        }
    }

    /** The user taps the drawer row with this title. */
    static void pickDrawerItem(HomeActivity home, String title) {
        // The title's position in the drawer's item list is used as the child index of the drawer
        // view, so the row must already be laid out.
        int row = Launch.drawerItems(home).indexOf(title);
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        drawer.getChildAt(row).findViewById(R.id.drawer_text).performClick();
        // Runs the work the click posted to the main looper, such as the fragment change or a
        // screen start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The scanner screen the home screen started for a result (other started screens skipped). */
    private QrCodeScannerActivity scanner(HomeActivity home) {
        do {
            // Stores the intent in `request`, which `scan` needs in order to return the result to
            // the home screen.
            request = shadowOf(home).getNextStartedActivityForResult().intent;
        } while (!QrCodeScannerActivity.class.getName().equals(request.getComponent().getClassName()));
        return Robolectric.buildActivity(QrCodeScannerActivity.class, request).setup().get();
    }

    private QrCodeScannerActivity grantedScanner(HomeActivity home) {
        // Grants the camera before the scanner is built, so its setup already finds the permission
        // held.
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.CAMERA);
        return scanner(home);
    }

    /** The camera reads the text; the scanner's result goes back to the home screen. */
    private void scan(HomeActivity home, QrCodeScannerActivity scanner, String text) {
        // Builds a decoded QR result with no raw bytes and no result points; only the text matters
        // to the scanner.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // The scanner must finish after a read, or no result would go back to the home screen.
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The web view of the ResultFragment on screen, once it loaded a page. */
    private static WebView shownPage(HomeActivity home) {
        // The page appears after asynchronous work, so this polls until the fragment tagged
        // "Results" exists, has a web view and has loaded a URL.
        Wait.until(() -> {
            Fragment shown = home.getSupportFragmentManager().findFragmentByTag("Results");
            return shown instanceof ResultFragment && ((ResultFragment) shown).webView != null
                    && shadowOf(((ResultFragment) shown).webView).getLastLoadedUrl() != null;
        });
        return ((ResultFragment) home.getSupportFragmentManager().findFragmentByTag("Results")).webView;
    }

    private static SavedCategory savedCategory(String id) {
        // Looks through every saved category for the id and returns null when none matches.
        for (SavedCategory c : DBSavedCategories.getInstance(App.INSTANCE).getAll()) if (c.id.equals(id)) return c;
        return null;
    }
}
