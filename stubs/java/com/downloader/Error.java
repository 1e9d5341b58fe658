// Part of the small replacement for the PRDownloader library, which is not served here: why a
// download failed, either a server error (a status outside 2xx) or a connection error (the
// I/O exception).
package com.downloader;

public class Error {

    private final int responseCode;
    private final Exception connectionException;

    private Error(int responseCode, Exception connectionException) {
        this.responseCode = responseCode;
        this.connectionException = connectionException;
    }

    static Error server(int responseCode) {
        return new Error(responseCode, null);
    }

    static Error connection(Exception exception) {
        return new Error(0, exception);
    }

    public boolean isServerError() {
        return connectionException == null;
    }

    public boolean isConnectionError() {
        return connectionException != null;
    }

    /** The HTTP status of a server error, 0 for a connection error. */
    public int getResponseCode() {
        return responseCode;
    }

    /** The exception of a connection error, null for a server error. */
    public Exception getConnectionException() {
        return connectionException;
    }
}
