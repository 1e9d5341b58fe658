package io.valralor.android.controllers.saved;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.valralor.android.controllers.BaseMenuTypeFragment;
import io.valralor.android.request.model.BEBaseResponse;
import io.valralor.android.ui.PageWebViewClient;

/**
 * The user's favourite articles: the page the backend renders for them, in a web view with the
 * "WAI" bridge, the backend's message shown. Pull to refresh asks again; links load in the page.
 */
public class SavedArticlesFragment extends BaseMenuTypeFragment {

    public SavedArticlesFragment() {
        super("favoriteArticles");
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new PageWebViewClient(null, progressBar, false);
    }

    @Override
    public void onResponse(BEBaseResponse response) {
        progressBar.setVisibility(View.GONE);
        if (getContext() == null) {
            return;
        }
        if (!TextUtils.isEmpty(response.message)) {
            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
        }
        if (response.html != null) {
            super.onResponse(response);
        }
    }
}
