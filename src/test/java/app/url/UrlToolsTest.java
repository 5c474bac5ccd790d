/*
 * Checks UrlTools' shared instance and UrlParser on fixed strings. The cases cover turning typed
 * text into an address, extracting host, root domain, query value and extension, deciding whether
 * text is parsable, and mapping raw GitHub file addresses to a jsDelivr address. Each assertion
 * pairs one input with its exact output, so the cases also serve as examples of the accepted
 * forms.
 */
package app.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlToolsTest {

    private final UrlTools tools = UrlTools.instance;

    @Test
    public void normalizeAddsTheSchemeTheHostNeeds() {
        assertEquals("http://example.com/a", tools.normalizeUrl("example.com/a", null));
        assertEquals("https://www.google.com", tools.normalizeUrl(" www.google.com ", null));
        assertEquals("https://example.org/x?y=1", tools.normalizeUrl("https://example.org/x?y=1", null));
    }

    @Test
    public void normalizeEncodesANonAsciiHostTypedWithoutScheme() {
        assertEquals("http://xn--fsqu00a.com/", tools.normalizeUrl("例子.com/", null));
    }

    @Test
    public void normalizeHandsTextThatIsNoUrlToTheResolver() {
        // Text that is no address comes back as is. The relative "c" resolves against the base as
        // a sibling of x, and null input gives an empty string.
        assertEquals("hello world", tools.normalizeUrl("hello world", null));
        assertEquals("https://a.com/b/c", tools.normalizeUrl("c", "https://a.com/b/x"));
        assertEquals("", tools.normalizeUrl(null, null));
    }

    @Test
    public void hostPartsOfAUrl() {
        assertEquals("a.b.com:8080", tools.getHost("http://a.b.com:8080/x"));
        assertEquals("a.b.com", tools.getHostname("http://a.b.com:8080/x"));
        assertEquals("", tools.getHost("no scheme here"));
        // getRootDomain keeps the last two labels, but keeps three under github.io, and returns an
        // IP address whole.
        assertEquals("b.com", tools.getRootDomain("https://a.b.com/x"));
        assertEquals("me.github.io", tools.getRootDomain("https://me.github.io"));
        assertEquals("me.github.io", tools.getRootDomain("https://a.x.me.github.io"));
        assertEquals("127.0.0.1", tools.getRootDomain("http://127.0.0.1/"));
    }

    @Test
    public void queryValueOnlyAfterQuestionMarkOrAmpersand() {
        // The key matches only right after '?' or '&', so "a=" skips "ba=1" and yields 2. With
        // true the value is percent-decoded and stops before the fragment.
        assertEquals("2", tools.getQueryParam("http://a.com/?ba=1&a=2", "a=", false));
        assertEquals("x y", tools.getQueryParam("http://a.com/?q=x%20y#f", "q=", true));
        assertNull(tools.getQueryParam("http://a.com/?b=1", "a=", false));
    }

    @Test
    public void validityOfTypedText() {
        assertTrue(tools.isParsable("example.com"));
        assertTrue(tools.isParsable("http://localhost:8080/x"));
        assertTrue(tools.isParsable("192.168.1.1"));
        assertTrue(tools.isParsable("javascript:alert(1)"));
        assertFalse(tools.isParsable("hello world"));
        assertFalse(tools.isParsable("example.notatld"));
        assertFalse(tools.isParsable("a..com"));
        assertFalse(tools.isParsable(""));
    }

    @Test
    public void fragmentStartsAtTheFirstHash() {
        // The fragment starts at the first '#', so the later '/' and '#' belong to it and the host
        // ends before it.
        UrlParser parser = UrlParser.companion.create("http://a.com#x/y#z");
        assertTrue(parser.isValid());
        assertEquals("a.com", parser.getHost());
        assertEquals("x/y#z", parser.getFragment());
    }

    @Test
    public void textStartingWithAFragmentOrQueryHasAnEmptyPath() {
        // Text that starts with '#' or '?' has an empty last path component; the second case reads
        // it from the parser's toString.
        assertEquals("", UrlParser.companion.create("#top").getLastPathComponent());
        assertTrue(UrlParser.companion.create("?q=1").toString().contains("lastPathComponent=, query=q=1"));
    }

    @Test
    public void extensionAndMirror() {
        // The extension is lowercased and the query ignored, and an address with no file name
        // gives null. Only raw.githubusercontent.com addresses are mapped, with the branch placed
        // after '@'.
        assertEquals("txt", tools.getFileExtension("http://a.com/f.TXT?x=1"));
        assertNull(tools.getFileExtension("http://a.com/"));
        assertEquals("https://fastly.jsdelivr.net/gh/u/r@main/f.js",
            tools.toJsDelivr("https://raw.githubusercontent.com/u/r/main/f.js"));
        assertNull(tools.toJsDelivr("https://example.com/f.js"));
    }
}
