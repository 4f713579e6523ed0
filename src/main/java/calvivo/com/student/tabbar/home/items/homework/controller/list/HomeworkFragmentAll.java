/*
 * A pull-to-refresh, paged list of homework records fetched from the server, optionally filtered
 * by subject level or by class. Pulling down calls onRefresh, which asks for page 1 through the
 * header request. Pulling up calls onLoadMore, which asks for the next page through the footer
 * request. onStringFinishLoading tells the two responses apart by which request object finished: a
 * refresh replaces the adapter, and a load-more appends to it. Both paths reset mCurrPage and
 * mPageCount, which then decide whether the pull layout shows "no more" or scrolls back. Tapping a
 * row opens a content activity for result, and a successful return marks that row read.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import calvivo.com.student.tabbar.home.items.homework.controller.content.HomeworkContentListActivity;
import calvivo.com.student.tabbar.home.items.homework.model.list.HomeworkListData;
import code.common.model.Connection;

public class HomeworkFragmentAll extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {

    /**
     * Stays null until the first refresh response is parsed successfully. Load-more parsing, row
     * taps and onActivityResult all rely on it already existing.
     */
    private CustomAdapter mCustomAdapter;
    /**
     * There are two separate request objects so that onStringFinishLoading can route a response by
     * identity: the header one always fetches page 1, and the footer one fetches later pages.
     */
    protected MyHttpRequest mHttpRequestHeader;
    protected MyHttpRequest mHttpRequestFooter;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private ImageView mImageView_nodata;
    //属性==================
    private int mCurrPage = 1;
    /**
     * This is the total page count derived from the server's total. It starts at 0, so before any
     * response the next-page check (1 + 1 > 0) reports that there is no more to load.
     */
    private int mPageCount = 0;
    /**
     * Sent as pageSize in every request, and used as the divisor when turning the server's record
     * total into a page count.
     */
    protected final int kPAGE_SIZE = 20;
    private View mView;

    //接收参数，是否是科目or空白
    //接收每条记录，科目，班级
    //接收学科等级id
    //接收报名的班级id
    public Integer mRecevieClassType = null;
    /**
     * mRecevieClassType picks the filter: null lists everything, 1 sends this subject level id,
     * and 0 sends mReceiveClassId. Any other value makes both request builders send nothing.
     */
    public Integer mReceiveSubjectLevelId = null;
    public Integer mReceiveClassId = null;

    /**
     * This is the row last tapped in onItemClick. It is the same object held in the adapter's
     * list, so setting its isRead flag and notifying the adapter redraws that row.
     */
    private HomeworkListData mTransferData;
    //生命周期===============================
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalCode.print("HomeworkFragmentAll onCreateView");
        // The root view is kept in mView so that onViewCreated can look up its children from it.
        mView = inflater.inflate(R.layout.activity_homework_list, container, false);
        return mView;
    }
    /**
     * Creates the views and both request objects. It must run before autoHttpRequest,
     * stopHttpRequest, onRefresh or onDestroy, because all of them use what is assigned here.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlobalCode.print("HomeworkFragmentAll onViewCreated");
        //属性初始化
        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);
        mPullableLayout.initWithContext(this.getContext());
        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);
        //代理设置
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);
        // The fragment is passed in as owner. Its onStringFinishLoading and onStringFailWithError
        // compare the finished request against these two fields.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 400 matches the startActivityForResult call in onItemClick. Only RESULT_OK
        // flips the tapped record to read, which hides its red dot in getView.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            mTransferData.isRead = 1;
            mCustomAdapter.notifyDataSetChanged();
        }
    }


    public void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ HomeworkFragmentAll onDestroy");
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    //开启自动刷新
    public void autoHttpRequest() {
        // The old rows are cleared and redrawn before autoRefresh, so stale entries don't stay
        // visible while page 1 reloads. The null check covers the case where no refresh has parsed
        // yet and there is no adapter.
        synchronized (mListView) {
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels both requests and then resets the pull layout. Without the reset, the refresh or
     * load indicator would stay up waiting for a response that was cancelled.
     */
    public void stopHttpRequest() {
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
    }

    //=============刷新代理==============
    public void onRefresh() {
        // Without login info, no request is sent and the layout is reset, so the pull indicator is
        // dismissed.
        if (!GlobalCode.isInfoNull()) {
            String username = GlobalCode.username;
            String token = GlobalCode.token;
            String studentID = GlobalCode.studentID;
            httpRequestRefresh(username, token, studentID);
        } else {
            mPullableLayout.reset();
        }
    }

    public void onLoadMore() {
        if (!GlobalCode.isInfoNull()) {
            //检查是否最后一页
            int page = mCurrPage + 1;
            if (page > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
                return;
            }
            //执行请求
            String username = GlobalCode.username;
            String token = GlobalCode.token;
            String studentID = GlobalCode.studentID;
            httpRequestMore(username, token, studentID, page);
        } else {
            mPullableLayout.reset();
        }
    }

    //下拉刷新
    protected void httpRequestRefresh(String username, String token, String studentID) {
        //作业列表
        if(mRecevieClassType == null) {
            //未直接选科目班级,列出所有作业
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            // All three branches call the same list URL with page fixed at 1. They differ only in
            // the optional subjectLevelId or classId filter parameter.
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            parameters.add(new MyHttpParameters("page", "" + 1));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            // The parameters are serialised into a string that is appended directly after
            // kURL_HOMEWORK_LIST.
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestHeader.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }else if(mRecevieClassType == 1){
            //列出指定科目的作业
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            //科目id
            parameters.add(new MyHttpParameters("subjectLevelId", ""+mReceiveSubjectLevelId));
            parameters.add(new MyHttpParameters("page", "" + 1));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestHeader.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }else if(mRecevieClassType == 0){
            //列出指定班级的作业
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            //班级id
            parameters.add(new MyHttpParameters("classId", ""+mReceiveClassId));
            parameters.add(new MyHttpParameters("page", "" + 1));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestHeader.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }
    }

    //上拉加载
    protected void httpRequestMore(String username, String token, String studentID, int page) {
        //家庭作业列表
        if(mRecevieClassType == null) {
            //当前所有列表
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            // These branches mirror the refresh ones, but the page number comes from onLoadMore
            // and they use the footer request. That makes the response go to parserMore, which
            // appends instead of replacing.
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            parameters.add(new MyHttpParameters("page", "" + page));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestFooter.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }else if(mRecevieClassType == 1) {
            //单个科目列表
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            //科目id
            parameters.add(new MyHttpParameters("subjectLevelId", "" + mReceiveSubjectLevelId));
            parameters.add(new MyHttpParameters("page", "" + page));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestFooter.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }else if(mRecevieClassType == 0) {
            //单个班级列表
            List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
            parameters.add(new MyHttpParameters("token", token));
            parameters.add(new MyHttpParameters("studentId", studentID));
            //班级id
            parameters.add(new MyHttpParameters("classId", "" + mReceiveClassId));
            parameters.add(new MyHttpParameters("page", "" + page));
            parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            String parametersStr = MyHttpParameters.parameterstoString(parameters);
            mHttpRequestFooter.requestString(Connection.kURL_HOMEWORK_LIST + parametersStr);
        }
    }

    //网络代理===============
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        // Matching by request object is what separates a replacing refresh from an appending
        // load-more. Both share this one callback.
        if (request.equals(mHttpRequestHeader)) {
            //解析下拉刷新内容
            parserRefresh(string);
        } else if (request.equals(mHttpRequestFooter)) {
            //解析上拉加载
            parserMore(string);
        }
        //是否还有下一页
        int page = mCurrPage + 1;
        // Runs after either parse, including one that returned early, in which case the old
        // counters are used. For example, total 45 gives 3 pages: after page 3, 4 > 3 shows "no
        // more"; after page 2, the indicator just scrolls back.
        if (page > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }

    public void onStringFailWithError(MyHttpRequest request) {
        // A failure changes no list data or counters. It only decides how the indicator is
        // dismissed, and because mCurrPage was not advanced, the next pull asks for the same page
        // again.
        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }


    //解析====================
    private void parserRefresh(String string) {
        try {
            // When mJsonParser.error yields null, parsing stops and the current list and page
            // counters stay as they were.
            JSONObject json = mJsonParser.error(string);
            if (json == null) {
                return;
            }

            // The expected shape is an outer "data" array whose first element holds "total" and an
            // inner "data" array of records. An empty outer array leaves everything untouched.
            JSONArray temp = json.getJSONArray("data");
            if (temp.length() <= 0) {
                return;
            }

            JSONObject jsonObject = temp.getJSONObject(0);

            List<HomeworkListData> list = new ArrayList<HomeworkListData>();
            mCurrPage = 1;
            // Float division and then ceil: total 45 gives 45 / 20 = 2.25, which becomes 3 pages;
            // total 40 gives exactly 2; total 0 gives 0 pages.
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") * 1.0f / kPAGE_SIZE);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Every field of a record is copied into a string map, using
                // GlobalCode.jsonGetString with a null fallback. HomeworkListData is then built
                // from that map.
                Map data = new HashMap<String, String>();
                Iterator iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = GlobalCode.jsonGetString(object, key, null);
                    data.put(key, value);
                }
                list.add(new HomeworkListData(data));
            }
            // A new adapter replaces the old one on every refresh, so previously loaded pages are
            // dropped. An empty result shows the no-data image.
            mCustomAdapter = new CustomAdapter(getContext(), list);
            mListView.setAdapter(mCustomAdapter);
            if(mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String string) {
        try {
            JSONObject json = mJsonParser.error(string);
            if (json == null) {
                return;
            }

            JSONArray temp = json.getJSONArray("data");
            if (temp.length() <= 0) {
                return;
            }

            JSONObject jsonObject = temp.getJSONObject(0);
            List<HomeworkListData> list = new ArrayList<HomeworkListData>();
            // The current page is taken from the server's currentPage rather than incremented
            // locally, so the next onLoadMore asks for the page after the one the server reports.
            mCurrPage = jsonObject.getInt("currentPage");
            //一共有多少个记录
            int total = jsonObject.getInt("total");
            //一共有多少页
            double p1 = 1.0;
            double p2 = (double) total;
            double p3 = kPAGE_SIZE;
            // This is the same page-count formula as in the refresh, done in doubles: total 41
            // gives 41 / 20 = 2.05, which becomes 3 pages.
            double p = p2 * p1 / p3;
            mPageCount = (int) Math.ceil(p);

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Map data = new HashMap<String, String>();
                Iterator iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = GlobalCode.jsonGetString(object, key, null);
                    data.put(key, value);
                }
                list.add(new HomeworkListData(data));
            }

            // Appends to the existing adapter's list in place, which depends on a refresh having
            // created mCustomAdapter first.
            mCustomAdapter.mData.addAll(list);
            mCustomAdapter.notifyDataSetChanged();
            if(mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //listview的item事件
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this.getContext(), HomeworkContentListActivity.class);
        //从哪个界面切换过来的
        intent.putExtra("goBackActivity", 0);
        // The position indexes straight into mData, the list this adapter draws. Keeping the
        // reference lets onActivityResult mark this same record read.
        mTransferData = (HomeworkListData) mCustomAdapter.mData.get(i);
        intent.putExtra("TransferData", (HomeworkListData) mCustomAdapter.mData.get(i));
        // Request code 400 is the value onActivityResult checks before marking the record read.
        startActivityForResult(intent, 400);
        // Applies the slide-in-from-right transition to the activity being opened.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    //自定义列表内容
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        public List mData;

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int i) {
            return mData.get(i);
        }

        public long getItemId(int i) {
            // The item id is simply the row position.
            return i;
        }

        public CustomAdapter(Context context, List data) {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, and a new one is inflated only when none is supplied.
            // The child views are still looked up on every call.
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_homework_row, viewGroup, false);
            }
            HomeworkListData data = (HomeworkListData) getItem(i);
            TextView textView_name = (TextView) view.findViewById(R.id.textView_name);
            TextView textView_teacher = (TextView) view.findViewById(R.id.textView_teacher);
            TextView textView_date = (TextView) view.findViewById(R.id.textView_date);
            TextView textView_text = (TextView) view.findViewById(R.id.textView_text);
            ImageView imageView_dot = (ImageView) view.findViewById(R.id.imageView_dot);


            // The title is the class name when present. Otherwise it is the subject name and level
            // name joined with no separator.
            if(data.className == null){
                //没有班级名,只有科目名+阶段名
                textView_name.setText(data.subjectName + data.subjectLevelName);
            }else{
                //有班级名
                textView_name.setText(data.className);
            }

            textView_teacher.setText(data.teacherName);

            // The creation time is reformatted to minute precision and prefixed with the
            // "published at" label.
            textView_date.setText("发布于" + getFormatDate(data.createTime, "yyyy-MM-dd HH:mm"));

            textView_text.setText(data.content);
            //如果是0就是没读过,就显示红点,如果1就是读过
            if(data.isRead == 0) {
                imageView_dot.setVisibility(View.VISIBLE);
            }else{
                imageView_dot.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Parses the server's seconds-precision timestamp and reformats it with the given pattern.
         * A null input gives an empty string, and text that fails to parse is returned unchanged.
         */
        private String getFormatDate(String strDate, String pattern) {
            if (strDate == null) {
                return "";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                return strDate;
            }
            sdf = new SimpleDateFormat(pattern);
            return sdf.format(date);
        }
    }
}
