/*
 * Dialog fragment that shows an HTML fragment, passed to newInstance, in a WebView after wrapping
 * it in a minimal html and body document. The HTML travels in the arguments bundle under ARG_HTML,
 * so it survives fragment recreation.
 */
package io.valralor.android.dev.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.intellex.pcpress.R;

public class FragDialogBlockHTML extends DialogFragment {

    private static final String TAG = "FragDialogBlockHTML";
    public static final String ARG_HTML = "html";

    public static FragDialogBlockHTML newInstance(String html) {
        FragDialogBlockHTML fragDialogBlockHTML = new FragDialogBlockHTML();
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        fragDialogBlockHTML.setArguments(args);
        return fragDialogBlockHTML;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);
        // Without arguments, the layout is returned with its WebView unloaded.
        if (getArguments() != null) {

            String html = this.getArguments().getString(ARG_HTML);

            // 4096 is only the starting capacity; StringBuilder grows for longer HTML.
            StringBuilder body = new StringBuilder(4096);
            body.append("<!DOCTYPE html><html><head></head><body>");
                body.append(html);
            body.append("</body></html>");

            WebView webView = view.findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Using R.string.base_url as the base lets relative links and resources in the HTML
            // resolve against it.
            webView.loadDataWithBaseURL(getString(R.string.base_url), body.toString(), "text/html", "UTF-8", "");

        }

        return view;
    }
}
