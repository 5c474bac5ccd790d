package mark.via;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.browser.inject.FileRepositoryProvider;
import app.core.ai.provider.Provider;
import mark.via.stub.ChatServer;

import app.core.data.settings.AppSettingsHolder;
import mark.via.stub.FilterListServer;
import mark.via.stub.SyncServerStub;

/**
 * The program's start under Robolectric, which stands in for the device: starts Shell (with the
 * intent action given as -Daction=...), prints the texts the screen shows and writes a picture of
 * it to target/shell.png. The filter lists come from stubs/lists, served on the loopback port
 * -Dfilterlists.port=... (any free one by default). README: mvn -q test -Dtest=ShellStart
 * it to target/shell.png. It starts the AI service stand-in first (port -Dchat.port=..., any free one
 * by default) and adds it as the assistant's service "Local". README: mvn -q test -Dtest=ShellStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShellStart {

    @Test
    public void start() throws Exception {
        // A port of 0, the default, lets the server take any free port; the address it returns is
        // what the settings get.
        String lists = FilterListServer.start(new File("stubs/lists"), Integer.getInteger("filterlists.port", 0));
        // commit writes synchronously, so the value is stored before Shell is created below.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putString(AppSettingsHolder.KEY_FILTER_URL, lists).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String action = System.getProperty("action");
        // A missing or empty -Daction keeps ACTION_MAIN.
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        SyncServerStub sync = SyncServerStub.start(Integer.getInteger("sync.port", 0));
        sync.addAccount("demo", "demo");
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString(AppSettingsHolder.KEY_SERVER_URL, sync.getUrl()).commit();
        System.out.println("Sync server stand-in at " + sync.getUrl() + " (account demo/demo)");
        // The same key is given to the server here and to the provider below.
        ChatServer chat = ChatServer.start(Integer.getInteger("chat.port", 0), "local-key");
        Shell shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        Provider local = new Provider();
        local.setId("local");
        local.setName("Local");
        local.setUrl(chat.baseUrl());
        local.setApiKey("local-key");
        local.setModels(Arrays.asList("echo"));
        FileRepositoryProvider.getProviders().add(local);
        System.out.println("AI service stand-in at " + chat.baseUrl());
        // Runs queued main-thread work so the screen settles before it is read.
        ShadowLooper.idleMainLooper();
        View root = shell.getWindow().getDecorView();
        System.out.println("Screen of " + shell.getClass().getName() + ":");
        printTexts(root, "  ");
        // 1080 by 1920 pixels is the configured 360 by 640 dp screen at the xxhdpi factor of 3, so
        // the picture keeps the layout the qualifiers give.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/shell.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture written to target/shell.png");
        chat.stop();
    }

    private static void printTexts(View view, String indent) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A TextView's text wins over its hint; the hint is printed, in brackets, only when
            // the text is empty.
            if (text.length() > 0) {
                System.out.println(indent + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "[" + hint + "]");
            }
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so all lines share one level whatever the
                // nesting depth.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
