/*
 * Builds its choices from a string-array resource and a matching array of drawable ids. setItems
 * makes one vertical cell per label, gives each cell an equal share of the row, then highlights
 * the starting index. A click goes through pick, which highlights the choice and tells the
 * listener, while setItems highlights without telling it. The setItem* values are read only when
 * setItems runs, so set them before calling it.
 */
package lib.ui.kit.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of choices, each a picture above its label, with one highlighted: the label of the chosen
 * one takes the highlight colour. Picking a choice highlights it and tells the listener.
 */
public class TintPickerView extends LinearLayout {

    /** Called with the index of the choice picked. */
    public interface OnHighlightChangedListener {
        void onHighlightChanged(int which);
    }

    private int textColor;
    private int highlightColor;
    private int drawableTint;
    private int drawableHeight = LayoutParams.WRAP_CONTENT;
    private int drawableWidth = LayoutParams.WRAP_CONTENT;
    private Drawable itemBackground;
    /**
     * A size in pixels. 0 or less leaves the label at TextView's default size.
     */
    private float textSize;
    /**
     * -1 means nothing is highlighted, and any index outside the cells also highlights none.
     */
    private int selected = -1;
    private OnHighlightChangedListener listener;

    public TintPickerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setItemTextColor(int color) {
        textColor = color;
    }

    public void setItemHighlightColor(int color) {
        highlightColor = color;
    }

    public void setItemDrawableTint(int color) {
        drawableTint = color;
    }

    public void setItemDrawableHeight(int height) {
        drawableHeight = height;
    }

    public void setItemDrawableWidth(int width) {
        drawableWidth = width;
    }

    public void setItemBackground(Drawable background) {
        itemBackground = background;
    }

    public void setItemTextSize(float size) {
        textSize = size;
    }

    public void setHighlightChangedListener(OnHighlightChangedListener listener) {
        this.listener = listener;
    }

    /** Makes one choice per label of the array, with the picture of the same index. */
    public void setItems(int labelsArrayRes, int[] iconRes, int selectedIndex) {
        removeAllViews();
        String[] labels = getResources().getStringArray(labelsArrayRes);
        for (int i = 0; i < labels.length; i++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each cell gets its own copy of the background from the constant state, so one cell's
            // pressed and selected states do not show on the others. A background without a
            // constant state is not used.
            if (itemBackground != null && itemBackground.getConstantState() != null) {
                cell.setBackground(itemBackground.getConstantState().newDrawable().mutate());
            }
            ImageView image = new ImageView(getContext());
            // A label beyond the end of iconRes gets an empty image view, which still takes the
            // picture size.
            if (i < iconRes.length) {
                image.setImageResource(iconRes[i]);
                image.setColorFilter(drawableTint);
            }
            cell.addView(image, new LayoutParams(drawableWidth, drawableHeight));
            TextView label = new TextView(getContext());
            label.setText(labels[i]);
            if (textSize > 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            cell.addView(label);
            // A copy of the loop index that the click lambda can capture.
            int which = i;
            cell.setOnClickListener(v -> pick(which));
            // Width 0 with weight 1 divides the row evenly among the cells.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
        }
        // Highlights without calling the listener, so filling in the items never counts as a pick.
        highlight(selectedIndex);
    }

    private void pick(int which) {
        highlight(which);
        if (listener != null) {
            listener.onHighlightChanged(which);
        }
    }

    private void highlight(int which) {
        selected = which;
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout cell = (LinearLayout) getChildAt(i);
            ((TextView) cell.getChildAt(1)).setTextColor(i == selected ? highlightColor : textColor);
            cell.setSelected(i == selected);
        }
    }
}
