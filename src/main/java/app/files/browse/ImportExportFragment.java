/*
 * Shows a settings-style list whose rows toggle a save setting, open a browse screen, and import
 * or export file items as CSV. onViewCreated gets the repository and settings, creates a
 * DownloadSaver and the adapter, and fills the list by diffing against an empty one. Export asks
 * for confirmation and hands a generated file name to the DownloadSaver. It then writes every
 * repository item to the chosen Uri on an IO thread. Import opens a document picker, joins quoted
 * multi-line rows, parses them and adds them to the repository in one call. Results return on the
 * main thread and are reported with toasts.
 */
package app.files.browse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.files.browse.dialog.ActionCallback;
import app.files.browse.dialog.FragmentDialogs;
import app.files.browse.dialog.FragmentDialogsImpl;
import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.util.AppInfo;
import app.files.common.util.TimeUtils;
import app.browser.common.util.ToolbarUtils;
import app.main.common.util.DocumentFiles;
import app.browser.inject.FileRepositoryProvider;
import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.kit.ui.contract.CreateDocumentContract;
import lib.kit.ui.contract.OpenDocumentContract;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;
import base.ui.kit.util.IoUtils;
import lib.ui.kit.util.Toasts;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.log.Logger;

import mark.vib.R;

public class ImportExportFragment extends BaseFragment {  //导入导出

    /**
     * These four fields stay null until onViewCreated assigns them, so nothing that uses them may
     * run earlier.
     */
    public DownloadSaver csvExporter;
    public AppSettingsHolder settings;
    public FileRepository vault;
    public MultiTypeAdapter adapter;

    public final FragmentDialogs dialogs = new FragmentDialogsImpl(this);

    /**
     * A result from this picker reaches onExportTargetPicked. That path passes a null file name,
     * so success shows the generic toast and not the named message.
     */
    public final ActivityResultLauncher<String> csvCreateLauncher = registerForActivityResult(new CreateDocumentContract("text/csv"),
        this::onExportTargetPicked);

    /**
     * Both import launchers deliver to importCsv. The GetContent one below is used only when this
     * one cannot be launched.
     */
    public final ActivityResultLauncher<String[]> openDocumentLauncher = registerForActivityResult(new OpenDocumentContract(),
        this::importCsv);

