/*
 * Hosts a swipeable pager of menu pages driven by a bottom navigation bar, with an optional last
 * "more" page for items that do not fit. onCreate reads the menu array from the arguments and
 * decides which items become tabs and whether the more page exists; onViewCreated then builds the
 * pager and the bar from that result, so the two must run in that order. Page changes and bar taps
 * feed each other through matching indices, because each bar item id is also its pager position.
 * The fragment in focus is tracked in currentFrag and pageFragmentInFocus, and its web view's
 * scrolling state switches pager swiping off and on.
 */
package io.valralor.android.controllers.menu;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.MoreFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuPagesWithBottomFragment extends BaseFragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    private ViewPager2 viewPager;
    private PagerAdapter viewPagerAdapter;
    /**
     * menuItems holds only the tab items once onCreate has run; menuItemsMore is set only when
     * items are split off, and stays null otherwise.
     */
    private MenuItem[] menuItems, menuItemsMore;

    private BottomNavigationView bottomNavigation;
    /**
     * When true, the adapter adds one extra last page and setupBottom adds one extra bar item.
     */
    private boolean hasMore = false;
    /**
     * Assigned in onPrepareOptionsMenu; while it is null, onBottomPageSelected skips the right
     * menu entirely.
     */
    private android.view.MenuItem rightMenuItem;

    /**
     * Handed to every MenuPageFragment at creation and set again each time focus moves, so pages
     * can observe which one is in front.
     */
    private final MutableLiveData<MenuPageFragment> pageFragmentInFocus = new MutableLiveData<>();


    /**
     * The default is replaced by the resource value in onCreate before any split uses it.
     */
    private int maxItemsCount = 5;

    @NonNull
    public static MenuPagesWithBottomFragment getInstance(MenuItem[] menuItems) {
        MenuPagesWithBottomFragment fragment = new MenuPagesWithBottomFragment();
        final Bundle args = new Bundle();

        // Stored under the "menus" key, which is the key onCreate reads back.
        args.putSerializable("menus", menuItems);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be read before the split below, which takes its tab count from it.
        maxItemsCount = getResources().getInteger(R.integer.bottom_navigation_max_items_count);
        setHasOptionsMenu(true);
        Serializable serializable = getArguments().getSerializable("menus");

        // Items that come back as a plain object array take the same tab limit below
        if(serializable instanceof Object[] && !(serializable instanceof MenuItem[])){
            List<MenuItem> items = new ArrayList<>();

            // Entries that are not MenuItem are dropped without any error.
            for(Object obj : (Object[])serializable){
               if(obj instanceof MenuItem)
                    items.add((MenuItem) obj);
            }
            serializable = items.toArray(new MenuItem[0]);
        }

        if(serializable instanceof MenuItem[]){
            menuItems = (MenuItem[])serializable;
            // With more items than tabs allowed, the first maxItemsCount - 1 stay as tabs and the
            // rest move to the more page. For example, with a maximum of 5 and 7 items, 4 tabs
            // remain, 3 go to menuItemsMore, and the more tab makes 5. The map app always shows the
            // more tab, so there it takes the last slot from maxItemsCount items on.
            if(menuItems.length > (App.isMapApp() ? maxItemsCount - 1 : maxItemsCount)) {
                // Keep one slot for the "more" tab; the rest go into the more page
                hasMore = true;
                // With maxItemsCount 5, this copies indices 0 to 3; the next line copies index 4
                // up to the end.
                ArrayList<MenuItem> barItems = new ArrayList<>(Arrays.asList(menuItems).subList(0, maxItemsCount - 1));
                menuItemsMore = new ArrayList<>(Arrays.asList(menuItems).subList(maxItemsCount-1, menuItems.length)).toArray(new MenuItem[0]);
                menuItems = barItems.toArray(new MenuItem[0]);

            }else if(App.isMapApp()){
                hasMore = true;
            }
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_pages_with_bottom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.page_container);

        // Keeps two pages on each side of the current one alive, so nearby pages keep their state
        // while swiping.
        viewPager.setOffscreenPageLimit(2);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Sync the bottom bar, the right menu and the focused page with the page the user
                // swiped to. Until a menu page got focus there is no current page to follow.
                onBottomPageSelected(position);
                if (App.canSwipeBetweenCategories() && currentFrag != null) {
                    // Observers are tied to this fragment's lifecycle and are removed again in
                    // setCurrentFrag when focus moves.
                    currentFrag.onWebView.observe(MenuPagesWithBottomFragment.this, webView -> {
                        if (webView != null)
                            webView.isScrolling.observe(MenuPagesWithBottomFragment.this, isScrolling -> {
                                viewPager.setUserInputEnabled(!isScrolling); // Disable viewpager when webview is scrolling
                            });
                    });
                }
            }
        });

        // Sets the starting swipe state; after that the scrolling observers switch it.
        viewPager.setUserInputEnabled(App.canSwipeBetweenCategories());


        bottomNavigation = view.findViewById(R.id.bottom_navigation);

        bottomNavigation.setLabelVisibilityMode(
                App.INSTANCE.settings.options.showLabelsInBottom() ?
                        BottomNavigationView.LABEL_VISIBILITY_LABELED :
                        BottomNavigationView.LABEL_VISIBILITY_UNLABELED
        );

        setupBottom();
        if(App.isFullScreen()) {
            // Measured height is only known after layout; the listener removes itself so the
            // padding is added once and not on every layout pass.
            bottomNavigation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomNavigation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int navigationBarHeight = App.INSTANCE.getNavigationBarHeight();
                    int bottomNavigationHeight = bottomNavigation.getMeasuredHeight();
                    // Pad the pager by the system navigation bar plus half the bottom navigation height
                    viewPager.setPadding(viewPager.getPaddingLeft(), viewPager.getPaddingTop(), viewPager.getPaddingRight(), viewPager.getPaddingBottom() + navigationBarHeight + (bottomNavigationHeight / 2) );
                }
            });
        }


    }




    private void setupBottom() {
        // The adapter takes hasMore as it was when built, so onCreate must already have decided
        // it.
        viewPagerAdapter = new PagerAdapter(this, hasMore);
        viewPager.setAdapter(viewPagerAdapter);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        // index is both the bar item id and the pager position, so onNavigationItemSelected can
        // pass the id straight to setCurrentItem.
        int index=0;

        for (MenuItem menuItem : menuItems) {
            if(index <= maxItemsCount) {
                if(menuItem.icon != null) {
                    // Looks up a drawable by the name in menuItem.icon; a name with no match gives
                    // 0.
                    int resourceId = getActivity().getResources().getIdentifier(menuItem.icon, "drawable", getActivity().getPackageName());
                    bottomNavigation.getMenu().add(Menu.NONE, index, Menu.NONE, menuItem.title).setIcon(resourceId);
                }else{
                    // Fall back to the home icon
                    bottomNavigation.getMenu().add(Menu.NONE, index, Menu.NONE, menuItem.title).setIcon(R.drawable.ic_home);
                }
            }
            index++;
        }

        if(hasMore){
            // Gets id menuItems.length, which is the adapter's last position, the more page.
            bottomNavigation.getMenu().add(Menu.NONE, index, Menu.NONE, getContext().getString(getMoreTextResId())).setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_more));
        }


    }

    private int getMoreTextResId () {
        // The map app labels its extra tab with the theme string.
        if (App.isMapApp()) return R.string.theme;
        else return R.string.more;
    }


    private void onBottomPageSelected(int position) {
        // The bottom item index equals the pager position because bottom items were added in pager order.
        bottomNavigation.getMenu().getItem(position).setChecked(true);
        if (rightMenuItem != null) {
            // Staying null hides the right menu item and passes null to the drawer.
            MenuItem[] rightMenuArray = null;
            if (hasMore) {
                // After a split the more tab sits at maxItemsCount - 1; without a split it sits at
                // menuItems.length, which the length check leaves out.
                if(position != maxItemsCount-1) {
                    rightMenuArray = menuItems.length > 0 && menuItems.length > position ? menuItems[position].rightMenu : null;
                }
            } else {
                rightMenuArray = menuItems[position].rightMenu;
            }

            rightMenuItem.setVisible(rightMenuArray != null && rightMenuArray.length > 0);

            if (getActivity() != null) ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(rightMenuArray);
        }

        // Null when the adapter has not created this position yet; focus then stays where it was.
        Fragment fragment = viewPagerAdapter.getFragment(position);
        if(fragment instanceof MenuPageFragment) setCurrentFrag((MenuPageFragment) fragment);
        // Publishes the class of the shown page to the activity, including MoreFragment and
        // SavedArticlesFragment.
        if (getActivity() instanceof HomeActivity && fragment != null) ((HomeActivity) getActivity()).selectedFragmentClass.setValue(fragment.getClass());
    }

    public MenuPageFragment currentFrag;
    /**
     * Moves focus to a new page and lets only that page's web view stop pager swiping.
     */
    private void setCurrentFrag(MenuPageFragment fragment) {
        // The page that loses focus no longer steers the pager's input
        if (currentFrag != null) {
            currentFrag.onWebView.removeObservers(this);
            // Drops the scrolling observer from the old page's current web view too, not just the
            // observer on onWebView.
            if (currentFrag.onWebView.getValue() != null) currentFrag.onWebView.getValue().isScrolling.removeObservers(this);
        }
        currentFrag = fragment;
        pageFragmentInFocus.setValue(fragment);

        if (App.canSwipeBetweenCategories()) {
            currentFrag.onWebView.observe(this, webView -> {
                if (webView != null)
                    webView.isScrolling.observe(this, isScrolling -> {
                        viewPager.setUserInputEnabled(!isScrolling); // Disable viewpager when webview is scrolling
                    });
            });
        }
    }

    /**
     * Bottom navigation callbacks *
     */

    @Override
    public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
        // The id is the pager position assigned in setupBottom.
        final int id = item.getItemId();

        if (id <= maxItemsCount) {

            // Scroll to top when the current item is selected again
            if (viewPager.getCurrentItem() == id && currentFrag != null && currentFrag.onWebView.getValue() != null) {
                currentFrag.onWebView.getValue().scrollTo(0, 0);
            }

            // Lets the page that is being left go back one step first, through canGoBack and
            // goBack.
            backIfCan();
            // Moving the pager triggers onPageSelected, which checks the bar item and updates
            // focus.
            viewPager.setCurrentItem(id);
        }

        // Returning true shows the tapped item as selected.
        return true;
    }

    private void backIfCan() {
        if (currentFrag != null && currentFrag.canGoBack()) {
            currentFrag.goBack();
        }
    }


    /*
     * Menu
     * */

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() instanceof HomeActivity) {
            // Runs each time the options menu is prepared, so the reference follows the latest
            // menu.
            rightMenuItem = menu.findItem(R.id.action_right_menu);
        }
    }

    /**
     * Creates one page per tab item plus a trailing more page when hasMore is set, and keeps every
     * page it hands out.
     */
    class PagerAdapter extends FragmentStateAdapter {
        private final boolean hasMore;

        /**
         * Maps a position to the fragment last returned for it; getFragment reads it, and
         * createFragment reuses an entry when asked for the same position again.
         */
        private final SparseArray<Fragment> pageReferenceMap = new SparseArray<>();

        public PagerAdapter(Fragment fragment, boolean hasMore) {
            super(fragment);
            this.hasMore = hasMore;
        }

        private Fragment getFragment(int position) {
            return pageReferenceMap.get(position);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The last position is the more page only when hasMore is set; it gets the overflow
            // items.
            if (hasMore && position == getItemCount() - 1) {
                MoreFragment moreFragment = (MoreFragment) getFragment(position);
                if (moreFragment == null) moreFragment = MoreFragment.getInstance(menuItemsMore);
                pageReferenceMap.put(position, moreFragment);
                return moreFragment;
            }


            // Positions at maxItemsCount or above, or an empty menu, fall through to the null
            // return.
            if(position <= maxItemsCount-1 && menuItems.length > 0) {
                MenuItem menu = menuItems[position];

                Fragment fragment;

                // In the map app a my_content item opens saved articles in place of a menu page.
                if (App.isMapApp() && menu.type == MenuType.my_content) {
                    fragment = getFragment(position);
                    if (fragment == null) fragment = new SavedArticlesFragment();
                } else {
                    fragment = getFragment(position);
                    if (fragment == null) fragment = MenuPageFragment.getInstance(menu, pageFragmentInFocus);

                    ((MenuPageFragment) fragment).setOnMenuPageSelectedListener(menuId -> {
                        // Finds the position of the first tab whose id matches; an id found only
                        // among the more items gives -1.
                        int menuIndex = -1;
                        int i = 0;
                        for (MenuItem mMenu : menuItems) {
                            if (menuId == mMenu.id) {
                                menuIndex = i;
                                break;
                            }
                            i++;
                        }

                        if (menuIndex < 0) {
                            return false;
                        }

                        else {
                            int finalMenuIndex = menuIndex;
                            // Switches the pager 10 ms later on the view's message queue, not
                            // during the page's own callback.
                            viewPager.postDelayed(() -> viewPager.setCurrentItem(finalMenuIndex), 10);
                            return true;
                        }
                    });
                }

                pageReferenceMap.put(position, fragment);
                return fragment;
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // For example, 4 tab items plus the more page give 5 pages.
            return menuItems.length + (hasMore ? 1 : 0);
        }
    }
}
