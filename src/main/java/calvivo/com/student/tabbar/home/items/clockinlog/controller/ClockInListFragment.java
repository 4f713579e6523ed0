/*
 * Shows one tab of a student's attendance log as a paged, pull-to-refresh list, and opens a detail
 * screen for a tapped row. A pull from the top (onRefresh) sends page 1 through the header
 * request. A pull from the bottom (onLoadMore) sends the next page through the footer request.
 * onStringFinishLoading matches each reply by request object and passes it to parserRefresh, which
 * replaces the adapter, or to parserMore, which appends to it. mCurrPage and mPageCount are shared
 * by both paths and decide when the layout is told there is nothing more to load. mIsAutoRequest
 * is read once in onActivityCreated; the filter fields are read on every request.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.clockinlog.controller.detail.ClockInLogDetailActivity;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataAppealDetail;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataFilter;
import code.common.model.Connection;

/**
 * Acts as both the row-tap listener and the pull listener, so the list view and the pullable
 * layout both call back into this one object.
 */
public class ClockInListFragment extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {

    /**
     * Root view inflated in onCreateView; the view lookups in onActivityCreated depend on it being
     * set.
     */
    private View mView;
    /**
     * Sends only page-1 requests; onStringFinishLoading uses its identity to replace the list.
     */
    private MyHttpRequest mHttpRequestHeader;
    /**
     * Sends only next-page requests; onStringFinishLoading uses its identity to append to the
     * list.
     */
    private MyHttpRequest mHttpRequestFooter;

    /**
     * Last page loaded, counted from 1. parserRefresh resets it to 1, and parserMore sets it from
     * the reply's currentPage.
     */
    private int mCurrPage = 1;
    /**
     * Total pages, computed as ceil(total / kPAGE_SIZE). It stays 0 until the first reply, so
     * before then mCurrPage + 1 > mPageCount holds and load-more is refused.
     */
    private int mPageCount = 0;
    /**
     * Sent as pageSize on both requests and also used to turn the reply's total into a page count,
     * so both uses must agree.
     */
    private final int kPAGE_SIZE = 20;

    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private ImageView mImageView_nodata;
    private CustomAdapter mCustomAdapter;

