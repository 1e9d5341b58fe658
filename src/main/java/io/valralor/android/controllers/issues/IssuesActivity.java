package io.valralor.android.controllers.issues;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.SavedListAdapter;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.iap.InAppPurchase;
import io.valralor.android.utils.Constants;
import io.valralor.android.utils.ImageDownloader;
import io.valralor.android.utils.ImageSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One issue: its cover, name and pages. The issue can be bought in the app, and its pages saved
 * for offline reading; a page saved on this device is shown from its file.
 */
public class IssuesActivity extends BaseActivity {

    private static final String ARG_ISSUE = "ARG_ISSUE";
    private static final int REQUEST_CODE_STORAGE = 124;

    private IssueResponse.Issue issue;

    public static void start(Context context, IssueResponse response) {
        Intent intent = new Intent(context, IssuesActivity.class);
        intent.putExtra(ARG_ISSUE, response);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issues_activity);

        issue = ((IssueResponse) getIntent().getSerializableExtra(ARG_ISSUE)).issue;

        Glide.with(this).load(issue.cover).into((ImageView) findViewById(R.id.issue_cover));
        ((TextView) findViewById(R.id.issue_name)).setText(issue.name);

        // Looks up the product with the issue's id; the buy button starts its purchase
        InAppPurchase.getInstance().setUpBillingClient(this, issue.id);
        findViewById(R.id.issue_buy).setOnClickListener(v -> InAppPurchase.getInstance().purchase(this));

        View saveButton = findViewById(R.id.issue_save);
        saveButton.setVisibility(issue.pages != null && issue.pages.length > 0 ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(v -> saveIssue());

        List<Integer> pageIndexes = new ArrayList<>();
        for (int i = 0; issue.pages != null && i < issue.pages.length; i++) {
            pageIndexes.add(i);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RecyclerView pagesView = findViewById(R.id.issue_pages);
        pagesView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        pagesView.setAdapter(new SavedListAdapter<>(R.layout.saved_page_item, pageIndexes, (index, image, title) -> {
            Glide.with(this).clear(image);
            SavedIssue saved = DBSavedIssues.getInstance(this).getByID(getPageId(index));
            if (saved != null && saved.image != null && new File(saved.image).exists()) {
                image.setImageBitmap(ImageSaver.decodeSampledBitmapFromFile(saved.image, metrics.widthPixels, metrics.heightPixels));
            } else {
                Glide.with(this).load(issue.pages[index]).into(image);
            }
        }, null));
    }

    /**
     * The name a page is saved under: unique over all issues, as saved rows are keyed on it.
     */
    private String getPageId(int index) {
        return issue.id + "_" + (index + 1);
    }

    /**
     * Downloads every page into the public Pictures/.issuestore/<issue id> folder; ImageDownloader
     * records each page and says when the last one is done.
     */
    private void saveIssue() {
        // Before Android 10 the download manager writes public folders only with this permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
            return;
        }
        // ImageDownloader only counts finished pages up, so the count starts again here
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, 0)
                .putBoolean(Constants.PREF_KEY_IS_ISSUE_CURRENTLY_DOWNLOADING, true)
                .apply();
        for (int i = 0; i < issue.pages.length; i++) {
            // URL, image name, id, title, issueId, directory
            new ImageDownloader(this, issue.pages.length).execute(issue.pages[i], getPageId(i), issue.id, issue.name, issue.id, issue.id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveIssue();
        }
    }
}
