/*
 * Exercises the home screen as a user does: each left-drawer row and its screen, sub-items, the
 * right drawer, the logo and back button, toolbar items, the language switch, the account forms,
 * and tutorials and toolbar extras that depend on App.flavor. home builds the screen after the
 * splash and lets a test alter the loaded Options first. pick lays a drawer list out in full and
 * clicks a row by its title. settled advances the looper and the drawer's scroll so slides finish.
 * Tests assert on the fragment in R.id.container, on started intents and on what the backend
 * received.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import backend.StubBackend;
import io.appworks.player.HistoryPodcastListFragment;
import io.appworks.player.SavedPodcastListFragment;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.menu.HomePagesTest;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.controllers.saved.MyCategoriesFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.controllers.saved.SavedIssueMainPageFragment;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Login;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.Options;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.UserAuth;

/** The home screen: its drawers, its toolbar and the extras of the app's variants. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityNavigationTest {

    /**
     * Started once for the class; Launch.splash also starts it before each splash it runs.
     */
    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /** The home screen after the splash, with the loaded options changed as a build's settings say. */
    public static HomeActivity home(Consumer<Options> options) {
        // English is chosen before the splash, since the drawer and toolbar titles the tests look
        // for are the English ones.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Intent next = Launch.splash(null);
        // Options are altered after the splash loaded them and before HomeActivity is built, so
        // the screen is created with the changed values, as has_bottom = true in the variant
        // tests.
        options.accept(App.INSTANCE.settings.options);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Returns only once the container holds a fragment, which appears only after the main
        // looper has run.
        Wait.until(() -> shown(home) != null);
        return home;
    }

    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer row with this title (its text on the left, as the app listens there). */
    public static void pick(HomeActivity home, int drawer, String title) {
        RecyclerView list = home.findViewById(drawer);
        // Measured at its own width and 10000 px tall, so the RecyclerView lays out every row and
        // not only those that fit the screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), 0, list.getRight(), 10000); // every row at once, where the drawer is
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i), text = row.findViewById(R.id.drawer_text);
            // A match is clicked on its text view in the left drawer and on the whole row in the
            // right one, and the drawer is then left to settle.
            if (((TextView) text).getText().toString().equals(title)) {
                (drawer == R.id.left_drawer ? text : row).performClick();
                settled(home);
                return;
            }
        }
        // The message lists the left drawer's titles even when the right drawer was searched,
        // because drawerItems reads only left_drawer.
        throw new AssertionError(title + " not in " + Launch.drawerItems(home));
    }

    /** Lets the drawer's slide run its frames, as the screen's drawing does. */
    static DrawerLayout settled(HomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Ten rounds of 100 ms, one second in all, with computeScroll after each so the drawer's
        // drag helper moves it as drawing passes would.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        return drawer;
    }

    static android.view.MenuItem item(HomeActivity home, String title) {
        Menu menu = home.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so a title held only by a hidden item counts as missing.
            // contentEquals compares against any CharSequence title.
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title + " not in the toolbar");
    }

    static void tap(HomeActivity home, android.view.MenuItem item) {
        // Only visible items are tapped, as a user could.
        assertTrue(item.isVisible());
        ((MenuBuilder) home.getMenu()).performItemAction(item, 0);
    }

    @Test
    public void everyLeftItemShowsItsScreen() {
        HomeActivity home = home(o -> { });
        // titles and screens are parallel arrays: row i must show screens[i]. The last row,
        // Privacy, leaves a BrowserFragment whose URL is checked after the loop.
        String[] titles = {"Settings", "About us", "Saved content", "My account", "Podcasts", "Podcast history",
                "My issues", "My categories", "My subscriptions", "Profile", "Privacy"};
        Class<?>[] screens = {SettingsFragment.class, BrowserFragment.class, SavedArticlesFragment.class, UserFragment.class,
                SavedPodcastListFragment.class, HistoryPodcastListFragment.class, SavedIssueMainPageFragment.class,
                MyCategoriesFragment.class, SubscriptionsOfUserFragment.class, UserPageFragment.class, BrowserFragment.class};
        for (int i = 0; i < titles.length; i++) {
            pick(home, R.id.left_drawer, titles[i]);
            Class<?> screen = screens[i];
            Wait.until(() -> screen.isInstance(shown(home)) && shown(home).getView() != null); // and has what it loads
            View loading = shown(home).getView().findViewById(R.id.progressBar);
            // If the screen has a progress bar, the loop waits until it is no longer VISIBLE, so
            // the title is read after loading ends.
            Wait.until(() -> loading == null || loading.getVisibility() != View.VISIBLE);
            assertEquals(titles[i], home.getSupportActionBar().getTitle());
        }
        assertEquals("https://backend.example/pages/108", ((BrowserFragment) shown(home)).webView.getUrl());

        pick(home, R.id.left_drawer, "QR scanner");
        // The QR scanner row starts an activity for result instead of changing the container, with
        // IntentUtil.QRCODE as request code.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QrCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentUtil.QRCODE, scan.requestCode);
    }

    @Test
    public void subItemsExpandAndRightItemsOpenTheirScreen() {
        HomeActivity home = home(o -> { });
        // Lays the drawer out first so its second row, News, exists before its arrow is clicked.
        Launch.drawerItems(home);
        ((RecyclerView) home.findViewById(R.id.left_drawer)).getChildAt(1).findViewById(R.id.drawer_item_subcategories_arrow).performClick();
        // Expanding News inserts its three sub-items right after it, at positions 2 to 4.
        assertEquals(List.of("News", "Politics", "Sport", "Html page"), Launch.drawerItems(home).subList(1, 5));
        pick(home, R.id.left_drawer, "Politics");
        Wait.until(() -> shown(home) instanceof BrowserFragment);
        assertEquals("https://backend.example/pages/121", ((BrowserFragment) shown(home)).webView.getUrl());

        HomeActivity other = home(o -> { });
        shadowOf(other).clickMenuItem(R.id.action_right_menu);
        // The right-menu item opens the right drawer; settled lets the slide finish before
        // isDrawerOpen is checked.
        assertTrue(settled(other).isDrawerOpen(other.findViewById(R.id.right_drawer)));
        pick(other, R.id.right_drawer, "Tables");
        // A right-drawer row starts MenuActivity with the tapped MenuItem (id 152 for Tables) and
        // then closes the drawer.
        Intent menu = shadowOf(other).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(152, ((MenuItem) menu.getSerializableExtra("ARG_MENU_ITEM")).id);
        assertFalse(settled(other).isDrawerOpen(other.findViewById(R.id.right_drawer)));
    }

    /** Taps the arrow of the left drawer's second row, News, which shows or hides its subitems. */
    private static void toggleNews(HomeActivity home) {
        Launch.drawerItems(home);
        ((RecyclerView) home.findViewById(R.id.left_drawer)).getChildAt(1).findViewById(R.id.drawer_item_subcategories_arrow).performClick();
        settled(home);
    }

    @Test
    public void subItemsShownAndHiddenKeepTheDrawersAndTheSelection() throws Exception {
        // Sets App's private static fullScreen flag by reflection, so this screen is built in
        // full-screen mode.
        Field fullScreen = App.class.getDeclaredField("fullScreen");
        fullScreen.setAccessible(true);
        fullScreen.setBoolean(null, true);
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Intent next = Launch.splash(null).putExtra(HomeActivity.ARG_LEFT_MENU, 101);
        Language en = App.INSTANCE.settings.getSelectedLanguage();
        // Keeps the first, second and fourth left menus and drops the third, so News is still the
        // second row that toggleNews clicks.
        en.leftMenus = new MenuItem[]{en.leftMenus[0], en.leftMenus[1], en.leftMenus[3]};
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView left = home.findViewById(R.id.left_drawer), right = home.findViewById(R.id.right_drawer);
        // The right drawer is filled later. Two items is what this data gives it, and the count
        // must stay two through the toggles below.
        Wait.until(() -> right.getAdapter().getItemCount() == 2);
        // The left drawer's top padding is recorded here and compared after the toggles and a
        // pick, to show they leave it unchanged.
        int top = left.getPaddingTop();

        toggleNews(home);
        assertEquals(2, right.getAdapter().getItemCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, settled(home).getDrawerLockMode(right));
        toggleNews(home);
        pick(home, R.id.left_drawer, "Settings");
        toggleNews(home);
        assertTrue(shown(home) instanceof SettingsFragment);
        assertEquals(top, left.getPaddingTop());
        pick(home, R.id.left_drawer, "Politics");
        Wait.until(() -> shown(home) instanceof BrowserFragment);
        pick(home, R.id.left_drawer, "Sport");
        toggleNews(home);
        // Back from a sub-item's screen returns to MenuPagesFragment.
        home.onBackPressed();
        Wait.until(() -> shown(home) instanceof MenuPagesFragment);
    }

    @Test
    public void logoOpensTheDrawerAndBackClosesItThenGoesHomeThenLeaves() {
        HomeActivity home = home(o -> { });
        home.findViewById(R.id.toolbar_logo).performClick();
        DrawerLayout drawer = settled(home);
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.left_drawer)));

        pick(home, R.id.left_drawer, "About us");
        home.findViewById(R.id.toolbar_logo).performClick();
        settled(home);
        // With the drawer open, the first back only closes it and keeps About us shown. The second
        // back returns to the home pages, and the third finishes the activity.
        home.onBackPressed();
        assertFalse(settled(home).isDrawerOpen(home.findViewById(R.id.left_drawer)));
        assertTrue(shown(home) instanceof BrowserFragment);

        home.onBackPressed();
        Wait.until(() -> shown(home) instanceof MenuPagesFragment);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void toolbarSearchAndHeaderItemsOpenTheirPages() {
        HomeActivity home = Launch.home("en");
        // The search item starts BrowserActivity. Building that intent shows its page loads
        // IntentUtil.getSearchIntentUrl().
        shadowOf(home).clickMenuItem(R.id.action_right_search);
        Intent search = shadowOf(home).getNextStartedActivity();
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, search).setup().get();
        assertEquals(IntentUtil.getSearchIntentUrl(), ((BrowserFragment) page.getSupportFragmentManager()
                .findFragmentById(R.id.container)).webView.getUrl());

        tap(home, item(home, "Weather"));
        Intent weather = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), weather.getComponent().getClassName());
        assertEquals("https://backend.example/pages/161", weather.getStringExtra("ARG_URL"));
    }

    @Test
    public void languageFlagRestartsTheAppInThatLanguage() {
        HomeActivity home = Launch.home("en");
        // The Crnogorski item restarts at SplashActivity. Running the splash on that intent sends
        // me in the settings request's x-language header and gives a translated first drawer row.
        tap(home, item(home, "Crnogorski"));
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        Intent next = Launch.splash(restart);
        assertEquals("me", StubBackend.last("/getSettings").get("header:x-language"));
        assertEquals("Početna", Launch.drawerItems(Robolectric.buildActivity(HomeActivity.class, next).setup().get()).get(0));
    }

    @Test
    public void moreMenuSwitchesTheAccountForms() {
        HomeActivity home = Launch.home("en");
        pick(home, R.id.left_drawer, "My account");
        // The more menu appears once the My account screen is set up, and the search item is
        // hidden there.
        Wait.until(() -> home.getMenu().findItem(R.id.more_action).isVisible());
        assertFalse(home.getMenu().findItem(R.id.action_right_search).isVisible());

        int[][] forms = {{R.id.more_action_createNewAccount, R.id.registration_form},
                {R.id.more_action_forgotPassword, R.id.forgot_password_form}, {R.id.more_action_signIn, R.id.login_form}};
        for (int[] form : forms) {
            shadowOf(home).clickMenuItem(form[0]);
            // After each menu choice exactly one form is visible, the one paired with it; other ==
            // form compares array identity.
            for (int[] other : forms) assertEquals(other == form, home.findViewById(other[1]).getVisibility() == View.VISIBLE);
        }
    }

    /** The tutorial over the screen. */
    private static TextView tutorial(HomeActivity home) {
        // The tutorial is the last child of the last child of the window's decor view, the overlay
        // added over the screen.
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        ViewGroup overlay = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        return (TextView) overlay.getChildAt(overlay.getChildCount() - 1);
    }

    @Test
    public void tutorialsOfTheVariants() {
        // App.flavor is a static field set before each Launch.home, so every variant below gets
        // its own freshly built home screen.
        App.flavor = "mapapp";
        HomeActivity home = Launch.home("en");
        assertEquals(View.VISIBLE, home.findViewById(R.id.fab_scan).getVisibility());
        // mapapp shows three tutorial texts in order; a click on the overlay's parent moves to the
        // next one.
        for (int text : new int[]{R.string.fab_tut1, R.string.fab_tut1_1, R.string.fab_tut2}) {
            assertEquals(home.getString(text), tutorial(home).getText().toString());
            ((View) tutorial(home).getParent()).performClick();
        }

        App.flavor = "satmedia";
        HomeActivity satMedia = Launch.home("en");
        Spanned first = (Spanned) tutorial(satMedia).getText();
        assertEquals(satMedia.getString(R.string.tutorial_1), first.toString());
        // Clicking the first ClickableSpan in satmedia's first tutorial text leads to
        // UserFragment.
        first.getSpans(0, first.length(), ClickableSpan.class)[0].onClick(tutorial(satMedia));
        Wait.until(() -> shown(satMedia) instanceof UserFragment);

        App.flavor = "dan";
        // dan needs has_bottom set in Options. Its zodiac item toggles a WebView, the third child
        // beside fragment_container, between VISIBLE and GONE.
        HomeActivity dan = home(o -> o.has_bottom = true);
        assertEquals(dan.getString(R.string.tutorial_text_weather_and_zodiac), tutorial(dan).getText().toString());
        assertFalse(dan.getMenu().findItem(R.id.action_right_search).isVisible());
        tap(dan, dan.getMenu().findItem(R.id.action_right_zodiac));
        WebView zodiac = (WebView) ((ViewGroup) dan.findViewById(R.id.fragment_container).getParent()).getChildAt(2);
        assertEquals(dan.getString(R.string.zodiac_url), zodiac.getUrl());
        assertEquals(View.VISIBLE, zodiac.getVisibility());
        tap(dan, dan.getMenu().findItem(R.id.action_right_zodiac));
        assertEquals(View.GONE, zodiac.getVisibility());
    }

    @Test
    public void toolbarItemsOfTheVariants() {
        App.flavor = "cedevita";
        Login login = new Login();
        login.token = "token-1";
        // cedevita is logged in with a classic login before its home is built; its untitled
        // toolbar item then opens UserFragment.
        UserAuth.login(App.INSTANCE, login, UserAuth.TYPE_CLASSIC);
        HomeActivity cedevita = Launch.home("en");
        tap(cedevita, item(cedevita, ""));
        Wait.until(() -> shown(cedevita) instanceof UserFragment);

        App.flavor = "boom93";
        // boom93 shows the temperature in the action view of its weather-with-temperature item.
        View temperature = Launch.home("en").getMenu().findItem(R.id.action_right_weather_with_temp).getActionView();
        assertEquals("21 \u00B0", ((TextView) temperature.findViewById(R.id.tv_temp)).getText().toString());

        App.flavor = "gnkdinamo";
        HomeActivity dinamo = Launch.home("en");
        // gnkdinamo's shirt item and krik's untitled item each start a screen with a fixed
        // ARG_URL.
        tap(dinamo, dinamo.getMenu().findItem(R.id.action_menu_shirt));
        assertEquals("https://club.example/hr/Momcadi/Prva-Momcad", shadowOf(dinamo).getNextStartedActivity().getStringExtra("ARG_URL"));

        App.flavor = "krik";
        HomeActivity krik = Launch.home("en");
        tap(krik, item(krik, ""));
        assertEquals("https://news.example/podrzi-nas/", shadowOf(krik).getNextStartedActivity().getStringExtra("ARG_URL"));
    }

    @Test
    public void tripFoumiThemesTheToolbarByMenuAndVecerOpensItems34And63Outside() {
        App.flavor = "tripfoumi";
        HomeActivity tripFoumi = home(o -> o.has_bottom = true);
        // In tripfoumi, tapping bottom navigation index 1 colors the toolbar with the celebrities
        // color and stores that logo under logoRes in the default preferences.
        HomePagesTest.tap(tripFoumi.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view), 1);
        assertEquals(ContextCompat.getColor(tripFoumi, R.color.toolbar_tripfoumi_celebrities),
                ((ColorDrawable) tripFoumi.toolbar.getBackground()).getColor());
        assertEquals(R.drawable.ic_logo_tripfoumi_celebrities, PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getInt("logoRes", 0));

        App.flavor = "vecer";
        // For vecer, the fifth left menu gets id 34, after which About us is opened outside the
        // app as an ACTION_VIEW intent, while Privacy still opens inside in a BrowserFragment.
        HomeActivity vecer = home(o -> App.INSTANCE.settings.getSelectedLanguage().leftMenus[4].id = 34);
        pick(vecer, R.id.left_drawer, "About us");
        Intent view = shadowOf(vecer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://backend.example/pages/105", view.getDataString());
        pick(vecer, R.id.left_drawer, "Privacy");
        Wait.until(() -> shown(vecer) instanceof BrowserFragment);
    }
}
