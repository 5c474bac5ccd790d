/*
 * Links the browser's WebView to the saved passwords in both directions. attach registers a Bridge
 * under the script name "passwords" and listens for the "passresult" fragment result, so it must
 * run before offer, whose script calls that bridge on each loaded page. A focused password field
 * calls pick, which opens PageSearchDialog for the current tab's host. The id picked there comes
 * back through "passresult", and fill writes that entry into the page. A submitted form calls
 * save, which leads to offerToSave.
 */
package app.files.browse;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Collections;

import app.browser.inject.FileRepositoryProvider;
import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.url.UrlTools;
import lib.ui.kit.util.Toasts;
import mark.via.Shell;
import mark.vib.R;

/**
 * Fills a page's login form with a saved password: when the page's password field gets the
 * focus, the picker of saved passwords opens at the page's site, and the entry picked there
 * ("passresult") goes into the form. When the form is sent, the browser offers to save what was
 * typed (the passwords page's switch).
 */
public final class PasswordAutofill {

    /**
     * Each password field calls pick once, on its first focus. Each form is hooked for submit only
     * once, marked by _saveHooked, even with several password fields or repeated runs. On submit,
     * the form's first text, email or untyped input gives the user name.
     */
    private static final String OFFER = "(function(){var f=document.querySelectorAll("
            + "'input[type=password]');for(var i=0;i<f.length;i++){f[i].addEventListener('focus',"
            + "function(){passwords.pick();},{once:true});var g=f[i].form;if(g&&!g._saveHooked){"
            + "g._saveHooked=1;g.addEventListener('submit',(function(p){return function(){"
            + "var t=p.form.querySelector('input[type=text],input[type=email],input:not([type])');"
            + "passwords.save(t?t.value:'',p.value);};})(f[i]));}}})()";
    /**
     * Fills the page's first password field and the first text, email or untyped input of its
     * form; the two %s take JavaScript string literals.
     */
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
            // JSONObject.quote turns each value into a quoted, escaped string literal, so quotes
            // or backslashes in a user name or password cannot end the literal early.
            shell.webView.evaluateJavascript(String.format(FILL, JSONObject.quote(item.getUser()),
                    JSONObject.quote(item.getPassword())), null);
        }
    }

    /**
     * Asks to save the site, user and password, when the passwords page's switch is on and the
     * store does not hold them already; a saved entry of the site and user gets the new password.
     */
    private static void offerToSave(Shell shell, String user, String password) {
        // A currentTab below 0 means no tab is selected, and null is passed to getHost then.
        String site = UrlTools.instance.getHost(shell.currentTab < 0 ? null : shell.tabs.get(shell.currentTab));
        FileRepository store = FileRepositoryProvider.getFileRepository();
        String id = store.findIdByDomainAndUser(site, user);
        // A new FileItem has a null password, so the equality check below stops the offer only
        // when an entry for this site and user already holds the same password.
        FileItem item = id == null ? new FileItem() : store.findById(id);
        if (!FileRepositoryProvider.getSettings().getSettings().isSaveEnabled() || site.isEmpty()
                || password.isEmpty() || password.equals(item.getPassword())) {
            return;
        }
        item.setDomain(site);
        item.setUser(user);
        item.setPassword(password);
        // The entry is stored only when the user confirms; addAll then updates the existing entry
        // for this site and user or inserts a new one.
        Toasts.confirmText(shell, shell.getString(R.string.password_save_title), site + "\n" + user,
                (view, result) -> store.addAll(Collections.singletonList(item)));
    }

    /** What the page's script calls. */
    public static final class Bridge {
        private final Shell shell;

        Bridge(Shell shell) {
            this.shell = shell;
        }

        @JavascriptInterface
        public void pick() {
            // JavascriptInterface methods are called off the main thread, so the dialog is shown
            // from runOnUiThread.
            shell.runOnUiThread(() -> {
                String url = shell.currentTab < 0 ? null : shell.tabs.get(shell.currentTab);
                PageSearchDialog.newInstance(UrlTools.instance.getHost(url))
                        .show(shell.getSupportFragmentManager(), "passwords");
            });
        }

        /** A login form of the page was sent with this user and password. */
        @JavascriptInterface
        public void save(String user, String password) {
            // The same hop to the main thread as pick, since offerToSave reads tab state and shows
            // UI.
            shell.runOnUiThread(() -> offerToSave(shell, user, password));
        }
    }
}
