/*
 * Checks what happens when the user refuses the camera to the QR scanner. The test opens the
 * scanner from the drawer, denies the permission request and hands the scanner's cancelled result
 * back to the home screen. It then expects the scanner screen to close with a toast, and the home
 * screen to return to its menu pages with the drawer's home row selected again.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.menu.MenuPagesFragment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerActivityTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Test
    public void refusedCameraClosesTheScannerAndHomeReturns() {
        HomeActivity home = Launch.home("en");
        // Kept so the later wait can tell when the container holds a new fragment rather than the
        // one shown before scanning.
        Fragment before = home.getSupportFragmentManager().findFragmentById(R.id.container);
        ResultFragmentTest.pickDrawerItem(home, "QR scanner");
        // While the scanner is open the drawer's home row must not be marked; the last assertion
        // checks that it is marked again.
        assertFalse(home.getDrawerLayout().isLeftHomeSelected());
        Intent request;
        // The home screen can start other screens for a result before the scanner, so started
        // intents are drained until one targets the scanner class.
        do {
            request = shadowOf(home).getNextStartedActivityForResult().intent;
        } while (!QrCodeScannerActivity.class.getName().equals(request.getComponent().getClassName()));
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, request).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // Answers the scanner's own request code and permission list with a denial, as the system
        // would after the user refuses.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("You must grant permission to use scanner.", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // Delivers the scanner's result code and data to the home screen under the same intent it
        // was started with, the way the framework returns an activity result.
        shadowOf(home).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The fragment swap after a result is not synchronous, so the test polls until the
        // container holds a fragment other than `before`.
        Wait.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) != before);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPagesFragment);
        assertTrue(home.getDrawerLayout().isLeftHomeSelected());
    }
}
