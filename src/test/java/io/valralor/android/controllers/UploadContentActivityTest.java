/*
 * Exercises the content upload form against StubBackend. It covers reaching the form from the
 * profile page's JavaScript bridge, filling title and text, and attaching a camera photo, a
 * gallery photo or a gallery video. Each submit goes to /uploadContent, whose recorded body is
 * compared with the expected form fields and media part.
 * UserPageFragmentTest.retrofitCallsBackOnMain is switched on before each test and off after it,
 * and the FileProvider is reset before each test. cameraPhoto and pick play the camera and gallery
 * apps by answering the intent the activity started for a result, and form builds a filled form on
 * a given controller so that activity can later be recreated.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class UploadContentActivityTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    @Before
    public void androidRetrofit() throws ReflectiveOperationException {
        UserPageFragmentTest.retrofitCallsBackOnMain(true);
        UserPageFragmentTest.freshFileProvider();
    }

    @After
    public void jvmRetrofit() {
        UserPageFragmentTest.retrofitCallsBackOnMain(false);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The camera writes its photo into the file behind the app's FileProvider Uri; the streams the app opens on it are kept. */
    private static File cameraPhoto(Activity upload, Intent camera, List<FileInputStream> opened) throws IOException {
        // The file is located from the last path segment of the EXTRA_OUTPUT Uri, under the
        // external pictures directory's media folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(upload.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "media/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 PNG is a small but real image, so the app can decode a bitmap for its
            // preview; callers compare against photo.length() rather than a fixed size.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each open of the output Uri gets a new FileInputStream on the photo, appended to opened,
        // so the caller can check afterwards that every stream the app opened was closed.
        shadowOf(upload.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                opened.add(new FileInputStream(photo));
                return opened.get(opened.size() - 1);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file surfaces as
                // UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        });
        return photo;
    }

    private static void pick(Activity upload, int button, Uri file) {
        upload.findViewById(button).performClick();
        // Clicks the button, then answers the very intent that click started with RESULT_OK and
        // the picked Uri as data, as a gallery app would.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * English is selected and Launch.splash runs before the activity is built; title and text are
     * filled and camera permission granted after setup.
     */
    private static UploadContentActivity form(ActivityController<UploadContentActivity> controller) {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Launch.splash(null);
        // Setup runs on the caller's controller so aPhotoTakenWhileTheFormWasRecreatedIsSent can
        // recreate the same activity afterwards.
        UploadContentActivity upload = controller.setup().get();
        type(upload, R.id.edit_title, "Clip");
        type(upload, R.id.edit_text, "A short clip");
        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.CAMERA);
        return upload;
    }

    @Test
    public void uploadFromTheProfilePageSendsTheFormAndThePhoto() throws Exception {
        HomeActivity home = Launch.home("en");
        UserPageFragment page = UserPageFragmentTest.loggedInProfile(home);

        ((JSInterfaceBase) shadowOf(page.webView).getJavascriptInterface("WAI")).uploadContent();
        // uploadContent on the page's WAI bridge must lead to an /isAdmin request carrying the
        // login token in x-authorized, and then to an intent for the upload form with the admin
        // flag set.
        Intent start = Launch.next(home);
        assertEquals(UserAuth.getToken(App.INSTANCE), StubBackend.last("/isAdmin").get("header:x-authorized"));
        assertEquals(UploadContentActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(UploadContentActivity.BUNDLE_IS_ADMIN, false));
        UploadContentActivity upload = Robolectric.buildActivity(UploadContentActivity.class, start).setup().get();
        type(upload, R.id.edit_title, "Bridge opening");
        type(upload, R.id.edit_text, "Crowds on the new bridge");

        shadowOf(App.INSTANCE).grantPermissions(Manifest.permission.CAMERA);
        upload.findViewById(R.id.btn_photo_camera).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its photo into the file behind the app's FileProvider Uri
        List<FileInputStream> opened = new ArrayList<>();
        File photo = cameraPhoto(upload, camera, opened);
        // The result carries no data intent, so the photo can only be read from the EXTRA_OUTPUT
        // Uri.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView preview = upload.findViewById(R.id.image_preview);
        // Submit waits until the preview holds a decoded bitmap, the sign that the photo was
        // loaded.
        Wait.until(() -> preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);

        upload.findViewById(R.id.btn_submit).performClick();
        // The activity finishing marks a successful upload, after which the request, toast and
        // result code are checked.
        Wait.until(upload::isFinishing);

        assertEquals("title=Bridge opening&text=Crowds on the new bridge&url=&image=image.jpg(image/*," + photo.length() + " bytes)",
                StubBackend.last("/uploadContent").get("body"));
        assertEquals("\"Bridge opening\" is published", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // Every stream the app opened on the photo must be closed once the upload is done.
        for (FileInputStream in : opened) assertFalse(in.getChannel().isOpen());
    }

    @Test
    public void missingFieldsAndRefusedUploadsKeepTheForm() throws Exception {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Launch.splash(null);
        int before = StubBackend.requests().size();
        // With no one logged in, uploadContent on a bare bridge only shows the logged_in toast
        // here.
        new JSInterfaceBase(App.INSTANCE, null) {
        }.uploadContent();
        assertEquals(App.INSTANCE.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());

        // Building the form straight from an intent with BUNDLE_IS_ADMIN set needs no /isAdmin
        // request.
        UploadContentActivity upload = Robolectric.buildActivity(UploadContentActivity.class,
                new Intent(App.INSTANCE, UploadContentActivity.class).putExtra(UploadContentActivity.BUNDLE_IS_ADMIN, true)).setup().get();
        type(upload, R.id.edit_title, "Clip");
        // With only the title filled, submit shows fill_form and, as the unchanged request count
        // shows, sends nothing.
        upload.findViewById(R.id.btn_submit).performClick();
        assertEquals(upload.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast());
        assertEquals(before, StubBackend.requests().size());

        upload.findViewById(R.id.btn_video_gallery).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        // Picking a video from the gallery sets no duration limit extra.
        assertFalse(pick.hasExtra(MediaStore.EXTRA_DURATION_LIMIT));
        File clip = new File(App.INSTANCE.getFilesDir(), "clip.mp4");
        // These are twelve bytes, matching the 12 bytes the expected body reports for the video
        // part.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        type(upload, R.id.edit_text, "A short clip");
        // The token stored here as a classic login is answered by the backend with the session
        // expired message on the next submit.
        Login stale = new Login();
        stale.token = "expired-token";
        UserAuth.login(App.INSTANCE, stale, UserAuth.TYPE_CLASSIC);

        upload.findViewById(R.id.btn_submit).performClick();
        Wait.until(() -> ShadowToast.showedToast("Your session has expired, please log in again"));

        assertEquals("title=Clip&text=A short clip&url=&video=video.mp4(video/*,12 bytes)", StubBackend.last("/uploadContent").get("body"));
        // A refused upload leaves the activity open with the same form.
        assertFalse(upload.isFinishing());

        // After UserPageFragmentTest.behindAFailingGateway, the same submit must show
        // unable_to_upload_file and still keep the form open.
        UserPageFragmentTest.behindAFailingGateway();
        upload.findViewById(R.id.btn_submit).performClick();
        Wait.until(() -> ShadowToast.showedToast(upload.getString(R.string.unable_to_upload_file)));
        assertFalse(upload.isFinishing());
    }

    @Test
    public void onlyTheMediaShownIsSent() throws Exception {
        UploadContentActivity upload = form(Robolectric.buildActivity(UploadContentActivity.class));
        int before = StubBackend.requests().size();
        pick(upload, R.id.btn_photo_gallery, UserPageFragmentTest.picture("photo.png"));
        // Deleting the previewed picture leaves no media, so submit is refused as an incomplete
        // form without any request.
        upload.findViewById(R.id.btn_delete_image).performClick();
        upload.findViewById(R.id.btn_submit).performClick();
        assertEquals(upload.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast());
        assertEquals(before, StubBackend.requests().size());

        pick(upload, R.id.btn_photo_gallery, UserPageFragmentTest.picture("photo.png"));
        File clip = new File(App.INSTANCE.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // A video picked after a photo becomes the media sent, as the expected body with only a
        // video part shows.
        pick(upload, R.id.btn_video_gallery, Uri.fromFile(clip));
        upload.findViewById(R.id.btn_photo_camera).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent; // cancelled: its file stays empty
        // The output Uri still answers with an empty stream, so the cancelled camera's zero-byte
        // file must not displace the video.
        shadowOf(upload.getContentResolver()).registerInputStreamSupplier(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(new byte[0]));
        shadowOf(upload).receiveResult(camera, Activity.RESULT_CANCELED, null);
        upload.findViewById(R.id.btn_submit).performClick();
        // No one is logged in here, so the backend answers Log in to upload, yet the body it
        // recorded still shows what was sent.
        Wait.until(() -> ShadowToast.showedToast("Log in to upload"));
        assertEquals("title=Clip&text=A short clip&url=&video=video.mp4(video/*,12 bytes)", StubBackend.last("/uploadContent").get("body"));
    }

    @Test
    public void aPhotoTakenWhileTheFormWasRecreatedIsSent() throws Exception {
        ActivityController<UploadContentActivity> controller = Robolectric.buildActivity(UploadContentActivity.class);
        form(controller).findViewById(R.id.btn_photo_camera).performClick();
        // The camera intent is read from the first activity instance, before the recreation.
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Recreating the activity between starting the camera and getting its result means the
        // output Uri must survive the recreation for the photo to be found.
        UploadContentActivity upload = controller.recreate().get();
        File photo = cameraPhoto(upload, camera, new ArrayList<>());
        // The result goes to the new instance, which must still know where the camera wrote.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView preview = upload.findViewById(R.id.image_preview);
        Wait.until(() -> preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);
        upload.findViewById(R.id.btn_submit).performClick();
        Wait.until(() -> ShadowToast.showedToast("Log in to upload"));
        assertEquals("title=Clip&text=A short clip&url=&image=image.jpg(image/*," + photo.length() + " bytes)", StubBackend.last("/uploadContent").get("body"));
    }
}
