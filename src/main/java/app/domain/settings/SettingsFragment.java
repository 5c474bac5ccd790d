/*
 * Builds the top-level settings list, where section headers and value rows show labels for the
 * current state read from AppSettingsHolder, and shows it in a RecyclerView through a
 * MultiTypeAdapter. onViewCreated wires the adapter and calls loadItems. loadItems runs buildItems
 * on an RxJava io thread and hands the result, on the main thread, to showItems, which diffs it
 * against what the adapter already holds. The list is rebuilt each time the fragment becomes
 * visible again, so the labels pick up settings changed while it was hidden. A row click maps the
 * row's numeric id to a sub-screen class, which FragmentHelper opens.
 */
package app.domain.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.ProfileRepository;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.rx.LifecycleTransformers;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.browser.data.profile.item.ProfileItem;
import app.browser.inject.FileRepositoryProvider;
import app.backup.UrlListFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.common.ui.item.ItemBinder;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import common.log.Logger;

import mark.vib.R;

public class SettingsFragment extends BaseFragment {
    public MultiTypeAdapter adapter;
    /**
     * Assigned in onViewCreated. buildItems reads it, so loadItems may only run after
     * onViewCreated.
     */
    public AppSettingsHolder settings;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible reloads; hiding the fragment leaves the list as it is.
        // loadItems binds to getViewLifecycleOwner, which throws when the fragment has no view.
        if (!hidden) {
            loadItems();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settings = FileRepositoryProvider.getSettings();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts empty, so the first showItems diff dispatches the whole built list as
        // insertions.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        ItemBinder toggleItemBinder = new ToggleItemBinder();
        // The cast picks the ValueItem listener type, which matches onItemClick's (View, int,
        // ValueItem) signature. Section headers get no click handler.
        toggleItemBinder.setOnItemClickListener((ItemClickListener<ValueItem>) this::onItemClick);
        adapter.register(ValueItem.class, toggleItemBinder);
        adapter.register(SectionItem.class, new SectionBinder());
        recyclerView.setAdapter(adapter);

        // Must come after both assignments above, because buildItems reads settings and showItems
        // reads the adapter's current items.
        loadItems();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, getString(R.string.str02e2));
    }

    public final List<Object> buildItems() {
        AppSettings appSettings = settings.getSettings();

        List<Object> items = new ArrayList<>();

        // The first numeric argument of each ValueItem is the id that onItemClick switches on.
        // Every id used in this method has a case there, so changing one side means changing the
        // other.
        items.add(new ValueItem(1, getString(R.string.str005e)));
        items.add(new SectionItem(getString(R.string.str0095)));
        // Locale.ROOT keeps the percentage in plain digits whatever the device locale; a stored
        // size of 120 shows as "120%".
        items.add(new ValueItem(14, getString(R.string.str02e7), String.format(
                Locale.ROOT, "%d%%", settings.getTextSize())));

        List<ProfileItem> profiles = ProfileRepository.getProfiles(requireContext());
        int profileId = settings.getProfileId();
        String name = null;
        // A linear search for the profile whose id matches the stored one. If none matches, name
        // stays null and the row is added with a null value.
        for (ProfileItem item : profiles) {
            if (item.getId() == profileId) {
                name = item.getTitle();
                break;
            }
        }
        items.add(new ValueItem(3, getString(R.string.str004b), name));

        items.add(new ValueItem(17,
                getString(R.string.str0028),
                appSettings.isJavaScriptOn() ? getString(R.string.str0228) : getString(R.string.str0224)));
        String images = onOffLabel(appSettings.isImagesOn());
        // Wi-Fi-only takes precedence over the on/off state: with images on and Wi-Fi-only set,
        // the row shows str019f instead of the on label.
        if (appSettings.isImagesWifiOnly()) {
            images = getString(R.string.str019f);
        }
        items.add(new ValueItem(2, getString(R.string.str019a), images));
        items.add(new ValueItem(8, getString(R.string.str01c2),
                onOffLabel(appSettings.isLocationOn())));

        String blockRedirects = onOffLabel(appSettings.isBlockRedirectsOn());
        // Only a redirect block that is on but not locked gets the str00bc label. On and locked
        // shows the plain on label, and off shows the off label whatever the lock.
        if (appSettings.isBlockRedirectsOn() && !appSettings.isBlockRedirectsLocked()) {
            blockRedirects = getString(R.string.str00bc);
        }
        items.add(new ValueItem(9, getString(R.string.str00ba), blockRedirects));

        String vibrate = getString(appSettings.isVibrate() ? R.string.str006f : R.string.str007f);
        items.add(new ValueItem(10, getString(R.string.str026f), vibrate));

        items.add(new SectionItem(getString(R.string.str0094)));
        items.add(new ValueItem(12, getString(R.string.str007b),
                appSettings.isAdBlockEnabled() ? getString(R.string.str0228) : getString(R.string.str0224)));

        items.add(new SectionItem(getString(R.string.str0096)));
        // Cache and save mode both go through modeLabel, which turns the stored int into a label.
        items.add(new ValueItem(4, getString(R.string.str00a5),
                modeLabel(appSettings.getCache())));
        items.add(new ValueItem(11, getString(R.string.str022e),
                modeLabel(appSettings.getSaveMode())));
        items.add(new ValueItem(5, getString(R.string.str01d6),
                enabledLabel(appSettings.isUserAgentDefault())));
        items.add(new ValueItem(6, getString(R.string.str0088),
                enabledLabel(appSettings.isAutoSaveDefault())));
        items.add(new ValueItem(7, getString(R.string.str0201),
                enabledLabel(appSettings.isZoomDefault())));
        // The default label shows unless isNotifyOn is set, in which case the on label replaces it.
        String notifications = getString(R.string.str0259);
        if (appSettings.isNotifyOn()) {
            notifications = onOffLabel(true);
        }
        items.add(new ValueItem(13, getString(R.string.str0254), notifications));
        items.add(new ValueItem(15, getString(R.string.a0a),
                onOffLabel(appSettings.isDoNotTrack())));

        items.add(new SectionItem(getString(R.string.str02cf)));
        items.add(new ValueItem(16, getString(R.string.str0277),
                appSettings.isPopupsOn() ? getString(R.string.str0228) : getString(R.string.str0224)));

        return items;
    }

    /**
     * Shares the off string str007f with onOffLabel but uses str006f for the enabled case.
     */
    public final String enabledLabel(boolean isEnabled) {
        return getString(isEnabled ? R.string.str006f : R.string.str007f);
    }

    public final String modeLabel(int mode) {
        // Mode 1 gives onOffLabel(true), mode 2 gives onOffLabel(false), and mode 3 gives the
        // str006f label. Any other value, such as 0, falls through to an empty string.
        switch (mode) {
            case 1:
            case 2:
                return onOffLabel(mode == 1);
            case 3:
                return getString(R.string.str006f);
        }
        return "";
    }

    public final String onOffLabel(boolean isOn) {
        return getString(isOn ? R.string.str0066 : R.string.str007f);
    }

    public final void loadItems() {
        // buildItems, including its getString calls and settings reads, runs on the io thread. The
        // result is observed on the main thread because RecyclerView updates must happen there.
        // The subscription is tied to the view lifecycle owner through LifecycleTransformers, and
        // any exception goes to Logger.error instead of reaching showItems.
        Single.fromCallable(this::buildItems)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::showItems, Logger::error);
    }

    public final void showItems(List<Object> items) {
        // The diff reads the adapter's old list before setItems replaces it. Done the other way
        // round, both sides would be the new list and no change would be dispatched.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    public final void onItemClick(View v, int position, ValueItem item) {
        // cls stays null for an id without a case, and such a click does nothing.
        Class<?> cls = null;
        switch (item.getId()) {
            case 1:
                cls = UrlListFragment.class;
                break;
            case 14:
                cls = SiteStyleFragment.class;
                break;
            case 3:
                cls = ProfileFragment.class;
                break;
            case 17:
                cls = SiteRulesFragment.class;
                break;
            case 4:
                cls = LocationFragment.class;
                break;
            case 5:
                cls = CookiesFragment.class;
                break;
            case 6:
                cls = ImagesFragment.class;
                break;
            case 7:
                cls = DomStorageFragment.class;
                break;
            case 15:
                cls = DoNotTrackFragment.class;
                break;
            case 11:
                cls = PopupFragment.class;
                break;
            case 12:
                cls = ZoomFragment.class;
                break;
            case 2:
                cls = SaveDataFragment.class;
                break;
            case 8:
                cls = StoreDataFragment.class;
                break;
            case 16:
                cls = PasswordFragment.class;
                break;
            case 13:
                cls = HiddenFragment.class;
                break;
            case 9:
                cls = JavascriptFragment.class;
                break;
            case 10:
                cls = VibrateFragment.class;
                break;
        }
        if (cls != null) {
            FragmentHelper.openFragment(this, cls);
        }
    }
}
