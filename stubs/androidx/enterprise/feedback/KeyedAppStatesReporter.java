// Stand-in for androidx.enterprise.feedback.KeyedAppStatesReporter (enterprise-feedback, not
// available here). Written from the app's callers only: there is no EMM to send to, so the
// reporter keeps the latest state of each key.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyedAppStatesReporter {
    final Map<String, KeyedAppState> states = new LinkedHashMap<>();

    private KeyedAppStatesReporter() {
    }

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter();
    }

    /** A state replaces the one reported before under the same key. */
    public synchronized void setStates(Collection<KeyedAppState> newStates) {
        for (KeyedAppState s : newStates) states.put(s.key, s);
    }
}
