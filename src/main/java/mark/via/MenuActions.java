/*
 * Carries out the menu choices that Shell passes on. onMenuResult switches on the main-menu id and
 * hands page items to onPageItem. showLongPressMenu builds a list from the web view's hit test and
 * runs the pick through onLongPressItem. State lasts across calls: the current page's console
 * lines (cleared by onPageStarted, filled by onConsoleMessage), the TextToSpeech engine made on
 * first use and freed in onDestroy, and the link and link text of the last long press. openApp
 * decides what happens to links whose scheme the web view does not show.
 */
package mark.via;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.browser.bookmarks.BookmarkViewModel;
import app.browser.common.util.ProfileRepository;
import app.browser.core.util.UrlActions;
import app.browser.data.entity.LinkEntry;
import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.data.model.HistoryItem;
import app.browser.data.profile.item.ProfileItem;
import app.browser.inject.FileRepositoryProvider;
import app.browser.menu.MenuItemFactory;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.files.ui.AccessChecker;
import app.files.ui.FileEvents;
import app.main.common.util.AppActions;
import app.main.data.bookmarks.BookmarkRepository;
import app.offline.data.model.OfflineFolder;
import app.ui.dialog.DialogBuilder;
import app.url.UrlTools;
import d.h.d.e.e.FileEntry;
import d.h.d.j.FileNames;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.core.io.mime.MimeTypes;
import lib.shared.barcode.BitmapDecoder;
import lib.ui.kit.util.IntArrayUtils;
import lib.ui.kit.util.Toasts;
import mark.vib.R;

/**
 * What the main menu's page items and the web page's long-press menu do, for {@link Shell}: each
 * in the plainest form its label says, with the pages, dialogs and stores the program has.
 */
public class MenuActions {

