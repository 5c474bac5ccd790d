package app.browser.share;

import android.content.Context;

public class ViewportScripts {

    // Puts a viewport meta tag whose width is at least targetWidth, again after the page has loaded.
    public static String buildViewportScript(Context context, int targetWidth) {
        // __WIDTH__ becomes a number literal. For example, 980 gives width=max(980, first measured
        // width), and data-width keeps that first width so repeated runs do not grow it.
        return "(function(){function e(){var b=document.getElementsByTagName(\"head\")[0];if(null!=b){var f=__WIDTH__,a=document.createElement(\"meta\");a.setAttribute(\"name\",\"viewport\");document.querySelectorAll('meta[name=\"viewport\"]').forEach(function(c){c.hasAttribute(\"data-width\")?a=c:c.remove()});var d=window.innerWidth;a.hasAttribute(\"data-width\")&&(d=a.getAttribute(\"data-width\"));a.setAttribute(\"content\",\"width=\"+Math.max(f,d)+\", user-scalable=1\");a.setAttribute(\"data-width\",d);b.appendChild(a)}}e();window.addEventListener(\"load\",\nfunction(b){e()})})();"
                .replace("__WIDTH__", String.valueOf(targetWidth));
    }

    // Keeps only the width, initial-scale and minimum-scale entries of the viewport meta tag.
    public static String buildViewportResetScript(Context context) {
        // Entries are trimmed and rejoined with commas. If none match, the content becomes empty.
        return "(function(){var b=document.querySelector(\"meta[name=viewport]\");if(b){for(var d=b.getAttribute(\"content\").split(\",\"),e=[],c=0;c<d.length;c++){var a=d[c].trim();(a.startsWith(\"width\")||a.startsWith(\"initial-scale\")||a.startsWith(\"minimum-scale\"))&&e.push(a)}b.setAttribute(\"content\",e.join(\",\").trim())}})();";
    }
}
