/*
 * Shows one of three paged record lists (attended, leave, or absence) for a class passed in
 * through the Intent. onCreate reads the record kind and class data, fills the header and starts a
 * refresh. Pull-down and pull-up callbacks send page requests through two separate MyHttpRequest
 * objects. onStringFinishLoading tells them apart by identity, parses the JSON into string maps
 * and either replaces or extends the adapter's list. mCurrPage and mPageCount are shared between
 * the parsers and the pull callbacks, and decide when loading more stops.
 */
package calvivo.com.student.tabbar.home.items.myclasses.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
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
import calvivo.com.student.tabbar.home.items.myclasses.model.TransferData;
import code.common.model.Connection;

/**
 * Acts as the PullableLayout listener for refresh and load-more, and as the callback target of its
 * MyHttpRequest objects through the overridden onStringFinishLoading and onStringFailWithError.
 */
public class MyClassesRecordActivity extends MyAppCompatActivity implements PullableLayout.PullableListener{
    /**
     * Record kind taken from the Intent: 2 attended, 3 leave, 4 absence. It picks the title, the
     * endpoint and filter parameters, the parsing path and the row rendering.
     */
    private int mRequestType ;
    private TransferData mTransferData;
    private TextView mTextViewName, mTextViewType;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private CustomAdapter mCustomAdapter;

