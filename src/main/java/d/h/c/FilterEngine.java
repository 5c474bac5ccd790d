/*
 * Keeps ad-block filters in memory as four lists that reload rebuilds. The sources are the custom
 * filter file, each enabled subscription's file and, when allowed, the acceptable-ads exception
 * file. Subscriptions persist as a JSON array: load reads it, and saveSubscriptions writes it and
 * then calls reload. isBlocked matches a request URL against the block rules and then their
 * exceptions, and getHidingSelectors picks element rules for a host. Until reload runs once, every
 * list is empty, so nothing is blocked or hidden.
 */
package d.h.c;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.core.data.settings.AppSettingsHolder;
import app.url.UrlTools;
import common.log.Logger;
import d.h.c.c.Subscription;
import d.h.c.d.FilterLoader;
import i.a.x.h0.FileUtils;

/**
 * The ad-block engine: the filter subscriptions (kept in subscriptions.json in the data folder),
 * the file of the user's own filters, and the filters in use, those of that file and of the
 * enabled subscriptions' lists, whose number it keeps in the settings, and with acceptable ads
 * allowed the exceptions of their list. It answers whether a request is blocked and which elements
 * a page hides.
 */
public class FilterEngine {

    /** The settings key of the list page's update interval and of the last update's time. */
    private static final String UPDATE_TIME = "filter_subscriptions";

    /**
     * The JSON array of subscriptions; whether this file exists is what isEmpty reports.
     */
    private final File listFile;
    private final File customFile;
    /** The acceptable ads' exceptions, exceptionrules.txt of the lists' folder. */
    private final File acceptableFile;
    private final AppSettingsHolder settings;
    /**
     * Only reload fills these. It builds new lists and then swaps the references, so the
     * unsynchronized readers isBlocked and getHidingSelectors each see either the old or the new
     * complete list. Nothing changes a list after it is published.
     */
    private volatile List<Rule> blocking = new ArrayList<>();
    private volatile List<Rule> exceptions = new ArrayList<>();
    /**
     * Each entry holds the comma-separated site part before "##" (or "#@#" in unhiding) and the
     * value parseFilter returned for the line.
     */
    private volatile List<String[]> hiding = new ArrayList<>();
    private volatile List<String[]> unhiding = new ArrayList<>();

    public FilterEngine(Context context, AppSettingsHolder settings) {
        // The constructor only fixes file locations; nothing is read until reload.
        File dir = FileUtils.getDataDir(context);
        this.listFile = new File(dir, "subscriptions.json");
        this.customFile = new File(dir, "custom_filters.txt");
        this.acceptableFile = new File(dir, "exceptionrules.txt");
        this.settings = settings;
    }

    public String getCustomFilterPath() {
        return customFile.getPath();
    }

    /** Acceptable ads allowed or not: when allowed, their exception list is fetched again. */
    public void setOptionEnabled(boolean enabled) {
        // reload reads the allowed flag from settings, not from enabled, so the setting has to be
        // stored before this call. Turning it off drops the exceptions on that reload.
        if (enabled) {
            fetchAcceptableAds();
        }
        reload();
    }

    private void fetchAcceptableAds() {
        // The file name is appended directly to the base URL from settings. The download's boolean
        // result is ignored here.
        FilterLoader.download(settings.getFilterListUrl() + "exceptionrules.txt", acceptableFile.getPath());
    }

    /** Whether no subscription list was saved yet. */
    public boolean isEmpty() {
        return !listFile.isFile();
    }

