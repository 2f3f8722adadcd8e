// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, not
// available here). Written from the app's callers only: a plain crash-report service with no
// server, which keeps the custom keys and the log lines a report would carry.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final int MAX_LOGS = 64;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    final Map<String, String> keys = new LinkedHashMap<>();
    final List<String> logs = new ArrayList<>();
    boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    /** Keeps the most recent lines only, as a report would. */
    public synchronized void log(String message) {
        if (logs.size() == MAX_LOGS) logs.remove(0);
        logs.add(message);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
