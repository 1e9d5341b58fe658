// Part of the small replacement for the PRDownloader library, which is not served here: told on
// the main thread when a download starts.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
