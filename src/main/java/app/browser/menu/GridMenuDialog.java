/*
 * Shows a paged grid of menu items for the page at the given url, and reports the chosen item to
 * the parent fragment manager as "menu_result" with an id and flag bits. newInstance stores url,
 * title, width and gravity in the arguments, and onCreate reads them back. onCreateView builds the
 * grid, a page indicator and a two-button row, and onStart sizes and places the window.
 * onViewCreated loads settings, builds items through MenuItemFactory, reorders and pads them into
 * pages with paginate, then wires the adapter and, when there is more than one page, a snap helper
 * that moves the indicator. Clicks store resultId and resultFlags and dismiss, and onStop sends
 * whatever those fields hold.
 */
package app.browser.menu;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;
import app.url.UrlTools;

import app.core.browser.BrowserComponents;
import app.core.browser.items.MenuAdapter;
import app.core.browser.items.MenuItem;
import app.core.data.pages.LocalPages;
import app.core.data.rules.UrlRules;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.browser.data.site.DomainSettingsSnapshot;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.AccessibilityUtils;
import app.ui.tabs.PageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mark.vib.R;

public class GridMenuDialog extends BaseFragment {
    public RecyclerView recyclerView;
    public MenuAdapter adapter;

    // Width of the dialog window, read from the arguments.
    public int width = ViewGroup.LayoutParams.MATCH_PARENT;

    // Gravity of the dialog window; with Gravity.TOP the buttons are placed above the grid.
    public int gravity = Gravity.BOTTOM;

    public PageIndicator indicator;
    public View rightButton;
    public View leftButton;

    /**
     * Filled by buildMenuItems, then replaced by its paginated, padded form. The adapter is built
     * on this list, so positions from the click callbacks index into it.
     */
    public final List<MenuItem> menuItems = new ArrayList<>();
    public String url = null;
    public String title = null;
    /**
     * Rows per page: 2 when more than five items were built, else 1. A page holds 5 * spanCount
     * slots.
     */
    public int spanCount;
    /**
     * Assigned in onViewCreated just before buildMenuItems reads it, and null until then.
     */
    public AppSettingsHolder dataSource;
    /**
     * Both stay 0 unless a click sets them, so a plain dismiss or a right-button press sends id 0
     * with flags 0.
     */
    public int resultId = 0;
    /**
     * Bit flags: 1 for a click, 2 for a long press, 4 when the item is disabled and 8 when it is
     * checked. For example, a click on an enabled, checked item gives 1 | 8 = 9.
     */
    public int resultFlags = 0;

