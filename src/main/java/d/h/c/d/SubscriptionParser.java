/*
 * Builds Subscription objects from the offered-lists text, and reads the header of a downloaded
 * list for FilterLoader.update. parse names each list file after the hash of its address, so one
 * address in any letter case always maps to the same file in dataDir. readHeader stops at the
 * first line that is neither a comment nor the opening bracket line. parseExpires turns the
 * header's Expires value into milliseconds.
 */
package d.h.c.d;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import d.h.c.c.Subscription;

/**
 * Reads subscription texts: the offered subscriptions (a list's address and its title on each
 * line, "!" lines are comments) and the header of a filter list: an optional "[...]" first line
 * and the "! Key: value" comment lines above its first filter.
 */
public final class SubscriptionParser {

    private static final Pattern EXPIRES = Pattern.compile("(\\d{1,6})\\s*(day|hour)");

    private SubscriptionParser() {
    }

    /** The subscriptions a text offers; each one's list is kept in dataDir under a name of its address. */
    public static List<Subscription> parse(File dataDir, String defaults) {
        List<Subscription> list = new ArrayList<>();
        for (String line : defaults.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!")) {
                continue;
            }
            int space = line.indexOf(' ');
            Subscription subscription = new Subscription();
            subscription.setUrl(space < 0 ? line : line.substring(0, space));
            subscription.setTitle(space < 0 ? null : line.substring(space + 1).trim());
            // A negative hash gives eight hex digits, for example -1 gives "ffffffff.txt".
            String name = Integer.toHexString(subscription.hashCode()) + ".txt";
            subscription.setFilePath(new File(dataDir, name).getPath());
            list.add(subscription);
        }
        return list;
    }

    /** The header values of a filter list, by their key in lower case. */
    public static Map<String, String> readHeader(String text) {
        Map<String, String> header = new HashMap<>();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Only the very first line may be the "[...]" line; a bracket line later ends the
            // header like any other non-comment line.
            if (i == 0 && line.startsWith("[")) {
                continue;
            }
            if (!line.startsWith("!")) {
                break;
            }
            int colon = line.indexOf(':');
            // The check colon > 1 needs a key character after '!'; "! Title: My list" stores
            // "title" with "My list", and a repeated key keeps its last value.
            if (colon > 1) {
                header.put(line.substring(1, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        return header;
    }

    /** An "Expires" value such as "4 days (update frequency)" or "12 hours" in ms; 0 when unreadable. */
    public static long parseExpires(String value) {
        // The first number followed by "day" or "hour" counts, so "4 days" gives 4 * 24 = 96
        // hours, which is 345,600,000 ms.
        Matcher matcher = EXPIRES.matcher(value == null ? "" : value.toLowerCase(Locale.ROOT));
        if (!matcher.find()) {
            return 0;
        }
        long hours = Long.parseLong(matcher.group(1)) * (matcher.group(2).equals("day") ? 24 : 1);
        return hours * 60 * 60 * 1000;
    }
}
