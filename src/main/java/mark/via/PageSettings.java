/*
 * Builds the configuration of one web view for each load from the global app settings and the
 * current site's entry. It writes the result into WebSettings and the CookieManager and returns
 * extra request headers. apply() runs per URL and records whether zoom is forced; onPageFinished()
 * later reads that flag to inject a viewport reset script. site() picks the site's snapshot or a
 * default one, and mode() merges a site's four-state value with a global one, where 0 means the
 * site has none. Darkening is set at construction and again whenever applyDarkening() is called
 * after a settings change.
 */
package mark.via;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import app.browser.common.util.ProfileRepository;
import app.browser.data.profile.item.ProfileItem;
import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.inject.FileRepositoryProvider;
import app.browser.share.ViewportScripts;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.url.UrlTools;

/**
 * What a page loads with: the global values of the site settings list, each overridden by the
 * site's own value while the site's entry is switched on, put into the web view's settings, the
 * cookie manager and the load's request headers. The four-state values count 1 on, 2 off and 3
 * automatic. Darkened pages (the appearance page) follow the setting at once.
 */
public class PageSettings {

    private final WebView view;
    /** Zoom on: the page's own limits on zooming are dropped once it has loaded. */
    private boolean forceZoom;

    public PageSettings(WebView view) {
        this.view = view;
        // Darkening is set here so the first page already follows it; later changes arrive only
        // through explicit applyDarkening() calls.
        applyDarkening();
    }

    /** The site's entry while it is switched on; one that follows every global value otherwise. */
    static DomainSettingsSnapshot site(String url) {
        // Entries are looked up by the URL's host, so every path and scheme of one host shares a
        // single entry.
        DomainSettingsSnapshot site = FileRepositoryProvider.getDomainSettings()
                .getSnapshot(UrlTools.instance.getHost(url));
        return site != null && site.isEnabled() ? site : new DomainSettings();
    }

    /** Puts the settings for url into the web view; returns the headers its load is to send. */
    public Map<String, String> apply(String url) {
        AppSettingsHolder holder = FileRepositoryProvider.getSettings();
        AppSettings global = holder.getSettings();
        DomainSettingsSnapshot site = site(url);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(site.javaScriptOn(global.isJavaScriptOn()));
        // The global part is true only when images are on and, with the Wi-Fi-only option set, the
        // active connected network is Wi-Fi. That result is passed to imagesOn as the fallback for
        // the site's own value.
        settings.setLoadsImagesAutomatically(site.imagesOn(global.isImagesOn()
                && (!global.isImagesWifiOnly() || network(ConnectivityManager.TYPE_WIFI))));
        boolean cookies = site.cookiesOn(global.isCookiesOn());
        CookieManager.getInstance().setAcceptCookie(cookies);
        // Third-party cookies follow the same resolved switch, so one value governs both kinds.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, cookies);
        settings.setJavaScriptCanOpenWindowsAutomatically(site.popupsOn(global.isPopupsOn()));
        settings.setGeolocationEnabled(site.locationOn(global.isLocationOn()));
        // The global side has no "on" state: isZoomDefault maps to 3 and otherwise to 2, so only a
        // site value of 1 can force zoom. Example: site 0 with the global default set gives 3, so
        // zoom is supported but not forced; site 1 gives 1 and sets forceZoom.
        int zoom = mode(site.getZoom(), global.isZoomDefault() ? 3 : 2);
        settings.setSupportZoom(zoom != 2);
        settings.setBuiltInZoomControls(zoom != 2);
        settings.setDisplayZoomControls(false);
        forceZoom = zoom == 1;
        // Cache automatic: pages come from the cache while the device is offline.
        int cache = mode(site.getCache(), global.getCache());
        // Worked cases: resolved 2 gives LOAD_NO_CACHE; 3 while no network is connected gives
        // LOAD_CACHE_ELSE_NETWORK; 3 while online, and 1, both give LOAD_DEFAULT.
        settings.setCacheMode(cache == 2 ? WebSettings.LOAD_NO_CACHE
                : cache == 3 && !network(-1) ? WebSettings.LOAD_CACHE_ELSE_NETWORK
                : WebSettings.LOAD_DEFAULT);
        // Auto save: the pages keep their own data on the device (DOM storage).
        settings.setDomStorageEnabled(mode(site.getAutoSave(), global.isAutoSaveDefault() ? 3 : 2) != 2);
        settings.setUserAgentString(userAgent(site, holder.getProfileId()));
        // Only with the override flag set may the site replace the global text size; otherwise
        // every site gets the holder's size.
        settings.setTextZoom(holder.isTextSizeOverride()
                ? site.resolveTextSize(holder.getTextSize()) : holder.getTextSize());
        Map<String, String> headers = new HashMap<>();
        if (global.isDoNotTrack()) {
            headers.put("DNT", "1");
        }
        int saveData = mode(site.getSaveMode(), global.getSaveMode());
        // Save-Data is sent when the value is forced on (1), or automatic (3) while the active
        // network is metered; 2 never sends it.
        if (saveData == 1 || saveData == 3 && connectivity().isActiveNetworkMetered()) {
            headers.put("Save-Data", "on");
        }
        return headers;
    }

    /** After a page has loaded: with zoom on, its limits on zooming are taken out. */
    public void onPageFinished() {
        if (forceZoom) {
            // forceZoom holds the value from the last apply(), so the reset follows the settings
            // of the most recently started load.
            view.evaluateJavascript(ViewportScripts.buildViewportResetScript(view.getContext()), null);
        }
    }

    /** The answer to a page's request for the location: the location value of its site. */
    public static boolean allowsLocation(String origin) {
        // The origin goes through the same host lookup as a page URL, so the location prompt and
        // apply() use the same site entry.
        return site(origin).locationOn(FileRepositoryProvider.getSettings().getSettings().isLocationOn());
    }

    /** The site's own four-state value, or the global one when it has none. */
    private static int mode(int own, int global) {
        // Worked: own 0 with global 3 gives 3; own 2 with global 3 gives 2.
        return own != 0 ? own : global;
    }

    /** The user agent of the site's profile (its custom text for -999); null for the system's. */
    private String userAgent(DomainSettingsSnapshot site, int globalProfile) {
        // A site profile id of -1000 makes the global profile id apply; the resulting id is then
        // matched against -999 and the stored profiles.
        int id = site.getProfileId() != -1000 ? site.getProfileId() : globalProfile;
        if (id == -999) {
            return site.profileName(null);
        }
        // This is a linear search by id; an id that matches no stored profile also ends in null.
        for (ProfileItem profile : ProfileRepository.getProfiles(view.getContext())) {
            if (profile.getId() == id) {
                return profile.getValue();
            }
        }
        return null;
    }

    /**
     * Darkened pages. From Android 13 (the app targets 14) the web view only takes an allowance,
     * which it uses while the app's theme is not light: in night mode (values-night); Android 10
     * to 12 force the page dark.
     */
    @SuppressWarnings("deprecation")
    public void applyDarkening() {
        boolean darken = FileRepositoryProvider.getSettings().getThemeSpec().isDarken();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.getSettings().setAlgorithmicDarkeningAllowed(darken);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.getSettings().setForceDark(darken ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether the device is online through a network of this type (-1 for any). */
    @SuppressWarnings("deprecation")
    private boolean network(int type) {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // The type is compared only when a specific one is asked for, so -1 accepts any connected
        // network.
        return info != null && info.isConnected() && (type == -1 || info.getType() == type);
    }
}
