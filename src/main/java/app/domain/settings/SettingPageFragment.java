/*
 * Builds a list with the global value of the setting selected by key at the top, then, under a
 * section header, one row per domain that sets its own value. All behaviour goes through switches
 * on key. labels and choices give the choice texts, getChoice maps AppSettings to an index,
 * onChoice maps an index back, and siteValue reads a domain's snapshot. For each key, getChoice
 * and onChoice must stay inverse, and every index they use must fall inside choices(). Tapping the
 * first row opens a single-choice dialog; tapping a site row opens DomainSettingsFragment for that
 * domain.
 */
package app.domain.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.browser.common.NameComparator;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.ProfileRepository;
import app.browser.common.util.ToolbarUtils;
import app.browser.data.profile.item.ProfileItem;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.data.site.store.DomainSettingsRepository;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.prefs.SettingsTracker;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;
import mark.vib.R;

/**
 * The page of one setting of the site settings list, which the subclasses name by its row id
 * there: the global value, picked from a list of choices, and the sites that have a value of their
 * own, each opening its site settings. Settings that sites cannot set list no sites.
 */
public abstract class SettingPageFragment extends BaseFragment {

    /**
     * For two-choice keys, index 0 is what getChoice returns when the setting's boolean is true
     * and the value onChoice stores as true. own() picks the same index for a site that is on.
     */
    private static final int[] ON_OFF = {R.string.str0066, R.string.str007f};
    private static final int[] ALLOWED = {R.string.str0228, R.string.str0224};
    private static final int[] AUTO_OFF = {R.string.str006f, R.string.str007f};
    /** The four-state values 1 on, 2 off and 3 automatic, from index 0. */
    private static final int[] MODES = {R.string.str0066, R.string.str007f, R.string.str006f};

    /**
     * Set by the subclass; every switch dispatches on it, and any id a switch does not name falls
     * to that switch's default case.
     */
    private final int key;
    /**
     * Serves as the toolbar title, the global row's title and the dialog title.
     */
    private final int titleRes;
    /**
     * Set in onViewCreated. loadItems reads all three, so calling it before the view exists throws
     * a NullPointerException.
     */
    public MultiTypeAdapter adapter;
    public AppSettingsHolder holder;
    public DomainSettingsRepository domainStore;

    protected SettingPageFragment(int key, int titleRes) {
        this.key = key;
        this.titleRes = titleRes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        holder = FileRepositoryProvider.getSettings();
        domainStore = FileRepositoryProvider.getDomainSettings();
        // recyclerView comes from BaseFragment and must already exist when super.onViewCreated
        // returns.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new MultiTypeAdapter(new ArrayList<>());
        // Clicks on ValueItem rows reach onItemClick with the row's adapter position.
        adapter.register(ValueItem.class, new ToggleItemBinder(this::onItemClick));
        adapter.register(SectionItem.class, new SectionBinder());
        recyclerView.setAdapter(adapter);
        // The first load happens only after the adapter and both stores are assigned above.
        loadItems();
    }

