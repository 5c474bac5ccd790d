package app.main.common.util;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;

/**
 * The bookmark file that browsers exchange (the Netscape bookmark file): folders are H3 headings
 * each followed by a DL list of their contents, bookmarks are A links with an HREF.
 */
public final class BookmarkHtml {

    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z0-9]+)([^>]*)>");
    private static final Pattern HREF =
            Pattern.compile("HREF\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    private BookmarkHtml() {
    }

    /**
     * Reads folders and bookmarks; ids are made up for this file, and an item at the top level
     * has the root folder.
     */
    public static Pair<List<FolderItem>, List<BookmarkItem>> read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        }
        List<FolderItem> folders = new ArrayList<>();
        List<BookmarkItem> bookmarks = new ArrayList<>();
        Deque<String> open = new ArrayDeque<>();
        String pendingFolder = null;
        Matcher tag = TAG.matcher(text);
        while (tag.find()) {
            String name = tag.group(2).toUpperCase();
            boolean closing = !tag.group(1).isEmpty();
            String parent = open.isEmpty() ? FolderItem.ROOT_ID : open.peek();
            if (name.equals("DL")) {
                if (closing) {
                    if (!open.isEmpty()) {
                        open.pop();
                    }
                } else {
                    open.push(pendingFolder != null ? pendingFolder : parent);
                    pendingFolder = null;
                }
            } else if (!closing && (name.equals("H3") || name.equals("A"))) {
                int end = text.indexOf("</", tag.end());
                String title = unescape(text.substring(tag.end(), end < 0 ? text.length() : end)).trim();
                if (name.equals("H3")) {
                    pendingFolder = "f" + folders.size();
                    folders.add(new FolderItem(pendingFolder, title, parent));
                } else {
                    Matcher href = HREF.matcher(tag.group(3));
                    if (href.find()) {
                        String url = href.group(2) != null ? href.group(2)
                                : href.group(3) != null ? href.group(3) : href.group(4);
                        bookmarks.add(new BookmarkItem("b" + bookmarks.size(), title,
                                unescape(url), parent));
                    }
                }
            }
        }
        return new Pair<>(folders, bookmarks);
    }

    /** Writes the folders and bookmarks as a tree from the root; returns the bookmarks written. */
    public static int write(OutputStream out, Pair<List<FolderItem>, List<BookmarkItem>> data)
            throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                + "<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n");
        int count = writeFolder(writer, FolderItem.ROOT_ID, data.first, data.second, "");
        writer.flush();
        out.close();
        return count;
    }

    private static int writeFolder(Writer writer, String folderId, List<FolderItem> folders,
                                   List<BookmarkItem> bookmarks, String indent) throws IOException {
        int count = 0;
        writer.write(indent + "<DL><p>\n");
        for (FolderItem folder : folders) {
            if (FolderItem.isSame(folderId, folder.getParentId())) {
                writer.write(indent + "    <DT><H3>" + escape(folder.getTitle()) + "</H3>\n");
                count += writeFolder(writer, folder.getId(), folders, bookmarks, indent + "    ");
            }
        }
        for (BookmarkItem bookmark : bookmarks) {
            if (FolderItem.isSame(folderId, bookmark.getFolderId())) {
                writer.write(indent + "    <DT><A HREF=\"" + escape(bookmark.getUrl()) + "\">"
                        + escape(bookmark.getTitle()) + "</A>\n");
                count++;
            }
        }
        writer.write(indent + "</DL><p>\n");
        return count;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
