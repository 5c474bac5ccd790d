/*
 * Writes and reads the comma-separated password file one line at a time. toCsvLine turns a
 * FileItem into a row. parseHeader checks the first line and gives the column count, and parseLine
 * turns each later row into a FileItem using that count. Both reading methods rely on split, which
 * handles quoted fields, while quote is its writing counterpart. Each method takes a single line,
 * never a whole file.
 */
package app.files.browse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.files.data.model.FileItem;
import app.url.UrlTools;

/**
 * The password file that browsers exchange: a header "name,url,username,password,note", then one
 * row per password. A field holding a comma, a quote or a line break is quoted, with quotes
 * doubled.
 */
final class CsvUtils {

    /**
     * Only these four leading columns are required, so a file without a notes column is still
     * accepted; a fifth column is read only when the header has one.
     */
    private static final String[] HEADER = {"name", "url", "username", "password"};

    private CsvUtils() {
    }

    /** The row of the item, without the line end; null for an item without a site. */
    static String toCsvLine(FileItem item) {
        String site = item.getDomain();
        if (site == null || site.isEmpty()) {
            return null;
        }
        return quote(site) + "," + quote("https://" + site + "/") + "," + quote(item.getUser())
                + "," + quote(item.getPassword()) + "," + quote(item.getNotes());
    }

    /**
     * The number of columns of a file with this header line, or 0 when it is no password file
     * (or empty: null).
     */
    static int parseHeader(String headerLine) {
        if (headerLine == null) {
            return 0;
        }
        List<String> columns = split(headerLine);
        if (columns.size() < HEADER.length) {
            return 0;
        }
        for (int i = 0; i < HEADER.length; i++) {
            // Names are compared trimmed and lower-cased, so the header "Name,
            // URL,username,password,note" passes and returns 5, while one starting "url,name"
            // returns 0.
            if (!HEADER[i].equals(columns.get(i).trim().toLowerCase(Locale.ROOT))) {
                return 0;
            }
        }
        return columns.size();
    }

    /** The password of one row, or null when the row has no site or no password. */
    static FileItem parseLine(String row, int columnCount) {
        List<String> fields = split(row);
        if (fields.size() < HEADER.length) {
            return null;
        }
        String url = fields.get(1).trim();
        // A full URL is cut down to its host, and a value without "://" is taken as the site
        // already. When that is empty the name column is used instead, e.g. name "s" with an empty
        // url gives site s.
        String site = url.contains("://") ? UrlTools.instance.getHost(url) : url;
        if (site.isEmpty()) {
            site = fields.get(0).trim();
        }
        String password = fields.get(3);
        if (site.isEmpty() || password.isEmpty()) {
            return null;
        }
        FileItem item = new FileItem();
        item.setDomain(site);
        item.setUser(fields.get(2));
        item.setPassword(password);
        // Notes come only when the header declared more than four columns and this row really has
        // a fifth field; otherwise they are the empty string, not null.
        item.setNotes(columnCount > 4 && fields.size() > 4 ? fields.get(4) : "");
        return item;
    }

    private static String quote(String field) {
        if (field == null) {
            return "";
        }
        boolean plain = field.indexOf(',') < 0 && field.indexOf('"') < 0
                && field.indexOf('\n') < 0 && field.indexOf('\r') < 0;
        // Fields with no comma, quote or line break are written bare; others are wrapped in quotes
        // with inner quotes doubled, e.g. a"b,c becomes "a""b,c".
        return plain ? field : "\"" + field.replace("\"", "\"\"") + "\"";
    }

    private static List<String> split(String row) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // True between an opening and a closing quote, where commas count as field text, not
        // separators.
        boolean quoted = false;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote yields one quote and skips the second, and a lone
                // quote ends the quoting, so "a""b",c splits into a"b and c.
                if (c == '"' && i + 1 < row.length() && row.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field has no comma after it, so it is added here; an empty row thus gives one
        // empty field, which parseLine rejects.
        fields.add(field.toString());
        return fields;
    }
}
