package io.valralor.android.controllers.articles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;

import io.valralor.android.R;
import io.valralor.android.controllers.PushTargetActivity;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.ArticleDetails;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.ui.PageWebViewClient;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.JSInterfaceBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an article's page, fetched by id from the CMS, with its related articles one swipe away.
 * Extras: "ARG_ARTICLE" (Integer), "ARG_RELATED" (int[]), "ARG_TITLE" and "NOTIFICATION" (opened
 * from a push: leaving goes home).
 */
public class ArticlesActivity extends PushTargetActivity {

    private static final String ARG_ARTICLE = "ARG_ARTICLE";
    private static final String ARG_RELATED = "ARG_RELATED";
    private static final String ARG_TITLE = "ARG_TITLE";

    private final List<Integer> articleIds = new ArrayList<>();
    private ArticleDetails[] articles;
    private ViewPager viewPager;

    public static void start(Context context, int articleId) {
        context.startActivity(getIntent(context, articleId));
    }

    public static void start(Context context, int articleId, int[] related) {
        context.startActivity(getIntent(context, articleId, related, null));
    }

    public static Intent getIntent(Context context, int articleId) {
        return getIntent(context, articleId, null, null);
    }

    public static Intent getIntent(Context context, int articleId, int[] related, String title) {
        return new Intent(context, ArticlesActivity.class)
                .putExtra(ARG_ARTICLE, articleId)
                .putExtra(ARG_RELATED, related)
                .putExtra(ARG_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles_activity);

        String title = getIntent().getStringExtra(ARG_TITLE);
        if (!TextUtils.isEmpty(title) && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // The article first, then its related ones
        articleIds.add(getIntent().getIntExtra(ARG_ARTICLE, 0));
        int[] related = getIntent().getIntArrayExtra(ARG_RELATED);
        if (related != null) {
            for (int id : related) {
                if (!articleIds.contains(id)) {
                    articleIds.add(id);
                }
            }
        }
        articles = new ArticleDetails[articleIds.size()];

        viewPager = findViewById(R.id.articles_pager);
        viewPager.setAdapter(new ArticlesAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.articles_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Null until the page's details have arrived; shareWebPage then says it cannot share
            IntentUtil.shareWebPage(this, articles[viewPager.getCurrentItem()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One web page per article, laid out as the other web pages (web_fragment).
     */
    private class ArticlesAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.web_fragment, container, false);
            MWWebView webView = page.findViewById(R.id.webView);
            View progressBar = page.findViewById(R.id.progressBar);

            webView.addJavascriptInterface(new JSInterfaceBase(ArticlesActivity.this, webView) {
            }, "WAI");
            webView.setWebViewClient(new PageWebViewClient(() -> ArticlesActivity.this, progressBar, true));

            progressBar.setVisibility(View.VISIBLE);
            new RequestModel<ArticleDetails>(ArticlesActivity.this, Request.Method.GET,
                    "https://cms.example/api/v1/android/getArticle/" + articleIds.get(position),
                    ArticleDetails.class,
                    response -> {
                        articles[position] = response;
                        webView.loadUrl(response.url);
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ArticlesActivity.this, CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
                    });

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return articleIds.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
