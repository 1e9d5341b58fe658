// Stand-in for Firebase Crashlytics, which is not served here: no crash-reporting service;
// records the exceptions and messages it is given so they can be read back.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();
    private final List<String> logMessages = new CopyOnWriteArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Records the exception; a null one is ignored, as the SDK does. */
    public void recordException(Throwable throwable) {
        if (throwable != null) {
            recordedExceptions.add(throwable);
        }
    }

    public void log(String message) {
        logMessages.add(message);
    }

    /** The recorded exceptions, oldest first (the live list). */
    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }

    /** The logged messages, oldest first (the live list). */
    public List<String> getLogMessages() {
        return logMessages;
    }
}
