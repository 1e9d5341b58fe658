/*
 * Checks the three home page layouts under Robolectric against the stub backend: top tabs, a
 * bottom bar, and a bottom bar with top tabs, sub-tabs and a home button. Layouts are chosen
 * through HomeActivityNavigationTest.home, with a callback that edits the options and the selected
 * language's menus, and some tests set App.flavor first. The helpers find the tab in view, the URL
 * a page shows and the pager page in view, and tap an item of the bottom bar. Page changes are
 * awaited with Wait.until on those URLs.
 */
package io.valralor.android.controllers.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.HomeActivityNavigationTest;
import io.valralor.android.controllers.SettingsFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Login;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.UserAuth;

/** The home pages: top tabs, a bottom bar, and a bottom bar with top tabs, sub-tabs and the home button. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /** The web view of the top tab in view. */
    static MWWebView tab(HomeActivity home) {
        // Both the selected page and its web view must exist; the web view is read from the page's
        // onWebView holder.
        Wait.until(() -> home.menuPagesFragment.fragmentToSelect != null
                && home.menuPagesFragment.fragmentToSelect.onWebView.getValue() != null);
        return home.menuPagesFragment.fragmentToSelect.onWebView.getValue();
    }

    /** The URL this page shows, once it has its web view. */
    static String url(Fragment page) {
        // Returns null for null, for any other kind of fragment, or before the web view is set, so
        // URL comparisons inside waits simply keep polling.
        return page instanceof MenuPageFragment && ((MenuPageFragment) page).onWebView.getValue() != null
                ? ((MenuPageFragment) page).onWebView.getValue().getUrl() : null;
    }

    /** Taps the bottom bar's item at this position. */
    public static void tap(BottomNavigationView bar, int position) {
        ((ViewGroup) bar.getChildAt(0)).getChildAt(position).performClick();
    }

    @Test
    public void tabsShowOnePagePerTopMenuWithTheAppsHeaders() {
        // Logs in with token-1 before launch, so the page requests carry that token.
        Login login = new Login();
        login.token = "token-1";
        UserAuth.login(App.INSTANCE, login, UserAuth.TYPE_CLASSIC);
        HomeActivity home = Launch.home("en");
        assertSame(home.menuPagesFragment, home.getSupportFragmentManager().findFragmentById(R.id.container));
        TabLayout tabs = home.findViewById(R.id.menu_pages_tabs);
        // Four top menus make four tabs. The third tab, at index 2, is Culture, and the first tab
        // loads page 131.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Culture", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_title_text)).getText().toString());
        assertEquals("https://backend.example/pages/131", tab(home).getUrl());

        tabs.getTabAt(2).view.performClick();
        Wait.until(() -> "https://backend.example/pages/133".equals(tab(home).getUrl()));
        // Map equality means the page load carried exactly these four headers: the language, the
        // instance id, version code 102 and the token.
        assertEquals(Map.of("X-Language", "en", "X-ANDROID-UUID", App.INSTANCE.getInstanceUUID(), "X-ANDROID-VERSION-CODE", "102",
                "X-Authorized", "token-1"), shadowOf(tab(home)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void linkToAnotherMenuSwitchesTheTabAndBackStepsBackInThePage() {
        HomeActivity home = Launch.home("en");
        ((JSInterfaceBase) shadowOf(tab(home)).getJavascriptInterface("WAI")).openMenu("134");
        // Opening menu 134 through the bridge selects the fourth tab, at index 3.
        Wait.until(() -> ((TabLayout) home.findViewById(R.id.menu_pages_tabs)).getSelectedTabPosition() == 3);
        MWWebView business = tab(home);
        Wait.until(() -> "https://backend.example/pages/134".equals(business.getUrl()));

        shadowOf(business).pushEntryToHistory(business.getUrl()); // the web engine keeps the page's history
        ((JSInterfaceBase) shadowOf(business).getJavascriptInterface("WAI")).getCategory(20);
        Wait.until(() -> "https://backend.example/pages/category/20".equals(business.getUrl()));
        shadowOf(business).pushEntryToHistory(business.getUrl());
        // The first back goes back within the page to 134 without leaving the activity; the second
        // back finishes it.
        home.onBackPressed();
        assertEquals("https://backend.example/pages/134", business.getUrl());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bottomBarSwitchesPagesAndMoreOpensTheOtherMenus() {
        HomeActivity home = HomeActivityNavigationTest.home(o -> {
            o.has_bottom = true;
            o.has_top = false;
            // six top menus, more than the bar holds: the four of the data and the header menu's two
            Language en = App.INSTANCE.settings.getSelectedLanguage();
            // copyOf pads the array to six with nulls, and arraycopy then fills those two slots
            // from the first two header menus.
            en.topMenus = Arrays.copyOf(en.topMenus, 6);
            System.arraycopy(en.headerMenu, 0, en.topMenus, 4, 2);
        });
        assertSame(home.menuPagesWithBottom, home.getSupportFragmentManager().findFragmentById(R.id.container));
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        // The bar holds five items: the first four menus and More, which lists the remaining two.
        assertEquals(5, bar.getMenu().size());
        assertEquals("More", bar.getMenu().getItem(4).getTitle().toString());

        tap(bar, 1);
        Wait.until(() -> "https://backend.example/pages/132".equals(url(home.menuPagesWithBottom.currentFrag)));

        tap(bar, 4);
        Wait.until(() -> home.findViewById(R.id.more_recycler) != null
                && ((RecyclerView) home.findViewById(R.id.more_recycler)).getChildCount() == 2);
        View horoscope = ((RecyclerView) home.findViewById(R.id.more_recycler)).getChildAt(1);
        assertEquals("Horoscope", ((TextView) horoscope.findViewById(R.id.text)).getText().toString());
        // Horoscope, the second menu under More, opens MenuActivity with its menu item, id 162,
        // passed as an extra.
        horoscope.performClick();
        Intent menu = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(162, ((MenuItem) menu.getSerializableExtra("ARG_MENU_ITEM")).id);
    }

    @Test
    public void mapAppBarWithSavedArticlesFirstKeepsItsThemesTabAndLeavesNoPagesBehind() {
        App.flavor = "mapapp";
        HomeActivity home = HomeActivityNavigationTest.home(o -> {
            o.has_bottom = true;
            o.has_top = false;
            // five top menus, as many as the bar holds, the first the saved articles
            Language en = App.INSTANCE.settings.getSelectedLanguage();
            // Five menus fill the bar exactly: the first is turned into saved articles and the
            // fifth is taken from the header menu.
            en.topMenus = Arrays.copyOf(en.topMenus, 5);
            en.topMenus[4] = en.headerMenu[1];
            en.topMenus[0].type = MenuType.my_content;
        });
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        assertEquals(5, bar.getMenu().size());
        // With this flavor the fifth item shows as Themes and lists one menu, Horoscope.
        assertEquals("Themes", bar.getMenu().getItem(4).getTitle().toString());
        tap(bar, 0); // again, on the saved articles
        tap(bar, 4);
        Wait.until(() -> home.findViewById(R.id.more_recycler) != null
                && ((RecyclerView) home.findViewById(R.id.more_recycler)).getChildCount() == 1);
        assertEquals("Horoscope", ((TextView) ((RecyclerView) home.findViewById(R.id.more_recycler)).getChildAt(0).findViewById(R.id.text)).getText().toString());

        HomeActivityNavigationTest.pick(home, R.id.left_drawer, "Settings");
        Wait.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        // Once Settings replaces the container, no menu page or saved-articles fragment is left in
        // the activity's fragment manager.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof MenuPageFragment || f instanceof SavedArticlesFragment);
        }
    }

    /** The pager's page in view. */
    static Fragment inPager(HomeActivity home) {
        // Returns the first child fragment of the pager whose menu visibility is set, taken as the
        // page in view, or null if there is none.
        for (Fragment page : home.menuPagesWithBottomAndTop.getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void fabAndBottomBarSwitchPagesAndSubTabsShowTheSubPage() {
        HomeActivity home = HomeActivityNavigationTest.home(o -> {
            o.has_bottom = true;
            // "Latest" > "Tables" gets sub-pages: the sub menus of "Sport"
            Language en = App.INSTANCE.settings.getSelectedLanguage();
            // The second right menu of the first top menu reuses the second top menu's sub-menus,
            // so its tab gets sub-tabs.
            en.topMenus[0].rightMenu[1].subMenu = en.topMenus[1].subMenu;
        });
        assertSame(home.menuPagesWithBottomAndTop, home.getSupportFragmentManager().findFragmentById(R.id.container));
        // This layout starts on page 133.
        Wait.until(() -> "https://backend.example/pages/133".equals(url(inPager(home))));
        BottomNavigationView bar = home.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view);

        tap(bar, 1);
        Wait.until(() -> "https://backend.example/pages/132".equals(url(inPager(home))));
        // The bottom bar's second item shows page 132, and the home button brings back page 133.
        home.findViewById(R.id.floating_action_button_home).performClick();
        Wait.until(() -> "https://backend.example/pages/133".equals(url(inPager(home))));

        tap(bar, 0);
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The first bottom item has two top tabs and shows page 151 with the app bar visible.
        Wait.until(() -> tabs.getTabCount() == 2 && "https://backend.example/pages/151".equals(url(inPager(home))));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pages_with_bottom_and_top_appbar).getVisibility());

        tabs.getTabAt(1).view.performClick();
        TabLayout subTabs = home.findViewById(R.id.sub_menu_tabs);
        assertEquals(View.VISIBLE, subTabs.getVisibility());
        assertEquals("Sport", subTabs.getTabAt(1).getText().toString());
        // The second tab shows sub-tabs, the second of them named Sport. Choosing it puts page 142
        // in the separate fragment container, which becomes visible.
        subTabs.getTabAt(1).view.performClick();
        Wait.until(() -> "https://backend.example/pages/142".equals(
                url(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container))));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void radioHomePagesLetGoOfTheirPlayerReceiverWhenReplaced() {
        // With this flavor the home layout registers the player's RemoteControlReceiver on the
        // application; once Settings replaces the layout, that receiver is gone.
        App.flavor = "boom93";
        HomeActivity home = HomeActivityNavigationTest.home(o -> o.has_bottom = true);
        assertSame(home.menuPagesWithBottomAndTop, home.getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(shadowOf(App.INSTANCE).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof MenuPagesWithBottomAndTop.RemoteControlReceiver));
        HomeActivityNavigationTest.pick(home, R.id.left_drawer, "Settings");
        Wait.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertFalse(shadowOf(App.INSTANCE).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof MenuPagesWithBottomAndTop.RemoteControlReceiver));
    }
}
