/*
 * Tests BookmarkRepository and FolderViewModel directly, without a screen. setUp initialises the
 * provider with the application and makes a fresh view model; titles reads the model's current
 * items, naming the fixed entry "..". The tests cover folder moves that would form a cycle, drag
 * order under both sort modes, and a round trip through BookmarkHtml.
 */
package app.bookmarks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.core.util.Pair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.inject.FileRepositoryProvider;
import app.main.common.util.BookmarkHtml;
import app.main.data.bookmarks.BookmarkRepository;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    private BookmarkRepository store;
    private FolderViewModel folders;

    @Before
    public void setUp() {
        FileRepositoryProvider.init(RuntimeEnvironment.getApplication());
        store = FileRepositoryProvider.getBookmarks();
        folders = new FolderViewModel();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (BookmarkListItem item : folders.getItems().getValue()) {
            titles.add(item.isFixed() ? ".." : item.getTitle());
        }
        return titles;
    }

    @Test
    public void aFolderDoesNotGoIntoItselfOrAFolderInIt() {
        String a = store.addFolder("A", "");
        String b = store.addFolder("B", a);
        // updateFolder returns false when the new parent is the folder itself or a folder inside
        // it.
        assertFalse(store.updateFolder(a, "A", a));
        assertFalse(store.updateFolder(a, "A", b));
        folders.openFolder(b);
        folders.enterFolder(null);
        // Row 0 at the top level is A; moving it into its own child B is refused, so its parent
        // stays empty.
        folders.moveSelected(new int[]{0}, b);
        assertEquals("", store.getFolder(a).getParentId());
    }

    @Test
    public void aDragIsStoredTheWayEitherOrderShowsIt() {
        store.addBookmark("z", "https://z.example/", "");
        store.addBookmark("y", "https://y.example/", "");
        store.addBookmark("x", "https://x.example/", "");
        folders.enterFolder(null);
        // Added z, y, x and shown x, y, z: newest first.
        assertEquals(List.of("x", "y", "z"), titles());
        folders.moveItem(0, 2);
        // moveItem changes the shown list and saveOrder stores it; x moves from 0 to 2, and reload
        // proves y, z, x was kept.
        folders.saveOrder(0, 2);
        folders.reload();
        assertEquals(List.of("y", "z", "x"), titles());

        folders.setSortMode(1);
        // Sort mode 1 shows the stored order reversed.
        assertEquals(List.of("x", "z", "y"), titles());
        folders.moveItem(0, 1);
        folders.saveOrder(0, 1);
        folders.setSortMode(0);
        // In mode 1, x, z, y becomes z, x, y after moving 0 to 1; back in mode 0 that reads
        // reversed as y, x, z, so one stored order serves both.
        assertEquals(List.of("y", "x", "z"), titles());
    }

    @Test
    public void theBookmarkFileKeepsNestedFoldersAndOddText() throws Exception {
        String a = store.addFolder("A & <co>", "");
        String b = store.addFolder("B", a);
        store.addBookmark("Say \"hi\"", "https://q.example/?a=1&b=2", b);
        store.addBookmark("Top", "https://top.example/", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write reports 2 for this data of two folders and two bookmarks.
        assertEquals(2, BookmarkHtml.write(out, new Pair<>(store.getFolders(), store.getBookmarks())));

        Pair<List<FolderItem>, List<BookmarkItem>> read =
                BookmarkHtml.read(new ByteArrayInputStream(out.toByteArray()));
        FolderItem readA = read.first.get(0);
        FolderItem readB = read.first.get(1);
        assertEquals("A & <co>", readA.getTitle());
        // Read folders get fresh ids, yet nesting is kept: B's parent is the read A, and the
        // bookmark points at the read B.
        assertEquals(readA.getId(), readB.getParentId());
        assertEquals(readB.getId(), read.second.get(0).getFolderId());
        assertEquals("Say \"hi\"", read.second.get(0).getTitle());
        // Ampersands, angle brackets and quotes in titles and URLs come back unchanged.
        assertEquals("https://q.example/?a=1&b=2", read.second.get(0).getUrl());
        assertEquals("", read.second.get(1).getFolderId());
    }
}
