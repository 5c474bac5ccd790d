/*
 * Shows the app's appearance settings as a list of one header, value rows and switches, all built
 * from the shared prefs holder. Each click is routed by the row's id to a dialog, a picker, a
 * toggle or an option page. Every handler writes prefs and then calls refreshList, which rebuilds
 * the whole list and diffs it into the adapter. onViewCreated must assign prefs and register every
 * binder before the first refreshList. The current entry's active flag only counts while the
 * layout style is 1 or 2, and the theme handler, the flag toggle and the list builder all apply
 * that rule.
 */
package app.backup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import lib.ui.kit.adapter.MultiTypeAdapter;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.widget.TintPickerView;
import lib.ui.kit.toolbar.ToolbarMenu;

import app.core.data.settings.AppSettingsHolder;
import app.core.data.settings.SettingsEntry;
import app.browser.inject.FileRepositoryProvider;
import app.core.ui.appearance.HeaderBinder;
import app.core.ui.appearance.HeaderItem;
import lib.common.ui.list.ListDiffCallback;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.base.BaseFragment;
import app.ui.options.BaseOptionsFragment;
import app.ui.options.ListOptionsFragment;
import app.ui.options.LogoOptionsFragment;
import app.ui.options.SliderOptionsFragment;
import lib.ui.kit.util.FragmentHelper;

