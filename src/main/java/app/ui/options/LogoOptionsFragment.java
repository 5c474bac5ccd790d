/*
 * Edits the logo through a type chooser plus controls that depend on the current type, bound to
 * ImageSettings and to the type and HTML held in state. Type 0 or 1 adds height, width and opacity
 * sliders; type 2 adds a text size slider and a bold/italic action; other types show only the
 * chooser. A choice in the type dialog leads to a reset, the image picker, a plain text dialog, an
 * HTML editor or a "<br>" logo; these paths set state, rebuild the adapter, mark SettingsTracker
 * changed and apply the store. Entered text and HTML are also written on a background thread to
 * PrefsStore under KEY_LOGO_TEXT and KEY_LOGO_HTML, which prefill the dialogs when state holds
 * nothing suitable.
 */
package app.ui.options;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import androidx.activity.result.ActivityResultLauncher;

import app.ui.dialog.DialogBuilder;
import lib.ui.kit.result.PickImageContract;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.ThemeColors;

import lib.common.storage.PrefsStore;
import app.main.data.prefs.SettingsTracker;
import app.backup.TextEditFragment;
import app.main.ui.options.list.items.OptionItem;
import app.main.ui.options.list.items.TextItem;
import app.main.ui.options.list.items.ValueItem;
import app.main.ui.settings.ImageSettings;
import app.core.base.util.ThreadUtils;
import app.main.util.common.FileCopier;
import app.main.util.common.PrefsHelper;
import app.browser.common.rx.LifecycleTransformers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import common.log.Logger;

import mark.vib.R;

public class LogoOptionsFragment extends BaseOptionsFragment {

