/*
 * Text-size screen with a slider for the default size, an override switch, an add-site row, and a
 * name-sorted list of sites with their own size as a percentage, all backed by SiteStyleViewModel.
 * Only the per-site size map is observed; each emission rebuilds the list, reading the default
 * size and override flag from the view model at that moment. Adding or clicking a site opens a
 * dialog with sample text and a seek bar that previews the size and maps progress to 50 to 200
 * percent in 5 percent steps. Pressing OK stores that size for the host. A custom diff callback
 * keeps the slider row from being rebound on rebuilds.
 */
package app.domain.settings;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.common.NameComparator;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;
import app.browser.common.util.ToolbarUtils;
import app.core.ui.style.AnimUtils;
import app.ui.tabs.HighlightSeekBar;
import app.browser.data.site.HostUtils;
import app.browser.inject.FileRepositoryProvider;
import app.core.domain.slider.SliderBinder;
import app.core.domain.slider.SliderItem;
import app.core.graphics.DrawableUtils;

import lib.ui.kit.adapter.MultiTypeAdapter;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.item.ActionItem;
import lib.ui.kit.item.ActionItemBinder;
import lib.common.ui.item.ItemBinder;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mark.vib.R;

public class SiteStyleFragment extends BaseFragment {
    public MultiTypeAdapter adapter;
    public SiteStyleViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, FileRepositoryProvider.getViewModelFactory())
                .get(SiteStyleViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MultiTypeAdapter(Collections.emptyList());
        SliderBinder sliderBinder = new SliderBinder();
        // Slider changes go straight to setDefaultSize without rebuilding the list; the slider
        // keeps its own on-screen position.
        sliderBinder.setListener(value -> onDefaultChanged(value));
        adapter.register(SliderItem.class, sliderBinder);
        ItemBinder actionItemBinder = new ActionItemBinder();
        actionItemBinder.setOnItemClickListener((ItemClickListener<ActionItem>) this::onAddSiteClick);
        adapter.register(ActionItem.class, actionItemBinder);
        adapter.register(SectionItem.class, new SectionBinder());
        ItemBinder toggleItemBinder = new ToggleItemBinder();
        toggleItemBinder.setOnItemClickListener((ItemClickListener<ValueItem>) this::onSiteItemClick);
        adapter.register(ValueItem.class, toggleItemBinder);
        ItemBinder switchBinder = new SwitchBinder();
        switchBinder.setOnItemClickListener((ItemClickListener<SwitchItem>) this::onToggleClick);
        adapter.register(SwitchItem.class, switchBinder);
        recyclerView.setAdapter(adapter);
        observeData();
        viewModel.load();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, R.string.str02e7);
    }

    public final void observeData() {
        // Only site sizes are observed. The switch and slider rows change on screen only through
        // their own handlers or the next site-map emission.
        viewModel.getSiteSizesLiveData().observe(getViewLifecycleOwner(), this::submitSites);
    }

    private void submitSites(Map<String, Integer> sites) {
        submitItems(buildItems(viewModel.getDefaultSize(), sites));
    }

    public final void showAddSiteDialog() {
        DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setContentText(R.string.str0378)
                .addEditText("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setNeutralButtonWithResult(android.R.string.ok,
                        (view, result) -> onAddSiteConfirmed(view, result))
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    public final void submitItems(List<Object> items) {
        // Uses the nested DiffCallback instead of the plain ListDiffCallback, so the slider row is
        // treated as unchanged.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    public final List<Object> buildItems(int defaultSize, Map<String, Integer> sites) {
        List<Object> items = new ArrayList<>();
        // The 50 and 200 passed here match the dialog's seek bar range, where 30 steps of 5
        // starting at 50 end at 50 + 5 × 30 = 200.
        items.add(new SliderItem(1, getString(R.string.str02e7),"%d%%", AppInfo.getSampleText(),
                defaultSize, 50, 200, 5, 100));
        items.add(new SwitchItem(3, getString(R.string.str0174), viewModel.isOverride()));
        items.add(new ActionItem(2, getString(R.string.str0046),
                DrawableUtils.getIcon(requireContext(),
                        R.drawable.draw001e,
                        R.string.str031f)));

        // With no per-site sizes, no section header is added and only the three control rows show.
        if (sites.isEmpty()) {
            return items;
        }

        items.add(new SectionItem(getString(R.string.str013d)));
        List<String> sortedSites = new ArrayList<>(sites.keySet());
        // Sorting with NameComparator makes row order independent of the map's iteration order.
        Collections.sort(sortedSites, new NameComparator());
        for (String site : sortedSites) {
            // A stored 120 shows as "120%". The row id is the host's hashCode, and the title is
            // the host, which onSiteItemClick looks up.
            items.add(new ValueItem(site.hashCode(), site, String.format(
                    Locale.ROOT, "%d%%", sites.get(site))));
        }

        return items;
    }

    private void onSiteItemClick(View v, int position, ValueItem item) {
        showSiteDialog(item.getTitle());
    }

    private void onAddSiteClick(View v, int position, ActionItem item) {
        showAddSiteDialog();
    }

    private void onToggleClick(View v, int position, SwitchItem item) {
        // The item is flipped and redrawn here because switch changes do not come back through the
        // observed LiveData. The new state then goes to the view model.
        item.setChecked(!item.isChecked());
        adapter.notifyItemChanged(position);

        viewModel.setOverride(item.isChecked());
    }

    private void onDefaultChanged(int value) {
        viewModel.setDefaultSize(value);
    }

    public final void showSiteDialog(final String domain) {
        // A host missing from the map gives null, and no dialog opens.
        Integer size = viewModel.getSiteSizes().get(domain);
        if (size == null) {
            return;
        }
        showSizeDialog(domain, size, true);
    }

    public final void showSizeDialog(final String domain, int size, boolean canRemove) {
        // The default size is passed into configureSeekBar, where it places the seek bar's
        // highlight mark.
        int defaultSize = viewModel.getDefaultSize();
        LinearLayout layout = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .build();
        TextView textView = new ViewBuilder<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .padding(1, 12, 16, 12, 16)
                .minHeight(1, 76).apply(view -> styleTextView(view))
                .build();
        HighlightSeekBar seekBar = new ViewBuilder<>(new HighlightSeekBar(
                new ContextThemeWrapper(requireActivity(), R.style.style0014)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .margin(1, 16, 0, 16, 0)
                .height(1, 16)
                .apply(view -> configureSeekBar(defaultSize, textView, size, view))
                .build();
        layout.addView(textView);
        layout.addView(seekBar);
        DialogBuilder dialog = DialogBuilder.create(requireContext())
                .setCustomView(layout)
                .setNeutralButtonWithResult(android.R.string.ok, (view, result) -> onSizeConfirmed(seekBar, domain, view, result))
                .setPositiveButton(android.R.string.cancel, null);
        // Removal is offered only for sites opened from the list; a host just entered in the add
        // dialog arrives with canRemove false.
        if (canRemove) {
            dialog.setNegativeButton(R.string.str0013, view -> onRemoveClick(domain, view));
        }
        dialog.show();
    }

    private void styleTextView(TextView textView) {
        textView.setText(AppInfo.getSampleText());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AnimUtils.getTextSize(requireContext()));
        textView.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
    }

    // progress steps are 5% each, starting at 50%
    private void configureSeekBar(int defaultSize, TextView textView, int size,
            HighlightSeekBar view) {
        // Thirty steps of 5 above 50 end at 200 percent.
        int highlightMaxValue = 30;
        view.setMax(highlightMaxValue);
        // A default of 100 puts the highlight at (100 - 50) / 5 = 10.
        view.setHighlightProgress((defaultSize - 50) / 5);
        AccessibilityUtils.configureSeekBar(view);
        view.setMinimumHeight(DimensionUtil.dp(requireContext(), 2.0F));
        // The listener is attached before the setProgress call below, so that call resizes the
        // preview whenever it moves the progress from its starting value.
        view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double fontSize = DimensionUtil.sp(seekBar.getContext(), 14.0F);
                // Progress 14 gives 5 × 14 + 50 = 120. The preview is then drawn at 1.2 times the
                // 14sp base, truncated to whole pixels, so a 42 px base becomes 50.
                double percentage = 5 * progress + 50;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) (fontSize * percentage / 100.0));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Integer division rounds down to a step: 120 gives 14, and 57 gives 1, which is 55
        // percent. Sizes below 50 give a negative progress, which the seek bar clamps to 0.
        view.setProgress((size - 50) / 5);
    }

    private void onSizeConfirmed(HighlightSeekBar seekBar, String domain, View view,
                                 DialogBuilder.Result result) {
        // Reverses the mapping in configureSeekBar: progress 14 stores 120. Nothing is stored
        // unless OK is pressed.
        int size = seekBar.getProgress() * 5 + 50;
        viewModel.setSiteSize(domain, size);
    }

    private void onAddSiteConfirmed(View view, DialogBuilder.Result result) {
        // When ThemeColors.isEmptyAt(result.edits, 1) is true, nothing further happens and no size
        // dialog opens.
        if (ThemeColors.isEmptyAt(result.edits, 1)) {
            return;
        }
        String site = HostUtils.normalize(result.edits[0]);
        // The size dialog starts at the current default size. Nothing is stored for the new host
        // until that dialog's OK is pressed.
        showSizeDialog(site, viewModel.getDefaultSize(), false /* cannot remove site */);
    }

    private void onRemoveClick(String domain, View v) {
        viewModel.removeSite(domain);
    }

    public static class DiffCallback extends ListDiffCallback {
        public DiffCallback(List<?> oldList, List<?> newList) {
            super(oldList, newList);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Object oldItem = oldList.get(oldItemPosition);
            Object newItem = newList.get(newItemPosition);
            // Rows of different classes never match, so the instanceof checks below only ever
            // compare two items of the same class.
            if (oldItem.getClass() != newItem.getClass()) {
                return false;
            }
            // There is only one slider row, so any two slider items count as the same row.
            if (oldItem instanceof SliderItem) {
                return true;
            }
            return super.areItemsTheSame(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Object oldItem = oldList.get(oldItemPosition);
            Object newItem = newList.get(newItemPosition);
            if (oldItem.getClass() != newItem.getClass()) {
                return false;
            }
            // Reporting the slider's contents as unchanged means DiffUtil never rebinds it, even
            // when defaultSize differs, so a rebuild does not overwrite its on-screen position.
            if (oldItem instanceof SliderItem) {
                return true;
            }
            return super.areContentsTheSame(oldItemPosition, newItemPosition);
        }
    }
}
