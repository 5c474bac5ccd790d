/*
 * Loads the home page store and its state in onCreate, before the view exists, so that
 * buildOptions in a subclass can read state. onViewCreated registers the option binder, sets up
 * the list and fills it once with buildOptions. Taps from the binder reach onOptionClicked with
 * the item and its position. The toolbar title comes from the "title" argument.
 */
package app.ui.options;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.ToolbarUtils;
import app.browser.inject.FileRepositoryProvider;
import app.main.ui.options.list.items.OptionItem;
import app.main.ui.options.list.items.OptionItemBinder;
import app.main.ui.settings.HomePageState;
import app.main.ui.settings.HomePageStore;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.toolbar.ToolbarMenu;

/**
 * A page of home page options: the rows of buildOptions, whose clicks and slider moves go to
 * onOptionClicked. The page's title comes in the arguments (see {@link #withTitle}).
 */
public abstract class BaseOptionsFragment extends BaseFragment {

    public HomePageStore settingsStore;
    public HomePageState state;
    /** The rows; setItems shows the new rows at once. */
    public final MultiTypeAdapter adapter = new MultiTypeAdapter(java.util.Collections.emptyList()) {
        @Override
        public void setItems(List<?> items) {
            super.setItems(items);
            notifyDataSetChanged();
        }
    };

    /** Arguments that give the page its title. */
    public static Bundle withTitle(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsStore = FileRepositoryProvider.getHomePageStore();
        state = settingsStore.getState();
    }

    public abstract List<OptionItem> buildOptions();

    /**
     * Does nothing by default; a subclass overrides it to act on the option.
     */
    public void onOptionClicked(OptionItem option, int position) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.register(OptionItem.class,
                new OptionItemBinder((v, position, item) -> onOptionClicked(item, position)));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        adapter.setItems(buildOptions());
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        Bundle args = getArguments();
        // With no arguments, the title is null.
        ToolbarUtils.setTitle(toolbar, args == null ? null : args.getString("title"));
    }
}
