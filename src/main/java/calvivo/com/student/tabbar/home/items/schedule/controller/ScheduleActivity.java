/*
 * Weekly timetable screen that shows one Monday-to-Sunday week, loads that week's classes from the
 * server and switches weeks on a horizontal fling. Two copies of the schedule layout exist:
 * mSchedule1 is the live view, and mSchedule2 only slides in as a placeholder during the
 * week-change animation. onCreate sets the visible hour range and the current week, and the
 * table's after-init callback sends the first request. Each response is flattened into maps, the
 * hour range is widened to fit, and the classes are handed to the table. Taps are hit-tested by
 * the table and open a class detail screen or a dialog.
 */
package calvivo.com.student.tabbar.home.items.schedule.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleHeaderView;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableView;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableViewCallBack;
import code.common.model.Connection;

public class ScheduleActivity extends MyAppCompatActivity implements
        ScheduleComplexDialogCallBack,
        ScheduleTableViewCallBack {

    /**
     * Only the first after-init callback sends the initial request; later week loads are started
     * from the swipe animations.
     */
    private boolean mInitialized = false;

    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;
    private View mSchedule1;
    private View mSchedule2;
    private ScheduleHeaderView mScheduleHeaderView;
    private ScheduleHeaderView mScheduleHeaderViewBuffer;
    private ScheduleTableView mScheduleTableView;
    private ScrollView mScrollView;
    /**
     * Monday 00:00:00 of the shown week; mEndDate is the following Sunday at 23:59:59. addWeek
     * moves both together.
     */
    private Date mStartDate;
    private Date mEndDate;
    private GestureDetector mGesture;
    /**
     * Pixel thresholds for a week-change fling, converted from the dp constants below in onCreate.
     */
    private int mVerticalMinDistance;
    private int mHorizontalMaxDistance;
    private final int kVERTICAL_MIN_DISTANCE = 60;
    private final int kHORIZONTAL_MAX_DISTANCE = 60;
    /**
     * Base hour range taken from the school work times; resetTable widens from this base for every
     * response.
     */
    private String mScheduleStartTime;
    private String mScheduleEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("课程表");

        mSchedule1 = findViewById(R.id.schedule1);
        mSchedule2 = findViewById(R.id.schedule2);
        mScheduleHeaderView = (ScheduleHeaderView)mSchedule1.findViewById(R.id.scheduleHeaderView);
        mScheduleHeaderViewBuffer = (ScheduleHeaderView)mSchedule2.findViewById(R.id.scheduleHeaderView);
        mScheduleTableView = (ScheduleTableView)mSchedule1.findViewById(R.id.scheduleTableView);
        mScrollView = (ScrollView)mSchedule1.findViewById(R.id.scrollView);
        // The placeholder copy stays hidden until a swipe starts.
        mSchedule2.setVisibility(View.INVISIBLE);

        mScheduleTableView.setCallBack(this);

        mVerticalMinDistance = GlobalCode.dpToPx(this, kVERTICAL_MIN_DISTANCE);
        mHorizontalMaxDistance = GlobalCode.dpToPx(this, kHORIZONTAL_MAX_DISTANCE);

        mGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
                // xx is the vertical travel. A fling counts only if it drifts at most
                // mHorizontalMaxDistance vertically and moves more than mVerticalMinDistance
                // sideways. For example, with both limits at 120 px, dx = +200 and dy = 50 shows
                // the previous week, while dx = -200 shows the next week.
                float xx = Math.abs(e2.getY() - e1.getY());
                if (xx <= mHorizontalMaxDistance) {
                    float x = e2.getX() - e1.getX();
                    if (x > mVerticalMinDistance) {
                        moveToRight();
                    }
                    else if (x < -mVerticalMinDistance) {
                        moveToLeft();
                    }
                }
                // The result of the base listener is returned, so the fling is not marked as
                // consumed here.
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Raw screen coordinates are converted to table content coordinates by subtracting
                // the scroll view's screen position and adding its scroll offset. For example, a
                // tap at y 900 with the scroll view top at 300 and a scroll of 150 hits table y
                // 750. Taps above the scroll view, such as on the header, are ignored.
                int x = (int)e.getRawX();
                int y = (int)e.getRawY();
                final int[] xy = new int[2];
                mScrollView.getLocationOnScreen(xy);
                if (y > xy[1]) {
                    ClassData data = mScheduleTableView.touch(x - xy[0], y - xy[1] + mScrollView.getScrollY());
                    if (data != null) {
                        // Type 0 is a single class and opens its detail screen; type 1 holds
                        // several classes and opens a chooser dialog. Other values do nothing.
                        if (data.mComplexType == 0) {
                            gotoScheduleClass(data);
                        }
                        else if (data.mComplexType == 1) {
                            showScheduleComplexClass(data.mComplexData);
                        }
                    }
                }
                return super.onSingleTapUp(e);
            }
        });

        // These defaults remain only if schoolWorkTime has no entry with at least three fields.
        mScheduleTableView.startTime = "09:00:00";
        mScheduleTableView.endTime = "17:00:00";
        // Entries are separated by "|" and each is split on spaces, taking fields 1 and 2 as start
        // and end. For example "x 08:30:00 12:00:00|y 13:00:00 18:00:00" gives 08:30:00 to
        // 18:00:00. Entries with fewer than three fields are skipped.
        String times[] = GlobalCode.schoolWorkTime.split("\\|");
        if (times != null && times.length > 0) {
            boolean first = true;
            for (int i = 0; i < times.length; i++) {
                String time[] = times[i].split(" ");
                if (time.length < 3) {
                    continue;
                }
                String worktimeStart = time[1];
                String worktimeEnd = time[2];
                // The first usable entry sets both bounds. Later entries can only replace them
                // through the dateIsBefore checks, as in the example above.
                if (first) {
                    first = false;
                    mScheduleTableView.startTime = worktimeStart;
                    mScheduleTableView.endTime = worktimeEnd;
                    continue;
                }
                if (!GlobalCode.dateIsBefore(mScheduleTableView.startTime, worktimeStart, "HH:mm:ss")) {
                    mScheduleTableView.startTime = worktimeStart;
                }
                if (GlobalCode.dateIsBefore(mScheduleTableView.endTime, worktimeEnd, "HH:mm:ss")) {
                    mScheduleTableView.endTime = worktimeEnd;
                }
            }
        }
        // Saved so resetTable can restart from this range for every week.
        mScheduleStartTime = mScheduleTableView.startTime;
        mScheduleEndTime = mScheduleTableView.endTime;
        // The placeholder table gets the same range so its rows line up with the live table while
        // both slide.
        ScheduleTableView tableView = (ScheduleTableView)mSchedule2.findViewById(R.id.scheduleTableView);
        tableView.startTime = mScheduleTableView.startTime;
        tableView.endTime = mScheduleTableView.endTime;

        // The current week runs from this Monday to the following Sunday.
        mStartDate = getStartDayOfWeek(getToday());
        mEndDate = getEndDayOfWeek(mStartDate);
        setTableViewDate(mScheduleHeaderView, mScheduleTableView, mStartDate);

        mHttpRequest = new MyHttpRequest(this);

        mProgressDialog = GlobalCode.newProgressDialog(this);
        mProgressDialog.setMessage("加载中...");
        // The dialog stays up until the first response arrives, which is requested only from
        // onScheduleTableViewAfterInit.
        mProgressDialog.show();

    }

    @Override
    public void onScheduleTableViewAfterInit(ScheduleTableView scheduleTableView) {
        if (!mInitialized) {
            mInitialized = true;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String startDate = formatter.format(mStartDate);
            String endDate = formatter.format(mEndDate);
            // Dates go out as yyyy-MM-dd; httpRequest adds the time of day.
            httpRequest(GlobalCode.token, startDate, endDate);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any request still pending is cancelled and the dialog dismissed while the activity is
        // destroyed.
        mHttpRequest.requestCancel();
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch reaches the gesture detector before normal dispatch, so flings and taps are
        // seen even when the scroll view handles the event. False is returned whatever happens.
        mGesture.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by a child are passed on to the scroll view.
        mScrollView.onTouchEvent(event);
        return false;
    }

    @Override
    public void goBack() {
        // The existing tab screen is brought to the front, and this activity is finished from a
        // separate thread after a 300 ms sleep. It is finished even if the sleep is interrupted.
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    /**
     * Shows the next week. The live table's classes are cleared first so the old week is not drawn
     * under the new dates. Then the dates move forward seven days, the live view slides off to the
     * left over 180 ms, and the placeholder slides in from the right. The request is sent only
     * once the animation ends.
     */
    private void moveToLeft() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mSchedule2.setVisibility(View.VISIBLE);
        mScheduleTableView.mClassList.clear();
        mScheduleTableView.postInvalidate();
        addWeek(1);

        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        TranslateAnimation tran1 = new TranslateAnimation(0, -dm.widthPixels, 0, 0);
        tran1.setDuration(180);
        tran1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnd(true);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String startDate = formatter.format(mStartDate);
                String endDate = formatter.format(mEndDate);
                httpRequest(GlobalCode.token, startDate, endDate);
            }
        });
        mSchedule1.startAnimation(tran1);

        // The placeholder starts one screen width to the right and ends at its normal position.
        TranslateAnimation tan2 = new TranslateAnimation(dm.widthPixels, 0, 0, 0);
        tan2.setDuration(180);
        mSchedule2.startAnimation(tan2);
    }

    /**
     * Mirror of moveToLeft: the dates move back seven days, the live view slides to the right and
     * the placeholder comes in from the left edge.
     */
    private void moveToRight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mSchedule2.setVisibility(View.VISIBLE);
        mScheduleTableView.mClassList.clear();
        mScheduleTableView.postInvalidate();
        addWeek(-1);

        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        TranslateAnimation tran1 = new TranslateAnimation(0, dm.widthPixels, 0, 0);
        tran1.setDuration(180);
        tran1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnd(false);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String startDate = formatter.format(mStartDate);
                String endDate = formatter.format(mEndDate);
                httpRequest(GlobalCode.token, startDate, endDate);
            }
        });
        mSchedule1.startAnimation(tran1);

        TranslateAnimation tan2 = new TranslateAnimation(-dm.widthPixels, 0, 0, 0);
        tan2.setDuration(180);
        mSchedule2.startAnimation(tan2);
    }

    /**
     * Hides the placeholder, writes the new week's dates into the live header and table, and
     * scrolls back to the top. Both directions are handled the same way.
     */
    private void animationEnd(boolean left) {
        mSchedule2.setVisibility(View.INVISIBLE);
        setTableViewDate(mScheduleHeaderView, mScheduleTableView, mStartDate);
        mScrollView.scrollTo(0, 0);
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * "%20" is a URL-encoded space, so startTime becomes "yyyy-MM-dd 00:00:00" and endTime ends at
     * 23:59:59, covering the whole week. The parameters are appended to the schedule URL.
     */
    private void httpRequest(String token, String startDate, String endDate) {
        List<MyHttpParameters> params = new ArrayList<MyHttpParameters>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("studentId", GlobalCode.studentID));
        params.add(new MyHttpParameters("startTime", startDate+"%2000:00:00"));
        params.add(new MyHttpParameters("endTime", endDate+"%2023:59:59"));
        params.add(new MyHttpParameters("needBadge", "true"));
        mHttpRequest.requestString(Connection.kURL_LIST_SCHEDULE + MyHttpParameters.parameterstoString(params));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest myHttpRequest, String response) {
        //请求成功
        mProgressDialog.cancel();
        mProgressDialog.hide();
        // The dialog is closed before parsing, so a response that fails to parse still leaves the
        // screen usable.
        parser(response);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest myHttpRequest) {
        System.out.println("onStringFailWithError");
        //请求失败
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    /**
     * Locks the table's class list while the new week is built. A response is used only when
     * mJsonParser.error returns an object. The first element of "data" is the array of classes,
     * and each class is flattened into a map of string values with null for missing ones.
     * resetTable runs before addClassView so the hour range is set before the classes are placed.
     * On a JSONException the table keeps whatever it had, which after a swipe is an empty list.
     */
    private void parser(String string) {
        synchronized (mScheduleTableView.mClassList) {
            try {
                JSONObject jsondata = mJsonParser.error(string);
                if (jsondata != null) {
                    JSONArray data = jsondata.getJSONArray("data");

                    List<Map<String, String>> parentList = new ArrayList<Map<String, String>>();
                    JSONArray schedule = data.getJSONArray(0);
                    for (int i = 0; i < schedule.length(); i++) {
                        JSONObject object = schedule.getJSONObject(i);
                        Map<String, String> map = new HashMap<String, String>();
                        Iterator<String> iter = object.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = GlobalCode.jsonGetString(object, key, null);
                            map.put(key, value);
                        }
                        parentList.add(map);
                    }
                    resetTable(parentList);
                    mScheduleTableView.addClassView(parentList);
                    mScheduleTableView.postInvalidate();
                }
            }
            catch (JSONException e) {
                System.out.println("JSON:"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts from the work-time range each time and widens it by each class's classStartTime and
     * classEndTime. For example, a base of 09:00:00 to 17:00:00 with one class from 08:00:00 to
     * 10:00:00 gives 08:00:00 to 17:00:00. The table is rebuilt only when the range differs from
     * the current one, so a week without early or late classes shrinks back to the base.
     */
    private void resetTable(List<Map<String, String>> parentList) {

        String startTime, endTime;
        String globalStartTime = mScheduleStartTime;
        String globalEndTime = mScheduleEndTime;

        for (Map<String, String> item : parentList) {
            startTime = item.get("classStartTime");
            endTime = item.get("classEndTime");
            if (GlobalCode.dateIsBefore(startTime, globalStartTime, "HH:mm:ss")) {
                globalStartTime = startTime;
            }
            if (GlobalCode.dateIsBefore(globalEndTime, endTime, "HH:mm:ss")) {
                globalEndTime = endTime;
            }
        }

        if (!mScheduleTableView.startTime.equals(globalStartTime) || !mScheduleTableView.endTime.equals(globalEndTime)) {
            mScheduleTableView.startTime = globalStartTime;
            mScheduleTableView.endTime = globalEndTime;
            mScheduleTableView.resetTable();
            mScheduleTableView.postInvalidate();
        }
    }

    /**
     * Both lists get a leading blank entry for the time column, then one entry per day for seven
     * days from start. That makes eight entries: an MM-dd label in the header list, and in the
     * table list 1 for today and 0 for the other days. Today is matched by comparing yyyy-MM-dd
     * strings.
     */
    private void setTableViewDate(ScheduleHeaderView headerView, ScheduleTableView tabelView, Date start) {
        headerView.mDateList.clear();
        headerView.mDateList.add("");
        tabelView.mTodayList.clear();
        tabelView.mTodayList.add(new Integer(0));
        DateFormat formatter = new SimpleDateFormat("MM-dd");
        DateFormat formatterLong = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        for (int i = 0; i < 7; i++) {
            Date date = calendar.getTime();
            String dateLong = formatterLong.format(date);
            String todayLong = formatterLong.format(getToday());
            if (dateLong.equals(todayLong)) {
                tabelView.mTodayList.add(new Integer(1));
            }
            else {
                tabelView.mTodayList.add(new Integer(0));
            }
            dateLong = formatter.format(date);
            headerView.mDateList.add(dateLong);
            calendar.add(Calendar.DATE, 1);
        }
        headerView.postInvalidate();
        tabelView.postInvalidate();
    }

    /**
     * The current time is formatted and then parsed back, both in the default zone, which gives
     * now truncated to whole seconds. The result is null if parsing fails.
     */
    private Date getToday() {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault()); //设置时区
        String dateString = formatter.format(new Date());
        DateFormat tempFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = null;
        try {
            result = tempFormatter.parse(dateString);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    //获取一周的第一天
    private Date getStartDayOfWeek(Date date) {
        // Milliseconds are not reset here; they are already zero when the date comes from
        // getToday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Sunday is mapped to 8 so it ends the
        // week, and adding 2 - day lands on Monday. For example, Wednesday (4) moves back 2 days
        // and Sunday (8) moves back 6.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 1) {
            dayOfWeek = 8;
        }
        cal.add(Calendar.DATE, 2 - dayOfWeek);
        return cal.getTime();
    }

    //获取一周的最后一天
    private Date getEndDayOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Expects a Monday and returns the Sunday six days later.
        cal.add(Calendar.DATE, 6);
        return cal.getTime();
    }

    /**
     * num counts whole weeks: 1 is the next week and -1 is the previous one. Start and end shift
     * by the same number of days, so they stay a week apart.
     */
    private void addWeek(int num) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(mStartDate);
        calendar2.setTime(mEndDate);
        calendar1.add(Calendar.DATE, num * 7);
        calendar2.add(Calendar.DATE, num * 7);
        mStartDate = calendar1.getTime();
        mEndDate = calendar2.getTime();
    }

    private void gotoScheduleClass(ClassData data) {
        Intent intent = new Intent(this, ScheduleClassActivity.class);
        // The class's raw data is passed to the detail screen under the extra "TransferData".
        intent.putExtra("TransferData", data.mData);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * This activity acts as the dialog's callback, so picking an item opens the same detail screen
     * as a single-class tap.
     */
    private void showScheduleComplexClass(List list) {
        ScheduleComplexDialog dialog = new ScheduleComplexDialog(this, list, this);
        dialog.show();
    }

    @Override
    public void onScheduleComplexDialogItemClick(ScheduleComplexDialog dialog, ClassData data) {
        gotoScheduleClass(data);
    }

    @Override
    public void onScheduleComplexDialogClose(ScheduleComplexDialog dialog) {
    }

}