	/**
	 * Loaded in onCreate; changed by the sliders, the style cycle, resetLogo and showImageLogo,
	 * then written with saveImageSettings.
	 */
	public ImageSettings imageSettings;
	/**
	 * Holds the last entered logo text and HTML apart from state, used as the fallback prefill for
	 * the dialogs.
	 */
	public PrefsStore preferences;
	/**
	 * The picker result is passed to loadLogoFromUri. The launcher is created with the fragment,
	 * before onCreate runs.
	 */
	public final ActivityResultLauncher<Void> pickImageLauncher = registerForActivityResult(new PickImageContract(), this::loadLogoFromUri);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new PrefsStore(PrefsHelper.getPreferences(requireContext()));
		imageSettings = settingsStore.getImageSettings();
	}

	@Override
	public List<OptionItem> buildOptions() {
		int type = state.getType();
		List<OptionItem> items = new ArrayList<>();
		items.add(OptionItem.createAction(1)
			.setTitle(getString(R.string.str02ea))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0063))
			.setSummary(ThemeColors.getArrayItem(requireContext(), R.array.array0005, state.getType()))
			.build());
		switch (type) {
			case 0, 1 -> {
				items.add(OptionItem.createSlider(3)
					.setLabel(getString(R.string.a0q))
					.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw00aa))
					.setRange(10, 127)
					.setValue(imageSettings.getHeight() == 0 ? 10 : imageSettings.getHeight())
					.setFormat("%dpx")
					.setAltLabel(10, getString(R.string.str003c))
					.build());
				items.add(OptionItem.createSlider(2)
					.setLabel(getString(R.string.str0185))
					.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0051))
					.setRange(10, 127)
					.setValue(imageSettings.getWidth() == 0 ? 10 : imageSettings.getWidth())
					.setFormat("%dpx")
					.setAltLabel(10, getString(R.string.str003c))
					.build());
				items.add(OptionItem.createSlider(4)
					.setLabel(getString(R.string.str00c0))
					.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0075))
					.setRange(0, 100)
					.setValue(imageSettings.getOpacity())
					.setFormat("%d%%")
					.setAltLabel(-1, null)
					.build());
			}
			case 2 -> {
				items.add(OptionItem.createSlider(5)
					.setLabel(getString(R.string.str02e7))
					.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw004b))
					.setRange(10, 63)
					.setValue(imageSettings.getTextSize())
					.setFormat("%dpx")
					.build());
				// Joins the two style words with a space and trims, so one active style gives a
				// single word; with neither style the summary is null.
				String summary = imageSettings.isBold() || imageSettings.isItalic()
					? String.format(Locale.getDefault(), "%s %s",
					imageSettings.isBold() ? getString(R.string.str0082) : "",
					imageSettings.isItalic() ? getString(R.string.str01bf) : ""
				).trim() : null;
				items.add(OptionItem.createAction(6)
					.setTitle(getString(R.string.str0171))
					.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw004d))
					.setSummary(summary)
					.build());
			}
		}
		return items;
	}

	@Override
	public void onOptionClicked(OptionItem option, int position) {
		super.onOptionClicked(option, position);
		switch (option.getType()) {
			case 1:
				showLogoTypeDialog();
				return;
			case 2:
				int width = ((ValueItem) option).getValue();
				// A value equal to the item's default is stored as 0, which buildOptions shows
				// again as 10.
				imageSettings.setWidth(width != ((ValueItem) option).getDefault() ? width : 0);
				break;
			case 3:
				int height = ((ValueItem) option).getValue();
				imageSettings.setHeight(height != ((ValueItem) option).getDefault() ? height : 0);
				break;
			case 4:
				imageSettings.setOpacity(((ValueItem) option).getValue());
				break;
			case 5:
				imageSettings.setTextSize(((ValueItem) option).getValue());
				break;
			case 6:
				// Cycles through none, bold, italic and bold + italic
				int style = 0;
				// Bold is bit 1 and italic bit 2: bold only gives 1, plus one is 2, so italic
				// only; bold and italic give 3, plus one is 4, which wraps to 0.
				if (imageSettings.isBold()) style++;
				if (imageSettings.isItalic()) style += 2;
				style++;
				if (style > 3) style = 0;
				imageSettings.setBold((style & 1) != 0);
				imageSettings.setItalic((style & 2) != 0);
				// This case saves, updates just its own row's text and returns, skipping the
				// shared save below.
				settingsStore.saveImageSettings(imageSettings);
				String summary = imageSettings.isBold() || imageSettings.isItalic()
					? String.format(Locale.getDefault(), "%s %s",
					imageSettings.isBold() ? getString(R.string.str0082) : "",
					imageSettings.isItalic() ? getString(R.string.str01bf) : ""
				).trim() : null;
				((TextItem) option).setText(summary);
				adapter.notifyItemChanged(position);
				return;
			default:
				return;
		}
		// Reached only by the slider cases 2 to 5; case 1 and the default return earlier.
		settingsStore.saveImageSettings(imageSettings);
	}

	public final void showLogoTextDialog(boolean html) {
		int type = state.getType();
		// State HTML prefills only when it matches the dialog kind (plain text with type 2, HTML
		// with type 3); otherwise the stored preference is used.
		String text = (type == 2 && !html) || (html && type == 3)
			? state.getHtml() : null;
		if (text == null || text.isEmpty()) {
			text = preferences.getString(html ? "KEY_LOGO_HTML" : "KEY_LOGO_TEXT", "");
		}
		// OK sits on the neutral button and cancel on the positive one; only the neutral button
		// applies the entry.
		DialogBuilder.create(requireContext())
			.setTitle(html ? R.string.str0195 : R.string.str0377)
			.addEditText(0, text, "", 4)
			.setNeutralButtonWithResult(android.R.string.ok, (dialog, result) -> applyDialogText(html, dialog, result))
			.setPositiveButton(android.R.string.cancel, null)
			.show();
	}

	private void applyDialogText(boolean html, View dialog, DialogBuilder.Result result) {
		String entered = result.edits[0];
		if (entered == null) return;
		// Text that is part of the bundled default logo is not stored as custom HTML
		if (html && !"<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />".contains(entered)) {
			state.setHtml(entered);
			state.setType(3);
			adapter.setItems(buildOptions());
			// State is updated right away; only the preference write runs on a background thread.
			ThreadUtils.runAsync(() -> storeLogoHtmlDeferred(entered));
		} else if (!html) {
			state.setType(2);
			state.setHtml(entered);
			adapter.setItems(buildOptions());
			ThreadUtils.runAsync(() -> storeLogoText(entered));
		}
		SettingsTracker.get().setChanged(true);
		settingsStore.apply();
	}

	public final void showLogoTypeDialog() {
		DialogBuilder.create(requireContext())
			.setTitle(R.string.str02ea)
			.setSingleChoiceItemsRes(R.array.array0005, state.getType(), this::onLogoTypeChosen)
			.show();
	}

	private void onLogoTypeChosen(AdapterView<?> parent, View root, int position, long id) {
		// Positions follow the type numbers of the same array: position 2 leads to type 2,
		// position 4 sets type 4 directly, and position 1 reaches type 1 only after an image is
		// picked.
		switch (position) {
			case 0 -> resetLogo();
			case 1 -> openImageLogo();
			case 2 -> showLogoTextDialog(false);
			case 3 -> openLogoEditor();
			case 4 -> {
				state.setHtml("<br>");
				state.setType(4);
				adapter.setItems(buildOptions());
				SettingsTracker.get().setChanged(true);
				settingsStore.apply();
			}
		}
	}

	public final void resetLogo() {
		// Type 0 with no HTML, width 72, height 0 (shown as 10) and full opacity.
		state.setType(0);
		state.setHtml(null);
		SettingsTracker.get().setChanged(true);
		imageSettings.setWidth(72);
		imageSettings.setHeight(0);
		imageSettings.setOpacity(100);
		adapter.setItems(buildOptions());
		settingsStore.apply();
		settingsStore.saveImageSettings(imageSettings);
	}

	private void openImageLogo() {
		// When no app can pick an image, the exception goes to Logger.debug and the logo stays as it was.
		try {
			// The contract's input type is Void, so null is the only argument.
			pickImageLauncher.launch(null);
		} catch (ActivityNotFoundException e) {
			Logger.debug(e);
		}
	}

	private void loadLogoFromUri(Uri uri) {
		// The picked content is copied to a "logo" file with a ".png" suffix. The subscription is
		// bound through LifecycleTransformers, and errors go to Logger.debug.
		FileCopier.copyFromUri(requireContext(), uri, "logo", ".png")
			.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
			.compose(LifecycleTransformers.<String>bind(getViewLifecycleOwner()))
			.subscribe(this::showImageLogo, Logger::debug);
	}

	private void showImageLogo(String path) {
		state.setType(1);
		state.setHtml(String.format("<img class=\"smaller\" src=\"file://%s\" />", path));
		SettingsTracker.get().setChanged(true);

		// A picked image starts at 80 by 80 with full opacity, replacing any earlier slider
		// values.
		imageSettings.setWidth(80);
		imageSettings.setHeight(80);
		imageSettings.setOpacity(100);

		adapter.setItems(buildOptions());
		settingsStore.apply();
		settingsStore.saveImageSettings(imageSettings);
	}

	private void storeLogoHtml(String html) {
		preferences.putString("KEY_LOGO_HTML", html);
	}

	private void storeLogoHtmlDeferred(String html) {
		preferences.putString("KEY_LOGO_HTML", html);
	}

	private void storeLogoText(String text) {
		preferences.putString("KEY_LOGO_TEXT", text);
	}

	public final void openLogoEditor() {
		final FragmentManager fragmentManager = getParentFragment() == null
			? getParentFragmentManager()
			: getParentFragment().getParentFragmentManager();
		fragmentManager.setFragmentResultListener("edit_text_result", this, (requestKey, bundle) -> onTextResult(fragmentManager, requestKey, bundle));
		// State HTML prefills only for type 3; otherwise the stored KEY_LOGO_HTML value, or ""
		// when absent.
		String text = state.getType() == 3 ? state.getHtml() : null;
		if (text == null || text.isEmpty()) {
			text = preferences.getString("KEY_LOGO_HTML", "");
		}
		FragmentHelper.show(getParentFragment() == null ? this : getParentFragment(), TextEditFragment.class, TextEditFragment.createArguments(
			getString(R.string.str0195),
			text,
			getString(R.string.str0195),
			true
		));
	}

	private void onTextResult(FragmentManager fragmentManager, String requestKey, Bundle result) {
		String entered = result.getString("text", null);
		if (entered != null) {
			// An empty editor result becomes "<br>" in state, but the preference receives the
			// entry as entered.
			state.setHtml(entered.isEmpty() ? "<br>" : entered);
			state.setType(3);
			adapter.setItems(buildOptions());
			SettingsTracker.get().setChanged(true);
			settingsStore.apply();
			ThreadUtils.runAsync(() -> storeLogoHtml(entered));
		}
		// Cleared on the manager it was registered on, so the next openLogoEditor call must
		// register again.
		fragmentManager.clearFragmentResultListener("edit_text_result");
	}
}