    /** The long-press entries that MenuSelectFragment switches, in its order, and their labels. */
    private static final int[] LONG_PRESS_IDS = {0, 1, 2, 6, 33, 7, 8, 22, 23, 29, 34, 3, 31};
    /**
     * Same length and order as LONG_PRESS_IDS: index i labels entry LONG_PRESS_IDS[i].
     */
    private static final int[] LONG_PRESS_LABELS = {R.string.str0025, R.string.str0026,
        R.string.str0039, R.string.str002f, R.string.str02d6, R.string.str02b9, R.string.str0029,
        R.string.str0027, R.string.str0020, R.string.str0010, R.string.str02ab, R.string.str000e,
        R.string.str0032};
    /** What was pressed: a link, a link with text of its own, an image, a text (phone, mail, place). */
    private static final int LINK = 1;
    /**
     * Each kind is a separate bit, so an entry may take several, such as LINK | IMAGE, and a press
     * is tested against them with &.
     */
    private static final int LINK_TEXT = 2;
    private static final int IMAGE = 4;
    private static final int TEXT = 8;
    /** The kinds of press that each entry of LONG_PRESS_IDS applies to. */
    private static final int[] LONG_PRESS_KINDS = {LINK, LINK, LINK, IMAGE, IMAGE, IMAGE, LINK,
        LINK_TEXT, LINK | IMAGE, TEXT, IMAGE, LINK, LINK | IMAGE | TEXT};
    /** Schemes the web view shows itself; any other link goes to an app. */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file",
        "about", "data", "javascript", "blob", "content");

    private final Shell shell;
    /** The current page's console messages, since it started loading. */
    private final List<String> console = new ArrayList<>();
    /**
     * Created on the first read-aloud and reused after that; null until then.
     */
    private TextToSpeech speech;
    /** The link of the last long press and its text, as the renderer tells them. */
    private String link;
    private String linkText;

    public MenuActions(Shell shell) {
        this.shell = shell;
    }

    private String url() {
        // Null when no tab is current (currentTab below 0), otherwise the address stored for the
        // current tab.
        return shell.currentTab < 0 ? null : shell.tabs.get(shell.currentTab);
    }

    private static AppSettingsHolder settings() {
        return FileRepositoryProvider.getSettings();
    }

    /**
     * Acts on the main-menu items that Shell hands on; other ids do nothing.
     * Items about the page do nothing when no page is shown or the menu showed them disabled.
     */
    public void onMenuResult(int id, int flags) {
        // Only the ids below are handled; any other id returns at once.
        switch (id) {
            case 3:
                showHistory();
                break;
            case 17:
                nextBlockAppsMode();
                break;
            case 19:
                chooseProfile();
                break;
            case 30:
                // The checked row is the stored orientation minus one, so a stored 1 checks the
                // first row, and picking row which stores which + 1.
                DialogBuilder.create(shell).setTitle(R.string.str024c)
                    .setSingleChoiceItemsRes(R.array.array0007, settings().getOrientation() - 1,
                        (parent, view, which, rowId) -> {
                            // Shell's settings listener turns the screen.
                            settings().setOrientation(which + 1);
                        })
                    .show();
                break;
            case 31:
                AppActions.share(shell, settings(), FileRepositoryProvider.getPrefsStore(),
                    FileRepositoryProvider.getTabs());
                break;
            case 34:
                showTools();
                break;
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 20:
            case 24:
            case 32:
            case 33:
            case 37:
            case 39:
            case 40:
            case 41:
                // The bit with value 4 in flags marks an item shown disabled. With that bit set,
                // or with no current tab, nothing runs.
                if (url() != null && (flags & 4) == 0) {
                    onPageItem(id, url(), shell.webView.getTitle());
                }
                break;
            default:
                break;
        }
    }

    private void onPageItem(int id, String url, String title) {
        WebView webView = shell.webView;
        switch (id) {
            case 11:
                // The single text field's entry is searched for when OK is pressed, and cancel
                // only closes the dialog.
                DialogBuilder.create(shell).setTitle(R.string.str001a).addEditText("", "", 1)
                    .setNeutralButtonWithResult(android.R.string.ok,
                        (view, result) -> findInPage(result.edits[0]))
                    .setPositiveButton(android.R.string.cancel, null)
                    .show();
                break;
            case 12:
                // saveWebArchive calls back with the saved path, or null on failure. That choice
                // picks the message, and the path is put into the success text.
                File file = OfflineFolder.newPage(shell, title);
                webView.saveWebArchive(file.getPath(), false, saved -> Toasts.showText(shell,
                    saved != null ? shell.getString(R.string.str014c, saved) : shell.getString(R.string.str03a8)));
                break;
            case 14:
                // The script returns the image addresses joined by line breaks. evaluateJavascript
                // hands back the result as JSON, so the result goes through Shell.jsString before
                // saveImages gets it.
                webView.evaluateJavascript("Array.from(document.images, image => image.src).join('\\n')",
                    value -> saveImages(Shell.jsString(value)));
                break;
            case 15:
                // The document's markup as it stands now, shown in a message dialog.
                // String.valueOf turns a null result into "null".
                webView.evaluateJavascript("document.documentElement.outerHTML",
                    value -> Toasts.showMessage(shell, R.string.str0033, String.valueOf(Shell.jsString(value))));
                break;
            case 18:
                // The title line appears only when there is a title. The address follows, then a
                // line saying whether it is https.
                Toasts.showMessage(shell, R.string.str0298, (TextUtils.isEmpty(title) ? "" : title + "\n")
                    + url + "\n" + shell.getString(UrlTools.instance.isHttpsUrl(url)
                    ? R.string.page_secure : R.string.page_not_secure));
                break;
            case 20:
                // String.replace swaps every %s in the translate template for the encoded page
                // address.
                shell.loadUrl(settings().getTranslateUrl().replace("%s", Uri.encode(url)));
                break;
            case 24:
                webView.reload();
                break;
            case 32:
                // The view model comes from the activity's ViewModelProvider, so the same instance
                // serves every call. The toast appears only when addShortcut reports success.
                BookmarkViewModel bookmarks = new ViewModelProvider(shell, FileRepositoryProvider.getViewModelFactory())
                    .get(BookmarkViewModel.class);
                if (bookmarks.addShortcut(new LinkEntry(url, title))) {
                    Toasts.toast(shell, R.string.str0048);
                }
                break;
            case 33:
                // The print job is named after the title, or after the address when the page has
                // no title.
                String name = TextUtils.isEmpty(title) ? url : title;
                ((PrintManager) shell.getSystemService(Context.PRINT_SERVICE))
                    .print(name, webView.createPrintDocumentAdapter(name), null);
                break;
            case 37:
                // A chooser is always shown, even when only one app handles the address.
                shell.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    shell.getString(R.string.str0238)));
                break;
            case 39:
                // Shows the console lines collected since the page started loading, one per line.
                Toasts.showMessage(shell, R.string.str005a, console.isEmpty()
                    ? shell.getString(R.string.console_empty) : TextUtils.join("\n", console));
                break;
            case 40:
                // Toggles the bookmark. A bookmark found by this address is deleted; otherwise one
                // is added to the root folder, titled by the page title or, without one, by the
                // address.
                BookmarkRepository store = FileRepositoryProvider.getBookmarks();
                BookmarkItem saved = store.findByUrl(url);
                if (saved != null) {
                    store.deleteBookmark(saved.getId());
                } else {
                    store.addBookmark(TextUtils.isEmpty(title) ? url : title, url, FolderItem.ROOT_ID);
                }
                break;
            default:
                // The one id left here (41) reads the page aloud. innerText gives the rendered
                // text, and a page without a body gives an empty string, which readAloud ignores.
                webView.evaluateJavascript("document.body ? document.body.innerText : ''",
                    value -> readAloud(Shell.jsString(value)));
                break;
        }
    }

    /** The visited pages, the latest first; the one picked is loaded. */
    private void showHistory() {
        // labels and visits share indexes, so the picked row's index finds its visit, and a visit
        // without a title is shown by its address.
        List<HistoryItem> visits = FileRepositoryProvider.getHistory().getAll();
        String[] labels = new String[visits.size()];
        for (int i = 0; i < labels.length; i++) {
            HistoryItem visit = visits.get(i);
            labels[i] = TextUtils.isEmpty(visit.getTitle()) ? visit.getUrl() : visit.getTitle();
        }
        DialogBuilder.create(shell).setTitle(R.string.str001c)
            .setItemsWithClick(labels, (parent, view, which, id) -> shell.loadUrl(visits.get(which).getUrl()))
            .show();
    }

    /** The items the menu editor hides, as a list; the one picked acts as that item. */
    private void showTools() {
        // Each hidden id is listed under the title its menu item would have. The pick is passed to
        // shell.onMenuResult with flags 1.
        int[] hidden = settings().getHiddenMenuIds();
        String[] labels = new String[hidden.length];
        for (int i = 0; i < hidden.length; i++) {
            labels[i] = MenuItemFactory.createMenuItem(shell, hidden[i]).getTitle();
        }
        DialogBuilder.create(shell).setTitle(R.string.str0047)
            .setItemsWithClick(labels, (parent, view, which, id) -> shell.onMenuResult(hidden[which], 1))
            .show();
    }

    /** The global user agent profile; the page is loaded again with it. */
    private void chooseProfile() {
        // checked stays 0 when no profile matches the saved id, so the first profile is marked.
        List<ProfileItem> profiles = ProfileRepository.getProfiles(shell);
        String[] names = new String[profiles.size()];
        int checked = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles.get(i).getTitle();
            checked = profiles.get(i).getId() == settings().getProfileId() ? i : checked;
        }
        DialogBuilder.create(shell).setTitle(R.string.str004b)
            .setSingleChoiceItems(names, checked, (parent, view, which, id) -> {
                settings().setProfileId(profiles.get(which).getId());
                // The page is reloaded so that it is fetched again under the new profile.
                shell.webView.reload();
            })
            .show();
    }

    /** Block apps (0 off, 1 on, 2 strict) moves to its next state. */
    private static int blockAppsMode() {
        AppSettings values = settings().getSettings();
        // Strict is tested first, so it wins when both flags are set, and neither flag reads as 1.
        return values.isBlockerStrict() ? 2 : values.isBlockerDisabled() ? 0 : 1;
    }

    private void nextBlockAppsMode() {
        AppSettings values = settings().getSettings();
        // (mode + 1) % 3 cycles 0 → 1 → 2 → 0, and the changed values are saved back through the
        // holder.
        values.setBlockerMode((blockAppsMode() + 1) % 3);
        settings().saveSettings(values);
    }

    /**
     * A link the page follows to another app (a scheme the web view does not show) is opened,
     * asked about or refused, as Block apps is off, on or strict. False for a web link.
     */
    public boolean openApp(Uri uri) {
        // A link with no scheme, or with one the web view shows, is left to the web view.
        if (uri.getScheme() == null || WEB_SCHEMES.contains(uri.getScheme())) {
            return false;
        }
        Intent intent;
        try {
            // Links are parsed as intent URIs. Clearing the component stops a link from naming the
            // exact activity, and BROWSABLE limits the match to activities that declare they may
            // be opened from links.
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                .addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null);
        } catch (URISyntaxException e) {
            // An unparsable link still returns true, so the caller treats it as handled even
            // though nothing is started.
            return true;
        }
        // Mode 2 refuses with a toast, mode 1 asks first and starts the app only on OK, and mode 0
        // starts it at once.
        int mode = blockAppsMode();
        if (mode == 2) {
            Toasts.toast(shell, R.string.app_link_blocked);
        } else if (mode == 1) {
            Toasts.confirm(shell, R.string.str0199, shell.getString(R.string.app_link_ask, uri.toString()),
                (view, result) -> startApp(intent));
        } else {
            startApp(intent);
        }
        return true;
    }

    private void startApp(Intent intent) {
        try {
            // startActivity throws when no app accepts the intent, and that case becomes a toast.
            shell.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toasts.toast(shell, R.string.app_link_none);
        }
    }

    private void findInPage(String text) {
        // The listener is replaced on each search. It fires as matches are counted, and the count
        // is shown once done is true.
        shell.webView.setFindListener((active, count, done) -> {
            if (done) {
                Toasts.showText(shell, shell.getString(R.string.find_count, count));
            }
        });
        shell.webView.findAllAsync(text);
    }

    /** The page's images (one address a line) go into the downloads. */
    private void saveImages(String sources) {
        // A LinkedHashSet drops repeated addresses while keeping page order, so an image used
        // twice is downloaded once. Addresses the check does not accept as http or https are left
        // out.
        Set<String> images = new LinkedHashSet<>();
        // A null result gives no images and a count of 0.
        for (String source : sources == null ? new String[0] : sources.split("\n")) {
            if (UrlTools.instance.isHttpOrHttps(source)) {
                images.add(source);
            }
        }
        for (String image : images) {
            download(image);
        }
        // The count is of the distinct addresses passed to download, whether or not each was
        // added.
        Toasts.showText(shell, shell.getString(R.string.images_saved, images.size()));
    }

    /** Adds the file at url to the downloads and starts it, as the downloads page's new link. */
    private void download(String url) {
        if (url == null) {
            return;
        }
        // The part after the last dot of the name picks the MIME type. For example, "photo.jpg"
        // gives dot 5 and "jpg", while ".hidden" (dot 0) or a name without a dot gives "" and
        // falls back to application/octet-stream.
        String name = FileNames.fromUrl(url, null, null);
        int dot = name.lastIndexOf('.');
        FileEntry entry = new FileEntry();
        entry.setName(name);
        entry.setParent(FileRepositoryProvider.instance().getRootPath());
        // The path holds the remote address, while the parent holds the root folder from
        // FileRepositoryProvider.
        entry.setPath(url);
        entry.setLinked(true);
        entry.setStatus(FileEntry.STATUS_PENDING);
        entry.setMimeType(MimeTypes.getMimeType(dot > 0 ? name.substring(dot + 1) : "",
            "application/octet-stream"));
        entry.setPriority(90);
        // The entry is checked against its parent folder first. Any result but OK shows a toast
        // and adds nothing.
        if (AccessChecker.check(shell, entry, entry.getParent()) != AccessChecker.OK) {
            Toasts.toast(shell, R.string.str010d);
            return;
        }
        // Only a positive row id from insert is announced through FileEvents.
        long id = FileRepositoryProvider.getDownloads().insert(entry);
        if (id > 0) {
            FileEvents.onItemSaved(shell, id);
        }
    }

    /** Reads the text aloud, in pieces as long as the speech engine takes. */
    private void readAloud(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // An engine that already exists speaks at once. On the first call the engine is created
        // and the text is spoken from its init callback, only when the status is SUCCESS.
        if (speech != null) {
            speak(text);
            return;
        }
        speech = new TextToSpeech(shell, status -> {
            if (status == TextToSpeech.SUCCESS) {
                speak(text);
            }
        });
    }

    private void speak(String text) {
        // Each piece is at most the engine's input limit. For example, with a limit of 4000, a
        // text of 9000 characters is spoken as 0–4000, 4000–8000 and 8000–9000.
        int max = TextToSpeech.getMaxSpeechInputLength();
        for (int start = 0; start < text.length(); start += max) {
            // The first piece flushes anything still being spoken, and the later pieces are queued
            // behind it.
            speech.speak(text.substring(start, Math.min(text.length(), start + max)),
                start == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /** Keeps the page's console message for the developer tools. */
    public void onConsoleMessage(ConsoleMessage message) {
        // Each line holds the level, the text and source:line, for example "ERROR x is not defined
        // (script.js:12)".
        console.add(message.messageLevel() + " " + message.message()
            + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
    }

    /** A new page starts with no console messages. */
    public void onPageStarted() {
        console.clear();
    }

    public void onDestroy() {
        if (speech != null) {
            // Frees the speech engine, if one was ever created.
            speech.shutdown();
        }
    }

    /**
     * A long press in the page: shows the entries of the long-press menu that apply to the link,
     * image or text pressed and are not switched off. False when none does.
     */
    public boolean showLongPressMenu() {
        // getHitTestResult describes the element last touched, and extra holds its address (link
        // or image source) or its phone, mail or place text.
        WebView.HitTestResult hit = shell.webView.getHitTestResult();
        String extra = hit == null ? null : hit.getExtra();
        int type = hit == null ? WebView.HitTestResult.UNKNOWN_TYPE : hit.getType();
        // Maps the hit type to kind bits. A text link gives LINK | LINK_TEXT, a linked image LINK
        // | IMAGE, a plain image IMAGE, and a phone number, mail address or place TEXT. Anything
        // else gives 0, which matches no entry.
        int kinds = type == WebView.HitTestResult.SRC_ANCHOR_TYPE ? LINK | LINK_TEXT
            : type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ? LINK | IMAGE
            : type == WebView.HitTestResult.IMAGE_TYPE ? IMAGE
            : type == WebView.HitTestResult.PHONE_TYPE || type == WebView.HitTestResult.EMAIL_TYPE
            || type == WebView.HitTestResult.GEO_TYPE ? TEXT : 0;
        // The ids in getToolbarIds are the entries switched off. A null array switches nothing
        // off, because contains returns false for it.
        int[] off = settings().getToolbarIds();
        List<Integer> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < LONG_PRESS_IDS.length; i++) {
            // An entry shows when its kinds share a bit with the press and it is not switched off.
            // For example, a linked image (LINK | IMAGE) matches entries marked LINK, IMAGE or
            // both, but not those marked only LINK_TEXT or only TEXT.
            if ((LONG_PRESS_KINDS[i] & kinds) != 0 && !IntArrayUtils.contains(off, LONG_PRESS_IDS[i])) {
                ids.add(LONG_PRESS_IDS[i]);
                labels.add(shell.getString(LONG_PRESS_LABELS[i]));
            }
        }
        // false when the press gave no extra or no entry applies.
        if (extra == null || ids.isEmpty()) {
            return false;
        }
        // For a linked image, extra is the image source, so link starts null and is filled in by
        // the renderer. For a text link, extra is the link itself.
        String image = (kinds & IMAGE) != 0 ? extra : null;
        link = type == WebView.HitTestResult.SRC_ANCHOR_TYPE ? extra : null;
        linkText = null;
        if ((kinds & LINK) != 0) {
            // The renderer tells the link (a linked image's too) and its text.
            shell.webView.requestFocusNodeHref(new Handler(Looper.getMainLooper(), message -> {
                String found = message.getData().getString("url");
                link = TextUtils.isEmpty(found) ? link : found;
                linkText = message.getData().getString("title");
                return true;
            }).obtainMessage());
        }
        DialogBuilder.create(shell).setItemsWithClick(labels.toArray(new String[0]),
            (parent, view, which, id) -> onLongPressItem(ids.get(which), image, extra)).show();
        return true;
    }

    private void onLongPressItem(int id, String image, String text) {
        switch (id) {
            case 0:
            case 1:
                // Ids 0 and 1 both open link in a new tab, with the flag true only for 0.
                shell.openTab(link, id == 0);
                break;
            case 2:
                if (link != null) {
                    // The current number of tabs is put in privateTabs before the tab is opened.
                    shell.privateTabs.add(shell.tabs.size());
                    shell.openTab(link, false);
                }
                break;
            case 6:
                download(image);
                break;
            case 33:
                // The encoded image address fills the search template's %s.
                shell.openTab(settings().getSearchUrl().replace("%s", Uri.encode(image)), false);
                break;
            case 7:
                Toasts.copyText(shell, image, R.string.str03a1);
                break;
            case 8:
                download(link);
                break;
            case 22:
                Toasts.copyText(shell, linkText, R.string.str03a0);
                break;
            case 23:
                // Runs main-menu item 23 through Shell with flags 1.
                shell.onMenuResult(23, 1);
                break;
            case 29:
                // Copies the pressed text itself, as given by the hit test.
                Toasts.copyText(shell, text, R.string.str03a0);
                break;
            case 34:
                scanQrCode(image);
                break;
            case 3:
                Toasts.copyText(shell, link, R.string.str03a1);
                break;
            default:
                // The one entry left (31) shares the link when there is one, otherwise the pressed
                // text.
                UrlActions.share(shell, link != null ? link : text);
                break;
        }
    }

    /** Reads the QR code in the image with the scanner's decoder; its text is loaded as the scanner's is. */
    private void scanQrCode(String image) {
        // The fetch and the decoding run on an io thread, and the result comes back on the main
        // thread. Any error along the way becomes "".
        Single.fromCallable(() -> {
            // For a data: address, the Base64 after its first comma is decoded in memory; any
            // other address is fetched with URL.openStream. Either stream is closed by
            // try-with-resources.
            try (InputStream in = UrlTools.instance.isDataUrl(image)
                    ? new ByteArrayInputStream(Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT))
                    : new URL(image).openStream()) {
                return BitmapDecoder.decode(BitmapFactory.decodeStream(in));
            }
        }).onErrorReturnItem("")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(text -> {
                // An empty result, which includes every error, shows a toast. Any other text is
                // loaded as an address.
                if (text.isEmpty()) {
                    Toasts.toast(shell, R.string.str0275);
                } else {
                    shell.loadUrl(text);
                }
            });
    }
}
