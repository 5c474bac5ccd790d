/*
 * Robolectric tests that write options through AppSettingsHolder, start Shell and check that it
 * applies them: orientation and the fullscreen flag, downloads sent through a proxy to a chosen
 * volume and opened in a chosen player, and tabs restored by restore mode. Each test sets its
 * options before Shell starts, and Pages starts and drives Shell.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.browser.common.util.HttpProxy;
import app.core.data.settings.AppSettingsHolder;
import app.files.ui.FileBrowserFragment;
import d.h.d.FileDatabase;
import d.h.d.e.e.FileEntry;
import mark.vib.R;

/** Settings that Shell reads when it starts: the screen, the app's connections, the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettingsHolder settings = new AppSettingsHolder(context);

    @After
    public void tearDown() {
        HttpProxy.apply("");
    }

    @Test
    public void orientationAndStatusBarAreReadAtStart() {
        // Option 3 is expected to come out as SCREEN_ORIENTATION_PORTRAIT once Shell starts.
        settings.setOrientation(3);
        settings.setFullScreen(true);
        Shell shell = Pages.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, shell.getRequestedOrientation());
        assertTrue(fullScreen(shell));
        // This is set after start with no restart, so the check below needs the running Shell to
        // follow the setting and drop FLAG_FULLSCREEN.
        settings.setStatusBarShown(true);
        assertFalse(fullScreen(shell));
    }

    private static boolean fullScreen(Shell shell) {
        return (shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void downloadsGoThroughTheProxyToTheChosenStorageAndVideosToThePlayer() throws Exception {
        // A temporary folder is registered as a mounted volume with fs UUID CARD-1, the value
        // setStorageOption picks, so the download should land in this folder.
        File card = Files.createTempDirectory("card").toFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
            "card", card, "Card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setFsUuid("CARD-1").build());
        settings.setStorageOption("CARD-1");
        settings.setPlayerPackage("org.player");
        ComponentName player = new ComponentName("org.player", "org.player.Play");
        PackageInfo info = new PackageInfo();
        info.packageName = "org.player";
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player,
            IntentFilter.create(Intent.ACTION_VIEW, "video/*"));
        // This is a one-shot proxy on a free loopback port. The thread takes one connection, keeps
        // its request line, skips the headers up to the blank line and answers with the five-byte
        // body video, matching Content-Length 5.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String[] asked = new String[1];
        Thread thread = new Thread(() -> {
            try (Socket socket = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                asked[0] = in.readLine();
                while (!in.readLine().isEmpty()) {
                    // the headers
                }
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\n"
                    + "video").getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
                // the test fails on what it finds
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        settings.setProxy("localhost:" + proxy.getLocalPort());

        Shell shell = Pages.start();
        FileBrowserFragment downloads = Pages.open(shell, 4);
        downloads.bottomBar.findViewById(R.id.id00ae).performClick();
        Pages.idle();
        Pages.fields().get(0).setText("http://videos.test/clip.mp4");
        Pages.press(R.id.id00c4);
        // Takes the first stored entry as the new download, which relies on nothing being stored
        // before this test.
        FileEntry entry = FileDatabase.get(shell).getAll().get(0);
        // Polls until the entry reaches STATUS_DONE, since the transfer does not finish within the
        // click.
        Pages.waitFor(() -> FileDatabase.get(shell).get(entry.getId()).getStatus() == FileEntry.STATUS_DONE);
        proxy.close();
        // A request sent through a proxy carries the absolute URL in its request line, so this
        // form shows the download went through the proxy and not straight to videos.test.
        assertEquals("GET http://videos.test/clip.mp4 HTTP/1.1", asked[0]);
        // The file is expected under the chosen volume's Download folder, named after the URL's
        // last segment.
        File saved = new File(card, Environment.DIRECTORY_DOWNLOADS + "/clip.mp4");
        assertEquals("video", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        downloads.openItem(FileDatabase.get(shell).get(entry.getId()), false);
        assertEquals("org.player", shadowOf(shell).getNextStartedActivity().getPackage());
    }

    @Test
    public void openTabsComeBackAsTheRestoreModeSays() {
        settings.setRestoreMode(1);
        ActivityController<Shell> run = Robolectric.buildActivity(Shell.class).setup();
        run.get().loadUrl("https://a.test/");
        run.get().openTab("https://b.test/", false);
        run.get().openTab("https://private.test/", false);
        // Marks the third tab, index 2, as private, so only a.test and b.test are expected back.
        run.get().privateTabs.add(2); // a private tab is not kept
        // Tab 1 becomes the current tab, which is why b.test is the URL loaded after the restart.
        run.get().selectTab(1);
        run.get().finish();
        // Finishing and then pausing, stopping and destroying plays out a normal exit before the
        // second Shell is built.
        run.pause().stop().destroy();
        run = Robolectric.buildActivity(Shell.class).setup();
        assertEquals(Arrays.asList("https://a.test/", "https://b.test/"), run.get().tabs);
        assertEquals("https://b.test/", shadowOf(run.get().webView).getLastLoadedUrl());
        run.get().finish();
        run.pause().stop().destroy();

        // "After a crash": a run that ended by finishing leaves nothing; one cut off does.
        settings.setRestoreMode(2);
        run = Robolectric.buildActivity(Shell.class).setup();
        assertTrue(run.get().tabs.isEmpty());
        run.get().loadUrl("https://c.test/");
        // Paused and stopped but neither finished nor destroyed, this run stands for one cut off,
        // so the next start restores c.test.
        run.pause().stop();
        assertEquals(Collections.singletonList("https://c.test/"), Pages.start().tabs);
    }
}
