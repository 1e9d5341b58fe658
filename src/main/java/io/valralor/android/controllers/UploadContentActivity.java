/*
 * Form screen that sends user content to the server as a multipart upload: a title, text, an
 * optional url and one photo or video. The media comes either from the gallery, through
 * onActivityResult, or from the camera, through activity-result launchers that write to a
 * FileProvider URI made by getUriFile. Both paths end with fileUri set and a preview bitmap shown.
 * The image field also marks the kind of upload: non-null means a photo, while null with fileUri
 * set means a video. submit runs only when title, text and a file are present, shows a loading
 * state, and finishes with RESULT_OK when the server returns a message.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.databinding.UploadContentActivityBinding;
import io.valralor.android.request.ApiResponse;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.utils.BindingAdapters;
import io.valralor.android.utils.FileManipulation;
import io.valralor.android.utils.RetrofitInstance;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Ovo je activity koji prikazuje formu za upload sadrzaja (naslov, tekst, url i slika ili video)
 */
public class UploadContentActivity extends BaseActivity {

    /**
     * Intent extra; when true, the duration and size limits on picked and recorded videos are
     * lifted.
     */
    public static final String BUNDLE_IS_ADMIN = "BUNDLE_IS_ADMIN";

    /**
     * Request codes for gallery picks, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO_GALLERY = 1;
    private static final int REQUEST_CODE_VIDEO_GALLERY = 2;

    /**
     * Request codes for camera permission requests, handled in onRequestPermissionsResult; the
     * camera results themselves arrive through the launchers.
     */
    private static final int REQUEST_CODE_PHOTO_CAMERA = 3;
    private static final int REQUEST_CODE_VIDEO_CAMERA = 4;

    /**
     * Duration limit for non-admin videos, passed as MediaStore.EXTRA_DURATION_LIMIT, which is
     * measured in seconds.
     */
    private static final int NOT_ADMIN_MAX_VIDEO_DURATION = 20;

    public static final int REQUEST_CODE = 923098239;

    /**
     * Preview bitmap of a chosen photo. Non-null marks the upload as an image; null with fileUri
     * set marks it as a video.
     */
    private Bitmap image;
    /**
     * URI of the media to upload. A camera capture becomes it only once the capture succeeds.
     */
    private Uri fileUri;
    /**
     * URI the camera writes to, set before launch so the result callbacks know where the file was
     * written; kept in the saved state, since the activity may be recreated while the camera is in
     * front.
     */
    private Uri cameraUri;
    private static final String STATE_CAMERA_URI = "STATE_CAMERA_URI";

    // Binding
    private UploadContentActivityBinding binding;

