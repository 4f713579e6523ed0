/*
 * Draws a weekly timetable grid as a custom Android view and places class blocks on it. resetTable
 * turns the public startTime and endTime into hour rows, sizes the cells from the view's own
 * height and width, and then notifies the callback. addClassView depends on those cell sizes, so
 * it is meant to run after that reset. It builds ClassData entries from raw maps, groups entries
 * whose date-time ranges overlap through processingComplex, and converts minutes into pixel
 * rectangles stored in mClassList. onDraw paints the header, the hour rows and each entry
 * according to its mComplexType, and touch hit-tests the same list; both lock on it.
 */
package calvivo.com.student.tabbar.home.items.schedule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import code.common.other.GlobalCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;

/**
 * Vertical coordinates: y = 0 is the top of a half-cell header, and the hour labelled
 * mTimeList.get(i) sits on y = mCellHeight / 2 + i * mCellHeight. A class starting m minutes after
 * the first hour begins at that header offset plus m * mCellHeight / 60.
 */
public class ScheduleTableView extends View {
    /**
     * Notified after every resetTable, which is when cell sizes are final and classes can be laid
     * out.
     */
    private ScheduleTableViewCallBack mCallBack;

    /**
     * Height the view had at the first reset. It is frozen afterwards, so a height enlarged by
     * setLayoutParams is not mistaken for available space on later resets.
     */
    private int mSelfHeight = 0;
    /**
     * Number of hour rows. The initial 14 is replaced by intervalHour(startTime, endTime) on each
     * reset.
     */
    private int cellRow = 14;

    /**
     * Width of one column in pixels, getWidth() / kMAX_COL, e.g. 1080 / 8 = 135. It stays zero
     * until resetTable has run.
     */
    private int mCellWidth;
    /**
     * Column 0 holds the hour labels and ruler, so classes use the other seven columns, addressed
     * by weekDay.
     */
    final static int kMAX_COL = 8;

    /**
     * Block fill colors chosen in addClassView from the class type, validWeek and the off-work
     * status.
     */
    private final static int kCOLOR1 = 0xff7053ed;
    private final static int kCOLOR2 = 0xff52af00;
    private final static int kCOLOR3 = 0xffff3a64;
    private final static int kCOLOR4 = 0xffff8a0c;
    private final static int kCOLOR5 = 0xffff3a64;
    /**
     * Base cell height in dp. It is converted to pixels and may be stretched in resetTable.
     */
    final static float kCELL_HEIGHT = 34;
    /**
     * Length in dp of the ruler tick drawn at each hour line. The hour label is centered in the
     * space to its left.
     */
    final static float kRULER_WIDTH_TOP = 8;
    /**
     * Length in dp of the shorter tick drawn at each half hour.
     */
    final static float kRULER_WIDTH_CENTER = 3;

    /**
     * Public, so a caller can change the grid and ruler line color before the next draw.
     */
    public int kCOLOR_LINE = 0xff6bb0f3;

    final static float kCELL_FONT_SIZE = 11.5f;
    final static float kCLASS_FONT_SIZE = 12;


    /**
     * Pixel height of one hour row. addClassView derives pixels per minute from it.
     */
    private int mCellHeight;
    private int mCellFontSize;
    private int mRulerWidthTop;
    private int mRulerWidthCenter;
    private int mClassFontSize;


    /**
     * Times in HH:mm:ss. Both must be set before resetTable runs, and only the hour of startTime
     * sets the grid origin.
     */
    public String startTime = "8:00:00";
    public String endTime = "9:00:00";


    /**
     * Hour labels, one per row, rebuilt on each reset, e.g. "8:00", "9:00".
     */
    public List<String> mTimeList = new ArrayList<>();
    /**
     * One flag per header column, with indexes matching the drawn columns including column 0. A
     * value of 1 highlights that column as today.
     */
    public List<Integer> mTodayList = new ArrayList<>();
    /**
     * Draw and hit-test list filled by addClassView. onDraw and touch both synchronize on it.
     */
    public List<ClassData> mClassList = new ArrayList<>();


    /**
     * Set true at the end of the first reset and never cleared here. It gates all drawing and
     * freezes mSelfHeight.
     */
    private boolean mIsHeight = false;

    /**
     * Converts the dp and sp constants to pixels once per instance. mCellHeight may later be
     * recomputed by resetTable.
     */
    public ScheduleTableView(Context context, AttributeSet attrs) {
        super(context, attrs);


        mCellFontSize = (int) GlobalCode.spToPx(context, kCELL_FONT_SIZE);
        mCellHeight = (int) GlobalCode.dpToPx(context, kCELL_HEIGHT);
        mRulerWidthTop = (int) GlobalCode.dpToPx(context, kRULER_WIDTH_TOP);
        mRulerWidthCenter = (int) GlobalCode.dpToPx(context, kRULER_WIDTH_CENTER);
        mClassFontSize = (int) GlobalCode.spToPx(context, kCLASS_FONT_SIZE);

        // Deferred with post so the reset runs on a later pass of the UI message queue, when
        // getWidth and getHeight are expected to hold laid-out values.
        post(new Runnable() {
            @Override
            public void run() {
                resetTable();

            }
        });

    }


