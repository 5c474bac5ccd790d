/*
 * Turns filter-list lines into filters and keeps a subscription's local list and fields in step.
 * download fetches a list into a ".part" file and renames it over the target only when the body is
 * complete. update then reads that file, takes its header from SubscriptionParser and counts the
 * lines parseFilter accepts. parseLine gives a selector string for element-hiding lines, a Pattern
 * built by toRegex or from a /regex/ body for request rules, and null for lines it rejects.
 */
package d.h.c.d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import d.h.c.c.Subscription;
import i.a.x.h0.FileUtils;

/**
 * Fetches filter lists and reads filters of the Adblock-style syntax: request rules (with "@@"
 * for exceptions, "||" and "|" anchors, "^" separators, "*" wildcards, "/regex/" and "$option"
 * lists) and element-hiding rules ("domains##selector", exceptions "#@#").
 */
public final class FilterLoader {

    /**
     * A name outside this set makes the whole line invalid; names are compared lower-cased, after
     * a leading "~" is dropped.
     */
    private static final Set<String> OPTIONS = new HashSet<>(Arrays.asList("script", "image",
            "stylesheet", "object", "xmlhttprequest", "subdocument", "document", "elemhide",
            "generichide", "genericblock", "popup", "font", "media", "websocket", "ping", "other",
            "webrtc", "third-party", "match-case", "collapse", "domain", "sitekey", "csp",
            "rewrite", "important", "all", "1p", "3p"));

    private FilterLoader() {
    }

    /**
     * The filter a line holds: the selector of an element-hiding rule, or the Pattern that a
     * request rule matches URLs with. Null when the line is no valid filter: an empty rule or
     * selector, an unknown option, or a regex that does not compile.
     */
    public static Object parseLine(String line) {
        line = line.trim();
        // The text after the first marker found is the selector, so "example.com##.ad" gives ".ad"
        // and the domain part is not kept.
        for (String marker : new String[]{"#@#", "##", "#?#"}) {
            int index = line.indexOf(marker);
            if (index >= 0) {
                String selector = line.substring(index + marker.length()).trim();
                return selector.isEmpty() ? null : selector;
            }
        }
        String rule = line.startsWith("@@") ? line.substring(2) : line;
        int dollar = optionsIndex(rule);
        int flags = Pattern.CASE_INSENSITIVE;
        if (dollar >= 0) {
            // "$script,~third-party" passes, while "$foo" or a bare "$domain" without "=" returns
            // null; option values are not read any further.
            for (String option : rule.substring(dollar + 1).split(",")) {
                String[] parts = option.trim().replaceFirst("^~", "").split("=", 2);
                String name = parts[0].toLowerCase(Locale.ROOT);
                if (!OPTIONS.contains(name) || (name.equals("domain") && parts.length < 2)) {
                    return null;
                }
                if (name.equals("match-case")) {
                    flags = 0;
                }
            }
            // Options are cut off before the pattern is built, so "||a.com^$image" matches like
            // "||a.com^".
            rule = rule.substring(0, dollar);
        }
        boolean regex = rule.length() > 1 && rule.startsWith("/") && rule.endsWith("/");
        // A rule left empty by its options, such as "$popup", still compiles to an empty Pattern
        // that matches any URL; only an empty line gives null.
        if (rule.isEmpty() && dollar < 0) {
            return null;
        }
        try {
            return Pattern.compile(regex ? rule.substring(1, rule.length() - 1) : toRegex(rule), flags);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    /** Where a request rule's (without "@@") "$options" start: its '$', or -1; a whole /regex/ has none. */
    public static int optionsIndex(String rule) {
        // A rule wrapped in slashes is taken whole, so "/a$/" keeps '$' as the regex end;
        // otherwise the last '$' counts, so "a$b$script" splits before "script".
        boolean regex = rule.length() > 1 && rule.startsWith("/") && rule.endsWith("/");
        return regex ? -1 : rule.lastIndexOf('$');
    }

    /**
     * "||" becomes a scheme plus optional subdomains, a leading "|" anchors the start and a
     * trailing one the end, "*" becomes ".*", "^" becomes a separator or the end, and other
     * metacharacters are escaped. For example, "||ads.com^" gives
     * ^[a-z][a-z0-9+.-]*://([^/?#]*\.)?ads\.com(?:[^\w.%-]|$).
     */
    private static String toRegex(String rule) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int end = rule.length();
        if (rule.startsWith("||")) {
            regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
            start = 2;
        } else if (rule.startsWith("|")) {
            regex.append('^');
            start = 1;
        }
        // The check end > start keeps a lone "|" from counting as both anchors: it gives just "^",
        // and "||" alone gives the scheme prefix.
        boolean anchorEnd = end > start && rule.endsWith("|");
        for (int i = start; i < (anchorEnd ? end - 1 : end); i++) {
            char c = rule.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '^') {
                regex.append("(?:[^\\w.%-]|$)");
            } else {
                if ("\\.+?()[]{}$|".indexOf(c) >= 0) {
                    regex.append('\\');
                }
                regex.append(c);
            }
        }
        return anchorEnd ? regex.append('$').toString() : regex.toString();
    }

    /** How many valid filters a list's text holds; comment, header and empty lines aside. */
    public static int countFilters(String text) {
        int count = 0;
        for (String line : text.split("\n")) {
            if (parseFilter(line.trim()) != null) {
                count++;
            }
        }
        return count;
    }

    /** The filter of a trimmed line of a list (see parseLine); null for comments, headers, blanks. */
    public static Object parseFilter(String line) {
        // '!' marks a comment and '[' a header line, so countFilters counts neither.
        return line.isEmpty() || line.startsWith("!") || line.startsWith("[") ? null : parseLine(line);
    }

    /**
     * Downloads the list at url into filePath, which keeps its old list until the whole new one
     * has come. False when the list can't be had; it never throws.
     */
    public static boolean download(String url, String filePath) {
        // Writing beside the target leaves the old list at filePath whole if the download fails
        // midway.
        File part = new File(filePath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return part.renameTo(new File(filePath));
        } catch (IOException | RuntimeException e) {
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the downloaded list of the subscription into it: the title (kept when the list has
     * none), version and expiry of its header, how many filters it holds and the time of now.
     */
    public static void update(Subscription subscription) {
        String text = FileUtils.readText(new File(subscription.getFilePath()));
        // When readText gives null, the subscription keeps every field, lastUpdate included.
        if (text == null) {
            return;
        }
        Map<String, String> header = SubscriptionParser.readHeader(text);
        if (header.get("title") != null) {
            subscription.setTitle(header.get("title"));
        }
        // These are overwritten even when the header lacks them: version becomes null and expires
        // becomes 0.
        subscription.setVersion(header.get("version"));
        subscription.setExpires(SubscriptionParser.parseExpires(header.get("expires")));
        subscription.setFilterCount(countFilters(text));
        subscription.setLastUpdate(System.currentTimeMillis());
    }
}
