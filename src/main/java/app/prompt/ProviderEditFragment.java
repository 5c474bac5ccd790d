/*
 * Edits an AI provider's name, base URL, API key and model list, either creating a new entry or
 * updating one looked up by the "id" argument. onViewCreated wires the model list and, when an id
 * is present, loads the provider on an IO thread, fills the inputs and records a snapshot key plus
 * a clean dirty flag. save compares the current inputs with that snapshot and the dirty flag, may
 * ask first, validates, builds a fresh Provider and persists it off the main thread, then posts a
 * "result" bundle and closes. testConnection sends a one-message chat through the repository with
 * a temporary provider and shows only the newest test's outcome. The models list, provider, dirty
 * and saving fields are shared across all of these paths.
 */
package app.prompt;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;

import app.core.ai.provider.ChatMessage;
import app.core.ai.provider.ItemRepository;
import app.core.data.item.PromptTextUtils;
import app.core.ai.provider.Provider;
import app.core.ai.provider.TestCallback;
import app.core.ai.provider.TestResult;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.EditTextStyler;
import lib.ui.kit.util.ThemeColors;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.Analytics;
import app.browser.common.util.AppInfo;
import app.core.base.util.PromptKeyUtils;
import app.core.base.util.ThreadUtils;
import app.browser.common.util.ToolbarUtils;
import app.ui.tabs.TitledEditLayout;
import app.browser.inject.FileRepositoryProvider;
import app.core.graphics.DrawableUtils;
import app.core.prompt.list.ItemActions;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.click.ClickCallback;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.InputUtils;
import lib.ui.kit.util.MaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mark.vib.R;
import common.log.Logger;

public class ProviderEditFragment extends BaseEditorFragment{
	public ToolbarMenu toolbar;
	public EditText nameInput;
	public TextView helpLink;
	public EditText urlInput;
	public EditText keyInput;
	public EditText modelInput;
	public RecyclerView modelList;
	
	public Provider provider;
	public ItemRepository store;
	public MultiTypeAdapter modelAdapter;
	
	/**
	 * Backing list handed to the adapter; every add or remove goes through this list followed by
	 * the matching notify call so the RecyclerView stays in step.
	 */
	public final List<String> models = new ArrayList<>();
	public String snapshot;   // 加载内容时用于判断是否修改过
	/**
	 * Set by adding or removing a model and cleared by bindProvider; it forces save past the
	 * unchanged-key shortcut, because list edits are not part of the snapshot.
	 */
	public boolean dirty = false;
	/**
	 * Blocks a second save while a persist is in flight; onSaved and onSaveError reset it.
	 */
	public boolean saving = false;

