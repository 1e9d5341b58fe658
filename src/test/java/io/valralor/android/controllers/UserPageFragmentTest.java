/*
 * Drives the account screens of the home activity under Robolectric against the stub backend. It
 * covers logging in, loading the profile and subscriptions pages with the stored token, logging
 * out when a token is refused, and uploading a profile picture. Before each test the shared
 * Retrofit instance is swapped by reflection for one whose callbacks run on the main looper, and
 * FileProvider's root cache is cleared; after each test the shared field is set to null. Most
 * helpers are package-visible statics: they pick pages, write picture files, open the upload
 * dialog through the page's JavaScript bridge, put a failing gateway in front of the backend and
 * act out a pull-to-refresh.
 */
package io.valralor.android.controllers;

import static io.valralor.android.controllers.UserFragmentTest.html;
import static io.valralor.android.controllers.UserFragmentTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.RetrofitInstance;
import io.valralor.android.utils.UserAuth;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class UserPageFragmentTest {

    @BeforeClass
    public static void startBackend() {
        // Started once for the whole class, before any of its tests run.
        StubBackend.start();
    }

    /** Retrofit on Android calls back on the main thread (its Android platform); under the JVM it calls back on OkHttp's. */
    static void retrofitCallsBackOnMain(boolean android) {
        // With true, derives a copy of the shared instance whose callback executor posts each
        // callback to a Handler on the main looper, so responses are delivered when the test runs
        // that looper; with false, the shared field is cleared.
        useRetrofit(android ? RetrofitInstance.getRetrofitInstance().newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build() : null);
    }

    private static void useRetrofit(Retrofit retrofit) {
        try {
            // Replaces the private static field named retrofit in RetrofitInstance by reflection;
            // a missing or inaccessible field surfaces as an AssertionError that fails the test.
            Field shared = RetrofitInstance.class.getDeclaredField("retrofit");
            shared.setAccessible(true);
            shared.set(null, retrofit);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A gateway in front of the backend passes the request on, then answers with its own error page. */
    static void behindAFailingGateway() {
        Retrofit retrofit = RetrofitInstance.getRetrofitInstance();
        // Keeps the shared instance's setup but rebuilds its OkHttp client with one more network
        // interceptor; the cast relies on the call factory being an OkHttpClient.
        useRetrofit(retrofit.newBuilder().client(((OkHttpClient) retrofit.callFactory()).newBuilder().addNetworkInterceptor(chain -> {
            // The request really reaches the stub backend, so the backend still records it. The
            // real answer is closed, and the app sees a 502 HTML page in its place.
            okhttp3.Response answer = chain.proceed(chain.request());
            answer.close();
            return answer.newBuilder().code(502).message("Bad Gateway")
                    .body(ResponseBody.create("<html><body>502 Bad Gateway</body></html>", MediaType.get("text/html"))).build();
        }).build()).build());
    }

    static UploadProfileImageFragment profileImageDialog(HomeActivity home, UserPageFragment page) throws ReflectiveOperationException {
        // Looks up the object registered as WAI on the page's web view and calls its no-argument
        // uploadProfileImage method by reflection, as page script would.
        Object wai = shadowOf(page.webView).getJavascriptInterface("WAI");
        wai.getClass().getMethod("uploadProfileImage").invoke(wai);
        // Runs what that call queued on the main looper, such as a fragment transaction, so the
        // dialog can be found by its tag; the lookup returns null if no dialog was added.
        shadowOf(Looper.getMainLooper()).idle();
        return (UploadProfileImageFragment) home.getSupportFragmentManager().findFragmentByTag("UploadProfileImageFragment");
    }

    @Before
    public void androidRetrofit() throws ReflectiveOperationException {
        // Each test starts with main-thread callbacks and an empty FileProvider root cache.
        retrofitCallsBackOnMain(true);
        freshFileProvider();
    }

    /** FileProvider keeps the roots it found in a static cache, which would outlive this test's files folder. */
    static void freshFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void jvmRetrofit() {
        // Setting the field to null also drops any gateway interceptor a test installed.
        retrofitCallsBackOnMain(false);
    }

    /** The logged-in profile page of the account screen. */
    static UserPageFragment loggedInProfile(HomeActivity home) {
        UserFragment account = pick(home, "My account");
        UserFragmentTest.logIn(account.getView(), "reader@example.com", "secret123");
        return UserFragmentTest.profilePage(account);
    }

    static Uri picture(String name) throws IOException {
        // Writes an 8 by 8 PNG of one solid colour into the app's files folder, replacing any file
        // of the same name, and returns a file URI to it. The quality of 100 has no effect on PNG
        // output.
        File file = new File(App.INSTANCE.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The user pulls the page down; the spinner's animation ends as drawing would end it (Robolectric draws nothing). */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // Sends a down event at y 10 in the middle of the layout, then moves every 40 pixels down
        // its height with event times growing with y, then an up at the bottom edge. For a layout
        // 400 pixels high that gives moves at 40 through 360, nine in all. The assertion checks
        // that the drag reached the refresh threshold.
        long t = SystemClock.uptimeMillis();
        int x = swipe.getWidth() / 2;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y < swipe.getHeight(); y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, swipe.getHeight(), 0));
        assertTrue(swipe.isRefreshing());
        // onAnimationEnd is protected on View, so it is reached by reflection and called on each
        // child whose class is named CircleImageView, the spinner. That child is matched by its
        // name rather than by its type.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) animationEnd.invoke(swipe.getChildAt(i));
        }
    }

    @Test
    public void profileAndSubscriptionsLoadWithTheTokenAndRefresh() throws Exception {
        HomeActivity home = Launch.home("en");
        // The profile HTML shows the logged-in email, and the token that login stored is the one
        // later requests must carry.
        assertTrue(html(loggedInProfile(home)).contains("reader@example.com"));
        String token = UserAuth.getToken(App.INSTANCE);

        BaseMenuTypeFragment subscriptions = pick(home, "My subscriptions");
        // The subscriptions page counts as loaded once its web view exists and has been given HTML
        // through loadDataWithBaseURL.
        Wait.until(() -> subscriptions.webView != null && shadowOf(subscriptions.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(html(subscriptions).contains("No subscriptions"));
        assertEquals(token, StubBackend.last("/subscriptionsOfUser").get("header:x-authorized"));

        // Requests are counted before the pull, so the request at index before is the first one
        // the refresh sent.
        int before = StubBackend.requests().size();
        pullToRefresh(subscriptions.getView().findViewById(R.id.swipeContainer));
        Wait.until(() -> StubBackend.requests().size() > before);
        assertTrue(StubBackend.requests().get(before).get("path").endsWith("/subscriptionsOfUser"));
    }

    @Test
    public void aRefusedTokenLogsOut() {
        // A token is stored before the home activity starts, so the app starts out logged in with
        // it.
        Login stale = new Login();
        stale.token = "expired-token";
        UserAuth.login(App.INSTANCE, stale, UserAuth.TYPE_CLASSIC);
        HomeActivity home = Launch.home("en");

        pick(home, "Profile");
        // The test waits until the app no longer counts as logged in. It then checks that both the
        // profile request and the logout request carried the stale token, and that the expiry
        // toast was shown.
        Wait.until(() -> !UserAuth.isLoggedIn(App.INSTANCE));

        assertEquals("expired-token", StubBackend.last("/userProfile").get("header:x-authorized"));
        assertEquals("expired-token", StubBackend.last("/logout").get("header:x-authorized"));
        assertTrue(ShadowToast.showedToast("Your session has expired, please log in again"));
    }

    @Test
    public void profilePictureFromTheGalleryIsUploaded() throws Exception {
        HomeActivity home = Launch.home("en");
        UserPageFragment page = loggedInProfile(home);
        assertTrue(html(page).contains("No profile image"));

        View root = profileImageDialog(home, page).getView();
        ImageView preview = root.findViewById(R.id.image_preview);

        root.findViewById(R.id.btn_photo_gallery).performClick();
        // Choosing the gallery starts a pick activity for a result; feeding back a picture URI
        // makes the dialog show that picture in its preview.
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture("picked.png")));
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        // Delete empties the preview's bitmap, so the image has to be picked again before
        // submitting.
        root.findViewById(R.id.btn_delete_image).performClick();
        assertNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        root.findViewById(R.id.btn_photo_gallery).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture("picked.png")));
        root.findViewById(R.id.btn_submit).performClick();
        // The upload has succeeded once the reloaded profile HTML contains profile-image.
        Wait.until(() -> html(page).contains("profile-image"));

        assertTrue(StubBackend.last("/uploadUserProfileImage").get("body").matches("image=image\\.jpg\\(image/\\*,\\d+ bytes\\)"));
        assertTrue(ShadowToast.showedToast("Your profile image was updated"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("UploadProfileImageFragment"));
    }

    @Test
    public void profilePictureNeedsOneAndKeepsItThroughACancelledCameraAndAGatewayError() throws Exception {
        HomeActivity home = Launch.home("en");
        View root = profileImageDialog(home, loggedInProfile(home)).getView();
        int before = StubBackend.requests().size();
        // Submitting with nothing picked only shows the choose_image toast and sends no request,
        // as the unchanged request count shows.
        root.findViewById(R.id.btn_submit).performClick();
        assertEquals(home.getString(R.string.choose_image), ShadowToast.getTextOfLatestToast());
        assertEquals(before, StubBackend.requests().size());

        Uri shown = picture("shown.png");
        root.findViewById(R.id.btn_photo_gallery).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(shown));
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.CAMERA);
        root.findViewById(R.id.btn_photo_camera).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent; // cancelled: its file stays empty
        // The content resolver reads the camera's output URI as zero bytes, as a cancelled capture
        // would leave it; this is set up before the cancelled result arrives.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(new byte[0]));
        shadowOf(home).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // From here on every response is replaced by a 502 page, while the backend still records
        // the upload.
        behindAFailingGateway();
        root.findViewById(R.id.btn_submit).performClick();
        Wait.until(() -> ShadowToast.showedToast(home.getString(R.string.unable_to_upload_file)));

        // The uploaded size equals the gallery file's length, so the empty camera file did not
        // replace the picked image, and the dialog stays open after the failure.
        assertEquals("image=image.jpg(image/*," + new File(shown.getPath()).length() + " bytes)", StubBackend.last("/uploadUserProfileImage").get("body"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("UploadProfileImageFragment"));
    }
}
