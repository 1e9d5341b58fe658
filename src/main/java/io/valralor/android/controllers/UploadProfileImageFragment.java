/*
 * Lets the user choose a profile picture from the gallery or take one with the camera, shows it as
 * a preview, and uploads it as a multipart form. In the camera path, a permission check leads to
 * startCameraForPhoto, which creates a file with getUriFile and launches TakePicture into it; on
 * success, onUri loads the preview with Glide. In the gallery path, an ACTION_PICK result arrives
 * in onActivityResult, which decodes the bitmap and records its uri. Three fields are shared:
 * fileUri says which bytes get sent, image decides whether anything is sent, and cameraUri carries
 * the capture target across recreation. Submitting calls sendImage, which notifies the listener
 * and dismisses the dialog once the server answers with a message.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.valralor.android.R;
import io.valralor.android.databinding.UploadProfileImageFragmentBinding;
import io.valralor.android.request.ApiResponse;
import io.valralor.android.request.model.BaseResponse;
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

public class UploadProfileImageFragment extends DialogFragment {

    /**
     * Matched in onActivityResult to recognise the gallery pick; camera results arrive through the
     * takePicture launcher instead.
     */
    private static final int REQUEST_CODE_PHOTO_GALLERY = 1;
    private static final int REQUEST_CODE_PHOTO_CAMERA = 3;

    /**
     * Source of the uploaded bytes. It is set by a successful gallery decode, or by onUri as soon
     * as a capture succeeds, before its preview has loaded.
     */
    private Uri fileUri;
    /**
     * File the camera writes to; it becomes fileUri only when the capture succeeds. Kept in the
     * saved state, since the dialog may be recreated while the camera is in front.
     */
    private Uri cameraUri;
    private static final String STATE_CAMERA_URI = "STATE_CAMERA_URI";
    /**
     * Preview bitmap. When it is null, nothing is uploaded.
     */
    private Bitmap image;

    private UploadProfileImageFragmentBinding binding;
    /**
     * Called once the server returns a message in a successful body, before the dialog dismisses
     * itself; it may be null.
     */
    private Listener listener;

    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<String[]> requestPermissionsLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }
        // Launchers must be registered in onCreate, before the fragment is started, or
        // registration throws. cameraUri is set before launch, and TakePicture writes into that
        // same file, so it is reused on success.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (success) {
                onUri(cameraUri);
            }
        });

        // The grant map is not read; the permission is checked again directly, so a denial does
        // nothing and another tap asks again.
        requestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCameraForPhoto();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.upload_profile_image_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts idle; loading is set only while an upload is in flight and cleared in both
        // network callbacks.
        binding.setLoading(false);


        binding.btnPhotoCamera.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCameraForPhoto();
            } else {
                requestPermissionsLauncher.launch(new String[]{Manifest.permission.CAMERA});
            }
        });

        binding.btnPhotoGallery.setOnClickListener(v -> {
            // Uses the older result API; the pick comes back in onActivityResult tagged with
            // REQUEST_CODE_PHOTO_GALLERY.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_PHOTO_GALLERY);
        });

        // Clearing the image keeps fileUri, but sendImage sends nothing while image is null.
        binding.btnDeleteImage.setOnClickListener(v -> setImage(null));

        binding.btnSubmit.setOnClickListener(v -> {
            try {
                sendImage();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(getActivity(), R.string.unable_to_upload_file, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        });
    }

    private void sendImage() throws IOException {

        // A new service proxy is built on every submit, from the shared Retrofit instance.
        RetrofitInstance.RetrofitService retrofitService = RetrofitInstance.getRetrofitInstance().create(RetrofitInstance.RetrofitService.class);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        RequestBody requestFile = null;

        // Bytes come from fileUri, whatever the bitmap shows. If no image is chosen, nothing is
        // sent: OkHttp refuses a form with no parts.
        if (image != null) {
            requestFile = RequestBody.create(FileManipulation.getBytesFromUri(getActivity(), fileUri), MediaType.parse("image/*"));
        }

        if (requestFile != null) {
            builder.addPart(MultipartBody.Part.createFormData("image", "image.jpg", requestFile));
        } else {
            Toast.makeText(getActivity(), R.string.choose_image, Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the root while loading is undone in onResponse and onFailure, unless the
        // activity is gone by then.
        binding.setLoading(true);
        binding.getRoot().setEnabled(false);

        Call<ApiResponse<BaseResponse>> call = retrofitService.uploadUserProfileImage(builder.build());
        call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<BaseResponse>> call, @NonNull Response<ApiResponse<BaseResponse>> response) {
                // The call can finish after the dialog has left its activity; returning early
                // avoids showing a toast or touching the view without a context.
                if (getActivity() == null) {
                    return;
                }
                binding.getRoot().setEnabled(true);
                binding.setLoading(false);
                // Retrofit gives a body only for successful HTTP codes, and success here also
                // needs result.message. A successful code without a message takes the else branch
                // with a null errorBody, so it only clears the loading state.
                if (response.body() != null && response.body().result != null && response.body().result.message != null) {
                    Toast.makeText(getActivity(), response.body().result.message, Toast.LENGTH_SHORT).show();

                    if (listener != null) {
                        listener.onSuccess();
                    }

                    // The listener runs before dismiss, so the caller can react while the dialog
                    // is still attached.
                    dismiss();
                } else {
                    if (response.errorBody() != null) {
                        // The error body is parsed with the same envelope type as a success body;
                        // without a message in it, the upload error is shown.
                        ApiResponse<BaseResponse> errorResponse = null;
                        try {
                            errorResponse = new Gson().fromJson(response.errorBody().charStream(), new TypeToken<ApiResponse<BaseResponse>>() {
                            }.getType());
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getActivity(), errorResponse != null && errorResponse.result != null && errorResponse.result.message != null ? errorResponse.result.message : getString(R.string.unable_to_upload_file), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<BaseResponse>> call, @NonNull Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                binding.getRoot().setEnabled(true);
                binding.setLoading(false);
                // The toast shows the throwable's own message, such as a network error, and the
                // dialog stays open so the user can retry.
                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns when the pick was cancelled, when the result carries no data, or when the
        // fragment is detached.
        if (resultCode != Activity.RESULT_OK || getActivity() == null || data == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_PHOTO_GALLERY) {
            try {
                // fileUri is set once decoding succeeded, so a failed pick keeps both the previous
                // preview and its file.
                setImage(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData()));
                // Gallery uris are used as given; unlike the camera path, no copy is made.
                fileUri = data.getData();
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.unable_to_open_file_from_gallery, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    private void startCameraForPhoto() {
        try {
            // A new timestamped file is created on every launch, and cameraUri is replaced before
            // launch so the result callback reads the matching target.
            cameraUri = getUriFile();
            takePicture.launch(cameraUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Uri getUriFile() throws IOException {
        // Uses the app-specific external Pictures folder plus a media subfolder; mkdir creates
        // only that last level.
        File mediaFolder = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/media/");
        if (!mediaFolder.exists()) {
            mediaFolder.mkdir();
        }
        // The millisecond timestamp keeps the names of successive captures apart.
        File file = new File(mediaFolder, "profile_img_" + System.currentTimeMillis() + ".jpeg");
        // Creates the empty target file for the camera to write into; if the file already exists,
        // it returns false, and the result is not checked.
        file.createNewFile();

        // FileProvider throws IllegalArgumentException if no provider with this authority covers
        // the folder.
        return FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
    }

    private void onUri(Uri uri) {
        // fileUri changes before the load finishes, so a failed load leaves fileUri on the new
        // file while image is set to null, and sendImage then refuses to send.
        fileUri = uri;
        // The center-cropped bitmap is only the preview; the upload reads the original bytes from
        // fileUri.
        Glide.with(this).asBitmap().load(fileUri).centerCrop().into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                Toast.makeText(getActivity(), R.string.unable_to_open_file_from_gallery, Toast.LENGTH_SHORT).show();
                setImage(null);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                setImage(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * Keeps the field and the bound preview in step, since sendImage checks the field while the
     * user sees the binding.
     */
    private void setImage(Bitmap image) {
        this.image = image;
        binding.setImage(image);
    }


    /**
     * Shows the dialog under a fixed tag.
     */
    public void show(@NonNull FragmentManager manager) {
        super.show(manager, "UploadProfileImageFragment");
    }

    /**
     * Returns this so the call can be chained with show, as UserPageFragment does.
     */
    public UploadProfileImageFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener {
        void onSuccess();
    }
}
