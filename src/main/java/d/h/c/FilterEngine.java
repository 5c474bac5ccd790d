package d.h.c;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.data.settings.AppSettingsHolder;
import common.log.Logger;
import d.h.c.c.Subscription;
import d.h.c.d.FilterLoader;
import i.a.x.h0.FileUtils;

/**
 * The ad-block engine: the filter subscriptions (kept in subscriptions.json in the data folder),
 * the file of the user's own filters, and the filters in use, those of that file and of the
 * enabled subscriptions' lists, whose number it keeps in the settings.
 */
public class FilterEngine {

    private final File listFile;
    private final File customFile;
    private final AppSettingsHolder settings;

    public FilterEngine(Context context, AppSettingsHolder settings) {
        File dir = FileUtils.getDataDir(context);
        this.listFile = new File(dir, "subscriptions.json");
        this.customFile = new File(dir, "custom_filters.txt");
        this.settings = settings;
    }

    public String getCustomFilterPath() {
        return customFile.getPath();
    }

    /** Acceptable ads allowed or not; no list of them is known, so it lifts no filter. */
    public void setOptionEnabled(boolean enabled) {
    }

    /** Whether no subscription list was saved yet. */
    public boolean isEmpty() {
        return !listFile.isFile();
    }

    /** The saved subscriptions; none when there are none or the file can't be read. */
    public synchronized List<Subscription> load() {
        List<Subscription> list = new ArrayList<>();
        String text = FileUtils.readText(listFile);
        try {
            JSONArray array = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                Subscription subscription = new Subscription();
                subscription.setUrl(entry.getString("url"));
                subscription.setTitle(entry.optString("title", null));
                subscription.setFilePath(entry.getString("file"));
                subscription.setEnabled(entry.optBoolean("enabled", true));
                subscription.setVersion(entry.optString("version", null));
                subscription.setExpires(entry.optLong("expires"));
                subscription.setLastUpdate(entry.optLong("updated"));
                subscription.setFilterCount(entry.optInt("filters"));
                list.add(subscription);
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        return list;
    }

    /** Saves the subscriptions and takes the filters of the enabled ones into use. */
    public synchronized void saveSubscriptions(List<Subscription> subscriptions) {
        JSONArray array = new JSONArray();
        try {
            for (Subscription subscription : subscriptions) {
                array.put(new JSONObject().put("url", subscription.getUrl())
                        .put("title", subscription.getTitle())
                        .put("file", subscription.getFilePath())
                        .put("enabled", subscription.isEnabled())
                        .put("version", subscription.getVersion())
                        .put("expires", subscription.getExpires())
                        .put("updated", subscription.getLastUpdate())
                        .put("filters", subscription.getFilterCount()));
            }
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }
        FileUtils.writeText(listFile, array.toString());
        reload();
    }

    /**
     * Counts the filters in use: those of the custom file, read again, and the count each enabled
     * subscription took when its list was last downloaded.
     */
    public synchronized void reload() {
        String custom = FileUtils.readText(customFile);
        int count = custom == null ? 0 : FilterLoader.countFilters(custom);
        for (Subscription subscription : load()) {
            if (subscription.isEnabled()) {
                count += subscription.getFilterCount();
            }
        }
        settings.setFilterCount(count);
    }
}
