/*
 * Gathers stateless helpers that share one table of built-in services: findBuiltIn looks a row up
 * by id and getHelpUrl by exact base URL. The rest make list and search strings, fill placeholders
 * at send time and format a test result.
 */
package app.core.data.item;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.core.ai.provider.Provider;
import app.core.ai.provider.TestResult;
import app.core.prompt.model.Attachment;
import lib.kit.common.util.StringUtils;

/**
 * Text helpers of the assistant: template previews and placeholders, the built-in AI services
 * and the text of a connection test.
 */
public final class PromptTextUtils {

    /** Built-in services: id, name, base URL, page to get a key, first model. */
    private static final String[][] BUILT_IN = {
            {"openai", "OpenAI", "https://api.openai.com/v1",
                    "https://platform.openai.com/api-keys", "gpt-4o-mini"},
    };

    private PromptTextUtils() {
    }

    /** The template text on one line, cut to 80 characters, for lists. */
    public static String buildPreview(String content, int type) {
        // Every run of white space, line ends included, collapses to one space before cutting, so
        // a two-line text fits one row.
        String line = StringUtils.orEmpty(content).replaceAll("\\s+", " ").trim();
        return StringUtils.truncate(line, 80);
    }

    /** The preview as searches match it: lower case. */
    public static String buildSearchKey(String preview) {
        // Root locale keeps the lowering the same whatever the device language.
        return preview == null ? "" : preview.toLowerCase(Locale.ROOT);
    }

    /**
     * The template text with its placeholders filled: {{input}} by the typed text, {{time}} by
     * the time now and {{webpage_url}}, {{webpage_title}}, {{webpage_content}} by the page (empty
     * without one).
     */
    public static String fill(String content, String input, Attachment page) {
        Attachment source = page == null ? new Attachment(null, null, null) : page;
        // Each replace works on the previous result, so typed text containing {{time}} or a
        // webpage placeholder is filled too; content or input being null throws.
        return content.replace("{{input}}", input)
                .replace("{{time}}", DateFormat.getDateTimeInstance().format(new Date()))
                .replace("{{webpage_url}}", StringUtils.orEmpty(source.getUrl()))
                .replace("{{webpage_title}}", StringUtils.orEmpty(source.getTitle()))
                .replace("{{webpage_content}}", StringUtils.orEmpty(source.getContent()));
    }

    /** The built-in service with this id, as a new entry (no id of its own), or null. */
    public static Provider findBuiltIn(String id) {
        for (String[] entry : BUILT_IN) {
            if (entry[0].equals(id)) {
                Provider provider = new Provider();
                provider.setName(entry[1]);
                provider.setUrl(entry[2]);
                // Copied into an ArrayList so the caller can add models; Arrays.asList alone is
                // fixed-size.
                provider.setModels(new ArrayList<>(Arrays.asList(entry[4])));
                // Id, API key, order and timestamps stay unset.
                return provider;
            }
        }
        return null;
    }

    /** The page where a key for the built-in service at this base URL is got, or null. */
    public static String getHelpUrl(String url) {
        for (String[] entry : BUILT_IN) {
            // Exact match, so a trailing slash on the base URL finds no page.
            if (entry[2].equals(url)) {
                return entry[3];
            }
        }
        return null;
    }

    /** The text of a successful test: the model, its answer and how long it took. */
    public static CharSequence formatResult(Context context, TestResult result) {
        // E.g. model gpt-4o-mini, text OK and 850 give "gpt-4o-mini: OK (850 ms)".
        return result.getModel() + ": " + result.getText() + " (" + result.getElapsed() + " ms)";
    }
}