    /**
     * onCreate reads these back. Width and gravity reach the window in onStart, and url drives
     * item state in buildMenuItems.
     */
    public static GridMenuDialog newInstance(String url, String title, int width, int gravity) {
        Bundle args = new Bundle();
        GridMenuDialog instance = new GridMenuDialog();
        args.putString("title", title);
        args.putString("url", url);
        args.putInt("width", width);
        args.putInt("gravity", gravity);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each getter falls back to the field's current value, so a missing key leaves
        // MATCH_PARENT, BOTTOM or null in place.
        if (getArguments() != null) {
            width = getArguments().getInt("width", width);
            gravity = getArguments().getInt("gravity", gravity);
            url = getArguments().getString("url", url);
            title = getArguments().getString("title", title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The mask is compared against the whole TOP value because Gravity.BOTTOM (0x50) shares a
        // bit with TOP (0x30). BOTTOM & TOP gives 0x10, not 0x30, so bottom is not read as top.
        boolean gravityUp = (gravity & Gravity.TOP) == Gravity.TOP;


        LinearLayout linearLayout = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .apply((layout) -> layout.setOrientation(LinearLayout.VERTICAL))
                .build();

        // RecyclerView
        recyclerView = new ViewBuilder<>(new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .marginTop(TypedValue.COMPLEX_UNIT_DIP, 12)
                .build();

        // Indicator
        indicator = new ViewBuilder<>(new PageIndicator(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .layoutGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .marginTop(TypedValue.COMPLEX_UNIT_DIP, gravityUp ? 4 : 2)
                .marginBottom(TypedValue.COMPLEX_UNIT_DIP, gravityUp ? 2 : 4)
                .build();

        // Buttons
        LinearLayout buttonRow = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0001)))
                .layoutGravity(Gravity.BOTTOM)
                .apply((row) -> row.setOrientation(LinearLayout.HORIZONTAL))
                .build();

        // The space has weight 3 and each button weight 1, so on a 500 px row the space gets 300
        // px and each button 100 px, which pins both buttons to the right end.
        Space space = new ViewBuilder<>(new Space(requireContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
                .weight(3F)
                .build();

        // On click it sets resultId 21 with flag 1, then dismisses.
        leftButton = new ViewBuilder<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
                .weight(1F)
                .padding(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0000))
                .background(R.drawable.draw000e)
                .apply((imageView) -> bindLeftIcon(imageView))
                .build();
        // On click it only dismisses and leaves the result fields unchanged.
        rightButton = new ViewBuilder<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
                .weight(1F)
                .padding(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0000))
                .background(R.drawable.draw000e)
                .apply((imageView) -> bindRightIcon(imageView))
                .build();

        buttonRow.addView(space);
        buttonRow.addView(leftButton);
        buttonRow.addView(rightButton);


        // With top gravity the order is buttons, indicator, grid, and otherwise it is reversed.
        // Either way the indicator's 4 dp margin faces the button row and its 2 dp margin faces
        // the grid.
        if (gravityUp) {
            linearLayout.addView(buttonRow);
            linearLayout.addView(indicator);
            linearLayout.addView(recyclerView);
            rightButton.setRotation(180F);
        } else {
            linearLayout.addView(recyclerView);
            linearLayout.addView(indicator);
            linearLayout.addView(buttonRow);
        }

        return linearLayout;
    }

    /**
     * The icon comes from DrawableUtils.getIcon with a drawable and a string resource, and the
     * content description is set on its own for accessibility.
     */
    private void bindLeftIcon(ImageView imageView) {
        imageView.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw0037, R.string.str0325));
        imageView.setContentDescription(getString(R.string.str0142));
        AccessibilityUtils.styleIconButton(imageView);
    }