    /**
     * Last page loaded. Refresh resets it to 1, and load-more takes it from the server's
     * currentPage.
     */
    private int mCurrPage = 1;
    /**
     * Stays 0 until a refresh response arrives. Until then onLoadMore sees 1 + 1 > 0 and reports
     * no more data, so no load-more request is sent before the first page.
     */
    private int mPageCount = 0;
    /**
     * Sent as pageSize and also used as the divisor when page count is derived from the total, so
     * both must agree.
     */
    private final int kPAGE_SIZE = 20;
    /**
     * Two request objects are kept so the finish callback can tell a refresh reply from a
     * load-more reply by comparing the request instance.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;


    private ImageView mImageView_nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclasses_record);

        // Missing extra yields 0, which matches no case here or in the request builders: the title
        // stays unset and no request is sent.
        mRequestType = (int) getIntent().getIntExtra("RequestType",0);
        // Required: its classType, subject names and studentClassId are read right below and in
        // every request and filter.
        mTransferData = (TransferData) getIntent().getSerializableExtra("TransferData");

        // title
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        switch (mRequestType){
            case 2:mNavigationBarTitle.setText("上课记录");break;
            case 3:mNavigationBarTitle.setText("请假记录");break;
            case 4:mNavigationBarTitle.setText("旷课记录");break;
            default:break;
        }

        mEnableHideKeyboard = false;

        mTextViewName = findViewById(R.id.textView_name);
        mTextViewType = findViewById(R.id.textView_type);
        mPullableLayout = findViewById(R.id.pullableLayout);
        mListView = findViewById(R.id.listView);
        mPullableLayout.initWithContext(this);
        mImageView_nodata = findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
        // Both branches build the same name text; only the type label differs, classType 1 meaning
        // one-to-one and anything else a group class.
        if (mTransferData.classType == 1){// 一对一
            mTextViewName.setText(String.format("%s(%s)",mTransferData.subjectName,mTransferData.subjectLevelName));
            mTextViewType.setText("一对一");
        }else {
            mTextViewName.setText(String.format("%s(%s)",mTransferData.subjectName,mTransferData.subjectLevelName));
            mTextViewType.setText("集体课");
        }

        // 进入之后刷新
        mPullableLayout.autoRefresh();


        GlobalCode.print("MyClassesRecordActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ MyClassesRecordActivity onDestroy");

        // Both pending requests are cancelled so no reply is parsed into views of a destroyed
        // activity.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }


    @Override
    public void goBack() {
        // REORDER_TO_FRONT brings an existing MyClassesInfoActivity in the task forward instead of
        // stacking a new one on top.
        Intent intent = new Intent(this,MyClassesInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // finish() is deferred by 300 ms on a worker thread, so this screen closes only after the
        // info screen has been started.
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
    public void onRefresh() {
        // When GlobalCode reports missing info, no request is made and the layout is only reset,
        // so the refresh indicator does not hang.
        if (!GlobalCode.isInfoNull()){
            httpRequestRefresh(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,""+mTransferData.teacherId,""+mTransferData.studentClassId);
        }else {
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {
        if (!GlobalCode.isInfoNull()){
            // Example: total 45 gives mPageCount 3. After refresh mCurrPage is 1, so pages 2 and 3
            // are requested; at page 3, 4 > 3 and the footer shows no more.
            if (mCurrPage + 1 > mPageCount){
                mPullableLayout.setPullLoadNoMore();
            }else {
                httpRequestMore(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,""+mTransferData.teacherId,""+mTransferData.studentClassId, mCurrPage + 1);
            }
        }else {
            mPullableLayout.reset();
        }
    }


    // MARK: - custom

    private void httpRequestRefresh(String username, String token, String studentID, String teacherId, String studentClassId){
        // Always requests page 1 through mHttpRequestHeader. Kinds 2 and 4 share the clock-in log
        // URL and differ only in clockInType 0 versus 1. Kind 3 uses the leave list URL with
        // status 1.
        switch (mRequestType){
            case 2:{// 上课记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("clockInType", "0"));
                arrayList.add(new MyHttpParameters("page", "1"));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                // 签到记录
                mHttpRequestHeader.requestString(Connection.kURL_CLOCKIN_LOG+MyHttpParameters.parameterstoString(arrayList));
            }break;
            case 3:{// 请假记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("status", "1"));
                arrayList.add(new MyHttpParameters("page", "1"));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                // 请假记录
                mHttpRequestHeader.requestString(Connection.kURL_OFFWORK_LIST+MyHttpParameters.parameterstoString(arrayList));
            }break;
            case 4:{// 旷课记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("clockInType", "1"));
                arrayList.add(new MyHttpParameters("page", "1"));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                mHttpRequestHeader.requestString(Connection.kURL_CLOCKIN_LOG+MyHttpParameters.parameterstoString(arrayList));
            }break;
        }
    }

    private void httpRequestMore(String username, String token, String studentID, String teacherId, String studentClassId, int page){
        // Same parameter sets as the refresh builder, but with the requested page number and sent
        // through mHttpRequestFooter so the reply is routed to parserMore.
        switch (mRequestType){
            case 2:{// 上课记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("clockInType", "0"));
                arrayList.add(new MyHttpParameters("page", ""+page));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                // 签到记录
                mHttpRequestFooter.requestString(Connection.kURL_CLOCKIN_LOG+MyHttpParameters.parameterstoString(arrayList));
            }break;
            case 3:{// 请假记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("status", "1"));
                arrayList.add(new MyHttpParameters("page", ""+page));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                // 请假记录
                mHttpRequestFooter.requestString(Connection.kURL_OFFWORK_LIST+MyHttpParameters.parameterstoString(arrayList));
            }break;
            case 4:{// 旷课记录
                List<MyHttpParameters> arrayList = new ArrayList<>();
                arrayList.add(new MyHttpParameters("token", token));
                arrayList.add(new MyHttpParameters("studentId", studentID));
                arrayList.add(new MyHttpParameters("studentClassId", studentClassId));
                arrayList.add(new MyHttpParameters("clockInType", "1"));
                arrayList.add(new MyHttpParameters("page", ""+page));
                arrayList.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
                mHttpRequestFooter.requestString(Connection.kURL_CLOCKIN_LOG+MyHttpParameters.parameterstoString(arrayList));
            }break;
        }
    }

    // MARK: - MyHttpRequestDelegate
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {// 获取数据完成

        // Dispatch depends on instance equality with the two fields. A reply from any other
        // request is not parsed, but the footer state below is still updated.
        if (request.equals(mHttpRequestHeader)){// 刷新
            parserRefresh(string);
        }else if (request.equals(mHttpRequestFooter)){// 更多
            parserMore(string);
        }

        // Runs after parsing, so it sees the page values just stored. If parsing returned early,
        // the earlier values decide whether the footer stops or scrolls back.
        if (mCurrPage + 1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }else {
            mPullableLayout.scrollBack();
        }

    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {// 获取数据出错
        // A failed request leaves the list and the page counters untouched; only the pull layout
        // is restored.
        if (mCurrPage + 1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }else {
            mPullableLayout.scrollBack();
        }
    }


    // MARK: - parser
    private void parserRefresh(String jsonString){

        try {
            // A null result from mJsonParser.error ends parsing with the current list, adapter and
            // no-data image left as they were.
            JSONObject jsonObject = mJsonParser.error(jsonString);
            if (jsonObject == null){ // 错误信息
                return;
            }
            JSONArray jsonArrayData = jsonObject.getJSONArray("data");
            if (jsonArrayData.length() <= 0){
                return;
            }
            // The reply nests paging inside the first element of the top-level data array, which
            // holds total, currentPage and an inner data array of records.
            jsonObject = jsonArrayData.getJSONObject(0);

            List<Map> arrayList = new ArrayList<>();
            Map<String, String> map;

            mCurrPage = 1;
            // Example: total 41 gives 41 / 20 = 2.05, rounded up to 3 pages; total 0 gives 0
            // pages, so load-more stops at once.
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") *1.0f/kPAGE_SIZE);

            jsonArrayData = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArrayData.length(); i++){
                jsonObject = jsonArrayData.getJSONObject(i);
                map = new HashMap<>();
                Iterator<String> sIterator = jsonObject.keys();
                while (sIterator.hasNext()) {
                    String key = sIterator.next();
                    // Every field is flattened to a string, with null as the fallback, so the
                    // adapter reads all values as Map<String, String>.
                    map.put(key, GlobalCode.jsonGetString(jsonObject, key, null));
                }

                // For kinds 2 and 4 each record becomes one row. For kind 3 the flattened record
                // is dropped and its matching sub-entries become the rows instead, so one record
                // can yield zero or several rows.
                switch (mRequestType){
                    case 2:{// 上课记录
                        arrayList.add(map);
                    }break;
                    case 3:{// 请假记录
                        jsonOffWork(jsonObject, arrayList);
                    }break;
                    case 4:{// 旷课记录
                        arrayList.add(map);
                    }break;
                }

            }

            // listView
            mCustomAdapter = new CustomAdapter(this,mTransferData.classType,arrayList);
            // A fresh adapter replaces the old one, so a refresh discards every page loaded
            // before.
            mListView.setAdapter(mCustomAdapter);

            // Reached only when the top-level data array is non-empty; an empty array returns
            // earlier and leaves the image as it was.
            if (mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String jsonString){
        try{
            JSONObject jsonObject = mJsonParser.error(jsonString);
            if (jsonObject == null){ // 错误信息
                return;
            }
            JSONArray jsonArrayData = jsonObject.getJSONArray("data");
            if (jsonArrayData.length() <= 0){
                return;
            }
            jsonObject = jsonArrayData.getJSONObject(0);

            List<Map> arrayList = new ArrayList<>();
            Map<String, String> map;

            // The page index comes from the server rather than being incremented locally, so a
            // repeated or out-of-order reply resets it to what was actually delivered.
            mCurrPage = jsonObject.getInt("currentPage");
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") *1.0/kPAGE_SIZE);

            jsonArrayData = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArrayData.length(); i++){
                jsonObject = jsonArrayData.getJSONObject(i);
                map = new HashMap<>();
                Iterator<String> sIterator = jsonObject.keys();
                while (sIterator.hasNext()) {
                    String key = sIterator.next();
                    map.put(key, GlobalCode.jsonGetString(jsonObject, key, null));
                }

                switch (mRequestType){
                    case 2:{// 上课记录
                        arrayList.add(map);
                    }break;
                    case 3:{// 请假记录
                        jsonOffWork(jsonObject, arrayList);
                    }break;
                    case 4:{// 旷课记录
                        arrayList.add(map);
                    }break;
                }

            }

            // Appends to the list the adapter already holds, which parserRefresh created.
            // onLoadMore sends no request while mPageCount is 0, so a load-more reply normally
            // follows a parsed refresh.
            mCustomAdapter.mData.addAll(arrayList);
            mCustomAdapter.notifyDataSetChanged();
            if (mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // keeps only the leave entries that belong to the current class
    private void jsonOffWork(JSONObject jsonObject, List list) throws JSONException {

        // Each entry of studentOffworkSublist is flattened the same way as top-level records, and
        // only entries whose studentClassId matches the class passed in are appended.
        JSONArray jsonArray = jsonObject.getJSONArray("studentOffworkSublist");
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject1 = jsonArray.getJSONObject(index);
            Map<String, String> mapSublist = new HashMap<>();
            Iterator<String> sIteratorSublist = jsonObject1.keys();
            while (sIteratorSublist.hasNext()) {
                String key = sIteratorSublist.next();
                mapSublist.put(key, GlobalCode.jsonGetString(jsonObject1, key, null));
            }

            // Compared as int, so a value such as "12" matches a studentClassId of 12 regardless
            // of how it was quoted in the JSON.
            int studentclassid = Integer.parseInt(mapSublist.get("studentClassId"));
            if (mTransferData.studentClassId == studentclassid){
                list.add(mapSublist);
            }

        }

    }

    // MARK: - CustomAdapter
    private class CustomAdapter extends BaseAdapter {

        /**
         * Public so the activity can append load-more rows to it directly before calling
         * notifyDataSetChanged.
         */
        public List mData;
        private LayoutInflater mInflater = null;
        /**
         * Fixed for the adapter's life, so every row has the same view type and recycled views
         * always come from the matching layout.
         */
        private int mClassType;

