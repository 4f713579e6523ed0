/*
 * Shows one week of the student's timetable so the student can pick future classes to ask leave
 * for, and forwards the picks to AskForLeaveAddActivity. onCreate sets up the views and shows a
 * loading dialog; the first schedule request is sent only once the table view reports through
 * onScheduleTableViewAfterInit that it is ready. A horizontal fling shifts the displayed week by
 * seven days, slides a second schedule panel across during the change, then requests that week.
 * Each response is filtered in parser, drawn into mScheduleTableView, and re-marked against
 * mSelectArr, which holds the picks across all weeks.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller.add;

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
import android.widget.TextView;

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
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleComplexDialog;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleComplexDialogCallBack;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.model.TransferData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleHeaderView;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableView;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableViewCallBack;
import code.common.model.Connection;

public class AskForLeaveScheduleActivity extends MyAppCompatActivity implements ScheduleComplexDialogCallBack, ScheduleTableViewCallBack {
    /**
     * Main panel holding the header, scroll view and table that show real data; the touch and
     * selection code reads only from this panel.
     */
    private View mSchedule1;
    private ScrollView mScrollView;
    private ScheduleHeaderView mScheduleHeaderView;
    private ScheduleTableView mScheduleTableView;

    /**
     * Second panel, kept invisible except while a week change slides it in beside the main panel.
     */
    private View mSchedule2;
    private ScheduleHeaderView mScheduleHeaderViewBuffer;

    /**
     * Receives every touch through dispatchTouchEvent, to detect week-changing flings and taps on
     * class cells.
     */
    private GestureDetector mGesture;
    private int mVerticalMinDistance;
    /**
     * Given in dp and converted to pixels in initSchedule; the converted value is the smallest
     * horizontal travel that counts as a week-changing fling.
     */
    private final int kVERTICAL_MIN_DISTANCE = 60;
    private int mHorizontalMaxDistance;
    /**
     * Also in dp; once converted it is the most vertical drift a fling may have and still change
     * the week, so mostly vertical scrolls are not taken as swipes.
     */
    private final int kHORIZONTAL_MAX_DISTANCE = 60;

    private ProgressDialog mProgressDialog;
    /**
     * Monday 00:00:00 and Sunday 23:59:59 of the displayed week; addWeek always moves both by the
     * same number of days.
     */
    private Date mStartDate, mEndDate;
    private MyHttpRequest mHttpRequest;
    /**
     * Time axis taken from school hours in initSchedule; resetTable widens from these values each
     * time, not from the previous week's axis.
     */
    private String mScheduleStartTime, mScheduleEndTime;

    private TextView mTextView_SelectCount;
    /**
     * TransferData of every selected class, kept across weeks; the count label, the Intent extra
     * and the re-marking in parser all read this list.
     */
    private ArrayList mSelectArr;
    //看一下初始化有没有完成
    private boolean mInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation bar fields are set up by the base activity, so they can only be used
        // after super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askforleave_schedule);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("选择请假课程");
        mNavigationBarRight.setVisibility(View.VISIBLE);
        mNavigationBarRight.setImageResource(R.mipmap.determine_icon_n);
        mSchedule1 = findViewById(R.id.schedule1);
        mSchedule2 = findViewById(R.id.schedule2);

        mScheduleHeaderView = mSchedule1.findViewById(R.id.scheduleHeaderView);
        mScheduleHeaderViewBuffer = mSchedule2.findViewById(R.id.scheduleHeaderView);
        mScheduleTableView = mSchedule1.findViewById(R.id.scheduleTableView);
        mScrollView = mSchedule1.findViewById(R.id.scrollView);
        mTextView_SelectCount = findViewById(R.id.textView_selectCount);
        // Registering the callback lets the table tell this activity when it has initialised,
        // which starts the first request.
        mScheduleTableView.setCallBack(this);

        mSelectArr = new ArrayList();
        String text = String.format("已选课程：%d节", mSelectArr.size());
        mTextView_SelectCount.setText(text);
        // initSchedule must run before initHttp and before the table callback fires, because the
        // request reads mStartDate and mEndDate, which initSchedule sets.
        initSchedule();
        initHttp();
        GlobalCode.print("AskForLeaveScheduleActivity onCreate");
    }

    private void initSchedule() {
        mScheduleHeaderView.kCOLOR_WEEK_BACK = 0xffeef5dd;
        mScheduleHeaderView.kCOLOR_LINE = 0xffc7c6c6;
        mScheduleHeaderViewBuffer.kCOLOR_WEEK_BACK = 0xffeef5dd;
        mScheduleHeaderViewBuffer.kCOLOR_LINE = 0xffc7c6c6;
        mScheduleTableView.kCOLOR_LINE = 0xffc7c6c6;
        //设为不可见
        mSchedule2.setVisibility(View.INVISIBLE);

        // Convert both thresholds once so that fling checks compare pixels with pixels on any
        // screen density.
        mVerticalMinDistance = GlobalCode.dpToPx(this, kVERTICAL_MIN_DISTANCE);
        mHorizontalMaxDistance = GlobalCode.dpToPx(this, kHORIZONTAL_MAX_DISTANCE);
        mGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when vertical drift stays within the bound; a right-going
                // swipe (positive distance) shows the previous week and a left-going swipe shows
                // the next.
                if (Math.abs(e2.getY() - e1.getY()) <= mHorizontalMaxDistance) {
                    float distance = e2.getX() - e1.getX();
                    if (distance > mVerticalMinDistance) {
                        moveToRight();
                    } else if (distance < -mVerticalMinDistance) {
                        moveToLeft();
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Raw screen coordinates are turned into table coordinates: subtract the scroll
                // view's screen position and add its scroll offset. For example, a tap at raw y
                // 900 on a scroll view whose top is at 300 and which is scrolled by 200 gives
                // table y 800.
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                int[] location = new int[2];
                mScrollView.getLocationOnScreen(location);
                // Taps above the scroll view, such as on the header or the navigation bar, are
                // ignored.
                if (y > location[1]) {
                    ClassData classData = mScheduleTableView.touch(x-location[0], y-location[1] + mScrollView.getScrollY());
                    if (classData != null) {
                        click(classData);
                    }
                }
                return super.onSingleTapUp(e);
            }
        });
        mScheduleTableView.startTime = "09:00:00";
        mScheduleTableView.endTime = "17:00:00";
        // schoolWorkTime holds day entries split by "|"; inside each entry, fields split by spaces
        // and fields 1 and 2 are that day's start and end times. The first entry sets the axis,
        // and the later entries can only extend it.
        String[] times = GlobalCode.schoolWorkTime.split("\\|");
        if (times != null && times.length > 0) {
            String[] firstDaySchool = times[0].split(" ");
            mScheduleTableView.startTime = firstDaySchool[1];
            mScheduleTableView.endTime = firstDaySchool[2];
            for (int i = 1; i < times.length; i++) {
                String[] daySchool = times[i].split(" ");
                String schoolStartTime = daySchool[1];
                String schoolEndTime = daySchool[2];
                // The start moves to the day's start unless dateIsBefore reports that the current
                // start comes before it; the end moves when the current end comes before the day's
                // end.
                if (!GlobalCode.dateIsBefore(mScheduleTableView.startTime, schoolStartTime, "HH:mm:ss")) {
                    mScheduleTableView.startTime = schoolStartTime;
                }
                if (GlobalCode.dateIsBefore(mScheduleTableView.endTime, schoolEndTime, "HH:mm:ss")) {
                    mScheduleTableView.endTime = schoolEndTime;
                }
            }
        }
        // Keep this school-hours axis so resetTable can start again from it for each week, instead
        // of growing from the last week's widened axis.
        mScheduleStartTime = mScheduleTableView.startTime;
        mScheduleEndTime = mScheduleTableView.endTime;

        //设置第二个课程表
        ScheduleTableView scheduleTableBuffer = mSchedule2.findViewById(R.id.scheduleTableView);
        //设置成与主课程表一样的时间轴
        scheduleTableBuffer.startTime = mScheduleTableView.startTime;
        scheduleTableBuffer.endTime = mScheduleTableView.endTime;
        scheduleTableBuffer.kCOLOR_LINE = 0xffc7c6c6;

        // Start on the current week: the Monday on or before today, through Sunday night.
        mStartDate = getStartDayOfWeek(getToday());
        mEndDate = getEndDayOfWeek(mStartDate);
        setTableViewDate(mScheduleHeaderView, mScheduleTableView, mStartDate);
    }

    private void initHttp() {
        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);
        mProgressDialog.setMessage("加载中...");
        // The dialog stays up until the first response or failure, which both close it.
        mProgressDialog.show();
    }

    @Override
    public void onScheduleTableViewAfterInit(ScheduleTableView scheduleTableView) {
        // The table can report more than once; the flag makes only the first report send the
        // initial request. Later weeks are loaded by the swipe handlers.
        if (!mInitialized) {
            mInitialized = true;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String startDateText = format.format(mStartDate);
            String endDateText = format.format(mEndDate);
            // The yyyy-MM-dd dates are widened to whole-day bounds inside httpRequest.
            httpRequest(GlobalCode.token, startDateText, endDateText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismiss the dialog so that it does not stay attached to the destroyed activity.
        mProgressDialog.dismiss();
        GlobalCode.print("~ AskForLeaveScheduleActivity onDestroy");
    }

    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every event goes to the gesture detector first, so flings and taps are seen even when a
        // child view such as the scroll view handles the touch.
        mGesture.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that reach the activity itself are passed on to the scroll view so that vertical
        // scrolling still works.
        mScrollView.onTouchEvent(event);
        return false;
    }

    @Override
    public void goBack() {
        // REORDER_TO_FRONT brings the existing list activity forward instead of creating a new
        // one.
        Intent intent = new Intent(this, AskForLeaveListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // finish runs 300 ms later on a worker thread, after the list activity has been started.
        new Thread(()->{
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    @Override
    public void navigationBarRight() {
        // Leaving needs at least one selected class; otherwise an alert is shown and nothing is
        // started.
        if (mSelectArr.size() <= 0) {
            GlobalCode.alert(this, "提示", "请选择请假课程！");
            return;
        }
        Intent intent = new Intent(this, AskForLeaveAddActivity.class);
        // The whole selection list is passed as one extra under the key "TransferData".
        intent.putExtra("TransferData", mSelectArr);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void click(ClassData classData) {
        // Type 0 cells hold a single class and toggle their selection; type 1 cells hold several
        // overlapping classes and open a chooser dialog instead.
        if (classData.mComplexType == 0) {
            if (classData.mIsSelected) {
                classData.mIsSelected = false;
                Iterator iterator = mSelectArr.iterator();
                while (iterator.hasNext()) {
                    TransferData data = (TransferData)iterator.next();
                    // Removal matches by isEqualToData, not by identity, because the TransferData
                    // kept in the list may come from an earlier week's cell objects. The break
                    // right after remove matters, since advancing this iterator after a direct
                    // list removal would throw ConcurrentModificationException.
                    if (classData.mData.isEqualToData(data)) {
                        mSelectArr.remove(data);
                        break;
                    }
                }

            } else {
                classData.mIsSelected = true;
                mSelectArr.add(classData.mData);
            }
        } else if (classData.mComplexType == 1) {
            showScheduleComplexClass(classData.mComplexData);
        }
        // The label and the redraw run on every tap, including the case that opens the dialog.
        String text = String.format("已选课程：%d节", mSelectArr.size());
        mTextView_SelectCount.setText(text);
        mScheduleTableView.postInvalidate();
    }

    //手指从右往左滑动页面从右向左切换，显示下一星期的课
    private void moveToLeft() {
        // The screen width in pixels is the distance each panel travels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //第二屏可见
        mSchedule2.setVisibility(View.VISIBLE);
        // The main table is emptied at once, so the old week's classes do not show while the new
        // week loads.
        mScheduleTableView.mClassList.clear();
        mScheduleTableView.postInvalidate();
        //移动时间
        addWeek(1);
        //请求数据
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        //设置主课程表的动画，移动距离是屏幕宽度
        TranslateAnimation animation1 = new TranslateAnimation(
                0, - dm.widthPixels,
                0, 0);
        // The main panel slides out to the left while the buffer slides in from the right, both
        // over 180 ms, so the two stay side by side.
        animation1.setDuration(180);
        //监听动画开始与结束
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The main panel returns to its place when the animation ends, so the buffer is
                // hidden and the main panel shows the new week's dates; only then is the new week
                // requested.
                animationEnd(true);
                //请求下一屏数据
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String startTime = format.format(mStartDate);
                String endTime = format.format(mEndDate);
                httpRequest(GlobalCode.token, startTime, endTime);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSchedule1.startAnimation(animation1);
        //设置第二个课程表的动画，将第二个课程表从屏幕右边移入屏幕
        TranslateAnimation animation2 = new TranslateAnimation(
                dm.widthPixels, 0,
                0, 0);
        animation2.setDuration(180);
        mSchedule2.startAnimation(animation2);
    }

    //手指从左往右滑动页面从左向右切换，显示上一星期的课
    private void moveToRight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //第二屏可见
        mSchedule2.setVisibility(View.VISIBLE);
        mScheduleTableView.mClassList.clear();
        mScheduleTableView.postInvalidate();
        //移动时间
        addWeek(-1);
        //请求数据
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        //设置主课程表的动画，移动距离是屏幕宽度
        TranslateAnimation animation1 = new TranslateAnimation(
                0, + dm.widthPixels,
                0, 0);
        // Mirror of moveToLeft: the main panel slides out to the right and the buffer comes in
        // from the left.
        animation1.setDuration(180);
        //监听动画开始与结束
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnd(false);
                //请求下一屏数据
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String startTime = format.format(mStartDate);
                String endTime = format.format(mEndDate);
                httpRequest(GlobalCode.token, startTime, endTime);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSchedule1.startAnimation(animation1);
        //设置第二个课程表的动画，将第二个课程表从屏幕左边移入屏幕
        TranslateAnimation animation2 = new TranslateAnimation(
                - dm.widthPixels, 0,
                0, 0);
        animation2.setDuration(180);
        mSchedule2.startAnimation(animation2);
    }

    /**
     * Shared end step for both swipe directions: it hides the buffer, relabels the header for the
     * new mStartDate and resets the scroll to the top.
     */
    private void animationEnd(boolean direction) {
        //隐藏第二屏
        mSchedule2.setVisibility(View.INVISIBLE);
        setTableViewDate(mScheduleHeaderView, mScheduleTableView, mStartDate);
        //滚动视图
        mScrollView.scrollTo(0, 0);
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Builds the query string and starts an asynchronous request; the result arrives in
     * onStringFinishLoading or onStringFailWithError.
     */
    private void httpRequest(String token, String startTime, String endTime) {
        List<MyHttpParameters> ps = new ArrayList<>();
        ps.add(new MyHttpParameters("token", token));
        ps.add(new MyHttpParameters("studentId", GlobalCode.studentID));
        // "%20" is an encoded space, so the range sent is the start day at 00:00:00 through the
        // end day at 23:59:59.
        ps.add(new MyHttpParameters("startTime", startTime + "%2000:00:00"));
        ps.add(new MyHttpParameters("endTime", endTime + "%2023:59:59"));
        ps.add(new MyHttpParameters("needBadge", "true"));
        String url = Connection.kURL_LIST_SCHEDULE
                + MyHttpParameters.parameterstoString(ps);
        mHttpRequest.requestString(url);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String string) {
        // The dialog is closed before parsing, so a parse error cannot leave it on screen.
        mProgressDialog.cancel();
        mProgressDialog.hide();
        parser(string);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        // On failure the table stays as it was; for a swipe that means empty, since the swipe
        // cleared it.
        System.out.println("onStringFailWithError");
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String string) {
        // The monitor on the table's class list is held for the whole rebuild, from resetTable
        // through addClassView to re-marking, so that other code locking on that list never sees
        // it half-built.
        synchronized (mScheduleTableView.mClassList) {
            try {
                // A null result means the response carried an error, and the table is then left
                // unchanged.
                JSONObject json = mJsonParser.error(string);
                if (json != null) {
                    JSONArray jsonArray = json.getJSONArray("data");
                    List<Map<String, String>> arr = new ArrayList<Map<String, String>>();
                    // Only the first inner array of "data" is read as the list of classes.
                    JSONArray j = jsonArray.getJSONArray(0);
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject jsonObject = j.getJSONObject(i);
                        Map<String, String> d = new HashMap<String, String>();
                        Date now = getToday();
                        Iterator<String> keys = jsonObject.keys();
                        // Each class object is flattened into a map of strings, so nested arrays
                        // such as badgeDetail stay as JSON text until getArray parses them.
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String object = GlobalCode.jsonGetString(jsonObject, key, null);
                            d.put(key, object);
                        }
                        String studentOffWorkStatus = d.get("studentOffworkStatus");
                        boolean isOffWork = false;
                        if (studentOffWorkStatus != null) {
                            // An off-work status of "0" or "1" drops the class; a missing status
                            // or any other value lets it through to the remaining checks.
                            if (studentOffWorkStatus.equals("0") || studentOffWorkStatus.equals("1")) {
                                isOffWork = true;
                            }
                        }
                        if (!isOffWork) {
                            String classTimeString = d.get("startTime");
                            if (classTimeString != null) {
                                // Only classes that start after the current moment can be picked;
                                // past and ongoing classes are left out of the table entirely.
                                boolean addCourse = isAfter(now, classTimeString);
                                if (addCourse) {
                                    boolean selectIsAvailable = true;
                                    int classType = GlobalCode.mapToInt(d, "classType", 0);
                                    //走班课程
                                    if (classType == 1) {
                                        String missReAddClassTimeScheduleId = d.get("missReAddClassTimeScheduleId");
                                        int clockInCount = GlobalCode.mapToInt(d, "clockInCount", 0);
                                        if (missReAddClassTimeScheduleId != null || clockInCount > 0) {
                                            selectIsAvailable = false;
                                        }
                                    } else { //非走班课程
                                        // For other class types, only this student's first
                                        // classTimeScheduleTmp entry is checked, and a type of 2
                                        // there excludes the class.
                                        List<Map<String, String>> classTimeScheduleTmps = getArray(d, "classTimeScheduleTmp", null);
                                        if (classTimeScheduleTmps != null) {
                                            for (Map<String, String> tmp : classTimeScheduleTmps) {
                                                String studentId = GlobalCode.mapToString(tmp, "studentId", "");
                                                int type = GlobalCode.mapToInt(tmp, "type", 0);
                                                if (GlobalCode.studentID.equals(studentId)){
                                                    if (type == 2) {
                                                        selectIsAvailable = false;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        if (selectIsAvailable) {
                                            // This badge check runs only if the class is still
                                            // available; it checks this student's first
                                            // badgeDetail entry, and a missReAdd of 1 or any check
                                            // count above 0 excludes the class.
                                            List<Map<String, String>> badgeDetails = getArray(d, "badgeDetail", null);
                                            if (badgeDetails != null) {
                                                for (Map<String, String> badge : badgeDetails) {
                                                    String studentId = GlobalCode.mapToString(badge, "studentId", "");
                                                    int complete = GlobalCode.mapToInt(badge, "missReAdd", 0);
                                                    int miss = GlobalCode.mapToInt(badge, "check", 0);
                                                    if (GlobalCode.studentID.equals(studentId)) {
                                                        if (complete == 1 || miss > 0) {
                                                            selectIsAvailable = false;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }


                                    }
                                    if (selectIsAvailable) {
                                        arr.add(d);
                                    }
                                }
                            }
                        }
                    }
                    // The time axis is refitted to the kept classes before they are laid out, so
                    // cells are placed on the final axis.
                    resetTable(arr);
                    mScheduleTableView.addClassView(arr);

                    // Selections made in other weeks are restored on cells whose data matches a
                    // stored TransferData. Type 1 cells are skipped because they group overlapping
                    // classes and have no single data item.
                    for (TransferData tf : (ArrayList<TransferData>) mSelectArr) {
                        for (ClassData classData : mScheduleTableView.mClassList) {
                            if (classData.mComplexType == 0 || classData.mComplexType == 2) {
                                if (classData.mData.isEqualToData(tf)) {
                                    classData.mIsSelected = true;
                                    break;
                                }
                            }
                        }
                    }
                    mScheduleTableView.postInvalidate();
                }
            } catch (JSONException e) {
                System.out.println("JSON:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the string stored under key as a JSON array of objects and turns each object into a
     * map of strings. A missing key returns returnIfFail; a parse error partway through returns
     * the maps built so far, which may be an empty list.
     */
    private List getArray(Map<String, String> jo, String key, List returnIfFail) {
        if (jo.get(key) != null) {
            String subste = jo.get(key);
            List dic = new ArrayList<>();
            try {
                JSONArray subArr = new JSONArray(subste);
                int length = subArr.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = subArr.getJSONObject(i);
                    Map<String, String> d= new HashMap<String, String>();
                    Iterator<String> mIt=object.keys();
                    while(mIt.hasNext()) {
                        String key2=mIt.next();
                        d.put(key2, object.getString(key2));
                    }
                    dic.add(d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dic;
        }
        return returnIfFail;
    }

    //根据课程记录重新设置开始时间与结束时间
    private void resetTable(List<Map<String, String>> mData) {
        // Start from the school-hours axis, then widen it so that every kept class fits. For
        // example, a baseline of 08:00:00 to 17:00:00 and a class from 18:00:00 to 19:30:00 give
        // an axis of 08:00:00 to 19:30:00.
        String oldStartTime = mScheduleStartTime;
        String oldEndTime = mScheduleEndTime;
        for (Map<String, String> classData : mData) {
            String classStartTime = classData.get("classStartTime");
            String classEndTime = classData.get("classEndTime");
            if (GlobalCode.dateIsBefore(classStartTime, oldStartTime, "HH:mm:ss")) {
                oldStartTime = classStartTime;
            }
            if (GlobalCode.dateIsBefore(oldEndTime, classEndTime, "HH:mm:ss")) {
                oldEndTime = classEndTime;
            }
        }

        // The table is rebuilt only when the axis has actually changed, to avoid a layout reset on
        // weeks that fit within school hours.
        if (!mScheduleTableView.startTime.equals(oldStartTime) || !mScheduleTableView.endTime.equals(oldEndTime)) {
            mScheduleTableView.startTime = oldStartTime;
            mScheduleTableView.endTime = oldEndTime;
            //重新绘制
            mScheduleTableView.resetTable();
            mScheduleTableView.postInvalidate();
        }
    }

    //设置表头一周的日期与今天的标记
    private void setTableViewDate(ScheduleHeaderView headerView, ScheduleTableView tableView, Date mStartDate) {
        // Index 0 of both lists belongs to the time column, so each list ends with eight entries:
        // a blank or 0 first, then one per day from Monday to Sunday.
        headerView.mDateList.clear();
        headerView.mDateList.add( "");
        tableView.mTodayList.clear();
        tableView.mTodayList.add(new Integer(0));
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        SimpleDateFormat sdfCheck = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDate);
        for (int i = 0; i < 7; i++) {
            // The day is compared with today as a yyyy-MM-dd string, so the time of day is
            // ignored; at most one of the seven days is marked 1.
            if (sdfCheck.format(calendar.getTime()).equals(sdfCheck.format(getToday()))) {
                tableView.mTodayList.add(new Integer(1));
            } else {
                tableView.mTodayList.add(new Integer(0));
            }
            String date = sdf.format(calendar.getTime());
            headerView.mDateList.add(date);
            calendar.add(Calendar.DATE, 1);
        }
        headerView.postInvalidate();
        tableView.postInvalidate();
    }

    /**
     * 获得当前日期与时间
     */
    private Date getToday() {
        // The current time is formatted and parsed again, which drops the milliseconds. If parsing
        // fails, the method returns null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        String nowTime = format.format(new Date());

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = null;
        try {
            now = df.parse(nowTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return now;
    }

    /**
     * 获取星期的第一天时间
     */
    private Date getStartDayOfWeek(Date end) {
        Calendar c = Calendar.getInstance();
        c.setTime(end);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // With Calendar's numbering (Sunday 1, Monday 2), a Sunday goes back six days and any
        // other day goes back (day minus 2) days. Either way the result is the Monday of the same
        // week; for example, Wednesday (4) goes back 2 days.
        int day_of_week = c.get(Calendar.DAY_OF_WEEK);
        if (day_of_week == 1) {
            c.add(Calendar.DATE, -(7 - day_of_week));
        } else {
            c.add(Calendar.DATE, -(day_of_week - 2));
        }
        return c.getTime();
    }

    /**
     * 获取星期的最后一天时间
     */
    private Date getEndDayOfWeek(Date start) {
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        // The time is set before six days are added, so the result is the following Sunday at
        // 23:59:59.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.add(Calendar.DATE, 6);
        return c.getTime();
    }

    private void addWeek(int direction) {
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.setTime(mStartDate);
        cEnd.setTime(mEndDate);
        // direction 1 moves to the next week and -1 to the previous one; both bounds move
        // together, so the range always spans Monday through Sunday.
        cStart.add(Calendar.DATE, 7 * direction);
        cEnd.add(Calendar.DATE, 7 * direction);
        mStartDate = cStart.getTime();
        mEndDate = cEnd.getTime();
    }

    //判断课程时间是否在当前时间之后
    private boolean isAfter(Date now, String d2) {
        // d2 must use the yyyy-MM-dd HH:mm:ss form; the result is true only when now is strictly
        // earlier than that time.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date theTime = null;
        try {
            theTime = format.parse(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return now.before(theTime);
    }

    private void showScheduleComplexClass(List list) {
        // The dialog receives the overlapping classes together with the shared mSelectArr itself,
        // and this activity as the callback that is told about item clicks.
        AskForLeaveComplexDialog dialog = new AskForLeaveComplexDialog(this, list, mSelectArr, this);
        dialog.show();
    }

    @Override
    public void onScheduleComplexDialogItemClick(ScheduleComplexDialog dialog, ClassData classData) {
        // Each single-class cell's flag is rebuilt from mSelectArr alone, so the table matches
        // whatever the list now holds, whether entries were added or removed. Type 1 cells have no
        // single data item and are skipped.
        for (ClassData cd : mScheduleTableView.mClassList) {
            if (cd.mComplexType == 0 || cd.mComplexType == 2) {
                boolean selected = false;
                for (TransferData tf : (ArrayList<TransferData>)mSelectArr) {
                    if (cd.mData.isEqualToData(tf)) {
                        selected = true;
                        cd.mIsSelected = true;
                    }
                }
                if (!selected) {
                    cd.mIsSelected = false;
                }
            }

        }
        // The count shown is the size of the whole selection, across all weeks, not only the week
        // on screen.
        String text = String.format("已选课程：%d节", mSelectArr.size());
        mTextView_SelectCount.setText(text);
        mScheduleTableView.postInvalidate();
    }

    @Override
    public void onScheduleComplexDialogClose(ScheduleComplexDialog dialog) {

    }

}
