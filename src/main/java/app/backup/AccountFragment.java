/*
 * Manages a sync account: signing in to the selected server, uploading and downloading a full
 * backup, deleting the cloud copy and switching servers. account and client are injected from
 * onAttach through FileRepositoryProvider. onViewCreated caches serverInfo from account, so every
 * request URL comes from that cached SyncServer until onServerChosen replaces it. After every
 * change, refreshItems rebuilds the single items list from the login state, and row ids tie each
 * row to a branch of onItemClick. Network calls report back through HttpRequest and
 * HttpPostRequest callbacks, while restoring a backup and counting bookmarks run in the background
 * through ThreadUtils.
 */
package app.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.common.storage.PrefsStore;
import lib.ui.kit.builder.ViewBuilder;
import app.ui.dialog.DialogBuilder;
import lib.common.ui.item.ItemAdapter;
import lib.common.ui.item.ItemModel;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.ThemeColors;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.AccessibilityUtils;
import app.core.base.util.ThreadUtils;
import app.browser.common.util.HashUtils;
import app.browser.common.util.HttpPostRequest;
import app.browser.common.util.HttpRequest;
import app.ui.tabs.ScrollRecyclerView;
import app.browser.core.AppComponents;
import app.browser.data.backup.BackupHelper;
import app.browser.data.server.SyncServer;
import app.core.data.settings.AppSettingsHolder;
import app.browser.inject.FileRepositoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mark.vib.R;

