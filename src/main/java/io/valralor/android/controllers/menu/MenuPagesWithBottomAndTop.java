/*
 * Shows a bottom navigation bar built from the menu items passed in, and for the chosen item a
 * pager of top tabs, with optional third-level sub tabs shown in a separate container. onCreate
 * reads and splits the menu array, and onViewCreated wires the views, builds the bottom bar and
 * then builds the first top pager. Choosing a bottom item or pressing the FAB swaps the pager's
 * adapter: PagerAdapter gives one page per rightMenu entry, and PagerAdapterWithOneItem gives a
 * single page when there are none or for the "more" list. Each MenuPageFragment is created with
 * the same pageFragmentInFocus holder. The static zodiac and weather flags track an overlay web
 * view, and when App.isBoom93() holds a broadcast receiver keeps the FAB's play/pause icon in step
 * with playback.
 */
package io.valralor.android.controllers.menu;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.MoreFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.CustomViewPager;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.MyStreamService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

/**
 * Implements OnPageChangeListener so the pager reports each selection to onPageSelected, which
 * toggles the sub tabs and the swipe gating.
 */
public class MenuPagesWithBottomAndTop extends BaseFragment implements ViewPager.OnPageChangeListener {

    private final static String TAG = "MenuPagesWithBottomAndTop";

    /**
     * After onCreate this holds at most five items, and the index of each item is its bottom
     * navigation id. For example, seven incoming items leave items 0 to 3 here and items 4 to 6 in
     * menuItemsMore.
     */
    MenuItem[] menuItems;
    /**
     * Stays null unless onCreate found more than five items.
     */
    MenuItem[] menuItemsMore;

    /**
     * Second-level tabs, bound to viewPager by setupTabs.
     */
    TabLayout tabLayoutTop;

    CustomViewPager viewPager;
    /**
     * Third-level tabs for the selected top tab, rebuilt in onPageSelected.
     */
    TabLayout subMenuTop;
    BottomNavigationView bottomNavigationView;
    /**
     * Hosts a sub-menu page in place of the pager while a third-level tab is selected.
     */
    FrameLayout fragmentContainer;
    AppBarLayout topMenu;
    View rootView;
    View progressBar;
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fab;

    /**
     * Replaced each time a menu with rightMenu entries is shown; setupTabs, onPageSelected and the
     * sub-tab listener read the current one.
     */
    PagerAdapter viewPagerAdapter;
    private PagerAdapterWithOneItem viewPagerAdapterWithOneItem;
    /**
     * When true, setupBottom adds a "more" entry and chooseBottomMenuItem sends id 4 to
     * MoreFragment.
     */
    boolean hasMore = false;
    private MWWebView rightIconsWebView;

    /**
     * Static, so every instance sees the same value. The show and hide methods keep these two
     * flags mutually exclusive.
     */
    public static boolean isZodiacShown = false;
    public static boolean isWeatherShown = false;

    /**
     * Created only when App.isBoom93() holds; onDestroy checks for null before unregistering.
     */
    RemoteControlReceiver _receiver;

    /**
     * Maps broadcast actions to player state: "pause" and PHONE_STATE show the play icon, "play"
     * re-attaches the activity's audio listener and shows the pause icon, and "stop" stops
     * MyStreamService. The connectivity action is registered but matches no branch, so it has no
     * effect.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Exceptions are logged and swallowed, for example when getResources is called after
            // the fragment has detached.
            try {
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (intent.getAction().equals("pause")) {
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
                } else if (intent.getAction().equals("play")) {
                    ((HomeActivity) getActivity()).setupAudioListener();
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
                } else if (intent.getAction().equals("stop")) {
                    getActivity().stopService(new Intent(getActivity(), MyStreamService.class));
                } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));

                }
            } catch (Exception ex) {
                Log.e("TAG", "Exception at receive " + ex.toString());
            }
        }
    }

    /**
     * Handed to every MenuPageFragment this class creates, so those pages share one live data
     * holder; this class never reads it itself.
     */
    private final MutableLiveData<MenuPageFragment> pageFragmentInFocus = new MutableLiveData<>();
    /**
     * Assigned only by the FAB click handler; backIfCan and the reselect scroll-to-top read it.
     */
    public MenuPageFragment currentFrag;

