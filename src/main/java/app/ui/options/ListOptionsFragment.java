package app.ui.options;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.ui.dialog.DialogBuilder;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.FragmentHelper;

import app.main.data.prefs.SettingsTracker;
import app.backup.TextEditFragment;
import app.main.ui.options.list.items.ChoiceItem;
import app.main.ui.options.list.items.OptionItem;
import app.main.ui.settings.HomePageBuilder;
import app.main.ui.settings.ListSettings;
import i.a.x.h0.FileUtils;

import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

public class ListOptionsFragment extends BaseOptionsFragment {

	public ListSettings settings;

	@Override
	public void B1(Bundle savedInstanceState) {
		super.B1(savedInstanceState);
		settings = settingsStore.getListSettings();
	}

	@Override
	public List<OptionItem> buildOptions() {
		List<OptionItem> items = new ArrayList<>();
		// Clicks are dispatched by id: toggle 3 writes the sort mode and toggle 1 the view mode.
		items.add(OptionItem.createToggle(3)
			.setTitles(Z0(R.string.str02b3), Z0(R.string.str02b4))
			.setSummaries(Z0(R.string.str02b3), Z0(R.string.str02b5))
			.setIcon(DimenUtils.tintIcon(h0(), R.drawable.draw0026))
			.setChecked(settings.isShowTitle())
			.build());
		items.add(OptionItem.createToggle(1)
			.setTitles(Z0(R.string.str02be), Z0(R.string.str02bf))
			.setSummaries(Z0(R.string.str02be), Z0(R.string.str02c0))
			.setIcon(DimenUtils.tintIcon(h0(), R.drawable.draw003d))
			.setChecked(settings.isShowSubtitle())
			.build());
		items.add(OptionItem.createAction(0)
			.setTitle(Z0(R.string.str00c6))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(h0(), R.drawable.draw001e))
			.build());
		items.add(OptionItem.createAction(2)
			.setTitle(Z0(R.string.str0156))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(h0(), R.drawable.draw002e))
			.build());
		items.add(OptionItem.createAction(4)
			.setTitle(Z0(R.string.str00cc))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(h0(), R.drawable.draw0079))
			.build());
		return items;
	}

	@Override
	public void onOptionClicked(OptionItem option, int position) {
		super.onOptionClicked(option, position);
		// Each toggle saves at once. Action ids 0, 2 and 4 open an editor or a confirmation first.
		switch (option.getType()) {
			case 0 -> showTextEditor();
			case 1 -> {
				settings.setViewMode(((ChoiceItem) option).getValue());
				settingsStore.saveListSettings(settings);
			}
			case 2 -> Toasts.showConfirm(
				h0(),
				R.string.str00a3,
				R.string.str00a4,
				this::onResetConfirmed
			);
			case 3 -> {
				settings.setSortMode(((ChoiceItem) option).getValue());
				settingsStore.saveListSettings(settings);
			}
			case 4 -> Toasts.showConfirm(
				h0(),
				R.string.str0295,
				R.string.str00fa,
				new DialogBuilder.ResultCallback() {
					@Override
					public void onResult(View v, DialogBuilder.Result result) {
						// This runs only after the confirmation dialog is accepted.
						settingsStore.clear();
						settings = settingsStore.getListSettings();
						adapter.setItems(buildOptions());
					}
				}
			);
		}
	}

	public final void showTextEditor() {
		final FragmentManager fragmentManager = M0() == null
			? N0()
			: M0().getParentFragmentManager();
		fragmentManager.setFragmentResultListener("edit_text_result", this, (requestKey, bundle) -> onTextEntered(fragmentManager, requestKey, bundle));
		FragmentHelper.show(M0() == null ? this : M0(), TextEditFragment.class, TextEditFragment.createArguments(
			Z0(R.string.str00c6),
			state.getText(),
			Z0(R.string.str00c6),
			true
		));
	}

	private void onTextEntered(FragmentManager fragmentManager, String requestKey, Bundle result) {
		String entered = result.getString("text", null);
		if (entered != null) {
			// Unlike the logo editor, an empty string is stored as is. A null result leaves the
			// text and the dirty flag untouched.
			state.setText(entered);
			SettingsTracker.get().setDirty(true);
			settingsStore.apply();
		}
		// The listener is removed after every result, so showTextEditor registers it again each
		// time.
		fragmentManager.clearFragmentResultListener("edit_text_result");
	}

	private void onResetConfirmed(View v, DialogBuilder.Result result) {
		// The message, store reset and apply follow only when deleting the logo file
		// succeeds. On failure nothing changes and no message appears.
		if (FileUtils.delete(HomePageBuilder.getLogoFile(h0()))) {
			Toasts.showMessage(h0(), R.string.str00d1);
			settingsStore.reset();
			settingsStore.apply();
		}
	}
}
