/*
 * Drives the downloads page end to end under Robolectric. Each test builds the Shell activity,
 * seeds FileStore records and files under the repository root, opens the page through its menu,
 * and then acts on rows, dialogs and the bottom bar as a user would. A loopback HTTP server on a
 * daemon thread answers the page's downloads from the served map and logs every Range header into
 * ranges. When cut is set, the server drops one response halfway so that resuming can be tested.
 * Tests wait with waitFor for background work, then assert on the page's list, the store, files on
 * disk, toasts and started intents.
 */
package app.files.ui;

import static mark.via.Pages.choose;
import static mark.via.Pages.dialog;
import static mark.via.Pages.fields;
import static mark.via.Pages.idle;
import static mark.via.Pages.open;
import static mark.via.Pages.press;
import static mark.via.Pages.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.inject.FileRepositoryProvider;
import app.offline.pdf.PdfViewerFragment;
import d.h.d.FileDatabase;
import d.h.d.FileStore;
import d.h.d.e.e.FileEntry;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {

    /**
     * Response bodies keyed by request path, such as "/a.txt"; a path missing here gets a 404 with
     * an empty body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * The Range header of each request in arrival order, null when a request sent none, so index 1
     * is the second request since setUp.
     */
    private final List<String> ranges = new ArrayList<>();
    /** The next response stops halfway and closes the connection. */
    private volatile boolean cut;
    /**
     * Bound in setUp to a free loopback port; closing it in tearDown ends the serve loop.
     */
    private ServerSocket server;
    private ActivityController<Shell> controller;
    private Shell shell;
    private FileStore store;
    /**
     * Folder path from FileRepositoryProvider where record writes files and whose loose files the
     * page also lists.
     */
    private String root;
    /**
     * Set by openPage and replaced on each call.
     */
    private FileBrowserFragment page;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; binding to loopback keeps
        // requests inside the test machine.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // Daemon, so a serve loop blocked in accept cannot keep the test JVM running.
        thread.setDaemon(true);
        thread.start();
        // setup() drives the activity through create, start and resume, so its views exist before
        // any test opens a page.
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        store = FileDatabase.get(shell);
        root = FileRepositoryProvider.instance().getRootPath();
        // record writes files here, so the folder must exist before the first test step.
        new File(root).mkdirs();
    }

    @After
    public void tearDown() throws IOException {
        // Makes the pending accept throw; the catch swallows that, and isClosed then ends the
        // loop.
        server.close();
    }

    /** Answers GET requests from served, honouring Range; a cut response stops halfway. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // The request line reads "GET /path HTTP/1.1", so the second token is the path
                // looked up in served.
                String path = in.readLine().split(" ")[1];
                String range = null;
                // Headers end at the blank line; a connection closed before it makes readLine
                // return null, and the resulting exception is caught below.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("range:")) {
                        // Keeps the value after the six-character "range:" prefix, for example
                        // "bytes=20000-".
                        range = line.substring(6).trim();
                    }
                }
                ranges.add(range);
                byte[] body = served.get(path);
                OutputStream out = socket.getOutputStream();
                if (body == null) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // continue still leaves the try block, so the socket closes and the client
                    // sees the end of the empty reply.
                    continue;
                }
                // Strips every non-digit, so "bytes=20000-" gives 20000, the open-ended form the
                // resuming download sends.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // Content-Length always promises the full remainder, even for a cut response, so
                // after a cut the client sees a body shorter than announced.
                out.write(((from > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // With cut set only half the remainder goes out: a 40,000-byte body from offset 0
                // sends 20,000 bytes before the socket closes.
                out.write(body, from, cut ? (body.length - from) / 2 : body.length - from);
                // Only one response is cut; a 404 leaves cut set because continue skips this line.
                cut = false;
            } catch (IOException | RuntimeException e) {
                // the next request
            }
        }
    }

    private String url(String path) {
        // Records point their path here, so any download the page starts is answered from the
        // served map.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + path;
    }

    /** A finished download of name, its file holding text. */
    private FileEntry record(String name, String text, int status) throws IOException {
        FileEntry entry = new FileEntry();
        entry.setName(name);
        entry.setParent(root);
        entry.setPath(url("/" + name));
        entry.setMimeType(lib.core.io.mime.MimeTypes.getMimeType(name, null));
        entry.setStatus(status);
        // With null text no file is written, and uri, size and current stay unset, as for a
        // download that has not begun.
        if (text != null) {
            File file = new File(root, name);
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            entry.setUri(Uri.fromFile(file));
            entry.setSize(file.length());
            entry.setCurrent(file.length());
        }
        // insert returns the new row id; keeping it lets tests read back with
        // store.get(entry.getId()) whatever the page changed.
        entry.setId(store.insert(entry));
        return entry;
    }

    /** Opens the downloads from the main menu, as a user does, and waits for its rows. */
    private void openPage(int rows) {
        page = open(shell, 4);
        // Waits for both the data list and the laid-out children, so row(i) finds a bound holder
        // straight after.
        waitFor(() -> page.fileList.size() == rows && page.listView.getChildCount() == rows);
    }

    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    private void clickBar(int id) {
        // idle runs the main looper so the click's dialog or mode change has happened before the
        // test goes on.
        page.bottomBar.findViewById(id).performClick();
        idle();
    }

    private FileAdapter.Holder row(int position) {
        // Only laid-out positions have a holder, which is why openPage also waits on the child
        // count.
        return (FileAdapter.Holder) page.listView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsDownloadsAndFolderFilesNewestFirst() throws IOException {
        // older's date is set to 1000 after insert, so it sorts below the other record and below
        // loose.txt, whose last-modified time is 2,000,000.
        FileEntry older = record("old.txt", "a", FileEntry.STATUS_DONE);
        older.setDate(1000);
        store.update(older);
        record("new.txt", "b", FileEntry.STATUS_DONE);
        // loose.txt has no store record; the page still lists it, as an ExternalEntry, placed
        // between the two downloads by time.
        Files.write(new File(root, "loose.txt").toPath(), new byte[3]);
        new File(root, "loose.txt").setLastModified(2_000_000L);
        openPage(3);
        assertEquals("new.txt", page.fileList.get(0).getName());
        assertTrue(page.fileList.get(1) instanceof ExternalEntry);
        assertEquals("old.txt", page.fileList.get(2).getName());
        assertEquals(View.GONE, page.emptyView.getVisibility());
    }

    @Test
    public void filterShowsOnlyThatType() throws IOException {
        record("a.pdf", "x", FileEntry.STATUS_DONE);
        record("b.zip", "x", FileEntry.STATUS_DONE);
        record("c.png", "x", FileEntry.STATUS_DONE);
        openPage(3);
        page.filterGroup.check(R.id.id0040);
        // The filter re-queries off the main thread, hence the wait for one row before reading it.
        waitFor(() -> page.fileList.size() == 1);
        assertEquals("b.zip", page.fileList.get(0).getName());
    }

    @Test
    public void rowOpensTheFileInAnotherApp() throws IOException {
        record("a.pdf", "x", FileEntry.STATUS_DONE);
        openPage(1);
        // A plain row click hands the file to another app through ACTION_VIEW, with the MIME type
        // recorded from its name.
        row(0).itemView.performClick();
        Intent started = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("a.pdf", started.getData().getLastPathSegment());
    }

    @Test
    public void openWithoutAnAppShowsPdfsInTheViewerAndSaysSoForOthers() throws IOException {
        FileEntry pdf = record("a.pdf", "x", FileEntry.STATUS_DONE);
        record("b.bin", "x", FileEntry.STATUS_DONE);
        openPage(2);
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves,
        // so each openItem below finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Index 0 is b.bin, the later record; with no app it only gets the toast checked next.
        page.openItem(page.fileList.get(0), true);
        assertEquals(shell.getString(R.string.str0235), ShadowToast.getTextOfLatestToast());
        // The pdf instead falls back to PdfViewerFragment, which receives the file's uri string as
        // pdfPath; idle lets the fragment transaction commit.
        page.openItem(page.fileList.get(1), true);
        idle();
        PdfViewerFragment viewer = (PdfViewerFragment) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
        assertEquals(pdf.getUri().toString(), viewer.requireArguments().getString("pdfPath"));
    }

    @Test
    public void renameMovesTheFile() throws IOException {
        FileEntry entry = record("a.txt", "content", FileEntry.STATUS_DONE);
        openPage(1);
        page.showRenameDialog(0);
        // fields() returns the dialog's text fields, and the first holds the name.
        fields().get(0).setText("b.txt");
        press(R.id.id00c4);
        // The rename runs off the main thread, so the test waits on the store instead of asserting
        // at once.
        waitFor(() -> "b.txt".equals(store.get(entry.getId()).getName()));
        assertEquals("content", text("b.txt"));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void renameOntoATakenNameKeepsTheOtherFile() throws IOException {
        FileEntry entry = record("a.txt", "mine", FileEntry.STATUS_DONE);
        // c.txt exists only on disk, so the list has two rows and the record's index must be
        // looked up rather than assumed to be 0.
        Files.write(new File(root, "c.txt").toPath(), "theirs".getBytes(StandardCharsets.UTF_8));
        openPage(2);
        page.showRenameDialog(page.indexOfId(entry.getId(), false));
        fields().get(0).setText("c.txt");
        press(R.id.id00c4);
        waitFor(() -> !"a.txt".equals(store.get(entry.getId()).getName()));
        // The clash is settled by numbering the new name, leaving the loose file's contents
        // untouched.
        assertEquals("c (1).txt", store.get(entry.getId()).getName());
        assertEquals("theirs", text("c.txt"));
    }

    @Test
    public void downloadAgainFetchesTheFileAnew() throws IOException {
        FileEntry entry = record("a.txt", "old", FileEntry.STATUS_DONE);
        // 13 bytes; the record is already STATUS_DONE, so the wait below also needs current to
        // reach 13 to know the new download ended.
        served.put("/a.txt", "fresh content".getBytes(StandardCharsets.UTF_8));
        openPage(1);
        page.showItemMenu(page.listView, 0);
        // Picks from the row's menu, and press answers the dialog that follows.
        choose(2);
        press(R.id.id00c4);
        waitFor(() -> store.get(entry.getId()).getStatus() == FileEntry.STATUS_DONE && store.get(entry.getId()).getCurrent() == 13);
        // The name is read from the store again, so the file is looked up under whatever name the
        // record ends with.
        assertEquals("fresh content", text(store.get(entry.getId()).getName()));
    }

    @Test
    public void deleteRemovesTheRecordAndOnRequestTheFile() throws IOException {
        FileEntry entry = record("a.txt", "x", FileEntry.STATUS_DONE);
        openPage(1);
        page.showRemoveDialog(0);
        // The dialog's R.id.id007e view is clicked before pressing, and the asserts then expect
        // both the record and a.txt to be gone.
        dialog().findViewById(R.id.id007e).performClick();
        press(R.id.id00c4);
        waitFor(() -> page.fileList.isEmpty());
        assertNull(store.get(entry.getId()));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void copyLinkPutsTheSourceOnTheClipboard() throws IOException {
        FileEntry entry = record("a.txt", "x", FileEntry.STATUS_DONE);
        openPage(1);
        page.copyItemPath(0);
        ClipboardManager clipboard = shell.getSystemService(ClipboardManager.class);
        // The copied text is the entry's source URL, not the local file.
        assertEquals(entry.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(shell.getString(R.string.str03a1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheFile() throws IOException {
        record("a.txt", "x", FileEntry.STATUS_DONE);
        openPage(1);
        page.shareItem(0);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        // The started activity is a chooser, and the ACTION_SEND it offers sits in its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("a.txt", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void qrCodeInADownloadedImageOpensItsLink() throws Exception {
        String link = url("/from-qr");
        // Encodes the server link as a 200 by 200 QR matrix, then paints set modules black and the
        // rest white into a bitmap the page can decode.
        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, "qr.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null text keeps record from overwriting the PNG; the uri and size are then set by hand
        // and saved with update.
        FileEntry entry = record("qr.png", null, FileEntry.STATUS_DONE);
        entry.setUri(Uri.fromFile(new File(root, "qr.png")));
        entry.setSize(new File(root, "qr.png").length());
        store.update(entry);
        openPage(1);
        page.showItemMenu(page.listView.getChildAt(0), 0);
        // Decoding runs in the background once the menu opens; qrTexts maps the entry id to the
        // decoded text, and the menu item is chosen only after it appears.
        waitFor(() -> link.equals(page.qrTexts.get(entry.getId())));
        choose(7);
        press(R.id.id00c2);
        // The intent the page started is fed back to the activity, which loads the link into its
        // current tab.
        controller.newIntent(shadowOf(shell).getNextStartedActivity());
        assertEquals(link, shell.tabs.get(shell.currentTab));
    }

    @Test
    public void addedLinkIsDownloadedIntoTheFolder() throws IOException {
        served.put("/new.bin", "payload".getBytes(StandardCharsets.UTF_8));
        openPage(0);
        clickBar(R.id.id00ae);
        fields().get(0).setText(url("/new.bin"));
        press(R.id.id00c4);
        // The new row appears at once, before the download finishes, so no wait is needed here.
        assertEquals(url("/new.bin"), page.fileList.get(0).getPath());
        long id = page.fileList.get(0).getId();
        // The file is named after the URL's last segment and holds the served bytes.
        waitFor(() -> store.get(id).getStatus() == FileEntry.STATUS_DONE);
        assertEquals("payload", text("new.bin"));
    }

    @Test
    public void rowButtonStartsAWaitingDownload() throws IOException {
        served.put("/w.bin", "waited".getBytes(StandardCharsets.UTF_8));
        // A pending record with no file yet; the row's action button is what starts it.
        FileEntry entry = record("w.bin", null, FileEntry.STATUS_PENDING);
        openPage(1);
        row(0).action.performClick();
        waitFor(() -> store.get(entry.getId()).getStatus() == FileEntry.STATUS_DONE);
        assertEquals("waited", text("w.bin"));
    }

    @Test
    public void linkAddedBeforeTheFolderGrantIsSavedAfterIt() {
        // A document-tree URI as root means files need a folder grant before they can be written.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        FileRepositoryProvider.instance().setRootPath(tree.toString());
        openPage(0);
        clickBar(R.id.id00ae);
        fields().get(0).setText(url("/g.bin"));
        press(R.id.id00c4);
        // Adding a link first asks for that grant through the dialog text str0393.
        assertEquals(shell.getString(R.string.str0393), ((android.widget.TextView) dialog().findViewById(R.id.id00e4)).getText().toString());
        press(R.id.id00c4);
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        // Returning the tree from the picker lets the page persist the permission and only then
        // store the link's record.
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals(1, shell.getContentResolver().getPersistedUriPermissions().size());
        List<FileEntry> saved = store.getAll();
        assertEquals(1, saved.size());
        assertEquals(url("/g.bin"), saved.get(0).getPath());
        // The saved record's parent is the granted tree; /g.bin is not served, so only the record
        // is checked, not a download.
        assertEquals(tree.toString(), saved.get(0).getParent());
    }

    @Test
    public void selectionDeletesTheSelectedRows() throws IOException {
        record("a.txt", "x", FileEntry.STATUS_DONE);
        record("b.txt", "x", FileEntry.STATUS_DONE);
        record("c.txt", "x", FileEntry.STATUS_DONE);
        openPage(3);
        // R.id.id00b0 enters selection mode; the next two clicks of R.id.id00b6 select all three
        // rows and then clear them.
        clickBar(R.id.id00b0);
        clickBar(R.id.id00b6);
        assertEquals(3, page.selectionManager.getCount());
        clickBar(R.id.id00b6);
        assertEquals(0, page.selectionManager.getCount());
        // In selection mode a row click selects instead of opening; rows 0 and 2 are the outer
        // records in either sort order, so b.txt remains.
        row(0).itemView.performClick();
        row(2).itemView.performClick();
        clickBar(R.id.id00af);
        press(R.id.id00c4);
        waitFor(() -> page.fileList.size() == 1);
        assertEquals("b.txt", page.fileList.get(0).getName());
        // Deleting ends selection mode and removes the records from the store too.
        assertFalse(page.selectionManager.isActive());
        assertEquals(1, store.getAll().size());
    }

    @Test
    public void rowsFollowTheDownloadLive() throws IOException {
        served.put("/live.bin", new byte[2048]);
        FileEntry entry = record("live.bin", null, FileEntry.STATUS_PENDING);
        openPage(1);
        // The saved event makes the page refresh that entry; the wait watches the page's own copy,
        // not the store.
        FileEvents.onItemSaved(shell, entry.getId());
        waitFor(() -> page.fileList.get(0).getStatus() == FileEntry.STATUS_DONE);
        // idle lets the adapter rebind so the subtitle shows the finished state.
        idle();
        assertEquals(FileAdapter.describe(shell, page.fileList.get(0)), row(0).subtitle.getText().toString());
        // The size comes from the 2048 served bytes, since the pending record had none.
        assertEquals(2048, page.fileList.get(0).getSize());
    }

    @Test
    public void backLeavesSelectionModeAndSwipingLeavesThePage() throws IOException {
        record("a.txt", "x", FileEntry.STATUS_DONE);
        openPage(1);
        clickBar(R.id.id00b0);
        // With selection active, back only leaves selection, and the page stays added.
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(page.selectionManager.isActive());
        assertTrue(page.isAdded());
        View frame = page.requireView();
        long time = SystemClock.uptimeMillis();
        // Starts the drag 2 pixels from the left edge, then moves 20 pixels per event to the full
        // width before lifting, a swipe across the page.
        frame.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, 100, 0));
        for (int x = 20; x <= frame.getWidth(); x += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, frame.getWidth(), 100, 0));
        // One second of looper time lets the dismissal and the fragment removal finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    @Test
    public void interruptedDownloadResumesWhereItStopped() throws IOException {
        // Each byte holds its index mod 256, so a chunk written at the wrong offset fails the
        // final comparison.
        byte[] body = new byte[40_000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        served.put("/big.bin", body);
        // The first download gets 20,000 of 40,000 bytes and a closed socket, so it ends as
        // failed.
        cut = true;
        FileEntry entry = record("big.bin", null, FileEntry.STATUS_PENDING);
        openPage(1);
        row(0).action.performClick();
        waitFor(() -> store.get(entry.getId()).getStatus() == FileEntry.STATUS_FAILED);
        // The partial file stays on disk, which the resume then builds on.
        assertEquals(20_000, new File(root, "big.bin").length());
        row(0).action.performClick();
        waitFor(() -> store.get(entry.getId()).getStatus() == FileEntry.STATUS_DONE);
        // ranges.get(0) is the first, unranged request; the second asks from byte 20000, and the
        // server answers 206 with the rest.
        assertEquals("bytes=20000-", ranges.get(1));
        assertArrayEquals(body, Files.readAllBytes(new File(root, "big.bin").toPath()));
    }

    @Test
    public void serverErrorShowsOnTheRow() throws IOException {
        // gone.bin is not in served, so the server replies 404.
        FileEntry entry = record("gone.bin", null, FileEntry.STATUS_PENDING);
        openPage(1);
        row(0).action.performClick();
        waitFor(() -> page.fileList.get(0).getStatus() == FileEntry.STATUS_FAILED);
        idle();
        // The row's subtitle carries the HTTP status inside the download_failed text.
        assertEquals(shell.getString(R.string.download_failed, "HTTP 404"), row(0).subtitle.getText().toString());
        assertEquals(FileEntry.STATUS_FAILED, store.get(entry.getId()).getStatus());
    }
}
