/*
 * One singleton maps keys to Bundles and to end times on elapsedRealtime. get() and set() both
 * return that singleton; the two names only mark the reading and writing sides. A Builder, an
 * inner class bound to the store, fills a fresh Bundle and writes both maps at commit under the
 * store's lock. Expired entries are removed lazily, when they are read.
 */
package kit.ui.core.state;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Short-lived page state kept in memory, such as a list's query and place: one Bundle per key,
 * gone after the seconds it was kept for. Written with set().put(key)...commit(), read with
 * get().read(key).
 */
public final class BundleStore {

    private static final BundleStore STORE = new BundleStore();

    private final Map<String, Bundle> bundles = new HashMap<>();
    private final Map<String, Long> ends = new HashMap<>();

    private BundleStore() {
    }

    public static BundleStore get() {
        return STORE;
    }

    public static BundleStore set() {
        return STORE;
    }

    /** The state kept under the key, or null when there is none or its time is up. */
    public synchronized Bundle read(String key) {
        Long end = ends.get(key);
        // At the exact end time the entry is already gone.
        if (end != null && SystemClock.elapsedRealtime() >= end) {
            bundles.remove(key);
            ends.remove(key);
        }
        return bundles.get(key);
    }

    public Builder put(String key) {
        return new Builder(key);
    }

    /** A new state for a key; it replaces the old one on commit. */
    public class Builder {
        private final String key;
        private final Bundle bundle = new Bundle();
        /**
         * Kept for 60 seconds unless keepFor changes it. The field is a long, so seconds * 1000
         * can't overflow int.
         */
        private long seconds = 60;

        Builder(String key) {
            this.key = key;
        }

        public Builder keepFor(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder putString(String name, String value) {
            bundle.putString(name, value);
            return this;
        }

        public Builder putInt(String name, int value) {
            bundle.putInt(name, value);
            return this;
        }

        public void commit() {
            synchronized (BundleStore.this) {
                // The Bundle is stored itself, so puts made after commit change the stored state.
                bundles.put(key, bundle);
                ends.put(key, SystemClock.elapsedRealtime() + seconds * 1000);
            }
        }
    }
}
