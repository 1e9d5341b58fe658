package io.valralor.android.controllers.menu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.ui.PageWebViewClient;
import io.valralor.android.utils.JSInterfaceBase;

/**
 * One menu's web page: loads the item's url in an MWWebView with the "WAI" bridge. Without an item
 * the page stays empty for its owner to fill (the cart). The page's web view is published through
 * onWebView once it exists.
 */
public class MenuPageFragment extends BaseFragment {

    private static final String ARG_MENU_ITEM = "ARG_MENU_ITEM";

    public final MutableLiveData<MWWebView> onWebView = new MutableLiveData<>();

    private MenuItem item;
    private MutableLiveData<MenuPageFragment> pageInFocus;
    private OnMenuPageSelectedListener onMenuPageSelectedListener;
    private MWWebView webView;
    private View progressBar;

    public interface OnMenuPageSelectedListener {
        /**
         * @return true when the owner showed that menu itself
         */
        boolean onMenuPageSelected(int menuId);
    }

    @NonNull
    public static MenuPageFragment getInstance() {
        return new MenuPageFragment();
    }

    /**
     * @param pageInFocus set to the page the user sees, shared by the pages of one owner
     */
    @NonNull
    public static MenuPageFragment getInstance(MenuItem item, MutableLiveData<MenuPageFragment> pageInFocus) {
        MenuPageFragment fragment = new MenuPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_ITEM, item);
        fragment.setArguments(args);
        fragment.pageInFocus = pageInFocus;
        return fragment;
    }

    public void setOnMenuPageSelectedListener(OnMenuPageSelectedListener listener) {
        onMenuPageSelectedListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (MenuItem) getArguments().getSerializable(ARG_MENU_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The web view sets itself up (settings, pull to refresh) once attached
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        webView.addJavascriptInterface(new JSInterfaceBase(getActivity(), webView) {
            @JavascriptInterface
            @Override
            public void openMenu(String menuId) {
                // A menu the owner shows itself (e.g. a bottom tab) is selected there
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!selectMenuPage(menuId)) {
                        super.openMenu(menuId);
                    }
                });
            }
        }, "WAI");

        webView.setWebViewClient(new PageWebViewClient(this::getContext, progressBar, true));

        if (item != null && !TextUtils.isEmpty(item.url)) {
            webView.loadUrl(item.url);
        }

        if (pageInFocus != null) {
            MWWebView pageWebView = webView;
            pageInFocus.observe(getViewLifecycleOwner(), page -> pageWebView.onSelected(page == this));
        }
        onWebView.setValue(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pagers that keep side pages resumed mark the shown one through the visible hint
        if (getUserVisibleHint()) {
            setInFocus();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            setInFocus();
        }
    }

    private void setInFocus() {
        if (pageInFocus != null) {
            pageInFocus.setValue(this);
        }
    }

    @Override
    public void onDestroyView() {
        onWebView.setValue(null);
        super.onDestroyView();
    }

    private boolean selectMenuPage(String menuId) {
        if (onMenuPageSelectedListener == null) {
            return false;
        }
        try {
            return onMenuPageSelectedListener.onMenuPageSelected(Integer.parseInt(menuId));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public void showProgressBarOnUIThread(boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
