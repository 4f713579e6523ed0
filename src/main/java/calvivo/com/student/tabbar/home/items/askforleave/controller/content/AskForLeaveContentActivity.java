/*
 * Shows the details of one leave request, which arrives in the intent as a TransferData. It
 * flattens the request into an ordered list of ContentCell rows, and the inner adapter picks each
 * row's layout from its cellType. The order is: a reason header, a fixed type-1 row, then for each
 * distinct teacher a summary row, that teacher's course rows and a spacer. The right navigation
 * button cancels every sub-item in one HTTP request. On error code 0 the reply returns to
 * AskForLeaveListActivity; on 11001 it asks for confirmation and resends with ignoreConflict.
 * Tapping a clickable row (type 2) opens AskForLeaveRemarkActivity with that cell.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller.content;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.askforleave.model.ContentCell;
import calvivo.com.student.tabbar.home.items.askforleave.model.TransferData;
import code.common.model.Connection;

//请假详情
public class AskForLeaveContentActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The leave request read from the "TransferData" extra; when it is absent, no rows or adapter
     * are built.
     */
    private TransferData mTransferData;
    /**
     * Set only when mTransferData is present; onItemClick reads rows through its mData.
     */
    private CustomAdapter mCustomAdapter;

    private MyHttpRequest mHttpRequest;
    /**
     * Shown while the cancel request runs, hidden by either request callback and dismissed in
     * onDestroy.
     */
    private ProgressDialog mProgressDialog;

    private ListView mListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askforleave_content);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("请假详情");

        mListView = this.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);

        mTransferData = (TransferData) this.getIntent().getSerializableExtra("TransferData");
        mNavigationBarRight.setVisibility(View.VISIBLE);
        mNavigationBarRight.setImageResource(R.mipmap.cancel_icon_n);

        // Row order here sets what the adapter draws: reason/createTime header, type-1 row, then
        // per teacher a summary row, its course rows and a type-4 spacer.
        List arrlist = new ArrayList();
        if (mTransferData != null) {

            arrlist.add(new ContentCell(mTransferData.reason, mTransferData.createTime));
            arrlist.add(new ContentCell(1));

            // Each entry is an [id, name] pair, one per distinct teacherId, in order of first
            // appearance.
            List teacherArr = this.getTeacherNameArr(mTransferData.studentOffworkSublist);
            for (Object teacherInfoObj : teacherArr) {
                List teacherInfo = (List)teacherInfoObj;
                String id = (String)teacherInfo.get(0);
                String name = (String)teacherInfo.get(1);

                // A teacher with no matching courses, for example one with a null id, gets no rows
                // at all.
                List courseArr = getCourseArr(id, mTransferData.studentOffworkSublist);
                if (courseArr.size() <= 0)
                    continue;

                // The summary row takes the operator name, remark and time from the teacher's
                // first course only.
                Map map = (Map)courseArr.get(0);
                String operatorName = (String)map.get("operatorName");
                String operatorRemark = (String)map.get("operatorRemark");
                String operateTime = (String)map.get("operateTime");

                arrlist.add(new ContentCell(name, operatorName, operatorRemark, operateTime));

                for (Object obj : courseArr) {
                    Map dic = (Map)obj;
                    String className = (String)dic.get("className");
                    String courseName = (String)dic.get("subjectName");
                    String levelName = (String)dic.get("subjectLevelName");
                    String missClockIn = (String)dic.get("missClockIn");
                    String startTime = (String)dic.get("classStartTime");
                    String endTime = (String)dic.get("classEndTime");
                    String status = (String)dic.get("status");
                    // The status must be a numeric string; the adapter maps 0 to 4 onto one status
                    // icon each.
                    int statusCode = Integer.parseInt(status);

                    // These "--" placeholders stay unless both start and end times are present.
                    String classDate = "--";
                    String weekStr = "--";
                    String classTime = "--";
                    String courseName1 = courseName != null ? courseName : "--";
                    String levelName1 = levelName != null ? levelName : "--";

                    if (startTime != null && endTime != null) {

                        classDate = GlobalCode.formatDate(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                        // getWeekDay yields 0 for Sunday through 6 for Saturday, so the preset
                        // "星期日" covers 0. A Wednesday gives DAY_OF_WEEK 4, minus one is 3, which
                        // shows "星期三".
                        int week = this.getWeekDay(startTime);
                        weekStr = "星期日";
                        switch (week) {
                            case 1:
                                weekStr = "星期一";
                                break;
                            case 2:
                                weekStr = "星期二";
                                break;
                            case 3:
                                weekStr = "星期三";
                                break;
                            case 4:
                                weekStr = "星期四";
                                break;
                            case 5:
                                weekStr = "星期五";
                                break;
                            case 6:
                                weekStr = "星期六";
                                break;
                        }

                        // Only the clock parts are kept, for example starts at 09:00:00 and ends
                        // at 10:30:00 give "09:00-10:30".
                        classTime = String.format("%s-%s", GlobalCode.formatDate(startTime, "yyyy-MM-dd HH:mm:ss", "HH:mm"), GlobalCode.formatDate(endTime, "yyyy-MM-dd HH:mm:ss", "HH:mm"));
                    }

                    // className may be null; the adapter then shows subject and level names, which
                    // here fall back to "--".
                    ContentCell cell = new ContentCell(className, courseName1, levelName1, missClockIn, classDate, weekStr, classTime, statusCode);
                    arrlist.add(cell);
                }
                // Spacer row closing this teacher's group.
                arrlist.add(new ContentCell(4));
            }

            mCustomAdapter = new CustomAdapter(this, arrlist);
            mListView.setAdapter(mCustomAdapter);
        }

        GlobalCode.print("AskForLeaveContentActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ AskForLeaveContentActivity onDestroy");
        // Dismissing here keeps a still-showing dialog from outliving the activity window.
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {

        // REORDER_TO_FRONT brings the existing list activity forward instead of stacking a new
        // one.
        Intent intent = new Intent(this, AskForLeaveListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);

        // This activity finishes after 1000 * 3 / 10 = 300 ms on a background thread, so the list
        // activity has started before it closes.
        new Thread(() -> {
            // 延时结束当前页面
            try {
                Thread.sleep(1000 * 3 / 10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    //取消请假
    @Override
    public void navigationBarRight() {

        // The first attempt does not ignore conflicts; a conflict reply (11001) lets the user
        // resend with ignoreConflict set.
        this.offworkCancel(false);
    }

    private void offworkCancel(boolean ignoreConflict) {

        // All sub-item ids are joined with commas so the whole request is cancelled in one call;
        // ids "a" and "b" become "a,b".
        ArrayList arrList = new ArrayList();
        for (Object obj : mTransferData.studentOffworkSublist) {
            Map dic = (Map)obj;
            arrList.add((String) dic.get("studentOffworkSublistId"));
        }

        this.httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, TextUtils.join(",", arrList), ignoreConflict);

        // The dialog is shown after the request is started and is hidden in onStringFinishLoading
        // or onStringFailWithError.
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    /**
     * Deduplicates by teacherId with a linear scan over the pairs found so far, keeping the first
     * name seen. TextUtils.equals treats two nulls as equal, so every null id collapses into one
     * pair.
     */
    private List getTeacherNameArr(List arr) {
        List newArr = new ArrayList();
        for (Object obj : arr) {
            Map dic = (Map)obj;
            String id = (String)dic.get("teacherId");
            String name = (String)dic.get("teacherName");

            boolean result = true;
            for (Object obj1 : newArr) {
                List lst = (List)obj1;
                String id1 = (String)lst.get(0);
                if (TextUtils.equals(id1, id)) {
                    result = false;
                    break;
                }
            }
            if (result)
                newArr.add(Arrays.asList(id, name));
        }
        return newArr;
    }

    /**
     * Returns the raw maps whose teacherId equals teacherID; a null teacherID returns an empty
     * list, so null-id courses are never listed.
     */
    private List getCourseArr(String teacherID, List arr) {
        if (teacherID == null)
            return new ArrayList();

        List newArr = new ArrayList();
        for (Object obj : arr) {
            Map map = (Map)obj;
            String teacherId = (String)map.get("teacherId");
            if (teacherID.equals(teacherId))
                newArr.add(map);
        }
        return newArr;
    }

    /**
     * Calendar numbers days from 1 (Sunday) to 7 (Saturday); subtracting one gives 0 to 6,
     * matching the switch in onCreate.
     */
    private int getWeekDay(String dateStr) {

        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The query carries token, studentId and the comma-joined sub-item ids, plus
     * ignoreConflict=true only on a confirmed retry. The reply comes back through
     * onStringFinishLoading or onStringFailWithError.
     */
    private void httpRequest(String username, String token, String studentID, String itemId, boolean ignoreConflict) {

        List parameters = new ArrayList<MyHttpParameters>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        parameters.add(new MyHttpParameters("studentOffworkSublistIds", itemId));

        if (ignoreConflict)
            parameters.add(new MyHttpParameters("ignoreConflict", "true"));

        String queryString = MyHttpParameters.parameterstoString(parameters);
        // The query string is appended directly to the delete endpoint, so parameterstoString must
        // supply any leading separator.
        String urlString = String.format(Connection.kURL_OFFWORK_DELETE + "%s", queryString);
        mHttpRequest.requestString(urlString);
    }
    //MyHttpRequestDelegate *************************************************************************

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String str) {

        // The dialog is closed before parsing, because parsing may open an alert or leave the
        // activity.
        mProgressDialog.cancel();
        mProgressDialog.hide();
        this.parser(str);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {

        // On failure the dialog is only closed; the screen stays as it was and no message is
        // shown.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String jsonStr) {

        try {
            // A null result from mJsonParser.error ends handling with no navigation or dialog.
            JSONObject obj = mJsonParser.error(jsonStr);
            if (obj == null)
                return;

            int error = obj.getInt("error");
            // Only codes 0 and 11001 are acted on; any other code leaves the screen unchanged.
            if (error == 0) {

                this.gotoRecord();
            } else if (error == 11001) {

                // The server's msg is shown; "确定" resends with ignoreConflict true, and "取消" does
                // nothing. setCancelable(false) forces one of the two choices.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage(obj.getString("msg"));
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        offworkCancel(true);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void gotoRecord() {

        Intent intent = new Intent(this, AskForLeaveListActivity.class);
        // CLEAR_TOP removes the activities above the existing list activity, so the list is shown
        // again once this one finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        this.finish();
    }

    //ListView *************************************************************************************
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions index mData directly, because the list has no header views.
        ContentCell cell = (ContentCell) mCustomAdapter.mData.get(position);
        // Only type-2 rows react; isEnabled already limits clicks to them.
        if (cell.cellType == 2) {

            Intent intent = new Intent(this, AskForLeaveRemarkActivity.class);
            // The cell itself is sent, and AskForLeaveRemarkActivity reads it back with
            // getSerializableExtra.
            intent.putExtra("TransferData", cell);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    //CustomAdapter ********************************************************************************
    private class CustomAdapter extends BaseAdapter {

        private Context mContext = null;
        /**
         * Public so onItemClick can read the row at a clicked position.
         */
        public List mData = null;
        private LayoutInflater mInflater = null;

        public CustomAdapter(Context context, List data) {
            mContext = context;
            mData = data;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every cellType used (0 to 4), since getItemViewType returns cellType
            // directly and recycled views are matched by type.
            return 5;
        }

        @Override
        public boolean isEnabled(int position) {

            // Together with areAllItemsEnabled returning false, only type-2 rows can be tapped.
            return this.getItemViewType(position) == 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false; //不是全部有效的，则有的可点击，有的不可点击
        }

        @Override
        public int getItemViewType(int position) {

            ContentCell cell = (ContentCell) mData.get(position);
            return cell.cellType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reusing convertView unchecked works because recycled views are only handed back for
            // the same view type.
            ContentCell data = (ContentCell) this.getItem(position);
            int type = this.getItemViewType(position);

            if (type == 0) {

                if (null == convertView) {
                    convertView = mInflater.inflate(R.layout.listview_askforleave_content_row1, parent, false);
                }

                TextView textView_text = convertView.findViewById(R.id.textView_text);
                TextView textView_date = convertView.findViewById(R.id.textView_date);

                // The span range 0 to str1.length() styles only the "请假原因：" label at 16sp in blue,
                // and leaves the reason text as is.
                String str1 = "请假原因：";
                String str2 = String.format("%s%s", str1, data.reason);
                Spannable span = new SpannableString(str2);
                span.setSpan(new AbsoluteSizeSpan(GlobalCode.spToPx(mContext, 16)), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.rgb(107, 176, 243)), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView_text.setText(span);
                // createTime is cut to minute precision for display.
                textView_date.setText(String.format("申请日期：%s", GlobalCode.formatDate(data.createTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")));

            } else if (type == 1) {

                if (null == convertView) {
                    convertView = mInflater.inflate(R.layout.listview_askforleave_content_row2, parent, false);
                }

            } else if (type == 2) {

                if (null == convertView) {
                    convertView = mInflater.inflate(R.layout.listview_askforleave_content_row3, parent, false);
                }

                TextView textView_name = convertView.findViewById(R.id.textView_name);
                TextView textView_processing = convertView.findViewById(R.id.textView_processing);
                TextView textView_leave = convertView.findViewById(R.id.textView_leave);
                ImageView imageView_next = convertView.findViewById(R.id.imageView_next);

                textView_name.setText(data.teacherName);
                // The processing label is always hidden, and imageView_next is looked up but left
                // unchanged.
                textView_processing.setVisibility(View.INVISIBLE);

            } else if (type == 3) {

                if (null == convertView) {
                    convertView = mInflater.inflate(R.layout.listview_askforleave_content_row4, parent, false);
                }

                TextView textView_course = convertView.findViewById(R.id.textView_course);
                TextView textView_missClockIn = convertView.findViewById(R.id.textView_missClockIn);
                TextView textView_date = convertView.findViewById(R.id.textView_date);
                TextView textView_week = convertView.findViewById(R.id.textView_week);
                TextView textView_time = convertView.findViewById(R.id.textView_time);

                ImageView imageView_process = convertView.findViewById(R.id.imageView_process);
                ImageView imageView_agree = convertView.findViewById(R.id.imageView_agree);
                ImageView imageView_disagree = convertView.findViewById(R.id.imageView_disagree);
                ImageView imageView_invalid = convertView.findViewById(R.id.imageView_invalid);
                ImageView imageView_canceled = convertView.findViewById(R.id.imageView_canceled);

                // className wins; otherwise subject and level names are joined with no separator.
                if (data.className != null)
                    textView_course.setText(String.format("%s", data.className));
                else
                    textView_course.setText(String.format("%s%s", data.subjectName, data.subjectLevelName));

                // Only whether missClockIn is present matters; its value is never shown.
                if (data.missClockIn != null)
                    textView_missClockIn.setVisibility(View.VISIBLE);
                else
                    textView_missClockIn.setVisibility(View.INVISIBLE);

                textView_date.setText(data.classDate);
                textView_week.setText(data.classWeek);
                textView_time.setText(data.classTime);

                // Statuses 0 to 4 each leave exactly one icon visible; any other value leaves a
                // recycled view's icons as they were.
                switch (data.classStatus) {
                    case 0: //审批中
                        imageView_process.setVisibility(View.VISIBLE);
                        imageView_agree.setVisibility(View.INVISIBLE);
                        imageView_disagree.setVisibility(View.INVISIBLE);
                        imageView_invalid.setVisibility(View.INVISIBLE);
                        imageView_canceled.setVisibility(View.INVISIBLE);
                        break;
                    case 1: //已同意
                        imageView_process.setVisibility(View.INVISIBLE);
                        imageView_agree.setVisibility(View.VISIBLE);
                        imageView_disagree.setVisibility(View.INVISIBLE);
                        imageView_invalid.setVisibility(View.INVISIBLE);
                        imageView_canceled.setVisibility(View.INVISIBLE);
                        break;
                    case 2: //已拒绝
                        imageView_process.setVisibility(View.INVISIBLE);
                        imageView_agree.setVisibility(View.INVISIBLE);
                        imageView_disagree.setVisibility(View.VISIBLE);
                        imageView_invalid.setVisibility(View.INVISIBLE);
                        imageView_canceled.setVisibility(View.INVISIBLE);
                        break;
                    case 3: //无效
                        imageView_process.setVisibility(View.INVISIBLE);
                        imageView_agree.setVisibility(View.INVISIBLE);
                        imageView_disagree.setVisibility(View.INVISIBLE);
                        imageView_invalid.setVisibility(View.VISIBLE);
                        imageView_canceled.setVisibility(View.INVISIBLE);
                        break;
                    case 4: //已取消
                        imageView_process.setVisibility(View.INVISIBLE);
                        imageView_agree.setVisibility(View.INVISIBLE);
                        imageView_disagree.setVisibility(View.INVISIBLE);
                        imageView_invalid.setVisibility(View.INVISIBLE);
                        imageView_canceled.setVisibility(View.VISIBLE);
                        break;
                }
            } else if (type == 4) {

                if (null == convertView) {
                    convertView = mInflater.inflate(R.layout.listview_askforleave_content_rowspace, parent, false);
                }
            }

            // For a type outside 0 to 4, the view passed in is returned unchanged.
            return convertView;
        }
    }
}
