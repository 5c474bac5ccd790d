/*
 * Shows a list of settings rows keyed by integer ids, sends each row tap from onItemClick to a
 * dialog, a sub-page or an in-place toggle, and saves every choice through the prefs holder. A zip
 * backup runs in this order: row 22 opens the content dialog, onExportContentChosen builds
 * contentMask, and askForPassword may derive a key into password. launchZipCreator then gets a
 * target uri from the create-document picker, or from a public Downloads file once any needed
 * write permission is granted, and saveBackupToUri writes the archive on the io scheduler. A
 * restore runs from the picker through isEncryptedZip and an optional password prompt to
 * restoreFile, which reports a status code back on the main thread. Bookmark HTML import and
 * export follow the same picker, background work and progress dialog pattern, and the export flows
 * share password, contentMask, pendingAction and progressDialog as fields.
 */
package app.backup;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import lib.common.storage.PrefsStore;
import lib.kit.ui.contract.CreateDocumentContract;
import lib.kit.ui.contract.OpenDocumentContract;
import lib.kit.ui.contract.OpenTreeContract;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.builder.ViewBuilder;
import lib.common.ui.item.ItemAdapter;
import lib.common.ui.item.ItemModel;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.Toasts;
import lib.kit.ui.util.Secrets;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.widget.TintPickerView;
import lib.ui.kit.toolbar.ToolbarMenu;
import app.url.UrlTools;

import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.Analytics;
import app.main.common.util.AppActions;
import app.browser.common.util.AppInfo;
import app.main.common.util.BookmarkHtml;
import app.main.common.util.DocumentFiles;
import app.files.common.util.TimeUtils;
import app.browser.common.util.IntentUtils;
import app.main.common.util.Languages;
import app.browser.common.util.PathUtils;
import app.browser.common.util.ProfileRepository;
import app.browser.common.util.ToolbarUtils;
import app.main.common.web.Urls;
import app.main.data.backup.BackupArchive;
import app.browser.data.model.BookmarkItem;
import app.main.data.bookmarks.BookmarkRepository;
import app.browser.data.model.FolderItem;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.prefs.SettingsChanges;
import app.main.data.prefs.ThemeSpec;
import app.main.data.restore.LegacyRestore;
import app.files.browse.ImportExportFragment;
import app.files.browse.dialog.ActionCallback;
import app.files.browse.dialog.FragmentDialogs;
import app.files.browse.dialog.FragmentDialogsImpl;
import app.main.gestures.GestureSettingsFragment;
import app.browser.inject.FileRepositoryProvider;
import app.domain.settings.SettingsFragment;
import app.domain.settings.SiteStyleFragment;
import app.main.storage.StorageOptions;
import app.subscriptions.SubscriptionsFragment;
import app.main.web.ExtensionsManager;
import app.browser.menu.MenuEditFragment;
import app.browser.menu.MenuSelectFragment;

import mark.vib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Acts as its own click listener, so every row tap reaches onItemClick. Each row's ItemModel id
 * selects the branch there, and the same ids let the refresh helpers find a row again with
 * indexOfKey.
 */
public class BackupSettingsFragment extends BaseFragment implements ItemAdapter.OnItemClickListener {

    /**
     * Read by nearly every handler here, so no handler can run before onAttach has made the inject
     * call.
     */
    public AppSettingsHolder prefs;
    public PrefsStore prefsStore;
    public BookmarkRepository bookmarks;
    /**
     * Created empty in onViewCreated and filled by reloadOptions. The refresh helpers return early
     * while it is still null.
     */
    public ItemAdapter adapter;
    /**
     * Set once per view creation from TimeUtils.now() and appended to the suggested zip and HTML
     * file names, so every export from one view shares the same suffix.
     */
    public String timestamp = "";
    /**
     * Built lazily by getBackupTask and then reused by every restore and export made through this
     * fragment.
     */
    public BackupArchive backupTask = null;
    /**
     * Derived key handed from the password dialog in askForPassword to saveBackupToUri. That
     * method reads it once and clears it, so a later unencrypted export can't pick up an old key.
     */
    public String password;
    /**
     * Content bits for the next export. Row 22 seeds it with 31, onExportContentChosen rebuilds it
     * from the checked rows, and writeBackupFile reads it when the write runs, so it must not
     * change while an export is pending.
     */
    public int contentMask = 0;
    /**
     * One shared progress dialog for restore, import and export. showProgress creates or reshows
     * it, and hideProgress dismisses it and drops the reference.
     */
    public DialogBuilder progressDialog = null;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. The chosen tree uri goes to onFolderPicked.
     */
    public final ActivityResultLauncher<Uri> folderLauncher = registerForActivityResult(new OpenTreeContract(), this::onFolderPicked);

