/*
 * Opens one menu item as a standalone screen. start() packs the item into the intent and onCreate
 * reads it back, sets the action-bar title and logo, and on first creation places the fragment
 * chosen by createFragment, reporting the screen to analytics. Back presses go to a menu page's
 * web history before leaving the activity.
 */
package io.valralor.android.controllers.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.controllers.BrowserFragment;
import io.valralor.android.controllers.SettingsFragment;
import io.valralor.android.controllers.UserFragment;
import io.valralor.android.controllers.UserPageFragment;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.utils.FirebaseAnalytics;

/**
 * Shows one menu item on its own screen (right drawer, header and "more" items, the bridge's
 * openMenu), picking the screen by the item's type as the home screen's drawer does.
 */
public class MenuActivity extends BaseActivity implements FragSettings.OnFragmentInteractionListener {

    /**
     * Intent extra key that start() and onCreate must share; the MenuItem travels in it as a
     * Serializable.
     */
    private static final String ARG_MENU_ITEM = "ARG_MENU_ITEM";

    public static void start(Context context, MenuItem item) {
        context.startActivity(new Intent(context, MenuActivity.class).putExtra(ARG_MENU_ITEM, item));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);

        // The activity must be launched through start(), which always puts the item; item.title is
        // read below with no null check.
        MenuItem item = (MenuItem) getIntent().getSerializableExtra(ARG_MENU_ITEM);

        // The title as the home screen shows a drawer item's
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(App.INSTANCE.settings.options.showLabelsInTitle());
            getSupportActionBar().setTitle(item.title);
        }
        // The header logo shows only when the side-menu resource flag is true.
        logo.setVisibility(getResources().getBoolean(R.bool.header_logo_for_side_menu) ? View.VISIBLE : View.GONE);

        // After recreation, such as a rotation, the fragment manager restores the existing
        // fragment. A new one is placed, and the screen logged, only on first creation, so the
        // restored page keeps its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, createFragment(item), item.title)
                    .commit();
            FirebaseAnalytics.sendScreen(this, item.title);
        }
    }

    /**
     * about, url and privacy all open BrowserFragment on item.url. The settings, user and
     * user_profile types get their own fragments. A null type, or any other type, falls through to
     * a MenuPageFragment; for example, type privacy gives BrowserFragment.getInstance(item.url).
     */
    private Fragment createFragment(MenuItem item) {
        if (item.type != null) {
            switch (item.type) {
                case about:
                case url:
                case privacy:
                    return BrowserFragment.getInstance(item.url);
                case settings:
                    return new SettingsFragment();
                case user:
                    return new UserFragment();
                case user_profile:
                    return new UserPageFragment();
            }
        }
        // A fresh focus holder that no other page shares; the lone page sets itself into it when
        // it resumes.
        return MenuPageFragment.getInstance(item, new MutableLiveData<>());
    }

    @Override
    public void onBackPressed() {
        // A menu page steps back through its web history first
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // canGoBack is false until the page's web view exists, so an early back press closes the
        // activity.
        if (fragment instanceof MenuPageFragment && ((MenuPageFragment) fragment).canGoBack()) {
            ((MenuPageFragment) fragment).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSettingsInteraction(Uri uri) {
    }
}
