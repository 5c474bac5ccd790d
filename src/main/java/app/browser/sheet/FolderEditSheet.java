/*
 * Form sheet for one bookmark folder, plus the static form helpers that BookmarkEditSheet also
 * builds its form from. A null id argument means a new folder under the given parent; otherwise
 * the folder is loaded, and its title and parent are used. The parent row opens FolderPickerSheet.
 * Save adds or updates the folder through the shared repository, posts its id and leaves; a
 * refused move keeps the sheet open.
 */
package app.browser.sheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.common.base.BaseEditorFragment;
import app.browser.data.model.FolderItem;
import app.browser.inject.FileRepositoryProvider;
import app.main.data.bookmarks.BookmarkRepository;
import app.ui.tabs.TitledEditLayout;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.Toasts;
import mark.vib.R;

/**
 * Creates a folder in a parent folder, or renames one and puts it in another parent. Saving posts
 * {@link #REQUEST_KEY} with "id" (the folder).
 */
public class FolderEditSheet extends BaseEditorFragment {

    public static final String REQUEST_KEY = "folder_edit";

    private final BookmarkRepository repository = FileRepositoryProvider.getBookmarks();
    private EditText titleField;
    private TextView parentRow;
    /**
     * The chosen parent: read from the folder or the arguments on each view creation, and replaced
     * by each pick.
     */
    private String parentId;

    public static Bundle newArguments(String folderId, String parentFolderId, boolean isEdit) {
        Bundle args = new Bundle();
        args.putString("id", folderId);
        args.putString("parent", parentFolderId);
        args.putBoolean("edit", isEdit);
        return args;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout form = form(inflater.getContext());
        titleField = field(form, R.string.str018e);
        parentRow = folderRow(form, v -> {
            // One-time listener tied to this sheet, cleared on its first result so that each tap
            // handles one pick.
            getParentFragmentManager().setFragmentResultListener(FolderPickerSheet.REQUEST_KEY,
                    this, (key, result) -> {
                        getParentFragmentManager().clearFragmentResultListener(key);
                        parentId = result.getString("result_id");
                        showFolder(parentRow, repository, parentId);
                    });
            // The picker checks the current parent, and its own new-folder action creates the
            // folder under that parent.
            FragmentHelper.show(this, FolderPickerSheet.class,
                    FolderPickerSheet.newArguments(parentId, false));
        });
        return form;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        toolbar.setTitle(getString(requireArguments().getBoolean("edit")
                ? R.string.str0018 : R.string.str0212));
        toolbar.addItem(ToolbarMenu.Item.of(null, getString(R.string.str002e)), v -> save());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String id = requireArguments().getString("id");
        FolderItem folder = id == null ? null : repository.getFolder(id);
        // Prefills the title only for an existing folder on first creation, leaving restored text
        // alone.
        if (savedInstanceState == null && folder != null) {
            titleField.setText(folder.getTitle());
        }
        parentId = folder != null ? folder.getParentId() : requireArguments().getString("parent");
        showFolder(parentRow, repository, parentId);
    }

    private void save() {
        String title = titleField.getText().toString().trim();
        if (title.isEmpty()) {
            titleField.setError(getString(R.string.str018e));
            return;
        }
        String id = requireArguments().getString("id");
        // The id argument decides between adding and updating; adding returns the new id that the
        // result carries.
        if (id == null) {
            id = repository.addFolder(title, parentId);
        } else if (!repository.updateFolder(id, title, parentId)) {
            Toasts.toast(requireContext(), R.string.folder_into_itself);
            return;
        }
        Bundle result = new Bundle();
        result.putString("id", id);
        // Posted on the parent manager, where the caller's REQUEST_KEY listener gets it, before
        // the sheet is popped.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        getParentFragmentManager().popBackStack();
    }

    // The form the edit sheets share: fields above a row that shows and picks the folder.

    static LinearLayout form(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.75 that is 44 px.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        return form;
    }

    static EditText field(LinearLayout form, int hint) {
        // Each field sits in its own titled layout added to the form; the caller gets the inner
        // EditText to read and to mark errors on.
        TitledEditLayout field = new TitledEditLayout(form.getContext());
        field.getEditText().setHint(hint);
        field.getEditText().setSingleLine(true);
        form.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field.getEditText();
    }

    static TextView folderRow(LinearLayout form, View.OnClickListener pick) {
        TextView row = new TextView(form.getContext());
        // Reuses the form's top padding as its vertical padding, so form must have set its padding
        // before this runs.
        int padding = form.getPaddingTop();
        row.setPadding(0, padding, 0, padding);
        row.setOnClickListener(pick);
        form.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Shows the folder's title; the root's is the name of the bookmarks. */
    static void showFolder(TextView row, BookmarkRepository repository, String folderId) {
        // Whenever getFolder returns null the row shows the root's name, so a null or unknown id
        // reads as the root.
        FolderItem folder = repository.getFolder(folderId);
        row.setText(row.getContext().getString(R.string.str0008) + ": " + (folder != null
                ? folder.getTitle() : row.getContext().getString(R.string.str0007)));
    }
}
