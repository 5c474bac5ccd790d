/*
 * Shows a frameless dialog hosting a two-page ViewPager2, with a SelectableListFragment on page 0
 * and a ChatFragment on page 1, both driven by a PromptViewModel scoped to this fragment. Creation
 * arguments carry an optional prompt id, an optional encoded attachment and a gravity, and they
 * are applied in onViewCreated after the view-model observers are attached. The view model
 * controls the pager through LiveData: it selects pages, toggles swiping, reports results,
 * dismisses the dialog and shows messages. The window is resized whenever the fragment resumes or
 * the orientation changes. Back presses are forwarded to the view model with the current page.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import lib.shared.ui.message.MessageBar;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.builder.ViewBuilder;

import app.browser.inject.FileRepositoryProvider;
import app.browser.common.base.BaseFragment;
import app.core.prompt.model.Attachment;
import app.core.prompt.model.AttachmentCodec;

import mark.vib.R;

public class PromptDialogFragment extends BaseFragment {
    public PromptViewModel viewModel;
    /**
     * Stays BOTTOM unless onViewCreated reads a "gravity" argument. applyWindowSize reads it, and
     * it runs from onResume, after onViewCreated has set it.
     */
    public int gravity = Gravity.BOTTOM;
    public ViewPager2 pager;

    /**
     * Same as newInstanceWithAttachment with no attachment, so the argument bundle only ever holds
     * "id" and "gravity".
     */
    public static PromptDialogFragment newInstance(@Nullable String id, int gravity) {
        return newInstanceWithAttachment(id, null, gravity);
    }

    public static PromptDialogFragment newInstanceWithAttachment(
            @Nullable String id,
            @Nullable Attachment attachment,
            int gravity
    ) {
        PromptDialogFragment fragment = new PromptDialogFragment();

        Bundle bundle = new Bundle();
        // A null id leaves the key out, so getString("id") later returns null and no prompt is
        // opened.
        if (id != null) {
            bundle.putString("id", id);
        }
        // Only a non-null encoding is stored, so the "attachment" key exists only when there is
        // something to decode later.
        Bundle attachmentBundle = AttachmentCodec.encode(attachment);
        if (attachmentBundle != null) {
            bundle.putBundle("attachment", attachmentBundle);
        }
        bundle.putInt("gravity", gravity);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // The factory from FileRepositoryProvider builds the model, and it is keyed to this
        // fragment, so it lives as long as the fragment and not just its view.
        viewModel = new ViewModelProvider(this, FileRepositoryProvider.getViewModelFactory()).get(PromptViewModel.class);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle state
    ) {
        // Assigns the field and returns the same full-size pager as the fragment's root view.
        return pager = new ViewBuilder<>(new ViewPager2(requireContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).build();
    }

    /**
     * Sizes the window by orientation: landscape gets a side panel at most 440dp wide and at full
     * height, portrait gets full width and 5/9 of the longer screen edge. It does nothing when
     * there is no dialog or window yet.
     */
    public final void applyWindowSize(int orientation) {
        Dialog dialog = getDialog();
        if (dialog == null) return;

        Window window = dialog.getWindow();
        if (window == null) return;

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        int width = DimensionUtil.getScreenWidth(requireContext());
        int height = DimensionUtil.getScreenHeight(requireContext());

        // An undefined orientation falls back to the system configuration
        boolean isLandscape =
                (orientation == Configuration.ORIENTATION_UNDEFINED
                        ? Resources.getSystem().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE
                        : orientation == Configuration.ORIENTATION_LANDSCAPE);

        int targetWidth, targetHeight;
        if (isLandscape) {
            // Landscape on a 2340x1080 px screen: half the longer edge is 1170, so the width is
            // whichever is smaller, 440dp in pixels or 1170.
            targetWidth = Math.min(
                    DimensionUtil.dp(requireContext(), 440),
                    Math.max(height, width) / 2
            );
            targetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            targetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            // Division happens before multiplication, so it truncates first: with 2400 as the
            // longer edge, 2400/9 = 266 and 266*5 = 1330, not 1333.
            targetHeight = Math.max(height, width) / 9 * 5;
        }

        // When the size already matches, nothing is written, and gravity, dim and animation are
        // left as they are.
        if (layoutParams.width == targetWidth && layoutParams.height == targetHeight) {
            return;
        }

        layoutParams.width = targetWidth;
        layoutParams.height = targetHeight;
        layoutParams.gravity = gravity;
        layoutParams.dimAmount = 0.2f;
        // Tests the TOP bits exactly: BOTTOM (0x50) & TOP (0x30) = 0x10, which is not TOP, so a
        // bottom or centered dialog gets the second style.
        layoutParams.windowAnimations =
                (layoutParams.gravity & Gravity.TOP) == Gravity.TOP
                        ? R.style.style0013
                        : R.style.style0012;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the current configuration's orientation, so the window is sized correctly when it
        // first shows and when it returns to the foreground.
        applyWindowSize(
                requireContext().getResources().getConfiguration().orientation
        );
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // The pager needs its adapter and observers in place before prepare and start, so that any
        // events the view model emits find a receiver.
        DimensionUtil.setupPager(pager);
        pager.setAdapter(
                new PromptPagerAdapter(getChildFragmentManager(), getLifecycle())
        );
        getChildFragmentManager().addOnBackStackChangedListener(this::updateAtRoot);
        viewModel.getPageEvent().observe(getViewLifecycleOwner(), this::selectPage);
        viewModel.getSwipeEnabled().observe(getViewLifecycleOwner(), this::setSwipeEnabled);
        viewModel.getActionEvent().observe(getViewLifecycleOwner(), this::onResult);
        viewModel.getDismissEvent().observe(getViewLifecycleOwner(), this::onDismissed);
        viewModel.getMessageEvent().observe(getViewLifecycleOwner(), this::showMessage);
        viewModel.prepare();

        // The arguments are applied after prepare and before start. An attachment and an id can
        // both be present, and each then moves to the chat page.
        if (getArguments() != null) {
            gravity = getArguments().getInt("gravity", Gravity.BOTTOM);
            Bundle attachmentBundle = getArguments().getBundle("attachment");
            if (attachmentBundle != null) {
                var attachment = AttachmentCodec.decode(attachmentBundle);
                if (attachment != null) {
                    // Jumps to page 1 without animation, so the dialog opens directly on the chat
                    // page.
                    pager.setCurrentItem(1, false);
                    viewModel.setAttachment(attachment);
                }
            }
            String promptId = getArguments().getString("id");

            if (promptId != null) {
                pager.setCurrentItem(1, false);
                viewModel.openPrompt(promptId);
            }
        }
        viewModel.start();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle state) {
        // onBackPressed does not call super, so back never closes the dialog by itself. The view
        // model decides, from the page index, whether to go back a page or emit a dismiss event.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back navigation is handled per page by the view model
                viewModel.onBackPage(pager.getCurrentItem());
            }
        };
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowSize(newConfig.orientation);
    }

    @Override
    public int getDialogStyle() {
        return STYLE_NO_FRAME;
    }

    /**
     * Posts the action code under the request key "result" to the parent fragment manager, then
     * closes. A listener in the parent receives the value in the "action" entry.
     */
    public final void onResult(int result) {
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("action", result);
        getParentFragmentManager().setFragmentResult("result", resultBundle);
        dismiss();
    }

    private void onDismissed(Void unused) {
        dismiss();
    }

    private void showMessage(String text) {
        // Anchors the bar to the parent of this fragment's root view. requireView throws if the
        // view has already been destroyed.
        new MessageBar.Builder(requireContext()).anchorTo((ViewGroup) requireView().getParent()).setMessage(text).build().show();
    }

    private void updateAtRoot() {
        // The chat page counts as at its root when the child back stack is empty. The listener
        // runs on every push and pop.
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        viewModel.setAtRoot(backStackCount == 0);
    }

    private void selectPage(@Nullable Integer page) {
        // A null page event is ignored. Any other value scrolls the pager to that page with
        // animation.
        if (page == null) return;
        pager.setCurrentItem(
                page,
                true
        );
    }

    private void setSwipeEnabled(Boolean canSwipe) {
        pager.setUserInputEnabled(canSwipe);
    }

    public static class PromptPagerAdapter extends FragmentStateAdapter {
        /**
         * Maps each pager position to a page type. The item count is the length of this array, so
         * there are two pages.
         */
        public final int[] pageTypes = new int[]{
                0,
                1
        };

        public PromptPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            int type = pageTypes[position];
            // Type 0 is the list page and type 1 is the chat page. Any other type falls back to an
            // empty Fragment.
            switch (type) {
                case 0:
                    return new SelectableListFragment();
                case 1:
                    return new ChatFragment();
                default:
                    return new Fragment();
            }
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }
}
