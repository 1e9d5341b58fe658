// Small replacement for the PRDownloader library, which is not served here: a download is one
// HttpURLConnection GET on a background thread that writes the body to dirPath/fileName and
// calls the listeners on the main thread.
package com.downloader;

import android.content.Context;

public class PRDownloader {

    private PRDownloader() {
    }

    /** Nothing to set up: the downloads need no context or settings. */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
