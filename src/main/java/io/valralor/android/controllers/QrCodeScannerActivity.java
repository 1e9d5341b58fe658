/*
 * Full-screen QR scanner that returns the first scanned text to the activity that started it.
 * onCreate asks for the camera permission when needed and shows a ZXingScannerView; the camera
 * runs only between onResume and onPause, and onResume also registers this activity as the result
 * handler. handleResult puts the text in the "qrcode" extra with RESULT_OK and finishes, while a
 * refused permission finishes the activity with a message instead.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.Result;

import io.valralor.android.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = "QrCodeScanner";
    private ZXingScannerView mScannerView;
    /**
     * Holds the first result; a non-null value means a result was already delivered.
     */
    private  Result rawResult = null;
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        if (!isCameraPermissionGranted()) {
            requestForSpecificPermission();
        }

        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
     // Once rawResult is set, further calls do nothing, so only the first scan sets the result and
     // calls finish.
     if (this.rawResult==null){
            this.rawResult = rawResult;
            Intent intent = new Intent();
            Log.e("TAG", "Scanned Texts " + rawResult.getText());
            intent.putExtra("qrcode", rawResult.getText());
            setResult(RESULT_OK, intent);
            this.finish();
        }

    }
    private boolean isCameraPermissionGranted() {
        // Before Android 6.0 permissions are granted at install time, so the check passes without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

    }

    private void requestForSpecificPermission() {
        // Request code 1 is the value onRequestPermissionsResult matches on.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as for an interrupted request, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "You must grant permission to use scanner.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
