/*
 * Shows the about screen: a header card, then contact, help, policy, license and update rows that
 * appear or not depending on the flavor and region checks. onViewCreated gives each row a numeric
 * id, and onMenuItemClick maps each id back to an action, so an id added in one place needs a
 * matching case in the other. Most rows resolve to a URL that openUrl passes to Analytics. A few
 * open another fragment, a dialog or an email chooser instead. Tapping the header opens the
 * support page, and a long press tries the system WebView developer screen.
 */
package app.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.fragment.app.FragmentActivity;

import lib.ui.kit.adapter.MultiTypeAdapter;
import app.ui.dialog.DialogBuilder;
import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import lib.common.ui.item.ItemModel;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.FragmentHelper;

import app.browser.backup.about.AboutHeader;
import app.browser.backup.about.AboutHeaderBinder;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.Analytics;
import app.browser.common.util.AppInfo;
import app.browser.common.util.Flavor;
import app.browser.common.util.IntentUtils;
import app.browser.common.util.ToolbarUtils;
import app.browser.inject.FileRepositoryProvider;

import java.util.ArrayList;
import java.util.List;

import mark.via.Shell;
import mark.vib.R;

public class AboutFragment extends BaseFragment {

    /**
     * Cases that act directly return at once. Cases that pick a URL break out, so the single
     * openUrl call at the end handles them all. An unmatched id leaves url null, which openUrl
     * ignores.
     */
    public final void onMenuItemClick(View v, int position, ItemModel item) {
        String url = null;
        switch (item.getId()) {
            case 1:
                FragmentHelper.open(this, LicenseFragment.class);
                return;
            case 12:
                FragmentActivity activity = getActivity();
                // The update check lives on the hosting Shell activity. In any other host, or once
                // detached and getActivity returns null, the tap does nothing.
                if (activity instanceof Shell) {
                    Toasts.toast(requireContext(), R.string.str009c);
                    ((Shell) activity).checkForUpdate();
                }
                return;
            case 16:
                url = "https://beian.miit.gov.cn/";
                break;
            case 4:
                url = "https://github.com/example-dev/Via";
                break;
            case 9:
                url = "https://twitter.com/example-dev";
                break;
            case 15:
                url = "https://support.qq.com/product/100000";
                break;
            // Lite builds outside the domestic region get one contact page; every other
            // combination of the two flags gets the other.
            case 5: // telegram
                url = Flavor.isLite() && !AppInfo.isDomestic() ?
                        "http://browser.example/contact/telegram/" :
                        "http://browser.example/contact/telegram-zh/";
                break;
            case 14: //wechat
                url = "http://browser.example/contact/wechat/";
                break;
            case 10:
                url = "https://weibo.com/u/1000000001";
                break;
            case 6:
                url = "http://browser.example/contact/qqgroup/";
                break;
            case 2:
                // Help and policy addresses come from the currently selected server settings, so
                // they change with the chosen server. An empty value is skipped by openUrl.
                url = FileRepositoryProvider.getSettings().getServer().getHelpUrl();
                break;
            case 3:
                url = FileRepositoryProvider.getSettings().getServer().getPolicyUrl();
                break;
            case 13:
                // The chooser is started here and url stays null, so the openUrl call after the
                // switch returns without doing anything.
                startActivity(Intent.createChooser(IntentUtils.createEmailIntent("support@browser.example", "", "", ""), getString(R.string.str0124)));
                break;
            case 7:
                showInfoDialog();
                return;
        }
        openUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // recyclerView is inherited from BaseFragment. Animations are turned off because this list
        // is built once and never changes afterwards.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        AccessibilityUtils.applyListStyle(recyclerView);

        boolean domestic = AppInfo.isDomestic();
        boolean lite = Flavor.isLite();

        List<Object> items = new ArrayList<>();
        items.add(new AboutHeader(getString(R.string.str006c), "6.7.1",
                AppInfo.getBuildInfo(), getString(R.string.str00d8),
                R.drawable.draw0073));

        // The update row is left out of lite builds, so case 12 can only be reached in full
        // builds.
        if (!lite) {
            items.add(new ItemModel(12, getString(R.string.str009a)));
        }
        items.add(new ItemModel(5, getString(R.string.str01c7)));

        if (domestic) {
            items.add(new ItemModel(6, getString(R.string.str01c6)));
        }

        items.add(new ItemModel(13, getString(R.string.str0124)));
        if (domestic) {
            items.add(new ItemModel(14, getString(R.string.a0n)));
        }

        if (Flavor.hasEngineNotice()) {
            items.add(new ItemModel(7, getString(R.string.str0104)));
        }

        items.add(new ItemModel(4, getString(R.string.str0187)));
        items.add(new ItemModel(2, getString(R.string.str0376)));
        items.add(new ItemModel(3, getString(R.string.str0272)));
        items.add(new ItemModel(1, getString(R.string.str0237)));

        if (domestic) {
            // This row uses a fixed title and value instead of string resources. Like the other
            // domestic rows, it only appears when isDomestic is true.
            items.add(new ItemModel(16, "备案号", "沪ICP备0000000000号-1"));
        }

        MultiTypeAdapter adapter = new MultiTypeAdapter(items);
        AboutHeaderBinder provider = new AboutHeaderBinder();
        // The header is an AboutHeader, not an ItemModel, so it needs its own listeners; the row
        // click listener below never receives it.
        provider.setOnClickListener((itemView) -> onSupportClick(itemView));
        provider.setOnLongClickListener(v -> onWebViewDevLongClick(v));
        adapter.register(AboutHeader.class, provider);

        ItemBinder binder = new ToggleItemBinder();
        // Every ItemModel row, whatever its id, goes through onMenuItemClick.
        binder.setOnItemClickListener((ItemClickListener<ItemModel>) (v, position, data) -> onMenuItemClick(v, position, data));
        adapter.register(ItemModel.class, binder);

        recyclerView.setAdapter(adapter);
    }

    private void onSupportClick(View itemView) {
        openSupportPage();
    }

    private boolean onWebViewDevLongClick(View v) {
        openWebViewDevUi();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, R.string.str02ce);
    }

    public final void openUrl(String url) {
        // Null and empty URLs are both dropped here, which is what lets onMenuItemClick fall
        // through with url unset.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Analytics.openUrl(requireContext(), url);
    }

    public final void openSupportPage() {
        FragmentHelper.open(this, SupportFragment.class);
    }

    public final void showInfoDialog() {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0104)
                .setContentText(R.string.str0105)
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    public final void openWebViewDevUi() {
        // Only a WebView that offers this screen handles the action. When nothing resolves the
        // intent, startActivity throws and the exception is swallowed, so the long press simply
        // does nothing.
        Intent intent = new Intent("com.android.webview.SHOW_DEV_UI");
        try {
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }
}
