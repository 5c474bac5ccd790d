/*
 * Lists every bookmark folder as an indented tree under a root row built here, checks the folder
 * passed in, and posts the chosen id back on the parent fragment manager. Rows are flattened depth
 * first before the adapter is set, and each row's depth sets its start padding. The toolbar's
 * new-folder action asks for a title in a dialog and picks the folder it creates, flagged as
 * created so the calling sheet can report it.
 */
package app.browser.sheet;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.browser.common.base.BaseFragment;
import app.browser.data.model.FolderItem;
import app.browser.inject.FileRepositoryProvider;
import app.main.data.bookmarks.BookmarkRepository;
import app.ui.dialog.DialogBuilder;
import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.toolbar.ToolbarMenu;
import mark.vib.R;

/**
 * Picks a bookmark folder from the tree, the root first; the current one is checked. "New
 * folder" makes a folder in the current one and picks it. The choice is posted as
 * {@link #REQUEST_KEY} with "result_id", and "folder_created" when the folder is new.
 */
public class FolderPickerSheet extends BaseFragment {

    public static final String REQUEST_KEY = "folder_picker";

    private final BookmarkRepository repository = FileRepositoryProvider.getBookmarks();

    public static Bundle newArguments(String currentFolderId, boolean draggable) {
        Bundle args = new Bundle();
        args.putString("folder", currentFolderId);
        args.putBoolean("draggable", draggable);
        return args;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        toolbar.setTitle(getString(R.string.str0008));
        toolbar.addItem(ToolbarMenu.Item.of(null, getString(R.string.str0212)), v -> newFolder());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The checked folder, and the parent of a folder made from the toolbar; it may be null.
        String current = requireArguments().getString("folder");
        List<Row> rows = new ArrayList<>();
        // The root row is built here with the root id and display name, since addChildren only
        // walks the repository's folders below the root id.
        rows.add(new Row(new FolderItem(FolderItem.ROOT_ID, getString(R.string.str0007), null), 0));
        addChildren(rows, repository.getFolders(), FolderItem.ROOT_ID, 1);
        ItemBinder<Row> binder = new ItemBinder<Row>() {
            @Override
            public void bind(ItemHolder holder, Row row) {
                // 24 dp per level: at density 3, depth 2 indents 144 px.
                int indent = Math.round(24 * row.depth * view.getResources().getDisplayMetrics().density);
                // Start padding is the indent plus the end padding, so a depth-0 row has even side
                // padding; the end padding is read on every bind, so a reused view does not keep
                // adding indent.
                holder.view.setPaddingRelative(indent + holder.view.getPaddingEnd(),
                        holder.view.getPaddingTop(), holder.view.getPaddingEnd(),
                        holder.view.getPaddingBottom());
                holder.setText(ListItemView.TITLE_ID, row.folder.getTitle());
                holder.setVisible(ListItemView.SUMMARY_ID, false);
                holder.setVisible(ListItemView.CHECK_ID, true);
                // The check compares ids through isSame, so the root row is checked when current
                // matches the root id.
                holder.setCheckedState(ListItemView.CHECK_ID, FolderItem.isSame(row.folder.getId(), current));
                super.bind(holder, row);
            }
        };
        // Picking a folder from the list reports created as false.
        binder.setOnItemClickListener((v, position, row) -> pick(row.folder.getId(), false));
        MultiTypeAdapter adapter = new MultiTypeAdapter(rows);
        adapter.register(Row.class, binder);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    private void addChildren(List<Row> rows, List<FolderItem> folders, String parentId, int depth) {
        // Scans the whole list for each parent and recurses into every match, so a folder follows
        // its parent and siblings keep list order: A and C under the root with B under A give rows
        // root, A, B, C at depths 0, 1, 2, 1.
        for (FolderItem folder : folders) {
            if (FolderItem.isSame(folder.getParentId(), parentId)) {
                rows.add(new Row(folder, depth));
                addChildren(rows, folders, folder.getId(), depth + 1);
            }
        }
    }

    private void newFolder() {
        DialogBuilder.create(requireActivity())
                .setTitle(R.string.str0212)
                .addEditText(1, "", R.string.str018e, 1)
                .setPositiveButtonWithResult(android.R.string.ok, (v, result) -> {
                    String title = result.edits[0].trim();
                    // A blank title creates nothing; otherwise the folder goes into the folder
                    // passed in and is picked at once.
                    if (!title.isEmpty()) {
                        pick(repository.addFolder(title, requireArguments().getString("folder")), true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pick(String folderId, boolean created) {
        Bundle result = new Bundle();
        result.putString("result_id", folderId);
        result.putBoolean("folder_created", created);
        // The result goes to the parent manager, where the calling sheet's one-time listener takes
        // it, and then this sheet is popped.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        getParentFragmentManager().popBackStack();
    }

    /** A folder and how deep it lies below the root. */
    static final class Row {
        final FolderItem folder;
        final int depth;

        Row(FolderItem folder, int depth) {
            this.folder = folder;
            this.depth = depth;
        }
    }
}
