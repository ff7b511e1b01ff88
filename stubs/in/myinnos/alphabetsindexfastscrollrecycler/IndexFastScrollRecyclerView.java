// Stand-in for the alphabet index recycler view: a RecyclerView with an index bar of its adapter's
// sections (a SectionIndexer) down the right edge; touching a letter scrolls to that section.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * The section letters are spaced evenly down the view's full height, in a bar 24 dp wide at the
 * right edge. A touch on the bar picks a section by its share of the height and scrolls to that
 * section's first row. For example, y 1300 of a 2600-pixel view with 26 sections gives section 13.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float barWidth;

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 24 * density;
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        barPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setIndexBarTransparentValue(float value) {
        barPaint.setAlpha((int) (value * 255));
    }

    public void setIndexBarColor(String color) {
        int alpha = barPaint.getAlpha();
        barPaint.setColor(Color.parseColor(color));
        barPaint.setAlpha(alpha);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        textPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    private Object[] sections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0) return;
        float left = getWidth() - barWidth;
        canvas.drawRect(left, 0, getWidth(), getHeight(), barPaint);
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), left + barWidth / 2, step * i + step / 2 + textPaint.getTextSize() / 2, textPaint);
        }
    }

    private boolean onIndexBar(MotionEvent event) {
        Object[] sections = sections();
        return sections != null && sections.length > 0 && event.getX() >= getWidth() - barWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onIndexBar(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onIndexBar(event)) {
            Object[] sections = sections();
            int section = (int) (event.getY() * sections.length / getHeight());
            section = Math.max(0, Math.min(sections.length - 1, section));
            scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(section));
            return true;
        }
        return super.onTouchEvent(event);
    }
}
