package io.valralor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.SplashActivity;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.LanguageManager;

/**
 * Starts screens as the user does, against the backend stand-in, and finds the bridge of the page shown.
 */
public final class Launch {

    /**
     * Runs the splash screen with the given launch intent (null: from the launcher) and returns
     * the intent of the screen it starts.
     */
    public static Intent splash(Intent intent) {
        StubBackend.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        return next(splash);
    }

    /**
     * The next activity that the given one starts, once it starts one.
     */
    public static Intent next(Activity activity) {
        AtomicReference<Intent> started = new AtomicReference<>();
        Wait.until(() -> started.get() != null
                || started.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && started.get() != null);
        return started.get();
    }

    /**
     * The home screen as a user with the given language sees it after the splash.
     */
    public static HomeActivity home(String language) {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage(language);
        Intent home = splash(null);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return activity;
    }

    /**
     * The titles of the left drawer's rows, top to bottom.
     */
    public static List<String> drawerItems(Activity activity) {
        RecyclerView drawer = activity.findViewById(R.id.left_drawer);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1000, 10000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            android.widget.TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_text);
            titles.add(text == null ? "" : text.getText().toString());
        }
        return titles;
    }

    /**
     * The bridge a page of the home screen got as "WAI".
     */
    public static JSInterfaceBase pageBridge(HomeActivity home) {
        Fragment pages = home.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> page(pages) != null);
        WebView web = page(pages).getView().findViewById(R.id.webView);
        return (JSInterfaceBase) shadowOf(web).getJavascriptInterface("WAI");
    }

    private static Fragment page(Fragment pages) {
        for (Fragment f : pages.getChildFragmentManager().getFragments()) {
            if (f instanceof MenuPageFragment && f.getView() != null) return f;
        }
        return null;
    }
}
