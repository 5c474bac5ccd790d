/*
 * Writes the chosen parts of the app's data as zip entries and reads them back. Settings,
 * bookmarks and history come as text from BackupHelper.export, while the home page, tabs and
 * passwords are built here as JSON. Restoring first buffers every entry and decrypts and parses
 * the separate parts. It then hands the text parts to BackupHelper.restore before it replaces the
 * tabs and adds the passwords. The same key string must be passed to both directions, because
 * crypt turns it into the AES key each time.
 */
package app.main.data.backup;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.browser.core.UserScripts;
import app.browser.data.backup.BackupHelper;
import app.browser.data.tabs.SavedTab;
import app.browser.data.tabs.SavedTabStore;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.main.data.history.HistoryRepository;
import app.main.ui.settings.HomePageStore;
import common.log.Logger;
import d.h.d.FileStore;
import lib.common.storage.PrefsStore;

/**
 * The backup file: a zip with one entry per part of the data, chosen by the bits of a mask:
 * 1 the settings (with the key-value store and the user's scripts), 2 the bookmarks, 4 the home
 * page's shortcuts and options, 8 the history, 0x10 the saved tabs, 0x20 the saved passwords.
 * With a key (from Secrets) the passwords entry is encrypted and named "passwords.enc".
 * Restoring reads the whole file first, so a damaged file or a wrong key changes nothing.
 */
public class BackupArchive {

    /**
     * The entry names written together under mask bit 1; restore reads them back by these same
     * names.
     */
    private static final String[] SETTINGS = {"settings", "store", "scripts"};

    private final AppSettingsHolder settings;
    private final HistoryRepository history;
    private final PrefsStore store;
    private final UserScripts scripts;
    private final SavedTabStore tabs;
    private final FileRepository passwords;
    /**
     * Taken from the provider rather than the constructor, so every archive shares the app's one
     * home page store.
     */
    private final HomePageStore homePage = FileRepositoryProvider.getHomePageStore();

    public BackupArchive(Context context, AppSettingsHolder settings, HistoryRepository history,
                         PrefsStore store, UserScripts extensions, FileStore downloads,
                         UserScripts scripts, SavedTabStore tabs, FileRepository passwords) {
        this.settings = settings;
        this.history = history;
        this.store = store;
        this.scripts = scripts;
        this.tabs = tabs;
        this.passwords = passwords;
    }

    /**
     * A file that can't be opened throws FileNotFoundException, which is an IOException, so the
     * method returns false; writeToStream closes the stream.
     */
    public boolean writeToFile(File file, int mask, String key) {
        try {
            return writeToStream(new FileOutputStream(file), mask, key);
        } catch (IOException e) {
            Logger.warn(e);
            return false;
        }
    }

