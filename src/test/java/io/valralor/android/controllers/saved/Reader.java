package io.valralor.android.controllers.saved;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.iap.InAppPurchase;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.Login;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.UserAuth;

/**
 * What the tests of saved content, issues and the cart share: a fresh start, the data's reader
 * logging in, the drawer's rows tapped, the page's bridge, an issue opened and the download
 * manager's part.
 */
public final class Reader {

    /** Robolectric gives every test a new application but keeps static fields: the app's singletons start again, as in a new process. */
    public static void freshProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{DBSavedIssues.class, DBSavedCategories.class, InAppPurchase.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** How many requests the backend has got for paths ending so. */
    public static int sent(String path) {
        int n = 0;
        for (Map<String, String> request : StubBackend.requests()) {
            if (request.get("path").endsWith(path)) n++;
        }
        return n;
    }

    /** Logs the data's reader in: a real login request to the stand-in, kept as the app keeps it. */
    public static void login() {
        AtomicReference<Login> login = new AtomicReference<>();
        new RequestModel<Login>(App.INSTANCE, Request.Method.POST, "https://backend.example/api/v1/android/login",
                Login.class, login::set, error -> { throw new AssertionError(error.getMessage()); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", "reader@example.com");
                params.put("password", "secret123");
                return params;
            }
        };
        Wait.until(() -> login.get() != null);
        UserAuth.login(App.INSTANCE, login.get(), UserAuth.TYPE_CLASSIC);
    }

    /** Taps the left drawer's row with this title. */
    public static void pick(HomeActivity home, String title) {
        RecyclerView drawer = layOut(home.findViewById(R.id.left_drawer));
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_text);
            if (text != null && title.contentEquals(text.getText())) {
                text.performClick();
                Wait.until(() -> !home.getSupportFragmentManager().executePendingTransactions());
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The list measured and laid out, so that its rows exist. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    /** The row titles of a list. */
    public static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < layOut(list).getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.saved_item_title)).getText()).append('|');
        }
        return titles.toString();
    }

    /** The web view of the home page the user sees. */
    public static WebView homePage(HomeActivity home) {
        Wait.until(() -> home.menuPagesFragment.fragmentToSelect != null && home.menuPagesFragment.fragmentToSelect.onWebView.getValue() != null);
        return home.menuPagesFragment.fragmentToSelect.onWebView.getValue();
    }

    /** The "WAI" object the page in this web view calls. */
    public static JSInterfaceBase bridge(WebView page) {
        return (JSInterfaceBase) shadowOf(page).getJavascriptInterface("WAI");
    }

    /** The home page opens the issue (WAI.openIssue) and the user sees the screen it starts. */
    public static IssuesActivity openIssue(HomeActivity home, String id) {
        bridge(homePage(home)).openIssue(id);
        Wait.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(IssuesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Plays the download manager: each request's file fetched and written where it was asked for. */
    public static DownloadManager download(Context context, int count) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Wait.until(() -> shadowOf(manager).getRequestCount() == count);
        for (int i = 0; i < count; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(i));
            File file = new File(request.getDestination().getPath()); // in the folder the app made
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
        }
        return manager;
    }
}