    /**
     * Replaces any earlier callback. Passing null stops the notifications, because resetTable
     * checks for null.
     */
    public void setCallBack(ScheduleTableViewCallBack callBack) {
        mCallBack = callBack;
    }


    /**
     * Recomputes rows, labels and cell sizes and resizes the view when needed. It can run again
     * after startTime or endTime change. It does not rebuild mClassList, so blocks from an earlier
     * addClassView keep their old positions.
     */
    public void resetTable() {
        cellRow = intervalHour(startTime, endTime);
        int s = getStartHour(startTime);

        mTimeList.clear();
        // Labels use whole hours from the start hour, so a startTime of 8:30:00 still labels the
        // first row 8:00.
        for (int i = 0; i < cellRow; i++) {
            mTimeList.add((s + i) + ":00");
        }


        if (!mIsHeight) {
            mSelfHeight = getHeight();
        }

        // Reset to the unstretched size so that a value stretched by an earlier call does not feed
        // into the height check below.
        mCellHeight = (int) GlobalCode.dpToPx(getContext(), kCELL_HEIGHT);

        // Half a cell for the header plus one cell per hour: with 68 px cells and 10 rows this is
        // 68 * 10.5 = 714 px.
        int tableHeight = (int) (mCellHeight * (cellRow + 0.5));


        // A view shorter than the table grows to fit it and keeps the base cell height. When the
        // heights are equal, neither branch runs and nothing changes.
        if (mSelfHeight < tableHeight) {

            // The cast requires the parent to supply LinearLayout.LayoutParams; any other type
            // throws ClassCastException.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) getLayoutParams(); //取控件当前的布局参数
            linearParams.height = tableHeight;


            setLayoutParams(linearParams); //使设置好的布局参数应用到控件
        } else if (mSelfHeight > tableHeight) {
            // A taller view keeps its height and the cells stretch to fill it: 1000 px over 10.5
            // cells gives a cell height of 95 px.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) getLayoutParams(); //取控件当前的布局参数
            linearParams.height = mSelfHeight;
            setLayoutParams(linearParams); //使设置好的布局参数应用到控件

            mCellHeight = (int) (mSelfHeight / (cellRow + 0.5));
        }


        // Uses the width at this moment, so a view not yet laid out gets zero-width columns.
        mCellWidth = getWidth() / kMAX_COL;

        mIsHeight = true;

        // Fires on every reset, so the listener can rebuild the classes with the new sizes.
        if (mCallBack != null) {
            mCallBack.onScheduleTableViewAfterInit(this);
        }

    }


