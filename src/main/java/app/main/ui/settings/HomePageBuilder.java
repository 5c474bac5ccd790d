package app.main.ui.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.browser.data.model.BookmarkItem;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import base.ui.kit.util.IoUtils;
import i.a.x.h0.FileUtils;
import mark.vib.R;

/**
 * The home page, about:home, built as one HTML document from the home page's options
 * (HomePageStore) and the appearance settings: the logo, the custom text, the entry and the
 * bookmarks as shortcuts, in the chosen colour and size. It is loaded under BASE_URL, where the
 * default logo is an asset; the entry's form sends what is typed to ENTRY_URL, which the browser
 * hands to its own input handling (see {@link #getEntryText}).
 */
public final class HomePageBuilder {

    /**
     * The one URL that show intercepts and that getEntryText requires the view to be showing.
     */
    public static final String URL = "about:home";
    /**
     * Relative and asset links on the built page resolve against this base, which is how the
     * default logo file is found.
     */
    public static final String BASE_URL = "file:///android_asset/";
    /**
     * The entry form submits with GET, so a search arrives as ENTRY_URL?q=….
     */
    public static final String ENTRY_URL = BASE_URL + "entry";
    /** The logo of type 0, as the logo page knows it. */
    private static final String DEFAULT_LOGO =
            "<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />";
    /** The theme colours, in the order of array0003. */
    private static final String[] COLOURS = {"#1e88e5", "#43a047", "#fb8c00"};
    /**
     * The page's style: 1 the text size, 2 the colour, 3 and 4 the logo image's width and height,
     * 5 its opacity, 6 its effects, 7 the shortcut icons' size.
     */
    private static final String STYLE = "body{margin:0;padding:12vh 16px 16px;text-align:center;"
            + "font:%1$dpx sans-serif;color:#222}a{color:inherit;text-decoration:none}"
            + ".logo{color:%2$s}.smaller{max-width:100%%}"
            + ".logo img{width:%3$s;height:%4$s;opacity:%5$.2f%6$s}.text{white-space:pre-wrap}"
            + "input{box-sizing:border-box;width:100%%;max-width:480px;padding:.6em;font:inherit;"
            + "border:2px solid %2$s;border-radius:8px}"
            + ".shortcuts{display:flex;flex-wrap:wrap;justify-content:center;margin-top:1em}"
            + ".shortcuts a{width:calc(%7$dpx + 24px);margin:8px 4px}"
            + ".icon{display:block;margin:0 auto;width:%7$dpx;line-height:%7$dpx;"
            + "border-radius:50%%;color:#fff;font-weight:bold;background:%2$s}"
            + ".title,.url{display:block;overflow:hidden;white-space:nowrap;text-overflow:ellipsis}"
            + ".url{font-size:.8em;color:#777}";

    private HomePageBuilder() {
    }

    /** Shows the home page in the web view when url is about:home; false for any other url. */
    public static boolean show(WebView view, String url) {
        // Any other URL is left to the WebView's normal loading.
        if (!URL.equals(url)) {
            return false;
        }
        // about:home is passed as the history URL, so the back/forward list records the home page
        // under that address.
        view.loadDataWithBaseURL(BASE_URL, build(view.getContext()), "text/html", "UTF-8", URL);
        return true;
    }

    /** What was typed into the shown home page's entry, when url is its form's; else null. */
    public static String getEntryText(WebView view, String url) {
        // The prefix test includes "?" so that only a form submit counts as the entry's URL. Any
        // URL while another page is shown gives null.
        if (!URL.equals(view.getUrl()) || url == null || !url.startsWith(ENTRY_URL + "?")) {
            return null;
        }
        // Uri decodes the query value. For example, "…/entry?q=hello+world" gives "hello world".
        return Uri.parse(url).getQueryParameter("q");
    }

    /** The image logo that the logo page copies in; the home page's own file. */
    public static File getLogoFile(Context context) {
        // FileCopier.copyFromUri with name "logo" and suffix ".png" writes to this same path.
        return new File(FileUtils.getDataDir(context), "logo.png");
    }

