package app.main.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The home page's options in their own preferences file: the shortcut list, the background
 * effects, the logo's look, and the state (custom text and logo), which apply() stores.
 */
public class HomePageStore {

    private final SharedPreferences prefs;
    /**
     * There is one instance for the whole life of the store, so every caller of getState sees the
     * same changes before apply.
     */
    private final HomePageState state = new HomePageState();

    public HomePageStore(Context context) {
        prefs = context.getSharedPreferences("home_page", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        state.setText(prefs.getString("text", null));
        state.setType(prefs.getInt("type", 0));
        state.setHtml(prefs.getString("html", null));
    }

    /** Every stored value, for a backup. */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /** Puts a backup's values (as getAll gave them) in place of the stored ones; the state follows. */
    public void restore(Map<String, ?> values) {
        // clear() in the same editor means keys missing from the backup are removed, not kept.
        // Within one editor, clear is applied before the puts.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(name, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(name, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(name, (Float) value);
            } else {
                // Any value that is not a Boolean, Integer, Long or Float must be a String, or
                // this cast throws ClassCastException.
                editor.putString(name, (String) value);
            }
        }
        editor.apply();
        // apply updates the in-memory preferences at once, so load already reads the restored
        // text, type and html.
        load();
    }

    /** The one state object of the home page; change it, then apply(). */
    public HomePageState getState() {
        return state;
    }

    /** Stores the state as it is now. */
    public void apply() {
        // This write is asynchronous, but it is visible to later reads in this process straight
        // away.
        prefs.edit().putString("text", state.getText()).putInt("type", state.getType())
                .putString("html", state.getHtml()).apply();
    }

    /** Puts the state back to its defaults: no custom text, the default logo at its default size. */
    public void reset() {
        // Only the in-memory state is reset here; the stored text, type and html change only at
        // the next apply().
        state.setText(null);
        state.setType(0);
        state.setHtml(null);
        // Only the logo's width, height and opacity go back to their defaults (72, 0, 100); text
        // size, bold and italic stay.
        prefs.edit().remove("option.logo_width").remove("option.logo_height").remove("option.logo_opacity").apply();
    }

    /** Forgets the stored list, effect and logo options, so that they read as defaults. */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // The "text", "type" and "html" keys have no prefix, so the state survives clear.
            if (key.startsWith("option.")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public ListSettings getListSettings() {
        return new ListSettings(prefs.getBoolean("option.show_title", true),
                prefs.getBoolean("option.show_subtitle", true));
    }

    public void saveListSettings(ListSettings settings) {
        prefs.edit().putBoolean("option.show_title", settings.isShowTitle())
                .putBoolean("option.show_subtitle", settings.isShowSubtitle()).apply();
    }

    public SliderSettings getSliderSettings() {
        return new SliderSettings(prefs.getInt("option.brightness", 100),
                prefs.getInt("option.contrast", 100), prefs.getInt("option.radius", 0),
                prefs.getInt("option.saturation", 100), prefs.getBoolean("option.effects", false));
    }

    public void saveSliderSettings(SliderSettings settings) {
        prefs.edit().putInt("option.brightness", settings.getBrightness())
                .putInt("option.contrast", settings.getContrast())
                .putInt("option.radius", settings.getRadius())
                .putInt("option.saturation", settings.getSaturation())
                .putBoolean("option.effects", settings.isEnabled()).apply();
    }

    public ImageSettings getImageSettings() {
        // A height of 0 means "auto" to HomePageBuilder, so by default the logo is 72px wide with
        // its height scaled.
        return new ImageSettings(prefs.getInt("option.logo_width", 72),
                prefs.getInt("option.logo_height", 0), prefs.getInt("option.logo_opacity", 100),
                prefs.getInt("option.text_size", 24), prefs.getBoolean("option.bold", false),
                prefs.getBoolean("option.italic", false));
    }

    public void saveImageSettings(ImageSettings settings) {
        prefs.edit().putInt("option.logo_width", settings.getWidth())
                .putInt("option.logo_height", settings.getHeight())
                .putInt("option.logo_opacity", settings.getOpacity())
                .putInt("option.text_size", settings.getTextSize())
                .putBoolean("option.bold", settings.isBold())
                .putBoolean("option.italic", settings.isItalic()).apply();
    }
}
