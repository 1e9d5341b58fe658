/*
 * Opens articles under Robolectric against the stub backend. One article is built straight from
 * its id and checked for the URL it loads and the link it shares. Others are opened through the
 * home page's JavaScript bridge and show either their related articles or a not-found message.
 * Activities opened through the bridge are taken from the started-activity queue and then built
 * from that intent.
 */
package io.valralor.android.controllers.articles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.utils.JSInterfaceBase;

/** An article by id, its sharing, and a page opening an article through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /**
     * Returns the web view inside the pager child at the index of the current item.
     */
    private static WebView page(ArticlesActivity activity) {
        ViewPager pager = activity.findViewById(R.id.articles_pager);
        return pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.webView);
    }

    @Test
    public void articleByIdShowsItsPageAndSharesIt() {
        Launch.home("en");
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class,
                ArticlesActivity.getIntent(App.INSTANCE, 1)).setup().get();
        Wait.until(() -> "https://news.example/article/1".equals(shadowOf(page(article)).getLastLoadedUrl()));
        assertEquals("GET", StubBackend.last("/getArticle/1").get("method"));

        // Share starts a chooser that wraps the send intent; the text of that intent is the
        // article's info.php link for id 1.
        shadowOf(article).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://news.example/info.php?param=1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A page of the home screen opens an article through the bridge. */
    private static Intent openArticle(int id) {
        // Calls openArticle on the WAI bridge of the home screen's selected page, then waits for
        // the activity that call started.
        WebView homePage = Launch.home("en").menuPagesFragment.fragmentToSelect.onWebView.getValue();
        ((JSInterfaceBase) shadowOf(homePage).getJavascriptInterface("WAI")).openArticle(id);
        AtomicReference<Intent> next = new AtomicReference<>();
        // The next started activity is taken off the queue only once and kept in the reference.
        // While none has started, the reference stays null and the polling repeats.
        Wait.until(() -> next.get() != null || next.compareAndSet(null, shadowOf(App.INSTANCE).getNextStartedActivity()) && next.get() != null);
        return next.get();
    }

    @Test
    public void bridgeOpensTheArticleWithItsRelatedOnes() {
        Intent next = openArticle(1);
        assertEquals("GET", StubBackend.last("/getRelatedArticles/1").get("method"));
        assertEquals(ArticlesActivity.class.getName(), next.getComponent().getClassName());
        // Ids 2 and 3 are passed as related articles, so the pager holds three pages: the article
        // and its two related ones.
        assertArrayEquals(new int[]{2, 3}, next.getIntArrayExtra("ARG_RELATED"));
        ViewPager pager = Robolectric.buildActivity(ArticlesActivity.class, next).setup().get().findViewById(R.id.articles_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // the first related article is one swipe away
        Wait.until(() -> pager.getChildCount() == 2 && "https://news.example/article/1".equals(((WebView) pager.getChildAt(0).findViewById(R.id.webView)).getUrl())
                && "https://news.example/article/2".equals(((WebView) pager.getChildAt(1).findViewById(R.id.webView)).getUrl()));
    }

    @Test
    public void unknownArticleSaysSo() {
        Intent next = openArticle(99);
        // An unknown id comes without related ids, and building the activity from that intent ends
        // in a toast naming the id.
        assertNull(next.getIntArrayExtra("ARG_RELATED"));

        Robolectric.buildActivity(ArticlesActivity.class, next).setup();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Article 99 not found", ShadowToast.getTextOfLatestToast());
    }
}
