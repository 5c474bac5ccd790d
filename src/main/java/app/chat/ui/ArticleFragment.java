/*
 * Shows one article, looked up by an id from the fragment arguments, either as rendered markdown
 * or as raw text. onCreateView builds the whole view tree in code: a swipe-back container around a
 * vertical layout that holds a toolbar and a scroll view with one selectable TextView.
 * onViewCreated reads the id, takes the repository and Markwon instance, and calls loadArticle,
 * which runs loadContent on the io scheduler and passes the pair to showContent on the main
 * thread. Both text forms are kept in fields, so setRenderedMode switches views without loading
 * again. The toolbar navigation button and a completed swipe both pop the back stack.
 */
package app.chat.ui;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Pair;

import lib.ui.kit.builder.ViewBuilder;
import support.ui.kit.layout.SwipeBackActivity;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.click.ClickCallback;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.ThemeColors;

import io.noties.markwon.Markwon;
import android.text.method.LinkMovementMethod;

import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.data.model.ItemRepository;
import app.browser.inject.FileRepositoryProvider;
import app.core.graphics.DrawableUtils;

import mark.vib.R;

public class ArticleFragment extends BaseFragment {

    /**
     * Generated once, when the class loads, and shared by every instance; setRenderedMode uses
     * these ids to find the two toolbar items it shows and hides.
     */
    public static final int OPTION_RAW = DimensionUtil.generateViewId();
    public static final int OPTION_RENDERED = DimensionUtil.generateViewId();

    public ItemRepository repository;
    public Markwon markdown;

    public TextView contentView;
    public ToolbarMenu actionBar;

    public String rawText;
    public CharSequence renderedText;


    /**
     * Returns a pair of nulls when the article is missing or its body is null or empty;
     * showContent checks only the first value to detect that case. With a quote, each quote line
     * gets a "> " prefix to form a markdown blockquote, followed by a blank line and the body.
     * Example: quote "a\nb", body " hi " gives "> a\n> b\n\nhi".
     */
    private Pair<String, Spanned> loadContent(String id) {
        String raw = null;
        Spanned rendered = null;
        app.data.model.Article article = repository.findById(id);

        if (article != null && article.getBody() != null && !article.getBody().isEmpty()) {
            if (article.getQuote() != null && !article.getQuote().isEmpty())
                raw = "> " + article.getQuote().trim().replace("\n", "\n> ") + "\n\n" + article.getBody().trim();
            else
                raw = article.getBody().trim();
            // Both forms come from the same raw string, so switching modes never changes the
            // content, only how it is shown.
            rendered = markdown.toMarkdown(raw);
        }

        return Pair.create(raw, rendered);
    }

    private void showContent(Pair<String, Spanned> content) {
        // On the not-found path rawText and renderedText are left as they were, and
        // setRenderedMode is not called.
        if (content.first == null) {
            contentView.setText(getString(R.string.str0125));
        } else {
            rawText = content.first;
            renderedText = content.second;
            // Content always opens in rendered mode, which hides the OPTION_RAW item and shows the
            // OPTION_RENDERED item.
            setRenderedMode(true);
        }
    }

    private void onPrimaryClick(View view) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Each item is visible only in the mode it names, and clicking it switches to the other mode:
     * this one is shown in raw mode and switches to rendered.
     */
    private void onRawClick(View view) {
        setRenderedMode(true);
    }

    private void onRenderedClick(View view) {
        setRenderedMode(false);
    }

