/*
 * Shows image adjustment settings as four sliders (brightness, contrast, saturation, radius) and
 * one enabled toggle, read from SliderSettings in buildOptions. onCreate loads the settings
 * object, and each click on a known item id changes one field and then saves the whole object
 * through settingsStore.
 */
package app.ui.options;

import android.os.Bundle;

import lib.ui.kit.util.DimenUtils;

import app.main.ui.options.list.items.ChoiceItem;
import app.main.ui.options.list.items.OptionItem;
import app.main.ui.options.list.items.ValueItem;
import app.main.ui.settings.SliderSettings;

import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

public class SliderOptionsFragment extends BaseOptionsFragment {

	public SliderSettings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = settingsStore.getSliderSettings();
	}

	@Override
	public List<OptionItem> buildOptions() {
		// Ids are not positions: radius (4) sits before saturation (3) in the list.
		List<OptionItem> items = new ArrayList<>();
		items.add(OptionItem.createSlider(1)
			.setLabel(getString(R.string.str00c0))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0075))
			.setRange(0, 100)
			.setValue(settings.getBrightness())
			.setFormat("%d%%")
			.build());
		items.add(OptionItem.createSlider(2)
			.setLabel(getString(R.string.str022b))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0025))
			.setRange(0, 100)
			.setValue(settings.getContrast())
			.setFormat("%d%%")
			.build());
		items.add(OptionItem.createSlider(4)
			.setLabel(getString(R.string.str0304))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw009a))
			.setRange(0, 7)
			.setValue(settings.getRadius())
			.setFormat("%dpx")
			.build());
		items.add(OptionItem.createSlider(3)
			.setLabel(getString(R.string.str0303))
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0099))
			.setRange(0, 100)
			.setValue(settings.getSaturation())
			.setFormat("%d%%")
			.build());
		items.add(OptionItem.createToggle(5)
			.setIcon(DimenUtils.tintIcon(requireContext(), R.drawable.draw0026))
			.setTitles(getString(R.string.str02b6), getString(R.string.str02b7))
			.setSummaries(getString(R.string.str02b6), getString(R.string.str02b8))
			.setChecked(settings.isEnabled())
			.build());
		return items;
	}

	@Override
	public void onOptionClicked(OptionItem option, int position) {
		super.onOptionClicked(option, position);
		// Sliders are cast to ValueItem and the toggle to ChoiceItem, matching the create calls in
		// buildOptions; a mismatch throws ClassCastException.
		switch (option.getType()) {
			case 1 -> settings.setBrightness(((ValueItem) option).getValue());
			case 2 -> settings.setContrast(((ValueItem) option).getValue());
			case 3 -> settings.setSaturation(((ValueItem) option).getValue());
			case 4 -> settings.setRadius(((ValueItem) option).getValue());
			// The toggle is built from isEnabled; setMode writes that same value.
			case 5 -> settings.setEnabled(((ChoiceItem) option).getValue());
			// Unknown ids return here so they do not cause a save.
			default -> {
				return;
			}
		}
		// The whole settings object is saved after each single change.
		settingsStore.saveSliderSettings(settings);
	}
}
