/*
 * Shows the userProfile page through BaseMenuTypeFragment and adds two behaviours. When a backend
 * response fails, the user is logged out and its message is shown. The page's JavaScript can also
 * open UploadProfileImageFragment, and a successful upload refreshes the page.
 */
package io.valralor.android.controllers;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.valralor.android.request.LogoutRequest;
import io.valralor.android.request.model.BEBaseResponse;
import io.valralor.android.utils.JSInterfaceBase;

public class UserPageFragment extends BaseMenuTypeFragment {

    @Override
    public void onResponse(BEBaseResponse result) {
        if (getActivity() != null) {
            // logout user on fail
            if (!result.success) {
                new LogoutRequest(getActivity());

                if (!TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The base handling runs for every response, including after a failure has started the
        // logout.
        super.onResponse(result);
    }

    @Override
    protected JSInterfaceBase createJSInterfaceBase() {
        return new JSInterfaceBase(getActivity(), webView) {
            // The annotation exposes this method to the page's JavaScript through the web view's
            // interface object.
            @JavascriptInterface
            public void uploadProfileImage() {
                // The dialog opens only when an activity is attached; its listener calls onRefresh
                // so the page reloads after a successful upload.
                if (UserPageFragment.this.getActivity() != null && UserPageFragment.this.getActivity() instanceof AppCompatActivity) {
                    new UploadProfileImageFragment()
                            .setListener(() -> UserPageFragment.this.onRefresh())
                            .show(UserPageFragment.this.getActivity().getSupportFragmentManager());
                }
            }
        };
    }

    @Override
    String getAPIPath() {
        // The key the base class uses to choose which backend page this fragment loads.
        return "userProfile";
    }

}
