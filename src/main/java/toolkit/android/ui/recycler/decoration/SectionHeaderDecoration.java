package toolkit.android.ui.recycler.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntFunction;

import app.browser.core.list.SelectionItem;

/**
 * Draws each section's label above the first row of the section, leaving room for it. The
 * sections come from a function of the adapter position (a SelectionCache's sectionAt).
 */
public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

    private final IntFunction<? extends SelectionItem> sections;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int height;
    private final int padding;

    public SectionHeaderDecoration(Context context, IntFunction<? extends SelectionItem> sections) {
        this.sections = sections;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
            context.getResources().getDisplayMetrics()));
        paint.setColor(0xFF757575);
        float density = context.getResources().getDisplayMetrics().density;
        height = Math.round(32 * density);
        padding = Math.round(16 * density);
    }

    public void setHeaderColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        SelectionItem section = sections.apply(parent.getChildAdapterPosition(view));
        outRect.set(0, section != null && section.hasHeader() ? height : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            SelectionItem section = sections.apply(parent.getChildAdapterPosition(child));
            if (section == null || !section.hasHeader()) {
                continue;
            }
            float baseline = child.getTop() + child.getTranslationY() - height / 2f
                - (metrics.ascent + metrics.descent) / 2f;
            String label = section.getLabel();
            float x = rtl ? parent.getWidth() - padding - paint.measureText(label) : padding;
            canvas.drawText(label, x, baseline, paint);
        }
    }
}
