/*
 * Builds the home screen's swipeable top-menu pages. onCreate turns the "menus" argument into
 * menuItems and creates one MenuPageFragment per item, all sharing pageFragmentInFocus, each wired
 * so that a link to another top menu's id switches the pager. onViewCreated attaches the adapter,
 * the tabs with custom titles and a page-change listener. onPageShown records the shown page and
 * refreshes the right menu; when swiping is allowed, it also locks paging while that page's web
 * view scrolls. The toolbar button and right drawer follow the shown page's rightMenu and are
 * cleared again when the view is destroyed.
 */
package io.valralor.android.controllers.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.CustomViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen without a bottom bar: one tab and one MenuPageFragment per top menu. The shown
 * page's right menu goes into the right drawer.
 */
public class MenuPagesFragment extends BaseFragment {

    /**
     * Index i of menuItems, pages and the tabs always refers to the same top menu.
     */
    private MenuItem[] menuItems;
    private final List<MenuPageFragment> pages = new ArrayList<>();
    /**
     * Shared by every page; each page's web view gets onSelected(true) only while it is the value.
     */
    private final MutableLiveData<MenuPageFragment> pageFragmentInFocus = new MutableLiveData<>();

    private CustomViewPager viewPager;
    /**
     * The toolbar's right-menu button. It stays null until onPrepareOptionsMenu runs in a
     * HomeActivity, and until then showRightMenu does nothing.
     */
    private android.view.MenuItem rightMenuItem;

    /**
     * The page in view.
     */
    public MenuPageFragment fragmentToSelect;

    @NonNull
    public static MenuPagesFragment getInstance(MenuItem[] menuItems) {
        MenuPagesFragment fragment = new MenuPagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("menus", menuItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Starts empty, so a missing or unexpected argument yields no pages rather than a null
        // array.
        menuItems = new MenuItem[0];
        Serializable menus = getArguments() != null ? getArguments().getSerializable("menus") : null;
        if (menus instanceof MenuItem[]) {
            menuItems = (MenuItem[]) menus;
        } else if (menus instanceof Object[]) {
            List<MenuItem> list = new ArrayList<>();
            for (Object obj : (Object[]) menus) {
                if (obj instanceof MenuItem) {
                    list.add((MenuItem) obj);
                }
            }
            menuItems = list.toArray(new MenuItem[0]);
        }

        // Pages are built once per fragment instance, not per view, and the adapter hands out
        // these same instances.
        for (MenuItem item : menuItems) {
            MenuPageFragment page = MenuPageFragment.getInstance(item, pageFragmentInFocus);
            // A link to another top menu shows its tab
            page.setOnMenuPageSelectedListener(menuId -> {
                // The first item whose id matches wins. With ids {5, 9}, openMenu("9") selects
                // position 1 and returns true, so the page skips its own openMenu. Before the view
                // exists, viewPager is null and the result is false.
                for (int i = 0; i < menuItems.length; i++) {
                    if (menuItems[i].id == menuId && viewPager != null) {
                        viewPager.setCurrentItem(i);
                        return true;
                    }
                }
                return false;
            });
            pages.add(page);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_pages_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.menu_pages_pager);
        viewPager.setPagingEnabled(App.canSwipeBetweenCategories());
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.menu_pages_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs follow the adapter's count, so tab i takes menuItems[i].title.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_title, null);
                TextView title = tabView.findViewById(R.id.tab_title_text);
                title.setText(menuItems[i].title);
                tab.setCustomView(tabView);
            }
        }
        // With a single menu there is no tab strip.
        tabLayout.setVisibility(menuItems.length > 1 ? View.VISIBLE : View.GONE);

        // onPageSelected does not fire for the initial page, so it is handled here. The guard is
        // needed because pages.get would throw on an empty list.
        if (!pages.isEmpty()) {
            onPageShown(viewPager.getCurrentItem());
        }
    }

    private void onPageShown(int position) {
        // The position indexes pages and menuItems alike.
        fragmentToSelect = pages.get(position);
        showRightMenu();

        if (App.canSwipeBetweenCategories()) {
            // No swiping between pages while the page's web view scrolls
            fragmentToSelect.onWebView.observe(getViewLifecycleOwner(), webView -> {
                if (webView != null) {
                    // While the page's web view reports scrolling, paging is off, and it is turned
                    // back on when scrolling stops.
                    webView.isScrolling.observe(getViewLifecycleOwner(), scrolling -> viewPager.setPagingEnabled(!scrolling));
                }
            });
        }
    }

    /**
     * The right drawer and its toolbar button follow the shown page's right menu.
     */
    private void showRightMenu() {
        // Needs the toolbar button, a shown page and a HomeActivity host.
        if (rightMenuItem == null || fragmentToSelect == null || !(getActivity() instanceof HomeActivity)) {
            return;
        }
        // viewPager's current item matches the page just recorded by onPageShown. A null or empty
        // right menu hides the button, and the drawer receives the same array, which may be null.
        MenuItem[] rightMenu = menuItems[viewPager.getCurrentItem()].rightMenu;
        rightMenuItem.setVisible(rightMenu != null && rightMenu.length > 0);
        ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(rightMenu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() instanceof HomeActivity) {
            // The activity builds its menu anew on each invalidate
            rightMenuItem = menu.findItem(R.id.action_right_menu);
            // Applies the current page's right menu to the freshly found button.
            showRightMenu();
        }
    }

    @Override
    public void onDestroyView() {
        // rightMenuItem is set only under a HomeActivity host, so the cast below relies on that.
        if (rightMenuItem != null) {
            rightMenuItem.setVisible(false);
            ((HomeActivity) getActivity()).getDrawerLayout().showRightMenu(null);
        }
        super.onDestroyView();
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        PagerAdapter(FragmentManager fm) {
            // Only the shown page reaches the resumed state, so its onResume is what marks it as
            // the page in focus.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return menuItems[position].title;
        }
    }
}
