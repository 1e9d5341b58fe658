// Part of the small replacement for the PRDownloader library, which is not served here: one
// download. start() GETs the URL on a background thread, writes the body to dirPath/fileName
// (creating the folder) and tells the listener on the main thread; a status outside 2xx is a
// server error, an I/O failure a connection error, and a partly written file is deleted.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        this.onStartOrResumeListener = listener;
        return this;
    }

    /** Starts the download and returns its id. */
    public int start(OnDownloadListener listener) {
        int id = NEXT_ID.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        OnStartOrResumeListener startListener = onStartOrResumeListener;
        new Thread(() -> {
            if (startListener != null) {
                main.post(startListener::onStartOrResume);
            }
            Error error = download();
            main.post(() -> {
                if (error == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(error);
                }
            });
        }, "PRDownloader-" + id).start();
        return id;
    }

    /** Null when the file was written. */
    private Error download() {
        if (dirPath == null) {
            return Error.connection(new IOException("no folder to download into"));
        }
        File dir = new File(dirPath);
        File file = new File(dir, fileName);
        HttpURLConnection connection = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return Error.server(code);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return null;
        } catch (IOException e) {
            file.delete();
            return Error.connection(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