	/**
	 * Every back press goes through save(true), so pending edits prompt before leaving; close
	 * disables this callback first so its own back press is not caught again.
	 */
	public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			save(true);
		}
	};
	
	/**
	 * Returns null for a null or empty id, so the fragment opens with no id and acts as a create
	 * screen.
	 */
	public static Bundle createArgs(String id) {
		if (id == null || id.isEmpty()) return null;
		Bundle args = new Bundle();
		args.putString("id", id);
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		AppInfo.hideKeyboard(nameInput);
		super.onPause();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Registered against the view lifecycle, so the callback goes away with the view.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
		
		store = FileRepositoryProvider.getProviders();
		// Null means nothing is loaded yet; save treats that as a new provider.
		provider = null;
		EditTextStyler.applyTheme(view);
		modelList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		modelList.setLayoutManager(new LinearLayoutManager(requireContext()));
		modelAdapter = new MultiTypeAdapter(models);
		ItemActions actions = new ItemActions();
		actions.setListener(new ItemActions.Listener() {
			@Override
			public void onRemove(View view, String item, int pos) {
				dirty = true;
				// Removes by adapter position, then notifies that single position so only that row
				// animates out.
				models.remove(pos);
				modelAdapter.notifyItemRemoved(pos);
			}
		});

		modelAdapter.register(String.class, actions);
		modelList.setAdapter(modelAdapter);

		String id = null;
		if (getArguments() != null) {
			id = getArguments().getString("id");
		}
		// Without an id nothing is loaded, the snapshot stays null and the inputs start empty.
		if (id != null && !id.isEmpty()) {
			loadProvider(id);
		}
	}
	
	/**
	 * Looks up the provider on the IO scheduler and binds it on the main thread. If the lookup
	 * returns null, RxJava's fromCallable emits an error instead, which is only logged, so the
	 * inputs stay empty.
	 */
	public final void loadProvider(final String id) {
		io.reactivex.rxjava3.core.Single.fromCallable(() -> findProvider(id))
		.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
		.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
		.compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
		.subscribe((Provider provider) -> bindProvider(provider), Logger::error);
	}
	
	private Provider findProvider(String id) {
		// Built-in providers are checked before the stored ones, so a built-in id wins over a
		// stored entry with the same id.
		Provider found = PromptTextUtils.findBuiltIn(id);
		if (found == null) 
			found = store.get(id);
		return found;
	}

	private void bindProvider(Provider provider) {
		this.provider = provider;
		// The title changes only when the loaded provider carries an id.
		if (provider.getId() != null) {
			toolbar.setTitle(getString(R.string.str0018));
		}

		nameInput.setText(provider.getName());
		urlInput.setText(provider.getUrl());
		
		// The help link shows only if a help URL is derived from the URL just put into the field;
		// typing a new URL later does not re-check it.
		String url = urlInput.getText().toString();
		url = PromptTextUtils.getHelpUrl(url);
		helpLink.setVisibility(url != null && !url.isEmpty() ? View.VISIBLE : View.GONE);

		keyInput.setText(provider.getApiKey());

		// Contents are replaced in place rather than swapping the list, because the adapter keeps
		// a reference to this same list.
		models.clear();
		models.addAll(provider.getModels());
		modelAdapter.notifyDataSetChanged();
		
		// The snapshot uses the normalized API key and an empty fourth part, while save builds its
		// key from the raw trimmed inputs, including the model field.
		snapshot = PromptKeyUtils.buildKey(
			provider.getName(),
			provider.getUrl(), 
			MaskUtils.normalize(provider.getApiKey()), 
			"" );
		// The freshly bound content becomes the baseline, so earlier list edits no longer count.
		dirty = false;
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		// Builds the whole form in code; the input and list fields assigned here are later read by
		// onViewCreated and the other methods.
		LinearLayout layout = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(-1, -1))
		.paddingTop(DimensionUtil.dp(requireContext(), 12.0F))
		.apply(l -> l.setOrientation(LinearLayout.VERTICAL))
		.build();
		
		TitledEditLayout nameField = new ViewBuilder<>(new TitledEditLayout(requireContext()), new LinearLayout.LayoutParams(-1, -2))
		.padding(DimensionUtil.dp(requireContext(), 10.0F))
		.marginHorizontal(DimensionUtil.dp(requireContext(), 16.0F))
		.marginTop(DimensionUtil.dp(requireContext(), 12.0F))
		.background(R.drawable.draw0016)
		.apply(t -> styleNameField(t))
		.build();
		
		nameInput = nameField.getEditText();
		
		TitledEditLayout urlField = new ViewBuilder<>(new TitledEditLayout(requireContext()), new LinearLayout.LayoutParams(-1, -2))
		.padding(DimensionUtil.dp(requireContext(), 10.0F))
		.marginHorizontal(DimensionUtil.dp(requireContext(), 16.0F))
		.marginTop(DimensionUtil.dp(requireContext(), 12.0F))
		.background(R.drawable.draw0016)
		.apply(t -> styleUrlField(t))
		.build();
		
		urlInput = urlField.getEditText();
		
		keyInput = new ViewBuilder<>(new EditText(requireContext()), new LinearLayout.LayoutParams(-1, -2))
		.padding(DimensionUtil.dp(requireContext(), 10.0F))
		.marginHorizontal(DimensionUtil.dp(requireContext(), 16.0F))
		.marginTop(DimensionUtil.dp(requireContext(), 12.0F))
		.background(R.drawable.draw0016)
		.apply(e -> styleKeyField(e))
		.build();
		
		helpLink = new ViewBuilder<>(new TextView(requireContext()), new LinearLayout.LayoutParams(-1, -2))
		.marginHorizontal(DimensionUtil.dp(requireContext(), 16.0F))
		.marginTop(DimensionUtil.dp(requireContext(), 12.0F))
		.apply(t -> styleHelpLink(t))
		.build();

		TextView modelLabel = new ViewBuilder<>(new TextView(requireContext()), new FrameLayout.LayoutParams(-1, -2))
		.paddingHorizontal(DimensionUtil.dp(requireContext(), 16.0F))
		.paddingTop(DimensionUtil.dp(requireContext(), 12.0F))
		.paddingBottom(DimensionUtil.dp(requireContext(), 4.0F))
		.apply(new ViewBuilder.ViewInit<TextView>() {
			@Override
			public void init(TextView t) {
				t.setTextColor(ThemeColors.getTitleColor(requireContext()));
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.getDimension(requireContext(), R.dimen.dimen0023));
				t.setTypeface(Typeface.DEFAULT_BOLD);
				AccessibilityUtils.markAsHeading(t);
				t.setText(R.string.str0206);
			}
		})
		.build();
		
		LinearLayout modelRow = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(-1, -2))
		.apply(l -> l.setOrientation(LinearLayout.HORIZONTAL))
		.marginTop(DimensionUtil.dp(requireContext(), 6.0F))
		.build();
		
		// Zero width with weight 1 lets the model field take whatever width the add button leaves
		// in the row.
		TitledEditLayout modelField = new ViewBuilder<>(new TitledEditLayout(requireContext()), new LinearLayout.LayoutParams(0, -2))
		.padding(DimensionUtil.dp(requireContext(), 10.0F))
		.marginStart(1, 16)
		.background(R.drawable.draw0016)
		.weight(1.0F)
		.apply(t -> styleModelField(t))
		.build();

		ImageView addButton = new ViewBuilder<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(-2, -2))
		.width(1, 48)
		.height(1, 40)
		.padding(1, 13)
		.marginEnd(1, 6)
		.layoutGravity(Gravity.CENTER_VERTICAL)
		.contentDescription(R.string.str0043)
		.background(R.drawable.draw000e)
		.apply(i -> styleAddButton(i))
		.build();

		modelList = new ViewBuilder<>(new RecyclerView(requireContext()), new LinearLayout.LayoutParams(-1, -1))
		.apply(r -> AccessibilityUtils.applyListStyle(r))
		.build();

		modelInput = modelField.getEditText();

		// The order of these addView calls sets the top-to-bottom order of the form.
		layout.addView(nameField);
		layout.addView(urlField);
		layout.addView(keyInput);
		layout.addView(helpLink);
		modelRow.addView(modelField);
		modelRow.addView(addButton);
		layout.addView(modelLabel);
		layout.addView(modelRow);
		layout.addView(modelList);
		return layout;
	}

	@Override
	public void setupToolbar(ToolbarMenu menu) {
		ToolbarUtils.setTitle(menu, R.string.str0022);

		// First toolbar action runs the connection test; the second saves without asking.
		menu.addItem(
			new ToolbarMenu.Item(DimensionUtil.generateViewId(), 0, null, getString(R.string.a02)),
			new ClickCallback() {
				@Override
				public void onClicked(View v) {
					testConnection();
				}
			}
		);

		menu.addItem(
			new ToolbarMenu.Item(DimensionUtil.generateViewId(), 0, null, getString(R.string.str002e)),
			new ClickCallback() {
			@Override
			public void onClicked(View v) {
				save(false);
			}
		});
		
		// Kept so bindProvider can change the title once a provider is loaded.
		toolbar = menu;
	}

	private void styleNameField(final TitledEditLayout t) {
		final EditText e = t.getEditText();
		EditTextStyler.applyStyle(e);
		e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		e.setHint(R.string.str018e);
		e.setGravity(Gravity.CENTER_VERTICAL);
		AccessibilityUtils.configureInput(e);
		EditTextStyler.setAccentColor(e, ThemeColors.getAccentColor(requireContext()));
	}

	private void styleUrlField(final TitledEditLayout t) {
		final EditText e = t.getEditText();
		EditTextStyler.applyStyle(e);
		e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		e.setHint(R.string.str018f);
		e.setGravity(Gravity.CENTER_VERTICAL);
		AccessibilityUtils.configureInput(e);
		EditTextStyler.setAccentColor(e, ThemeColors.getAccentColor(requireContext()));
	}

	private void styleKeyField(final EditText e) {
		EditTextStyler.applyStyle(e);
		e.setLines(1);
		e.setMinLines(1);
		e.setMaxLines(1);
		e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The password variation masks the key as it is typed.
		e.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			e.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
		}
		e.setHint(R.string.str0069);
		e.setGravity(Gravity.CENTER_VERTICAL);
		AccessibilityUtils.configureInput(e);
		EditTextStyler.setAccentColor(e, ThemeColors.getAccentColor(requireContext()));
		DimensionUtil.secureInput(e);
	}

	private void styleHelpLink(final TextView t) {
		// Starts hidden; only bindProvider makes it visible, and only when a help URL can be
		// derived.
		t.setVisibility(View.GONE);
		SpannableString s = new SpannableString(getString(R.string.str0236));
		// Underlines the whole text, from 0 to its length, so it reads as a link.
		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		t.setText(s);
		t.setTextColor(ThemeColors.getLinkColor(requireContext()));
		EditTextStyler.setAccentColor(t, ThemeColors.getAccentColor(requireContext()));
		t.setOnClickListener(new ClickCallback() {
			@Override
			public void onClicked(View v) {
				openHelpLink();
			}
		});
	}

	private void styleModelField(final TitledEditLayout t) {
		final EditText e = t.getEditText();
		EditTextStyler.applyStyle(e);
		e.setImeOptions(EditorInfo.IME_ACTION_GO);
		e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		e.setHint(R.string.str0206);
		e.setGravity(Gravity.CENTER_VERTICAL);
		AccessibilityUtils.configureInput(e);
		EditTextStyler.setAccentColor(e, ThemeColors.getAccentColor(requireContext()));
		e.setOnKeyListener((view, keyCode, event) -> onEnterKey(view, keyCode, event));
	}

	private void styleAddButton(final ImageView button) {
		AccessibilityUtils.styleIconButton(button);
		button.setImageDrawable(DrawableUtils.getIcon(button.getContext(), R.drawable.draw001e, R.string.str031f));
		button.setOnClickListener(new ClickCallback() {
			@Override
			public void onClicked(View v) {
				addModel();
			}
		});
	}
	
	/**
	 * Consumes both the down and the up events of Enter so the field does nothing else with them,
	 * but adds only on ACTION_UP, so one press adds one model.
	 */
	private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				addModel();
			}
			return true;
		}
		return false;
	}
	
	public final void addModel() {
		String model = modelInput.getText().toString().trim();
		// Empty or whitespace-only input is ignored and left in place; a duplicate clears the
		// field but leaves the list unchanged.
		if (model.isEmpty()) return;
		modelInput.setText("");
		if (models.contains(model)) return;
		
		dirty = true;
		// The insert index equals the current size, so the model is appended; with 3 models it
		// goes in at position 3.
		int start = models.size();
		models.add(start, model);
		modelAdapter.notifyItemInserted(start);
	}
	
	public final void openHelpLink() {
		String url = urlInput.getText().toString();
		url = PromptTextUtils.getHelpUrl(url);
		// With no help URL derived from the current input, nothing opens.
		if (url == null || url.isEmpty()) return;
		Analytics.openUrl(requireContext(), url);
	}

	/**
	 * askFirst is true only from the back press, where a confirmation dialog appears before
	 * anything is written.
	 */
	public final void save(final boolean askFirst) {
		if (saving) return;
		
		// Slots 0 to 3 are name, URL, key and pending model text; validation and the Provider
		// fields both rely on this order.
		final EditText[] allInputs = new EditText[]{nameInput, urlInput, keyInput, modelInput};
		final String[] values = new String[4];
		for (int i = 0; i < 4; i++) {
			values[i] = allInputs[i].getText().toString().trim();
		}
		
		final String key = PromptKeyUtils.buildKey(
			values[0], values[1], values[2], values[3] );
		
		// If the inputs build the snapshot key (or nothing was loaded and the key is empty) and
		// the list was not edited, the screen closes without saving or asking.
		if ((snapshot == null && key.isEmpty()) || key.equals(snapshot)) {
			if (!dirty) {
				close();
				return;
			}
		}
		
		// Choosing save in the dialog calls save(false), which repeats the checks; cancel closes
		// and drops the edits.
		if (askFirst) {
			DialogBuilder.create(requireContext())
			.setTitle(R.string.str00f8)
			.setContentText(R.string.str0207)
			.setNeutralButtonWithResult(R.string.str002e, (v, r) -> onConfirmSave(v, r))
			.setPositiveButton(android.R.string.cancel, v -> onDiscard(v))
			.show();
			return;
		}
		
		// The first empty value among name, URL and key is flagged and focused. The model slot
		// fails only when both the field and the list are empty.
		for (int i = 0; i < 4; i++) {
			boolean isEmpty = values[i].isEmpty();
			
			if (i == 3) {
				// The model input may stay empty when the list already has models
				boolean hasLocalModel = !isEmpty;
				if (!hasLocalModel && modelAdapter.getItemCount() == 0) {
					DimensionUtil.markError(allInputs[i]);
					InputUtils.focus(modelInput);
					return;
				}
			} else {
				if (isEmpty) {
					DimensionUtil.markError(allInputs[i]);
					InputUtils.focus(allInputs[i]);
					return;
				}
			}
		}

		// Set before any async work so repeated taps during the write do nothing.
		saving = true;
		// A provider counts as new when nothing was loaded or the loaded one has no id.
		final boolean isNewProvider = provider == null || provider.getId() == null;
		
		// A fresh object is always built; for edits only the order and creation time are copied
		// from the loaded provider.
		Provider provider = new Provider();
		if (isNewProvider) {
			provider.setId(UUID.randomUUID().toString());
			provider.setCreatedAt(System.currentTimeMillis());
			// Stored now so onSaved can read the new id; the failure handlers reset it, so a retry
			// gets a new UUID.
			this.provider = provider;
		} else {
			provider.setOrder(this.provider.getOrder());
			provider.setCreatedAt(this.provider.getCreatedAt());
		}

		provider.setName(values[0]);
		String url = values[1];
		// Keep only the base URL, without the endpoint path
		if (url.endsWith("/chat/completions")) {
			// Strips the 17 characters of "/chat/completions", so "base/v1/chat/completions" is
			// saved as "base/v1".
			url = url.substring(0, url.length() - 17);
		}
		provider.setUrl(url);
		provider.setApiKey(values[2]);
		final List<String> models = modelAdapter.getItems();
		final String model = modelInput.getText().toString().trim();
		
		// Text left in the model field is saved too, as long as it is not already in the list, so
		// the add button is optional.
		if (!model.isEmpty() && !models.contains(model)) {
			models.add(model);
		}
		
		provider.setModels(models);
		provider.setUpdatedAt(System.currentTimeMillis());


		// The write runs on the IO scheduler; the result and any error are handled on the main
		// thread.
		io.reactivex.rxjava3.core.Single.fromCallable(() -> persist(isNewProvider, provider))
		.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
		.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
		.compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
		.subscribe(
			(Boolean ok) -> onSaved(isNewProvider, ok),
			error -> onSaveError(isNewProvider, error) );
	}

	private void onConfirmSave(View v, DialogBuilder.Result r) {
		save(false);
	}

	private void onDiscard(View v) {
		close();
	}

	/**
	 * Updates are keyed by the loaded provider's id, since the new object never had an id set on
	 * the edit path.
	 */
	private Boolean persist(boolean isNewProvider, Provider provider) {
		if (isNewProvider) {
			return store.add(provider);
		} else {
			return store.update(this.provider.getId(), provider);
		}
	}

	private void onSaved(boolean isNewProvider, Boolean ok) {
		// On success, the id is posted under the "result" key before closing. A failed insert
		// clears provider, while a failed update keeps the loaded one.
		if (ok) {
			Bundle result = new Bundle();
			result.putString("id", provider.getId());
			getParentFragmentManager().setFragmentResult("result", result);
			close();
		} else if (isNewProvider) {
			provider = null;
		}
		saving = false;
	}

	private void onSaveError(boolean isNewProvider, Throwable error) {
		Logger.error(error);
		if (isNewProvider) {
			provider = null;
		}
		saving = false;
	}
	
	public final void close() {
		// Without disabling the callback first, onBackPressed would land in handleOnBackPressed
		// again and call save instead of leaving.
		backCallback.setEnabled(false);
		requireActivity().onBackPressed();
	}
	
	/**
	 * Counts test requests; each callback compares its own number against this count to drop stale
	 * results.
	 */
	public int requestCount;
	
	public final void testConnection() {
		// The test needs name, URL and key, plus at least one model already in the list; text
		// still in the model field does not count.
		final EditText[] texts = {nameInput, urlInput, keyInput};
		final String[] values = new String[3];
		
		for (int i = 0; i < texts.length; i++) {
			final String v = texts[i].getText().toString().trim();
			if (v.isEmpty()) {
				DimensionUtil.markError(texts[i]);
				InputUtils.focus(texts[i]);
				return;
			}
			values[i] = v;
		}
		
		if (modelAdapter.getItemCount() == 0) {
			InputUtils.focus(modelInput);
			return;
		}
		
		final Provider testProvider = new Provider();
		testProvider.setId(UUID.randomUUID().toString());
		testProvider.setName(values[0]);
		testProvider.setUrl(values[1]);
		testProvider.setApiKey(values[2]);
		// The live models list is passed as is, and the first entry is used as the test model.
		testProvider.setModels(models);
		testProvider.setCreatedAt(System.currentTimeMillis());
		testProvider.setUpdatedAt(System.currentTimeMillis());
		
		final String model = models.isEmpty() ? null : models.get(0);
		
		InputUtils.toast(requireContext(), R.string.a0h);
		
		final List<ChatMessage> messages = new ArrayList<>();
		messages.add(ChatMessage.user("Say 'test'"));
		
		// Captures this request's number; starting another test before this one answers makes this
		// one's result silent.
		final int request = ++requestCount;
		store.request(messages, testProvider, model, new TestCallback() {
			// Ensures each callback acts on at most one result.
			private boolean done = false;
			
			@Override
			public void onResult(final TestResult result) {
				if (done) return;
				done = true;
				
				// Only the latest test shows its result
				if (request != requestCount) return;
				// Cancels the repository request once the newest result is in, then moves to the
				// UI thread to show it.
				store.cancelRequest();
				ThreadUtils.runOnUi(ProviderEditFragment.this, () -> showResultDialog(result));
			}
		});
	}

	public final void showResultDialog(TestResult result) {
		// Skips the dialog when the fragment is no longer usable, for example after the screen
		// closed while the test ran.
		if (FragmentHelper.isInvalid(ProviderEditFragment.this)) {
			return;
		}

		DialogBuilder dialog;
		if (result.isSuccess()) {
			dialog = DialogBuilder.create(requireContext()).setTitle(R.string.a03).setContent(PromptTextUtils.formatResult(requireContext(), result));
		} else {
			dialog = DialogBuilder.create(requireContext()).setTitle(R.string.a02).setContentText(R.string.a04);
		}
		// The OK button has a null listener, so it only dismisses the dialog.
		dialog.setNeutralButtonWithResult(android.R.string.ok, null).show();
	}
}