    /**
     * Filter set by the owning activity. A null object or a null field adds no query parameter.
     */
    public TransferDataFilter mClockInLogFilterTransfer;
    /**
     * Read only in onActivityCreated; when true, the list refreshes as soon as it is set up.
     */
    public boolean mIsAutoRequest = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_clockinlog, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);
        // The layout is initialised before its listener is set and before any autoRefresh call
        // below.
        mPullableLayout.initWithContext(getContext());

        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        // Two separate request objects let onStringFinishLoading tell a page-1 reply from a
        // next-page reply by identity.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // Only a tab marked as auto-requesting loads here; other tabs wait for autoHttpRequest.
        if (mIsAutoRequest) mPullableLayout.autoRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 200 is the request code this fragment uses when it opens the detail screen in
        // onItemClick. A RESULT_OK return clears and reloads the list.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            GlobalCode.print("ClockInListFragment onActivityResult");
            this.autoHttpRequest();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Cancels in-flight page requests and resets the pull state before the detail screen
        // opens.
        this.stopHttpRequest();

        Intent intent = new Intent(getContext(), ClockInLogDetailActivity.class);

        // position indexes the adapter's backing list directly. Each row is a map of string values
        // built by parserRefresh or parserMore.
        Map map = (Map)mCustomAdapter.mData.get(position);

        TransferDataAppealDetail transfer = new TransferDataAppealDetail();
        // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so every
        // row must carry id, classType, mainTeacherId and clockUseLessonCount.
        transfer.mClockInLogId = Integer.parseInt((String)map.get("id"));       // 考勤记录id
        transfer.mCourseType = Integer.parseInt((String)map.get("classType"));  // 课程类型

        // 课程名称
        transfer.mSubjectLevelName = (String)map.get("subjectLevelName");
        // classType 1 names the course by subjectName; any other value uses className, matching
        // how getView titles the row.
        if (transfer.mCourseType == 1) {
            transfer.mCourseName = (String)map.get("subjectName");
        } else {
            transfer.mCourseName = (String)map.get("className");
        }

        // 老师id、老师姓名
        transfer.mTeacherId = Integer.parseInt((String)map.get("mainTeacherId"));
        transfer.mTeacherName = (String)map.get("mainTeacherName");

        // 签到使用课时
        transfer.mClockUseLessonCount = Integer.parseInt((String)map.get("clockUseLessonCount"));

        // 上课时间
        String startTime_src = (String)map.get("startTime");
        String endTime_src = (String)map.get("endTime");

        // The start keeps both date and time, but the end keeps only the time. For example, a
        // start of "<day> 08:00:00" and an end of "<day> 09:30:00" give "<day> 08:00~09:30".
        String startTime = GlobalCode.formatDate(startTime_src, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
        String endTime = GlobalCode.formatDate(endTime_src, "yyyy-MM-dd HH:mm:ss", "HH:mm");
        transfer.mClassTime = String.format("%s~%s", startTime, endTime);

        // 创建时间
        String createTime_src = (String)map.get("createTime");
        transfer.mCreateTime = GlobalCode.formatDate(createTime_src, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");

        // 是否已超过申诉截止
        transfer.mIsDissentExpire = null;
        // The three appeal fields are optional; each stays null in the transfer when the row lacks
        // its key.
        if (map.get("isDissentExpire") != null) {
            transfer.mIsDissentExpire = Integer.parseInt((String)map.get("isDissentExpire"));
        }

        // 申诉截止时间
        transfer.mDissentExpireTime = null;
        if (map.get("dissentExpireTime") != null) {
            String dissentExpireTime_src = (String)map.get("dissentExpireTime");
            transfer.mDissentExpireTime = GlobalCode.formatDate(dissentExpireTime_src, "yyyy-MM-ddHH:mm:ss", "yyyy-MM-dd HH:mm");
        }

        // 申诉状态
        transfer.mDissentStatus = null;
        if (map.get("dissentStatus") != null) {
            transfer.mDissentStatus = Integer.parseInt((String)map.get("dissentStatus"));
        }

        intent.putExtra("TransferData", transfer);
        // The request code 200 here is the one onActivityResult above checks.
        startActivityForResult(intent, 200);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Empties the shown list at once, then asks the pullable layout to refresh. The activity calls
     * this when a tab is selected or the filter changes, and onActivityResult calls it after an OK
     * return from the detail screen.
     */
    public void autoHttpRequest() {
        synchronized (mListView) {
            // The adapter is null until the first page-1 reply with rows has been parsed, so there
            // may be nothing to clear.
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }

            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels both requests and resets the pull state. The activity calls this on every fragment
     * before it reloads one of them.
     */
    public void stopHttpRequest() {
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
    }

    public void onRefresh() {
        // Without login info no request is sent, and the pull state is reset at once.
        if (!GlobalCode.isInfoNull()) {
            this.httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        } else {
            mPullableLayout.reset();
        }
    }

    public void onLoadMore() {

        if (!GlobalCode.isInfoNull()) {
            // Example: a total of 45 gives mPageCount 3. After page 3, 3 + 1 > 3, so no request is
            // sent and the layout shows that there is no more.
            if (mCurrPage + 1 > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
                return ;
            }

            this.httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage + 1);
        } else {
            mPullableLayout.reset();
        }
    }

    private void httpRequestRefresh(String username, String token, String studentID)
    {
        List list = new ArrayList();
        list.add(new MyHttpParameters("token", token));
        list.add(new MyHttpParameters("studentId", studentID));

        // clockInType "0" selects this tab's records.
        list.add(new MyHttpParameters("clockInType", "0"));
        list.add(new MyHttpParameters("page", "1"));
        list.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));

        // Each filter value is optional and adds its parameter only when set, the same way as in
        // httpRequestMore.
        if (mClockInLogFilterTransfer != null) {
            if (mClockInLogFilterTransfer.mStudentClassId != null) {
                list.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));
            }
            if (mClockInLogFilterTransfer.mStartDate != null) {
                // A date-only filter value D becomes "D 00:00:00" for the start and "D 23:59:59"
                // for the end, so both bounding days are fully included.
                String startTime = String.format("%s 00:00:00", mClockInLogFilterTransfer.mStartDate);
                list.add(new MyHttpParameters("startTime", startTime));
            }
            if (mClockInLogFilterTransfer.mEndDate != null) {
                String endTime = String.format("%s 23:59:59", mClockInLogFilterTransfer.mEndDate);
                list.add(new MyHttpParameters("endTime", endTime));
            }
        }

        // The parameter string is appended to the clock-in log address and sent as a string
        // request; the reply arrives in onStringFinishLoading.
        String get = MyHttpParameters.parameterstoString(list);
        mHttpRequestHeader.requestString(Connection.kURL_CLOCKIN_LOG + get);
    }

    /**
     * Builds the same query as httpRequestRefresh except for the page number, and sends it through
     * the footer request so the reply is appended.
     */
    private void httpRequestMore(String username, String token, String studentID, int currPage)
    {
        List list = new ArrayList();
        list.add(new MyHttpParameters("token", token));
        list.add(new MyHttpParameters("studentId", studentID));

        list.add(new MyHttpParameters("clockInType", "0"));
        list.add(new MyHttpParameters("page", "" + currPage));
        list.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));

        if (mClockInLogFilterTransfer != null) {
            if (mClockInLogFilterTransfer.mStudentClassId != null) {
                list.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));
            }
            if (mClockInLogFilterTransfer.mStartDate != null) {
                String startTime = String.format("%s 00:00:00", mClockInLogFilterTransfer.mStartDate);
                list.add(new MyHttpParameters("startTime", startTime));
            }
            if (mClockInLogFilterTransfer.mEndDate != null) {
                String endTime = String.format("%s 23:59:59", mClockInLogFilterTransfer.mEndDate);
                list.add(new MyHttpParameters("endTime", endTime));
            }
        }

        String get = MyHttpParameters.parameterstoString(list);
        mHttpRequestFooter.requestString(Connection.kURL_CLOCKIN_LOG + get);
    }

    public void onStringFinishLoading(MyHttpRequest request, String result) {
        // Replies are matched by object. A reply from any other request parses nothing but still
        // updates the footer state below.
        if (request.equals(mHttpRequestHeader)) {
            this.parserRefresh(result);
        } else if (request.equals(mHttpRequestFooter)) {
            this.parserMore(result);
        }

        // Runs after either parser, so mCurrPage and mPageCount already reflect this reply.
        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }

    /**
     * A failed request leaves the list and the page counters unchanged and only restores the pull
     * state from them.
     */
    public void onStringFailWithError(MyHttpRequest request) {

        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }

    private void parserRefresh(String str) {

        try {

            // mJsonParser comes from MyFragment. A null result stops parsing and leaves the
            // current list as it is.
            JSONObject jsonObject = mJsonParser.error(str);
            if (jsonObject == null) return ;

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // An empty outer data array leaves the adapter, the page counters and the no-data
            // image unchanged.
            if (jsonArray.length() > 0) {

                // Only the first element is used; it carries total and the inner data array of
                // rows.
                JSONObject child = jsonArray.getJSONObject(0);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                mCurrPage = 1;
                // Example: a total of 41 with page size 20 gives ceil(2.05) = 3 pages. A total of
                // 0 gives 0 pages, which stops load-more.
                mPageCount = (int)Math.ceil(1.0f * child.getInt("total") / kPAGE_SIZE);
                JSONArray data = child.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);

                    Map<String, String> dictionary = new HashMap<String, String>();
                    // Every key of the row is copied through GlobalCode.jsonGetString with null as
                    // the fallback, so later code reads all fields from one Map<String, String>.
                    Iterator<String> iterator = item.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        dictionary.put(key, GlobalCode.jsonGetString(item, key, null));
                    }
                    list.add(dictionary);
                }

                // A new adapter replaces the old one, discarding the rows shown before the
                // refresh.
                mCustomAdapter = new CustomAdapter(this.getContext(), list);
                mListView.setAdapter(mCustomAdapter);

                // The no-data image is shown only when the page-1 reply holds no rows.
                if (mCustomAdapter.mData.size() > 0) {
                    mImageView_nodata.setVisibility(View.INVISIBLE);
                } else {
                    mImageView_nodata.setVisibility(View.VISIBLE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String str) {
        try {

            JSONObject jsonObject = mJsonParser.error(str);
            if (jsonObject == null) return ;

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray.length() <= 0) return ;

            JSONObject child = jsonArray.getJSONObject(0);
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            // The page number comes from the reply's currentPage rather than from mCurrPage + 1,
            // so the counters follow what the server returned.
            mCurrPage = child.getInt("currentPage");
            mPageCount = (int)Math.ceil(1.0 * child.getInt("total") / kPAGE_SIZE);
            JSONArray data = child.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                Map<String, String> dictionary = new HashMap<String, String>();
                Iterator<String> iterator = item.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    dictionary.put(key, GlobalCode.jsonGetString(item, key, null));
                }
                list.add(dictionary);
            }

            // Appends to the adapter that parserRefresh built, so a page-1 reply must have been
            // parsed before any next-page reply arrives.
            mCustomAdapter.mData.addAll(list);
            mCustomAdapter.notifyDataSetChanged();

            if (mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            } else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the rows as maps of strings and builds each list row from them. onItemClick,
     * parserMore and autoHttpRequest read or change mData directly.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * Shared backing list: parserMore appends to it and autoHttpRequest clears it, each
         * followed by notifyDataSetChanged.
         */
        public List mData;

        public CustomAdapter(Context context, List data) {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Parses a "yyyy-MM-dd HH:mm:ss" string and reformats it with format; if parsing fails,
         * the input is returned unchanged. For example, "<day> 09:30:00" with "HH:mm" gives
         * "09:30".
         */
        private String getFormatDate(String dateStr, String format)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date date = null;
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date == null) {
                return dateStr;
            }
            SimpleDateFormat getFormatDate = new SimpleDateFormat(format);
            return getFormatDate.format(date);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view and inflates a new one only when none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_clockinlog_row, parent, false);
            }

            Map map = (Map)mData.get(position);

            TextView textView_classname = (TextView) convertView.findViewById(R.id.textView_classname);
            TextView textView_date = (TextView) convertView.findViewById(R.id.textView_date);
            TextView textView_content = (TextView) convertView.findViewById(R.id.textView_content);
            TextView textView_type = (TextView) convertView.findViewById(R.id.textView_type);

            // Uses the same title rule as onItemClick: classType 1 shows "subject（level）", and any
            // other value shows className.
            Integer classType = Integer.parseInt((String) map.get("classType"));
            if (classType.intValue() == 1) {
                String subjectName = (String)map.get("subjectName");
                String subjectLevelName = (String)map.get("subjectLevelName");
                String str = String.format("%s（%s）", subjectName, subjectLevelName);
                textView_classname.setText(str);
            } else {
                String className = (String) map.get("className");
                textView_classname.setText(className);
            }

            String createTime = (String) map.get("createTime");
            String startTime = (String) map.get("startTime");
            String endTime = (String) map.get("endTime");
            // The start shows date and time and the end only its time, as in onItemClick.
            String str = String.format("%s~%s", GlobalCode.formatDate(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"), this.getFormatDate(endTime, "HH:mm"));
            textView_date.setText(str);
            // The content line shows only the time part of createTime.
            textView_content.setText(this.getFormatDate(createTime, "HH:mm"));
            textView_content.setTextColor(Color.parseColor("#6bb0f3"));

            String dissentStatus = (String) map.get("dissentStatus");
            // A dissentStatus of "2" gives the red "申诉中" label; any other or missing value gives
            // the blue "已上课" label. Testing for null first keeps equals from being called on a
            // missing key.
            if (dissentStatus != null && dissentStatus.equals("2")) {
                textView_type.setText("申诉中");
                textView_type.setTextColor(Color.parseColor("#ffffffff"));
                textView_type.setBackgroundColor(Color.parseColor("#e60012"));
            } else {
                textView_type.setText("已上课");
                textView_type.setTextColor(Color.parseColor("#ffffffff"));
                textView_type.setBackgroundColor(Color.parseColor("#6bb0f3"));
            }

            return convertView;
        }
    }
}
