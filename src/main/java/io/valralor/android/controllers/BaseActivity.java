package io.valralor.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.LanguageManager;

/**
 * Base of the app's screens: applies the chosen language, binds the toolbar and its logo when the
 * layout has one, reports the keyboard height and hands a scanned QR code to the screen.
 */
public class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;
    protected ImageView logo;
    protected View centerLogo;
    public final MutableLiveData<Integer> onWebViewScrollVertically = new MutableLiveData<>();

    private int keyboardHeight;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.getInstance(newBase).applyLanguage());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            logo = findViewById(R.id.toolbar_logo);
            logo.setOnClickListener(view -> onLogoClick());
            if (getResources().getBoolean(R.bool.header_logo_center)) {
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.actionbar_center_logo);
                centerLogo = getSupportActionBar().getCustomView();
                centerLogo.setOnClickListener(view -> onLogoClick());
            }
            setupTitle();
        }

        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            content.getWindowVisibleDisplayFrame(visible);
            int hidden = content.getRootView().getHeight() - visible.bottom;
            int height = hidden > content.getRootView().getHeight() / 6 ? hidden : 0;
            if (height != keyboardHeight) {
                keyboardHeight = height;
                App.INSTANCE.keyboardShown.postValue(height);
            }
        });
    }

    /**
     * Shows the app's logo, or its name as the title, as the header resources say.
     */
    void setupTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.header_app_name));
        boolean showLogo = getResources().getBoolean(R.bool.header_logo);
        if (!showLogo) {
            actionBar.setTitle(R.string.app_name);
        }
        if (centerLogo != null) {
            centerLogo.setVisibility(showLogo ? View.VISIBLE : View.GONE);
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        }
    }

    protected void onLogoClick() {
    }

    protected void onQRCodeScanComplete(String url) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentUtil.QRCODE && resultCode == RESULT_OK && data != null) {
            onQRCodeScanComplete(data.getStringExtra("qrcode"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
