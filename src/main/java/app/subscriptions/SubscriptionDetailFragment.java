/*
 * Shows a filter subscription's file path followed by the header of its list. The file is read on
 * the main thread when the content view is created, and the toolbar title comes from the
 * arguments. newInstance only builds the argument bundle, which the caller attaches to the
 * fragment.
 */
package app.subscriptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.browser.common.base.BaseEditorFragment;
import app.browser.common.util.ToolbarUtils;
import i.a.x.h0.FileUtils;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.DimensionUtil;
import mark.vib.R;

/**
 * The details of a filter subscription: its title, where its list is kept, and the header of the
 * downloaded list (title, version, expiry ...).
 */
public class SubscriptionDetailFragment extends BaseEditorFragment {

    public static Bundle newInstance(String filePath, String title) {
        Bundle args = new Bundle();
        args.putString("path", filePath);
        args.putString("title", title);
        return args;
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        String title = requireArguments().getString("title");
        // Falls back to a string resource when no title was passed.
        ToolbarUtils.setTitle(menu, title != null ? title : getString(R.string.str0166));
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        String path = requireArguments().getString("path");
        // A null result from readText gives no lines, so only the path shows.
        String text = FileUtils.readText(new File(path));
        StringBuilder details = new StringBuilder(path);
        // The header is the run of leading lines that start with "!" or "["; the first other line
        // ends it. For "[Adblock]\n! Title: X\nrule", two lines are added.
        for (String line : text == null ? new String[0] : text.split("\n")) {
            // A blank line also ends the header, since it starts with neither character.
            if (!line.startsWith("!") && !line.startsWith("[")) {
                break;
            }
            details.append('\n').append(line);
        }
        TextView view = new TextView(requireContext());
        int padding = DimensionUtil.dp(requireContext(), 16);
        view.setPadding(padding, padding, padding, padding);
        view.setTextIsSelectable(true);
        view.setText(details);
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(view);
        return scroll;
    }
}
