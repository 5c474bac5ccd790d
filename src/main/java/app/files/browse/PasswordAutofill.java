package app.files.browse;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import app.browser.inject.FileRepositoryProvider;
import app.files.data.model.FileItem;
import app.url.UrlTools;
import mark.via.Shell;

/**
 * Fills a page's login form with a saved password: when the page's password field gets the
 * focus, the picker of saved passwords opens at the page's site, and the entry picked there
 * ("passresult") goes into the form.
 */
public final class PasswordAutofill {

    private static final String OFFER = "(function(){var f=document.querySelectorAll("
            + "'input[type=password]');for(var i=0;i<f.length;i++){f[i].addEventListener('focus',"
            + "function(){passwords.pick();},{once:true});}})()";
    private static final String FILL = "(function(u,p){var f=document.querySelector("
            + "'input[type=password]');if(!f)return;f.value=p;var t=f.form?f.form.querySelector("
            + "'input[type=text],input[type=email],input:not([type])'):null;if(t)t.value=u;})(%s,%s)";

    private PasswordAutofill() {
    }

    /** Lets the browser's pages ask for the picker, and fills what is picked into the page. */
    public static void attach(Shell shell) {
        shell.webView.addJavascriptInterface(new Bridge(shell), "passwords");
        shell.getSupportFragmentManager().setFragmentResultListener("passresult", shell,
                (key, result) -> fill(shell, result.getString("id")));
    }

    /** Watches the password fields of the page that finished loading. */
    public static void offer(WebView view) {
        view.evaluateJavascript(OFFER, null);
    }

    private static void fill(Shell shell, String id) {
        FileItem item = FileRepositoryProvider.getFileRepository().findById(id);
        if (item != null) {
            shell.webView.evaluateJavascript(String.format(FILL, JSONObject.quote(item.getUser()),
                    JSONObject.quote(item.getPassword())), null);
        }
    }

    /** What the page's script calls. */
    public static final class Bridge {
        private final Shell shell;

        Bridge(Shell shell) {
            this.shell = shell;
        }

        @JavascriptInterface
        public void pick() {
            shell.runOnUiThread(() -> {
                String url = shell.currentTab < 0 ? null : shell.tabs.get(shell.currentTab);
                PageSearchDialog.newInstance(UrlTools.instance.getHost(url))
                        .show(shell.getSupportFragmentManager(), "passwords");
            });
        }
    }
}
