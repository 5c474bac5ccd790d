package i.a.a0.i;

/** STAND-IN for the app's remote feature flags: the one flag asked for is on. */
public final class AppComponent {

    private static final AppComponent INSTANCE = new AppComponent();

    private final Features features = new Features();

    public static AppComponent get() {
        return INSTANCE;
    }

    public Features getFeatures() {
        return features;
    }

    /** The feature flags. */
    public static final class Features {

        public boolean isEnabled() {
            return true;
        }
    }
}