    /**
     * Camera launchers. The Activity Result API requires them to be registered during onCreate,
     * before the activity is started.
     */
    private ActivityResultLauncher<Uri> takePicture, recordVideoResult;

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);

        // Inicijalizacija view-a
        binding = DataBindingUtil.setContentView(this, R.layout.upload_content_activity, new BindingAdapters() {
        });

        // Read once; the video limits for the picker and the camera are fixed from this value when
        // the activity is created.
        Boolean isAdmin = getIntent().getBooleanExtra(BUNDLE_IS_ADMIN, false);

        // After a successful recording, the file at cameraUri is loaded as a video preview (isImage
        // is false), so image is not set and submit sends the file as video.
        recordVideoResult =
                registerForActivityResult(
                        new TakeVideo2(isAdmin),
                        videoSaved -> {
                            if (videoSaved) {
                                onUri(cameraUri, false);
                            }
                        });

        // Postavljanje ActionBar-a
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(App.INSTANCE.settings.options.showLabelsInTitle());
        }

        // Opcija koja navigacioni bar da prekriva content appa, i onda je potrebno smanjiti prostor content-a za odgovarajucu visina navigacionog bara
        if (App.isFullScreen()) {
            binding.getRoot().setPadding(binding.getRoot().getPaddingLeft(), binding.getRoot().getPaddingTop(), binding.getRoot().getPaddingRight(), binding.getRoot().getPaddingBottom() + App.INSTANCE.getNavigationBarHeight());
        }

        EditText titleEdit = findViewById(R.id.edit_title);
        EditText textEdit = findViewById(R.id.edit_text);
        EditText urlEdit = findViewById(R.id.edit_url);

        findViewById(R.id.btn_submit).setOnClickListener(v -> {
            // Title, text and a picked file are required; url may be empty.
            if (!TextUtils.isEmpty(titleEdit.getText().toString()) && !TextUtils.isEmpty(textEdit.getText().toString()) && fileUri != null) {
                try {
                    submit(titleEdit.getText().toString(), textEdit.getText().toString(), urlEdit.getText().toString());
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(this, R.string.unable_to_upload_file, Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            } else {
                Toast.makeText(UploadContentActivity.this, R.string.fill_form, Toast.LENGTH_LONG).show();
            }
        });

        // Clears the picked file, the image field and the bound preview.
        findViewById(R.id.btn_delete_image).setOnClickListener(v -> {
            fileUri = null;
            setImage(null);
        });

        findViewById(R.id.btn_photo_gallery).setOnClickListener(v -> {
            Intent photoPickerIntent = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO_GALLERY);
        });

        // The video picker intent is built once and reused on every tap; for non-admins it carries
        // the duration limit extra.
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        );

        if (!isAdmin)
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, NOT_ADMIN_MAX_VIDEO_DURATION);

        findViewById(R.id.btn_video_gallery).setOnClickListener(v -> {
            startActivityForResult(intent, REQUEST_CODE_VIDEO_GALLERY);
        });

        // A successful photo capture loads cameraUri as an image, which also sets the image field.
        takePicture =
                registerForActivityResult(
                        new ActivityResultContracts.TakePicture(),
                        result -> {
                            if (result) {
                                onUri(cameraUri, true);
                            }
                        }
                );

        findViewById(R.id.btn_photo_camera).setOnClickListener(v -> {
            // With camera permission the camera starts at once. Otherwise permission is requested,
            // and the permission result handler then starts the same action.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // You can use the API that requires the permission.
                startCameraForPhoto();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PHOTO_CAMERA);
            }
        });

        findViewById(R.id.btn_video_camera).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // You can use the API that requires the permission.
                startCameraForVideo();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_VIDEO_CAMERA);
            }
        });
    }

    /**
     * Metod koji salje podatke na server
     *
     * @throws IOException u slucaju da je doslo do problema pri konverziji sa {@link Uri} na fajl
     */
    private void submit(
            String title,
            String text,
            String url
    ) throws IOException {
        // A new Retrofit service is created on every submit.
        RetrofitInstance.RetrofitService service = RetrofitInstance.getRetrofitInstance().create(RetrofitInstance.RetrofitService.class);

        // The form always has title, text and url parts; url is sent even when it is empty.
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBodyBuilder
                .addFormDataPart("title", title)
                .addFormDataPart("text", text)
                .addFormDataPart("url", url);

        RequestBody requestBody = null;

        // For both kinds, the whole file at fileUri is read into memory. The image bitmap only
        // decides the media type and part name; it is not what gets sent.
        if (image != null)
            requestBody = RequestBody.create(FileManipulation.getBytesFromUri(UploadContentActivity.this, fileUri), MediaType.parse("image/*"));
        else if (fileUri != null) // Ovo znaci da je u pitanju video
            requestBody = RequestBody.create(FileManipulation.getBytesFromUri(UploadContentActivity.this, fileUri), MediaType.parse("video/*"));

        if (requestBody != null)
            multipartBodyBuilder.addPart(MultipartBody.Part.createFormData((image != null ? "image" : "video"), (image != null ? "image.jpg" : "video.mp4"), requestBody));

        // Registracija zahteva na server
        binding.setLoading(true);
        // The call is queued asynchronously; its callbacks run after submit returns and reset the
        // loading state.
        service.uploadContent(multipartBodyBuilder.build()).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                binding.setLoading(false);

                // Success requires a body with result.message: the message is shown, RESULT_OK is
                // set and the screen closes. An error body is parsed as the same ApiResponse shape
                // to show its message, or the upload error when it has none; with neither body,
                // nothing is shown.
                if (response.body() != null && response.body().result != null && response.body().result.message != null) {
                    Toast.makeText(UploadContentActivity.this, response.body().result.message, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (response.errorBody() != null) {
                    ApiResponse<BaseResponse> errorResponse = null;
                    try {
                        errorResponse = new Gson().fromJson(response.errorBody().charStream(), new TypeToken<ApiResponse<BaseResponse>>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(UploadContentActivity.this, errorResponse != null && errorResponse.result != null && errorResponse.result.message != null ? errorResponse.result.message : getString(R.string.unable_to_upload_file), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                // On a network failure the form stays open and the exception message is shown.
                binding.setLoading(false);

                Toast.makeText(UploadContentActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    private void startCameraForPhoto() {
        try {
            // cameraUri is replaced before launch; fileUri keeps the current media until a capture
            // succeeds. If creating the file throws, the camera is not started.
            cameraUri = getUriFile(true);

            takePicture.launch(cameraUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startCameraForVideo() {
        try {
            // Same as the photo path, but the file is a .mp4 and the TakeVideo2 launcher is used.
            cameraUri = getUriFile(false);

            recordVideoResult.launch(cameraUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the permission again instead of reading grantResults, then resumes the action
        // that asked for it.
        switch (requestCode) {
            case REQUEST_CODE_PHOTO_CAMERA: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCameraForPhoto();
                }
                break;
            }
            case REQUEST_CODE_VIDEO_CAMERA: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCameraForVideo();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored. Any exception while handling a pick, including a missing
        // data intent, ends in the gallery error toast.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PHOTO_GALLERY: {
                    try {
                        // fileUri is set once decoding succeeded, so the picked photo is the file
                        // that submit uploads, and a failed pick keeps the shown one.
                        setImage(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));

                        fileUri = data.getData();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.unable_to_open_file_from_gallery, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                }
                case REQUEST_CODE_VIDEO_GALLERY: {
                    try {
                        // A picked video goes through onUri as a video preview.
                        this.onUri(data.getData(), false);
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.unable_to_open_file_from_gallery, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Metod kreira {@link Uri} za foto ili video i vraca ga
     *
     * @param isPhoto da li je u pitanju Foto ili Video
     * @return {@link Uri} za odredjeni file
     * @throws IOException u slucaju da je doslo do problema sa kreiranjem fajla
     */
    private Uri getUriFile(boolean isPhoto) throws IOException {
        // Direktorijum za medijske fajlove
        File targetStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/media/");
        // The media subfolder under the app's external Pictures directory is created on first use.
        if (!targetStorageDir.exists()) {
            targetStorageDir.mkdir();
        }

        // Names use the current time in milliseconds; for example, at time 1000 they are
        // img_1000.jpeg or vid_1000.mp4.
        String fileName = (isPhoto ? "img_" + System.currentTimeMillis() + ".jpeg" : "vid_" + System.currentTimeMillis() + ".mp4");

        File newFile = new File(targetStorageDir, fileName);

        // The return value is ignored, so if a file with this name already exists, it is reused.
        newFile.createNewFile();

        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(UploadContentActivity.this, getPackageName() + ".provider", newFile);
    }

    /**
     * Sets fileUri and loads a centre-cropped bitmap with Glide. For images it also fills the
     * image field; for videos it clears it and sets only the preview. This is how image ends up
     * deciding the upload kind.
     */
    private void onUri(
            Uri uri,
            boolean isImage
    ) {
        fileUri = uri;
        if (!isImage)
            image = null;
        Glide.with(this).asBitmap().load(fileUri).centerCrop().into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (isImage)
                    setImage(resource);
                else
                    binding.setImage(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // On failure a toast is shown and the preview is cleared, along with the image
                // field for images; fileUri keeps the URI that failed to load.
                super.onLoadFailed(errorDrawable);

                Toast.makeText(UploadContentActivity.this, R.string.unable_to_open_file_from_gallery, Toast.LENGTH_SHORT).show();

                if (isImage)
                    setImage(null);
                else
                    binding.setImage(null);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * Keeps the image field and the bound preview in step.
     */
    private void setImage(Bitmap image) {
        this.image = image;
        binding.setImage(image);
    }

    /**
     * Ugovor za snimanje videa kamerom; za korisnike koji nisu admin ogranicava trajanje i velicinu snimka
     */
    public static class TakeVideo2 extends ActivityResultContract<Uri, Boolean> {
        /**
         * Set at construction; recordings by non-admins get duration and size limits.
         */
        Boolean isAdmin;

        public TakeVideo2(Boolean isAdmin) {
            this.isAdmin = isAdmin;
        }

        @NonNull
        @Override
        public Intent createIntent(
                @NonNull
                        Context context,
                @NonNull Uri input
        ) {
            Intent takeVideo =
                    new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, input);

            // The size limit is 5 * 1024 * 1024 = 5,242,880 bytes, and the duration limit is
            // NOT_ADMIN_MAX_VIDEO_DURATION seconds.
            if (!isAdmin)
                takeVideo
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, NOT_ADMIN_MAX_VIDEO_DURATION)
                        .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * (1024 * 1024));

            return takeVideo;
        }

        @Override
        public final Boolean parseResult(int resultCode, @Nullable Intent intent) {
            // Only RESULT_OK counts as saved. The video is written to the URI passed in, so the
            // returned intent is ignored.
            return resultCode == RESULT_OK;
        }

        @Nullable
        @Override
        public final SynchronousResult<Boolean> getSynchronousResult(
                @NonNull
                        Context context,
                @NonNull Uri input
        ) {
            // Returning null means there is no shortcut: the camera intent is always launched.
            return null;
        }
    }
}