    /** The saved subscriptions; none when there are none or the file can't be read. */
    public synchronized List<Subscription> load() {
        List<Subscription> list = new ArrayList<>();
        // A null result from readText becomes "[]", giving an empty list.
        String text = FileUtils.readText(listFile);
        try {
            JSONArray array = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                Subscription subscription = new Subscription();
                subscription.setUrl(entry.getString("url"));
                subscription.setTitle(entry.optString("title", null));
                subscription.setFilePath(entry.getString("file"));
                // Missing keys fall back: enabled to true, times and counts to 0, and title and
                // version to null.
                subscription.setEnabled(entry.optBoolean("enabled", true));
                subscription.setVersion(entry.optString("version", null));
                subscription.setExpires(entry.optLong("expires"));
                subscription.setLastUpdate(entry.optLong("updated"));
                subscription.setFilterCount(entry.optInt("filters"));
                list.add(subscription);
            }
        } catch (JSONException e) {
            // A malformed entry, or one missing "url" or "file", ends the loop. Subscriptions
            // parsed before it are still returned; later ones are lost.
            Logger.error(e);
        }
        return list;
    }

    /** Saves the subscriptions and takes the filters of the enabled ones into use. */
    public synchronized void saveSubscriptions(List<Subscription> subscriptions) {
        JSONArray array = new JSONArray();
        try {
            for (Subscription subscription : subscriptions) {
                // JSONObject.put with a null value stores nothing for that key, so a null title or
                // version comes back as null from load.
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
            // On a JSON error nothing is written, and the lists in use stay as they were.
            Logger.error(e);
            return;
        }
        FileUtils.writeText(listFile, array.toString());
        reload();
    }

    /**
     * Takes the filters of the custom file and of each enabled subscription's list into use,
     * read again, and keeps their number: block rules, their "@@" exceptions, the "##" element
     * rules and their "#@#" exceptions (the "!" comments, headers and lines that are no valid
     * filter aside). With acceptable ads allowed, the exceptions of their list count too.
     */
    public synchronized void reload() {
        // Builds fresh lists first and publishes them only at the end, so readers keep the old
        // filters while parsing runs.
        List<Rule> blocks = new ArrayList<>();
        List<Rule> allows = new ArrayList<>();
        List<String[]> hides = new ArrayList<>();
        List<String[]> unhides = new ArrayList<>();
        // count covers the custom file and the enabled subscriptions only; disabled ones are
        // skipped entirely.
        int count = read(FileUtils.readText(customFile), blocks, allows, hides, unhides);
        for (Subscription subscription : load()) {
            if (subscription.isEnabled()) {
                count += read(FileUtils.readText(new File(subscription.getFilePath())), blocks, allows, hides, unhides);
            }
        }
        if (settings.isAcceptableAdsAllowed()) {
            // Only the "@@" rules and "#@#" exceptions of this file are kept. Its block and hide
            // rules go into throwaway lists, and its lines are not added to the count.
            read(FileUtils.readText(acceptableFile), new ArrayList<>(), allows, new ArrayList<>(), unhides);
        }
        blocking = blocks;
        exceptions = allows;
        hiding = hides;
        unhiding = unhides;
        settings.setFilterCount(count);
    }

    private static int read(String text, List<Rule> blocks, List<Rule> allows, List<String[]> hides,
                            List<String[]> unhides) {
        int count = 0;
        // Null text reads as no lines. Trimming each line also strips the "\r" of CRLF line ends.
        for (String line : text == null ? new String[0] : text.split("\n")) {
            line = line.trim();
            Object filter = FilterLoader.parseFilter(line);
            if (filter == null) {
                continue;
            }
            // Every line parseFilter accepts is counted. This includes pop-up-only rules that are
            // then dropped, and non-pattern filters with neither "##" nor "#@#".
            count++;
            if (filter instanceof Pattern) {
                Rule rule = new Rule((Pattern) filter, line);
                // Pop-up-only rules are skipped because requests are not told apart by type. Lines
                // starting with "@@" become exceptions; all others block.
                if (!rule.popupOnly) {
                    (line.startsWith("@@") ? allows : blocks).add(rule);
                }
            } else if (line.contains("#@#")) {
                // Example: "a.com#@#.ad" stores the site part "a.com" with the filter value. The
                // site part is kept raw and is lowercased only when selectors are looked up.
                unhides.add(new String[]{line.substring(0, line.indexOf("#@#")), (String) filter});
            } else if (line.contains("##")) {
                hides.add(new String[]{line.substring(0, line.indexOf("##")), (String) filter});
            }
        }
        return count;
    }

    /**
     * Whether a block rule in use that applies to the request matches its URL and no exception
     * does; pageUrl is the page that makes the request.
     */
    public boolean isBlocked(String url, String pageUrl) {
        // Lowercases the page's host so that onSite can compare it with rule domains, which are
        // lowercased too.
        String host = UrlTools.instance.getHostname(pageUrl).toLowerCase(Locale.ROOT);
        // A request is third party when its root domain differs from the page's, ignoring case.
        // For example, a script from cdn.b.com on a page of a.com is third party.
        boolean thirdParty = !UrlTools.instance.getRootDomain(url)
                .equalsIgnoreCase(UrlTools.instance.getRootDomain(pageUrl));
        // Exceptions are checked only after a block rule matched, because && short-circuits.
        return matches(blocking, url, host, thirdParty) && !matches(exceptions, url, host, thirdParty);
    }

    private static boolean matches(List<Rule> rules, String url, String host, boolean thirdParty) {
        for (Rule rule : rules) {
            // party 0 applies to every request, 1 only when thirdParty is true, and -1 only when
            // it is false. find matches the pattern anywhere in the URL, and the first fitting
            // rule ends the scan.
            if ((rule.party == 0 || rule.party > 0 == thirdParty) && onSite(host, rule.domains)
                    && rule.pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a rule for these sites ("~" ones left out; none for every site) applies on host. */
    private static boolean onSite(String host, String[] domains) {
        boolean named = false;
        boolean included = false;
        boolean excluded = false;
        for (String domain : domains) {
            domain = domain.trim();
            boolean not = domain.startsWith("~");
            String site = not ? domain.substring(1) : domain;
            // A site matches the host itself or any subdomain of it: "a.com" matches "x.a.com" but
            // not "xa.com". Empty names, such as the [""] that splitting "" yields, are ignored,
            // so a "##selector" rule applies everywhere.
            boolean on = !site.isEmpty() && (host.equals(site) || host.endsWith("." + site));
            named |= !not && !site.isEmpty();
            included |= !not && on;
            excluded |= not && on;
        }
        // Example: with a.com,~b.a.com, host c.a.com gives true, while x.b.a.com is both included
        // and excluded and gives false. With only "~" names, the rule applies everywhere except
        // those sites.
        return !excluded && (included || !named);
    }

    /**
     * The selectors of the element rules in use for a page's host: "##selector" everywhere,
     * "a.com,b.com##selector" on those sites and their subdomains, "~a.com" everywhere but there;
     * a "#@#" exception for the same selector that applies on the host keeps it shown.
     */
    public List<String> getHidingSelectors(String host) {
        List<String> selectors = new ArrayList<>();
        // A null host throws NullPointerException here.
        host = host.toLowerCase(Locale.ROOT);
        for (String[] rule : hiding) {
            if (onSite(host, rule[0].toLowerCase(Locale.ROOT).split(","))) {
                selectors.add(rule[1]);
            }
        }
        for (String[] rule : unhiding) {
            if (onSite(host, rule[0].toLowerCase(Locale.ROOT).split(","))) {
                // remove takes out one occurrence of the selector for each exception that applies.
                // A selector added by two hide rules needs two exceptions before it is gone.
                selectors.remove(rule[1]);
            }
        }
        return selectors;
    }

    /** Adds a filter line to the custom file and takes it into use. */
    public synchronized void addCustomFilter(String line) {
        String text = FileUtils.readText(customFile);
        text = text == null ? "" : text;
        // Adds a newline first when the file does not already end with one. For example, a file
        // holding "a" becomes "a\nb\n" when "b" is added.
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
        // Returns early when automatic updates are off, when the interval is 0 or negative, or
        // when fewer than interval milliseconds have passed since the filter update time in
        // settings.
        if (!settings.getSettings().isAutoUpdate() || interval <= 0
                || now - settings.getFilterUpdateTime() < interval) {
            return;
        }
        // The current time is stored under UPDATE_TIME before any download starts, so it is kept
        // even when downloads fail.
        settings.setTime(UPDATE_TIME, now);
        List<Subscription> subscriptions = load();
        for (Subscription subscription : subscriptions) {
            if (subscription.isEnabled()
                    && FilterLoader.download(subscription.getUrl(), subscription.getFilePath())) {
                FilterLoader.update(subscription);
            }
        }
        if (settings.isAcceptableAdsAllowed()) {
            fetchAcceptableAds();
        }
        // Writes the list back and reloads, so the downloaded files come into use.
        saveSubscriptions(subscriptions);
    }

    /**
     * A request rule: its pattern and the options that limit where it applies, "$domain=a|~b"
     * (the page's sites), "$third-party" / "$~third-party" (party 1 / -1: only requests for
     * another site than the page's / for its own) and whether it is about pop-ups only. Resource
     * types are not told apart: a request does not say its type.
     */
    private static final class Rule {

        /**
         * An option in this list, with or without a leading "~", marks the rule as typed. A typed
         * rule that also has "popup" is still used for requests.
         */
        private static final List<String> TYPES = Arrays.asList("script", "image", "stylesheet",
                "object", "xmlhttprequest", "subdocument", "document", "font", "media", "websocket",
                "ping", "other", "webrtc", "all");

        final Pattern pattern;
        /**
         * The default empty array means the rule applies on every site.
         */
        String[] domains = new String[0];
        /**
         * 0 when no party option is given.
         */
        int party;
        boolean popupOnly;

        Rule(Pattern pattern, String line) {
            this.pattern = pattern;
            // Options are read from the rule without its "@@" marker, starting after the index
            // optionsIndex returns. Everything is lowercased, domain names included.
            String rule = line.startsWith("@@") ? line.substring(2) : line;
            int dollar = FilterLoader.optionsIndex(rule);
            String options = dollar < 0 ? "" : rule.substring(dollar + 1);
            boolean popup = false;
            boolean typed = false;
            for (String option : options.toLowerCase(Locale.ROOT).split(",")) {
                option = option.trim();
                if (option.startsWith("domain=")) {
                    // Sites are split on "|"; a later domain= option replaces an earlier one.
                    domains = option.substring(7).split("\\|");
                } else if (Arrays.asList("third-party", "3p", "~1p").contains(option)) {
                    party = 1;
                } else if (Arrays.asList("~third-party", "1p", "~3p").contains(option)) {
                    party = -1;
                }
                popup |= option.equals("popup");
                typed |= TYPES.contains(option.replaceFirst("^~", ""));
            }
            // Example: "$popup" alone makes popupOnly true, so read drops the rule, while
            // "$popup,script" is typed and kept. "$third-party,domain=a.com|~b.com" gives party 1
            // and the domains a.com and ~b.com.
            popupOnly = popup && !typed;
        }
    }
}