import mark.vib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置界面。
 * 管理主题、模式、高亮等偏好设置。
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Created in onViewCreated; submitItems returns early while it is still null.
     */
    public MultiTypeAdapter adapter;
    /**
     * Built on the first showTintPicker call and reused after that, so its colors, sizes and items
     * are set only once.
     */
    public TintPickerView tintPicker = null;

    public AppSettingsHolder prefs;

    private void onSizeChosen(AdapterView<?> v, View itemView, int which, long id) {
        // The chosen index is stored as is, and buildItems uses it as the index into the same
        // label array.
        prefs.setSize(which);
        refreshList();
    }

    private void onThemeChosen(AdapterView<?> v, View itemView, int which, long id) {
        prefs.setLayoutStyle(which);

        SettingsEntry prefEntry = prefs.getCurrentEntry();
        boolean isActive = prefEntry.isActive();
        // Only styles 1 and 2 allow the flag; choosing, for example, style 0 while it is on turns
        // it off and saves it, so the header and switch show it as off.
        boolean themeDisallowed = (which != 2 && which != 1);

        if (isActive && themeDisallowed) {
            prefEntry.setActive(false);
            prefs.saveEntry(prefEntry);
        }
        refreshList();
    }

    private void onOptionChosen(SettingsEntry prefEntry, AdapterView<?> dialogView, View itemView, int which, long id) {
        // Called from the two-choice dialog in toggleOption; which + 1 maps choice 0 to style 1
        // and choice 1 to style 2, the two styles that allow the flag, and then turns it on.
        prefs.setLayoutStyle(which + 1);
        prefEntry.setActive(true);
        prefs.saveEntry(prefEntry);
        refreshList();
    }

    private void onHighlightChosen(DialogBuilder dialog, int which) {
        prefs.setThemeColor(which);
        refreshList();
        dialog.dismiss();
    }

    private void onTextItemClick(View itemView, int position, ValueItem vo) {
        handleTextItem(vo, position);
    }

    private void onSwitchItemClick(View itemView, int position, SwitchItem so) {
        handleSwitch(so, position);
    }

    /**
     * Every settings change ends here: the list is rebuilt from prefs and diffed against the shown
     * one, so only changed rows rebind.
     */
    public final void refreshList() {
        submitItems(buildItems());
    }

    /**
     * 处理设置项中的开关点击
     */
    public final void handleSwitch(SwitchItem vo, int position) {
        int id = vo.getId();
        // Switch 3 does not flip directly, because toggleOption may first ask for a compatible
        // style; switch 5 stores the opposite of the checked state the row was built with.
        if (id == 3) {
            toggleOption();
        } else if (id == 5) {
            prefs.setStatusBarShown(!vo.isChecked());
            refreshList();
        }
    }

    /**
     * 处理设置项中的文本点击跳转
     */
    public final void handleTextItem(ValueItem vo, int position) {
        int id = vo.getId();
        // Ids match the ValueItem ids given in buildItems; 3 and 5 are switches and go to
        // handleSwitch instead.
        if (id == 1) {
            showThemeDialog();
        } else if (id == 2) {
            showTintPicker();
        } else if (id == 4) {
            showSizeDialog();
        } else if (id >= 6) {
            openOptions(vo);
        }
    }

    /** Rows 6 to 8 open the home page's option pages, each titled as its row. */
    private void openOptions(ValueItem vo) {
        // Ids 6 and 7 pick their own pages, and any other id that reaches here falls through to
        // the slider page.
        Class<?> page = vo.getId() == 6 ? ListOptionsFragment.class
                : vo.getId() == 7 ? LogoOptionsFragment.class : SliderOptionsFragment.class;
        FragmentHelper.open(this, page, BaseOptionsFragment.withTitle(vo.getTitle()));
    }

    public final void submitItems(List<Object> items) {
        if (adapter == null) {
            return;
        }

        // 执行差分计算
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        
        // 更新 Adapter 数据
        adapter.setItems(items);
        
        // 派发更新
        diff.dispatchUpdatesTo(adapter);
    }

    public final void showSizeDialog() {
        // The stored size preselects its row in the dialog.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str03d4)
                .setSingleChoiceItemsRes(R.array.array000a,
                        prefs.getSize(),
                        (dialog, itemView, which, id) -> onSizeChosen(dialog, itemView, which, id)
                ).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before refreshList below, since buildItems reads prefs.
        prefs = FileRepositoryProvider.getSettings();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // 初始化适配器
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        // Starts empty, so the first refreshList dispatches every row as an insert.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        
        // 适配器注册：指定 Item 与 Binder 的对应关系
        ToggleItemBinder textBinder = new ToggleItemBinder();
        textBinder.setOnItemClickListener(this::onTextItemClick);
        adapter.register(ValueItem.class, textBinder);

        SwitchBinder switchBinder = new SwitchBinder();
        switchBinder.setOnItemClickListener(this::onSwitchItemClick);
        adapter.register(SwitchItem.class, switchBinder);

        // 绑定 Header 和 Section
        adapter.register(SectionItem.class, new SectionBinder());
        HeaderBinder headerBinder = new HeaderBinder();
        adapter.register(HeaderItem.class, headerBinder);
        
        recyclerView.setAdapter(adapter);
        // Runs only after every item type has a binder, so all rows can be bound.
        refreshList();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, R.string.str03ae);
    }

    public final void showThemeDialog() {

        // The stored layout style preselects its row; onThemeChosen applies the choice.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str03b7)
                .setSingleChoiceItemsRes(R.array.array0008,
                        prefs.getLayoutStyle(),
                        (v, itemView, which, id) -> onThemeChosen(v, itemView, which, id)
                ).show();
    }

    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();

        int theme = prefs.getLayoutStyle();
        boolean isActive = false;
        // The flag shows as active only when the style is 1 or 2 and the stored entry is active,
        // so a stored true under style 3 displays as off.
        boolean themeDisallowed = ((theme != 2) && (theme != 1));
        if ((!themeDisallowed) && prefs.getCurrentEntry().isActive()) {
            isActive = true;
        }

        int size = prefs.getSize();

        // 添加全局视觉 Header
        items.add(new HeaderItem(theme, isActive, size));

        // Each value row shows the label at the stored index of its string array, so the stored
        // theme, tint and size values act as array indexes.
        items.add(new ValueItem(1, getString(R.string.str03b7),
                ThemeColors.getArrayItem(requireContext(), R.array.array0008, theme)));
        items.add(new ValueItem(2, getString(R.string.str0175),
                ThemeColors.getArrayItem(requireContext(), R.array.array0003,
                        prefs.getThemeColor())));
        
        items.add(new SwitchItem(3, getString(R.string.str012e), isActive));

        items.add(new ValueItem(4, getString(R.string.str03d4),
                ThemeColors.getArrayItem(requireContext(), R.array.array000a, size)));
                
        items.add(new SwitchItem(5, getString(R.string.str00af),
                getString(R.string.str00b0), prefs.isStatusBarShown()));
        // These rows show no value text; tapping them opens option pages through openOptions.
        items.add(new ValueItem(6, getString(R.string.str0309)));
        items.add(new ValueItem(7, getString(R.string.str02ea)));
        items.add(new ValueItem(8, getString(R.string.str02b6)));
        return items;
    }

    public final void toggleOption() {
        int theme = prefs.getLayoutStyle();
        boolean themeDisallowed = ((theme != 2) && (theme != 1));

        SettingsEntry prefEntry = prefs.getCurrentEntry();
        boolean newActive = !prefEntry.isActive();

        // Turning the flag on under a style other than 1 or 2 saves nothing yet: a dialog with no
        // preselected choice asks for one of the two allowed styles, and onOptionChosen saves
        // both.
        if (newActive && themeDisallowed) {
            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str03b7)
                    .setContentText(R.string.str03a2)
                    .setWindowStyle(1)
                    .setSingleChoiceItems(
                            new String[]{
                                    getString(R.string.str03b9),
                                    getString(R.string.str03b8)
                            },
                            -1,
                            (v, i, which, id) -> onOptionChosen(prefEntry, v, i, which, id))
                    .show();

        } else {
            // Turning the flag off, or on under style 1 or 2, is saved at once.
            prefEntry.setActive(newActive);
            prefs.saveEntry(prefEntry);
            refreshList();
        }
    }

    public final void showTintPicker() {
        // The first call builds the picker and preselects the stored tint from the same array
        // buildItems labels it with.
        if (tintPicker == null) {
            tintPicker = new TintPickerView(requireContext());
            int[] tintIcons = new int[]{
                    R.drawable.draw005e,
                    R.drawable.draw005f,
                    R.drawable.draw0060
            };

            tintPicker.setItemTextColor(AnimUtils.getTextColor(requireContext()));
            tintPicker.setItemHighlightColor(AnimUtils.getHighlightColor(requireContext()));
            tintPicker.setItemDrawableTint(AnimUtils.getTintColor(requireContext()));
            tintPicker.setItemDrawableHeight(DimensionUtil.dp(requireContext(), 90.0F));
            tintPicker.setItemDrawableWidth(DimensionUtil.dp(requireContext(), 50.0F));
            tintPicker.setItemTextSize(AnimUtils.getTextSize(requireContext()));
            tintPicker.setItemBackground(DimenUtils.getDrawable(requireContext(), R.drawable.draw000e));

            tintPicker.setItems(R.array.array0003, tintIcons, prefs.getThemeColor());
        } else {
            // A reused picker is still attached to the previous dialog's container; clearing that
            // parent lets setCustomView attach it again, because an Android view can have only one
            // parent.
            ViewGroup pv = (ViewGroup) tintPicker.getParent();
            pv.removeAllViews();
        }

        DialogBuilder colorDialog = DialogBuilder.create(requireContext())
                .setTitle(R.string.str0175)
                .setCustomView(tintPicker);
        colorDialog.show();
        // The listener captures this call's dialog, so it is set again after each show in order to
        // dismiss the right one.
        tintPicker.setHighlightChangedListener(which -> onHighlightChosen(colorDialog, which));
    }

}
