/*
 * Draws the schedule's weekday header as one row of equal-width cells on a light blue background.
 * The first cell is blank and the next seven hold the Monday-to-Sunday labels. Optional date
 * labels from mDateList are drawn under the weekday text in grey. Blue separator lines divide the
 * cells, with a line along the top edge. Font size and row height are converted from sp and dp
 * once in the constructor.
 */
package calvivo.com.student.tabbar.home.items.schedule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

public class ScheduleHeaderView extends View {

    public int kCOLOR_WEEK_BACK = (int)0xFFC2DFEE;

    static final float kDATE_FONT_SIZE = (float)12.5;
    static final float kWEEK_FONT_SIZE = (float)13.5;

    static final float kWEEK_HEIGHT = 51;
    public int kCOLOR_LINE = 0xFF6BB0F3;

    /**
     * Index 0 is the empty corner cell above the row-label column, so weekday labels start at
     * index 1.
     */
    public List<String> mWeekList = new ArrayList<>();
    /**
     * Starts empty, so no sub-labels are drawn until entries are added. Index i pairs with the
     * weekday cell at index i.
     */
    public List<String> mDateList = new ArrayList<>();

    /**
     * Gates drawing in onDraw; it is set true in the constructor and never changed here.
     */
    private boolean mIsHeight;

    private int mWeekFontSize;
    private int mWeekHeight;

    public ScheduleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWeekList.add("");
        mWeekList.add("周一");
        mWeekList.add("周二");
        mWeekList.add("周三");
        mWeekList.add("周四");
        mWeekList.add("周五");
        mWeekList.add("周六");
        mWeekList.add("周日");
        mIsHeight = true;

        mWeekFontSize = GlobalCode.spToPx(context, kWEEK_FONT_SIZE);
        mWeekHeight = GlobalCode.dpToPx(context, kWEEK_HEIGHT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsHeight == true) {
            canvas.save();
            // Eight cells, one blank corner plus seven days, span the full canvas width at the top
            // (y = 0), which also triggers the top border line.
            this.addCell(canvas, 8, 0, canvas.getWidth(), mWeekHeight, kCOLOR_WEEK_BACK, mWeekFontSize, 0xFF333333, mWeekList, mDateList);
            canvas.restore();
        }
    }

    private void addCell (Canvas canvas, int cell, int y, int width, int height, int backgroundColor, float fontSize, int fontColor, List<String> textList, List<String> subTextList) {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        Paint textPaint = new Paint();
        textPaint.setColor(fontColor);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Integer division drops the remainder, so a 1001-pixel width gives 125-pixel cells, and
        // the last pixel on the right gets no background.
        int cellWidth = width / cell;
        for (int i = 0; i < cell; i++) {
            int x = cellWidth * i;
            Rect backRect = new Rect(x, y, x + cellWidth, y + height);
            canvas.drawRect(backRect, backgroundPaint);
            if (textList.size() > i) {
                // The colour is reset each pass because the sub-text branch below switches the
                // same paint to grey.
                textPaint.setColor(fontColor);
                String text = textList.get(i);
                Rect textRect = new Rect();
                textPaint.getTextBounds(text.toString(), 0, text.toString().length(), textRect);

                canvas.save();
                canvas.clipRect(backRect);
                // The centred baseline is raised by a third of the text height, which puts the
                // weekday label slightly above the vertical middle of the cell.
                canvas.drawText(text, x + cellWidth / 2, (y + height / 2 ) - textRect.height() / 3, textPaint);
                canvas.restore();
            }

            if (subTextList.size() > i) {
                textPaint.setColor(0xFFA1A1A1);
                String text = subTextList.get(i);
                Rect textRect = new Rect();
                textPaint.getTextBounds(text.toString(), 0, text.toString().length(), textRect);

                canvas.save();
                canvas.clipRect(backRect);
                // The sub-label baseline sits 1.5 times its own text height below the middle,
                // which places the date under the weekday.
                canvas.drawText(text, x + cellWidth / 2, (y + height / 2 + (int)(textRect.height() * 1.5)), textPaint);
                canvas.restore();
            }
        }

        Paint linePaint = new Paint();
        linePaint.setColor(kCOLOR_LINE);
        linePaint.setStrokeWidth(2);

        // Vertical lines skip i = 0, so there is no line at the left edge. The top line is drawn
        // at y + 1 so the 2-pixel stroke is not half cut off at the canvas top.
        for (int i = 0; i < cell; i++) {
            int x = cellWidth * i;
            if (i > 0) {
                canvas.drawLine(x, y, x, y + height, linePaint);
            }
            if (y == 0) {
                canvas.drawLine(x, y + 1, x + cellWidth, y + 1, linePaint);
            }
        }
    }
}
