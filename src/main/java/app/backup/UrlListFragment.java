/*
 * Shows the sorted list of domains that have their own site settings, and lets the user add, edit
 * or remove them. hostStore, injected from onAttach, is the source of the list; reloadUrls reads
 * it, sorts it and diffs it into the adapter. Adding a domain or tapping one opens
 * DomainSettingsFragment after registering a result listener. onEditResult reloads the list when
 * the returned flags report a change. A long press on a row offers deletion, which removes the
 * domain from both the store and the adapter.
 */
package app.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.dialog.DialogBuilder;
import lib.common.ui.list.ListDiffCallback;
import lib.common.ui.list.SimpleAdapter;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.ThemeColors;
import app.url.UrlTools;

import app.domain.settings.DomainSettingsFragment;
import app.browser.common.NameComparator;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.ToolbarUtils;
import app.browser.data.site.HostUtils;
import app.browser.data.site.store.DomainSettingsRepository;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;

import java.util.Collections;
import java.util.List;

import mark.vib.R;

public class UrlListFragment extends BaseFragment {
    public DomainSettingsRepository hostStore;
    public SimpleAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new SimpleAdapter<String>(ListItemView.textItem(),
                Collections.emptyList()) {
            @Override
            public void bind(ItemHolder holder, String data, int position) {
                holder.setText(ListItemView.TEXT_ID, data);
            }
        };
        adapter.setOnItemClickListener((v, position) -> onUrlItemClick(v, position));
        adapter.setOnItemLongClickListener((v, position) -> onUrlItemLongClick(v, position));
        recyclerView.setAdapter(adapter);

        reloadUrls();
    }

    public final void reloadUrls() {
        // The list returned by the store is sorted in place with NameComparator and then diffed
        // against the adapter's current items, so only changed rows update.
        List urls = hostStore.getDomains();
        Collections.sort(urls, new NameComparator());
        adapter.submit(urls, new ListDiffCallback(adapter.getItems(), urls));
        // The empty state follows the reloaded list.
        setEmpty(urls.isEmpty());
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, R.string.str005e);

        ToolbarMenu.Item item = new ToolbarMenu.Item(0, 0,
                DrawableUtils.getIcon(requireContext(), R.drawable.draw001e, R.string.str031f), getString(R.string.str0022));
        // The toolbar add button opens the domain entry dialog.
        toolbar.addItem(item, this::onAddClick);
    }

    private void onAddClick(View view) {
        showAddDialog();
    }

    public final void showAddDialog() {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0022)
                .setCanceledOnTouchOutside(false)
                .addEditText("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setNeutralButtonWithResult(android.R.string.ok, this::onUrlEntered)
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    private void onUrlEntered(View view, DialogBuilder.Result result) {
        if (ThemeColors.isEmptyAt(result.edits, 1)) {
            return;
        }

        // Surrounding spaces are removed. When the entry contains a scheme separator, only the
        // host part returned by UrlTools is kept, and the result is then normalized by HostUtils.
        String domain = result.edits[0].trim();
        if (domain.contains("://")) {
            domain = UrlTools.instance.getHost(domain);
        }

        addUrl(HostUtils.normalize(domain));
    }

    public final void addUrl(String url) {
        // The listener is registered before the detail screen opens, so its result under the
        // "result" key reaches onEditResult when the user comes back.
        getParentFragmentManager().setFragmentResultListener("result", this, this::onEditResult);
        FragmentHelper.openWithArgs(this, DomainSettingsFragment.class, DomainSettingsFragment.newArgs(url, 5));
    }

    private void onUrlItemClick(View v, int position) {
        String url = adapter.getItem(position);
        openUrlDetail(url);
    }

    private boolean onUrlItemLongClick(View v, int position) {
        // Returning true consumes the long press, so it does not also open the detail screen.
        showUrlMenu(position, v);
        return true;
    }

    public final void removeUrl(int position) {
        String url = adapter.getItem(position);
        // The domain is removed from the store first, and the empty state is then taken from what
        // the adapter still holds after the row is removed.
        hostStore.remove(url);
        adapter.removeAt(position);
        setEmpty(adapter.getItemCount() == 0);
    }

    public final void showUrlMenu(int position, View anchor) {
        DialogBuilder.create(requireContext())
                .setItemsWithClick(new String[]{getString(R.string.str0013)}, (parent, itemView, which, id) -> {
                    onDeleteOptionSelected(position, parent, itemView, which, id);
                }).showAnchored(anchor);
    }

    private void onDeleteOptionSelected(int position, AdapterView<?> parent, View itemView, int which, long id) {
        removeUrl(position);
    }

    public final void openUrlDetail(String url) {
        getParentFragmentManager().setFragmentResultListener("result", this, this::onEditResult);

        Bundle arguments = DomainSettingsFragment.newArgs(url);
        FragmentHelper.openWithArgs(this, DomainSettingsFragment.class, arguments);
    }

    private void onEditResult(String key, Bundle bundle) {
        // changed is a bit set, and only bit 1 triggers a reload; a bundle without the key counts
        // as 0. The stored result is cleared afterwards so it is not delivered again when a
        // listener is next registered under the same key.
        int changed = bundle.getInt("changed", 0);
        if ((changed & 1) != 0) {
            reloadUrls();
        }

        //clear saved result
        getParentFragmentManager().clearFragmentResult("result");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // hostStore is set here through injection, before onViewCreated reads it in reloadUrls.
        FileRepositoryProvider.init(context).injectUrlListFragment(this);
    }
}
