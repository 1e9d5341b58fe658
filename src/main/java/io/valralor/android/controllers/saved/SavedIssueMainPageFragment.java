package io.valralor.android.controllers.saved;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.valralor.android.R;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.utils.ImageSaver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The issues saved for offline reading: one row per issue, and a tap shows that issue's saved
 * pages with a back arrow as the home indicator (the host puts the list back and resets it).
 */
public class SavedIssueMainPageFragment extends SavedListFragment {

    private boolean issueShown = false;

    /**
     * True while one issue's pages are shown instead of the list.
     */
    public boolean isIssueShown() {
        return issueShown;
    }

    @Override
    void showItems() {
        // Page rows (ImageDownloader): url = the issue's id and folder, issueId = the issue's name
        Map<String, List<SavedIssue>> issues = new LinkedHashMap<>();
        for (SavedIssue page : DBSavedIssues.getInstance(requireContext()).getAll(DBSavedIssues.TYPE_PAGE)) {
            List<SavedIssue> pages = issues.get(page.url);
            if (pages == null) {
                pages = new ArrayList<>();
                issues.put(page.url, pages);
            }
            pages.add(page);
        }
        List<List<SavedIssue>> items = new ArrayList<>(issues.values());

        show(items, (pages, image, title) -> {
            SavedIssue first = pages.get(0);
            title.setText(first.issueId);
            image.setImageBitmap(ImageSaver.getSmallImageFromId(first.id, first.url));
        }, this::showIssue);
    }

    private void showIssue(List<SavedIssue> pages) {
        issueShown = true;
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
                actionBar.setTitle(pages.get(0).issueId);
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        emptyView.setVisibility(View.GONE);
        recyclerView.setAdapter(new SavedListAdapter<>(R.layout.saved_page_item, pages, (page, image, title) ->
                image.setImageBitmap(ImageSaver.decodeSampledBitmapFromFile(page.image, metrics.widthPixels, metrics.heightPixels)), null));
    }
}
