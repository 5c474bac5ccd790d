package d.h.c;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.core.data.settings.AppSettingsHolder;
import common.log.Logger;
import d.h.c.c.Subscription;
import d.h.c.d.FilterLoader;
import i.a.x.h0.FileUtils;

/**
 * The ad-block engine: the filter subscriptions (kept in subscriptions.json in the data folder),
 * the file of the user's own filters, and the filters in use, those of that file and of the
 * enabled subscriptions' lists, whose number it keeps in the settings. It answers whether a
 * request is blocked and which elements a page hides.
 */
public class FilterEngine {

    /** The settings key of the list page's update interval and of the last update's time. */
    private static final String UPDATE_TIME = "filter_subscriptions";

    private final File listFile;
    private final File customFile;
    private final AppSettingsHolder settings;
    private volatile List<Pattern> blocking = new ArrayList<>();
    private volatile List<Pattern> exceptions = new ArrayList<>();
    private volatile List<String[]> hiding = new ArrayList<>();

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
     * Takes the filters of the custom file and of each enabled subscription's list into use,
     * read again, and keeps their number: block rules, their "@@" exceptions and the "##"
     * element rules (the "!" comments, headers and lines that are no valid filter aside).
     */
    public synchronized void reload() {
        List<Pattern> blocks = new ArrayList<>();
        List<Pattern> allows = new ArrayList<>();
        List<String[]> hides = new ArrayList<>();
        int count = read(FileUtils.readText(customFile), blocks, allows, hides);
        for (Subscription subscription : load()) {
            if (subscription.isEnabled()) {
                count += read(FileUtils.readText(new File(subscription.getFilePath())), blocks, allows, hides);
            }
        }
        blocking = blocks;
        exceptions = allows;
        hiding = hides;
        settings.setFilterCount(count);
    }

    private static int read(String text, List<Pattern> blocks, List<Pattern> allows, List<String[]> hides) {
        int count = 0;
        for (String line : text == null ? new String[0] : text.split("\n")) {
            line = line.trim();
            Object filter = FilterLoader.parseFilter(line);
            if (filter == null) {
                continue;
            }
            count++;
            if (filter instanceof Pattern) {
                (line.startsWith("@@") ? allows : blocks).add((Pattern) filter);
            } else if (line.contains("##") && !line.contains("#@#")) {
                hides.add(new String[]{line.substring(0, line.indexOf("##")), (String) filter});
            }
        }
        return count;
    }

    /** Whether a block rule in use matches the request's URL and no exception does. */
    public boolean isBlocked(String url) {
        return matches(blocking, url) && !matches(exceptions, url);
    }

    private static boolean matches(List<Pattern> patterns, String url) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selectors of the element rules in use for a page's host: "##selector" everywhere,
     * "a.com,b.com##selector" on those sites and their subdomains, "~a.com" everywhere but there.
     */
    public List<String> getHidingSelectors(String host) {
        List<String> selectors = new ArrayList<>();
        host = host.toLowerCase(Locale.ROOT);
        for (String[] rule : hiding) {
            boolean named = false;
            boolean included = false;
            boolean excluded = false;
            for (String domain : rule[0].toLowerCase(Locale.ROOT).split(",")) {
                domain = domain.trim();
                boolean not = domain.startsWith("~");
                String site = not ? domain.substring(1) : domain;
                boolean on = !site.isEmpty() && (host.equals(site) || host.endsWith("." + site));
                named |= !not && !site.isEmpty();
                included |= !not && on;
                excluded |= not && on;
            }
            if (!excluded && (included || !named)) {
                selectors.add(rule[1]);
            }
        }
        return selectors;
    }

    /** Adds a filter line to the custom file and takes it into use. */
    public synchronized void addCustomFilter(String line) {
        String text = FileUtils.readText(customFile);
        text = text == null ? "" : text;
        FileUtils.writeText(customFile, text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n")
                + line + "\n");
        reload();
    }

    /**
     * With automatic updates on (the ad-block page's row 5), downloads the enabled lists again
     * and saves them, as "Update all" of the list page does, when the update interval of that
     * page has passed since the last update. An interval of 0 ("never") updates nothing.
     */
    public void updateIfDue() {
        long interval = settings.getLong(UPDATE_TIME);
        long now = System.currentTimeMillis();
        if (!settings.getSettings().isAutoUpdate() || interval <= 0
                || now - settings.getFilterSource() < interval) {
            return;
        }
        settings.setTime(UPDATE_TIME, now);
        List<Subscription> subscriptions = load();
        for (Subscription subscription : subscriptions) {
            if (subscription.isEnabled()
                    && FilterLoader.download(subscription.getUrl(), subscription.getFilePath())) {
                FilterLoader.update(subscription);
            }
        }
        saveSubscriptions(subscriptions);
    }
}