    /**
     * Draws nothing until the first reset. After that it paints the header, the rows and then the
     * class blocks, so the blocks cover the grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIsHeight) {
            // The header spans the full canvas width and half a cell in height.
            addSpace(canvas, kMAX_COL, 0, canvas.getWidth(), mCellHeight / 2, mCellFontSize);

            for (int i = 0; i < mTimeList.size(); i++) {

                int color;
                // Even rows are gray and odd rows white, giving alternating bands.
                if (i % 2 == 0) {
                    color = 0xfff2f2f2;
                } else {
                    color = 0xffffffff;
                }

                // Row i starts half a cell down, e.g. with 68 px cells row 2 starts at 34 + 136 =
                // 170.
                addCell(canvas, kMAX_COL, i * mCellHeight + mCellHeight / 2, canvas.getWidth(), mCellHeight, mCellFontSize, color, mTimeList.get(i));
            }

            //添加课程
            synchronized (mClassList) {
                for (int i = 0; i < mClassList.size(); i++) {

                    ClassData classData = mClassList.get(i);
                    // Type 0 is a standalone class, 1 the container of an overlapping group and 2
                    // one member inside such a container; any other value is skipped. Blocks are
                    // drawn in list order, so members added after their container paint on top of
                    // it.
                    if (classData.mComplexType == 0) {
                        addClass(canvas, mClassFontSize, classData);
                    } else if (classData.mComplexType == 1) {
                        addClassComplex(canvas, classData);
                    } else if (classData.mComplexType == 2) {
                        addClassComplexSub(canvas, mCellFontSize, classData);
                    }

                }
            }
        }


    }

    /**
     * Paints the half-height header row: a white cell per column, a rounded highlight with the
     * today label wherever mTodayList holds 1, and vertical separators.
     */
    private void addSpace(Canvas canvas, int numberCol, int top, int width, int height, float spaceFontSize) {
        Paint paint = new Paint();
        paint.setColor(0xffffffff);

        Paint paint1 = new Paint();
        paint1.setColor(kCOLOR_LINE);
        paint1.setStrokeWidth(2);

        Paint todayPaint = new Paint();
        todayPaint.setColor(0xff6bb0f3);

        Paint todayTextPaint = new Paint();
        todayTextPaint.setColor(0xffffffff);     //设置画笔颜色
        // The today label uses 80% of the cell font, truncated, e.g. a 34 px cell font gives 27
        // px.
        float todayFontSize = (int) (spaceFontSize * 0.8);
        todayTextPaint.setTextSize(todayFontSize);
        todayTextPaint.setTextAlign(Paint.Align.CENTER);
        todayTextPaint.setAntiAlias(true);

        // Integer division leaves the leftover pixels at the right edge unpainted, e.g. 1085 / 8 =
        // 135 leaves 5 px.
        int singleWidth = width / numberCol;

        for (int i = 0; i < numberCol; i++) {
            int left = singleWidth * i;
            int right = singleWidth * i + singleWidth;
            int bottom = top + height;

            Rect leftRect = new Rect(left, top, right, bottom);
            canvas.drawRect(leftRect, paint);


            // The size check means a shorter mTodayList leaves the later columns unmarked.
            if (mTodayList.size() > i && mTodayList.get(i) == 1) {
                // The highlight is inset 4 px inside the cell, with a 10 px corner radius.
                RectF rect = new RectF(left + 4, top + 4, right-4, bottom-4);
                canvas.drawRoundRect(rect, 10, 10, todayPaint);

                String todayText = "今天";

                Rect bound = new Rect();
                todayTextPaint.getTextBounds(todayText, 0, todayText.length(), bound);
                canvas.save();
                canvas.clipRect(leftRect);
                // Clipped to the cell so the label cannot spill into its neighbors. The baseline
                // centers the text bounds vertically, raised by 2 px.
                canvas.drawText(todayText, left + singleWidth / 2, (height + bound.height()) / 2 + top - 2, todayTextPaint);
                canvas.restore();

            }


        }


        // Separators are drawn after all the fills so no later cell covers them. Column 0's left
        // edge gets none.
        for (int i = 0; i < numberCol; i++) {
            int left = singleWidth * i;

            if (i > 0) {
                canvas.drawLine(left, top, left, top + height, paint1);
            }

        }




    }

    /**
     * Paints one hour row. Column 0 is white and carries the ruler ticks and the hour label, the
     * other columns take the row color, and the same separators as the header follow.
     */
    private void addCell(Canvas canvas, int numberCol, int top, int width, int height, float cellFontSize, int color, String cellString) {
        Paint paint = new Paint();
        paint.setColor(color);

        Paint paintWhite = new Paint();
        paintWhite.setColor(0xffffffff);

        Paint paint1 = new Paint();
        paint1.setColor(kCOLOR_LINE);
        paint1.setStrokeWidth(2);

        Paint paint2 = new Paint();
        paint2.setColor(0xff6bb0f3);
        paint2.setStrokeWidth(2);

        Paint paint3 = new Paint();
        paint3.setColor(0xff333333);     //设置画笔颜色
        paint3.setTextSize(cellFontSize);
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setAntiAlias(true);

        int singleWidth = width / numberCol;

        for (int i = 0; i < numberCol; i++) {
            int left = singleWidth * i;
            int right = singleWidth * i + singleWidth;
            int bottom = top + height;


            Rect leftRect = new Rect(left, top, right, bottom);
            if (i == 0) {
                canvas.drawRect(leftRect, paintWhite);

                // The long tick at the row's top edge marks the full hour.
                canvas.drawLine(right - mRulerWidthTop, top, right, top, paint1);
                // The short tick at mid-row marks the half hour.
                canvas.drawLine(right - mRulerWidthCenter, top + height * 0.5f, right, top + height * 0.5f, paint1);
            } else {
                canvas.drawRect(leftRect, paint);
            }


            if (i == 0) {
                Rect bound = new Rect();
                paint3.getTextBounds(cellString.toString(), 0, cellString.toString().length(), bound);
                canvas.save();
                // The baseline sits half the text height below the row top, so the label is
                // centered on the hour line rather than inside the row; this is why the table
                // starts with a half-cell header. Horizontally, the label is centered in the
                // column width minus the long tick.
                canvas.drawText(cellString, left + (singleWidth - mRulerWidthTop) / 2, (bound.height()) / 2 + top, paint3);
                canvas.restore();
            }

        }

        for (int i = 0; i < numberCol; i++) {
            int left = singleWidth * i;

            if (i > 0) {
                canvas.drawLine(left, top, left, top + height, paint1);
            }
        }

    }

