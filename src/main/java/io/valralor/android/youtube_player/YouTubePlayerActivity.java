package io.valralor.android.youtube_player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;

/**
 * Plays a YouTube video in YouTube's embed page (no YouTube SDK). Extra "ARG_VIDEO_ID".
 */
public class YouTubePlayerActivity extends BaseActivity {

    private static final String ARG_VIDEO_ID = "ARG_VIDEO_ID";

    private WebView webView;

    public static void playId(Context context, String videoId) {
        context.startActivity(new Intent(context, YouTubePlayerActivity.class).putExtra(ARG_VIDEO_ID, videoId));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_player_activity);

        // A plain web view: the app's own headers (token) are not sent to YouTube
        webView = findViewById(R.id.youtube_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://www.youtube.com/embed/" + Uri.encode(getIntent().getStringExtra(ARG_VIDEO_ID)));
    }

    @Override
    protected void onPause() {
        // Stops the playback when the screen is left
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