    private void bindRightIcon(ImageView imageView) {
        imageView.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw0067, R.string.str035c));
        imageView.setContentDescription(getString(android.R.string.cancel));
        AccessibilityUtils.styleIconButton(imageView);
    }

    @Override
    public void onStop() {
        // Sending before super.onStop publishes the last stored id and flags. onStop can run on
        // any stop, not only after a dismiss, and each run sends the fields again.
        sendResult();
        super.onStop();
    }

    /**
     * Rebuilds the items in the order returned by getVisibleMenuIds. The blocks below then set state
     * from the current settings and this.url. An id that is not configured has no item, and its
     * block is skipped by the null check.
     */
    public final void buildMenuItems() {
        // Clearing first lets the method run again without piling up items.
        menuItems.clear();

        // The ids arrive in the order the settings hold them, and that order becomes the grid
        // order.
        final int[] visibleMenuIds = dataSource.getVisibleMenuIds();
        final Set<Integer> menuIdSet = new HashSet<>();
        for (int id : visibleMenuIds) {
            // Skip a duplicate id.
            if (!menuIdSet.contains(id)) {
                menuIdSet.add(id);
                // The duplicate check looks at the requested id. Any id without a case comes back
                // from MenuItemFactory as id 22, so several such ids yield several items with id
                // 22, and findItemById finds only the first.
                menuItems.add(MenuItemFactory.createMenuItem(requireContext(), id));
            }
        }

        final MenuItem desktopMode = findItemById(1);
        if (desktopMode != null) {
            desktopMode.setChecked(dataSource.isDesktopMode());
            // Each on/off description formats the item's own factory title string into str01bc
            // when checked or str01bb when not. The items below repeat this pattern.
            desktopMode.setDescription(getString(desktopMode.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str0024)));
        }

        final MenuItem cookies = findItemById(5);
        if (cookies != null) {
            final AppSettings settings = dataSource.getSettings();
            cookies.setChecked(settings.isCookiesOn());
            cookies.setDescription(getString(cookies.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str001d)));
        }

        final MenuItem bookmark = findItemById(7);
        if (bookmark != null) {
            // Title and checked state follow whether this.url has an entry in the bookmark archive.
            final boolean bookmarked = FileRepositoryProvider.getBookmarks().findByUrl(this.url) != null;
            bookmark.setTitle(getString(bookmarked ?
                    R.string.str0083 : R.string.str0000));
            bookmark.setChecked(bookmarked);
        }

        final MenuItem homePage = findItemById(40);
        if (homePage != null) {
            // Uses the same bookmark lookup as the item with id 7, with its own pair of titles.
            // With no match it gets str0001, the title MenuItemFactory already gives id 40.
            final boolean bookmarked = FileRepositoryProvider.getBookmarks().findByUrl(this.url) != null;
            homePage.setTitle(getString(bookmarked ?
                    R.string.str0155 : R.string.str0001));
            homePage.setChecked(bookmarked);
        }

        final MenuItem javaScript = findItemById(8);
        if (javaScript != null) {
            final AppSettings settings = dataSource.getSettings();
            javaScript.setChecked(settings.isJavaScriptOn());
            javaScript.setDescription(getString(javaScript.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str0028)));
        }

        final MenuItem saveFile = findItemById(12);
        if (saveFile != null) {
            saveFile.setEnabled(!UrlTools.instance.isFileUrl(this.url));
        }

        final MenuItem saveImage = findItemById(14);
        if (saveImage != null) {
            saveImage.setEnabled(UrlTools.instance.isHttpOrHttps(this.url));
        }

        final MenuItem viewSource = findItemById(15);
        if (viewSource != null) {
            // File URLs count as viewable only from Lollipop (API 21) on. HTTP URLs are viewable
            // on any level.
            viewSource.setEnabled(UrlTools.instance.isHttpOrHttps(this.url) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            UrlTools.instance.isFileUrl(this.url)));
        }

        final MenuItem fullScreen = findItemById(16);
        if (fullScreen != null) {
            fullScreen.setChecked(dataSource.isFullScreen());
            fullScreen.setDescription(getString(fullScreen.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str001b)));
        }

        final MenuItem appBlocker = findItemById(17);
        if (appBlocker != null) {
            final AppSettings settings = dataSource.getSettings();
            // Strict mode counts as on even when the disabled flag is set. Strict with disabled
            // gives checked and str0197. Not strict with disabled gives unchecked and str0199, the
            // title the factory starts with.
            final boolean enabled = settings.isBlockerStrict() || !settings.isBlockerDisabled();
            appBlocker.setTitle(getString(settings.isBlockerStrict() ? R.string.str0197 :
                    !settings.isBlockerDisabled() ? R.string.str0198 : R.string.str0199));
            appBlocker.setChecked(enabled);
        }

        final MenuItem userAgent = findItemById(19);
        if (userAgent != null) {
            // A description is set only for a nonzero profile id. Otherwise the item keeps the
            // description given by MenuItemFactory.
            userAgent.setChecked(dataSource.getProfileId() != 0);
            if (userAgent.isChecked()) {
                userAgent.setDescription(getString(R.string.str01be, getString(R.string.str004b)));
            }
        }

        final MenuItem siteSettings = findItemById(26);
        if (siteSettings != null) {
            final String domain = UrlTools.instance.getHost(this.url);
            DomainSettingsSnapshot snapshot;
            // An empty host skips the lookup, and the item stays unchecked. An absent snapshot
            // also leaves it unchecked.
            if (StringUtils.isEmpty(domain)) {
                snapshot = null;
            } else {
                snapshot = FileRepositoryProvider.getDomainSettings().getSnapshot(domain);
            }
            siteSettings.setChecked(snapshot != null && snapshot.isEnabled());
            siteSettings.setDescription(getString(siteSettings.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str02e2)));
        }

        final MenuItem openWithBrowserMenu = findItemById(27);
        if (openWithBrowserMenu != null) {
            // All four must hold: an http or https url, the setting on, no match in UrlRules, and
            // the url policy allowing it. Once one check fails, the checks after it are not
            // evaluated.
            final boolean enabled = UrlTools.instance.isHttpOrHttps(this.url) &&
                    dataSource.getSettings().isOpenWithAppEnabled() &&
                    !UrlRules.getInstance().matches(this.url) &&
                    BrowserComponents.getInstance().getUrlPolicy().isAllowed(this.url);
            openWithBrowserMenu.setChecked(enabled);
            openWithBrowserMenu.setDescription(getString(openWithBrowserMenu.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str02d4)));
        }

        final MenuItem textSize = findItemById(29);
        if (textSize != null) {
            // Checked while the text size is anything other than 100.
            textSize.setChecked(dataSource.getTextSize() != 100);
            textSize.setEnabled(!UrlTools.instance.isFileUrl(this.url));
            // The str01be template is used whether or not the item is checked.
            textSize.setDescription(getString(R.string.str01be, getString(R.string.str02e7)));
        }

        final MenuItem orientation = findItemById(30);
        if (orientation != null) {
            // The orientation value is shifted down by one. A value of 1 gives index 0, which shows
            // the default title unchecked. A value of 3, for example, gives index 2 into
            // array0007, shown checked.
            int index = dataSource.getOrientation() - 1;

            if (index == 0) {
                orientation.setTitle(getString(R.string.str024c));
                orientation.setChecked(false);
            } else {
                orientation.setTitle(ThemeColors.getArrayItem(requireContext(), R.array.array0007, index));
                orientation.setChecked(true);
            }
        }

        final MenuItem adBlocking = findItemById(28);
        if (adBlocking != null) {
            final AppSettings settings = dataSource.getSettings();
            adBlocking.setChecked(settings.isAdBlockEnabled());
            adBlocking.setDescription(getString(adBlocking.isChecked() ? R.string.str01bc : R.string.str01bb, getString(R.string.str007b)));
        }

        final MenuItem addShortcut = findItemById(32);
        if (addShortcut != null) {
            // The LocalPages check disables the shortcut, print, assistant, open-with and reload
            // items alike.
            addShortcut.setEnabled(!LocalPages.isLocalPage(requireContext(), url));
        }

        final MenuItem blockElement = findItemById(23);
        if (blockElement != null) {
            // Needs ad blocking and element blocking both on, plus an http or https url.
            blockElement.setEnabled(dataSource.getSettings().isAdBlockEnabled() && dataSource.getSettings().isElementBlockingOn() && UrlTools.instance.isHttpOrHttps(this.url));
        }

        final MenuItem print = findItemById(33);
        if (print != null) {
            // Print and assistant also need KitKat (API 19) or later.
            print.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !LocalPages.isLocalPage(requireContext(), url));
        }

        final MenuItem assistant = findItemById(36);
        if (assistant != null) {
            assistant.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !LocalPages.isLocalPage(requireContext(), url));
        }

        final MenuItem openWith = findItemById(37);
        if (openWith != null) {
            openWith.setEnabled(!LocalPages.isLocalPage(requireContext(), url));
        }

        final MenuItem reloadMenu = findItemById(38);
        if (reloadMenu != null) {
            reloadMenu.setEnabled(!LocalPages.isLocalPage(requireContext(), url));
            reloadMenu.setChecked(dataSource.isReloadEnabled());
        }

        final MenuItem playTtsMenu = findItemById(41);
        if (playTtsMenu != null) {
            playTtsMenu.setEnabled(UrlTools.instance.isHttpOrHttps(url));
        }
    }


    /**
     * Delivered through the parent fragment manager under "menu_result", with the bundle keys "id"
     * and "flags", so a listener has to be registered on that manager to receive it.
     */
    public final void sendResult() {
        Bundle args = new Bundle();
        args.putInt("id", resultId);
        args.putInt("flags", resultFlags);
        getParentFragmentManager().setFragmentResult("menu_result", args);
    }

    /**
     * Only the item with id 36 responds. If it is absent or disabled nothing changes; otherwise it
     * is checked only when loadingState is 3, and that one position is redrawn. Before
     * onViewCreated the list is empty, so the method returns at the index check.
     */
    public void updateMenuItemState(int loadingState) {
        int idx = indexOfItemId(36);
        if (idx < 0) {
            return;
        }

        MenuItem item = menuItems.get(idx);
        if (!item.isEnabled()) {
            return;
        }
        item.setChecked(loadingState == 3);
        adapter.notifyItemChanged(idx);
    }

    /**
     * Replaces the contents in place, so the menuItems field keeps pointing at the same list.
     */
    public final void repaginateItems(int itemsPerRow, int rowCount) {
        List<MenuItem> pagesList = paginate(menuItems, itemsPerRow,
                rowCount);
        menuItems.clear();
        menuItems.addAll(pagesList);
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean gravityUp = (gravity & Gravity.TOP) == Gravity.TOP;
        Dialog dialog = getDialog();
        // With no dialog or window there is nothing to size, and the method ends after
        // super.onStart.
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Width comes from the arguments and height wraps the content. Gravity places the window
        // and also picks the animation style: style0013 for top, style0012 otherwise.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;
        lp.dimAmount = 0.2F;
        lp.windowAnimations = gravityUp ?
                R.style.style0013 : R.style.style0012;

        window.setAttributes(lp);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rightButton.setOnClickListener(this::onRightButtonClick);
        leftButton.setOnClickListener(this::onLeftButtonClick);

        // Must come before buildMenuItems, which reads dataSource for both ids and states.
        dataSource = FileRepositoryProvider.getSettings();
        buildMenuItems();
        // Decided on the unpadded count: 6 items give 2 rows, 5 items give 1.
        spanCount = menuItems.size() > 5 ? 2 : 1;

        // Paging runs before the adapter exists, so no change notification is needed. For example,
        // 12 items with 2 rows become 20 slots.
        repaginateItems(5, spanCount);

        GridLayoutManager manager = new GridLayoutManager(requireContext(),
                spanCount, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        // With no item animator, notifyItemChanged in updateMenuItemState redraws without
        // animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        AccessibilityUtils.applyListStyle(recyclerView);
        adapter = new MenuAdapter(menuItems);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);

        // The list is already padded to whole pages, so this divides exactly. For example, 20
        // slots at 10 per page give 2 pages, and an empty list gives 0.
        int pageCount = (int) Math.ceil((double) menuItems.size() / (double) (5 * spanCount));
        indicator.setIndicatorItemCount(pageCount);
        indicator.setCurrentIndex(0);

        if (pageCount > 1) {
            // Attached only when there is more than one page. The listener maps an adapter
            // position to an indicator index by dividing by the page size, so position 10 at 10
            // per page shows index 1.
            final GridPagerSnapHelper snapHelper = new GridPagerSnapHelper(1);
            snapHelper.attachToRecyclerView(recyclerView);
            snapHelper.setSnapListener(new GridPagerSnapHelper.SnapListener() {
                @Override
                public void onPositionChanged(int position) {
                    indicator.setCurrentIndex((int) Math.ceil((double) position / (double) (5 * spanCount)));
                }

                @Override
                public void onPositionSettled(int position) {
                    indicator.setCurrentIndex((int) Math.ceil((double) position / (double) (5 * spanCount)));
                }
            });
        }
    }

    private void onRightButtonClick(View view) {
        GridMenuDialog.this.dismiss();
    }

    private void onLeftButtonClick(View view) {
        // Id 21 is never produced as an item id by MenuItemFactory, which has no case for it.
        resultId = 21;
        resultFlags = 1;
        GridMenuDialog.this.dismiss();
    }

    private void onItemClick(View itemView, final int position) {
        MenuItem item = this.menuItems.get(position);
        int id = item.getId();
        // Id 9 pages forward inside the dialog: it neither sets the result fields nor dismisses.
        if (id == 9) {
            int targetIndex = -1;
            if (this.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                targetIndex = ((GridLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }

            // Nothing happens when no item is fully visible or when everything fits on one page.
            if (targetIndex == -1 || this.adapter.getItemCount() <= GridMenuDialog.this.spanCount * 5) {
                return;
            }

            boolean gravityDown = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            int index = indicator.getCurrentIndex() + 1;
            // Moves one page forward and wraps. With 20 slots and 10 per page, first visible 0
            // goes to 10 and index 1, while first visible 10 gives 20, which wraps to position 0
            // and index 0.
            targetIndex = targetIndex + GridMenuDialog.this.spanCount * 5;
            if (targetIndex >= this.adapter.getItemCount()) {
                index = 0;
                targetIndex = 0;
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetIndex, 0);
            indicator.setCurrentIndex(index);

            if (getDialog() != null && getDialog().getWindow() != null) {
                // Called with the window's decor view and whether gravity includes BOTTOM, only
                // when the dialog and its window exist.
                DimensionUtil.updateDecorView(getDialog().getWindow().getDecorView(), gravityDown);
            }
            return;
        }
        resultId = item.getId();
        // Flag 1 marks a click, and 4 and 8 add the item's disabled and checked state. For
        // example, clicking a disabled, unchecked item gives 5.
        resultFlags = 1 | (item.isEnabled() ? 0 : 4) |
                (item.isChecked() ? 8 : 0);
        GridMenuDialog.this.dismiss();
    }

    private boolean onItemLongClick(View itemView, int position) {
        MenuItem item = this.menuItems.get(position);
        resultId = item.getId();
        // Uses the same flags as a click, with 2 in place of 1 to mark a long press.
        resultFlags = 2 | (item.isEnabled() ? 0 : 4) |
                (item.isChecked() ? 8 : 0);
        GridMenuDialog.this.dismiss();
        return true;
    }

    /**
     * Paginates the list of {@link MenuItem} items.
     */
    public final List<MenuItem> paginate(List<MenuItem> menuItems, final int columnCount, final int rowCount) {
        // A null or empty list gives Collections.emptyList, which cannot be modified.
        if (null == menuItems || menuItems.isEmpty()) return Collections.emptyList();
        final int listSize = menuItems.size();
        final int pageSize = columnCount * rowCount;
        int pageCount = (int) Math.ceil((double) listSize / (double) pageSize);
        final List<MenuItem> result = new ArrayList<>();
        for (int page = 0; page < pageCount; page++) {
            for (int column = 0; column < columnCount; column++) {
                for (int row = 0; row < rowCount; row++) {
                    // Input is read row by row but written column by column, which suits a
                    // horizontal GridLayoutManager that fills each column's spans before moving to
                    // the next. With 5 columns and 2 rows a page comes out as 0,5,1,6,2,7,3,8,4,9,
                    // so the top row shows 0 to 4 and the bottom row 5 to 9.
                    int inPos = (page * columnCount * rowCount) + (row * columnCount) + column;
                    // Slots past the input get MenuItem.empty(), so the result always has
                    // pageCount * pageSize entries; 12 items at 10 per page give 20.
                    result.add((inPos >= listSize) ? MenuItem.empty() : menuItems.get(inPos));
                }
            }
        }
        return result;
    }


    /**
     * A linear scan that returns the first position holding the id, or NO_POSITION (-1).
     */
    public final int indexOfItemId(int id) {
        final int size = menuItems.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menuItems.get(i);
            if (item.getId() == id) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Same scan as indexOfItemId, but it returns the first matching item itself, or null.
     */
    public final MenuItem findItemById(int id) {
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getId() == id) {
                return menuItem;
            }
        }
        return null;
    }
}