public class AccountFragment extends BaseFragment implements ItemAdapter.OnItemClickListener {
    /**
     * adapter wraps items, and refreshItems clears and refills that same list, so both always hold
     * the same rows.
     */
    public ItemAdapter adapter;
    public PrefsStore client;
    /**
     * Holds the login state, user name, hashed password and server index. It must be injected
     * before onViewCreated reads it.
     */
    public AppSettingsHolder account;
    /**
     * Cached from account.getServer(). It has to be re-read whenever the server index changes, or
     * requests would still go to the old server.
     */
    public SyncServer serverInfo;
    public List<ItemModel> items;
    public RecyclerView recyclerView;
    /**
     * Written by updateEmptyFlag, possibly from a background thread. It is true when no bookmarks
     * were counted.
     */
    public boolean empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) new ViewBuilder<>(new ScrollRecyclerView(requireContext()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)).apply(v -> {
            AccessibilityUtils.applyListStyle(v);
            AccessibilityUtils.applyPadding(v);
        }).build();
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs account to have been injected during onAttach; without it this line fails.
        serverInfo = account.getServer();
        items = new ArrayList<>();
        adapter = new ItemAdapter(items);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // The bookmark count is read off the main thread, and refreshItems below does not wait for
        // it.
        ThreadUtils.runAsync(this::updateEmptyFlag);

        refreshItems();
    }

    public final void updateEmptyFlag() {
        // getCounts("") returns a map, and the count under the "" key is used. A missing key gives
        // null, which counts as empty just like 0.
        Integer count = FileRepositoryProvider.getBookmarks().getCounts("").get("");
        empty = count == null || count <= 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FileRepositoryProvider.init(context).injectAccountFragment(this);
        // Listening on the child manager re-wires the login callback for every LoginDialogFragment
        // attached here. That includes one the system restores after recreation, which would
        // otherwise report to no listener.
        getChildFragmentManager().addFragmentOnAttachListener(this::onFragmentAttached);
    }

    private void onFragmentAttached(FragmentManager fm, Fragment f) {
        if (f instanceof LoginDialogFragment) {
            attachAccountListener((LoginDialogFragment) f);
        }
    }

    public final void attachAccountListener(LoginDialogFragment fragment) {
        fragment.setOnLoginListener(this::login);
    }

    @Override
    public void onItemClick(View v, int position, ItemModel data) {
        int id = data.getId();
        // Both the logged-out login row (1) and the logged-in user row (2) go to onLoginClick,
        // which chooses between logout and login from the current state.
        if (id == 1 | id == 2) {
            onLoginClick();
        } else if (id == 4) {
            confirmDownload();
        } else if (id == 5) {
            confirmUpload();
        } else if (id == 6) {   //清除云端数据
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str00dc)
                    .setContentText(R.string.str00de)
                    .addEditText("", R.string.str018c, InputType.TYPE_CLASS_TEXT)
                    .setNeutralButtonWithResult(R.string.str00b4, this::onDeleteConfirmed)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (id == 3) {
            // The current index preselects its entry and is passed along so onServerChosen can
            // ignore a re-selection.
            int order = account.getServerIndex();
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str00ad)
                    .setMessage(R.string.str02c8)
                    .setSingleChoiceItemsRes(R.array.array0001, order, (parent, itemView, which, itemId) -> {
                        onServerChosen(order, parent, itemView, which, itemId);
                    })
                    .show();
        }
    }

    private void onServerChosen(int order, AdapterView<?> parent, View itemView, int which, long itemId) {
        // Switching servers, say from index 0 to 1, logs out, stores the new index and re-reads
        // serverInfo. Tapping the entry that is already selected changes nothing.
        if (order != which) {
            account.setLoggedIn(false);
            account.setServerIndex(which);
            serverInfo = account.getServer();
            refreshItems();
        }
    }

    public final void confirmUpload() {
        Toasts.confirm(requireContext(), R.string.a01, R.string.str03d2, this::onUploadConfirmed);
    }

    public final void confirmDownload() {
        Toasts.confirm(requireContext(), R.string.a00, R.string.str0310, this::onDownloadConfirmed);
    }

    public final void onLoginClick() {
        if (account.isLoggedIn()) {
            // When logged in, the user row offers logout. When not, the login dialog opens and its
            // result comes back through login().
            Toasts.confirmText(requireContext(), account.getUserName(), getResources().getString(R.string.str01db), this::onLogoutConfirmed);
        } else {
            LoginDialogFragment.newInstance().show(getChildFragmentManager(), null);
        }
    }

    private void onLogoutConfirmed(View v, DialogBuilder.Result result) {
        account.setLoggedIn(false);
        refreshItems();
    }

    private void onUploadConfirmed(View v, DialogBuilder.Result result) {
        // The backup covers settings, bookmarks, history, client preferences and user scripts. The
        // name and psw fields are then added to the same map.
        Map<String, String> requestData = BackupHelper.export(
                account, FileRepositoryProvider.getBookmarks(),
                FileRepositoryProvider.getHistory(),
                client,
                AppComponents.get().getUserScripts(),
                FileRepositoryProvider.getBookmarks(), true);
        requestData.put("name", account.getUserName());
        requestData.put("psw", account.getPassword());

        if (requestData.containsKey("bookmark")) {
            // Check if bookmark data is too large (>48000 characters)
            String bookmarkData = requestData.get("bookmark");
            // For example, a 50000-character bookmark string is blanked and the rest waits for the
            // user's confirmation. A string of 48000 characters or fewer is sent at once.
            if (bookmarkData.length() > 48000) {
                // Remove bookmark from request and show warning dialog
                requestData.put("bookmark", null); // Set to null instead of removing
                Toasts.confirm(requireContext(), R.string.a01, R.string.str0084, (confirmView, confirmResult) -> {
                    submitData(requestData);
                });
            } else {
                submitData(requestData);
            }
        } else {
            submitData(requestData);
        }
    }

    private void onDownloadConfirmed(View v, DialogBuilder.Result result) {
        // The parameters are appended directly to the download URL, so that URL is expected to end
        // where a query can begin. psw is the hash stored by login, not the typed password.
        String url = serverInfo.getDownloadUrl() + "name=" + account.getUserName() + "&psw=" + account.getPassword();
        HttpRequest client = new HttpRequest(requireContext());
        client.setCallback(this::handleDownloadResult);
        client.get(url);
    }

    public final void handleDownloadResult(String result) {
        // Only a body starting with "{" is taken as backup data and restored; any other reply
        // shows the failure message.
        if (result.startsWith("{")) {
            Toasts.showMessage(requireActivity(), getString(R.string.a00), getResources().getString(R.string.str0318));
            ThreadUtils.runAsync(() -> restoreDownloaded(result));
        } else {
            Toasts.showMessage(requireActivity(), getResources().getString(R.string.a00), getResources().getString(R.string.str00ae));
        }
    }

    private void restoreDownloaded(String result) {
        // User scripts are reloaded only when restore reports success. The empty flag is
        // recomputed either way, since the bookmarks may have changed.
        if (BackupHelper.restore(account, FileRepositoryProvider.getBookmarks(),
                FileRepositoryProvider.getHistory(), client, AppComponents.get().getUserScripts(),
                FileRepositoryProvider.getBookmarks(), result)) {
            AppComponents.get().getUserScripts().reload();
        }
        updateEmptyFlag();
    }

    public final void login(String account, String psw) {
        if (TextUtils.isEmpty(account)) {
            Toasts.toast(requireContext(), R.string.str0127);
            return;
        } else if (TextUtils.isEmpty(psw)) {
            Toasts.toast(requireContext(), R.string.str0126);
            return;
        }

        // The name and hashed password are saved before the server replies. A rejected login
        // therefore still leaves them stored, with the state set to logged out by
        // handleServerCode.
        this.account.setUserName(account);
        this.account.setPassword(HashUtils.hash(psw));
        String url = serverInfo.getLoginUrl() + "name=" + account + "&psw=" + HashUtils.hash(psw);
        HttpRequest client = new HttpRequest(requireContext());
        client.setShowProgress(true);
        client.setCallback(this::handleServerCode);
        client.get(url);
    }

    public final void handleServerCode(String result) {
        // Reply codes are compared case-insensitively and without trimming. "0" logs in silently,
        // "2" logs in with a message, and "1" shows its own message and logs out. Anything else,
        // such as "0 " with a trailing space, shows the generic error and logs out.
        if (!result.equalsIgnoreCase("0")) {
            if (result.equalsIgnoreCase("1")) {
                Toasts.toast(requireContext(), R.string.a0r);
                account.setLoggedIn(false);
            } else if (result.equalsIgnoreCase("2")) {
                Toasts.toast(requireContext(), R.string.str02df);
                account.setLoggedIn(true);
            } else {
                Toasts.toast(requireContext(), R.string.str00ae);
                account.setLoggedIn(false);
            }
        } else {
            account.setLoggedIn(true);
        }
        refreshItems();
    }

    public final void refreshItems() {
        items.clear();
        // When logged in, the rows are user (2), download (4), upload (5) and delete (6); when
        // logged out there is only login (1). The server row (3) is always appended last.
        if (account.isLoggedIn()) {
            items.add(new ItemModel(2, account.getUserName()));
            items.add(new ItemModel(4, getString(R.string.a00)));
            items.add(new ItemModel(5, getString(R.string.a01)));
            items.add(new ItemModel(6, getString(R.string.str00dc), getString(R.string.str00dd)));
        } else {
            items.add(new ItemModel(1, getString(R.string.str03d7)));
        }

        // The label is the entry at the server index in the same array the server dialog offers.
        String serverName = ThemeColors.getArrayItem(requireContext(), R.array.array0001, account.getServerIndex());
        items.add(new ItemModel(3, getString(R.string.str00ad), serverName));
        adapter.setItems(items);
    }

    private void onDeleteConfirmed(View v, DialogBuilder.Result result) {
        String pass = result.edits[0];
        // An empty entry only shows a message. Otherwise the typed text is hashed and compared
        // with the stored hash, so the cloud copy is deleted only when the current password is
        // re-entered.
        if (pass.isEmpty()) {
            Toasts.toast(requireContext(), R.string.str0126);
        } else {
            if (HashUtils.hash(pass).equals(account.getPassword())) {
                // The local logout happens right after the request is sent, without waiting for
                // the server's reply.
                deleteCloudData();
                account.setLoggedIn(false);
                refreshItems();
            } else {
                Toasts.toast(requireContext(), R.string.a0r);
            }
        }
    }

    public final void deleteCloudData() {
        Map<String, String> params = new HashMap<>();
        params.put("name", account.getUserName());
        params.put("psw", account.getPassword());
        // Deletion goes to the upload endpoint, and the op field marks the request as a delete
        // instead of a data upload.
        params.put("op", "delete");

        HttpPostRequest client = new HttpPostRequest(requireContext());
        client.setOnSuccess(this::showDeleted);
        client.post(serverInfo.getUploadUrl(), params);
    }

    public final void submitData(Map<String, String> data) {
        HttpPostRequest client = new HttpPostRequest(requireContext());
        client.setOnSuccess(this::showUploaded);
        client.post(serverInfo.getUploadUrl(), data);
    }

    private void showDeleted() {
        Toasts.showMessage(requireActivity(), requireContext().getResources().getString(R.string.str00dc),
                requireContext().getResources().getString(R.string.str00df));
    }

    private void showUploaded() {
        Toasts.showMessage(requireActivity(), requireContext().getResources().getString(R.string.str00f8),
                requireContext().getResources().getString(R.string.str03d3));
    }
}
