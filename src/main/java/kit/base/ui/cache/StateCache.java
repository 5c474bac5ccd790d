/*
 * One process-wide Store holds Bundles by key, each with an expiry time. A Builder assembles a
 * Bundle and writes it to that Store on save. Expired entries are dropped lazily: an entry is
 * removed only when get reads its key. The Store methods are synchronized, so builders on
 * different threads can save at the same time.
 */
package kit.base.ui.cache;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Short-lived page state kept in memory: a Bundle saved under a key is handed back until it
 * expires.
 */
public final class StateCache {

    private static final Store STORE = new Store();

    private StateCache() {
    }

    public static Store store() {
        return STORE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The saved states by key. */
    public static final class Store {
        private final Map<String, Bundle> states = new HashMap<>();
        private final Map<String, Long> expiries = new HashMap<>();

        /** The state saved under the key, or null when there is none or it expired. */
        public synchronized Bundle get(String key) {
            Long expiry = expiries.get(key);
            // The expiry is a point on elapsedRealtime, which keeps counting through deep sleep.
            // An entry is still returned at exactly its expiry time and is dropped once the clock
            // passes it.
            if (expiry != null && SystemClock.elapsedRealtime() > expiry) {
                remove(key);
            }
            return states.get(key);
        }

        public synchronized void remove(String key) {
            states.remove(key);
            expiries.remove(key);
        }

        /**
         * Package-private, so only Builder writes entries.
         */
        synchronized void put(String key, Bundle state, long expiry) {
            states.put(key, state);
            expiries.put(key, expiry);
        }
    }

    /** Builds a state and saves it, replacing what the key held. */
    public static final class Builder {
        private final Bundle state = new Bundle();
        private String key;
        /**
         * Defaults to 0, so a save without expireAfter expires as soon as the clock moves on.
         */
        private int seconds;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        /** How long the state is kept, in seconds. */
        public Builder expireAfter(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder putString(String name, String value) {
            state.putString(name, value);
            return this;
        }

        public Builder putInt(String name, int value) {
            state.putInt(name, value);
            return this;
        }

        public void save() {
            // The 1000L makes the product a long: 3,000,000 seconds is 3e9 ms, which is past the
            // range of int. The Bundle is stored itself, so later puts on this builder change the
            // saved state.
            STORE.put(key, state, SystemClock.elapsedRealtime() + seconds * 1000L);
        }
    }
}
