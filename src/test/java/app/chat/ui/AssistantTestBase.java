package app.chat.ui;

import static org.robolectric.Shadows.shadowOf;

import static mark.via.Pages.dialog;
import static mark.via.Pages.idle;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.browser.inject.FileRepositoryProvider;
import app.core.ai.provider.Provider;
import mark.via.Pages;
import mark.via.Shell;
import mark.via.stub.ChatServer;
import mark.vib.R;

/** Starts Shell on a page and the chat-completions stand-in with a service pointing at it. */
public abstract class AssistantTestBase {

    public static final String PAGE = "https://example.com/article";

    public ChatServer server;
    public Shell shell;

    @Before
    public void startShell() throws Exception {
        // The server's address is read back through baseUrl() when a service is added, not assumed
        // here.
        server = ChatServer.start(0, "key");
        shell = Pages.start();
        shell.loadUrl(PAGE);
    }

    @After
    public void stopServer() {
        // Stopping after every test means each test's startShell gets a fresh server.
        server.stop();
    }

    /** Adds a service "Local" at the stand-in with this key and these models. */
    public Provider addService(String key, String... models) {
        Provider provider = new Provider();
        // The id is the key plus the model count, so "key" with two models gives "key2".
        provider.setId(key + models.length);
        provider.setName("Local");
        provider.setUrl(server.baseUrl());
        provider.setApiKey(key);
        provider.setModels(Arrays.asList(models));
        FileRepositoryProvider.getProviders().add(provider);
        return provider;
    }

    /** Opens the assistant the way the main menu does. */
    public PromptDialogFragment openAssistant() {
        // Opening the assistant first asks the web view for the page text. The dialog only appears
        // after that callback is answered and the looper is idled.
        shell.onMenuResult(36, 1);
        // The renderer stand-in answers the page-text script with the page's text.
        shadowOf(shell.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Page text\"");
        idle();
        return (PromptDialogFragment) shell.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PromptDialogFragment).findFirst().orElse(null);
    }

    public static ChatFragment chat(PromptDialogFragment dialog) {
        // Page fragments are found through the tag the pager's fragment adapter gives them: "f"
        // followed by the item id.
        return (ChatFragment) dialog.getChildFragmentManager().findFragmentByTag("f1");
    }

    public static SelectableListFragment list(PromptDialogFragment dialog) {
        // Switching to page 0 without animation and idling ensures the list fragment exists before
        // the tag lookup.
        dialog.pager.setCurrentItem(0, false);
        idle();
        return (SelectableListFragment) dialog.getChildFragmentManager().findFragmentByTag("f0");
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 3000 rounds of 10 ms, about 30 seconds. It returns quietly on timeout,
        // so the caller's assertions report the failure.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    public static void send(ChatFragment chat, String text) {
        chat.inputField.setText(text);
        chat.sendButton.performClick();
        idle();
    }

    /** Taps the row at this position in the list of the latest dialog. */
    public static void clickItem(int position) {
        ListView list = dialog().findViewById(R.id.id0081);
        // The adapter's real item id is passed so that listeners reading the id get the value a
        // real tap would give.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The list row holding this view. */
    public static View row(View view) {
        // The view must sit inside a RecyclerView. The loop climbs parents until it reaches the
        // direct child of the list, which is the row.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
