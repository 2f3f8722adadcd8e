// Stand-in for androidx.enterprise.feedback.KeyedAppState (enterprise-feedback, not available
// here). Written from the app's callers only: one keyed state reported back to the device's EMM.
package androidx.enterprise.feedback;

/**
 * Holds one keyed state, made through the nested builder, which starts at info severity and
 * refuses to build without a key.
 */
public final class KeyedAppState {
    public static final int SEVERITY_INFO = 1;

    final String key;
    final int severity;
    final String message;
    final String data;

    private KeyedAppState(KeyedAppStateBuilder b) {
        key = b.key;
        severity = b.severity;
        message = b.message;
        data = b.data;
    }

    public static KeyedAppStateBuilder builder() {
        return new KeyedAppStateBuilder();
    }

    public static final class KeyedAppStateBuilder {
        private String key;
        private int severity = SEVERITY_INFO;
        private String message;
        private String data;

        public KeyedAppStateBuilder setKey(String key) { this.key = key; return this; }
        public KeyedAppStateBuilder setSeverity(int severity) { this.severity = severity; return this; }
        public KeyedAppStateBuilder setMessage(String message) { this.message = message; return this; }
        public KeyedAppStateBuilder setData(String data) { this.data = data; return this; }

        public KeyedAppState build() {
            if (key == null) throw new IllegalStateException("key is required");
            return new KeyedAppState(this);
        }
    }
}
