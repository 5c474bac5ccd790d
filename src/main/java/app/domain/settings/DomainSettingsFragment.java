/*
 * Edits one domain's overrides of the global browser settings and hands the outcome back to the
 * fragment that opened it. onViewCreated loads the domain's entry into the `settings` field, and
 * reloadItems turns it into list rows on a background thread, then diffs them into the adapter on
 * the main thread. A tap on a row opens a single-choice dialog chosen by the row's type; each
 * choice changes `settings` in memory and calls reloadItems again. Nothing is stored until
 * onDestroy calls saveResult, which saves or removes the entry and posts a result bundle carrying
 * a change bitmask.
 */
package app.domain.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.builder.ViewBuilder;
import app.ui.dialog.DialogBuilder;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;

import app.core.ui.style.AnimUtils;
import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.Analytics;
import app.browser.common.util.AppInfo;
import app.browser.common.util.ProfileRepository;
import app.browser.common.util.ToolbarUtils;
import app.ui.tabs.HighlightSeekBar;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.browser.data.profile.item.ProfileItem;
import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.data.site.store.DomainSettingsRepository;
import app.browser.inject.FileRepositoryProvider;

import mark.vib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DomainSettingsFragment extends BaseFragment {

    /**
     * Argument keys for newArgs; onViewCreated reads the same two keys through matching string
     * literals, so a rename must change both places.
     */
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_FLAGS = "flags";
    /**
     * Key of the change bitmask in the result bundle that saveResult posts.
     */
    private static final String ARG_CHANGED = "changed";

    /**
     * Both stores are fetched in onViewCreated, so they are null before the view exists.
     */
    public DomainSettingsRepository domainStore;
    public AppSettingsHolder appState;

    public MultiTypeAdapter adapter;
    /**
     * Host being edited; when the arguments lack it, onViewCreated falls back to a fixed default
     * host.
     */
    public String domain;
    /**
     * Bitmask from the arguments: bit 1 forces the "saved" bit into the result, bit 2 makes the
     * text size row leave the screen instead of opening its dialog, and bit 4 turns the domain on
     * at load when its entry is inherited.
     */
    public int flags;
    /**
     * Only bit 2 is ever set, by showTextSizeDialog, and saveResult copies it into the result
     * mask.
     */
    public int changedFlags;
    /**
     * Working copy that every dialog callback changes; it is read by buildItems on an io thread
     * and written to the store only in saveResult.
     */
    public DomainSettings settings;

    /**
     * Without a flags entry, onViewCreated reads flags as 0, so none of the flag behaviours apply.
     */
    public static Bundle newArgs(String domain) {
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        return args;
    }

    /**
     * The flags value is the bitmask described on the flags field.
     */
    public static Bundle newArgs(String domain, int flags) {
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        args.putInt(ARG_FLAGS, flags);
        return args;
    }

    /**
     * Wraps a value in the formatted string that marks it as taken from the global settings; every
     * inherited label in this screen passes through here.
     */
    public final String formatInherited(String value) {
        return getString(R.string.str00da, value);
    }

    /**
     * Runs on an io scheduler from reloadItems and reads the current field values at that moment.
     */
    private List<Object> buildItems() {
        return buildSettingItems(settings, domain);
    }

    /**
     * With inherited set, it builds the plain label first and then wraps it. For example,
     * describeAllowed(true, true) returns formatInherited of the label for true.
     */
    public final String describeAllowed(boolean enabled, boolean inherited) {
        if (inherited) {
            return formatInherited(describeAllowed(enabled, false));
        }
        return getString(enabled ? R.string.str0228 : R.string.str0224);
    }

    /**
     * Gives the plain labels that the dialogs use for their explicit on and off choices.
     */
    public final String describeState(boolean enabled, boolean inherited) {
        if (inherited) {
            return formatInherited(describeToggle(enabled, false));
        }
        return getString(enabled ? R.string.str0060 : R.string.str0079);
    }

    /**
     * Shared on/off label pair used by most rows; the inherited case recurses once with false,
     * then wraps the result.
     */
    public final String describeToggle(boolean enabled, boolean inherited) {
        if (inherited) {
            return formatInherited(describeToggle(enabled, false));
        }
        return getString(enabled ? R.string.str0066 : R.string.str007f);
    }

    /**
     * Computes the mask from three sources: bit 0x1 when the stored entry was changed here or
     * flags bit 1 is set, and bit 0x2 when the text size row was handed back. For example, flags=1
     * with no edits still yields changed=1.
     */
    public final void saveResult() {
        Bundle result = new Bundle();
        DomainSettingsSnapshot current = domainStore.getSnapshot(domain, true);
        int changeMask = 0;
        // A write is needed when there is no stored snapshot and the working copy holds overrides,
        // or when the stored snapshot differs from it. No stored snapshot plus an inherited copy
        // leaves the store untouched.
        if ((current == null && !settings.isInherited()) || (current != null && !current.equals(settings))) {
            // An inherited copy has no overrides left, so the stored entry is removed rather than
            // saved.
            if (settings.isInherited()) {
                domainStore.remove(domain);
            } else {
                domainStore.save(domain, settings);
            }
            changeMask |= 0x1;
        }
        if ((flags & 1) != 0) {
            changeMask |= 0x1;
        }
        // bit 2 marks that the text size entry was handed back to the caller
        if ((changedFlags & 2) != 0) {
            changeMask |= 0x2;
        }
        // A zero mask leaves the key out entirely, so a reader must treat a missing key as
        // "nothing changed".
        if (changeMask != 0) {
            result.putInt(ARG_CHANGED, changeMask);
        }
        // Posted every time, even with an empty bundle, so the listener for "result" always runs
        // once.
        getParentFragmentManager().setFragmentResult("result", result);
    }

    /**
     * getViewLifecycleOwner requires a live view, so this may only run between onViewCreated and
     * view destruction. The items are built on io and delivered on the main thread; errors go to
     * the logger instead of reaching submitItems.
     */
    public final void reloadItems() {
        io.reactivex.rxjava3.core.Single.fromCallable(this::buildItems).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::submitItems, common.log.Logger::error);
    }

    /**
     * The diff must be computed against the adapter's old list before setItems replaces it;
     * dispatching afterwards turns the change into per-row animations instead of a full rebind.
     */
    public final void submitItems(List<Object> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Neutral button confirms the clear and positive cancels.
     */
    private void showClearDialog(View anchor) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0396)
                .setContent(getString(R.string.str01fb, domain))
                .setNeutralButtonWithResult(R.string.str002d, this::onClearConfirmed)
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Clears only the in-memory copy; the cleared state reaches the store when saveResult runs.
     */
    private void onClearConfirmed(View view, DialogBuilder.Result input) {
        Analytics.logChange();
        settings.clearData();
        reloadItems();
    }

    /**
     * When flags bit 2 is set, no dialog opens: the change is recorded in changedFlags and the
     * screen is left, so saveResult reports bit 0x2 to the caller.
     */
    public final void showTextSizeDialog() {
        if ((flags & 2) != 0) {
            changedFlags |= 2;
            requireActivity().onBackPressed();
            return;
        }
        // Sizes are percentages in steps of 5 from 50, mapped onto slider positions 0 to 30, so
        // 50..200 percent.
        int baseTextSize = appState.getTextSize();
        // Resolving with the global size as fallback gives the size shown on the slider.
        int currentSize = settings.resolveTextSize(baseTextSize);
        LinearLayout container = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .build();
        TextView preview = new ViewBuilder<>(new TextView(requireContext()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .padding(1, 12, 16, 12, 16)
                .minHeight(1, 76)
                .apply(this::styleTitleView)
                .build();
        // Slider view themed through a ContextThemeWrapper, with the global size highlighted by
        // setupTextSizeSlider.
        HighlightSeekBar slider = new ViewBuilder<>(new HighlightSeekBar(
                new ContextThemeWrapper(requireActivity(), R.style.style0014)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .margin(1, 16, 0, 16, 0)
                .marginBottom(1, 16)
                .apply(seekBar -> setupTextSizeSlider(baseTextSize, preview, currentSize, seekBar))
                .build();
        container.addView(preview);
        container.addView(slider);
        DialogBuilder builder = DialogBuilder.create(requireContext())
                .setCustomView(container)
                .setNeutralButtonWithResult(android.R.string.ok,
                        (view, input) -> onTextSizeConfirmed(slider, view, input))
                .setPositiveButton(android.R.string.cancel, null);
        // The reset button appears only when resolving with the global size and with 0 gives the
        // same result, i.e. when the shown size does not depend on the fallback.
        if (currentSize == settings.resolveTextSize(0)) {
            builder.setNegativeButton(R.string.str002d, this::onTextSizeReset);
        }
        // OK applies the slider value, Cancel closes, and the optional negative button stores 0.
        builder.show();
    }

    /**
     * Maps size percent to slider position as (size - 50) / 5; for example, a global size of 100
     * puts the highlight at position 10.
     */
    private void setupTextSizeSlider(int baseTextSize, TextView preview, int currentSize, HighlightSeekBar seekBar) {
        // 30 steps of 5 percent from 50 percent reach 200 percent.
        seekBar.setMax(30);
        AccessibilityUtils.configureSeekBar(seekBar);
        seekBar.setHighlightProgress((baseTextSize - 50) / 5);
        seekBar.setMinimumHeight(DimensionUtil.dp(requireContext(), 2.0f));
        // The listener is attached before setProgress below so that setting the initial position
        // already resizes the preview; in the other order the preview would keep its title size
        // until the user moves the slider.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar value, int progress, boolean fromUser) {
                Context context = value.getContext();
                // Preview size is 14sp scaled by the chosen percent and truncated to whole pixels;
                // position 10 gives 100 percent, i.e. 14sp, and position 30 gives 28sp.
                double baseSize = DimensionUtil.sp(context, 14.0f);
                double scale = (progress * 5) + 50;
                preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((baseSize * scale) / 100.0d));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Integer division floors off-step sizes, e.g. 103 lands on position 10 (100 percent); the
        // SeekBar clamps results outside 0..30.
        seekBar.setProgress((currentSize - 50) / 5);
    }

    /**
     * Inverse of the slider mapping, so the stored value is always a multiple of 5 from 50 to 200;
     * position 4 stores 70.
     */
    private void onTextSizeConfirmed(HighlightSeekBar seekBar, View view, DialogBuilder.Result input) {
        int newValue = (seekBar.getProgress() * 5) + 50;
        settings.setTextSize(newValue);
        reloadItems();
    }

    /**
     * Stores 0, the same value buildSettingItems and showTextSizeDialog pass to resolveTextSize as
     * the no-fallback probe.
     */
    private void onTextSizeReset(View view) {
        settings.setTextSize(0);
        reloadItems();
    }

    /**
     * Initial look of the preview before the slider listener resizes it: sample text, centred, in
     * the title size and a theme colour.
     */
    private void styleTitleView(TextView title) {
        title.setText(AppInfo.getSampleText());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTitleTextSize(requireContext()));
        title.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
    }

    /**
     * Type codes are the ones buildSettingItems gives each ValueItem; unknown codes do nothing.
     * Type 1 belongs to the master switch and is handled by onToggleClicked.
     */
    public final void onItemClicked(View view, int position, ValueItem item) {
        switch (item.getType()) {
            case 2:
                showProfileDialog();
                return;
            case 3:
                showJavaScriptDialog();
                return;
            case 4:
                showImagesDialog();
                return;
            case 5:
                showAdBlockDialog();
                return;
            case 6:
                showLocationDialog();
                return;
            case 7:
                showCacheDialog();
                return;
            case 8:
                showCookiesDialog();
                return;
            case 9:
                showSaveModeDialog();
                return;
            case 10:
                showNotifyDialog();
                return;
            case 11:
                showZoomDialog();
                return;
            case 12:
                showAutoSaveDialog();
                return;
            case 13:
                showUserAgentDialog();
                return;
            case 14:
                showTextSizeDialog();
                return;
            case 15:
                showPopupsDialog();
                return;
            default:
                return;
        }
    }

    /**
     * The new state is the negation of the row's checked flag, which buildSettingItems filled from
     * isEnabled; the rebuilt list then updates the disabled state of every value row.
     */
    public final void onToggleClicked(View view, int position, SwitchItem item) {
        if (item.getType() == 1) {
            settings.setEnabled(!item.isChecked());
            reloadItems();
        }
    }

    /**
     * Prefills the field with the current custom profile value; touches outside the dialog do not
     * close it, so the entry is only dropped through Cancel.
     */
    public final void showCustomDomainDialog() {
        String name = settings.profileName(null);
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0050)
                .setCanceledOnTouchOutside(false)
                .addEditText(name, getString(R.string.str004b), 3)
                .setNeutralButtonWithResult(android.R.string.ok, this::onDomainEntered)
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Blank input leaves the settings unchanged; otherwise the trimmed first edit is stored and
     * the profile id set to the custom marker -999, which buildSettingItems resolves to that
     * stored value.
     */
    private void onDomainEntered(View view, DialogBuilder.Result input) {
        if (ThemeColors.isEmptyAt(input.edits, 1)) {
            return;
        }
        settings.setCustomProfile(input.edits[0].trim());
        settings.setProfileId(-999);
        reloadItems();
    }

    /**
     * Builds options from the stored profiles plus two marker entries: an inherited entry at the
     * front (-1000), titled with the global profile's name, and a custom entry at the end (-999).
     */
    public final void showProfileDialog() {
        List<ProfileItem> profiles = ProfileRepository.getProfiles(requireContext());
        String name;
        int profileId = appState.getProfileId();
        Iterator<ProfileItem> iterator = profiles.iterator();
        // Linear search for the global profile's title; when no profile has that id, the inherited
        // entry shows an empty name inside the inherited format.
        while (true) {
            if (!iterator.hasNext()) {
                name = "";
                break;
            }
            ProfileItem profile = iterator.next();
            if (profile.getId() == profileId) {
                name = profile.getTitle();
                break;
            }
        }
        // Prepending shifts every stored profile by one, so option indexes match list positions
        // only after both inserts.
        profiles.add(0, new ProfileItem(-1000, formatInherited(name), null));
        profiles.add(new ProfileItem(-999, getString(R.string.str0050), settings.profileName(null)));
        int count = profiles.size();
        String[] options = new String[count];
        int selected = 0;
        // The loop does not stop at a match, so with duplicate ids the last match is selected;
        // with no match the inherited entry at index 0 stays selected. For example, profiles A(1),
        // B(2), global 2, domain -1000 give options [inherited B, A, B, custom] with index 0
        // selected.
        for (int i = 0; i < count; i++) {
            options[i] = profiles.get(i).getTitle();
            if (profiles.get(i).getId() == settings.getProfileId()) {
                selected = i;
            }
        }
        DialogBuilder.create(requireContext()).setTitle(R.string.str004b)
                .setSingleChoiceItems(options, selected, (container, view, position, id) ->
                        onProfileChosen(profiles, container, view, position, id))
                .show();
    }

    /**
     * Picking the custom entry only opens the text dialog; the id changes later in
     * onDomainEntered. Picking the current id again skips the reload.
     */
    private void onProfileChosen(List<ProfileItem> profiles, AdapterView container, View view, int position, long id) {
        ProfileItem item = profiles.get(position);
        // -999 asks for a custom value, -1000 follows the global profile
        if (item.getId() == -999) {
            showCustomDomainDialog();
        } else if (item.getId() != settings.getProfileId()) {
            if (item.getId() == -1000) {
                settings.setProfileId(-1000);
            } else {
                settings.setProfileId(item.getId());
            }
            reloadItems();
        }
    }

    /**
     * The selected index encodes the tri-state: 0 means no override, 1 means an override that is
     * on, and 2 one that is off, judged by javaScriptOn(false).
     */
    public final void showJavaScriptDialog() {
        int selected = settings.hasJavaScript() ? settings.javaScriptOn(false) ? 1 : 2 : 0;
        DialogBuilder.create(requireContext()).setTitle(R.string.str0028)
                .setSingleChoiceItems(new String[]{describeAllowed(appState.getSettings().isJavaScriptOn(), true),
                        describeAllowed(true, false), describeAllowed(false, false)},
                        selected, (container, view, position, id) -> onJavaScriptSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Index 0 drops the override; 1 and 2 store true and false. The list reloads on each tap,
     * while OK only closes.
     */
    private void onJavaScriptSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetJavaScript();
        } else {
            settings.setJavaScript(position == 1);
        }
        reloadItems();
    }

    /**
     * Same three-way index as the other boolean dialogs; the global label changes to the
     * Wi-Fi-only text when that global option is set.
     */
    public final void showImagesDialog() {
        int selected = settings.hasImages() ? settings.imagesOn(false) ? 1 : 2 : 0;
        AppSettings appSettings = appState.getSettings();
        String defaultLabel = describeToggle(appSettings.isImagesOn(), false);
        if (appSettings.isImagesWifiOnly()) {
            defaultLabel = getString(R.string.str019f);
        }
        DialogBuilder.create(requireContext()).setTitle(R.string.str019a)
                .setSingleChoiceItems(new String[]{formatInherited(defaultLabel), describeState(true, false),
                        describeState(false, false)},
                        selected, (container, view, position, id) -> onImagesSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onImagesSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetImages();
        } else {
            // With three options, position != 2 is true only for position 1, so this matches the
            // == 1 test of the sibling dialogs.
            settings.setImages(position != 2);
        }
        reloadItems();
    }

    /**
     * Tri-state selection index as in showJavaScriptDialog, with the global ad block setting
     * supplying the inherited label.
     */
    public final void showAdBlockDialog() {
        int selected = settings.hasAdBlock() ? settings.adBlockOn(false) ? 1 : 2 : 0;
        DialogBuilder.create(requireContext()).setTitle(R.string.str007b)
                .setSingleChoiceItems(new String[]{describeAllowed(appState.getSettings().isAdBlockEnabled(), true),
                        describeAllowed(true, false), describeAllowed(false, false)},
                        selected, (container, view, position, id) -> onAdBlockSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onAdBlockSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetAdBlock();
        } else {
            settings.setAdBlock(position == 1);
        }
        reloadItems();
    }

    /**
     * The stored value itself is the selected index: 0 inherit, 1 on, 2 off, 3 the default option
     * labelled like index 3, so stored values must stay within 0..3 and in this order.
     */
    public final void showUserAgentDialog() {
        String deviceLabel;
        // The global state is only default or not: true gives 3 and the default label; false gives
        // 2 and the off label from describeToggle(false).
        int resolved = appState.getSettings().isUserAgentDefault() ? 3 : 2;
        String label = describeToggle(resolved != 2, false);
        if (resolved == 3) {
            deviceLabel = getString(R.string.str006f);
        } else {
            deviceLabel = label;
        }
        String inheritedLabel = formatInherited(deviceLabel);
        DialogBuilder.create(requireContext()).setTitle(R.string.str01d6)
                .setSingleChoiceItems(new String[]{inheritedLabel, describeState(true, false),
                        describeState(false, false), getString(R.string.str006f)},
                        settings.getUserAgent(), (container, view, position, id) -> onUserAgentSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Positions map straight to stored values, 0..3; the middle branch turns 1 and 2 into
     * themselves.
     */
    private void onUserAgentSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.setUserAgent(0);
        } else if (position == 3) {
            settings.setUserAgent(3);
        } else {
            settings.setUserAgent(position == 2 ? 2 : 1);
        }
        Analytics.logChange();
        reloadItems();
    }

    /**
     * Same four-option scheme as the user agent dialog, with the global zoom default choosing
     * between the default and off labels.
     */
    public final void showZoomDialog() {
        String deviceLabel;
        int resolved = appState.getSettings().isZoomDefault() ? 3 : 2;
        String label = describeToggle(resolved != 2, false);
        if (resolved == 3) {
            deviceLabel = getString(R.string.str006f);
        } else {
            deviceLabel = label;
        }
        String inheritedLabel = formatInherited(deviceLabel);
        DialogBuilder.create(requireContext()).setTitle(R.string.str0201)
                .setSingleChoiceItems(new String[]{inheritedLabel, describeState(true, false),
                        describeState(false, false), getString(R.string.str006f)},
                        settings.getZoom(), (container, view, position, id) -> onZoomSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Stores the chosen position as the zoom value, 0..3, with 0 meaning inherit.
     */
    private void onZoomSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.setZoom(0);
        } else if (position == 3) {
            settings.setZoom(3);
        } else {
            settings.setZoom(position == 2 ? 2 : 1);
        }
        reloadItems();
    }

    /**
     * Same four-option scheme, with the global auto-save default choosing the inherited label.
     */
    public final void showAutoSaveDialog() {
        int resolved = appState.getSettings().isAutoSaveDefault() ? 3 : 2;
        String label = describeToggle(resolved != 2, false);
        if (resolved == 3) {
            label = getString(R.string.str006f);
        }
        label = formatInherited(label);
        DialogBuilder.create(requireContext()).setTitle(R.string.str0088)
                .setSingleChoiceItems(new String[]{label, describeState(true, false),
                        describeState(false, false), getString(R.string.str006f)},
                        settings.getAutoSave(), (container, view, position, id) -> onAutoSaveSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Stores the chosen position directly, 0..3, with 0 meaning inherit.
     */
    private void onAutoSaveSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.setAutoSave(0);
        } else if (position == 3) {
            settings.setAutoSave(3);
        } else {
            settings.setAutoSave(position == 2 ? 2 : 1);
        }
        reloadItems();
    }

    /**
     * The global cache value is a full int: 2 gives the off label, 3 the default label, and any
     * other value the on label.
     */
    public final void showCacheDialog() {
        int cache = appState.getSettings().getCache();
        String label = describeToggle(cache != 2, false);
        if (cache == 3) {
            label = getString(R.string.str006f);
        }
        label = formatInherited(label);
        DialogBuilder.create(requireContext()).setTitle(R.string.str00a5)
                .setSingleChoiceItems(new String[]{label, describeState(true, false),
                        describeState(false, false), getString(R.string.str006f)},
                        settings.getCache(), (container, view, position, id) -> onCacheSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Stores the chosen position directly, 0..3, with 0 meaning inherit.
     */
    private void onCacheSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.setCache(0);
        } else if (position == 3) {
            settings.setCache(3);
        } else {
            settings.setCache(position == 2 ? 2 : 1);
        }
        reloadItems();
    }

    /**
     * Tri-state selection index with the global cookie setting supplying the inherited label.
     */
    public final void showCookiesDialog() {
        int selected = settings.hasCookies() ? settings.cookiesOn(false) ? 1 : 2 : 0;
        DialogBuilder.create(requireContext()).setTitle(R.string.str001d)
                .setSingleChoiceItems(new String[]{describeAllowed(appState.getSettings().isCookiesOn(), true),
                        describeAllowed(true, false), describeAllowed(false, false)},
                        selected, (container, view, position, id) -> onCookiesSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onCookiesSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetCookies();
        } else {
            settings.setCookies(position == 1);
        }
        reloadItems();
    }

    /**
     * Tri-state selection index with the global popup setting supplying the inherited label.
     */
    public final void showPopupsDialog() {
        int selected = settings.hasPopups() ? settings.popupsOn(false) ? 1 : 2 : 0;
        DialogBuilder.create(requireContext()).setTitle(R.string.str0277)
                .setSingleChoiceItems(new String[]{describeAllowed(appState.getSettings().isPopupsOn(), true),
                        describeAllowed(true, false), describeAllowed(false, false)},
                        selected, (container, view, position, id) -> onPopupsSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onPopupsSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetPopups();
        } else {
            settings.setPopups(position == 1);
        }
        reloadItems();
    }

    /**
     * Uses describeState labels for all three options, with the global location setting marked as
     * inherited.
     */
    public final void showLocationDialog() {
        int selected = settings.hasLocation() ? settings.locationOn(false) ? 1 : 2 : 0;
        DialogBuilder.create(requireContext()).setTitle(R.string.str01c2)
                .setSingleChoiceItems(new String[]{describeState(appState.getSettings().isLocationOn(), true),
                        describeState(true, false), describeState(false, false)},
                        selected, (container, view, position, id) -> onLocationSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onLocationSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetLocation();
        } else {
            settings.setLocation(position == 1);
        }
        reloadItems();
    }

    /**
     * Unlike the other tri-states, the on/off test for the index passes true as notifyOn's
     * argument. The off choice uses its own string rather than describeToggle(false).
     */
    public final void showNotifyDialog() {
        int selected = settings.hasNotify() ? settings.notifyOn(true) ? 1 : 2 : 0;
        String label = appState.getSettings().isNotifyOn() ? describeToggle(true, false)
                : getString(R.string.str0259);
        DialogBuilder.create(requireContext()).setTitle(R.string.str0254)
                .setSingleChoiceItems(new String[]{formatInherited(label), describeToggle(true, false),
                        getString(R.string.str0259)}, selected,
                        (container, view, position, id) -> onNotifySelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    private void onNotifySelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.resetNotify();
        } else {
            settings.setNotify(position == 1);
        }
        reloadItems();
    }

    /**
     * The global save mode is read as an int and labelled like the cache: 2 off, 3 default,
     * anything else on.
     */
    public final void showSaveModeDialog() {
        int resolved = appState.getSettings().getSaveMode();
        String label = describeToggle(resolved != 2, false);
        if (resolved == 3) {
            label = getString(R.string.str006f);
        }
        label = formatInherited(label);
        DialogBuilder.create(requireContext()).setTitle(R.string.str022e)
                .setSingleChoiceItems(new String[]{label, describeState(true, false),
                        describeState(false, false), getString(R.string.str006f)},
                        settings.getSaveMode(), (container, view, position, id) -> onSaveModeSelected(container, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .show();
    }

    /**
     * Stores the chosen position directly, 0..3, with 0 meaning inherit.
     */
    private void onSaveModeSelected(AdapterView container, View view, int position, long id) {
        if (position == 0) {
            settings.setSaveMode(0);
        } else if (position == 3) {
            settings.setSaveMode(3);
        } else {
            settings.setSaveMode(position == 2 ? 2 : 1);
        }
        reloadItems();
    }

    @Override
    public void onDestroy() {
        // The only place edits are written; saving before super.onDestroy keeps the parent
        // fragment manager reachable for the result.
        saveResult();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stores must be set before domainStore.load below and before any row is built.
        appState = FileRepositoryProvider.getSettings();
        domainStore = FileRepositoryProvider.getDomainSettings();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts empty so the first submitItems diff inserts every row; a binder for each row
        // class is registered before the adapter is attached.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        adapter.register(SwitchItem.class, new SwitchBinder(this::onToggleClicked));
        adapter.register(ValueItem.class, new ToggleItemBinder(this::onItemClicked));
        adapter.register(SectionItem.class, new SectionBinder());
        recyclerView.setAdapter(adapter);
        domain = getArguments() != null ? getArguments().getString("domain", "www.example.com") : "www.example.com";
        flags = getArguments() != null ? getArguments().getInt("flags", 0) : 0;
        settings = domainStore.load(domain);
        // Flag bit 4 switches the domain on at load, but only when its entry is still inherited,
        // so an existing entry keeps its own switch state.
        if (settings.isInherited() && (flags & 4) != 0) {
            settings.setEnabled(true);
        }
        reloadItems();
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(menu, R.string.str02e2);
        // Toolbar action that opens the clear confirmation for this domain.
        menu.addItem(new ToolbarMenu.Item(0, 0, null, getString(R.string.str002d)),
                view -> showClearDialog(view));
    }

    /**
     * The parameter shadows the field, so every read here uses the snapshot passed in. Rows come
     * in fixed order: master switch, then sections of value rows; every value row carries
     * `disabled`, so turning the switch off greys them all.
     */
    public final List<Object> buildSettingItems(DomainSettingsSnapshot settings, String domain) {
        AppSettings global = appState.getSettings();
        List<Object> items = new ArrayList<>();
        boolean disabled = !settings.isEnabled();
        items.add(new SwitchItem(1, getString(R.string.str012d, domain),
                !disabled));
        items.add(new SectionItem(getString(R.string.str0095)));
        // A row is marked inherited when the result depends on the fallback: resolving with the
        // global size differs from resolving with 0.
        int currentTextSize = settings.resolveTextSize(appState.getTextSize());
        // Locale.ROOT keeps the digits ASCII; 120 becomes "120%".
        String textValue = String.format(Locale.ROOT, "%d%%", currentTextSize);
        if (currentTextSize != settings.resolveTextSize(0)) {
            textValue = formatInherited(textValue);
        }
        items.add(new ValueItem(14, getString(R.string.str02e7), textValue, disabled));
        // The custom marker entry is appended with the custom value as its title, so an id of -999
        // resolves to that value.
        List<ProfileItem> profiles = ProfileRepository.getProfiles(requireContext());
        profiles.add(new ProfileItem(-999, settings.profileName(null), null));
        String profileName = null;
        // -1000 means follow the global profile, so the lookup uses the global id instead.
        int effectiveProfileId = settings.getProfileId() == -1000
                ? appState.getProfileId()
                : settings.getProfileId();
        for (ProfileItem profile : profiles) {
            if (profile.getId() == effectiveProfileId) {
                profileName = profile.getTitle();
                break;
            }
        }
        // A missing match leaves profileName null, and then no inherited wrapping is applied.
        if (settings.getProfileId() == -1000 && profileName != null) {
            profileName = formatInherited(profileName);
        }
        items.add(new ValueItem(2, getString(R.string.str004b), profileName, disabled));
        items.add(new ValueItem(3, getString(R.string.str0028),
                describeAllowed(settings.javaScriptOn(global.isJavaScriptOn()),
                        !settings.hasJavaScript()), disabled));
        // An explicit override shows its own on/off label; otherwise the global label, with the
        // Wi-Fi-only text taking precedence, is wrapped as inherited.
        String imageValue;
        if (settings.hasImages()) {
            imageValue = describeToggle(settings.imagesOn(false), false);
        } else {
            String globalValue = describeToggle(global.isImagesOn(), false);
            if (global.isImagesWifiOnly()) {
                globalValue = getString(R.string.str019f);
            }
            imageValue = formatInherited(globalValue);
        }
        items.add(new ValueItem(4, getString(R.string.str019a), imageValue, disabled));
        items.add(new ValueItem(6, getString(R.string.str01c2),
                describeToggle(settings.locationOn(global.isLocationOn()),
                        !settings.hasLocation()), disabled));
        items.add(new SectionItem(getString(R.string.str0094)));
        items.add(new ValueItem(5, getString(R.string.str007b),
                describeAllowed(settings.adBlockOn(global.isAdBlockEnabled()),
                        !settings.hasAdBlock()), disabled));
        items.add(new ValueItem(8, getString(R.string.str001d),
                describeAllowed(settings.cookiesOn(global.isCookiesOn()),
                        !settings.hasCookies()), disabled));
        items.add(new SectionItem(getString(R.string.str0096)));
        String zoomValue;
        // 0 shows the global state as inherited; 3 shows the default label; 1 shows on, and any
        // other value shows off.
        if (settings.getZoom() == 0) {
            int resolved = global.isZoomDefault() ? 3 : 2;
            zoomValue = describeToggle(resolved != 2, false);
            if (resolved == 3) {
                zoomValue = getString(R.string.str006f);
            }
            zoomValue = formatInherited(zoomValue);
        } else {
            zoomValue = settings.getZoom() == 3 ? getString(R.string.str006f)
                    : describeToggle(settings.getZoom() == 1, false);
        }
        items.add(new ValueItem(11, getString(R.string.str0201), zoomValue, disabled));
        String autoSaveValue;
        // Same mapping as zoom: 0 inherits, 3 default, 1 on, other values off.
        if (settings.getAutoSave() == 0) {
            int resolved = global.isAutoSaveDefault() ? 3 : 2;
            autoSaveValue = describeToggle(resolved != 2, false);
            if (resolved == 3) {
                autoSaveValue = getString(R.string.str006f);
            }
            autoSaveValue = formatInherited(autoSaveValue);
        } else {
            autoSaveValue = settings.getAutoSave() == 3 ? getString(R.string.str006f)
                    : describeToggle(settings.getAutoSave() == 1, false);
        }
        items.add(new ValueItem(12, getString(R.string.str0088), autoSaveValue, disabled));
        String cacheValue;
        // Inherited cache uses the global int: 2 off, 3 default, others on. Explicit values: 3
        // default, 1 on, others off.
        if (settings.getCache() == 0) {
            int resolved = global.getCache();
            cacheValue = describeToggle(resolved != 2, false);
            if (resolved == 3) {
                cacheValue = getString(R.string.str006f);
            }
            cacheValue = formatInherited(cacheValue);
        } else {
            cacheValue = settings.getCache() == 3 ? getString(R.string.str006f)
                    : describeToggle(settings.getCache() == 1, false);
        }
        items.add(new ValueItem(7, getString(R.string.str00a5), cacheValue, disabled));
        // 0 swaps in the global int; the label then follows the same 2-off, 3-default rule whether
        // inherited or not, and is wrapped only when inherited.
        int saveMode = settings.getSaveMode();
        boolean inheritSaveMode = saveMode == 0;
        if (inheritSaveMode) {
            saveMode = global.getSaveMode();
        }
        String saveModeValue = describeToggle(saveMode != 2, false);
        if (saveMode == 3) {
            saveModeValue = getString(R.string.str006f);
        }
        if (inheritSaveMode) {
            saveModeValue = formatInherited(saveModeValue);
        }
        items.add(new ValueItem(9, getString(R.string.str022e), saveModeValue, disabled));
        // The label reflects the effective value, with the global setting as fallback, and is
        // wrapped only when the domain has no notify override.
        boolean inheritNotify = !settings.hasNotify();
        String notifyValue = settings.notifyOn(global.isNotifyOn()) ? describeToggle(true, false)
                : getString(R.string.str0259);
        if (inheritNotify) {
            notifyValue = formatInherited(notifyValue);
        }
        items.add(new ValueItem(10, getString(R.string.str0254), notifyValue, disabled));
        String userAgentValue;
        // Same four-value mapping as zoom and auto-save, keyed on the stored user agent value.
        if (settings.getUserAgent() == 0) {
            int resolved = global.isUserAgentDefault() ? 3 : 2;
            userAgentValue = describeToggle(resolved != 2, false);
            if (resolved == 3) {
                userAgentValue = getString(R.string.str006f);
            }
            userAgentValue = formatInherited(userAgentValue);
        } else {
            userAgentValue = settings.getUserAgent() == 3 ? getString(R.string.str006f)
                    : describeToggle(settings.getUserAgent() == 1, false);
        }
        items.add(new ValueItem(13, getString(R.string.str01d6), userAgentValue, disabled));
        items.add(new SectionItem(getString(R.string.str02cf)));
        // Last row; its tri-state label falls back to the global popup setting when the domain has
        // no override.
        items.add(new ValueItem(15, getString(R.string.str0277),
                describeAllowed(settings.popupsOn(global.isPopupsOn()),
                        !settings.hasPopups()), disabled));
        return items;
    }

}
