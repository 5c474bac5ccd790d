package kit.ui.core.state;

import android.os.Bundle;

/** Builds the argument Bundle of a page: Bundler.get().put(key, value).build(). */
public class Bundler {

    private final Bundle bundle = new Bundle();

    public static Bundler get() {
        return new Bundler();
    }

    public static Bundler create() {
        return get();
    }

    public Bundler put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