    /**
     * Draws a standalone block in layers: an optional gray shadow, a border 2 px wider on each
     * side, and the fill. The start time and name are then drawn as wrapped text.
     */
    private void addClass(Canvas canvas, int classFontSize, ClassData classData) {



        int dx = 0;
        int dy = 0;
        // A selected block is drawn 5 px left and 8 px up, leaving the gray shadow at the
        // unshifted mTouchRect. mTouchRect itself is not moved, so touch still tests the unshifted
        // area.
        if (classData.mIsSelected) {
            dx = -5;
            dy = -8;

            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(0xff9e9e9e);
            canvas.save();
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
            // right-hand corners are rounded.
            float[] radill = {0,0,10,10,10,10,0,0};
            Path path = new Path();
            path.addRoundRect(new RectF(classData.mTouchRect), radill, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawRect(classData.mTouchRect, backgroundPaint);
            canvas.restore();

        }


        // Selection also swaps the black border for kCOLOR3.
        Paint backgroundPaint = new Paint();
        if (classData.mIsSelected) {
            backgroundPaint.setColor(kCOLOR3);
        } else {
            backgroundPaint.setColor(0xff000000);
        }
        canvas.save();
        float[] radill = {0,0,10,10,10,10,0,0};
        Path path = new Path();
        // The border rect is drawn first and the fill on top, which leaves a 2 px frame visible on
        // each side.
        Rect bk = new Rect(classData.mTouchRect.left - 2+dx, classData.mTouchRect.top - 2+dy, classData.mTouchRect.right + 2+dx, classData.mTouchRect.bottom + 2+dy);
        path.addRoundRect(new RectF(bk), radill, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawRect(bk, backgroundPaint);
        canvas.restore();




        Paint paint = new Paint();
        paint.setColor(classData.mBackgroundColor);
        canvas.save();
        float[] radii = {0,0,10,10,10,10,0,0};
        Path path1 = new Path();
        Rect bk1 = new Rect(classData.mTouchRect.left+dx, classData.mTouchRect.top+dy, classData.mTouchRect.right+dx, classData.mTouchRect.bottom+dy);
        path1.addRoundRect(new RectF(bk1), radii, Path.Direction.CW);
        canvas.clipPath(path1);
        canvas.drawRect(bk1, paint);
        canvas.restore();





        // Blocks shorter than one hour scale the font down: a 30-minute block in 68 px cells is 34
        // px tall, giving rate 0.5, so a 36 px font becomes 18 px. Taller blocks keep the full
        // size.
        double rate = (classData.mTouchRect.height() * 1.0) / (mCellHeight * 1.0);

        if (rate < 1) {
            classFontSize = (int) (classFontSize * rate);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(classFontSize);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);           //抗锯齿


        // Two lines, start time then name. The layout wraps the name further if it is wider than
        // the block.
        String stringToDraw = classData.mTimeText + "\n" + classData.mFontText;

        canvas.save();
        // Clipping to the shifted block hides any text that overflows it.
        RectF cliprect = new RectF(classData.mTouchRect.left+dx, classData.mTouchRect.top+dy, classData.mTouchRect.right+dx, classData.mTouchRect.bottom+dy);
        canvas.clipRect(cliprect);

        if (stringToDraw.length() > 0) {
            int width = classData.mTouchRect.width();

            if (width < 0) {
                width = -width;
            }


            // Wraps at the block width, made non-negative above. Drawing relative to the
            // translated origin puts the text at the top edge of the shifted block.
            StaticLayout sl = new StaticLayout(stringToDraw, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true); // 居左
            canvas.translate(cliprect.left+cliprect.width()/2, cliprect.top);
            sl.draw(canvas);

        }

        canvas.restore();

    }

    /**
     * Draws the gray container of an overlapping group: a black border 2 px beyond the rect with
     * the fill on top. It draws no text and has no selection state.
     */
    private void addClassComplex(Canvas canvas, ClassData classData) {

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff000000);
        canvas.save();
        float[] radill = {0,0,10,10,10,10,0,0};
        Path path = new Path();
        Rect bk = new Rect(classData.mTouchRect.left - 2, classData.mTouchRect.top - 2, classData.mTouchRect.right + 2, classData.mTouchRect.bottom + 2);
        path.addRoundRect(new RectF(bk), radill, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawRect(bk, backgroundPaint);
        canvas.restore();


        Paint paint = new Paint();
        paint.setColor(classData.mBackgroundColor);
        canvas.save();
        float[] radii = {0,0,10,10,10,10,0,0};
        Path path1 = new Path();
        path1.addRoundRect(new RectF(classData.mTouchRect), radii, Path.Direction.CW);
        canvas.clipPath(path1);
        canvas.drawRect(classData.mTouchRect, paint);
        canvas.restore();

    }

    /**
     * Draws one member of an overlapping group like addClass, but without the shift or shadow and
     * with only a single character of text.
     */
    private void addClassComplexSub(Canvas canvas, int classFontSize, ClassData classData) {

        Paint backgroundPaint = new Paint();
        if (classData.mIsSelected) {
            backgroundPaint.setColor(kCOLOR3);
        } else {
            backgroundPaint.setColor(0xff000000);
        }
        canvas.save();
        float[] radill = {0,0,10,10,10,10,0,0};
        Path path = new Path();
        Rect bk = new Rect(classData.mTouchRect.left - 2, classData.mTouchRect.top - 2, classData.mTouchRect.right + 2, classData.mTouchRect.bottom + 2);
        path.addRoundRect(new RectF(bk), radill, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawRect(bk, backgroundPaint);
        canvas.restore();

        Paint paint = new Paint();
        paint.setColor(classData.mBackgroundColor);
        canvas.save();
        float[] radii = {0,0,10,10,10,10,0,0};
        Path path1 = new Path();
        path1.addRoundRect(new RectF(classData.mTouchRect), radii, Path.Direction.CW);
        canvas.clipPath(path1);
        canvas.drawRect(classData.mTouchRect, paint);
        canvas.restore();




        double rate = (classData.mTouchRect.height() * 1.0) / (mCellHeight * 1.0);

        if (rate < 1) {
            classFontSize = (int) (classFontSize * rate);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(classFontSize);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);           //抗锯齿

        // Only the first character of fontText is shown in a narrow member. An empty or missing
        // fontText draws no text.
        String stringToDraw = (classData.mFontText == null || classData.mFontText.isEmpty()) ? "" : classData.mFontText.substring(0, 1);



        canvas.save();
        canvas.clipRect(classData.mTouchRect);
        if (stringToDraw.length() > 0) {
            int width = classData.mTouchRect.width();

            if (width < 0) {
                width = -width;
            }


            StaticLayout sl = new StaticLayout(stringToDraw, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true); // 居左
            // The origin drops half the layout's own height below the block top, which moves the
            // character down from the edge.
            canvas.translate(classData.mTouchRect.left + classData.mTouchRect.width() / 2, classData.mTouchRect.top + sl.getHeight() /2);
            sl.draw(canvas);
        }

        canvas.restore();

    }


    /**
     * Rebuilds mClassList from raw maps. Each map must carry startTime and endTime in yyyy-MM-dd
     * HH:mm:ss plus the fields ClassData reads. It must run after resetTable, because it uses
     * mCellHeight and mCellWidth.
     */
    public void addClassView(List list) {

        // Clearing first means each call replaces the previous layout instead of adding to it.
        mClassList.clear();

        List<Map> list1 = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);

            // Entries whose start and end GlobalCode.dateIsBefore rejects are dropped before any
            // layout.
            if (GlobalCode.dateIsBefore((String) map.get("startTime"), (String) map.get("endTime"), "yyyy-MM-dd HH:mm:ss")) {
                list1.add(map);
            }
        }

        List<Map> mScheduleList = new ArrayList<>();

        for(int i = 0; i < list1.size(); i++) {
            Map map = list1.get(i);

            ClassData classData = new ClassData(map);

            // The label time is trimmed to hours and minutes, e.g. 09:30:00 becomes 09:30.
            String timeText = GlobalCode.formatDate(classData.mData.classStartTime, "HH:mm:ss", "HH:mm");
            String fontText;
            // classType 0 labels the block with className; any other type uses subjectName.
            if (classData.mData.classType == 0) {
                fontText = classData.mData.className;
            }else {
                fontText = classData.mData.subjectName;
            }

            int statusTo = 0;
            if (classData.mData.studentOffworkStatus!=null && classData.mData.studentOffworkStatus.equals("1")){
                statusTo = 1;
            }

            // Color precedence: an off-work status of "1" gives kCOLOR5 regardless of the rest.
            // Otherwise a validWeek other than -1 gives kCOLOR4. Otherwise classType 1 gives
            // kCOLOR1 and every other type gives kCOLOR2.
            int backgroundColor;
            if (statusTo == 0){
                if (classData.mData.validWeek ==-1) {
                    if (classData.mData.classType == 1) {

                        backgroundColor = kCOLOR1;
                    }else {
                        backgroundColor = kCOLOR2;
                    }

                }else {
                    backgroundColor = kCOLOR4;
                }
            }else {
                backgroundColor = kCOLOR5;
            }

            Map textMap = new HashMap();
            textMap.put("timeText", timeText);
            textMap.put("fontText", fontText);
            textMap.put("backgroundColor", backgroundColor);

            // Each entry pairs the ClassData with its display values, so processingComplex can
            // group entries while the texts and color travel with them.
            Map m = new HashMap();
            m.put("classData", classData);
            m.put("display", textMap);

            mScheduleList.add(m);

        }






        int s = getStartHour(startTime);

        // Pixels per minute, e.g. 68 px cells give 68 / 60 ≈ 1.13.
        float mDPI = mCellHeight / 60.f;

        // Each returned group has isOverlap and list. Overlapping groups also carry classStartTime
        // and classEndTime spanning all their members.
        List<Map> mProcessingList = processingComplex(mScheduleList);
        for (int i = 0; i < mProcessingList.size(); i++) {
            Map map = mProcessingList.get(i);

            boolean isOverLap = (boolean) map.get("isOverlap");
            List<Map> mArrayList = (List) map.get("list");
            if (!isOverLap) {
                Map s_m = mArrayList.get(0);
                ClassData classData = (ClassData) s_m.get("classData");
                Map display = (Map) s_m.get("display");

                // With start hour 8 and 68 px cells, a 9:30:00 to 10:15:00 class gets top 90 *
                // 1.13 = 102 and height 45 * 1.13 = 51, each truncated. Adding the 34 px header
                // places it at y 136 to 187.
                int top = (int) (intervalMinute(s+":00:00", classData.mData.classStartTime) * mDPI);
                int height = (int) (intervalMinute(classData.mData.classStartTime, classData.mData.classEndTime) * mDPI);

                int weekIndex = classData.mData.weekDay;


                String timeText = (String) display.get("timeText");
                String fontText = (String) display.get("fontText");
                int backgroundColor = (int) display.get("backgroundColor");



                // weekDay is used directly as the column index, and the block is inset 6 px on
                // each side, e.g. weekDay 3 with 135 px columns spans x 411 to 534.
                int left = weekIndex * mCellWidth + 6;
                int top_offset = top+mCellHeight/2;
                classData.mTouchRect = new Rect(left, top_offset, left + mCellWidth-12, top_offset + height);
                classData.mTimeText = timeText;
                classData.mFontText = fontText;
                classData.mBackgroundColor = backgroundColor;
                mClassList.add(classData);
            }else {

                // The group span in HH:mm:ss, from the earliest start to the latest end among the
                // members.
                String classStartTime = (String) map.get("classStartTime");
                String classEndTime = (String) map.get("classEndTime");

                int top = (int) (intervalMinute(s+":00:00", classStartTime) * mDPI);
                int height = (int) (intervalMinute(classStartTime, classEndTime) * mDPI);

                Map m0 = mArrayList.get(0);
                ClassData c0 = (ClassData) m0.get("classData");
                // Every member takes the first member's weekDay column.
                int weekIndex = c0.mData.weekDay;


                int left = weekIndex * mCellWidth + 4;
                int top_offset = top + mCellHeight / 2;
                // The container is a new ClassData, inset 4 px on each side and added to
                // mClassList before its members. touch returns it for a tap anywhere in the group,
                // and mComplexData holds the grouped maps.
                ClassData classData = new ClassData();
                classData.mTouchRect = new Rect(left, top_offset, left + mCellWidth - 8, top_offset + height);
                classData.mBackgroundColor = 0xffe2e2e2;
                classData.mComplexType = 1;
                classData.mComplexData = mArrayList;
                mClassList.add(classData);


                // Members are scaled into the container as if the span were 30 minutes longer,
                // with 15 minutes of padding (offsetH) above and the rest below. A 60-minute span
                // 60 px tall gives rate 0.67, so a member covering the whole span sits from 10 px
                // to 50 px inside it.
                float rate = (height * 1.0f) / (intervalMinute(classStartTime, classEndTime) + 30);

                int offsetH = 15;

                // Members share the column width minus 16 px, side by side: a 135 px column with
                // three members gives 39 px each, at offsets 9, 48 and 87.
                int singleW = (mCellWidth - 16) / mArrayList.size();
                for (int j = 0; j < mArrayList.size(); j++) {

                    Map jj = mArrayList.get(j);
                    ClassData classData0 = (ClassData) jj.get("classData");
                    Map display0 = (Map) jj.get("display");


                    String timeText0 = (String) display0.get("timeText");
                    String fontText0 = (String) display0.get("fontText");
                    int backgroundColor0 = (int) display0.get("backgroundColor");


                    String s_Time1 = classData0.mData.classStartTime;
                    String e_Time1 = classData0.mData.classEndTime;

                    int t = 9;

                    int top0 = (int) (intervalMinute(classStartTime, s_Time1) * rate);
                    int height0 = (int) (intervalMinute(s_Time1, e_Time1) * rate);


                    int left0 = weekIndex * mCellWidth + (singleW * j) + t;
                    // The vertical position is the container top plus the member's scaled offset
                    // from the span start, the scaled padding and the header half cell.
                    top_offset = (int) ((top + top0 + offsetH * rate + mCellHeight / 2));
                    classData0.mTouchRect = new Rect(left0, top_offset, left0 + singleW, top_offset + height0);
                    classData0.mTimeText = timeText0;
                    classData0.mFontText = fontText0;
                    classData0.mBackgroundColor = backgroundColor0;
                    classData0.mComplexType = 2;
                    mClassList.add(classData0);

                }

            }

        }

    }

    /**
     * Groups the scheduled entries by overlapping yyyy-MM-dd HH:mm:ss ranges. An entry either
     * reuses the group that already holds its id, joins the first existing group containing a
     * member it overlaps, or starts a new group together with later entries that overlap it. A
     * second pass gives each overlapping group its time span.
     */
    private List processingComplex(List list) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        List<Map> returnList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Map map1 = (Map) list.get(i);
            ClassData classData = (ClassData) map1.get("classData");


            // Starts as the entry alone. It is replaced by a copy of the entry's group when an
            // earlier entry already pulled this one into a group.
            List<Map> sList = new ArrayList<>();
            sList.add(map1);

            Date parse0 = null;
            Date parse1 = null;
            try {
                parse0 = sdf.parse(classData.mData.startTime);
                parse1 = sdf.parse(classData.mData.endTime);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            boolean isAdd = false;


            Map rMap = findOverlap(returnList, classData.mData.id);
            if (rMap != null) {
                sList.clear();
                List<Map> ll = (List) rMap.get("list");
                for (Object o : ll) {
                    sList.add((Map) o);
                }
            }

            // An entry not yet grouped is appended to the first existing group holding any member
            // it overlaps. The group's own list is changed in place, so that group's isOverlap
            // becomes true.
            if (rMap ==null) {
                for (int j = 0; j < returnList.size(); j++) {
                    Map map = returnList.get(j);

                    HashMap hashMap = (HashMap) map;


                    List<Map> arrayList = (ArrayList) hashMap.get("list");
                    for (int k = 0; k < arrayList.size(); k++) {
                        Map p = arrayList.get(k);
                        ClassData c = (ClassData) p.get("classData");

                        Date date0 = null;
                        Date date1 = null;
                        try {
                            date0 = sdf.parse(c.mData.startTime);
                            date1 = sdf.parse(c.mData.endTime);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }

                        // Strict overlap: 8:00–9:00 and 8:30–9:30 overlap, but 8:00–9:00 and
                        // 9:00–10:00 only touch and stay apart.
                        if (!parse1.before(date0) && !parse0.after(date1) && !parse0.equals(date1) && !parse1.equals(date0)) { // 如果两个时间包含，或者两个时间重叠，则划为同一组
                                arrayList.add((Map) list.get(i));
                                hashMap.put("isOverlap", arrayList.size() > 1);

                                isAdd = true;
                                break;
                            }
                    }

                    if (isAdd) {
                        break;
                    }

                }
            }

            // Reached both for a new entry and for one already in a group. It collects later
            // entries whose ids are not yet in sList and that overlap this entry itself, not the
            // other members.
            if (!isAdd) {

                for (int j = i + 1; j < list.size(); j++) {
                    Map map2 = (Map) list.get(j);
                    ClassData data2 = (ClassData) map2.get("classData");

                    boolean exist = false;
                    for (int k = 0; k < sList.size(); k++) {

                        Map m = (Map) sList.get(k);
                        ClassData c = (ClassData) m.get("classData");

                        if (c.mData.id == data2.mData.id) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {

                        Date date0 = null;
                        Date date1 = null;
                        try {
                            date0 = sdf.parse(data2.mData.startTime);
                            date1 = sdf.parse(data2.mData.endTime);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }


                        if (!parse1.before(date0) && !parse0.after(date1) && !parse0.equals(date1) && !parse1.equals(date0)) {
                            sList.add(map2);
                        }
                    }


                }

                //把数据重新放进去
                boolean isOverlap = false;
                if (sList.size() > 1) {
                    isOverlap = true;
                }

                // A new entry stores its collected list as a new group. For an entry already
                // grouped, only the existing group's isOverlap flag is refreshed, from the size of
                // the copied list.
                if (rMap ==null){
                    Map map = new HashMap();
                    map.put("isOverlap", isOverlap);
                    map.put("list", sList);
                    returnList.add(map);
                }else {
                    rMap.put("isOverlap", isOverlap);
                }

            }

        }


        List<Map> newReturnList = new ArrayList<>();

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        //把包含的数据改为上课时间
        for (int i = 0; i < returnList.size(); i++) {

            Map map = (Map) returnList.get(i);

            HashMap hashMap = (HashMap) map;
            boolean isOverLap = (boolean) hashMap.get("isOverlap");

            List<Map> arrayList = (List) hashMap.get("list");

            // Single-entry groups pass through unchanged. They carry no classStartTime or
            // classEndTime, so addClassView places them from the member's own times.
            if (!isOverLap) {

                newReturnList.add(map);

            }else {

                // Starts from the first member's range and widens it to the earliest start and
                // latest end of all members.
                Map map2 = arrayList.get(0);
                ClassData classData = (ClassData) map2.get("classData");

                Date parse0 = null;
                Date parse1 = null;
                try {
                    parse0 = sdf.parse(classData.mData.startTime);
                    parse1 = sdf.parse(classData.mData.endTime);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }

                for (int j = 1; j < arrayList.size(); j++) {
                    Map map3 = (Map) arrayList.get(j);

                    ClassData c = (ClassData) map3.get("classData");
                    Date date0 = null;
                    Date date1 = null;
                    try {
                        date0 = sdf.parse(c.mData.startTime);
                        date1 = sdf.parse(c.mData.endTime);
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }

                    if (date0.before(parse0)) {
                        parse0 = date0;
                    }

                    if (date1.after(parse1)) {
                        parse1 = date1;
                    }
                }



                // startTime and endTime keep the first member's own values. addClassView reads
                // only the span keys set below.
                map.put("startTime", classData.mData.startTime);
                map.put("endTime", classData.mData.endTime);

                // Only the time of day is kept, e.g. members 09:00–10:00 and 09:30–11:00 give
                // 09:00:00 to 11:00:00.
                map.put("classStartTime", sdf1.format(parse0));
                map.put("classEndTime", sdf1.format(parse1));

                newReturnList.add(map);
            }
        }

        return newReturnList;
    }


    /**
     * Linear search that returns the first group whose list contains an entry with this id, or
     * null when none does.
     */
    private Map findOverlap(List list, int id) {
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);

            List<Map> arrayList = (List) map.get("list");
            for (int j = 0; j < arrayList.size(); j++) {
                Map map2 = (Map) arrayList.get(j);
                ClassData c = (ClassData) map2.get("classData");
                if (c.mData.id == id) {
                    return map;
                }
            }
        }