    public final ActivityResultLauncher<String> getContentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
        this::importCsv);

    /**
     * The grant result goes to onPermissionResult, which either resumes csvExporter's pending
     * action or sends the user to app settings.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        this::onPermissionResult);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vault = FileRepositoryProvider.getFileRepository();
        csvExporter = new DownloadSaver(requireContext(), permissionLauncher);
        settings = FileRepositoryProvider.getSettings();

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Starting from an empty list makes the first updateItems call dispatch insertions for all
        // four rows.
        adapter = new MultiTypeAdapter(Collections.emptyList());

        ToggleItemBinder valueBinder = new ToggleItemBinder();
        valueBinder.setOnItemClickListener((ItemClickListener<ValueItem>) this::onMenuItemClick);
        adapter.register(ValueItem.class, valueBinder);

        SwitchBinder binder = new SwitchBinder();
        binder.setOnItemClickListener((ItemClickListener<SwitchItem>) this::onToggleItemClick);
        adapter.register(SwitchItem.class, binder);

        recyclerView.setAdapter(adapter);

        updateItems(buildMenuItems());
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        ToolbarUtils.setTitle(menu, getString(R.string.str025e));
    }

    /**
     * The ids 1 to 4 are what onMenuItemClick and onToggleItemClick switch on, so changing one
     * here needs the matching change there.
     */
    public final List<Object> buildMenuItems() {
        List<Object> items = new ArrayList<>();
        items.add(new SwitchItem(1, getString(R.string.str0225),
            settings.getSettings().isSaveEnabled()));
        items.add(new ValueItem(2, getString(R.string.str0263)));
        items.add(new ValueItem(3, getString(R.string.str01a7),
            getString(R.string.str01a8)));
        items.add(new ValueItem(4, getString(R.string.str014d),
            getString(R.string.str014e)));
        return items;
    }

    public final void updateItems(List<Object> menuItems) {
        // The adapter is null until onViewCreated has run.
        if (adapter == null) return;
        // The diff must be computed before setItems replaces the list. Otherwise
        // adapter.getItems() would already return menuItems and no change would be dispatched.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
            new ListDiffCallback(adapter.getItems(), menuItems));
        adapter.setItems(menuItems);
        result.dispatchUpdatesTo(adapter);
    }

    private void onMenuItemClick(View v, int position, ValueItem item) {
        int id = item.getId();
        // Id 1 never arrives here because it is a SwitchItem, which is routed to
        // onToggleItemClick.
        if (id == 2) {
            FragmentHelper.open(this, FileBrowseFragment.class);
        } else if (id == 4) {
            startExport();
        } else if (id == 3) {
            startImport();
        }
    }

    private void onToggleItemClick(View v, int position, SwitchItem item) {
        int id = item.getId();
        if (id == 1) {
            // The new value is the inverse of what the row shows. For example, a checked row
            // writes false to settings, is unchecked in place, and only its position is redrawn.
            boolean value = !item.isChecked();
            AppSettings s = settings.getSettings();
            s.setSaveEnabled(value);
            settings.saveSettings(s);

            item.setChecked(value);
            adapter.notifyItemChanged(position);
        }
    }

    public final void startExport() {
        // With an empty repository, only a toast appears and the confirm dialog is never shown.
        boolean empty = vault.isEmpty();
        if (empty) {
            Toasts.toast(requireContext(), R.string.str021e);
            return;
        }

        ActionCallback callback = new ActionCallback(requireContext()) {
            @Override
            public void onSuccess() {
                String appName = ImportExportFragment.this.getString(R.string.str006c);
                // The name has the form app_title_timestamp.csv.
                String fileName = appName + "_" + ImportExportFragment.this.getString(R.string.str0263)
                    + "_" + TimeUtils.now() + ".csv";
                // Here exportCsv is passed as a callback taking a Uri and a name. When it is
                // invoked with fileName, the success message can include the name.
                csvExporter.saveDocument(ImportExportFragment.this.csvCreateLauncher, fileName,
                    ImportExportFragment.this::exportCsv);
            }
        };
        String title = getString(R.string.str014d);
        String message = getString(R.string.str03c1);
        dialogs.showConfirm(title, message, callback);
    }

    private void onExportTargetPicked(Uri destUri) {
        exportCsv(destUri, null);
    }

    public final void exportCsv(Uri destUri, String fileName) {
        // A null Uri means the picker was cancelled, so nothing is written.
        if (destUri == null) return; // no document picked
        // writeCsv runs on the IO scheduler and its result is observed on the main thread. It is
        // composed with LifecycleTransformers.bind on the view lifecycle owner.
        Single.fromCallable(
            () -> writeCsv(destUri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
            .subscribe(
                successful -> showExportResult(fileName, successful),
                Logger::error
            );
    }

    private Boolean writeCsv(Uri destUri) throws IOException {
        // All items are loaded before the output stream is opened.
        List<FileItem> items = vault.getAll();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(
                new OutputStreamWriter(DocumentFiles.openOutputStream(requireContext(), destUri)));

            // The header names five columns, and each item then contributes exactly one line,
            // because the newline is appended whether or not toCsvLine returned text.
            String header = "name,url,username,password,note\n";
            writer.append(header);

            for (FileItem item : items) {
                String line = CsvUtils.toCsvLine(item);
                if (line != null) {
                    writer.append(line);
                }
                writer.append('\n');
            }
            // Only a normal return yields true. I/O failures reach the error handler Logger::error
            // instead of showExportResult.
            return true;
        } finally {
            // Running in finally, the close happens both after a normal return and when an
            // IOException propagates to the subscriber.
            IoUtils.closeQuietly(writer);
        }
    }

    private void showExportResult(String fileName, Boolean result) {
        // A null fileName comes from onExportTargetPicked and gives the short toast. A non-null
        // one comes through the DownloadSaver callback and shows a message containing the name.
        if (!result) return;

        if (fileName != null) {
            Context context = requireContext();
            String tip = context.getString(R.string.str014c, fileName);
            Toasts.showMessage(context, R.string.str00f8, tip);
        } else {
            Toasts.toast(requireContext(), R.string.str00d3);
        }
    }

    public final void startImport() {
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] types = new String[]{"text/*"};
            try {
                openDocumentLauncher.launch(types);
                launched = true;
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
        }
        if (!launched) {
            try {
                getContentLauncher.launch("text/*");
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
        }
    }

    public final void importCsv(Uri src) {
        if (src == null) return; // no document picked
        Single.fromCallable(
            () -> readCsv(src))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
            .subscribe(
                this::showImportResult,
                Logger::error
            );
    }

    /**
     * The return value encodes the outcome: a positive count means rows were imported, 0 means no
     * rows parsed, -1 means the header gave no columns, and -2 means the repository rejected the
     * batch.
     */
    private Integer readCsv(Uri src) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                new InputStreamReader(DocumentFiles.openInputStream(requireContext(), src)));

            List<FileItem> csvItems = new ArrayList<>();
            // The column count from the header is passed to every parseLine call, and 0 aborts the
            // import before any row is read.
            int colCount = CsvUtils.parseHeader(reader.readLine());
            if (colCount == 0) return -1;

            StringBuilder sb = new StringBuilder();
            boolean rowMultiLine = false;
            int quoteCount = 0;

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a continuation is rejoined with "\n" to
                // rebuild the quoted field's original text.
                if (rowMultiLine) {
                    sb.append("\n").append(line);
                } else {
                    sb.setLength(0);
                    sb.append(line);
                    quoteCount = 0;
                }
                // quoteCount keeps accumulating across the physical lines of one logical row. For
                // example, a,"one has one quote, which is odd, so reading continues. Then two",b
                // adds one more, making two, and the joined row a,"one\ntwo",b is parsed. Escaped
                // quotes come in pairs, so they leave the parity unchanged.
                int length = line.length();
                for (int i = 0; i < length; ++i) {
                    if (line.charAt(i) == '"') ++quoteCount;
                }
                // an odd number of quotes means the row continues on the next line
                if (quoteCount % 2 == 0) {
                    String row = sb.toString();
                    // Rows that parseLine returns as null are skipped without affecting the count.
                    FileItem item = CsvUtils.parseLine(row, colCount);
                    if (item != null) csvItems.add(item);
                    rowMultiLine = false;
                } else {
                    rowMultiLine = true;
                }
            }

            if (!csvItems.isEmpty()) {
                // All parsed rows go to the repository in one addAll call. A false result reports
                // -2 even though rows were read.
                boolean imported = vault.addAll(csvItems);
                return imported ? csvItems.size() : -2;
            }
            return 0;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    private void showImportResult(Integer result) {
        // A result of 0 shows nothing, while -1 and -2 both show the same failure toast.
        if (result > 0) {
            Context context = requireContext();
            String tip = getString(R.string.str0264, result);
            Toasts.showText(context, tip);
        } else if (result < 0) {
            Toasts.toast(requireContext(), R.string.str0153);
        }
    }

    private void onPermissionResult(Boolean granted) {
        // On denial the app settings screen opens so the permission can be granted by hand. On
        // grant, csvExporter resumes the action it was holding.
        if (!granted) {
            AppInfo.openAppSettings(requireContext());
        } else {
            csvExporter.runPendingAction();
        }
    }
}
