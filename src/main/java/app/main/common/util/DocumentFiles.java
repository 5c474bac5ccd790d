package app.main.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.browser.common.util.PathUtils;
import base.ui.kit.util.IoUtils;
import common.log.Logger;
import i.a.x.h0.FileUtils;

/**
 * Files behind Uris (file://, MediaStore rows and storage-access documents): creating them in
 * public folders, streams, names, sizes, copies, renames and deletes. Failures are logged and
 * answered with null or false.
 */
public final class DocumentFiles {

    private static final String MEDIA_AUTHORITY = "media";

    private DocumentFiles() {
    }

    /**
     * Creates a new file in the public folder dir (e.g. Environment.DIRECTORY_DOWNLOADS) and
     * returns its Uri, or null. A taken name gets a number, e.g. "a (1).txt".
     */
    public static Uri createPublicFile(Context context, String dir, String name, String mimeType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                Uri collection = dir.startsWith(Environment.DIRECTORY_DOWNLOADS)
                        ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri uri = context.getContentResolver().insert(collection, values);
                if (uri != null) {
                    return uri;
                }
                // Without a media provider the folder is written directly.
            }
            return createInFolder(Environment.getExternalStoragePublicDirectory(dir), name);
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Creates a new document in parent, which is a document tree or folder document Uri, a
     * folder (file:// Uri or absolute path), or a public folder name; returns its Uri, or null.
     */
    public static Uri createDocument(Context context, String parent, String name, String mimeType) {
        if (TextUtils.isEmpty(parent)) {
            return null;
        }
        String type = mimeType != null ? mimeType : "application/octet-stream";
        try {
            if (isUri(parent)) {
                Uri folder = Uri.parse(parent);
                if (ContentResolver.SCHEME_FILE.equals(folder.getScheme())) {
                    return createInFolder(new File(folder.getPath()), name);
                }
                if (!DocumentsContract.isDocumentUri(context, folder)) {
                    folder = DocumentsContract.buildDocumentUriUsingTree(folder,
                            DocumentsContract.getTreeDocumentId(folder));
                }
                return DocumentsContract.createDocument(context.getContentResolver(), folder, type, name);
            }
            if (parent.startsWith(File.separator)) {
                return createInFolder(new File(parent), name);
            }
            return createPublicFile(context, parent, name, type);
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    private static Uri createInFolder(File folder, String name) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(folder, name);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(folder, base + " (" + i + ")" + extension);
        }
        return Uri.fromFile(file);
    }

    /** A stream that writes the document from its start, or null. */
    public static OutputStream openOutputStream(Context context, Uri uri) {
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new FileOutputStream(uri.getPath());
            }
            return context.getContentResolver().openOutputStream(uri);
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    /** A stream that reads the document, or null. */
    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    /** The name the document is shown under, e.g. "backup (1).zip", or null. */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /** The document's size in bytes, or -1 when unknown. */
    public static long getSize(Context context, Uri uri) {
        if (uri == null) {
            return -1;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.isFile() ? file.length() : -1;
        }
        String size = queryString(context, uri, OpenableColumns.SIZE);
        try {
            return size != null ? Long.parseLong(size) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
        return null;
    }

    /** Copies the content of from into to; true when all of it was written. */
    public static boolean copy(Context context, Uri from, Uri to) {
        if (from == null || to == null) {
            return false;
        }
        try (InputStream in = openInputStream(context, from);
             OutputStream out = openOutputStream(context, to)) {
            if (in == null || out == null) {
                return false;
            }
            IoUtils.copy(in, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.warn(e);
            return false;
        }
    }

    /** True for text with a scheme, such as a content:// tree; false for a plain path. */
    public static boolean isUri(String text) {
        return !TextUtils.isEmpty(text) && Uri.parse(text).getScheme() != null;
    }

    /**
     * Gives the document the new name in place where its Uri stays valid (a MediaStore row) and
     * says whether that was done. Other documents keep their name: the caller makes a new
     * document with createDocument and moves the content there with renameDocument.
     */
    public static boolean renameInPlace(Context context, Uri uri, String name) {
        if (uri == null || !MEDIA_AUTHORITY.equals(uri.getAuthority())) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        try {
            return context.getContentResolver().update(uri, values, null, null) > 0;
        } catch (Exception e) {
            Logger.warn(e);
            return false;
        }
    }

    /** Moves the content of from into the existing document to and deletes from. */
    public static boolean renameDocument(Context context, Uri from, Uri to) {
        if (from == null || to == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(from.getScheme())
                && ContentResolver.SCHEME_FILE.equals(to.getScheme())) {
            File target = new File(to.getPath());
            return target.delete() && new File(from.getPath()).renameTo(target);
        }
        return copy(context, from, to) && deleteDocument(context, from);
    }

    /** True when the document exists and can be opened for reading. */
    public static boolean canRead(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).canRead();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes the document; true when it is gone. */
    public static boolean deleteDocument(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new File(uri.getPath()).delete();
            }
            if (DocumentsContract.isDocumentUri(context, uri)) {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            Logger.warn(e);
            return false;
        }
    }

    /** Creates the empty file name in the cache folder dir; its path, or null. */
    public static String create(Context context, String dir, String name) {
        return PathUtils.createCacheFile(context, dir, name);
    }

    /** Deletes the file at path; true when it was deleted. */
    public static boolean delete(String path) {
        return FileUtils.delete(path);
    }
}
