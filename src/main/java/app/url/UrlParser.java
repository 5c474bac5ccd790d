/*
 * Splits a URL string into scheme, user info, host, port, path, query and fragment, kept as
 * {start, end} offset pairs into the trimmed url, and judges whether it is an acceptable URL. The
 * constructor runs parse, which fills the range fields and then stores the verdict of
 * checkValidity in valid. After the scheme, parse takes parts off from the right: fragment at '#',
 * query at '?', path at the first '/', port after the last ':', user info before '@', and what
 * remains is the host. The getters turn ranges back into text through extractRange, lowercasing
 * scheme and host.
 */
package app.url;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class UrlParser {
    public static final Companion companion = new Companion();
    /**
     * Trimmed input, or null. Every range indexes into this string.
     */
    public final String url;
    public boolean valid;

    // Each range holds {start, end} offsets into url, or null when the part is absent.
    public int[] fragmentRange;

    public int[] hostRange;

    public int[] pathRange;

    public int[] portRange;

    public int[] queryRange;

    public int[] schemeRange;

    public int[] userInfoRange;

    /**
     * Parsing happens here, so a new object already has its ranges and valid set. A null or
     * all-whitespace argument leaves every range null and valid false.
     */
    public UrlParser(String str) {
        this.url = str != null ? StringsKt.trim((CharSequence) str).toString() : null;
        parse();
    }

    public final boolean checkValidity() {
        CharSequence charSequence = this.url;
        if (charSequence != null && charSequence.length() != 0) {
            UrlCharValidator urlCharValidator = UrlCharValidator.INSTANCE;
            String str = this.url;
            int invalidIndex = urlCharValidator.firstInvalidIndex(str, 0);
            String scheme = getScheme();
            if (scheme != null) {
                if (Intrinsics.areEqual("http", scheme) || Intrinsics.areEqual("https", scheme) || Intrinsics.areEqual("ftp", scheme)) {
                    int[] host = this.hostRange;
                    if (host != null) {
                        if (invalidIndex > host[0] || invalidIndex < 0) {
                            return containsOnlyAllowedChars(getHost());
                        }
                        return false;
                    }
                } else {
                    int[] path = this.pathRange;
                    // The path has to follow the scheme's ':' directly.
                    if (path == null || path[0] != this.schemeRange[1] + 1) {
                        return invalidIndex < 0;
                    }
                    if (Intrinsics.areEqual("javascript", scheme) || Intrinsics.areEqual("data", scheme)) {
                        return true;
                    }
                    if (Intrinsics.areEqual("about", scheme)) {
                        int[] startRange = this.pathRange;
                        int pathStart = startRange[0];
                        int[] endRange = this.pathRange;
                        // "about:" has an empty path and passes. A non-empty path must pass the
                        // validator test with '-' allowed; if it fails, "about" is not in the list
                        // below, so the result is false.
                        if (pathStart == endRange[1] || urlCharValidator.containsOnly(getPath(), 3, '-')) {
                            return true;
                        }
                    }
                    if (Intrinsics.areEqual("view-source", scheme) || Intrinsics.areEqual("magnet", scheme) || Intrinsics.areEqual("sms", scheme) || Intrinsics.areEqual("tel", scheme) || Intrinsics.areEqual("mailto", scheme) || Intrinsics.areEqual("geo", scheme) || Intrinsics.areEqual("tg", scheme)) {
                        return true;
                    }
                    return false;
                }
            } else {
                int[] path = this.pathRange;
                if (path == null) {
                    return false;
                }
                // Without a scheme, a bad character fails the URL only when it lies after offset 0
                // and before the path start.
                if (invalidIndex <= 0 || invalidIndex >= path[0]) {
                    return isValidHost(getHost());
                }
                return false;
            }
        }
        return false;
    }

    public final String extractRange(int[] range) {
        // Null or reversed ranges give null. Equal offsets give an empty string, as with the empty
        // path {length, length} that parse sets when there is no '/'.
        if (range == null || range.length < 2 || range[1] < range[0]) {
            return null;
        }
        return this.url.substring(range[0], range[1]);
    }

    public final int[] getHostRange() {
        return this.hostRange;
    }

    /**
     * Example: for the path "/a/b/" at {26, 31}, the trailing '/' is dropped, so end is 30. The
     * last '/' before offset 30 is at 28, which gives {29, 30}, read as "b". Taking the max with
     * the path start keeps the range inside the path when the search lands before it or returns
     * -1.
     */
    public final int[] getLastPathRange() {
        int[] path = this.pathRange;
        if (path == null) {
            return null;
        }
        int i = path[1];
        String str = this.url;
        // A trailing '/' is not part of the last path component.
        // An empty path at offset 0 ("#top", "?q=1") has no character before it.
        int end = i > 0 && str.charAt(i - 1) == '/' ? i - 1 : i;
        int[] path2 = this.pathRange;
        return makeRange(Math.max(path2[0], 1 + StringsKt.lastIndexOf(this.url, '/', end - 1, false)), end);
    }

    /**
     * A negative start is refused, which turns the -1 from a failed indexOf into null.
     */
    public final int[] makeRange(int start, int end) {
        if (start < 0 || end < start) {
            return null;
        }
        return new int[]{start, end};
    }

    /**
     * Used for the scheme. The text from start up to the first ':' must start with an ASCII letter and
     * pass the validator's character test, with '+', '.' and '-' allowed.
     */
    public final int[] parseScheme(int start, int end) {
        // A ':' at offset 0 makes end equal start, so ":x" gets no scheme.
        if (end <= start || start < 0) {
            return null;
        }
        UrlCharValidator urlCharValidator = UrlCharValidator.INSTANCE;
        String str = this.url;
        if (!UrlCharValidator.isAsciiLetter$default(urlCharValidator, str.charAt(start), 3, null, 4, (Object) null)) {
            return null;
        }
        String substring = this.url.substring(start, end);
        if (!urlCharValidator.containsOnly(substring, 7, '+', '.', '-')) {
            return null;
        }
        if (end - start == 7) {
            String candidate = this.url.substring(start, end);
            String lowerCase = candidate.toLowerCase(Locale.ROOT);
            if (Intrinsics.areEqual("localhost", lowerCase)) {
                return null;
            }
        }
        // Text that is a valid URL on its own is not taken as a scheme.
        if (StringsKt.indexOf(this.url, '.', start, false) < end) {
            String nested = this.url.substring(start, end);
            // The nested text stops before the first ':', so the nested parser finds no scheme and
            // the recursion ends after one level.
            if (new UrlParser(nested).valid) {
                return null;
            }
        }
        return new int[]{start, end};
    }

    public final void parse() {
        CharSequence charSequence = this.url;
        if (charSequence == null || charSequence.length() == 0) {
            this.schemeRange = null;
            this.userInfoRange = null;
            this.hostRange = null;
            this.portRange = null;
            this.pathRange = null;
            this.queryRange = null;
            this.fragmentRange = null;
            this.valid = false;
            return;
        }
        int length = this.url.length();
        // indexOf returns -1 when there is no ':', and parseScheme rejects that, leaving no scheme.
        this.schemeRange = parseScheme(0, StringsKt.indexOf(this.url, ':', 0, false));
        int start = 0;
        if (this.schemeRange != null) {
            int afterColon = this.schemeRange[1] + 1;
            int secondSlash = afterColon + 1;
            // Without "//" after the scheme, the rest is all path.
            if (secondSlash >= length || this.url.charAt(afterColon) != '/' || this.url.charAt(secondSlash) != '/') {
                this.pathRange = makeRange(afterColon, length);
                this.valid = checkValidity();
                return;
            }
            start = afterColon + 2;
        }
        if (start >= length) {
            this.valid = checkValidity();
            return;
        }
        // The first '#' opens the fragment. Its start is then moved past the '#', and length stops
        // at it.
        this.fragmentRange = makeRange(StringsKt.indexOf(this.url, '#', start, false), length);
        if (this.fragmentRange != null) {
            int[] fragment = this.fragmentRange;
            length = fragment[0];
            fragment[0] = length + 1;
        }
        // The search still begins at start, so a '?' that comes only after the '#' ("a#b?c")
        // yields an end below its start, and makeRange drops it. A '/' that comes only after the
        // '?' is dropped in the same way.
        this.queryRange = makeRange(StringsKt.indexOf(this.url, '?', start, false), length);
        if (this.queryRange != null) {
            int[] query = this.queryRange;
            length = query[0];
            query[0] = length + 1;
        }
        this.pathRange = makeRange(StringsKt.indexOf(this.url, '/', start, false), length);
        int[] path = this.pathRange;
        if (path != null) {
            length = path[0];
        } else {
            // With no '/', the path is empty and sits where the host ends: "host.com?x" gets the
            // path {8, 8}.
            this.pathRange = new int[]{length, length};
        }
        // Searches backwards from the end of the remaining text for the last ':'. It counts only
        // past offset 0, and only when the text after it is empty or passes the validator test.
        // "host:" gives an empty port and a host that ends before the ':'.
        int colon = StringsKt.lastIndexOf(this.url, ':', length, false);
        if (colon > 0 && colon < length) {
            int portStart = colon + 1;
            if (portStart == length || UrlCharValidator.matchesCharClass$default(UrlCharValidator.INSTANCE, this.url.substring(portStart, length), 4, (Character) null, 4, (Object) null)) {
                this.portRange = makeRange(portStart, length);
                if (this.portRange != null) {
                    length = this.portRange[0] - 1;
                }
            }
        }
        // The '@' must lie within the text left before the port or path. An '@' at offset 0 is
        // ignored.
        int at = StringsKt.indexOf(this.url, '@', start, false);
        if (at > 0 && at <= length) {
            this.userInfoRange = makeRange(start, at);
            if (this.userInfoRange != null) {
                start = this.userInfoRange[1] + 1;
            }
        }
        this.hostRange = makeRange(start, length);
        this.valid = checkValidity();
    }

    public final boolean containsOnlyAllowedChars(String str) {
        // True when none of the listed characters occur. Letters, digits, '.', '-', ':', '[' and
        // ']' are not listed and so pass.
        return !UrlCharValidator.INSTANCE.containsAnyOf(str, '!', '#', '$', '&', '\"', '\'', '(', ')', '*', '+', ',', '/', ';', '<', '=', '>', '?', '@', '\\', '^', '_', '`', '{', '|', '}', '~');
    }

    public final String getFragment() {
        return extractRange(this.fragmentRange);
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale.
     */
    public final String getHost() {
        String extractRange = extractRange(this.hostRange);
        if (extractRange == null) {
            return null;
        }
        return extractRange.toLowerCase(Locale.ROOT);
    }

    public final String getLastPathComponent() {
        return extractRange(getLastPathRange());
    }

    public final String getPath() {
        return extractRange(this.pathRange);
    }

    public final String getPort() {
        return extractRange(this.portRange);
    }

    public final String getQuery() {
        return extractRange(this.queryRange);
    }

    public final String getScheme() {
        String extractRange;
        if (!hasScheme() || (extractRange = extractRange(this.schemeRange)) == null) {
            return null;
        }
        return extractRange.toLowerCase(Locale.ROOT);
    }

    public final String getUserInfo() {
        return extractRange(this.userInfoRange);
    }

    public final boolean hasScheme() {
        return this.schemeRange != null;
    }

    public final boolean isIpv4(String str) {
        if (str == null || str.length() < 7) {
            return false;
        }
        int length = str.length();
        int groupCount = 1;
        int groupValue = 0;
        for (int index = 0; index < length; index++) {
            char charAt = str.charAt(index);
            if (Intrinsics.compare((int) charAt, 48) < 0 || Intrinsics.compare((int) charAt, 57) > 0) {
                if (charAt != '.') {
                    return false;
                }
                groupCount++;
                if (groupCount > 4) {
                    return false;
                }
                groupValue = 0;
            } else {
                groupValue = (groupValue * 10) + (charAt - '0');
                if (groupValue > 255) {
                    return false;
                }
            }
        }
        if (groupCount == 4) {
            return true;
        }
        return false;
    }

    public final boolean isValid() {
        return this.valid;
    }

    /**
     * "localhost" passes at once. A bracketed host of more than three characters is judged by its
     * inner text, with ':' allowed. Any other host may not start or end with '.' or contain ".."
     * or excluded punctuation. It passes when the path is exactly "/". Otherwise it needs a dot
     * and a last label that either leads to the IPv4 check or is accepted by ReservedNameChecker.
     */
    public final boolean isValidHost(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        if (Intrinsics.areEqual("localhost", str) || (this.schemeRange != null && UrlCharValidator.matchesCharClass$default(UrlCharValidator.INSTANCE, str, 6, (Character) null, 4, (Object) null))) {
            return true;
        }
        if (str.charAt(0) != '[' || str.charAt(str.length() - 1) != ']') {
            int lastDot = StringsKt.lastIndexOf(str, '.', StringsKt.getLastIndex(str), false);
            if (lastDot == str.length() - 1 || str.charAt(0) == '.' || (lastDot > 0 && StringsKt.contains(str, "..", false))) {
                return false;
            }
            if (!containsOnlyAllowedChars(str)) {
                return false;
            }
            // "intranet/" passes here with no dot at all. "intranet" alone has the path "" and
            // fails at the next test.
            if (Intrinsics.areEqual("/", getPath())) {
                return true;
            }
            if (lastDot < 0) {
                return false;
            }
            String substring = str.substring(lastDot + 1);
            if (UrlCharValidator.matchesCharClass$default(UrlCharValidator.INSTANCE, substring, 4, (Character) null, 4, (Object) null)) {
                return isIpv4(str);
            }
            return ReservedNameChecker.instance.isReserved(substring);
        } else if (str.length() <= 3) {
            return false;
        } else {
            // Bracketed IPv6 literal.
            String inner = str.substring(1, str.length() - 1);
            return UrlCharValidator.INSTANCE.containsOnly(inner, 8, ':');
        }
    }

    @Override
    public String toString() {
        // Uses the getters, so parts appear lowercased or null just as callers see them.
        StringBuilder sb = new StringBuilder();
        sb.append("UrlParser{url='");
        sb.append(this.url);
        sb.append("', scheme=");
        sb.append(getScheme());
        sb.append(", userInfo=");
        sb.append(getUserInfo());
        sb.append(", host=");
        sb.append(getHost());
        sb.append(", port=");
        sb.append(getPort());
        sb.append(", path=");
        sb.append(getPath());
        sb.append(", lastPathComponent=");
        sb.append(getLastPathComponent());
        sb.append(", query=");
        sb.append(getQuery());
        sb.append(", fragment=");
        sb.append(getFragment());
        sb.append(", validUrl=");
        sb.append(this.valid);
        sb.append('}');
        return sb.toString();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Same as calling the constructor: parsing and validation run at once.
         */
        public final UrlParser create(String str) {
            return new UrlParser(str);
        }
    }
}
