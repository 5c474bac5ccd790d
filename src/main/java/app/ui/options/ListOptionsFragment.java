/*
 * Shows list display settings as five options: two toggles for the title and subtitle flags of
 * ListSettings, and three actions. onCreate loads the settings from the inherited settingsStore,
 * and buildOptions reads them to set each toggle's checked state. onOptionClicked dispatches on
 * the item's type id: toggles write their value back and save, type 0 opens a text editor, and
 * types 2 and 4 ask for confirmation before resetting. The editor's result comes back through a
 * fragment result listener keyed "edit_text_result", which is removed once a result arrives.
 */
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

	/**
	 * Assigned in onCreate and replaced after the store is cleared; buildOptions dereferences it,
	 * so it must not run before onCreate.
	 */
	public ListSettings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = settingsStore.getListSettings();
	}

	@Override
	public List<OptionItem> buildOptions() {
		// The numbers given to createToggle and createAction are the type ids onOptionClicked
		// switches on, so list order (3, 1, 0, 2, 4) is separate from the ids.
		List<OptionItem> items = new ArrayList<>();
		items.add(OptionItem.createToggle(3)
			.setTitles(getString(R.string.str02b3), getString(R.string.str02b4))
			.setSummaries(getString(R.string.str02b3), getString(R.string.str02b5))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0026))
			.setChecked(settings.isShowTitle())
			.build());
		items.add(OptionItem.createToggle(1)
			.setTitles(getString(R.string.str02be), getString(R.string.str02bf))
			.setSummaries(getString(R.string.str02be), getString(R.string.str02c0))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw003d))
			.setChecked(settings.isShowSubtitle())
			.build());
		items.add(OptionItem.createAction(0)
			.setTitle(getString(R.string.str00c6))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw001e))
			.build());
		items.add(OptionItem.createAction(2)
			.setTitle(getString(R.string.str0156))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw002e))
			.build());
		items.add(OptionItem.createAction(4)
			.setTitle(getString(R.string.str00cc))
			.setSummary("")
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0079))
			.build());
		return items;
	}

	@Override
	public void onOptionClicked(OptionItem option, int position) {
		super.onOptionClicked(option, position);
		// The ChoiceItem casts rely on buildOptions pairing ids 1 and 3 with createToggle; the
		// action ids need no cast.
		switch (option.getType()) {
			case 0 -> showTextEditor();
			case 1 -> {
				settings.setShowSubtitle(((ChoiceItem) option).getValue());
				settingsStore.saveListSettings(settings);
			}
			case 2 -> Toasts.confirm(
				requireContext(),
				R.string.str00a3,
				R.string.str00a4,
				this::onResetConfirmed
			);
			case 3 -> {
				settings.setShowTitle(((ChoiceItem) option).getValue());
				settingsStore.saveListSettings(settings);
			}
			case 4 -> Toasts.confirm(
				requireContext(),
				R.string.str0295,
				R.string.str00fa,
				new DialogBuilder.ResultCallback() {
					@Override
					public void onResult(View v, DialogBuilder.Result result) {
						settingsStore.clear();
						// Reloading settings before rebuilding makes the toggles show the cleared
						// store's values instead of those of the old object.
						settings = settingsStore.getListSettings();
						adapter.setItems(buildOptions());
					}
				}
			);
		}
	}

	public final void showTextEditor() {
		// Nested in a parent fragment, the grandparent-level manager is used; otherwise this
		// fragment's parent manager. The same manager is passed to onTextEntered so the listener
		// is cleared where it was registered.
		final FragmentManager fragmentManager = getParentFragment() == null
			? getParentFragmentManager()
			: getParentFragment().getParentFragmentManager();
		fragmentManager.setFragmentResultListener("edit_text_result", this, (requestKey, bundle) -> onTextEntered(fragmentManager, requestKey, bundle));
		// The editor is shown from the parent fragment when there is one, matching the manager
		// chosen above.
		FragmentHelper.show(getParentFragment() == null ? this : getParentFragment(), TextEditFragment.class, TextEditFragment.createArguments(
			getString(R.string.str00c6),
			state.getText(),
			getString(R.string.str00c6),
			true
		));
	}

	private void onTextEntered(FragmentManager fragmentManager, String requestKey, Bundle result) {
		// A result without a "text" entry gives null, so state is left alone but the listener is
		// still removed.
		String entered = result.getString("text", null);
		if (entered != null) {
			state.setText(entered);
			SettingsTracker.get().setChanged(true);
			settingsStore.apply();
		}
		// After one result the listener is gone, so later results with this key reach here only
		// after showTextEditor registers again.
		fragmentManager.clearFragmentResultListener("edit_text_result");
	}

	private void onResetConfirmed(View v, DialogBuilder.Result result) {
		// The message, store reset and apply follow only when deleting the logo file
		// succeeds. On failure nothing changes and no message appears.
		if (FileUtils.delete(HomePageBuilder.getLogoFile(requireContext()))) {
			Toasts.showMessage(requireContext(), R.string.str00d1);
			settingsStore.reset();
			settingsStore.apply();
		}
	}
}