    /**
     * Tapping the toolbar body scrolls the content back to the top; the navigation icon pops this
     * fragment off the back stack.
     */
    private void setupActionBar(final LinearLayout root, ToolbarMenu bar) {
        bar.setOnClickListener(new ClickCallback() {
            @Override
            public void onClicked(View view) {
                DimensionUtil.scrollToTop(root);
            }
        });

        bar.setTitle(getString(R.string.str01e6));
        bar.setNavigation(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw0022, R.string.str0320), requireContext().getString(R.string.str020d), v -> onPrimaryClick(v));
        bar.addItem(new ToolbarMenu.Item(
                OPTION_RAW, 0, null, getString(R.string.str01e3), false), v -> onRawClick(v));
        bar.addItem(new ToolbarMenu.Item(
                OPTION_RENDERED, 0, null, getString(R.string.str026d), false), v -> onRenderedClick(v));
    }

    private void styleContentView(TextView text) {
        EditTextStyler.setTextSize(text, AnimUtils.getBodyTextSize(requireContext()));
        EditTextStyler.applyTextColor(text);
        // Must run after setTextIsSelectable, which installs its own movement method; swapping the
        // two lines would leave the link movement method overwritten.
        text.setTextIsSelectable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        EditTextStyler.applyFont(text);
    }

    private void setupSwipeBack(LinearLayout root, SwipeBackActivity swipeLayout) {
        swipeLayout.attachContent(root);
        swipeLayout.setEdgeSize(-2);
        // The 200dp threshold is converted to pixels for the current display density.
        swipeLayout.setScrollThresHoldSize(DimensionUtil.dp(requireContext(), 200.0F));
        swipeLayout.setListener(new SwipeBackActivity.Listener() {
            @Override
            public boolean canSwipe(int direction) {
                // Swiping back is refused whenever FragmentHelper reports this fragment as top
                // level.
                return !FragmentHelper.isTopLevel(ArticleFragment.this);
            }

            @Override
            public void onSwipe(int direction, float value) {
                // Acts only once the swipe value reaches 1f and isStateSaved() is false; smaller values do
                // nothing.
                if (value >= 1f && !isStateSaved())
                    getParentFragmentManager().popBackStack();
            }

            @Override
            public void onEdgeTouch(int direction) {
            }
        });
    }

    /**
     * The "id" key must match the key that onViewCreated reads.
     */
    public static Bundle newArguments(String id) {
        Bundle args = new Bundle();
        args.putString("id", id);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the screen fills its parent and the
        // toolbar takes its own height.
        final LinearLayout root = new ViewBuilder<>(new LinearLayout(requireContext()),
                new LinearLayout.LayoutParams(-1, -1))
                .background(ThemeColors.resolve(requireContext(), R.attr.attr001c))
                .apply(t -> t.setOrientation(LinearLayout.VERTICAL))
                .build();

        root.addView(actionBar = new ViewBuilder<>(new ToolbarMenu(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .apply(t -> setupActionBar(root, t))
                .build());

        ScrollView scroll = new ViewBuilder<>(new ScrollView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply(v -> {
                    AccessibilityUtils.applyListStyle(v);
                    v.setFillViewport(true);
                })
                .build();

        // contentView is assigned inside this expression because showContent and setRenderedMode
        // later write into it.
        scroll.addView(contentView = new ViewBuilder<>(new TextView(requireContext()),
                new FrameLayout.LayoutParams(-1, -2))
                .paddingHorizontal(1, 16)
                .paddingVertical(1, 16)
                .apply(this::styleContentView)
                .build());
        root.addView(scroll);

        // The swipe container becomes the fragment's root view; setupSwipeBack attaches the
        // vertical layout as its content.
        return new ViewBuilder<>(new SwipeBackActivity(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply(s -> setupSwipeBack(root, s))
                .build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments and a missing id are treated alike: the not-found text is shown and
        // nothing is loaded, so repository and markdown stay null.
        String id = getArguments() == null ? null : getArguments().getString("id");

        if (id == null) {
            contentView.setText(getString(R.string.str0125));
            return;
        }

        // Both fields must be set before loadArticle, because loadContent reads them on the
        // background thread.
        repository = FileRepositoryProvider.getChats();
        markdown = FileRepositoryProvider.markdown();

        loadArticle(id);
    }

    /**
     * loadContent runs inside the callable given to Single.fromCallable, so the lookup and markdown
     * work happen only when the final subscribe(...) call subscribes. The subscription is tied to
     * getViewLifecycleOwner() through LifecycleTransformers. Results go to showContent and errors
     * to Logger::error.
     */
    public final void loadArticle(final String id) {
        io.reactivex.rxjava3.core.Single.fromCallable(() -> loadContent(id))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(c -> showContent(c), common.log.Logger::error);
    }

    /**
     * Only swaps the displayed text and the toolbar items; nothing is rendered again, since both
     * forms were prepared in loadContent.
     */
    public final void setRenderedMode(boolean rendered) {
        contentView.setText(rendered ? renderedText : rawText);
        actionBar.setItemVisible(OPTION_RAW, !rendered);
        actionBar.setItemVisible(OPTION_RENDERED, rendered);
    }
}
