/*
 * Form sheet for one bookmark: arguments from newArguments prefill a new bookmark, and those from
 * editArguments load an existing one by id. The folder row opens FolderPickerSheet and gets its
 * choice back through a one-time fragment result listener. Save writes through the shared bookmark
 * repository and posts the outcome on the parent fragment manager. The folderCreated and posted
 * flags make sure a folder created while picking is reported exactly once, whether the user saves
 * or leaves.
 */
package app.browser.sheet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.common.base.BaseEditorFragment;
import app.browser.data.model.BookmarkItem;
import app.browser.inject.FileRepositoryProvider;
import app.main.data.bookmarks.BookmarkRepository;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;
import mark.vib.R;

/**
 * Adds or edits a bookmark: its title, address and folder. Saving posts {@link #REQUEST_KEY}
 * with "id" (the bookmark); "folder_created" tells that a folder was made on the way, which is
 * posted on leaving without saving too.
 */
public class BookmarkEditSheet extends BaseEditorFragment {

    public static final String REQUEST_KEY = "bookmark_edit";

    /**
     * The shared repository from the program's services is read when the fragment is constructed,
     * so init must have run before then.
     */
    private final BookmarkRepository repository = FileRepositoryProvider.getBookmarks();
    private EditText titleField;
    private EditText urlField;
    private TextView folderRow;
    /**
     * Null for a new bookmark until save adds it; setupToolbar sets it from the arguments.
     */
    private String bookmarkId;
    private String folderId;
    /**
     * Stays true once any pick has made a folder, even if a later pick chooses an existing one.
     */
    private boolean folderCreated;
    /**
     * True after a result is posted, so onDestroy never posts a second one.
     */
    private boolean posted;

    public static Bundle newArguments(String title, String url, String folderId, boolean draggable) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("folder", folderId);
        args.putBoolean("draggable", draggable);
        return args;
    }

    public static Bundle editArguments(String bookmarkId, boolean draggable) {
        Bundle args = new Bundle();
        args.putString("id", bookmarkId);
        args.putBoolean("draggable", draggable);
        return args;
    }

    @Override
    public boolean isDraggable() {
        return requireArguments().getBoolean("draggable");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout form = FolderEditSheet.form(inflater.getContext());
        titleField = FolderEditSheet.field(form, R.string.str018e);
        urlField = FolderEditSheet.field(form, R.string.str018f);
        folderRow = FolderEditSheet.folderRow(form, v -> pickFolder());
        return form;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        bookmarkId = requireArguments().getString("id");
        toolbar.setTitle(getString(bookmarkId == null ? R.string.str0000 : R.string.str0018));
        toolbar.addItem(ToolbarMenu.Item.of(null, getString(R.string.str002e)), v -> save());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        BookmarkItem bookmark = bookmarkId == null ? null : repository.getBookmark(bookmarkId);
        // Fills the fields only on first creation, so restored text is not overwritten with stored
        // values.
        if (savedInstanceState == null) {
            titleField.setText(bookmark != null ? bookmark.getTitle() : args.getString("title"));
            urlField.setText(bookmark != null ? bookmark.getUrl() : args.getString("url"));
        }
        // An edited bookmark's own folder wins over the folder argument, which only new bookmarks
        // use.
        folderId = bookmark != null ? bookmark.getFolderId() : args.getString("folder");
        FolderEditSheet.showFolder(folderRow, repository, folderId);
    }

    private void pickFolder() {
        // The listener is tied to this sheet's lifecycle and cleared after its first result, so
        // each tap handles one pick.
        getParentFragmentManager().setFragmentResultListener(FolderPickerSheet.REQUEST_KEY, this,
                (key, result) -> {
                    getParentFragmentManager().clearFragmentResultListener(key);
                    folderId = result.getString("result_id");
                    folderCreated |= result.getBoolean("folder_created");
                    FolderEditSheet.showFolder(folderRow, repository, folderId);
                });
        FragmentHelper.show(this, FolderPickerSheet.class,
                FolderPickerSheet.newArguments(folderId, false));
    }

    private void save() {
        String url = urlField.getText().toString().trim();
        if (url.isEmpty()) {
            urlField.setError(getString(R.string.str018f));
            return;
        }
        String title = titleField.getText().toString().trim();
        // A blank title falls back to the address, so a title of spaces with the address
        // example.org saves the title example.org.
        if (TextUtils.isEmpty(title)) {
            title = url;
        }
        // After adding, bookmarkId holds the new id, so the result carries it and a repeated save
        // updates the same bookmark instead of adding another.
        if (bookmarkId == null) {
            bookmarkId = repository.addBookmark(title, url, folderId);
        } else {
            repository.updateBookmark(bookmarkId, title, url, folderId);
        }
        Bundle result = new Bundle();
        result.putString("id", bookmarkId);
        post(result);
        getParentFragmentManager().popBackStack();
    }

    private void post(Bundle result) {
        posted = true;
        // Every result carries folder_created, so the receiver learns of a new folder through the
        // same key whether the user saved or left.
        result.putBoolean("folder_created", folderCreated);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
    }

    @Override
    public void onDestroy() {
        // Posts only when nothing was posted, a folder was made, and the sheet is not being
        // recreated for a configuration change; that result then has no id.
        if (!posted && folderCreated && !requireActivity().isChangingConfigurations()) {
            post(new Bundle());
        }
        super.onDestroy();
    }
}
