/*
 * Shows a pull-to-refresh, paged list of absence clock-in records (clockInType "1"), optionally
 * narrowed by class and date range. A pull down or autoHttpRequest fetches page 1 through
 * mHttpRequestHeader and replaces the adapter. A pull up fetches the next page through
 * mHttpRequestFooter and appends to it. The completion callback tells the two apart by request
 * identity, then uses mCurrPage and mPageCount to either allow or block further loading. Tapping a
 * row packs its fields into a TransferDataAppealDetail and opens the detail screen for a result.
 * An OK result reloads the list from page 1.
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

public class AbsentListFragment extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {

    private View mView;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private ImageView mImageView_nodata;

    private CustomAdapter mCustomAdapter;

    private MyHttpRequest mHttpRequestHeader, mHttpRequestFooter;

    /**
     * Set by the caller before a refresh. Each non-null part adds one query parameter to both
     * request kinds.
     */
    public TransferDataFilter mClockInLogFilterTransfer;
    /**
     * Read only in onActivityCreated, so it must be set before that runs to trigger the initial
     * load.
     */
    public boolean mIsAutoRequest = false;

    /**
     * mPageCount starts at 0, so a load-more before any successful refresh is refused at once.
     */
    private int mCurrPage = 1, mPageCount = 0;
    /**
     * Sent as pageSize and also used to turn the server's total into a page count, so both must
     * agree.
     */
    private final int kPAGE_SIZE = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_clockinlog, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, not in onCreateView, from the mView inflated there.
        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);

        mPullableLayout.initWithContext(this.getContext());

        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);

        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        // Two separate request objects let onStringFinishLoading tell a refresh reply from a
        // load-more reply by identity.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        if (mIsAutoRequest)
            mPullableLayout.autoRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 300 is the request code used in onItemClick. Only an OK return from that detail screen
        // triggers a reload.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK)
            autoHttpRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Cancels both pending loads and resets the pull state before leaving, so no reply is
        // parsed while the detail screen is up.
        stopHttpRequest();

        Intent intent = new Intent(this.getContext(), ClockInLogDetailActivity.class);

        Map<String, String> map = (Map<String, String>) mCustomAdapter.mData.get(position);

        TransferDataAppealDetail detailTransfer = new TransferDataAppealDetail();
        // parseInt throws if "id", "classType", "mainTeacherId" or "clockUseLessonCount" is
        // missing or non-numeric.
        detailTransfer.mClockInLogId = Integer.parseInt(map.get("id"));
        detailTransfer.mCourseType = Integer.parseInt(map.get("classType"));
        detailTransfer.mSubjectLevelName = map.get("subjectLevelName");

        // Uses the same rule as the row display: class type 1 shows the subject name, and anything
        // else shows the class name.
        if (detailTransfer.mCourseType == 1)
            detailTransfer.mCourseName = map.get("subjectName");
        else
            detailTransfer.mCourseName = map.get("className");

        detailTransfer.mTeacherId = Integer.parseInt(map.get("mainTeacherId"));
        detailTransfer.mTeacherName = map.get("mainTeacherName");

        detailTransfer.mClockUseLessonCount = Integer.parseInt(map.get("clockUseLessonCount"));

        String startTime = map.get("startTime");
        String endTime = map.get("endTime");
        // The start keeps its date, while the end keeps only hour and minute. Joined with "~", the
        // same-day range reads as one date followed by two times.
        String formatStartTime = GlobalCode.formatDate(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
        String formatEndTime = GlobalCode.formatDate(endTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");
        detailTransfer.mClassTime = String.format("%s~%s", formatStartTime,formatEndTime);

        String createTime = map.get("createTime");
        detailTransfer.mCreateTime = GlobalCode.formatDate(createTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");

        // The three dissent fields are optional and stay null when the record lacks them.
        detailTransfer.mIsDissentExpire = null;
        if (map.get("isDissentExpire") != null)
            detailTransfer.mIsDissentExpire = Integer.parseInt(map.get("isDissentExpire"));

        detailTransfer.mDissentExpireTime = null;
        if (map.get("dissentExpireTime") != null)
            detailTransfer.mDissentExpireTime = GlobalCode.formatDate(map.get("dissentExpireTime"), "yyyy-MM-ddHH:mm:ss", "yyyy-MM-dd HH:mm");

        detailTransfer.mDissentStatus = null;
        if (map.get("dissentStatus") != null)
            detailTransfer.mDissentStatus = Integer.parseInt(map.get("dissentStatus"));

        intent.putExtra("TransferData", detailTransfer);

        startActivityForResult(intent, 300);

        this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Empties the visible rows first so old data is not shown during the reload. It needs
     * onActivityCreated to have run, since it locks on and uses the views set there.
     */
    public void autoHttpRequest(){

        synchronized(mListView){

            if (mCustomAdapter != null){
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }

            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancelling an idle request is expected here, because onItemClick calls this whatever state
     * the loads are in.
     */
    public void stopHttpRequest(){

        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();

        mPullableLayout.reset();
    }

    @Override
    public void onRefresh() {
        // Without login info no request is sent, and the reset just ends the pull animation.
        if (!GlobalCode.isInfoNull()){

            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        }
        else{
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {
        if (!GlobalCode.isInfoNull()){

            // Example: total 45 gives mPageCount 3. After page 3, currPage would be 4, which
            // exceeds 3, so the footer reports no more without a request.
            int currPage = mCurrPage + 1;
            if (currPage > mPageCount){
                mPullableLayout.setPullLoadNoMore();
                return;
            }

            httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage + 1);
        }
        else{
            mPullableLayout.reset();
        }
    }

    /**
     * Always asks for page 1. The token comes from the password argument and the student id from
     * backcode.
     */
    private void httpRequestRefresh(String username, String password, String backcode){

        List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
        parameters.add(new MyHttpParameters("token", password));
        parameters.add(new MyHttpParameters("studentId", backcode));
        parameters.add(new MyHttpParameters("clockInType", "1"));
        parameters.add(new MyHttpParameters("page", "1"));
        parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));

        if (mClockInLogFilterTransfer != null){

            if (mClockInLogFilterTransfer.mStudentClassId != null)
                parameters.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));

            if (mClockInLogFilterTransfer.mStartDate != null){

                // Filter dates are widened to whole days: 00:00:00 on the start date through
                // 23:59:59 on the end date.
                String startTime = String.format("%s 00:00:00",mClockInLogFilterTransfer.mStartDate);
                parameters.add(new MyHttpParameters("startTime", startTime));
            }

            if (mClockInLogFilterTransfer.mEndDate != null){

                String endTime = String.format("%s 23:59:59",mClockInLogFilterTransfer.mEndDate);
                parameters.add(new MyHttpParameters("endTime", endTime));
            }
        }

        // The encoded parameters are appended straight onto the clock-in log URL, so the request
        // is a plain URL fetch.
        String url = Connection.kURL_CLOCKIN_LOG + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestHeader.requestString(url);
    }

    /**
     * Identical to httpRequestRefresh except for the page number and the footer request object.
     */
    private void httpRequestMore(String username, String password, String backcode, int currPage){

        List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
        parameters.add(new MyHttpParameters("token", password));
        parameters.add(new MyHttpParameters("studentId", backcode));
        parameters.add(new MyHttpParameters("clockInType", "1"));
        parameters.add(new MyHttpParameters("page", "" + currPage));
        parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));

        if (mClockInLogFilterTransfer != null){

            if (mClockInLogFilterTransfer.mStudentClassId != null)
                parameters.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));

            if (mClockInLogFilterTransfer.mStartDate != null){

                String startTime = String.format("%s 00:00:00",mClockInLogFilterTransfer.mStartDate);
                parameters.add(new MyHttpParameters("startTime", startTime));
            }

            if (mClockInLogFilterTransfer.mEndDate != null){

                String endTime = String.format("%s 23:59:59",mClockInLogFilterTransfer.mEndDate);
                parameters.add(new MyHttpParameters("endTime", endTime));
            }
        }

        String url = Connection.kURL_CLOCKIN_LOG + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestFooter.requestString(url);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String data) {
        if(request.equals(mHttpRequestHeader)){
            parserRefresh(data);
        }
        else if(request.equals(mHttpRequestFooter)){
            parserMore(data);
        }

        // Runs after either parse, and even when parsing returned early. Example: after a refresh
        // with total 15, mPageCount is 1 and 1+1 exceeds it, so loading more is blocked.
        if (mCurrPage + 1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }
        else{
            mPullableLayout.scrollBack();
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // A failure leaves the page counters unchanged, so the same check keeps the previous
        // paging state.
        if (mCurrPage + 1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }
        else{
            mPullableLayout.scrollBack();
        }
    }

    /**
     * The response is expected to hold a "data" array whose first element carries "total" and an
     * inner "data" array of records. If mJsonParser.error yields null or the outer array is empty,
     * the adapter and counters keep their earlier values.
     */
    private void parserRefresh(String data){

        try {
            JSONObject resultobj = mJsonParser.error(data);
            if (resultobj == null)
                return;

            JSONArray dataarray = resultobj.getJSONArray("data");
            if (dataarray.length() <= 0)
                return;

            JSONObject jsonobj = dataarray.getJSONObject(0);

            List datainfo = new ArrayList();

            mCurrPage = 1;
            // Example: total 41 with page size 20 gives ceil(2.05), which is 3 pages. The counters
            // are updated before the records are read, so a JSONException in the loop leaves them
            // updated without a new adapter.
            mPageCount = (int) Math.ceil(jsonobj.getInt("total") * 1.0f / kPAGE_SIZE);

            JSONArray mealarray = jsonobj.getJSONArray("data");
            for (int i = 0; i < mealarray.length(); i++) {
                JSONObject jsonOBJ = mealarray.getJSONObject(i);
                Map<String, String> data2 = new HashMap<String, String>();

                Iterator<String> iterator = jsonOBJ.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each record becomes a map of string values. A key the helper cannot read
                    // maps to null.
                    String value = GlobalCode.jsonGetString(jsonOBJ, key, null);
                    data2.put(key, value);
                }

                datainfo.add(data2);
            }

            // A new adapter replaces the list wholesale, which also drops any rows appended by
            // earlier load-mores.
            mCustomAdapter = new CustomAdapter(this.getContext(), datainfo);
            mListView.setAdapter(mCustomAdapter);

            // The no-data image is shown only when the page came back with zero records.
            if (mCustomAdapter.mData.size() > 0)
                mImageView_nodata.setVisibility(View.INVISIBLE);
            else
                mImageView_nodata.setVisibility(View.VISIBLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String data){

        try {
            JSONObject resultobj = mJsonParser.error(data);
            if (resultobj == null)
                return;

            JSONArray dataarray = resultobj.getJSONArray("data");
            if (dataarray.length() <= 0)
                return;

            JSONObject jsonobj = dataarray.getJSONObject(0);

            List datainfo = new ArrayList();

            // The current page is taken from the server's "currentPage" rather than incremented
            // locally. The page count is recomputed from the latest total.
            mCurrPage = jsonobj.getInt("currentPage");
            mPageCount = (int) Math.ceil(jsonobj.getInt("total") * 1.0 / kPAGE_SIZE);

            JSONArray mealarray = jsonobj.getJSONArray("data");
            for (int i = 0; i < mealarray.length(); i++) {
                JSONObject jsonOBJ = mealarray.getJSONObject(i);
                Map<String, String> data2 = new HashMap<String, String>();

                Iterator<String> iterator = jsonOBJ.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = GlobalCode.jsonGetString(jsonOBJ, key, null);
                    data2.put(key, value);
                }

                datainfo.add(data2);
            }

            // Appends to the adapter built by the last successful refresh. The fragment mutates
            // mData directly and must notify the adapter itself.
            mCustomAdapter.mData.addAll(datainfo);
            mCustomAdapter.notifyDataSetChanged();

            if (mCustomAdapter.mData.size() > 0)
                mImageView_nodata.setVisibility(View.INVISIBLE);
            else
                mImageView_nodata.setVisibility(View.VISIBLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the list with a raw List of string maps. mData is public because the fragment clears,
     * appends to, and reads it directly.
     */
    private class CustomAdapter extends BaseAdapter {

        public List mData;
        private LayoutInflater mInflater = null;

        public CustomAdapter(Context context, List list) {

            super();
            mData = list;
            mInflater = LayoutInflater.from(context);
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
            // The row position doubles as the id. onItemClick likewise indexes mData by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView when given. Every text view below is set on every call, so a
            // recycled row never keeps an earlier record's text or colors.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.listview_clockinlog_row, parent, false);

            Map<String, String> data = (Map<String, String>) mData.get(position);

            TextView textView_classname = (TextView) convertView.findViewById(R.id.textView_classname); //班级
            TextView textView_date = (TextView) convertView.findViewById(R.id.textView_date); //上课时间
            TextView textView_content = (TextView) convertView.findViewById(R.id.textView_content); //创建时间
            TextView textView_type = (TextView) convertView.findViewById(R.id.textView_type); //旷状态

            // "classType" must be present and numeric, or parseInt throws while the row is drawn.
            Integer classType = Integer.parseInt(data.get("classType"));

            if (classType == 1) {
                String subjectName = (String) data.get("subjectName");
                String subjectLevelName = (String) data.get("subjectLevelName");
                // Example: subject "Piano" with level "Grade 2" shows "Piano（Grade 2）", using
                // full-width parentheses.
                textView_classname.setText(String.format("%s（%s）",subjectName, subjectLevelName));
            }
            else {
                String className = (String) data.get("className");
                textView_classname.setText(className);
            }

            String createTime = (String) data.get("createTime");

            String startTime = (String) data.get("startTime");
            String endTime = (String) data.get("endTime");

            // The start keeps its date, while the end is cut to hour and minute by getFormatDate.
            textView_date.setText(String.format("%s~%s", GlobalCode.formatDate(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"),getFormatDate(endTime, "HH:mm")));

            // Only the time of day of the creation stamp is shown, in red.
            textView_content.setText(getFormatDate(createTime, "HH:mm"));
            textView_content.setTextColor(Color.parseColor("#e60012"));

            //申诉状态
            String dissentStatus = (String) data.get("dissentStatus");
            //是否是申诉中
            if (dissentStatus != null && dissentStatus.equals("2")) {
                textView_type.setText("申诉中");
                textView_type.setTextColor(Color.parseColor("#ffffffff"));
                textView_type.setBackgroundColor(Color.parseColor("#e60012"));
            }
            else {
                textView_type.setText("旷课");
                textView_type.setTextColor(Color.parseColor("#ffffffff"));
                textView_type.setBackgroundColor(Color.parseColor("#ff3a64"));
            }


            return convertView;
        }

        //"yyyy-MM-dd HH:mm:ss"
        private String getFormatDate(String dateStr, String formatStr){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date == null) {
                return dateStr;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            String timestr = sdf.format(date);

            return timestr;
        }
    }
}
