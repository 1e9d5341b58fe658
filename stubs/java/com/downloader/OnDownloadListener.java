// Part of the small replacement for the PRDownloader library, which is not served here: told on
// the main thread how a download ended.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