    /** Values changed on a site's page while this one was hidden show on return. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloading on show picks up global or site values changed while this page was hidden.
        if (!hidden) {
            loadItems();
        }
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, titleRes);
    }

    /** The global value, then the sites with a value of their own, by name. */
    public final void loadItems() {
        List<Object> items = new ArrayList<>();
        // The global row always has id 0 and position 0. Its text is the label at getChoice's
        // index; for example, key 4 with getCache 2 shows the second MODES label.
        items.add(new ValueItem(0, getString(titleRes), choices()[getChoice()]));
        List<String> domains = domainStore.getDomains();
        // Sorts the domains so site rows appear by name, whatever order the store returns.
        Collections.sort(domains, new NameComparator());
        for (String domain : domains) {
            String value = siteValue(domainStore.load(domain));
            if (value != null) {
                // The section header is added just before the first site row, so a setting with no
                // site values shows the global row alone.
                if (items.size() == 1) {
                    items.add(new SectionItem(getString(R.string.str013d)));
                }
                // The row id is the domain's hash and the title is the domain itself, which
                // onItemClick passes to DomainSettingsFragment.
                items.add(new ValueItem(domain.hashCode(), domain, value));
            }
        }
        adapter.setItems(items);
        // Rebinds every row, because items can be added, removed or relabelled together.
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(View view, int position, ValueItem item) {
        // Position 0 is always the global row, because loadItems puts it first.
        if (position == 0) {
            // The dialog pre-selects the current index and passes the tapped index straight to
            // onChoice.
            DialogBuilder.create(requireContext()).setTitle(titleRes)
                    .setSingleChoiceItems(choices(), getChoice(),
                            (parent, row, choice, id) -> onChoice(choice))
                    .show();
        } else {
            FragmentHelper.openWithArgs(this, DomainSettingsFragment.class,
                    DomainSettingsFragment.newArgs(item.getTitle()));
        }
    }

    /** The labels of the global choices, in the order getChoice counts them. */
    private String[] choices() {
        int[] labels = labels();
        List<ProfileItem> profiles = ProfileRepository.getProfiles(requireContext());
        // The length comes from the labels or from the profile count; for example, key 3 with four
        // profiles yields four names in profile order.
        String[] names = new String[labels != null ? labels.length : profiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = labels != null ? getString(labels[i]) : profiles.get(i).getTitle();
        }
        return names;
    }

    /** The label ids of the choices; null for the user agent, whose choices are the profiles. */
    private int[] labels() {
        // Each label set must cover every index getChoice can return for its key: three for keys 2
        // and 9, and three MODES labels for keys 4 and 11, whose stored values run 1 to 3.
        switch (key) {
            case 2:
                return new int[]{R.string.str0066, R.string.str007f, R.string.str019f};
            case 3:
                // Null makes choices() use the profile titles, in the same order that getChoice
                // and onChoice index.
                return null;
            case 4:
            case 11:
                return MODES;
            case 5:
            case 6:
            case 7:
                return AUTO_OFF;
            case 9:
                return new int[]{R.string.str0066, R.string.str007f, R.string.str00bc};
            case 10:
                return new int[]{R.string.str006f, R.string.str007f};
            case 12:
            case 16:
                return ALLOWED;
            case 13:
                return new int[]{R.string.str0066, R.string.str0259};
            // Keys 8 and 15, and any unnamed key, share the ON_OFF pair.
            default:
                return ON_OFF;
        }
    }

    /** The index of the global value among the choices. */
    private int getChoice() {
        AppSettings settings = holder.getSettings();
        switch (key) {
            case 2:
                // Wi-Fi only wins over images on: a stored wifiOnly gives 2, otherwise on gives 0
                // and off gives 1. onChoice(2) stores both flags as true, so 2 reads back as 2.
                return settings.isImagesWifiOnly() ? 2 : settings.isImagesOn() ? 0 : 1;
            case 3:
                List<ProfileItem> profiles = ProfileRepository.getProfiles(requireContext());
                for (int i = 0; i < profiles.size(); i++) {
                    // Matches the holder's profile id against each profile and falls back to index
                    // 0 when none matches.
                    if (profiles.get(i).getId() == holder.getProfileId()) {
                        return i;
                    }
                }
                return 0;
            case 4:
                // Stored modes 1 to 3 become indexes 0 to 2; onChoice adds the 1 back.
                return settings.getCache() - 1;
            case 5:
                return settings.isUserAgentDefault() ? 0 : 1;
            case 6:
                return settings.isAutoSaveDefault() ? 0 : 1;
            case 7:
                return settings.isZoomDefault() ? 0 : 1;
            case 8:
                return settings.isLocationOn() ? 0 : 1;
            case 9:
                // Off gives 1, on and locked gives 0, on and unlocked gives 2. onChoice turns 0
                // into on and locked, and 2 into on and unlocked.
                return !settings.isBlockRedirectsOn() ? 1 : settings.isBlockRedirectsLocked() ? 0 : 2;
            case 10:
                return settings.isVibrate() ? 0 : 1;
            case 11:
                return settings.getSaveMode() - 1;
            case 12:
                return settings.isAdBlockEnabled() ? 0 : 1;
            case 13:
                return settings.isNotifyOn() ? 0 : 1;
            case 15:
                return settings.isDoNotTrack() ? 0 : 1;
            default:
                // Key 16, and any key not named above, reads isPopupsOn.
                return settings.isPopupsOn() ? 0 : 1;
        }
    }

    /** Stores the chosen global value. */
    private void onChoice(int choice) {
        AppSettings settings = holder.getSettings();
        switch (key) {
            case 2:
                settings.setImagesOn(choice != 1);
                settings.setImagesWifiOnly(choice == 2);
                break;
            case 3:
                // Fetches the profiles again and indexes them in the same order choices() showed
                // them.
                holder.setProfileId(ProfileRepository.getProfiles(requireContext()).get(choice).getId());
                break;
            case 4:
                // Index 2 is stored as mode 3, the inverse of getChoice's subtraction.
                settings.setCache(choice + 1);
                break;
            case 5:
                settings.setUserAgentDefault(choice == 0);
                break;
            case 6:
                settings.setAutoSaveDefault(choice == 0);
                break;
            case 7:
                settings.setZoomDefault(choice == 0);
                break;
            case 8:
                settings.setLocationOn(choice == 0);
                break;
            case 9:
                settings.setBlockRedirectsOn(choice != 1);
                settings.setBlockRedirectsLocked(choice == 0);
                break;
            case 10:
                settings.setVibrate(choice == 0);
                break;
            case 11:
                settings.setSaveMode(choice + 1);
                break;
            case 12:
                settings.setAdBlockEnabled(choice == 0);
                break;
            case 13:
                settings.setNotifyOn(choice == 0);
                break;
            case 15:
                settings.setDoNotTrack(choice == 0);
                break;
            default:
                settings.setPopupsOn(choice == 0);
                break;
        }
        // The settings are saved and marked changed in SettingsTracker before the reload, so the
        // global row then shows the new label.
        holder.saveSettings(settings);
        SettingsTracker.get().setChanged(true);
        loadItems();
    }

    /** The site's own value as it is shown, or null when the site follows the global one. */
    private String siteValue(DomainSettingsSnapshot site) {
        // Keys 9, 10 and 15, and any unnamed key, return null for every site, so those pages list
        // no sites.
        switch (key) {
            case 2:
                // has decides whether the site sets its own value; the second value chooses
                // between the first and second label.
                return own(site.hasImages(), site.imagesOn(false));
            case 3:
                int id = site.getProfileId();
                // -1000 gives null, which leaves the site out. -999 shows site.profileName with
                // the text of str0050 as its argument. Any other id is described by
                // ProfileRepository.
                return id == -1000 ? null : id == -999 ? site.profileName(getString(R.string.str0050))
                        : ProfileRepository.describe(requireContext(), id);
            case 4:
                return mode(site.getCache());
            case 5:
                return mode(site.getUserAgent());
            case 6:
                return mode(site.getAutoSave());
            case 7:
                return mode(site.getZoom());
            case 8:
                return own(site.hasLocation(), site.locationOn(false));
            case 11:
                return mode(site.getSaveMode());
            case 12:
                return own(site.hasAdBlock(), site.adBlockOn(false));
            case 13:
                return own(site.hasNotify(), site.notifyOn(false));
            case 16:
                return own(site.hasPopups(), site.popupsOn(false));
            default:
                return null;
        }
    }

    /** A three-state value: the first label when on, the second when off. */
    private String own(boolean has, boolean on) {
        // Uses the current key's labels. It is never reached for key 3, whose labels() is null.
        // For key 2, only the first two of its three labels can appear here.
        return has ? getString(labels()[on ? 0 : 1]) : null;
    }

    /** A four-state value: 0 follows the global value, 1 on, 2 off, 3 automatic. */
    private String mode(int mode) {
        // Zero gives null, and modes 1 to 3 index MODES from 0; for example, mode 2 shows
        // MODES[1].
        return mode == 0 ? null : getString(MODES[mode - 1]);
    }
}