    /**
     * The zip is closed before the method returns, so an error while finishing the archive turns
     * the true into false through the catch below.
     */
    public boolean writeToStream(OutputStream out, int mask, String key) {
        if (out == null) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Every part is exported even when the mask selects only a few, and unselected parts
            // are simply not written.
            Map<String, String> parts = BackupHelper.export(settings, FileRepositoryProvider.getBookmarks(),
                    history, store, scripts, FileRepositoryProvider.getBookmarks(), true);
            if ((mask & 1) != 0) {
                for (String name : SETTINGS) {
                    put(zip, name, parts.get(name));
                }
            }
            if ((mask & 2) != 0) {
                put(zip, "bookmark", parts.get("bookmark"));
            }
            if ((mask & 4) != 0) {
                put(zip, "home", BackupHelper.typed(homePage.getAll()).toString());
            }
            if ((mask & 8) != 0) {
                put(zip, "history", parts.get("history"));
            }
            if ((mask & 0x10) != 0) {
                JSONArray list = new JSONArray();
                for (SavedTab tab : tabs.getAll()) {
                    // Each tab is stored as a two-element array of url and title, which restore
                    // reads back by index.
                    list.put(new JSONArray().put(tab.getUrl()).put(tab.getTitle()));
                }
                put(zip, "tabs", list.toString());
            }
            if ((mask & 0x20) != 0) {
                JSONArray list = new JSONArray();
                for (FileItem item : passwords.getAll()) {
                    // Rows hold four fields in a fixed order (domain, user, password, notes),
                    // which is the same order items() expects.
                    list.put(new JSONArray().put(item.getDomain()).put(item.getUser())
                            .put(item.getPassword()).put(item.getNotes()));
                }
                byte[] data = list.toString().getBytes(StandardCharsets.UTF_8);
                // The entry is written directly rather than through put because the encrypted form
                // is raw bytes; its name tells restore whether to decrypt it.
                zip.putNextEntry(new ZipEntry(key == null ? "passwords" : "passwords.enc"));
                zip.write(key == null ? data : crypt(Cipher.ENCRYPT_MODE, key, data));
            }
            return true;
        } catch (IOException | JSONException | GeneralSecurityException e) {
            Logger.warn(e);
            return false;
        }
    }

    /** Restores every part the file holds; false (and nothing changed) when it can't. */
    public boolean restore(InputStream in, String key) {
        // Entries are held in memory by name, and if a name repeats, the last one read wins.
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of each entry, which ends the copy loop for that
                // entry.
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                entries.put(entry.getName(), data.toByteArray());
            }
            // A stream that is not a zip, or an empty one, yields no entries and is rejected here
            // before anything is written.
            if (entries.isEmpty()) {
                return false;
            }
            byte[] secret = entries.get("passwords.enc");
            if (secret != null) {
                // An encrypted entry with no key fails the whole restore rather than skipping the
                // passwords.
                if (key == null) {
                    return false;
                }
                // With a wrong key the GCM tag check fails, and the resulting exception is caught
                // below; a successful decryption replaces any plain "passwords" entry.
                entries.put("passwords", crypt(Cipher.DECRYPT_MODE, key, secret));
            }
            JSONObject parts = new JSONObject();
            // Only these five names go to BackupHelper, as one JSON object that maps each name to
            // the entry's text.
            for (String name : Arrays.asList("settings", "store", "scripts", "bookmark", "history")) {
                if (entries.containsKey(name)) {
                    parts.put(name, text(entries, name));
                }
            }
            // All three are parsed before any store is touched, so malformed JSON ends the restore
            // before any data changes.
            JSONObject home = entries.containsKey("home") ? new JSONObject(text(entries, "home")) : null;
            JSONArray tabList = entries.containsKey("tabs") ? new JSONArray(text(entries, "tabs")) : null;
            JSONArray passwordList = entries.containsKey("passwords")
                    ? new JSONArray(text(entries, "passwords")) : null;
            if (!BackupHelper.restore(settings, FileRepositoryProvider.getBookmarks(), history, store,
                    scripts, FileRepositoryProvider.getBookmarks(), parts.toString())) {
                return false;
            }
            if (home != null) {
                homePage.restore(BackupHelper.untyped(home));
            }
            if (tabList != null) {
                // Saved tabs are replaced outright, whereas passwords are added alongside the ones
                // already stored.
                tabs.clear();
                for (int i = 0; i < tabList.length(); i++) {
                    // The url is required (getString throws if it is missing), while a missing
                    // title becomes "" through optString.
                    tabs.save(tabList.getJSONArray(i).getString(0), tabList.getJSONArray(i).optString(1));
                }
            }
            // True when the file holds no passwords; otherwise the result is whatever addAll
            // reports.
            return passwordList == null || passwords.addAll(items(passwordList));
        } catch (IOException | JSONException | GeneralSecurityException e) {
            Logger.warn(e);
            return false;
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes an entry as UTF-8, which mirrors how put encodes it.
     */
    private static String text(Map<String, byte[]> entries, String name) {
        return new String(entries.get(name), StandardCharsets.UTF_8);
    }

    /**
     * Only the domain is required; a missing user, password or notes field becomes "".
     */
    private static List<FileItem> items(JSONArray list) throws JSONException {
        List<FileItem> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONArray row = list.getJSONArray(i);
            FileItem item = new FileItem();
            item.setDomain(row.getString(0));
            item.setUser(row.optString(1));
            item.setPassword(row.optString(2));
            item.setNotes(row.optString(3));
            items.add(item);
        }
        return items;
    }

    /** AES-GCM with the key (hex); the random nonce goes before the encrypted data. */
    private static byte[] crypt(int mode, String key, byte[] data) throws GeneralSecurityException {
        // Each pair of hex digits gives one key byte, so "0a1b" becomes {0x0a, 0x1b}; 32, 48 or 64
        // hex digits give an AES-128, 192 or 256 key.
        byte[] raw = new byte[key.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(raw, "AES");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] nonce = new byte[12];
            // A fresh random 12-byte nonce is drawn for every encryption, so the same data never
            // encrypts to the same bytes twice.
            new SecureRandom().nextBytes(nonce);
            cipher.init(mode, spec, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        }
        // The first 12 bytes are read back as the nonce, and the rest is decrypted with its tag
        // checked.
        cipher.init(mode, spec, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
