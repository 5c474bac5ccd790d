/*
 * Fluent builder of argument Bundles that hold only strings.
 */
package kit.ui.core.state;

import android.os.Bundle;

/** Builds the argument Bundle of a page: Bundler.create().put(key, value).build(). */
public class Bundler {

    private final Bundle bundle = new Bundle();

    public static Bundler create() {
        return new Bundler();
    }

    public Bundler put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        // Returns the same Bundle each time, so puts after build change it.
        return bundle;
    }
}