        return null;
    }


    /**
     * Number of hours between two HH:mm:ss times, rounded up so a partial last hour still gets a
     * row: 8:00:00 to 17:30:00 is 9.5 hours and gives 10. Input that cannot be parsed returns 0,
     * which leaves the grid with no hour rows.
     */
    private int intervalHour(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

        long nd = 1000 * 60 * 60;// 一小时的毫秒数

        Date parse2=null;
        Date parse3=null;

        try {
            parse2 = format.parse(startDate);
            parse3 = format.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }


        long diff = parse3.getTime() - parse2.getTime();// 获得两个时间的毫秒时间差异

        double r = (1.0 * diff) / nd;

        return (int) Math.ceil(r);

    }

    /**
     * Whole minutes from start to end, truncated toward zero and negative when end is earlier:
     * 9:00:00 to 9:45:30 gives 45. Input that cannot be parsed gives 0.
     */
    private int intervalMinute(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

        long nd = 1000 * 60;// 一分钟的毫秒数


        int result = 0;

        try {
            Date parse2 = format.parse(startDate);
            Date parse3 = format.parse(endDate);

            long diff = parse3.getTime() - parse2.getTime();// 获得两个时间的毫秒时间差异

            long r = (diff) / nd;

            return result = (int) r;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;

    }
    /**
     * Hour of day of an HH:mm:ss string, ignoring the minutes; input that cannot be parsed gives
     * 0. Parsing and Calendar both use the default time zone, so the hour read back matches the
     * text.
     */
    private int getStartHour(String startDate) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

        int sh = 0;
        try {
            Date startTime = format.parse(startDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);

            sh = calendar.get(Calendar.HOUR_OF_DAY);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return sh;

    }



    /**
     * Checks blocks in list order and returns the first of type 0 or 1 whose mTouchRect contains
     * the point, or null. Group members (type 2) are never matched, so a tap inside a group
     * resolves to its container. Coordinates are in this view's pixel space.
     */
    public ClassData touch(int x, int y) {

        if (mClassList == null){
            return null;
        }

        synchronized (mClassList) {

            for (int i = 0; i < mClassList.size(); i++) {

                ClassData classData = mClassList.get(i);

                if (classData.mComplexType == 0) {

                    Rect rect = classData.mTouchRect;
                    if (rect.contains(x, y)) {
                        return classData;
                    }
                }else if (classData.mComplexType == 1){
                    Rect rect = classData.mTouchRect;
                    if (rect.contains(x, y)) {
                        return classData;
                    }
                }
            }
        }

        return null;
    }

}