    private static String build(Context context) {
        HomePageStore store = FileRepositoryProvider.getHomePageStore();
        AppSettingsHolder prefs = FileRepositoryProvider.getSettings();
        ImageSettings image = store.getImageSettings();
        SliderSettings effects = store.getSliderSettings();
        // An out-of-range colour index is clamped to the array's ends. For example, 7 gives
        // "#fb8c00" and -1 gives "#1e88e5".
        String colour = COLOURS[Math.max(0, Math.min(prefs.getThemeColor(), COLOURS.length - 1))];
        int size = prefs.getSize();
        // The size setting scales both the text and the shortcut icons. Size 2 gives 18px text and
        // 56px icons in 80px-wide shortcuts.
        int icon = 40 + 8 * size;
        // When effects are off, the filter part is empty and the logo is drawn unfiltered.
        // Locale.ROOT keeps the numbers ASCII.
        String filter = !effects.isEnabled() ? "" : String.format(Locale.ROOT,
                ";filter:brightness(%d%%) contrast(%d%%) saturate(%d%%) blur(%dpx)",
                effects.getBrightness(), effects.getContrast(), effects.getSaturation(),
                effects.getRadius());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(escape(context.getString(R.string.str0194)))
                .append("</title><style>")
                .append(String.format(Locale.ROOT, STYLE, 14 + 2 * size, colour,
                        image.getWidth() > 0 ? image.getWidth() + "px" : "auto",
                        image.getHeight() > 0 ? image.getHeight() + "px" : "auto",
                        image.getOpacity() / 100f, filter, icon))
                .append("</style></head><body><div class=\"logo\">").append(logo(context, store))
                .append("</div>");
        String text = store.getState().getText();
        // The custom text is escaped, and the pre-wrap style keeps its line breaks.
        if (!TextUtils.isEmpty(text)) {
            html.append("<p class=\"text\">").append(escape(text)).append("</p>");
        }
        // The appearance page shows the entry on only under layout style 1 or 2.
        int style = prefs.getLayoutStyle();
        // Both conditions must hold: style 1 or 2, and an active entry.
        if ((style == 1 || style == 2) && prefs.getCurrentEntry().isActive()) {
            html.append("<form action=\"").append(ENTRY_URL)
                    .append("\"><input type=\"search\" name=\"q\" placeholder=\"")
                    .append(escape(context.getString(R.string.str02bb))).append("\"></form>");
        }
        ListSettings list = store.getListSettings();
        html.append("<div class=\"shortcuts\">");
        for (BookmarkItem bookmark : FileRepositoryProvider.getBookmarks().getBookmarks()) {
            // A bookmark without a title shows its URL in place of the title, and the icon letter
            // is taken from that text.
            String title = TextUtils.isEmpty(bookmark.getTitle()) ? bookmark.getUrl() : bookmark.getTitle();
            // The cut is at the first code point, not the first char, so a letter outside the BMP,
            // such as an emoji, is not split into half a surrogate pair.
            String letter = title.isEmpty() ? "" : title.substring(0, title.offsetByCodePoints(0, 1));
            html.append("<a href=\"").append(escape(bookmark.getUrl())).append("\"><span class=\"icon\">")
                    .append(escape(letter.toUpperCase())).append("</span>");
            if (list.isShowTitle()) {
                html.append("<span class=\"title\">").append(escape(title)).append("</span>");
            }
            if (list.isShowSubtitle()) {
                html.append("<span class=\"url\">").append(escape(bookmark.getUrl())).append("</span>");
            }
            html.append("</a>");
        }
        return html.append("</div></body></html>").toString();
    }

    /** The logo by its type: 0 default, 1 image, 2 text, 3 HTML, 4 none (its markup is "<br>"). */
    private static String logo(Context context, HomePageStore store) {
        // Types 3, 4 and any unknown type all take the default branch and return the stored markup
        // unescaped. A null markup becomes "".
        HomePageState state = store.getState();
        String markup = state.getHtml() == null ? "" : state.getHtml();
        switch (state.getType()) {
            case 0:
                return DEFAULT_LOGO;
            case 1:
                // The image is inlined as a data URL. If the file cannot be read, dataUrl gives ""
                // and the img has an empty src.
                return "<img class=\"smaller\" src=\"" + dataUrl(getLogoFile(context)) + "\" />";
            case 2:
                ImageSettings image = store.getImageSettings();
                // For a text logo the markup is escaped, so it shows as literal text in the stored
                // size and style.
                return "<span style=\"font-size:" + image.getTextSize() + "px"
                        + (image.isBold() ? ";font-weight:bold" : "")
                        + (image.isItalic() ? ";font-style:italic" : "") + "\">"
                        + escape(markup) + "</span>";
            default:
                return markup;
        }
    }

    /** The image inline, so that the page needs no access to the app's files. */
    private static String dataUrl(File file) {
        // The whole file is read into memory, and the stream is closed by try-with-resources. The
        // MIME type is always written as PNG.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IoUtils.copy(in, bytes);
            return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return "";
        }
    }

    private static String escape(String text) {
        return TextUtils.htmlEncode(text);
    }
}