    /**
     * The export to run once the storage write permission is granted. runZipWithPermission and
     * runHtmlWithPermission set it before asking, so the permission callback has something to run.
     */
    public Runnable pendingAction = null;
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * On denial it opens the app's system settings page and leaves pendingAction in place, where
     * the next export request overwrites it. On a grant it runs the stored export.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            AppInfo.openAppSettings(this.requireContext());
            return;
        }

        if (this.pendingAction != null) {
            // Runs before the field is cleared. The export therefore sees the same state it would
            // have seen without the permission prompt.
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /**
     * Two parallel rows from StorageOptions: row 0 holds the values written to prefs, and row 1
     * holds the labels shown in the dialog and the summary. It is 0 by 0 until loadStorageOptions
     * runs.
     */
    public String[][] storageOptions = new String[0][0];
    /**
     * Index into both rows of storageOptions. It is used to preselect the dialog entry and to pick
     * the row 15 summary.
     */
    public int selectedStorage = 0;
    /**
     * Pairs of package name and label. Entry 0 is the default choice with an empty package, and
     * reloadPlayerList adds installed players after it.
     */
    public final List<Pair<String, String>> playerApps = new ArrayList<>();
    public int selectedPlayer = 0;
    /**
     * Built once by showColorPicker and then reused by every later colour dialog.
     */
    public TintPickerView colorPicker = null;
    public final FragmentDialogs fileDialogs = new FragmentDialogsImpl(this);
    /**
     * The document picker and the GetContent fallback both hand their uri to onRestoreFilePicked,
     * so the rest of the restore path doesn't depend on which picker ran.
     */
    public final ActivityResultLauncher<String[]> restorePickLauncher = registerForActivityResult(new OpenDocumentContract(), this::onRestoreFilePicked);
    public final ActivityResultLauncher<String> restoreAnyLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onRestoreFilePicked);
    /**
     * Same pairing for bookmark HTML import. Either picker's result goes to importBookmarksFrom.
     */
    public final ActivityResultLauncher<String[]> htmlPickLauncher = registerForActivityResult(new OpenDocumentContract(), this::importBookmarksFrom);
    public final ActivityResultLauncher<String> htmlAnyLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::importBookmarksFrom);
    /**
     * The create-document pickers hand back a user-chosen target. Their handlers pass a null file
     * name, so the result message shows no path.
     */
    public final ActivityResultLauncher<String> zipCreateLauncher = registerForActivityResult(new CreateDocumentContract("application/zip"), this::onZipPicked);
    public final ActivityResultLauncher<String> htmlCreateLauncher = registerForActivityResult(new CreateDocumentContract("text/html"), this::onHtmlCreated);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injects dependencies as soon as a context exists, before any view or click code can read
        // them.
        FileRepositoryProvider.init(context).inject(this);
    }

    /**
     * Runs on the io scheduler from refreshProfileItem, and its result becomes the summary of row
     * 2.
     */
    private String getProfileSummary() {
        return ProfileRepository.describe(this.requireContext(), this.prefs.getProfileId());
    }

    /**
     * Writes the summary into row 2 and redraws only that row. It does nothing if the list isn't
     * built yet or the row is absent.
     */
    private void updateProfileItem(String text) {
        if (this.adapter == null) return;

        int profileIndex = this.adapter.indexOfKey(2);
        if (profileIndex < 0) return;

        ItemModel profileItem = this.adapter.getItem(profileIndex);
        if (profileItem == null) return;
        profileItem.setSummary(text);

        this.adapter.notifyItemChanged(profileIndex);
    }

    /**
     * A null uri means no folder was chosen, and the stored folder is left as it is.
     */
    private void onFolderPicked(Uri uri) {
        if (uri == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Takes persistent read and write access to the tree, so the stored uri string stays
            // usable after the app restarts.
            this.requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        String persistedUri = uri.toString();
        // Stores the uri as a string. openStorageLocation later tells it apart from a plain path
        // with DocumentFiles.isUri.
        this.prefs.setDownloadFolder(persistedUri);
        this.refreshDownloadFolderItem();
    }

    private void onOrientationChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        // The dialog index is 0-based but the stored type is 1-based. For example, which 2 stores
        // 3, which applyOrientation maps to portrait.
        this.prefs.setOrientation(which + 1);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0007, which));
        this.adapter.notifyItemChanged(position);
        // Applies the new type to the current activity at once, without waiting for a restart.
        this.applyOrientation();
    }

    private void onBookmarksOptionChosen(AdapterView parent, View v, int which, long id) {
        // Index 0 is the export entry and opens the HTML creator. Index 1 opens the HTML picker
        // for import.
        if (which == 0) {
            this.launchHtmlCreator();
        } else if (which == 1) {
            this.launchHtmlPicker();
        }
    }

    public final void runZipWithPermission(String fileName) {
        // The export is stored before the permission check, so the permission callback can run the
        // very same call.
        this.pendingAction = () -> this.exportZipFile(fileName);
        // API 23 to 28 need the runtime write permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            this.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // Below API 23 and from API 29 on, no runtime prompt is needed, so the export runs at
        // once.
        this.pendingAction.run();
    }

    /**
     * Fallback export path that writes straight into the public Downloads folder instead of a
     * picked location.
     */
    private void exportZipFile(String fileName) {
        String name = fileName + ".zip";
        Uri uri = DocumentFiles.createPublicFile(this.requireContext(), Environment.DIRECTORY_DOWNLOADS, name, "application/zip");
        if (uri == null) return;
        // The name is read back from the created uri instead of reusing the requested one. The
        // success message then shows the name the file actually received.
        String shown = DocumentFiles.getDisplayName(this.requireContext(), uri);
        String path = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, shown);
        // The non-null Downloads path makes showBackupResult show where the file went.
        this.saveBackupToUri(uri, path);
    }

    private void onZipPicked(Uri uri) {
        // A null path gives the shorter success toast, since the user chose the location.
        this.saveBackupToUri(uri, null);
    }

    /**
     * Same Downloads fallback as exportZipFile, but for the bookmark HTML file.
     */
    private void exportHtmlFile(String fileName) {
        String name = fileName + ".html";
        Uri uri = DocumentFiles.createPublicFile(this.requireContext(), Environment.DIRECTORY_DOWNLOADS, name, "text/html");
        if (uri == null) return;
        String shown = DocumentFiles.getDisplayName(this.requireContext(), uri);
        String path = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, shown);
        this.exportBookmarksToUri(uri, path);
    }

    private void onHtmlCreated(Uri uri) {
        this.exportBookmarksToUri(uri, null);
    }

    /**
     * Reached from launchHtmlCreator's fallback; it asks for the write permission on the API
     * levels that need it.
     */
    private void startHtmlExport(String fileName) {
        this.runHtmlWithPermission(fileName);
    }

    private void onCountChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        // Unlike the orientation setting, the dialog index is stored directly as the value.
        this.prefs.setSize(which);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array000a, which));
        this.adapter.notifyItemChanged(position);
    }

    private void onRestoreModeChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        this.prefs.setRestoreMode(which);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0006, which));
        this.adapter.notifyItemChanged(position);
        // Any mode other than index 0 also shows a toast alongside the saved choice.
        if (which != 0) {
            Toasts.toast(this.requireContext(), mark.vib.R.string.str029e);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            this.refreshProfileItem();
            this.refreshTextSizeItem();
            this.refreshProxyItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the storage entries and the installed player list, because these can change
        // while the app is paused. The row summaries built from them are only rebuilt by
        // reloadOptions.
        this.loadStorageOptions();
        this.reloadPlayerList();
        this.refreshProfileItem();
        this.refreshTextSizeItem();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured once here, so every export file name offered from this view shares the
        // timestamp.
        this.timestamp = TimeUtils.now();
        this.adapter = new ItemAdapter(Collections.emptyList());
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        // With no item animator, the frequent notifyItemChanged calls redraw rows without a change
        // animation.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
        // The adapter must exist first, because reloadOptions calls setItems on it and then runs
        // the row refresh helpers.
        this.reloadOptions();
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(menu, mark.vib.R.string.str02d1);
    }

    public final void applyOrientation() {
        // getActivity may be null once the fragment is detached. The static overload skips the
        // call in that case.
        applyOrientation(this.getActivity(), this.prefs.getOrientation());
    }

    /** The one mapping of the orientation setting (type) to the activity's requested orientation. */
    public static void applyOrientation(Activity activity, int type) {
        // Type 1 and any value other than 2, 3 or 4 fall through to the user orientation. For
        // example, type 4 becomes landscape.
        int mode = ActivityInfo.SCREEN_ORIENTATION_USER;
        if (type == 2) {
            mode = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        } else if (type == 3) {
            mode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (type == 4) {
            mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // Only asks for a change when the mode differs, so the activity is not asked to
        // reconfigure for no reason.
        if (activity != null && activity.getRequestedOrientation() != mode) {
            activity.setRequestedOrientation(mode);
        }
    }

    /**
     * Builds parallel arrays of codes and display names so the dialog index maps straight to a
     * code. The empty code is added with its own label as an extra entry.
     */
    public final void showLanguageDialog(ItemModel item, int position) {
        Map<String, String> map = Languages.getDisplayNames();
        map.put("", this.getString(mark.vib.R.string.str016d));

        Set<String> keySet = map.keySet();
        String[] langCodes = keySet.toArray(new String[0]);

        // Sorting the codes fixes the order of the dialog rows, and langNames is filled in that
        // same order.
        Arrays.sort(langCodes);
        String[] langNames = new String[langCodes.length];

        // If the stored language matches no code, the first entry stays preselected.
        int toSelect = 0;
        String selected = this.prefs.getLanguage();
        for (int i = 0, count = langCodes.length; i < count; ++i) {
            if (langCodes[i].equals(selected)) {
                toSelect = i;
            }
            langNames[i] = map.get(langCodes[i]);
        }

        // The preselected index is captured so that tapping the entry already chosen does nothing.
        final int finalToSelect = toSelect;
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str01ca)
                .setSingleChoiceItems(langNames, toSelect, (parent, view, which, id) -> this.onLanguageChosen(finalToSelect, langCodes, item, position, parent, view, which, id))
                .show();
    }

    private void onLanguageChosen(int selected, String[] codes, ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        if (selected == which) return;

        this.prefs.setLanguage(codes[which]);
        // Records the language change in the shared change tracker before its mask is copied into
        // prefs.
        SettingsChanges.getInstance().setLanguageChanged(true);

        // Persists the tracker's current combined mask, not just the language flag, so any other
        // pending changes are saved with it.
        this.prefs.setPendingChanges(SettingsChanges.getInstance().getMask());

        item.setSummary(Languages.getDisplayName(codes[which], this.getString(mark.vib.R.string.str016d)));
        this.adapter.notifyItemChanged(position);
        // Asks whether to restart now, since the new language is only applied after a restart.
        this.showRestartPrompt();
    }

    private void onStorageChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        // Row 0 gives the stored value and row 1 the label, both at the chosen index.
        this.prefs.setStorageOption(this.storageOptions[0][which]);
        item.setSummary(this.storageOptions[1][which]);
        this.adapter.notifyItemChanged(position);
        this.selectedStorage = which;
    }

    public final void showStorageDialog() {
        String path = this.prefs.getDownloadFolder();
        // When the stored folder is the plain Downloads directory name, there is nothing to reset,
        // so the location chooser opens directly.
        if (Environment.DIRECTORY_DOWNLOADS.equals(path)) {
            this.openStorageLocation();
            return;
        }

        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str0108)
                .setItems(new String[]{this.getString(R.string.str0012), this.getString(mark.vib.R.string.str0008)}, (parent, view, which, id) -> onDownloadDirOption(parent, view, which, id))
                .show();
    }

    public final void loadStorageOptions() {
        // The entries come fresh from StorageOptions for the current activity, so the table
        // reflects the storage present right now.
        this.storageOptions = StorageOptions.getInstance().getEntries(this.requireActivity());
        String stored = this.prefs.getStorageOption();
        // An empty or missing stored value selects the first entry.
        if (stored == null || stored.isEmpty()) {
            this.selectedStorage = 0;
            return;
        }

        // A stored value that isn't found selects the first entry. Later matches overwrite earlier ones.
        this.selectedStorage = 0;
        for (int i = 0, count = this.storageOptions[0].length; i < count; ++i) {
            if (stored.equals(this.storageOptions[0][i])) {
                this.selectedStorage = i;
            }
        }
    }

    private void onDownloadDirOption(AdapterView parent, View v, int which, long id) {
        if (which == 0) {
            // A null folder returns the download folder setting to its default state, and the row
            // summary is refreshed to show it.
            this.prefs.setDownloadFolder(null);
            this.refreshDownloadFolderItem();
            return;
        }

        this.openStorageLocation();
    }

    private void onColorOptionChosen(ItemModel item, int position, DialogBuilder dialog, int which) {
        this.prefs.setThemeColor(which);
        // Flags a UI change in the shared tracker, so the new colour can be picked up elsewhere.
        SettingsChanges.getInstance().setUiChanged(true);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0003, which));
        this.adapter.notifyItemChanged(position);
        // The dialog is closed here, because a picker highlight change is the only way a choice
        // gets made.
        dialog.dismiss();
    }

    /**
     * The parameter is the picker view itself. Four icons pair up with the four entries of the
     * layout style array, and the current layout style is preselected.
     */
    private void configureThemePicker(TintPickerView adapter) {
        int[] icons = new int[]{mark.vib.R.drawable.draw005e, mark.vib.R.drawable.draw005c, mark.vib.R.drawable.draw005b, mark.vib.R.drawable.draw005d};
        adapter.setItemTextColor(AnimUtils.getTextColor(this.requireContext()));
        adapter.setItemHighlightColor(AnimUtils.getHighlightColor(this.requireContext()));
        adapter.setItemDrawableTint(AnimUtils.getTintColor(this.requireContext()));
        adapter.setItemDrawableHeight(DimensionUtil.dp(this.requireContext(), 90.0f));
        adapter.setItemDrawableWidth(DimensionUtil.dp(this.requireContext(), 50.0f));
        adapter.setItemBackground(DimenUtils.getDrawable(this.requireContext(), mark.vib.R.drawable.draw000e));
        adapter.setItemTextSize(AnimUtils.getTextSize(this.requireContext()));
        adapter.setItems(mark.vib.R.array.array0008, icons, this.prefs.getLayoutStyle());
    }

    /**
     * Saves the layout style and then reconciles the preload row (id 29) with it. Styles 0 and 3
     * force preload off.
     */
    private void onThemeChosen(ItemModel item, int position, DialogBuilder dialog, boolean syncWithTheme, int value) {
        this.prefs.setLayoutStyle(value);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0008, value));
        this.adapter.notifyItemChanged(position);
        dialog.dismiss();
        int preloadIndex = this.adapter.indexOfKey(29);
        if (preloadIndex < 0) return;

        ItemModel preloadItem = this.adapter.getItem(preloadIndex);
        if (preloadItem == null) return;

        // For example, with the row unchecked, choosing style 2 from a dialog opened by the
        // preload toggle (syncWithTheme true) turns preload on. Choosing style 3 turns it off
        // whatever the row showed.
        boolean enabled = value != 3 && value != 0 && (preloadItem.isChecked() || syncWithTheme);
        ThemeSpec themeSpec = this.prefs.getThemeSpec();
        // Writes the theme spec back only when the preload flag actually changes.
        if (themeSpec.isPreload() != enabled) {
            themeSpec.setPreload(enabled);
            this.prefs.setThemeSpec(themeSpec);
        }

        // Redraws the row only when its checkbox differs from the new state.
        if (enabled != preloadItem.isChecked()) {
            preloadItem.setChecked(enabled);
            this.adapter.notifyItemChanged(preloadIndex);
        }
    }

    private void onLinkEntered(ItemModel item, int position, View root, DialogBuilder.Result result) {
        // Does nothing if the dialog returned no text field value.
        if (ThemeColors.isShorterThan(result.edits, 1)) {
            return;
        }

        String input = result.edits[0];
        // The input is normalized first. The "://" test then rejects anything that didn't become a
        // URL with a scheme, and no home page is saved in that case.
        String value = UrlTools.instance.normalizeUrl(input, null);
        if (!value.contains("://")) {
            return;
        }

        this.prefs.setHomePage(value);
        item.setSummary(value);
        // Flags a UI change so the new home page can be picked up, as onDefaultPageChosen does.
        SettingsChanges.getInstance().setUiChanged(true);
        this.adapter.notifyItemChanged(position);
    }

    private void onExportContentChosen(View root, DialogBuilder.Result result) {
        // A null or empty selection cancels the export and leaves the previous mask untouched.
        int[] selectedOptions = result.selected;
        if (selectedOptions == null || selectedOptions.length == 0) {
            return;
        }

        // Each checked row adds its own content bit to the backup mask
        this.contentMask = 0;
        for (int index : selectedOptions) {
            switch (index) {
                case 0: {
                    this.contentMask |= 2;
                    break;
                }
                case 1: {
                    this.contentMask |= 4;
                    break;
                }
                case 2: {
                    this.contentMask |= 8;
                    break;
                }
                case 3: {
                    this.contentMask |= 0x10;
                    break;
                }
                case 4: {
                    this.contentMask |= 1;
                    break;
                }
                case 5: {
                    this.contentMask |= 0x20;
                }
            }
        }

        // Restricted accounts lose the encryption bit even when row 5 was checked. If that was the
        // only row checked, the mask becomes 0 and no export starts.
        if ((this.contentMask & 0x20) != 0 && FileRepositoryProvider.getAccount().isRestricted()) {
            this.contentMask &= ~0x20;
        }

        if (this.contentMask != 0) {
            // askForPassword decides from bit 0x20 whether to prompt for a password or go straight
            // to the file picker.
            this.askForPassword();
        }
    }

    /**
     * Folder entry used before Lollipop: a path typed relative to the external storage root. For
     * example, "Download/x" resolves to that folder under the root and is created if it is
     * missing.
     */
    private void onDirectoryChosen(View root, DialogBuilder.Result result) {
        String selected = null;
        if (result.edits.length > 0) {
            selected = PathUtils.clean(result.edits[0]);
        }

        // Blank or unusable input counts as no choice and resets the folder to its default.
        if (selected == null || selected.isEmpty()) {
            selected = null;
        }

        boolean ready = false;
        if (selected != null) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), selected);
            // The path is stored only if it already is a directory or mkdirs creates it. Otherwise
            // null is stored.
            ready = dir.isDirectory() || dir.mkdirs();
        }
        this.prefs.setDownloadFolder(ready ? selected : null);
        this.refreshDownloadFolderItem();
    }

    private void onPasswordEntered(Uri uri, View root, DialogBuilder.Result result) {
        // The key is derived with the same call and key string as on export, so the same password
        // gives the same key.
        this.restoreFile(uri, Secrets.deriveKey(result.edits[0], "BACKUP_PASSWORD_KEY"));
    }

    private void onRestartConfirmed(View root, DialogBuilder.Result result) {
        AppInfo.restart(this.requireContext());
    }

    private void onFlagsChosen(View root, DialogBuilder.Result result) {
        // Converts checked row indices to a bit mask. For example, rows 0 and 2 give 1 + 4 = 5,
        // the inverse of what showFlagsDialog reads back.
        int[] selectedFlags = result.selected;
        int mask = 0;
        if (selectedFlags != null && selectedFlags.length > 0) {
            for (int index : selectedFlags) {
                mask += 1 << index;
            }
        }
        this.prefs.setBackupFlags(mask);
        // Records the flag change in the shared change tracker.
        SettingsChanges.getInstance().setFlagsChanged(true);
    }

    private void onDefaultPageChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        // Index 3 is the custom address entry. It opens the URL dialog, and nothing is saved until
        // that dialog's OK button is pressed.
        if (which == 3) {
            this.showUrlInputDialog(item, position);
            return;
        }

        // Indices 0 to 2 map by position to these fixed start pages, which match the first three
        // entries of the startup array.
        String[] startupOptions = new String[]{"about:home", "about:blank", "about:bookmarks"};
        this.prefs.setHomePage(startupOptions[which]);
        item.setSummary(ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0004, which));
        this.adapter.notifyItemChanged(position);
        SettingsChanges.getInstance().setUiChanged(true);
    }

    public final void showUrlInputDialog(ItemModel item, int position) {
        // The field is prefilled with the saved URL only when a custom address is already in use.
        // Otherwise it shows the default URL.
        String preset = this.prefs.getHomePageMode() == 3 ? this.prefs.getHomePageUrl() : Urls.DEFAULT_URL;
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str0385)
                .addEditText(preset, this.getString(R.string.str0385), 3)
                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> this.onLinkEntered(item, position, root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * With syncWithTheme set, the dialog uses window style 2. onThemeChosen is then allowed to
     * turn preload on.
     */
    public final void showThemeDialog(ItemModel item, int position, boolean syncWithTheme) {
        TintPickerView picker = new ViewBuilder<>(new TintPickerView(this.requireContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                .apply(this::configureThemePicker)
                .build();
        DialogBuilder dialog = DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str03b7)
                .setCustomView(picker)
                .setWindowStyle(syncWithTheme ? 2 : 1);
        dialog.show();
        // The listener is attached after show(). Each highlight change saves the style and closes
        // the dialog.
        picker.setHighlightChangedListener(which -> this.onThemeChosen(item, position, dialog, syncWithTheme, which));
    }

    public final void showStartupDialog(ItemModel item, int position) {
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str0194)
                .setSingleChoiceItemsRes(R.array.array0004, this.prefs.getHomePageMode(), (parent, view, which, id) -> this.onDefaultPageChosen(item, position, parent, view, which, id))
                .show();
    }

    /**
     * Option i corresponds to bit 1 << i of the stored flags, for five options in total.
     */
    public final void showFlagsDialog() {
        String[] options = new String[]{
                this.getString(R.string.str0309),
                this.getString(R.string.str0007),
                this.getString(R.string.str0392),
                this.getString(R.string.str001c),
                this.getString(R.string.str02b2)
        };

        int mask = this.prefs.getBackupFlags();
        int selectedCount = 0;
        // Sized 10 but at most five slots are filled. Arrays.copyOf trims it to the count actually
        // set.
        int[] selected = new int[10];

        for (int i = 0; i < 5; i = i + 1) {
            int flag = 1 << i;
            boolean enabled = (flag & mask) != 0;
            // For example, a stored mask of 5 gives the preselected indices [0, 2].
            if (enabled) {
                selected[selectedCount++] = i;
            }
        }

        DialogBuilder.create(this.requireContext())
                .setTitle(this.getString(R.string.str0398))
                .setContent(this.getString(R.string.str01fc))
                .setMultiChoiceItems(options, Arrays.copyOf(selected, selectedCount))
                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> this.onFlagsChosen(root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void showExportContentDialog() {
        String[] options = new String[]{
                this.getString(mark.vib.R.string.str0007),
                this.getString(mark.vib.R.string.str0309),
                this.getString(mark.vib.R.string.str001c),
                this.getString(mark.vib.R.string.str0283),
                this.getString(mark.vib.R.string.str02cd),
                this.getString(mark.vib.R.string.str0263)
        };
        DialogBuilder.create(this.requireContext())
                .setTitle(this.getString(R.string.str014a))
                .setMultiChoiceItems(Arrays.copyOf(options, Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? 5 : 6), new int[]{0, 1, 2, 3, 4})
                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> this.onExportContentChosen(root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void showRestartPrompt() {
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str01ca)
                .setMessage(R.string.str029b)
                .setPositiveButtonWithResult(R.string.str00c4, (root, result) -> this.onRestartConfirmed(root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * An encrypted zip needs a password first. The typed text goes through the same
     * Secrets.deriveKey call and key string as on export, so both sides derive the same value.
     */
    public final void onRestoreFilePicked(Uri uri) {
        if (!this.isEncryptedZip(uri)) {
            this.restoreFile(uri, null);
            return;
        }

        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str025f)
                .setMessage(R.string.str0260)
                .addEditText("", this.getString(R.string.str018c), 1)
                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> this.onPasswordEntered(uri, root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final boolean isEncryptedZip(Uri uri) {
        // A null uri counts as not encrypted.
        if (uri == null) return false;

        try (ZipInputStream stream = new ZipInputStream(DocumentFiles.openInputStream(this.requireContext(), uri))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // A single non-directory entry ending in ".enc" is enough to mark the archive as
                // encrypted.
                if (!entry.isDirectory() && entry.getName().endsWith(".enc")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A read error is logged and the file is treated as unencrypted, so the restore goes
            // ahead without a password.
            common.log.Logger.warn(e);
        }
        return false;
    }

    public final void restoreFile(Uri uri, String password) {
        if (uri == null) return;

        // Shown before the background work starts; onRestoreResult or handleRestoreFailure hides
        // it again.
        this.showProgress();

        Single.fromCallable(() -> this.restoreFromFile(uri, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(
                        result -> this.onRestoreResult(result),
                        error -> this.handleRestoreFailure(error)
                );
    }

    // 0 restored, 1 failed, 2 no name or size, 3 over the 32 MiB limit
    private Integer restoreFromFile(Uri uri, String password) {
        String fileName = DocumentFiles.getDisplayName(this.requireContext(), uri);
        long size = DocumentFiles.getSize(this.requireContext(), uri);
        // An unknown size of 0 is rejected here just like a missing name, giving status 2.
        if (fileName == null || size <= 0) {
            return 2;
        }

        // 33554432 bytes is 32 × 1024 × 1024, the 32 MiB limit.
        if (size > 33554432L) {
            return 3;
        }

        common.log.Logger.debug("restore from %s, file name: %s", uri, fileName);
        boolean success;

        // The extension is compared in lower case with the root locale, so ".ZIP" also counts and
        // the result doesn't depend on the device language.
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // The archive is first copied to a uniquely named cache file and restored from that
            // copy.
            String tempName = PathUtils.createCacheFile(this.requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
            Uri tempFile = tempName != null ? Uri.fromFile(new File(tempName)) : null;

            // If the cache file can't be made or the copy fails, tempFile becomes null and the
            // restore reads from the source uri instead.
            if (tempFile != null && !DocumentFiles.copy(this.requireContext(), uri, Uri.fromFile(new File(tempName)))) {
                tempFile = null;
            }

            uri = tempFile != null ? tempFile : uri;
            success = this.getBackupTask().restore(DocumentFiles.openInputStream(this.requireContext(), uri), password);
            // The cache file is deleted whichever source was read, but only after restore has
            // returned.
            if (tempName != null) new File(tempName).delete();
        } else {
            // Files that are not zips are read as text and passed whole to the legacy restore.
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(DocumentFiles.openInputStream(this.requireContext(), uri)))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // readLine strips line endings, so the lines are joined with no separator
                    // between them.
                    text.append(line);
                }
            } catch (Exception e) {
                // A read error is logged. Whatever text was read before it is still passed to the
                // legacy restore.
                common.log.Logger.error(e);
            }

            success = LegacyRestore.restore(
                    this.prefs,
                    FileRepositoryProvider.getHistory(),
                    FileRepositoryProvider.getDownloads(),
                    this.prefsStore,
                    ExtensionsManager.getInstance().getStore(),
                    FileRepositoryProvider.getUserScripts(),
                    text.toString()
            );
        }

        return success ? 0 : 1;
    }

    private void onRestoreResult(Integer status) {
        this.hideProgress();
        // On success the whole list is rebuilt, so the summaries show the restored values.
        if (status == 0) {
            Toasts.toast(this.requireContext(), mark.vib.R.string.str01a5);
            this.reloadOptions();
            return;
        }

        // Status 3 (file too large) has its own message. Statuses 1 and 2 share the generic
        // failure toast below.
        if (status == 3) {
            Toasts.toast(this.requireContext(), mark.vib.R.string.str01a4);
            return;
        }

        Toasts.toast(this.requireContext(), mark.vib.R.string.str01a3);
    }

    private void handleRestoreFailure(Throwable error) {
        this.hideProgress();
        common.log.Logger.error(error);
    }

    public final void launchRestorePicker() {
        boolean launched = false;
        // Tries the document picker limited to text and zip types first, on API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.restorePickLauncher.launch(new String[]{"text/plain", "application/zip"});
                launched = true;
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }

        // Used before KitKat, or when no app handles the document picker: a content picker that
        // accepts any type.
        if (!launched) {
            try {
                this.restoreAnyLauncher.launch("*/*");
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }
    }

    public final void launchHtmlPicker() {
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // The same two-step picker pattern as the restore picker, but both steps ask only
                // for HTML.
                this.htmlPickLauncher.launch(new String[]{"text/html"});
                launched = true;
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }

        if (!launched) {
            try {
                this.htmlAnyLauncher.launch("text/html");
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }
    }

    private Integer parseBookmarks(Uri uri) {
        try (InputStream stream = DocumentFiles.openInputStream(this.requireContext(), uri)) {
            Pair<List<FolderItem>, List<BookmarkItem>> parsed = BookmarkHtml.read(stream);
            // Returns the count importAll reports. Any failure is logged and counted as 0, which
            // onImportFinished reports as a failed import.
            return this.bookmarks.importAll(parsed);
        } catch (Exception e) {
            common.log.Logger.error(e);
        }
        return 0;
    }

    public final void importBookmarksFrom(Uri uri) {
        if (uri == null) return;

        this.showProgress();

        Single.fromCallable(() -> this.parseBookmarks(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(
                        result -> this.onImportFinished(result),
                        error -> this.handleImportError(error)
                );
    }

    private void onImportFinished(Integer count) {
        this.hideProgress();
        // A positive count is shown in the message and marks bookmarks as changed. Zero gives the
        // failure toast.
        if (count > 0) {
            Toasts.showText(this.requireContext(), this.getString(mark.vib.R.string.str0086, count));
            this.markBookmarksChanged();
            return;
        }

        Toasts.toast(this.requireContext(), mark.vib.R.string.str01a0);
    }

    private void handleImportError(Throwable error) {
        this.hideProgress();
        common.log.Logger.error(error);
    }

    public final void markBookmarksChanged() {
        // Flags the shared change tracker, so the bookmark change can be picked up elsewhere.
        SettingsChanges.getInstance().setBookmarksChanged(true);
    }

    public final void launchHtmlCreator() {
        // The suggested name is two resource strings and the view's timestamp joined by
        // underscores.
        final String name = this.requireContext().getResources().getString(mark.vib.R.string.str006c) + "_"
                + this.requireContext().getResources().getString(mark.vib.R.string.str0007) + "_" + this.timestamp;
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.htmlCreateLauncher.launch(name);
                launched = true;
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }

        if (!launched) {
            // Posting to the view's queue runs the fallback after this call returns. It then goes
            // through the permission check to a file in Downloads.
            requireView().post(() -> this.startHtmlExport(name));
        }
    }

    /**
     * fileName is the Downloads path from exportHtmlFile, or null when the user picked the target.
     * It only chooses the success message.
     */
    public final void exportBookmarksToUri(Uri uri, String fileName) {
        if (uri == null) return;

        this.showProgress();

        Single.fromCallable(() -> this.writeBookmarksHtml(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(
                        result -> this.onBookmarksExported(fileName, result),
                        error -> this.handleExportError(error)
                );
    }

    private Integer writeBookmarksHtml(Uri uri) {
        int result = 0;
        try (OutputStream stream = DocumentFiles.openOutputStream(this.requireContext(), uri)) {
            // Writes all folders and bookmarks and returns the count BookmarkHtml reports. Any
            // exception is logged and leaves the result at 0.
            result = BookmarkHtml.write(stream, Pair.create(this.bookmarks.getFolders(), this.bookmarks.getBookmarks()));
        } catch (Exception e) {
            common.log.Logger.error(e);
        }
        return result;
    }

    private void onBookmarksExported(String fileName, Integer count) {
        this.hideProgress();
        // A count of 0 shows the failure toast. A negative count returns without any message, and
        // a positive one is reported below.
        if (count == 0) {
            Toasts.toast(this.requireContext(), mark.vib.R.string.str0216);
            return;
        }

        if (count <= 0) return;

        // With a known path the message shows where the file went. A picked target gets a short
        // toast instead.
        if (fileName != null) {
            Toasts.showMessage(this.requireContext(), this.getString(mark.vib.R.string.str00f8), this.getString(mark.vib.R.string.str0149, fileName));
            return;
        }

        Toasts.toast(this.requireContext(), mark.vib.R.string.str0085);
    }

    private void handleExportError(Throwable error) {
        this.hideProgress();
        common.log.Logger.error(error);
    }

    public final void openStorageLocation() {
        String path = this.prefs.getDownloadFolder();
        // From Lollipop on, the tree picker opens at the current folder, but only when the stored
        // value is a uri. A plain path opens it with no start location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                this.folderLauncher.launch(DocumentFiles.isUri(path) ? Uri.parse(path) : null);
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
            return;
        }

        // Older versions get a text field prefilled with the stored path, with the storage root
        // path shown above it.
        DialogBuilder.create(this.requireContext())
                .setTitle(R.string.str0108)
                .setContent(PathUtils.getStoragePath(File.separator))
                .addEditText(path, this.getString(R.string.str00fb), 1)
                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> this.onDirectoryChosen(root, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void launchZipCreator() {
        // Built like the HTML name but with a different middle resource string, so the two exports
        // suggest different names.
        final String name = this.getString(mark.vib.R.string.str006c) + "_" + this.getString(mark.vib.R.string.str00d4) + "_" + this.timestamp;
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.zipCreateLauncher.launch(name);
                launched = true;
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }

        if (!launched) {
            // Posted fallback: the zip export continues through the permission check and writes
            // into Downloads.
            requireView().post(() -> this.startZipExport(name));
        }
    }

    public final void saveBackupToUri(Uri uri, String fileName) {
        // The key is taken and cleared before the null check, so a cancelled picker also drops it.
        String password = this.password;
        this.password = null;
        if (uri == null) return;

        this.showProgress();

        Single.fromCallable(() -> this.writeBackupFile(password, uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(
                        result -> this.showBackupResult(fileName, result),
                        error -> this.handleBackupError(error)
                );
    }

    /**
     * The archive is written to a cache file first and then copied to the target uri. The write
     * goes straight to the uri's stream only when the cache file can't be made or writing to it
     * fails. The content mask is read at the time the write runs.
     */
    private Boolean writeBackupFile(String password, Uri uri) {
        String tempName = PathUtils.createCacheFile(this.requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
        BackupArchive task = this.getBackupTask();

        // A missing cache file or a failed write to it sends the archive straight to the target
        // uri's stream instead.
        boolean dataWritten = tempName != null && task.writeToFile(new File(tempName), this.contentMask, password);
        if (!dataWritten) {
            dataWritten = task.writeToStream(DocumentFiles.openOutputStream(this.requireContext(), uri), this.contentMask, password);
        } else {
            // After a successful write to the cache file, the copy to the target decides whether
            // the backup succeeded.
            dataWritten = DocumentFiles.copy(this.requireContext(), Uri.fromFile(new File(tempName)), uri);
        }
        // The cache file is removed on both paths, whether or not the copy worked.
        if (tempName != null) new File(tempName).delete();

        return dataWritten;
    }

    /**
     * Builds the archive helper on first use from the stores gathered here, and reuses the same
     * instance afterwards.
     */
    public BackupArchive getBackupTask() {
        if (this.backupTask == null) {
            this.backupTask = new BackupArchive(
                    this.requireContext(),
                    this.prefs,
                    FileRepositoryProvider.getHistory(),
                    this.prefsStore,
                    ExtensionsManager.getInstance().getStore(),
                    FileRepositoryProvider.getDownloads(),
                    FileRepositoryProvider.getUserScripts(),
                    FileRepositoryProvider.getTabs(),
                    FileRepositoryProvider.getFileRepository()
            );
        }
        return this.backupTask;
    }

    private void showBackupResult(String fileName, Boolean ok) {
        this.hideProgress();
        // A failed write only hides the progress dialog and shows no message.
        if (!ok) return;

        if (fileName != null) {
            // The message includes the Downloads path given by exportZipFile.
            Toasts.showMessage(this.requireContext(), mark.vib.R.string.str00f8, this.requireContext().getString(R.string.str014c, fileName));
            return;
        }

        Toasts.toast(this.requireContext(), R.string.str00d3);
    }

    private void handleBackupError(Throwable error) {
        this.hideProgress();
        common.log.Logger.error(error);
    }

    private void startZipExport(String fileName) {
        this.runZipWithPermission(fileName);
    }

    public final void askForPassword() {
        // Without the encryption bit the archive is written right away
        if ((this.contentMask & 0x20) == 0) {
            this.launchZipCreator();
            return;
        }

        // When the encryption bit is set, the user first confirms, then types a password.
        // Cancelling either step leaves contentMask set but starts no export.
        this.fileDialogs.confirm(
                this.getString(mark.vib.R.string.str014a),
                this.getString(mark.vib.R.string.str03c1),
                new ActionCallback(this.requireContext()) {
                    @Override
                    public void onSuccess() {
                        DialogBuilder.create(BackupSettingsFragment.this.requireContext())
                                .setTitle(R.string.str0132)
                                .setMessage(R.string.str0133)
                                .addEditText("", BackupSettingsFragment.this.getString(R.string.str018c), 1)
                                .setPositiveButtonWithResult(android.R.string.ok, (root, result) -> onPasswordSet(root, result))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }

                    private void onPasswordSet(View root, DialogBuilder.Result result) {
                        // The typed text is turned into a key here, so the field never holds the
                        // raw text.
                        String password = Secrets.deriveKey(result.edits[0], "BACKUP_PASSWORD_KEY");

                        BackupSettingsFragment.this.password = password;
                        // The key must be stored before launchZipCreator, since saveBackupToUri
                        // reads it when the target uri arrives.
                        BackupSettingsFragment.this.launchZipCreator();
                    }
                }
        );
    }

    public final void openTextSizePage(ItemModel item, int position) {
        // The row item and position are not used; it just opens the site style page.
        FragmentHelper.open(this, SiteStyleFragment.class);
    }

    public final void refreshDownloadFolderItem() {
        // Looks up the download folder row (id 14) and redraws it with the current folder summary.
        int folderIndex = this.adapter.indexOfKey(14);
        ItemModel folderItem = this.adapter.getItem(folderIndex);
        if (folderItem == null) return;

        folderItem.setSummary(this.prefs.getDownloadFolderSummary(this.requireContext()));
        this.adapter.notifyItemChanged(folderIndex);
    }

    private void onPlayerChosen(ItemModel item, int position, AdapterView parent, View v, int which, long id) {
        // Index 0 stores the empty package of the default entry.
        this.prefs.setPlayerPackage(this.playerApps.get(which).first);
        item.setSummary(this.playerApps.get(which).second);
        this.adapter.notifyItemChanged(position);
        this.selectedPlayer = which;
    }

    /**
     * Rebuilds the player list from scratch: the default entry first, then each enabled activity
     * that can view the probe video URL.
     */
    public final void reloadPlayerList() {
        this.playerApps.clear();
        this.playerApps.add(Pair.create("", this.getString(mark.vib.R.string.str026e)));

        // The probe intent only serves to find which installed apps accept a video link.
        Intent probe = IntentUtils.createViewIntent("https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4", null);
        PackageManager packageManager = this.requireContext().getPackageManager();
        if (packageManager != null) {
            for (ResolveInfo resolved : packageManager.queryIntentActivities(probe, 0)) {
                ActivityInfo local = resolved.activityInfo;
                // Disabled activities are skipped, so they are never offered.
                if (!local.enabled) continue;

                this.playerApps.add(Pair.create(local.packageName, local.loadLabel(packageManager).toString()));
            }
        }

        String value = this.prefs.getPlayerPackage();
        if (value == null || value.isEmpty()) {
            this.selectedPlayer = 0;
            return;
        }

        // A stored package that is no longer installed selects the default player.
        this.selectedPlayer = 0;
        for (int i = 0, count = this.playerApps.size(); i < count; ++i) {
            if (value.equals(this.playerApps.get(i).first)) {
                this.selectedPlayer = i;
            }
        }
    }

    public final void refreshProfileItem() {
        // The summary is computed on the io scheduler and applied on the main thread. Errors are
        // only logged.
        Single.fromCallable(this::getProfileSummary)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(this::updateProfileItem, common.log.Logger::error);
    }

    public final void refreshTextSizeItem() {
        if (this.adapter == null) return;

        // Looks for the text size row (id 12) and returns if the list doesn't have it.
        int textSizeIndex = this.adapter.indexOfKey(12);
        if (textSizeIndex < 0) return;

        ItemModel textSizeItem = this.adapter.getItem(textSizeIndex);
        if (textSizeItem == null) return;

        // Shows the stored value as a percentage. For example, 120 becomes "120%".
        textSizeItem.setSummary(String.format(Locale.ROOT, "%d%%", this.prefs.getTextSize()));
        this.adapter.notifyItemChanged(textSizeIndex);
    }

    public final void refreshProxyItem() {
        // Uses the same API 19 condition under which reloadOptions adds the proxy row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (this.adapter == null) return;

        int proxyIndex = this.adapter.indexOfKey(35);
        if (proxyIndex < 0) return;

        ItemModel proxyItem = this.adapter.getItem(proxyIndex);
        if (proxyItem == null) return;

        proxyItem.setSummary(this.prefs.getProxySummary());
        this.adapter.notifyItemChanged(proxyIndex);
    }

    public final void showProgress() {
        // An existing dialog is shown again instead of building a second one.
        if (this.progressDialog != null) {
            this.progressDialog.show();
            return;
        }

        this.progressDialog = DialogBuilder.create(this.requireContext())
                .setProgressMessage(R.string.a0h)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    public final void hideProgress() {
        if (this.progressDialog == null) return;

        this.progressDialog.dismiss();
        // The reference is dropped, so the next showProgress builds a fresh dialog for the current
        // context.
        this.progressDialog = null;
    }

    /**
     * Rebuilds every row in display order. Each id must match a branch in onItemClick, and the
     * refresh helpers find rows by the same ids.
     */
    public final void reloadOptions() {
        List<ItemModel> list = new ArrayList<>();

        list.add(new ItemModel(26, this.getString(mark.vib.R.string.str0306)));
        list.add(new ItemModel(2, this.getString(mark.vib.R.string.str004b)));
        list.add(new ItemModel(3, this.getString(mark.vib.R.string.str009e)));
        list.add(new ItemModel(4, this.getString(mark.vib.R.string.str007b)));
        list.add(new ItemModel(5, this.getString(mark.vib.R.string.str02e2)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The import and export page row (id 36) is added only from API 18 on.
            list.add(new ItemModel(36, this.getString(mark.vib.R.string.str025e)));
        }
        list.add(new ItemModel(6, this.getString(mark.vib.R.string.str0024)));
        list.add(new ItemModel(30, this.getString(mark.vib.R.string.str027f)));
        list.add(new ItemModel(32, this.getString(mark.vib.R.string.str03ae)));
        list.add(new ItemModel(28, this.getString(mark.vib.R.string.str00ce)));
        list.add(new ItemModel(37, this.getString(mark.vib.R.string.str00cd)));
        list.add(new ItemModel(9, this.getString(mark.vib.R.string.str01ca), Languages.getDisplayName(this.prefs.getLanguage(), this.getString(mark.vib.R.string.str016d))));
        int currentPageMode = this.prefs.getHomePageMode();
        // Mode 3 shows the saved custom URL. Other modes show their name from the startup array.
        String currentPageDesc = currentPageMode == 3 ? this.prefs.getHomePageUrl() : ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0004, currentPageMode);
        list.add(new ItemModel(10, this.getString(mark.vib.R.string.str0194), currentPageDesc));
        list.add(new ItemModel(31, this.getString(mark.vib.R.string.str02c1)));
        list.add(new ItemModel(34, this.getString(mark.vib.R.string.str005d)));
        // The stored orientation is 1-based and the array is 0-based, hence the minus one.
        list.add(new ItemModel(13, this.getString(mark.vib.R.string.str024c), ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0007, this.prefs.getOrientation() - 1)));
        list.add(new ItemModel(14, this.getString(mark.vib.R.string.str0108), this.prefs.getDownloadFolderSummary(this.requireContext())));

        // The storage options and player list must be loaded before their items, since those
        // items index them with selectedStorage and selectedPlayer.
        this.loadStorageOptions();
        list.add(new ItemModel(15, this.getString(mark.vib.R.string.str0049), this.storageOptions[1][this.selectedStorage]));
        this.reloadPlayerList();
        list.add(new ItemModel(27, this.getString(mark.vib.R.string.str0151), this.playerApps.get(this.selectedPlayer).second));
        list.add(new ItemModel(18, this.getString(mark.vib.R.string.str009f)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The proxy row (id 35) exists only from API 19 on, which refreshProxyItem relies on.
            list.add(new ItemModel(35, this.getString(mark.vib.R.string.str0170), this.prefs.getProxySummary()));
        }
        list.add(new ItemModel(19, this.getString(mark.vib.R.string.str02d2), this.getString(mark.vib.R.string.str023f)));

        list.add(new ItemModel(20, this.getString(mark.vib.R.string.str01a6)));
        list.add(new ItemModel(21, this.getString(mark.vib.R.string.str01a2)));
        list.add(new ItemModel(22, this.getString(mark.vib.R.string.str014a), this.getString(mark.vib.R.string.str014b)));
        list.add(new ItemModel(23, this.getString(mark.vib.R.string.str029c), ThemeColors.getArrayItem(this.requireContext(), mark.vib.R.array.array0006, this.prefs.getRestoreMode())));

        // The last constructor argument sets the row's checked state from the theme spec's darken
        // flag.
        list.add(new ItemModel(33, this.getString(mark.vib.R.string.str02dd), this.getString(mark.vib.R.string.str02de), this.prefs.getThemeSpec().isDarken()));

        list.add(new ItemModel(24, this.getString(mark.vib.R.string.str02cc)));

        // After replacing the rows, the two summaries that are filled outside this method are
        // refreshed.
        this.adapter.setItems(list);
        this.refreshProfileItem();
        this.refreshTextSizeItem();
    }

    @Override
    public void onItemClick(View v, int pos, ItemModel item) {
        Class<?> target = null;
        switch (item.getId()) {
            case 2:
                target = DisplaySettingsFragment.class;
                break;
            case 3:
                AppActions.share(this.requireContext(), this.prefs, FileRepositoryProvider.getPrefsStore(), FileRepositoryProvider.getTabs());
                return;
            case 4:
                target = SubscriptionsFragment.class;
                break;
            case 5:
                target = SettingsFragment.class;
                break;
            case 6:
                target = PrivacySettingsFragment.class;
                break;
            case 7:
                this.showColorPicker(item, pos);
                return;
            case 8:
                this.showThemeDialog(item, pos, false);
                return;
            case 9:
                this.showLanguageDialog(item, pos);
                return;
            case 10:
                this.showStartupDialog(item, pos);
                return;
            case 11:
                target = ExtraSettingsFragment.class;
                break;
            case 12:
                this.openTextSizePage(item, pos);
                return;
            case 13:
                DialogBuilder.create(this.requireContext())
                        .setTitle(R.string.str024c)
                        .setSingleChoiceItemsRes(R.array.array0007, this.prefs.getOrientation() - 1, (parent, view, which, id) -> this.onOrientationChosen(item, pos, parent, view, which, id))
                        .show();
                return;
            case 14:
                this.showStorageDialog();
                return;
            case 15:
                DialogBuilder.create(this.requireContext())
                        .setTitle(R.string.str0049)
                        .setSingleChoiceItems(this.storageOptions[1], this.selectedStorage, (parent, view, which, id) -> this.onStorageChosen(item, pos, parent, view, which, id))
                        .show();
                return;
            case 16:
                DialogBuilder.create(this.requireContext())
                        .setTitle(mark.vib.R.string.str03d4)
                        .setSingleChoiceItemsRes(mark.vib.R.array.array000a, this.prefs.getSize(), (parent, view, which, id) -> this.onCountChosen(item, pos, parent, view, which, id))
                        .show();
                return;
            case 17:
                // Saves the row's checked state as it stands when the tap arrives.
                this.prefs.setAutoBackup(item.isChecked());
                this.adapter.notifyItemChanged(pos);
                return;
            case 18:
                AppActions.reset(this.requireContext(), this.prefs);
                return;
            case 19:
                target = InfoFragment.class;
                break;
            case 20:
                DialogBuilder.create(this.requireContext())
                        .setTitle(R.string.str01a6)
                        .setItems(new String[]{this.requireContext().getString(mark.vib.R.string.str0148), this.requireContext().getString(mark.vib.R.string.str01a1)}, (parent, view, which, id) -> this.onBookmarksOptionChosen(parent, view, which, id))
                        .show();
                return;
            case 21:
                this.launchRestorePicker();
                return;
            case 22:
                // Seeds the mask with bits 1 through 0x10 before the dialog opens. The dialog's OK
                // handler rebuilds it from the checked rows.
                this.contentMask = 31;
                this.showExportContentDialog();
                return;
            case 23:
                DialogBuilder.create(this.requireContext())
                        .setTitle(mark.vib.R.string.str029c)
                        .setSingleChoiceItemsRes(mark.vib.R.array.array0006, this.prefs.getRestoreMode(), (parent, view, which, id) -> this.onRestoreModeChosen(item, pos, parent, view, which, id))
                        .show();
                return;
            case 24:
                Analytics.open(this.requireContext());
                return;
            case 25:
                this.showFlagsDialog();
                return;
            case 26:
                target = GeneralSettingsFragment.class;
                break;
            case 27: {
                // Copies the labels out of the pairs, so dialog index i lines up with playerApps
                // entry i.
                int len = this.playerApps.size();
                String[] names = new String[len];
                for (int i = 0; i < len; i++) {
                    names[i] = this.playerApps.get(i).second;
                }
                DialogBuilder.create(this.requireContext())
                        .setTitle(R.string.str0151)
                        .setMessage(R.string.str0152)
                        .setSingleChoiceItems(names, this.selectedPlayer, (parent, view, which, id) -> this.onPlayerChosen(item, pos, parent, view, which, id))
                        .show();
                return;
            }
            case 28:
                target = MenuEditFragment.class;
                break;
            // Switching preload on while layout style 0 or 3 is active doesn't change it here. The
            // theme dialog opens with syncWithTheme set, and the chosen style decides the row in
            // onThemeChosen.
            case 29: {
                // The new state is the inverse of the current one. The row is only changed once
                // the theme check below lets it through.
                boolean checked = !item.isChecked();
                if (checked && (this.prefs.getLayoutStyle() == 0 || this.prefs.getLayoutStyle() == 3)) {
                    int themeIdx = this.adapter.indexOfKey(8);
                    if (themeIdx < 0) return;
                    ItemModel themeItem = this.adapter.getItem(themeIdx);
                    if (themeItem == null) return;
                    Toasts.toast(this.requireContext(), mark.vib.R.string.str03a2);
                    this.showThemeDialog(themeItem, themeIdx, true);
                    return;
                }
                ThemeSpec themeSpec = this.prefs.getThemeSpec();
                item.setChecked(checked);
                themeSpec.setPreload(checked);
                this.prefs.setThemeSpec(themeSpec);
                this.adapter.notifyItemChanged(pos);
                return;
            }
            case 30:
                target = ContentSettingsFragment.class;
                break;
            case 31:
                target = ToolbarSettingsFragment.class;
                break;
            case 32:
                target = app.backup.SettingsFragment.class;
                break;
            case 33: {
                // Copies the row's checked state into the theme spec and saves the spec back.
                boolean darken = item.isChecked();
                ThemeSpec themeSpec = this.prefs.getThemeSpec();
                themeSpec.setDarken(darken);
                this.prefs.setThemeSpec(themeSpec);
                this.adapter.notifyItemChanged(pos);
                return;
            }
            case 34:
                target = GestureSettingsFragment.class;
                break;
            case 35:
                target = ProxySettingsFragment.class;
                break;
            case 36:
                target = ImportExportFragment.class;
                break;
            case 37:
                target = MenuSelectFragment.class;
                break;
            default:
                return;
        }
        // Only reached through a case that set target, so it is never null here.
        FragmentHelper.open(this, target);
    }

    public final void runHtmlWithPermission(final String name) {
        // Stores the HTML export before the permission check, as runZipWithPermission does for the
        // zip.
        pendingAction = () -> exportHtmlFile(name);
        // API 23 to 28 need the runtime write permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // No runtime prompt is needed outside API 23 to 28, so the export runs at once.
        pendingAction.run();
    }

    public final void showColorPicker(ItemModel item, final int position) {
        LinearLayout pickerLayout = this.colorPicker;
        if (pickerLayout == null) {
            // The first call builds the picker with three icons paired with the colour array, and
            // preselects the saved colour.
            pickerLayout = this.colorPicker = new TintPickerView(this.requireContext());

            int[] iconIds = new int[]{
                    mark.vib.R.drawable.draw005e,
                    mark.vib.R.drawable.draw005f,
                    mark.vib.R.drawable.draw0060
            };

            this.colorPicker.setItemTextColor(AnimUtils.getTextColor(this.requireContext()));
            this.colorPicker.setItemHighlightColor(AnimUtils.getHighlightColor(this.requireContext()));
            this.colorPicker.setItemDrawableTint(AnimUtils.getTintColor(this.requireContext()));
            this.colorPicker.setItemDrawableHeight(DimensionUtil.dp(this.requireContext(), 90.0f));
            this.colorPicker.setItemDrawableWidth(DimensionUtil.dp(this.requireContext(), 50.0f));
            this.colorPicker.setItemTextSize(AnimUtils.getTextSize(this.requireContext()));
            this.colorPicker.setItemBackground(DimenUtils.getDrawable(this.requireContext(), mark.vib.R.drawable.draw000e));
            this.colorPicker.setItems(mark.vib.R.array.array0003, iconIds, this.prefs.getThemeColor());
        } else {
            ((ViewGroup) pickerLayout.getParent()).removeAllViews();
        }

        DialogBuilder dialog = DialogBuilder.create(this.requireContext())
                .setTitle(mark.vib.R.string.str0175)
                .setCustomView(this.colorPicker);

        dialog.show();
        // The listener is replaced on each opening, so it always refers to the dialog that is
        // currently showing.
        this.colorPicker.setHighlightChangedListener(selected -> {
            BackupSettingsFragment.this.onColorOptionChosen(item, position, dialog, selected);
        });
    }
}
