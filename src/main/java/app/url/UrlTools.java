/*
 * Works on URL strings by prefix tests and character scans, with no state beyond the shared
 * instance. It rewrites CDN, raw-file, repository-blob and package links to fastly.jsdelivr.net,
 * cuts the host, hostname or root domain out of the text after "://", finds a file extension or a
 * query value, and tests scheme prefixes without regard to case. getRootDomain builds on
 * getHostname and isIpAddress, and isHttpOrHttps on the two scheme tests. normalizeUrl combines
 * UrlParser, UrlResolver and PathEncoder to add a missing scheme and encode the host.
 */
package app.url;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class UrlTools {

    /**
     * Shared instance; the class holds no other fields, so calls do not affect each other.
     */
    final public static UrlTools instance = new UrlTools();

    /**
     * 不带判断，直接转换到 fastly.jsdelivr.net
     */
    @Nullable
    public String toJsDelivr(@Nullable String url) {

        if (url == null || url.length() == 0) {
            return null;
        }

        // A URL already on the target host gives null, not itself, so null means no rewrite.
        if (StringsKt.startsWith(url, "https://fastly.jsdelivr.net/", false)) {
            return null;
        }

        if (url.length() > 25 && StringsKt.startsWith(url, "https://cdn.jsdelivr.net/", false)) {
            String m = url.substring(25);
            Intrinsics.checkNotNullExpressionValue(m, "substring(...)");
            return "https://fastly.jsdelivr.net/".concat(m);
        }

        if (url.length() > 34 && StringsKt.startsWith(url, "https://raw.githubusercontent.com/", false)) {
            // https://raw.githubusercontent.com/$AUTHOR/$REPO/$BRANCH/
            int slashPos = StringsKt.indexOf(url, '/', 34, false);
            if (slashPos >= 0) {
                slashPos = StringsKt.indexOf(url, '/', slashPos + 1, false);
                if (slashPos > 0) {
                    String name = url.substring(34, slashPos);
                    Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                    String m = url.substring(slashPos + 1);
                    Intrinsics.checkNotNullExpressionValue(m, "substring(...)");
                    return "https://fastly.jsdelivr.net/gh/" + name + '@' + m;
                }
            }
            // Fewer than two slashes after the author means there is no branch to map, so no
            // rewrite.
            return null;
        }

        if (url.length() > 19 && StringsKt.startsWith(url, "https://github.com/", false)) {
            // https://github.com/$AUTHOR/$REPO/blob/$BRANCH/
            int blobPos = StringsKt.indexOf(url, "/blob/", 19, false);
            if (blobPos != -1 && blobPos < url.length() - 6) {
                String user = url.substring(19, blobPos);
                Intrinsics.checkNotNullExpressionValue(user, "substring(...)");
                String m = url.substring(blobPos + 6);
                Intrinsics.checkNotNullExpressionValue(m, "substring(...)");
                m = user + '@' + m;
                return "https://fastly.jsdelivr.net/gh/" + m;
            }
            // A repository link without "/blob/" is not rewritten.
            return null;
        }

        // 18 is the prefix length; the package path is moved under /npm/ unchanged.
        if (url.length() > 18 && StringsKt.startsWith(url, "https://unpkg.com/", false)) {
            String m = url.substring(18);
            Intrinsics.checkNotNullExpressionValue(m, "substring(...)");
            return "https://fastly.jsdelivr.net/npm/" + m;
        }

        return null;
    }

    /**
     * 获取一级域名
     * 如：127.0.0.1 未做拆分，原样返回
     */
    @NonNull
    public String getRootDomain(@Nullable String url) {

        // Input without "://" yields an empty hostname and therefore an empty result.
        String host = getHostname(url);
        if (host.length() == 0) {
            return "";
        }

        if (isIpAddress(host)) {
            return host; // 127.0.0.1 未做拆分，原样返回
        }

        // A host without dots, e.g. localhost, is returned whole.
        int tldIdx = StringsKt.lastIndexOf(host, '.', StringsKt.getLastIndex(host), false); // tld 顶级域名
        if (tldIdx < 0) {
            return host;
        }

        // With only one dot, e.g. example.com, the host already is the result.
        int sldIdx = StringsKt.lastIndexOf(host, '.', tldIdx - 1, false); // sld 二级域名
        if (sldIdx < 0) {
            return host;
        }

        String tld = host.substring(tldIdx + 1);
        Intrinsics.checkNotNullExpressionValue(tld, "substring(...)");
        tld = tld.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(tld, "toLowerCase(...)");

        String sld = host.substring(sldIdx + 1, tldIdx);
        Intrinsics.checkNotNullExpressionValue(sld, "substring(...)");
        sld = sld.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(sld, "toLowerCase(...)");



        // Walks back one more label, so a.b.github.io gives b.github.io; x.github.io has no dot
        // before that label and is returned whole.
        if (StringsKt.equals("io", tld, true) && StringsKt.equals("github", sld, true)) {
            // 特殊情况：${user}.github.io 取到三级域名
            sldIdx = StringsKt.lastIndexOf(host, '.', sldIdx - 1, false);
            if (sldIdx < 0) {
                return host;
            }
            return host.substring(sldIdx + 1);
        }

        String[] commonSecondDomains = {"com", "net", "org", "gov", "co", "edu"};
        for (String s : commonSecondDomains) {
            if (StringsKt.equals(s, tld, true)) {
                // 得到二级域名
                return host.substring(sldIdx + 1);
            }
        }

        // 其它情况按 .xxx.xx 做二级域名
        sldIdx = StringsKt.lastIndexOf(host, '.', sldIdx - 1, false);
        if (sldIdx >= 0) {
            host = host.substring(sldIdx + 1);
        }

        return host;
    }


    /**
     * 不带 \\. ，如果没有找到扩展名，返回 null
     * 如果找到，返回小写的扩展名
     * @param url 传入之前，需要正规化一下，判断有效性。只去截取
     */
    @Nullable
    public String getFileExtension(@Nullable String url) {
        int[] range = findExtensionRange(url);
        if (range != null && range.length == 2 && url != null) {
            String e = url.substring(range[0], range[1]);
            Intrinsics.checkNotNullExpressionValue(e, "substring(...)");
            return e == null ? null : e.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * @param url 带 \\.
     * @return [start, end)
     */
    @Nullable
    public int[] findExtensionRange(@Nullable String url) {

        if (url == null || url.length() == 0) {
            return null;
        }

        // Starting past the end means that with no '?' or '#' the range runs to the end of the
        // string.
        int queryPos = url.length(); //问号的位置
        int pos = -1;
        // Scan from the end. Each '#' or '?' moves queryPos left, so queryPos ends at the first of them. A dot
        // found after queryPos is replaced by a dot before it.
        for (int i = url.length() - 1; -1 < i; i--) {
            char ch = url.charAt(i);
            switch (ch) {
                case '#':
                case '?':
                    queryPos = i; // forward
                    break;
                case '.':
                    if (pos == -1 || pos > queryPos) {
                        pos = i + 1; // backward
                    }
                    break;
                // The first slash reached ends the final path segment; a dot counts only if it
                // lies in that segment before the query.
                case '/':
                    if (pos == -1 || pos > queryPos) {
                        return null; // interrupt
                    }
                    if (i >= 2 && url.charAt(i - 1) == '/' && url.charAt(i - 2) == ':') {
                        return null; // 协议名，如 https://
                    }
                    // A dot right before the query, as in a.?x, gives an empty range and so null.
                    return pos >= queryPos ? null : new int[]{pos, queryPos};
            }
        }

        // Reached only when the string has no slash at all, e.g. name.txt gives the range of txt.
        return pos == -1 || pos >= queryPos ? null : new int[]{pos, queryPos};
    }

    /**
     * 未返回 协议名
     */
    @NonNull
    public String getHost(@Nullable String url) {
        if (url == null) {
            return "";
        }
        int start = StringsKt.indexOf(url, "://", 0, false);
        if (start == -1) {
            return "";
        }

        int end = StringsKt.indexOf(url, '/', start + 3, false);

        String host = url.substring(start + 3, end == -1 ? url.length() : end);
        Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
        return host;
    }

    /**
     * 未返回 端口号，协议名
     */
    @NonNull
    public String getHostname(@Nullable String url) {

        if (url == null) {
            return "";
        }

        int start = StringsKt.indexOf(url, "://", 0, false);
        if (start == -1) {
            return "";
        }

        int end = StringsKt.indexOf(url, '/', start + 3, false);

        String host = url.substring(start + 3, end == -1 ? url.length() : end);
        Intrinsics.checkNotNullExpressionValue(host, "substring(...)");

        // Everything from the first colon on is dropped, e.g. a.com:8080 gives a.com.
        end = StringsKt.indexOf(host, ':', 0, false);
        if (end != -1) {
            host = host.substring(0, end);
            Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
        }

        return host;
    }

    /**
     * @param name 名称后须带 '=' ，没有其它检查
     * @return 没找到返回 null
     */
    @Nullable
    public String getQueryParam(@Nullable String url, @Nullable String name, boolean decode) {
        // Searches from the start of the URL, so any occurrence preceded by '?' or '&' can match.
        return findQueryValue(url, name, 0, decode);
    }

    /**
     * 值在 '&' 或 '#' 处结束
     * @param name 名称后须带 '=' ，没有其它检查
     * @return 带外空白；没找到返回 null
     */
    @Nullable
    public String findQueryValue(@Nullable String url, @Nullable String name, int queryStart,
                                 boolean decode) {

        if (url == null || url.length() == 0) {
            return null;
        }

        if (name == null || name.length() == 0) {
            return null;
        }

        // There must be room past queryStart for more than the name itself, so "a=" searched for
        // "a=" gives null.
        if (name.length() + queryStart >= url.length()) {
            return null;
        }

        int nameLen = name.length();
        // Finds the first match preceded by '?' or '&' and skips others by moving past them. E.g.
        // in ?xa=1&a=2 with name a= the hit at 2 follows 'x' and is skipped, the hit at 6 follows
        // '&', so queryStart becomes 8 and the value is 2.
        do {
            int pos = StringsKt.indexOf(url, name, queryStart, false);
            if (pos < 0) {
                return null;
            }
            if (pos > 0) {
                // 判断一下前面的字符
                char ch = url.charAt(pos - 1);
                if (ch == '?' || ch == '&') {
                    queryStart = pos + nameLen;
                    break;
                }
            }
            queryStart = pos + nameLen; // forward
        } while (queryStart >= 0);

        int pos1 = StringsKt.indexOf(url, '&', queryStart, false);
        int pos2 = StringsKt.indexOf(url, '#', queryStart, false);
        // The value ends at whichever of '&' or '#' comes first, or at the end of the URL when
        // neither follows.
        int end = pos2 > 0 && (pos2 < pos1 || pos1 < 0) ? pos2 : pos1;
        if (end < 0) {
            end = url.length();
        }

        // The raw cut is passed to Decoder only when decode is true; otherwise it is returned
        // exactly as found.
        return decode ? Decoder.instance.decode(url.substring(queryStart, end))
            : url.substring(queryStart, end);
    }

    /**
     * Needs text beyond the six prefix characters, so "about:" alone is false.
     */
    public boolean isAboutUrl(@Nullable String url) {
        return url != null &&
            url.length() > 6 &&
            StringsKt.equals(url.substring(0, 6), "about:", true);
    }

    public boolean isDataUrl(@Nullable String url) {
        // Only five characters are required, so "data:" alone already counts.
        return url != null &&
            url.length() > 4 &&
            StringsKt.equals(url.substring(0, 5), "data:", true);
    }

    public boolean isFileUrl(@Nullable String url) {
        return url != null &&
            url.length() > 6 &&
            StringsKt.equals(url.substring(0, 7), "file://", true);
    }

    public boolean isHttpUrl(@Nullable String url) {
        return url != null &&
            url.length() > 6 &&
            StringsKt.equals(url.substring(0, 7), "http://", true);
    }

    public boolean isHttpsUrl(@Nullable String url) {
        return url != null &&
            url.length() > 7 &&
            StringsKt.equals(url.substring(0, 8), "https://", true);
    }

    /**
     * 考虑了 IPv6 但不完全。
     */
    public boolean isIpAddress(@NonNull String host) {

        // IPv6
        if (StringsKt.startsWith(host, "[", false) || StringsKt.contains(host, ":", false)) {
            // A leading '[' or any colon is taken as IPv6 with no further checks.
            return true;
        }

        int n = 0;
        for (int i = 0, len = host.length(); i < len; i++) {

            char ch = host.charAt(i);

            if (ch == '.') {
                n++;
                continue;
            }

            if (Intrinsics.compare(ch, '0') < 0 || Intrinsics.compare(ch, '9') > 0) {
                return false;
            }
        }
        return n == 3;
    }

    /**
     * Eleven prefix characters are compared, and "javascript:" alone is enough.
     */
    public boolean isJavascriptUrl(@Nullable String url) {
        return url != null &&
            url.length() > 10 &&
            StringsKt.equals(url.substring(0, 11), "javascript:", true);
    }

    /**
     * 按小写后的哈希值比对已知列表，长度限 2 到 5
     */
    public boolean isKnownExtension(@Nullable String ext) {
        if (ext != null && ext.length() >= 2 && ext.length() <= 5) {
            // Matching is by hash value only, so any text whose hashName equals one of these
            // constants counts as known.
            switch (ReservedNameChecker.instance.hashName(ext.toLowerCase(Locale.ROOT))) {
                case 3847354:
                case 9568862:
                case 81264632:
                case 81930561:
                case 107123353:
                case 126179678:
                case 140994747:
                case 172819050:
                case 190100404:
                case 313906034:
                case 324664358:
                case 349563905:
                case 394057630:
                case 401942050:
                case 414455207:
                case 415430052:
                case 428139183:
                case 479113676:
                case 512218191:
                case 521295666:
                case 560628411:
                case 608526472:
                case 622106444:
                case 687482999:
                case 718140131:
                case 733429268:
                case 807282548:
                case 831243175:
                case 838714884:
                case 843086363:
                case 846958475:
                case 851561760:
                case 855761738:
                case 912646323:
                case 917017690:
                case 930611925:
                case 937672157:
                case 957034884:
                case 985168431:
                case 994678331:
                case 1000779705:
                case 1014739318:
                case 1103121146:
                case 1108586424:
                case 1123614135:
                case 1155674324:
                case 1161994020:
                case 1215239210:
                case 1234200878:
                case 1319876930:
                case 1321096783:
                case 1387028997:
                case 1413036331:
                case 1458270773:
                case 1558932844:
                case 1583569252:
                case 1625637477:
                case 1734170793:
                case 1739555145:
                case 1740189627:
                case 1768878331:
                case 1778226052:
                case 1792002250:
                case 1809528708:
                case 1810343100:
                case 1876522621:
                case 1944662444:
                case 1990761014:
                case 1999275047:
                case 2015764437:
                case 2022745637:
                case 2061805411:
                case 2072937858:
                case 2075848807:
                case 2093577775:
                    return true;
            }
        }
        return false;
    }

    public boolean isHttpOrHttps(@Nullable String url) {
        return url != null &&
            url.length() > 6 &&
            (isHttpUrl(url) || isHttpsUrl(url));
    }

    public boolean isParsable(@Nullable String url) {
        // Validity is decided entirely by UrlParser.
        return UrlParser.companion.create(url).isValid();
    }

    /**
     * Twelve characters are compared but more than twelve are required, so "view-source:" alone is
     * false.
     */
    public boolean isViewSourceUrl(@Nullable String url) {
        return url != null &&
            url.length() > 12 &&
            StringsKt.equals(url.substring(0, 12), "view-source:", true);
    }

    /**
     * 规约
     * null、空字符串或无效的 url 交给 UrlResolver 按 currentUrl 解析
     */
    @NonNull
    public String normalizeUrl(@Nullable String url, @Nullable String currentUrl) {

        UrlParser parser = UrlParser.companion.create(url);

        // Null, empty or unparsable input, such as a relative path, is resolved against currentUrl
        // instead.
        if (url == null || url.length() == 0 || !parser.isValid()) {
            return UrlResolver.instance.resolve(currentUrl, url);
        }

        url = StringsKt.trim((CharSequence) url).toString();
        StringBuilder sb = new StringBuilder();

        int [] domain = parser.getHostRange();

        if (!parser.hasScheme()) {
            // 无协议名

            String scheme = "http://";
            if (domain != null) {
                parser.getHost();
                String domainText = url.substring(domain[0], domain[1]);
                Intrinsics.checkNotNullExpressionValue(domainText, "substring(...)");
                // 这些站点默认使用 https
                String[] httpsSites = {"baidu.", "google.", "youtube.", "facebook.", "sina.", "163.", "bilibili.",
                        "douban.", "examplevendor.", "twitter.", "bing.", "duckduckgo.", "sogou."};
                for (String site : httpsSites) {
                    int idx = StringsKt.indexOf(domainText, site, 0, false);
                    // Index 0 or a preceding dot makes the name start a label, so a label that
                    // merely ends with a listed name does not match.
                    if (idx == 0 || (idx > 0 && domainText.charAt(idx - 1) == '.')) {
                        scheme = "https://";
                        break;
                    }
                }
            }
            sb.append(scheme);
        }

        // The text before the host range, such as a typed scheme, is copied unchanged.
        if (domain != null) {

            // 域名前
            String urlBefore = url.substring(0, domain[0]);
            Intrinsics.checkNotNullExpressionValue(urlBefore, "substring(...)");
            sb.append(urlBefore);

            // Only http and https hosts go through PathEncoder, judged by the scheme that sb now
            // starts with (the typed one or the added one). Other schemes keep the host text
            // unchanged.
            String host = isHttpOrHttps(sb.toString())
                ? PathEncoder.instance.encode(url.substring(domain[0], domain[1]))
                : url.substring(domain[0], domain[1]);
            Intrinsics.checkNotNullExpressionValue(host, "substring(...)");

            sb.append(host);

            // Path, query and fragment after the host are appended unchanged.
            if (domain[1] < url.length()) {
                // 域名后
                String urlAfter = url.substring(domain[1]);
                Intrinsics.checkNotNullExpressionValue(urlAfter, "substring(...)");
                sb.append(urlAfter);
            }
        } else {
            // With no host range, a javascript: prefix in any case is rewritten in lower case and
            // the rest is kept as typed.
            if (isJavascriptUrl(url)) {
                sb.append("javascript:");
                url = url.substring(11);
                Intrinsics.checkNotNullExpressionValue(url, "substring(...)");
            }
            sb.append(url);
        }

        return sb.toString();
    }
}
