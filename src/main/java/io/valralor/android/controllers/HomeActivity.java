/*
 * Hosts the app's main screen: a drawer whose left items swap fragments into the single
 * R.id.container slot through showFrag, and whose right items open MenuActivity. Variant checks on
 * App decide the extras: a QR scan button with deep links and tutorials, a streaming radio player
 * with audio focus, a shop cart web view, language and header icons in the toolbar, and e-book
 * downloads. Menu visibility is driven by fields such as showCart, showActionRightSearch and
 * showMoreAction, which onPrepareOptionsMenu reads after invalidateOptionsMenu. The public
 * container fields menuPagesFragment, menuPagesWithBottom and menuPagesWithBottomAndTop are set
 * when the home item is chosen and are later read by back navigation, the cart and the player.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.issues.model.IssueResponse;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.controllers.menu.MenuPagesWithBottomAndTop;
import io.valralor.android.controllers.menu.MenuPagesWithBottomFragment;
import io.valralor.android.controllers.saved.DBSavedIssues;
import io.valralor.android.controllers.saved.MyCategoriesFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.controllers.saved.SavedIssueMainPageFragment;
import io.valralor.android.controllers.saved.SavedIssuesFragment;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.CartResponse;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.DrawerLayout;
import io.valralor.android.utils.CustomScrollingViewBehavior;
import io.valralor.android.utils.FirebaseAnalytics;
import io.valralor.android.utils.Global;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.MyStreamService;
import io.valralor.android.utils.TutorialHelper;
import io.valralor.android.utils.UserAuth;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

public class HomeActivity extends BaseActivity implements DrawerLayout.DrawerItemSelectedListener, View.OnClickListener, FragSettings.OnFragmentInteractionListener {
    private static final int READ_PHONE_STATE_REQUEST_CODE = 22;
    private static final String TAG = "HomeActivity";
    public static final String ARG_URL = "ARG_URL";
    /**
     * Intent extra holding a left menu item id; onCreate selects that drawer item, and a missing
     * value falls back to -1.
     */
    public static final String ARG_LEFT_MENU = "ARG_LEFT_MENU";
    private View rootView;
    private DrawerLayout drawerLayout;
    public FloatingActionButton fabScanView;
    /**
     * Last left drawer item chosen, either by the user or by setupMenuTitleForScan; onResume
     * reapplies it so the drawer highlight matches the shown fragment after the activity comes
     * back.
     */
    private MenuItem selectedItem;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu has been built;
     * showDanIcons, hideDanIcons and setListenersForDanIcons all rely on it.
     */
    private Menu menu;
    AudioManager audioManager;

    /**
     * Publishes the class of every fragment passed to showFrag, so observers can react to which
     * screen now fills the container.
     */
    public final MutableLiveData<Class> selectedFragmentClass = new MutableLiveData<>();

    /**
     * Builds the drawer and scan button, then applies start-up state in this order: the offline
     * warning, the deep link, the audio setup, the tutorials, and finally the left item requested
     * through ARG_LEFT_MENU.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        rootView = getWindow().getDecorView().getRootView();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerItemSelectedListener(this);
        fabScanView = findViewById(R.id.fab_scan);

        // The offline flag is read here and cleared a few lines below, so the indefinite warning
        // appears only on the first launch after some other code sets it; Retry restarts the
        // splash screen.
        if (PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getBoolean("offlineMode", false)) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.error_network_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.retry), view -> startActivity(new Intent(HomeActivity.this, SplashActivity.class)));


            // Raises the snackbar's first child by adding 100 pixels to its bottom margin; for
            // example, a bottom margin of 16 becomes 116, keeping the message above whatever sits
            // at the bottom of the screen.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((FrameLayout) snackbar.getView()).getChildAt(0).getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin + 100);
            ((FrameLayout) snackbar.getView()).getChildAt(0).setLayoutParams(layoutParams);
            snackbar.show();

        }
        PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).edit().putBoolean("offlineMode", false).apply();

        // Any exception while showing the scan button or handling the deep link is swallowed, so
        // start-up continues without them.
        try {
            if (App.isMapApp()) {
                fabScanView.setVisibility(View.VISIBLE);
                fabScanView.setOnClickListener(this::onClick);
                if ((getIntent() != null && getIntent().getAction() != null)) {
                    setupDeepLinkMenu(getIntent());
                }
            }
        } catch (Exception e) {

        }

        // audioManager is only assigned in this branch, which is why onDestroy guards its audio
        // cleanup with the same variant check.
        if (App.isBoom93()) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            setupAudioListener();
        }

        if (getResources().getBoolean(R.bool.show_tutorials) && App.isMapApp()) {
            showMapAppTutorials();
        }

        // The id is matched by the drawer against its left items; with the -1 default, a missing
        // or unknown id selects nothing.
        if (getIntent() != null && getIntent().hasExtra(ARG_LEFT_MENU)) {
            drawerLayout.selectedLeftItemById(getIntent().getIntExtra(ARG_LEFT_MENU, -1));
        }
    }

    private static void logFcmToken(String token) {
        System.out.println("FCM token: " + token);
    }

    /**
     * Queues four tutorial slides; only the first carries a link, and tapping it jumps the drawer
     * to the user profile item through showUserProfileMenu.
     */
    private void showSatMediaAppTutorials() {
        new TutorialHelper(this, new TutorialHelper.Slide[]{
                new TutorialHelper.Slide(getString(R.string.tutorial_1), new TutorialHelper.Slide.Link[]{
                        new TutorialHelper.Slide.Link(getString(R.string.tutorial_1_link), ContextCompat.getColor(this, R.color.txt_tutorial_link_color), true, this::showUserProfileMenu)
                }),
                new TutorialHelper.Slide(getString(R.string.tutorial_2), null),
                new TutorialHelper.Slide(getString(R.string.tutorial_3), null),
                new TutorialHelper.Slide(getString(R.string.tutorial_4), null),
        });
    }

    /**
     * Selects the first left menu item of the user page type in the current language; if none
     * exists, the drawer is left unchanged.
     */
    public void showUserProfileMenu() {
        for (final MenuItem menuItem : App.INSTANCE.settings.getSelectedLanguage().leftMenus()) {
            if (menuItem.isUserPageType()) {
                drawerLayout.selectedLeftItemById(menuItem.id);
                break;
            }
        }
    }

    /**
     * Chains three showcase steps: each one is built and shown from the previous step's onDismiss,
     * so skipping any step ends the chain. Each step has its own showOnce key, so the library does
     * not repeat a step once it has been shown.
     */
    private void showMapAppTutorials() {
        new FancyShowCaseView.Builder(this)
                .showOnce("com.intellex.pcpresstut1")
                .focusOn(fabScanView)
                .title(getString(R.string.fab_tut1))
                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                .titleGravity(Gravity.CENTER)
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDismiss(String id) {
                        new FancyShowCaseView.Builder(HomeActivity.this)
                                .showOnce("com.intellex.pcpresstut2")
                                .focusOn(fabScanView)
                                .title(getString(R.string.fab_tut1_1))
                                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                                .titleGravity(Gravity.CENTER)
                                .dismissListener(new DismissListener() {
                                    @Override
                                    public void onDismiss(String id) {

                                        // Resolves the theme's action bar height to pixels so the
                                        // last step can circle the toolbar's left corner, where
                                        // the drawer toggle sits.
                                        TypedValue tv = new TypedValue();
                                        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);

                                        int actionBarSize = getResources().getDimensionPixelSize(tv.resourceId);
                                        // Half the bar height serves as both the centre
                                        // coordinates and the radius; for example, a 168 px bar
                                        // gives a circle centred at (84, 84) with radius 84,
                                        // exactly covering the bar's top-left square.
                                        int actionBarSizeBy2 = actionBarSize / 2;
                                        new FancyShowCaseView.Builder(HomeActivity.this)
                                                .showOnce("com.intellex.pcpresstut3")
                                                .focusCircleAtPosition(actionBarSizeBy2, actionBarSizeBy2, actionBarSizeBy2)
                                                .title(getString(R.string.fab_tut2))
                                                .titleSize(20, TypedValue.COMPLEX_UNIT_SP)
                                                .titleGravity(Gravity.CENTER)
                                                .dismissListener(new DismissListener() {
                                                    @Override
                                                    public void onDismiss(String id) {
                                                    }

                                                    @Override
                                                    public void onSkipped(String id) {
                                                    }
                                                })
                                                .build().show();
                                    }

                                    @Override
                                    public void onSkipped(String id) {
                                    }
                                })
                                .build().show();

                    }

                    @Override
                    public void onSkipped(String id) {
                    }
                })

                .build().show();

    }


    @Override
    protected void onResume() {
        super.onResume();

        if (selectedItem != null) {
            drawerLayout.selectedLeftItem(selectedItem);
        }
    }

    /**
     * Central handler for left drawer choices: it records the selection, updates the toolbar and
     * scroll behaviour, hides the scan button, then shows a fragment or starts an action chosen by
     * item.type. A null type still updates the toolbar but shows nothing new.
     */
    @Override
    public void onDrawerLeftItemSelected(MenuItem item, int position) {

        // Position 0 is treated as home; leaving it resets the cart state, so the cart icon stays
        // hidden until home calls showCartIcon again.
        if (!(position == 0)) {
            isCartWebViewShown = false;
            showCart = false;
        }

        selectedItem = item;
        drawerLayout.selectedLeftItem(item);
        updateToolbar(position, item.title);
        setupBehavior();
        fabScanView.setVisibility(View.GONE);
        if (item.type != null) {
            switch (item.type) {
                case home: {
                    if (App.isMapApp()) {
                        fabScanView.setVisibility(View.VISIBLE);
                    }

                    if (getResources().getBoolean(R.bool.show_cart)) {
                        showCartIcon();
                    }
                    // Picks one of three container fragments for the top menus, depending on
                    // has_bottom and hasTop, and keeps it in the matching public field for use by
                    // back handling and the player.
                    if (!App.INSTANCE.settings.options.has_bottom) {
                        showFrag(menuPagesFragment = MenuPagesFragment.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus), item.title);
                    } else {
                        if (App.INSTANCE.settings.options.hasTop()) {
                            showFrag(menuPagesWithBottomAndTop = MenuPagesWithBottomAndTop.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus), item.title);

                        } else {
                            showFrag(menuPagesWithBottom = MenuPagesWithBottomFragment.getInstance(App.INSTANCE.settings.getSelectedLanguage().topMenus), item.title);
                        }
                    }
                    if (App.isSatMedia()) {
                        showSatMediaAppTutorials();
                    }
                    break;
                }
                case my_content: {
                    showFrag(new SavedArticlesFragment(), item.title);
                    break;
                }
                case my_issues: {
                    showFrag(App.isGeopoetika() ? new SavedIssuesFragment() : new SavedIssueMainPageFragment(), item.title);
                    break;
                }
                case user_profile: {
                    showFrag(new UserPageFragment(), item.title);
                    break;
                }
                case qr_scanner: {
                    IntentUtil.startQRCodeRead(this);
                    break;
                }
                case user: {
                    showFrag(new UserFragment(), item.title);
                    break;
                }
                case settings: {
                    showFrag(new SettingsFragment(), item.title);
                    break;
                }
                case subscriptions_of_user: {
                    showFrag(new SubscriptionsOfUserFragment(), item.title);
                    break;
                }
                case my_categories: {
                    showFrag(new MyCategoriesFragment(), item.title);
                    break;
                }
                // The player fragments are loaded by class name, so this only works when that
                // class is on the classpath. getConstructors()[0] takes the first public
                // constructor and calls it with no arguments; any failure, such as a missing
                // class, is printed and nothing is shown.
                case podcasts: {
                    try {
                        // The player fragment is created by reflection
                        Class targetClass = Class.forName("io.appworks.player.SavedPodcastListFragment");
                        Constructor targetConstructor = targetClass.getConstructors()[0];
                        Object targetObject = targetConstructor.newInstance();
                        showFrag((Fragment) targetObject, item.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case podcast_history: {
                    try {
                        // The player fragment is created by reflection
                        Class targetClass = Class.forName("io.appworks.player.HistoryPodcastListFragment");
                        Constructor targetConstructor = targetClass.getConstructors()[0];
                        Object targetObject = targetConstructor.newInstance();
                        showFrag((Fragment) targetObject, item.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case about:
                case url:
                case privacy: {
                    // For this variant, items whose id is 34 or 63 open in an external viewer
                    // through ACTION_VIEW, while every other link item loads inside
                    // BrowserFragment.
                    if (App.isVecer()) {
                        if (item.id == 34 || item.id == 63) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                        } else {
                            showFrag(BrowserFragment.getInstance(item.url), item.title);
                        }
                    } else {
                        showFrag(BrowserFragment.getInstance(item.url), item.title);
                    }
                    break;
                }

            }
        }
        // Analytics only records items that have a non-empty title.
        if (!TextUtils.isEmpty(item.title)) {
            FirebaseAnalytics.logHomePageCategory(this, item.title);
        }
    }

    /**
     * Chooses how the container reacts to AppBarLayout scrolling: CustomScrollingViewBehavior
     * whenever the bottom bar is enabled or for the two listed variants, otherwise the standard
     * ScrollingViewBehavior. If the container's layout params are not coordinator params, the cast
     * fails and the current behaviour is kept.
     */
    private void setupBehavior() {
        try {
            CoordinatorLayout.LayoutParams layoutParams;
            layoutParams = (CoordinatorLayout.LayoutParams) findViewById(R.id.container).getLayoutParams();
            if (!App.INSTANCE.settings.options.has_bottom) {
                if (App.isVijesti() || App.isRts()) {
                    layoutParams.setBehavior(new CustomScrollingViewBehavior());
                } else {
                    layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior(HomeActivity.this, null));
                }
            } else {
                layoutParams.setBehavior(new CustomScrollingViewBehavior());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Position 0 uses the home header settings: either the logo, or the app name as title. Every
     * other position shows the item title, subject to showLabelsInTitle, along with the side menu
     * logo setting.
     */
    private void updateToolbar(final int position, final String title) {
        if (position == 0) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.header_app_name));
            }
            if (getResources().getBoolean(R.bool.header_logo)) {
                logo.setVisibility(View.VISIBLE);
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                logo.setVisibility(View.GONE);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(App.INSTANCE.settings.options.showLabelsInTitle());
                getSupportActionBar().setTitle(title);
            }
            if (getResources().getBoolean(R.bool.header_logo_for_side_menu)) {
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onLogoClick() {
        drawerLayout.openLeft();
    }

    /**
     * Right drawer items never replace the container; each one opens in its own MenuActivity.
     */
    @Override
    public void onDrawerRightItemSelected(MenuItem item) {
        MenuActivity.start(this, item);
    }

    @Override
    public void onSettingsInteraction(Uri uri) {}

    /**
     * Scan results replace the container content with a ResultFragment under the fixed tag
     * "Results", which is also the screen name sent to analytics.
     */
    @Override
    protected void onQRCodeScanComplete(final String url) {
        super.onQRCodeScanComplete(url);
        showFrag(ResultFragment.getInstance(url), "Results");
    }

    /**
     * The only path by which this activity swaps the container's fragment: replace, then log the
     * tag as the screen name, then publish the new class.
     */
    public void showFrag(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets the swap go through even after the state has been saved,
        // such as from delayed handlers, instead of throwing; the trade-off is that such a change
        // may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                fragment, tag).commitAllowingStateLoss();
        FirebaseAnalytics.sendScreen(this, tag);
        selectedFragmentClass.setValue(fragment.getClass());
    }

    /**
     * Handles the toolbar's home button, cart, right menu and search items; any other id falls
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the saved issues page is showing a single issue, the home button returns to
                // the issue list: it resets the indicator icon and title and shows a fresh list
                // fragment instead of opening the drawer.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SavedIssueMainPageFragment &&
                        ((SavedIssueMainPageFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.container)))
                                .isIssueShown()) {
                    showSavedIssues();
                    return true;
                }
                drawerLayout.openLeft();
                return true;
            case R.id.action_right_cart:
                if (getResources().getBoolean(R.bool.show_cart)) {
                    showCartWebView();
                }
                return true;
            case R.id.action_right_menu:
                drawerLayout.openRight();
                return true;
            case R.id.action_right_search:
                BrowserActivity.start(this, IntentUtil.getSearchIntentUrl());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Final and false, so onPrepareOptionsMenu always hides the dropdown icon.
     */
    private final boolean showDropdown = false;

    /**
     * Set when the cart is requested and reset whenever a left item other than position 0 is
     * chosen.
     */
    public boolean isCartWebViewShown = false;

    /**
     * For logged-in users it POSTs for the cart. A non-empty message in the response is shown as a
     * toast; otherwise the returned HTML is loaded into a new MenuPageFragment. Users who are not
     * logged in only get a toast.
     */
    private void showCartWebView() {
        isCartWebViewShown = true;
        if (UserAuth.isLoggedIn(this)) {
            // The empty anonymous subclass body creates an instance of RequestModel; no request
            // options are overridden here.
            new RequestModel<CartResponse>(this, Request.Method.POST, "https://shop.example/api/v1/android/cart", CartResponse.class, response -> {
                if (!TextUtils.isEmpty(response.message)) {
                    Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        MenuPageFragment menuPageFragment = MenuPageFragment.getInstance();
                        showFrag(menuPageFragment, " ");
                        Handler handler = new Handler();
                        // The 500 ms delay gives the freshly committed fragment time to be created
                        // before its onWebView LiveData is observed.
                        handler.postDelayed(() -> {
                            menuPageFragment.onWebView.observe(this, webView -> {
                                if (webView != null) {
                                    // Loading through a base URL lets relative links and resources
                                    // in the returned HTML resolve against the shop path instead
                                    // of failing.
                                    webView.loadDataWithBaseURL("https://shop.example/api/v1/android/", response.html, "text/html", "utf-8", null);
                                }
                            });
                            // Passing a null item with position -1 clears the drawer selection,
                            // since the cart does not match any left item.
                            drawerLayout.selectedLeftItemWithPosition(null, -1);
                        }, 500);
                    } catch (Exception e) {

                    }
                }
            }, error -> {
                // On a request error, the current bottom-bar page's web view, if that layout shows
                // one, is made visible as soon as it is published.
                if (menuPagesWithBottom != null && menuPagesWithBottom.currentFrag != null) {
                    menuPagesWithBottom.currentFrag.onWebView.observe(this, webView -> {
                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }) {
            };

        } else {
            Toast.makeText(this, getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Resets the toolbar's home indicator to the menu icon, used when leaving a single opened
     * issue.
     */
    private void setMenuIconForHomeIndicator() {
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_menu);
    }

    /**
     * Leaves a single opened issue for the list of saved issues.
     */
    private void showSavedIssues() {
        setMenuIconForHomeIndicator();
        toolbar.setTitle(getResources().getString(R.string.my_issues));
        showFrag(new SavedIssueMainPageFragment(), "MyIssues");
    }

    /**
     * Back is handled in this order: a single opened issue returns to the issue list; a UserFragment
     * returns to home; an open drawer closes; a non-home item returns to home; and only on home
     * does the back press reach the page fragments or the system.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SavedIssueMainPageFragment) {
                //If single Ebook is shown in Personal Library

                if (((SavedIssueMainPageFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentById(R.id.container)))
                        .isIssueShown()) {
                    showSavedIssues();
                    return;
                }

            }
            // From UserFragment, back selects home and returns at once, so the drawer and page
            // checks below are skipped.
            if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof UserFragment) {
                drawerLayout.leftHomeSelect(true);
                return;
            }
        }
        if (drawerLayout.isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else if (!drawerLayout.isLeftHomeSelected()) {
            drawerLayout.leftHomeSelect(false);
        } else {
            if (App.INSTANCE.settings.options.has_bottom) {
                backBottom();
            } else {
                backWithoutBottom();
            }
        }
    }

    /**
     * Without a bottom bar, back first lets the selected top page step back through its own
     * history; the activity is only finished when that page cannot go back or no page exists.
     */
    private void backWithoutBottom() {
        if (menuPagesFragment != null && menuPagesFragment.fragmentToSelect != null) {
            if (menuPagesFragment.fragmentToSelect.canGoBack()) {
                menuPagesFragment.fragmentToSelect.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With a bottom bar, the current page gets the first chance to go back. After that, the
     * variant checked with App.isPodcast() moves the task to the background instead of finishing,
     * so playback context survives.
     */
    private void backBottom() {
        if (menuPagesWithBottom != null && menuPagesWithBottom.currentFrag != null) {
            if (menuPagesWithBottom.currentFrag.canGoBack()) {
                menuPagesWithBottom.currentFrag.goBack();
            } else {
                if (App.isPodcast()) {
                    moveTaskToBack(true);
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            if (App.isPodcast()) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * These three flags are combined with resource and settings switches in onPrepareOptionsMenu;
     * each setter below calls invalidateOptionsMenu so the change appears immediately.
     */
    private boolean showMoreAction = false;
    private boolean showActionRightSearch = true;
    private boolean showCart = true;

    /**
     * Re-enables the cart after a left item other than position 0 cleared it; the item stays
     * hidden if the show_cart resource is false.
     */
    public void showCartIcon() {
        showCart = true;
        invalidateOptionsMenu();
    }

    public void hideCartIcon() {
        showCart = false;
        invalidateOptionsMenu();
    }

    /**
     * Swaps the search and cart icons for the more-actions item; showSearchHideMore reverses all
     * three flags.
     */
    public void showMoreHideSearch() {
        showActionRightSearch = false;
        showCart = false;
        showMoreAction = true;
        invalidateOptionsMenu();
    }

    public void showMore(Boolean show) {
        showMoreAction = show;
        invalidateOptionsMenu();
    }

    public void showSearchHideMore() {
        showActionRightSearch = true;
        showCart = true;
        showMoreAction = false;
        invalidateOptionsMenu();
    }

    /**
     * Each item's visibility is the AND of a runtime flag and a build or settings switch; for
     * example, search shows only when showActionRightSearch is true and showSearchButton is
     * enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_right_cart).setVisible(showCart && getResources().getBoolean(R.bool.show_cart));
        menu.findItem(R.id.action_right_search).setVisible(showActionRightSearch && App.INSTANCE.settings.options.showSearchButton);
        menu.findItem(R.id.more_action).setVisible(showMoreAction && getResources().getBoolean(R.bool.show_registration_or_forgot_password_form));
        menu.findItem(R.id.dropdown_icon).setVisible(showDropdown);
        // For this variant, search is always hidden, and the zodiac item appears only while
        // MenuPagesWithBottomAndTop fills the container. Its listener is reattached each time the
        // menu is prepared.
        if (App.isDan()) {
            menu.findItem(R.id.action_right_search).setVisible(false);
            if ((getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuPagesWithBottomAndTop)) {
                showDanIcons();
                setListenersForDanIcons();
            } else {
                hideDanIcons();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toggles the zodiac view according to the static isZodiacShown flag. Returning false leaves
     * the click unconsumed, so the normal options item handling still runs.
     */
    private void setListenersForDanIcons() {
        menu.findItem(R.id.action_right_zodiac).setOnMenuItemClickListener(item -> {
            if (!MenuPagesWithBottomAndTop.isZodiacShown) {
                menuPagesWithBottomAndTop.showZodiac();
            } else {
                menuPagesWithBottomAndTop.hideZodiac();
            }
            return false;
        });
    }

    public void showDanIcons() {
        menu.findItem(R.id.action_right_zodiac).setVisible(true);
    }

    public void hideDanIcons() {
        menu.findItem(R.id.action_right_zodiac).setVisible(false);
    }

    /**
     * Inflates the base menu, stores it in the menu field, then adds variant items in a fixed
     * order: weather, shirt link, language flags, support link, header menu items and the user
     * icon. Items added later appear after earlier ones.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home_pages, menu);
        this.menu = menu;

        // Shows the stored temperature followed by a degree sign and loads the weather icon; any
        // failure, such as a missing action view, leaves the item as inflated.
        if (App.isBoom93()) {
            try {
                menu.findItem(R.id.action_right_weather_with_temp).setVisible(true);
                RelativeLayout tempLayout = menu.findItem(R.id.action_right_weather_with_temp).getActionView().findViewById(R.id.rl_temp);
                final TextView tvTemp = tempLayout.findViewById(R.id.tv_temp);
                final ImageView ivWeatherIcon = tempLayout.findViewById(R.id.iv_weather_icon);
                ivWeatherIcon.setVisibility(View.VISIBLE);
                tvTemp.setVisibility(View.VISIBLE);
                tvTemp.setText(App.INSTANCE.settings.getTemperature() + " \u00B0");
                Glide.with(ivWeatherIcon.getContext()).load(App.INSTANCE.settings.getWeather()).into(ivWeatherIcon);
            } catch (Exception e) {

            }
        }

        if (App.isGnkDinamo()) {
            menu.findItem(R.id.action_menu_shirt).setOnMenuItemClickListener(item -> {
                startActivity(new Intent(this, BrowserActivity.class).putExtra("ARG_URL", "https://club.example/hr/Momcadi/Prva-Momcad"));
                return true;
            }).setVisible(true);
        }

        menu.findItem(R.id.action_right_search).setVisible(App.INSTANCE.settings.options.showSearchButton);
        menu.findItem(R.id.action_right_cart).setVisible(getResources().getBoolean(R.bool.show_cart));
        // Language switch icons appear only when enabled by the resource and more than one
        // language is configured; the current language gets no icon.
        if (getResources().getBoolean(R.bool.home_show_languages) && App.INSTANCE.settings.languages.length > 1) {
            String languageCode = App.INSTANCE.settings.getSelectedLanguage().getCode();
            for (final Language language : App.INSTANCE.settings.languages) {
                try {
                    // The flag drawable is found by treating the language code as a drawable name.
                    // When no such drawable exists, getIdentifier returns 0, getDrawable throws,
                    // and the catch skips that language.
                    int drawableResourceId = this.getResources().getIdentifier(language.getCode(), "drawable", this.getPackageName());
                    Drawable icon = getResources().getDrawable(drawableResourceId);
                    if (!language.isCode(languageCode)) {
                        // The language id is used as group, item id and order, so the flags sort
                        // by id. Choosing one saves the new code and restarts the app so every
                        // screen reloads in that language.
                        android.view.MenuItem item = menu.add(language.id, language.id, language.id, language.name)
                                .setTitle(language.name)
                                .setIcon(icon)
                                .setOnMenuItemClickListener(mItem -> {
                                    if (!language.isCode(languageCode)) {
                                        LanguageManager.getInstance(getApplicationContext()).selectLanguage(language.getCode());
                                        App.INSTANCE.restartApp();
                                    }
                                    return true;
                                });
                        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                } catch (Exception e) {

                }
            }
        }

        if (App.isKrik()) {
            Drawable icon = getResources().getDrawable(R.drawable.piggy_bank_solid);
            android.view.MenuItem piggyItem = menu.add("")
                    .setIcon(icon)
                    .setOnMenuItemClickListener(mItem -> {
                        BrowserActivity.start(this, "https://news.example/podrzi-nas/");
                        return false;
                    });
            piggyItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Header menu items from the current language become always-visible toolbar icons. Items
        // without a positive icon resource fall back to ic_close_white.
        MenuItem[] menus = App.INSTANCE.settings.getSelectedLanguage().headerMenu();
        if (menus != null) {
            for (MenuItem item : menus) {
                Integer iconId = item.getIconResId(this);
                android.view.MenuItem addedItem = menu.add(item.title)
                        .setIcon((iconId != null && iconId > 0) ? iconId : R.drawable.ic_close_white)
                        .setOnMenuItemClickListener(mItem -> {
                            // Link-type items open in BrowserActivity, except in the variant
                            // checked with App.isDan(), which uses MenuActivity; every other type
                            // opens MenuActivity.
                            switch (item.type) {
                                case about:
                                case url:
                                case privacy:
                                    if (App.isDan()) {
                                        MenuActivity.start(this, item);
                                    } else {
                                        BrowserActivity.start(getApplicationContext(), item.url);
                                    }
                                    break;
                                default:
                                    MenuActivity.start(this, item);
                                    break;
                            }
                            return false;
                        });
                addedItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        if (App.isCedevita()) {
            android.view.MenuItem user = menu.add("")
                    .setIcon(R.drawable.ic_user)
                    .setOnMenuItemClickListener(mItem -> {
                        showUserProfileMenu();
                        return false;
                    });
            user.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            // setIconTintList on menu items exists only from API 26, so older devices keep the
            // icon's own colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                user.setIconTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.menuIcons));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A result other than RESULT_OK for IntentUtil.QRCODE sends the drawer back to home through
     * leftHomeSelect(false).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentUtil.QRCODE) {
            if (resultCode != Activity.RESULT_OK) {
                getDrawerLayout().leftHomeSelect(false);
            }
        }
    }

    /**
     * Filled by the home case of onDrawerLeftItemSelected and only replaced there; each may be
     * null until home has been shown with that layout.
     */
    public MenuPagesFragment menuPagesFragment;
    public MenuPagesWithBottomFragment menuPagesWithBottom;
    public MenuPagesWithBottomAndTop menuPagesWithBottomAndTop;

    /**
     * Expects a colour string that Color.parseColor accepts, for example "#FF0000" for red; null
     * is ignored, but an unparseable string throws.
     */
    public void updateToolbarColor(String hex) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && hex != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(hex)));

        }
    }

    public Menu getMenu() {
        return menu;
    }

    // Whether the last loss of focus stopped the stream, so that regaining focus plays it again.
    private boolean resumeOnFocusGain;

    /**
     * Keeps the radio stream in line with audio focus: regaining focus restarts the playback that a
     * loss stopped, any loss without ducking stops it, and a duck-able loss leaves it playing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            Log.e("TAG", "onAudioFocusChange " + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume the playback that a loss stopped
                    if (resumeOnFocusGain && !getIsPlaying()) {
                        play();
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time, stop playback
                    resumeOnFocusGain = getIsPlaying();
                    if (resumeOnFocusGain) {
                        stop();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, stop playback as well
                    resumeOnFocusGain = getIsPlaying();
                    if (resumeOnFocusGain) {
                        stop();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, playback continues
                    break;
            }

        }
    };

    /**
     * Deep links need both a VIEW action and a data string. The scan result for that URL is shown
     * 500 ms later on the main looper, once the drawer and toolbar are ready.
     */
    private void setupDeepLinkMenu(final Intent intent) {
        try {
            if (intent.getDataString() != null &&
                    intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(() -> {
                    setupMenuTitleForScan();
                    showFrag(ResultFragment.getInstance(intent.getDataString()), "Results");
                }, 500);

            } else {
                Log.d(TAG, "Browsable Intent Go to Else");
            }
        } catch (Exception exception) {
            Log.e(TAG, "Exception at setupDeepLinkMenu " + exception.toString());

        }
    }

    /**
     * Only the scan button is handled here: it marks the scan menu item as selected, then starts
     * the QR reader.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.fab_scan) {
            setupMenuTitleForScan();
            IntentUtil.startQRCodeRead(this);
        }
    }

    /**
     * Finds the scan item by id 41 or, failing that, by a case-insensitive title match, then
     * repeats the selection bookkeeping of onDrawerLeftItemSelected without showing a fragment. It
     * stops at the first match, and nothing changes if there is none.
     */
    void setupMenuTitleForScan() {
        try {
            for (int i = 0; i < App.INSTANCE.settings.getSelectedLanguage().leftMenus().length; i++) {
                if (App.INSTANCE.settings.getSelectedLanguage().leftMenus()[i].id == 41 || App.INSTANCE.settings.getSelectedLanguage().leftMenus()[i].title.equalsIgnoreCase("QR Skener")) {
                    if (!(i == 0)) {
                        isCartWebViewShown = false;
                        showCart = false;
                    }
                    selectedItem = App.INSTANCE.settings.getSelectedLanguage().leftMenus()[i];
                    drawerLayout.selectedLeftItemWithPosition(App.INSTANCE.settings.getSelectedLanguage().leftMenus()[i], i);
                    updateToolbar(i, App.INSTANCE.settings.getSelectedLanguage().leftMenus()[i].title);
                    setupBehavior();
                    break;
                }
            }


        } catch (Exception e) {
            Log.d(TAG, "Exception at setup MenuTitle");

        }
    }

    /**
     * Toggles the stream only when a network is available; otherwise it shows a toast and leaves
     * the playback state as it is.
     */
    public void startStopPlaying() {
        if (Global.isNetworkAvailable(this)) {
            try {
                if (getIsPlaying()) {
                    stop();
                } else {
                    play();
                }
            } catch (Exception e) {
                Log.e("TAG", "Exception at startStop " + e.toString());
            }
        } else {
            Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the stream service, then requests audio focus again.
     */
    private void play() {
        try {
            MyStreamService.startPlayIntent(this, "https://radio.example/;stream/1");
            setupAudioListener();
        } catch (Exception e) {
            Log.e("TAG", "Exception at play " + e.toString());

        }
    }

    /**
     * Stops the stream service. Exceptions are logged so a failure never interrupts the caller.
     */
    private void stop() {
        try {
            MyStreamService.stopIntent(getApplicationContext());
        } catch (Exception e) {
            Log.e("TAG", "Exception at stop " + e.toString());

        }
    }

    public boolean getIsPlaying() {
        return MyStreamService.isPlaying(getApplicationContext());
    }

    /**
     * For the radio variant, playback is stopped and audio focus released before the activity goes
     * away, so the listener is not left registered.
     */
    @Override
    protected void onDestroy() {
        if (App.isBoom93()) {
            stop();
            MyStreamService.stopIntent(getApplicationContext());
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Requests lasting music-stream focus through focusChangeListener. The returned grant code is
     * only logged, so playback starts whether or not focus is granted.
     */
    public void setupAudioListener() {
        try {
            int result = audioManager.requestAudioFocus(focusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            Log.e("TAG", "onAudioFocusChange requestAudioFocus called " + result);

        } catch (Exception e) {
            Log.e("TAG", "Exception at setupListener " + e.toString());

        }
    }

    /**
     * Only logs the requested visibility; the toolbar itself is not changed.
     */
    public void hideShowToolbar(final boolean toBeVisible) {
        Log.e("TAG", "Hide Show ToolBar " + toBeVisible);
    }

    /**
     * Menu id 1 and menu id 2 each select their own logo and toolbar colour, and any other id
     * restores the default ones. This only applies when the header logo resource is enabled.
     */
    public void updateThemeByMenuId(final int menuId) {
        if (getResources().getBoolean(R.bool.header_logo)) {
            int logoId = R.drawable.ic_logo;
            int colorId = R.color.primary;
            if (menuId == 1) {
                logoId = R.drawable.ic_logo_tripfoumi_celebrities;
                colorId = R.color.toolbar_tripfoumi_celebrities;
            } else if (menuId == 2) {
                logoId = R.drawable.ic_logo_tripfoumi_sport;
                colorId = R.color.toolbar_tripfoumi_sport;
            }

            if (getResources().getBoolean(R.bool.header_logo_center)) {
                ((ImageView) centerLogo.findViewById(R.id.img_logo)).setImageResource(logoId);
            } else {
                logo.setImageResource(logoId);
            }
            toolbar.setBackgroundColor(ContextCompat.getColor(this, colorId));
            // Both resource ids are saved to default preferences under "logoRes" and
            // "toolbarBackground", so the last chosen theme is kept after this screen is gone.
            PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).edit()
                    .putInt("logoRes", logoId)
                    .putInt("toolbarBackground", colorId)
                    .apply();
        }

    }

    /**
     * Holds the issue waiting for the storage permission result; onRequestPermissionsResult
     * resumes its download.
     */
    private IssueResponse.Issue issueEPubForDownload = null;

    /**
     * When the permission is not yet granted, isStoragePermissionGranted has already started the
     * request, so the issue is parked for onRequestPermissionsResult.
     */
    public void downloadAndShowBook(IssueResponse.Issue issue) {
        PRDownloader.initialize(getApplicationContext());
        if (isStoragePermissionGranted()) {
            downloadBook(issue);
        } else {
            issueEPubForDownload = issue;
        }
    }

    /**
     * A stored copy whose file still exists opens directly; otherwise the EPUB is downloaded,
     * recorded in DBSavedIssues, opened and confirmed with a toast.
     */
    private void downloadBook(IssueResponse.Issue item) {
        final SavedIssue savedIssue = DBSavedIssues.getInstance(getApplicationContext()).getByID(item.id);
        if (savedIssue != null && !TextUtils.isEmpty(savedIssue.issueId) && new File(savedIssue.issueId).exists()) {
            IntentUtil.openEbook(getApplicationContext(), savedIssue.id, savedIssue.issueId);
        } else {
            String epubUrl = item.pdf_url;
            // Names the file after the issue name's hash code, so the same name always maps to the
            // same file; for example, a hash of -12345 gives "-12345.epub".
            String fileName = item.name.hashCode() + ".epub";

            String dirPath = getDirPath();
            final String filePath = dirPath + "/" + fileName;

            PRDownloader.download(epubUrl, dirPath, fileName)
                    .build()
                    .setOnStartOrResumeListener(() -> {
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            Glide.with(getApplicationContext())
                                    .load(item.cover)
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                            DBSavedIssues.getInstance(getApplicationContext()).save(item.id, DBSavedIssues.TYPE_EBOOK, item.name, filePath, item.pdf_url, "", item.cover);
                            IntentUtil.openEbook(getApplicationContext(), item.id, filePath);
                            Toast.makeText(getApplicationContext(), R.string.ebook_saved, Toast.LENGTH_SHORT).show();
                        }

                        // Download failures report the connection exception to Crashlytics and
                        // show a toast; nothing is stored in DBSavedIssues.
                        @Override
                        public void onError(com.downloader.Error error) {
                            FirebaseCrashlytics.getInstance().recordException(error.getConnectionException());
                            Toast.makeText(getApplicationContext(), R.string.error_loading_book, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Has a side effect: when the permission is missing on API 23 and above, it starts the system
     * request under REQUEST_CODE_STORAGE and returns false immediately.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    public static final int REQUEST_CODE_STORAGE = 123;

    /**
     * Returns the ebooks folder under the app's external files directory, creating it if needed.
     * It returns null when the permission check fails or the folder cannot be created.
     */
    private String getDirPath() {
        String path = null;
        if (isStoragePermissionGranted()) {
            File rootDir = new File(getExternalFilesDir(null).toString() + "/ebooks");
            if (rootDir.exists() || rootDir.mkdirs()) {
                path = getExternalFilesDir(null).toString() + "/ebooks";
            }
        }
        return path;
    }

    /**
     * Only the storage request code is handled: a parked issue is downloaded once the permission
     * reports as granted, and a denial leaves it parked.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case REQUEST_CODE_STORAGE:
                if (issueEPubForDownload != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadBook(issueEPubForDownload);
                    }
                }
                break;
        }
    }
}