        public CustomAdapter(Context context, int classType, List data){
            super();
            mData = data;
            mClassType = classType;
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
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so rows do not respond to taps or show selection.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Class type 0 uses the layout with an extra class-name field (view type 0); any other
            // class type uses the plain row (view type 1).
            return mClassType == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            View view = convertView;

            // Only a new view is inflated by type. A recycled convertView already has the right
            // layout because every position shares one view type.
            if (view == null) {
                if(type == 1){
                    view = mInflater.inflate(R.layout.listview_myclassesrecord_row, parent,false);
                }else{
                    view = mInflater.inflate(R.layout.listview_myclassesrecord_rowclass, parent,false);
                }
            }

            Map<String, String> map = (Map<String, String>)mData.get(position);
            TextView textViewTitle = view.findViewById(R.id.textView_title);
            TextView textViewContent = view.findViewById(R.id.textView_content);
            TextView textViewType = view.findViewById(R.id.textView_type);

            // Kinds 2 and 4 read the same three times and differ only in label and colour. Kind 3
            // shows the class time range and no content text.
            switch (mRequestType){
                case 2:{// 上课记录
                    String createTime = (String) map.get("createTime");// 签到时间
                    String startTime = (String) map.get("startTime");// 开始打卡时间
                    String endTime = (String) map.get("endTime");// 结束打卡时间

                    // The start is shown with date and minutes and the end with hours and minutes
                    // only, joined by a tilde into one range; both inputs are expected in
                    // yyyy-MM-dd HH:mm:ss form.
                    textViewTitle.setText(String.format("%s~%s",GlobalCode.formatDate(startTime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"),getFormatDate(endTime,"HH:mm")));
                    textViewContent.setText(getFormatDate(createTime,"HH:mm"));
                    textViewContent.setTextColor(Color.parseColor("#6bb0f3"));
                    textViewType.setText("打卡");
                    textViewType.setTextColor(Color.parseColor("#ffffffff"));
                    textViewType.setBackgroundColor(Color.parseColor("#6bb0f3"));
                    if (type == 0) {
                        TextView textViewClassName = (TextView) view.findViewById(R.id.textView_classname);
                        textViewClassName.setText(map.get("className"));
                    }
                }break;
                case 3:{// 请假记录
                    String classStartTime = (String) map.get("classStartTime");// 课程开始时间
                    String classEndTime = (String) map.get("classEndTime");// 课程结束时间

                    // A leave entry without both class times gets "--" instead of being passed to
                    // the date formatters.
                    if (classStartTime != null && classEndTime != null){
                        textViewTitle.setText(String.format("%s~%s",GlobalCode.formatDate(classStartTime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"),getFormatDate(classEndTime,"HH:mm")));
                    }else {
                        textViewTitle.setText("--");
                    }
                    textViewContent.setText("");
                    textViewContent.setTextColor(Color.parseColor("#e8e8e8"));
                    textViewType.setText("请假");
                    textViewType.setTextColor(Color.parseColor("#ffffffff"));
                    textViewType.setBackgroundColor(Color.rgb(250,201,14));
                    if (type == 0) {
                        TextView textViewClassName = (TextView) view.findViewById(R.id.textView_classname);
                        textViewClassName.setText(map.get("className"));
                    }
                }break;
                case 4:{// 旷课记录
                    String createTime = (String) map.get("createTime");// 签到时间
                    String startTime = (String) map.get("startTime");// 开始打卡时间
                    String endTime = (String) map.get("endTime");// 结束打卡时间

                    textViewTitle.setText(String.format("%s~%s",GlobalCode.formatDate(startTime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"),getFormatDate(endTime,"HH:mm")));
                    textViewContent.setText(getFormatDate(createTime,"HH:mm"));
                    textViewContent.setTextColor(Color.parseColor("#e60012"));
                    textViewType.setText("旷课");
                    textViewType.setTextColor(Color.parseColor("#ffffffff"));
                    textViewType.setBackgroundColor(Color.parseColor("#e60012"));
                    if (type == 0) {
                        TextView textViewClassName = (TextView) view.findViewById(R.id.textView_classname);
                        textViewClassName.setText(map.get("className"));
                    }
                }break;
            }

            return view;
        }

        /**
         * Parses the input as yyyy-MM-dd HH:mm:ss and reformats it with the given pattern. Both
         * formatters use the default locale and time zone, so the clock time is not shifted.
         */
        private String getFormatDate(String date,String format){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateParser = null;
            try {
                dateParser = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(dateParser);
        }
    }

}