    /**
     * Stores the array in the arguments bundle under "menus" so it survives recreation; onCreate
     * reads it back under the same key.
     */
    public static MenuPagesWithBottomAndTop getInstance(MenuItem[] menuItems) {
        MenuPagesWithBottomAndTop frag = new MenuPagesWithBottomAndTop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("menus", menuItems);
        frag.setArguments(bundle);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all lookups happen in onViewCreated once the view exists.
        return inflater.inflate(R.layout.home_pages_with_bottom_and_top, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Serializable menus = getArguments().getSerializable("menus");
        // Items that come back as a plain object array take the same split below
        if (menus instanceof Object[] && !(menus instanceof MenuItem[])) {

            // Copies only MenuItem elements, so null or foreign entries are dropped rather than
            // failing the cast.
            ArrayList<MenuItem> items = new ArrayList<>();
            Object[] array = (Object[]) menus;
            for (Object element : array) {
                if (element instanceof MenuItem) {
                    items.add((MenuItem) element);
                }
            }
            menus = items.toArray(new MenuItem[0]);
        }
        if (menus instanceof MenuItem[]) {
            menuItems = (MenuItem[]) menus;
            // Exactly five items stay unsplit and all show on the bar. Six items split into bar
            // items 0 to 3 and more items 4 and 5, because subList's end index is exclusive.
            if (menuItems.length > 5) {
                // More to be added
                hasMore = true;
                List<MenuItem> barItems = new ArrayList<>(Arrays.asList(menuItems).subList(0, 4));
                List<MenuItem> moreItems =
                        new ArrayList<>(Arrays.asList(menuItems).subList(4, menuItems.length));

                menuItemsMore = moreItems.toArray(new MenuItem[0]);
                menuItems = barItems.toArray(new MenuItem[0]);
            }
        }

        // The receiver is registered on the activity, which is why onDestroy must unregister it
        // from the same activity.
        if (App.isBoom93()) {
            IntentFilter _filter = new IntentFilter();
            _filter.addAction("pause");
            _filter.addAction("play");
            _filter.addAction("stop");
            _filter.addAction("android.intent.action.PHONE_STATE");
            _filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            _receiver = new RemoteControlReceiver();
            getActivity().registerReceiver(_receiver, _filter);
        }


    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate goes with this fragment
        if (_receiver != null) {
            getActivity().unregisterReceiver(_receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView must be set first because initElements looks up every view from it. setupBottom
        // then needs the FAB and bottom bar from initElements, and the getItem(2) calls below need
        // the entries that setupBottom adds.
        rootView = view;
        initElements();
        setupBottom();
        setupTopWithFab();
        // With the FAB home button, item 2 is the FAB's slot, so it is made uncheckable.
        // getItem(2) needs at least three bottom entries.
        if(getResources().getBoolean(R.bool.has_fab_home_button)){
            bottomNavigationView.getMenu().getItem(2).setCheckable(false).setChecked(false);
        }
        // When App.isGhana() holds, this runs after the line above and re-enables the check on
        // item 2.
        if(App.isGhana()){
            bottomNavigationView.getMenu().getItem(2).setCheckable(true).setChecked(true);
        }
        if (getResources().getBoolean(R.bool.show_tutorials)) {
            setupTutorial();
        }
        // Setting the selected id to 0 goes through bottomNavigationItemSelected, which rebuilds
        // the pager for menu 0.
        if(App.isBoom93() || App.isTripFoumi()){
            bottomNavigationView.setSelectedItemId(0);
        }
    }

    void initElements() {

        viewPager = rootView.findViewById(R.id.home_pages_with_bottom_and_top_page_container);
        // Swiping starts enabled only if categories allow it; onPageSelected may later switch it
        // off while a page's web view scrolls.
        viewPager.setPagingEnabled(App.canSwipeBetweenCategories());
        // Keeps two pages on each side of the current page alive.
        viewPager.setOffscreenPageLimit(2);
        progressBar = rootView.findViewById(R.id.home_pages_with_bottom_and_top_progressBar);

        rightIconsWebView = rootView.findViewById(R.id.webView);
        // Exposes a JavaScript interface named "WAI" to pages loaded into the zodiac and weather
        // overlay.
        rightIconsWebView.addJavascriptInterface(new JSInterfaceBase(requireContext(), rightIconsWebView) {
        }, "WAI");

        // While a page loads, the progress bar shows. When loading finishes, both the progress bar
        // and the pager are hidden, leaving the overlay alone on screen until hideZodiac or
        // hideWeather shows the pager again.
        rightIconsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
            }

        });

        fab = rootView.findViewById(R.id.floating_action_button_home);
        // The FAB shows only when the has_fab_home_button resource is true.
        fab.setVisibility(getResources().getBoolean(R.bool.has_fab_home_button) ?
                View.VISIBLE : View.GONE);
        // Starts the icon in step with the activity's current playback state.
        if(App.isBoom93()){
            if(((HomeActivity)getActivity()).getIsPlaying()){
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
            }else{
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
            }

        }
        topMenu = rootView.findViewById(R.id.home_pages_with_bottom_and_top_appbar);
        tabLayoutTop = rootView.findViewById(R.id.tabs);
        subMenuTop = rootView.findViewById(R.id.sub_menu_tabs);

        // Selecting a third-level tab hides the pager, shows the container and puts in a new page
        // for subMenuItems at the top tab index, then at the sub tab index. For example, top tab 1
        // with sub tab 2 loads subMenuItems.get(1)[2]. The swap uses the parent fragment manager
        // and commitAllowingStateLoss, so it also commits after state has been saved.
        subMenuTop.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setVisibility(View.GONE);
                fragmentContainer.setVisibility(View.VISIBLE);
                MenuItem mItem =
                        viewPagerAdapter.subMenuItems.get(tabLayoutTop.getSelectedTabPosition())[subMenuTop.getSelectedTabPosition()];
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,
                                MenuPageFragment.getInstance(mItem, pageFragmentInFocus))
                        .commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Assigned after the listener above is registered; that is enough because the listener
        // reads it only when a tab is selected.
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        viewPager = rootView.findViewById(R.id.home_pages_with_bottom_and_top_page_container);
        viewPager.setOffscreenPageLimit(2);
        // Routes page changes to onPageSelected on this fragment.
        viewPager.addOnPageChangeListener(this);
        bottomAppBar = rootView.findViewById(R.id.home_pages_with_bottom_and_top_bottom_app_bar);
        bottomNavigationView =
                rootView.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view);

        // Bar elevation depends on the App variant checks: zero for the first group, and small
        // margins for the second group.
        if ((App.isFonet() || App.isOslobodjenje() || App.isSatMedia())) {
            bottomAppBar.setElevation(0);
        } else if (App.isZginfo() || App.isDnevnohr()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An empty state set matches every state, so the app bar keeps a fixed elevation
                // equal to the x_small margin.
                StateListAnimator sa = new StateListAnimator();
                sa.addState(new int[0],
                        ObjectAnimator.ofFloat(topMenu, "elevation",
                                getResources().getDimension(R.dimen.activity_margin_x_small)));
                topMenu.setStateListAnimator(sa);
            }
            bottomAppBar.setElevation(
                    getResources().getDimension(R.dimen.activity_margin_small));
        }
    }

    /**
     * Spotlights a circle of radius 140 at six-sevenths of the toolbar width and half its height.
     * For example, a 700 px wide toolbar puts the centre at x = 600. showOnce ties the tutorial to
     * its key so it shows only once. The toolbar size is read when this runs, so an unmeasured
     * toolbar gives 0.
     */
    private void setupTutorial() {
        Toolbar toolbar = ((HomeActivity) requireActivity()).toolbar;
        new FancyShowCaseView.Builder(requireActivity())
                .title(getString(R.string.tutorial_text_weather_and_zodiac))
                .focusCircleAtPosition(toolbar.getWidth() - (toolbar.getWidth() / 7),
                        toolbar.getHeight() / 2, 140)
                .showOnce("com.downloadertut5")
                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                .titleGravity(Gravity.CENTER)
                .build()
                .show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "onPageScrolled: ");
    }

    /**
     * Sub-menu checks use the top tab layout's selected position rather than the position
     * argument. Without sub menus, the sub tabs hide and the pager shows. With them, the sub tabs
     * are rebuilt. Adding the first tab to the emptied layout selects it, which fires the sub-tab
     * listener and loads that sub page.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected: ");
        if (!viewPagerAdapter.hasGotSubMenus(tabLayoutTop.getSelectedTabPosition())) {
            subMenuTop.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
        } else {
            if (getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_top)) {
                subMenuTop.setVisibility(View.VISIBLE);
                subMenuTop.removeAllTabs();
                for (MenuItem s :viewPagerAdapter.getSubMenuItems(tabLayoutTop.getSelectedTabPosition())) {
                    subMenuTop.addTab(subMenuTop.newTab().setText(s.title));
                }
            }
        }

        // The observer wiring below runs only when category swiping is allowed, since otherwise
        // paging stays off anyway.
        if (App.canSwipeBetweenCategories()) {


            if (viewPager != null) {
                androidx.viewpager.widget.PagerAdapter pagerAdapter = viewPager.getAdapter();
                if (pagerAdapter != null) {

                    // Each selection replaces the page's observers, tied to this fragment's
                    // lifecycle. Swiping is disabled while the page's web view reports scrolling,
                    // so horizontal swipes do not fight vertical scrolling in the web view.
                    if (pagerAdapter instanceof PagerAdapter && pagerAdapter.getCount() > 0) {
                        MenuPageFragment frag =
                                ((PagerAdapter) pagerAdapter).getItem(position);
                        frag.onWebView.removeObservers(this);
                        // Removing observers before observing again keeps repeated selections of
                        // the same page from stacking duplicate observers.
                        frag.onWebView.observe(this, webView -> {
                            if (webView != null) {
                                webView.isScrolling.removeObservers(this);
                                webView.isScrolling.observe(this,
                                        isScrolling -> viewPager.setPagingEnabled(!isScrolling));
                            }
                        });
                    }
                }

            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: ");
    }

    /**
     * Pages are the given fragments in order. For each page index i whose rightMenu entry has a
     * non-empty subMenu, the constructor also builds sub-page fragments and items keyed by i. Sub
     * menus come from the selected language's topMenus, while page titles come from menuItems;
     * both use the same menuItem index.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by top tab index; a missing key means that tab has no sub menu.
         */
        final SparseArray<MenuItem[]> subMenuItems = new SparseArray<>();
        /**
         * Holds each page fragment by position, and its size is the page count.
         */
        final SparseArray<Fragment> pageReferenceMap = new SparseArray<>();
        private final SparseArray<MenuPageFragment[]> subMenuFragments = new SparseArray<>();
        /**
         * The bottom menu index these pages belong to; getPageTitle uses it.
         */
        private final int menuItemIndex;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments, int menuItem) {
            super(fm);
            for (int i = 0; i < fragments.size(); i++) {
                pageReferenceMap.put(i, fragments.get(i));
                // The same entry is fetched on every pass, since it depends only on menuItem.
                MenuItem item =
                        App.INSTANCE.settings.getSelectedLanguage().topMenus[menuItem];

                if (item.rightMenu != null && item.rightMenu.length != 0) {

                    // This indexes rightMenu by fragment index, which assumes the fragments list
                    // was built one per rightMenu entry, as in setupTopWithFab and
                    // chooseBottomMenuItem.
                    if (item.rightMenu[i].subMenu != null) {
                        if (item.rightMenu[i].subMenu.length > 0) {
                            MenuItem[] mItems =
                                    new MenuItem[item.rightMenu[i].subMenu.length];
                            MenuPageFragment[] attachedFrags =
                                    new MenuPageFragment[item.rightMenu[i].subMenu.length];
                            for (int subIndex = 0;
                                 subIndex < item.rightMenu[i].subMenu.length;
                                 subIndex++) {
                                MenuPageFragment frag =
                                        MenuPageFragment.getInstance(item.rightMenu[i].subMenu[subIndex],
                                                pageFragmentInFocus);
                                attachedFrags[subIndex] = frag;
                                mItems[subIndex] = item.rightMenu[i].subMenu[subIndex];
                            }
                            // Only non-empty arrays are stored, so hasGotSubMenus can rely on key
                            // presence.
                            subMenuFragments.put(i, attachedFrags);
                            subMenuItems.put(i, mItems);

                        }
                    }
                }

            }
            menuItemIndex = menuItem;
        }

        /**
         * Always returns the fragments passed to the constructor, never new ones, and falls back
         * to page 0 for a position with no entry.
         */
        @Override
        public MenuPageFragment getItem(int position) {
            if (pageReferenceMap.get(position) != null) {
                return (MenuPageFragment) pageReferenceMap.get(position);
            } else {
                return (MenuPageFragment) pageReferenceMap.get(0);
            }

        }

        @Override
        public int getCount() {
            return pageReferenceMap.size();
        }

        /**
         * True only if the tab index has a stored, non-empty array of sub pages.
         */
        public boolean hasGotSubMenus(int secondTabIndex) {
            return subMenuFragments.get(secondTabIndex) != null &&
                    subMenuFragments.get(secondTabIndex).length > 0;
        }


        /**
         * Expects hasGotSubMenus(parentIndex) to be true, since a missing key yields a null array
         * here. The capacity argument is only a size hint.
         */
        public List<MenuPageFragment> getSubMenuFragments(int parentIndex) {
            List<MenuPageFragment> listOfFragments = new ArrayList<>(subMenuFragments.size());


            for (int i = 0; i < subMenuFragments.get(parentIndex).length; i++) {
                listOfFragments.add(i, subMenuFragments.get(parentIndex)[i]);
            }
            return listOfFragments;
        }

        /**
         * Same precondition as getSubMenuFragments; onPageSelected calls this only in its
         * hasGotSubMenus branch.
         */
        public List<MenuItem> getSubMenuItems(int parentIndex) {
            List<MenuItem> listOfMenuItems = new ArrayList<>(subMenuItems.size());
            for (int i = 0; i < subMenuItems.get(parentIndex).length; i++) {
                listOfMenuItems.add(i, subMenuItems.get(parentIndex)[i]);
            }
            return listOfMenuItems;
        }


        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The position must lie within the rightMenu of menuItems at menuItemIndex.
            return menuItems[menuItemIndex].rightMenu[position].title;
        }


        /**
         * Builds the custom title view that setTabsLineColors attaches to each tab.
         */
        View getTabView(Context context, int position) {
            View v = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
            TextView tv = v.findViewById(R.id.tab_title_text);
            tv.setText(getPageTitle(position));
            return v;
        }
    }

    /**
     * Always exactly one page, the given fragment. It is used for menus with no top tabs and for
     * the "more" list.
     */
    static class PagerAdapterWithOneItem extends FragmentStatePagerAdapter {

        Fragment fragment;

        public PagerAdapterWithOneItem(FragmentManager fm,
                                       Fragment fragment) {
            super(fm);
            this.fragment = fragment;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }


    /**
     * Lets the focused page step back in its own history before another menu replaces it; nothing
     * happens when there is no current page or no history.
     */
    private void backIfCan() {
        if (currentFrag != null) {
            if (currentFrag.canGoBack()) {
                currentFrag.goBack();
            }
        }
    }

    /**
     * Applies the indicator color, then gives each tab a custom title view once. The tag marks
     * tabs that already have a view. Tabs rebuilt from a new adapter start without a tag and so
     * get one. Exceptions are logged and skipped.
     */
    private void setTabsLineColors(int menuIndex) {
        if (tabLayoutTop == null) {
            return;
        }
        try {
            setTabIndicatorColor(menuIndex);
            for (int i = 0; i < tabLayoutTop.getTabCount(); i++) {

                TabLayout.Tab tab = tabLayoutTop.getTabAt(i);

                if (tab != null && tab.getTag() == null) {
                    final View tabView = viewPagerAdapter.getTabView(getContext(), i);
                    tab.setCustomView(tabView);
                    tab.setTag(i);
                }
            }
        } catch (Exception ex) {
            Log.e("MenuPagesFragment", ex.toString());
        }
    }
    /**
     * The first pager shows menu 2 when the FAB home button sits over the middle slot, and menu 0
     * otherwise. A menu with no rightMenu entries gets a single page of its own and the top bar is
     * hidden.
     */
    void setupTopWithFab() {
        int menuIndex = 0;
        if (getResources().getBoolean(R.bool.has_fab_home_button)) {
            menuIndex = 2;
        }

        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < menuItems[menuIndex].rightMenu.length; i++) {
            Fragment frag =
                    MenuPageFragment.getInstance(menuItems[menuIndex].rightMenu[i],
                            pageFragmentInFocus);
            fragments.add(frag);
        }

        if (fragments.size() > 0) {
            viewPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments, menuIndex);
            viewPager.setAdapter(viewPagerAdapter);
            topMenu.setVisibility(View.VISIBLE);
        } else {
            viewPagerAdapterWithOneItem =
                    new PagerAdapterWithOneItem(getChildFragmentManager(),
                            MenuPageFragment.getInstance(menuItems[menuIndex],
                                    pageFragmentInFocus));

            viewPager.setAdapter(viewPagerAdapterWithOneItem);
            topMenu.setVisibility(View.GONE);
        }
        setupTabs(menuIndex);
    }

    /**
     * Binding the tabs to the pager rebuilds them from the current adapter. The FAB is then tinted
     * from the menu's color string, or from the resource color when the string is null or there
     * are fewer than two menus. A string that Color.parseColor rejects is caught and logged,
     * leaving the tint unchanged.
     */
    void setupTabs(int menuIndex) {
        if (tabLayoutTop != null) {
            tabLayoutTop.setupWithViewPager(viewPager);

            try {

                // The three conditions together amount to at least two menu items.
                if (menuItems != null && menuItems.length != 0 && menuItems.length >= 2) {
                    if (menuItems[menuIndex].color != null) {
                        final int color = Color.parseColor(menuItems[menuIndex].color);
                        fab.setBackgroundTintList(ColorStateList.valueOf(color));
                        fab.setBackgroundColor(color);
                    } else {
                        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_button_color)));
                        fab.setBackgroundColor(getResources().getColor(R.color.fab_button_color));
                    }
                } else {
                    fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_button_color)));
                    fab.setBackgroundColor(getResources().getColor(R.color.fab_button_color));
                }
            } catch (Exception ex) {
                Log.d("TAG", "Exception while configure tab " + ex.toString());
            }
            setTabsLineColors(menuIndex);

        }
    }

    /**
     * Adds one bottom entry per menu item, using the item's index as its id. Icons are looked up
     * by drawable name, and ic_home is used when no icon is given.
     */
    void setupBottom() {

        //region Bottom navigation view

        bottomNavigationView.setOnNavigationItemSelectedListener(this::bottomNavigationItemSelected);

        int menuId = 0;


        for (MenuItem item : menuItems) {
            // onCreate leaves at most five items, so this guard admits all of them.
            if (menuId < 5) {
                if (item.icon != null) {
                    int iconId = requireActivity().getResources()
                            .getIdentifier(item.icon, "drawable",
                                    getActivity().getPackageName());
                    bottomNavigationView.getMenu()
                            .add(Menu.NONE, menuId, Menu.NONE, item.title).setIcon(iconId);
                } else {
                    bottomNavigationView.getMenu()
                            .add(Menu.NONE, menuId, Menu.NONE, item.title).setIcon(R.drawable.ic_home);
                }

                // The middle entry is blanked so the FAB can stand in its place.
                if (getResources().getBoolean(R.bool.has_fab_home_button)) {
                    if (menuId == 2) {

                        bottomNavigationView.getMenu().getItem(2).setIcon(null).setTitle("");

                    }

                }

                // Each pass sets the same listener again; only the last one stays, and it behaves
                // the same.
                fab.setOnClickListener(view -> {
                    // Flips the icon from the state before toggling, then returns without
                    // rebuilding any page.
                    if(App.isBoom93()) {

                        if(((HomeActivity)getActivity()).getIsPlaying()){
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
                        } else {
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
                        }

                        ((HomeActivity)getActivity()).startStopPlaying();
                        return;
                    } else if (App.isDan()) {
                        ((HomeActivity)requireActivity()).showDanIcons();
                        if (isWeatherShown) {
                            hideWeather();
                        }
                        if (isZodiacShown) {
                            hideZodiac();
                        }
                    }

                    // Otherwise it rebuilds the pager for menu 2 as chooseBottomMenuItem would,
                    // and also records currentFrag. When menu 2 has fewer than three top pages,
                    // getItem(2) falls back to page 0.
                    backIfCan();

                    List<Fragment> fragments = new ArrayList<>();
                    for (int i = 0;
                         i < menuItems[2].rightMenu.length; i++) {
                        Fragment fragment =
                                MenuPageFragment.getInstance(
                                        menuItems[2].rightMenu[i],
                                        pageFragmentInFocus);
                        fragments.add(fragment);
                    }
                    if (fragments.size() > 0) {
                        viewPagerAdapter =
                                new PagerAdapter(getChildFragmentManager(), fragments, 2);
                        viewPager.setAdapter(viewPagerAdapter);
                        topMenu.setVisibility(View.VISIBLE);
                        setupTabs(2);
                        // Page 2 is the third top tab, not necessarily the one shown.
                        currentFrag = viewPagerAdapter.getItem(2);
                    } else {
                        viewPagerAdapterWithOneItem =
                                new PagerAdapterWithOneItem(getChildFragmentManager(),
                                        currentFrag = MenuPageFragment.getInstance(
                                                menuItems[2],
                                                pageFragmentInFocus));

                        viewPager.setAdapter(viewPagerAdapterWithOneItem);
                        topMenu.setVisibility(View.GONE);
                    }
                    // Leaves entry 2 unchecked so a FAB press does not mark the bar.
                    bottomNavigationView
                            .getMenu().getItem(2).setCheckable(false).setChecked(false);
                });
            }

            menuId++;
        }
        // menuId equals the number of bar items here. After a split that is 4, matching the menu
        // == 4 check in chooseBottomMenuItem.
        if (hasMore) {
            bottomNavigationView.getMenu()
                    .add(Menu.NONE, menuId, Menu.NONE, requireContext().getString(R.string.more))
                    .setIcon(getContext().getResources().getDrawable(R.drawable.ic_more));
        }
        // Label visibility follows the app settings.
        bottomNavigationView.setLabelVisibilityMode(
                App.INSTANCE.settings.options.showLabelsInBottom() ?
                        LabelVisibilityMode.LABEL_VISIBILITY_LABELED : LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        //endregion
    }

    /**
     * Id 4 with hasMore opens MoreFragment with the overflow items. Any other id builds the pager
     * from that menu's rightMenu entries. currentFrag is not updated here.
     */
    private void chooseBottomMenuItem(int menu) {
        if (menu == 4 && hasMore) {
            topMenu.setVisibility(View.GONE);
            MoreFragment moreFrag = MoreFragment.getInstance(menuItemsMore);
            viewPagerAdapterWithOneItem =
                    new PagerAdapterWithOneItem(getChildFragmentManager(), moreFrag);
            viewPager.setAdapter(viewPagerAdapterWithOneItem);
            return;
        }
        // No rightMenu entries means a single page built from the menu item itself.
        if (menuItems[menu].rightMenu.length == 0) {
            topMenu.setVisibility(View.GONE);

            MenuPageFragment fragment = MenuPageFragment.getInstance(menuItems[menu],
                    pageFragmentInFocus);
            viewPagerAdapterWithOneItem =
                    new PagerAdapterWithOneItem(getChildFragmentManager(), fragment);
            viewPager.setAdapter(viewPagerAdapterWithOneItem);

        } else {
            List<Fragment> fragments = new ArrayList<>();
            for (int i = 0; i < menuItems[menu].rightMenu.length; i++) {
                Fragment fragment =
                        MenuPageFragment.getInstance(menuItems[menu].rightMenu[i],
                                pageFragmentInFocus);
                fragments.add(fragment);
            }
            viewPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments, menu);
            viewPager.setAdapter(viewPagerAdapter);
            topMenu.setVisibility(View.VISIBLE);
            // The FAB color and tab indicator follow the chosen menu.
            setupTabs(menu);
        }
    }

    /**
     * The pager is hidden only once loading finishes, through the web view client.
     */
    private void loadUrlIntoWebView(String url) {
        rightIconsWebView.setVisibility(View.VISIBLE);
        rightIconsWebView.loadUrl(url);
    }

    /**
     * Also clears the weather flag, so at most one overlay counts as shown.
     */
    public void showZodiac() {
        loadUrlIntoWebView(getResources().getString(R.string.zodiac_url));
        isZodiacShown = true;
        isWeatherShown = false;
    }

    public void hideZodiac() {
        rightIconsWebView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        isZodiacShown = false;
        isWeatherShown = false;
    }

    /**
     * Shows the progress bar at once, before onPageStarted fires.
     */
    public void showWeather() {
        progressBar.setVisibility(View.VISIBLE);
        loadUrlIntoWebView(getResources().getString(R.string.weather_url));
        isWeatherShown = true;
        isZodiacShown = false;
    }

    public void hideWeather() {
        rightIconsWebView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        isWeatherShown = false;
        isZodiacShown = false;
    }

    /**
     * Returns false on every path, so the view does not change the selection itself; each case
     * checks its entry by hand.
     */
    boolean bottomNavigationItemSelected(@NonNull android.view.MenuItem item) {
        int menu = item.getItemId();





        // When App.isTripFoumi() holds, the bar and status bar colors follow the id: 1 and 2 get
        // their own toolbar colors, and any other id gets the default.
        if (App.isTripFoumi()) {
            ((HomeActivity) requireActivity()).updateThemeByMenuId(menu);

            int backgroundColor;

            if (menu == 1) {
                backgroundColor = R.color.toolbar_tripfoumi_celebrities;
            } else if (menu == 2) {
                backgroundColor = R.color.toolbar_tripfoumi_sport;
            } else {
                backgroundColor = R.color.bottom_nav_color;
            }
            bottomAppBar.setBackgroundTint(ContextCompat.getColorStateList(getContext(), backgroundColor));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), backgroundColor));
            }
        }

        // Tapping the item already shown scrolls the focused page's web view back to the top. The
        // bottom bar still holds the earlier selection here, as this listener sets it below.
        if (bottomNavigationView.getSelectedItemId() == menu) {
            if (currentFrag != null) {
                if (currentFrag.onWebView.getValue() != null) {
                    currentFrag.onWebView.getValue().scrollTo(0, 0);
                }
            }
        }

        // Cases 0, 1, 3 and 4 follow the same steps: step back in the current page, switch menus
        // and check the entry. Case 2 returns early when the FAB home button owns that slot,
        // leaving menu 2 to the FAB handler.
        switch (menu) {
            case 0:
                backIfCan();
                chooseBottomMenuItem(menu);

                if(App.isDan()){
                    ((HomeActivity)requireActivity()).showDanIcons();
                }

                bottomNavigationView.getMenu().getItem(0).setCheckable(true);
                bottomNavigationView.getMenu().getItem(0).setChecked(true);
                break;
            case 1:
                backIfCan();
                chooseBottomMenuItem(menu);

                if(App.isDan()) {
                    ((HomeActivity)requireActivity()).showDanIcons();
                }

                bottomNavigationView.getMenu().getItem(1).setChecked(true);

                break;
            case 2:

                if (getResources().getBoolean(R.bool.has_fab_home_button)) {
                    return false;
                }
                backIfCan();
                chooseBottomMenuItem(menu);
                bottomNavigationView.getMenu().getItem(2).setChecked(true);
                break;
            case 3:
                backIfCan();
                chooseBottomMenuItem(menu);
                if(App.isDan()){
                    ((HomeActivity)requireActivity()).showDanIcons();
                }

                bottomNavigationView.getMenu().getItem(3).setChecked(true);
                break;
            case 4:
                backIfCan();
                chooseBottomMenuItem(menu);

                if(App.isDan()){
                    ((HomeActivity)requireActivity()).showDanIcons();
                }

                bottomNavigationView.getMenu().getItem(4).setChecked(true);
                break;
        }
        // When App.isDan() holds, any open zodiac or weather overlay is closed after the switch.
        if(App.isDan()) {
            if (isWeatherShown) {
                hideWeather();
            }
            if (isZodiacShown) {
                hideZodiac();
            }
        }

        return false;
    }

    /**
     * Takes the color from the menu's first rightMenu entry. A null or empty line_color leaves the
     * indicator unchanged. An empty rightMenu or a bad color string throws, and the exception is
     * logged.
     */
    private void setTabIndicatorColor(int index) {

        try {
            final String line_color = menuItems[index].rightMenu[0].line_color;
            if (tabLayoutTop != null && !TextUtils.isEmpty(line_color)) {
                tabLayoutTop.setSelectedTabIndicatorColor(Color.parseColor(line_color));
            }

        } catch (Exception ex) {
            Log.e("TAG", "Exception setTabIndicatorColor " + ex.toString());
        }
    }

    /**
     * Syncs the FAB icon with HomeActivity's playback state; the hosting activity must be a
     * HomeActivity.
     */
    public void setupFabButton(){
        if(((HomeActivity)getActivity()).getIsPlaying()){
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_icon));
        } else {
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
        }

    }
}
