/*
 * Reads a bundled raw resource list and turns it into the text the ad-block pages use.
 */
package i.a.x.h0;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import app.browser.inject.FileRepositoryProvider;
import mark.vib.R;

/** The data files that ship with the app. */
public final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * The filter subscriptions offered, one "address title" a line: the entries of
     * res/raw/filter_lists under the lists folder of the settings.
     */
    public static String getDefaults(Context context) {
        // Called first so the provider is set up with this context before its settings are read.
        FileRepositoryProvider.init(context);
        String folder = FileRepositoryProvider.getSettings().getFilterListUrl();
        StringBuilder defaults = new StringBuilder();
        try (InputStream in = context.getResources().openRawResource(R.raw.filter_lists)) {
            Scanner lines = new Scanner(in, "UTF-8");
            while (lines.hasNextLine()) {
                String line = lines.nextLine().trim();
                // Blank lines (after trimming) and lines starting with ! are skipped. Every other
                // line is joined to the folder with nothing between, so folder F and line " a.txt
                // A " give "Fa.txt A".
                if (!line.isEmpty() && !line.startsWith("!")) {
                    defaults.append(folder).append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // A read failure is logged, and the lines already collected are still returned, which
            // may be an empty string.
            common.log.Logger.error(e);
        }
        return defaults.toString();
    }
}
