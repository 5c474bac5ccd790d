/*
 * Keeps the scripts file's text in memory. save writes only the file, so getText keeps returning
 * the old text until reload reads the file again.
 */
package app.browser.core;

import android.content.Context;

import java.io.File;

import i.a.x.h0.FileUtils;

/**
 * The user's scripts, kept as one text (a JSON list) in a file of the data folder. The text in
 * use is read again by reload(), after a restore has written the file.
 */
public class UserScripts {

    private final File file;
    private String text;

    public UserScripts(Context context) {
        file = new File(FileUtils.getDataDir(context), "user_scripts.json");
        reload();
    }

    public void reload() {
        String stored = FileUtils.readText(file);
        // When readText gives null, the text falls back to an empty JSON list, "[]".
        text = stored != null ? stored : "[]";
    }

    /** The scripts in use. */
    public String getText() {
        return text;
    }

    /** Stores the scripts; they are used after reload(). */
    public boolean save(String scripts) {
        return FileUtils.writeText(file, scripts);
    }
}
