/*
 * Shows a paged, pull-to-refresh list of a student's leave records fetched from the offwork list
 * endpoint, with an optional class and date filter. A pull from the top goes through onRefresh to
 * httpRequestRefresh, and its reply goes to parserRefresh, which builds a new adapter from page 1.
 * A pull from the bottom goes through onLoadMore to httpRequestMore, and its reply goes to
 * parserMore, which appends to that adapter. The shared mCurrPage and mPageCount decide whether
 * another page may be requested. onActivityCreated must run before autoHttpRequest or
 * stopHttpRequest, because it finds the views and creates both request objects.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataFilter;
import code.common.model.Connection;

public class OffworkListFragment extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener  {

    /**
     * Optional filter, read each time a request is built, so a change takes effect on the next
     * refresh or load-more.
     */
    public TransferDataFilter mClockInLogFilterTransfer;
    /**
     * Read only once, in onActivityCreated, so it must be set before the fragment's activity is
     * created.
     */
    public boolean mIsAutoRequest = false;

    private View mView;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private CustomAdapter mCustomAdapter;
    private ImageView mImageView_nodata;

    /**
     * Two separate request objects let onStringFinishLoading tell a page-1 reply from a next-page
     * reply by which object answered.
     */
    private MyHttpRequest mHttpRequestHeader, mHttpRequestFooter;

    /**
     * Last page loaded. It is set to 1 by a refresh reply and to the reply's currentPage by a
     * load-more reply.
     */
    private int mCurrPage=1;
    /**
     * Stays 0 until the first refresh reply, so an earlier onLoadMore sees 2 > 0 and stops without
     * a request.
     */
    private int mPageCount = 0;
    /**
     * Sent as pageSize and also used to derive mPageCount, so the two always agree.
     */
    private final int kPAGE_SIZE = 20;

    /**
     * Row data is a List of Maps. parserMore appends to mData and autoHttpRequest clears it, so
     * those changes show through this same adapter.
     */
    private class CustomAdapter extends BaseAdapter{
        public List mData;
        private LayoutInflater mInflater = null;

        public CustomAdapter(Context context, List data){
            this.mData = data;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are disabled, so taps on them are not delivered as item clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            // A recycled row is reused, and every text and colour below is set again, so values
            // from an earlier row never remain.
            View view = contentView;
            if (view == null) {
                view = mInflater.inflate (R.layout.listview_clockinlog_offwork_row, viewGroup, false);
            }
            Map dic = (Map)mData.get(i);
            TextView textView_classname = view.findViewById(R.id.textView_classname);
            TextView textView_date = view.findViewById(R.id.textView_date);
            TextView textView_content = view.findViewById(R.id.textView_content);
            TextView textView_type = (TextView)view.findViewById(R.id.textView_type);

            String itemClass = (String) dic.get("createTime");
            // createTime is expected in seconds precision and is shown without the seconds.
            String resultDateStr = GlobalCode.formatDate(itemClass, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");

            textView_date.setText(resultDateStr);
            textView_content.setText( "");

            // This is the List of Maps that jsonOffWork built, not a JSON string. The cast relies
            // on the parsers having replaced that key.
            List array_subject = (List) dic.get("studentOffworkSublist");
            List arrayClasses = new ArrayList();
            for(Map map_subject : (List<Map>)array_subject ) {

                String className = (String) map_subject.get("className");
                // When className is null or empty, the subject name and level are shown in
                // full-width parentheses instead. A missing part prints as "null".
                if(className == null || className.equals("")){
                    String subjectName = (String) map_subject.get("subjectName");
                    String subjectLevelName = (String) map_subject.get("subjectLevelName");
                    className = String.format("%s（%s）", subjectName, subjectLevelName) ;
                }

                arrayClasses.add(className);
            }

            // Names are joined with commas, so an empty sublist gives an empty label.
            String classnames = TextUtils.join( ",", arrayClasses);
            textView_classname.setText( classnames);

            // Every row gets the same fixed type label and the same colours, whatever its data.
            textView_type.setText("请假");
            textView_content.setTextColor(Color.parseColor("#e8e8e8"));
            textView_type.setTextColor(Color.parseColor("#ffffffff"));
            textView_type.setBackgroundColor(Color.rgb(250, 201,14));

            return view;
        }

        private String getFormatDate(String dateStr, String format) {
            SimpleDateFormat inputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date date = null;
            try {
                date = inputformatter.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat(format);
            return outputFormat.format(date);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in mView so onActivityCreated can look up the child views.
        mView = inflater.inflate(R.layout.fragment_clockinlog, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPullableLayout = mView.findViewById(R.id.pullableLayout);
        mListView = mView.findViewById(R.id.listView);

        // The layout is initialised before its listener is set and before autoRefresh is called
        // below.
        mPullableLayout.initWithContext(this.getContext());
        mImageView_nodata = mView.findViewById(R.id.imageView_nodata);

        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // When the flag is false, nothing loads until autoHttpRequest or a user pull.
        if(mIsAutoRequest){
            mPullableLayout.autoRefresh();
        }
    }

    public void autoHttpRequest( ){

        // Old rows are cleared first, so results from a previous filter vanish while the new query
        // loads. The adapter is still null until the first refresh reply.
        synchronized(mListView){
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            mPullableLayout.autoRefresh();
        }
    }

    public void stopHttpRequest(){
        // Both requests are cancelled, so neither an outstanding refresh nor an outstanding
        // load-more reply reaches the parsers, and the pull state is reset.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();

        mPullableLayout.reset();
    }

    @Override
    public void onRefresh() {

        // No request is sent while GlobalCode reports its info as null; the pull indicator is just
        // reset.
        if(GlobalCode.isInfoNull() == false ) {
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        }else{
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {

        if(GlobalCode.isInfoNull() == false ) {
            // Example: with mCurrPage 3 and mPageCount 3, 4 > 3 marks the end instead of
            // requesting page 4.
            if( mCurrPage+1 > mPageCount) {
                mPullableLayout.setPullLoadNoMore();      // 加载结束（已加载没有更多数据）
            }else{
                httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage+1 );
            }
        }else{
            mPullableLayout.reset();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Builds the page-1 query: token, studentId, status 1, page 1, pageSize and any filter fields.
     * The start date gets 00:00:00 and the end date 23:59:59, so both whole days are included.
     */
    private void httpRequestRefresh( String userName, String token, String studentID){

        List<MyHttpParameters> params = new ArrayList<MyHttpParameters>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("studentId", studentID));
        params.add(new MyHttpParameters("status", "1"));
        params.add(new MyHttpParameters("page", "1"));
        params.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        if(mClockInLogFilterTransfer != null) {
            if (mClockInLogFilterTransfer.mStudentClassId != null) {
                params.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));
            }
            if (mClockInLogFilterTransfer.mStartDate != null) {
                String strTime = String.format("%s 00:00:00", mClockInLogFilterTransfer.mStartDate);
                params.add(new MyHttpParameters("startTime", strTime));
            }
            if (mClockInLogFilterTransfer.mEndDate != null) {
                String strTime = String.format("%s 23:59:59", mClockInLogFilterTransfer.mEndDate);
                params.add(new MyHttpParameters("endTime", strTime));
            }

        }

        String urlString = Connection.kURL_OFFWORK_LIST;
        urlString += MyHttpParameters.parameterstoString(params);
        // Sent on the header request, so its reply is routed to parserRefresh.
        mHttpRequestHeader.requestString(urlString);
    }

    /**
     * Uses the same parameters as httpRequestRefresh except page. The two lists must stay in step,
     * or later pages would follow a different filter than page 1.
     */
    private void httpRequestMore( String userName, String token, String studentID, int page){

        List<MyHttpParameters> params = new ArrayList<MyHttpParameters>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("studentId", studentID));
        params.add(new MyHttpParameters("status", "1"));
        params.add(new MyHttpParameters("page", "" + page));
        params.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        if(mClockInLogFilterTransfer != null) {
            if (mClockInLogFilterTransfer.mStudentClassId != null) {
                params.add(new MyHttpParameters("studentClassId", mClockInLogFilterTransfer.mStudentClassId.toString()));
            }
            if (mClockInLogFilterTransfer.mStartDate != null) {
                String strTime = String.format("%s 00:00:00", mClockInLogFilterTransfer.mStartDate);
                params.add(new MyHttpParameters("startTime", strTime));
            }
            if (mClockInLogFilterTransfer.mEndDate != null) {
                String strTime = String.format("%s 23:59:59", mClockInLogFilterTransfer.mEndDate);
                params.add(new MyHttpParameters("endTime", strTime));
            }
        }

        String urlString = Connection.kURL_OFFWORK_LIST;
        urlString += MyHttpParameters.parameterstoString(params);
        mHttpRequestFooter.requestString(urlString);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {

        // The request object's identity picks the parser: a replacing refresh or an appending next
        // page.
        if(request.equals(mHttpRequestHeader)) {
            parserRefresh(string);
        }else if(request.equals(mHttpRequestFooter)){
            parserMore(string);
        }

        // Checked after parsing, so it uses the updated counts. Example: total 45 gives 3 pages,
        // and after page 1, 2 > 3 is false, so the pull just scrolls back.
        if( mCurrPage+1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();        //加载结束（已加载没有更多数据）
        }else{
            mPullableLayout.scrollBack();
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {

        // On failure the counts are unchanged, so the footer state matches the last successful
        // reply.
        if( mCurrPage+1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();        //加载结束（已加载没有更多数据）
        }else{
            mPullableLayout.scrollBack();
        }
    }

    /**
     * Expects a "data" array whose first element holds "total" and an inner "data" array of
     * records, then replaces the whole adapter with page 1.
     */
    private void parserRefresh(String result){
        try {

            JSONObject json = mJsonParser.error(result);
            // When mJsonParser.error returns null, the list and counts are left as they were.
            if(json != null){

                JSONArray jsonArray = json.getJSONArray("data");
                if(jsonArray.length() > 0){

                    JSONObject jsonObject_data = jsonArray.getJSONObject(0);

                    ArrayList arrayList = new ArrayList();
                    // The page is forced to 1 here rather than read from the reply.
                    mCurrPage = 1;
                    // Float division is needed for ceil. Example: total 21 gives 21 / 20 = 1.05,
                    // rounded up to 2 pages, while integer division would give 1. A total of 0
                    // gives 0 pages.
                    float floatTotal = (float)jsonObject_data.getInt("total");
                    mPageCount = (int)Math.ceil(floatTotal / kPAGE_SIZE);

                    JSONArray jsonArray_data = jsonObject_data.getJSONArray("data");
                    for(int i=0; i<jsonArray_data.length(); i++){

                        JSONObject jsonObject = jsonArray_data.getJSONObject(i);
                        // Each top-level field is copied as a string through jsonGetString, with
                        // null as its default.
                        Map map = new HashMap<String, String>();
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = GlobalCode.jsonGetString(jsonObject, key,null);
                            map.put(key, value);
                        }
                        //children Array<Map>
                        ArrayList subArray = jsonOffWork(jsonObject);
                        // Overwrites the string copy of this key with the parsed List that getView
                        // casts.
                        map.put("studentOffworkSublist", subArray);

                        arrayList.add(map);
                    }
                    // A new adapter on each refresh drops any pages appended earlier.
                    mCustomAdapter = new CustomAdapter(this.getContext(), arrayList);
                    mListView.setAdapter(mCustomAdapter);

                    // The no-data image shows only when the inner array is empty. An empty outer
                    // array skips this block and keeps the old image state.
                    if (mCustomAdapter.mData.size() > 0) {
                        mImageView_nodata.setVisibility(View.INVISIBLE);        //View.VISIBLE,INVISIBLE,GONE
                    } else {
                        mImageView_nodata.setVisibility(View.VISIBLE);        //View.VISIBLE,INVISIBLE,GONE
                    }
                }
            }
        } catch (JSONException e) {
            // A missing field ends parsing, and since the adapter is set only after the loop, the
            // previous list stays on screen.
            e.printStackTrace();
        }
    }

    /**
     * Relies on mCustomAdapter already having been created by parserRefresh.
     */
    private void parserMore(String result){
        try {
            JSONObject json = mJsonParser.error(result);
            if(json == null)
                return;

            JSONArray jsonArray = json.getJSONArray("data");
            if(jsonArray.length() <= 0){
                return;
            }

            JSONObject jsonObject_data = jsonArray.getJSONObject(0);

            ArrayList arrayList = new ArrayList();
            // Unlike a refresh, the current page comes from the reply's currentPage.
            mCurrPage = jsonObject_data.getInt("currentPage");
            int total = jsonObject_data.getInt("total");

            // Page count uses the pageSize sent in the request. Example: total 41 gives 41 / 20 =
            // 2.05, which rounds up to 3 pages.
            double ft = total;
            ft = ft / kPAGE_SIZE;
            mPageCount = (int)Math.ceil(ft);

            JSONArray jsonArray_data = jsonObject_data.getJSONArray("data");
            for(int i=0; i<jsonArray_data.length(); i++){

                JSONObject jsonObject = jsonArray_data.getJSONObject(i);
                Map map = new HashMap<String, String>();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = GlobalCode.jsonGetString(jsonObject, key, null);
                    map.put(key, value);
                }

                ArrayList subArray = jsonOffWork(jsonObject);
                map.put("studentOffworkSublist", subArray);

                arrayList.add(map);
            }

            // Rows are appended only after the whole page parses, so a JSONException partway
            // through adds none of them.
            mCustomAdapter.mData.addAll(arrayList);
            mCustomAdapter.notifyDataSetChanged();


            if(mCustomAdapter.mData.size() > 0 ){
                mImageView_nodata.setVisibility(View.INVISIBLE);        //View.VISIBLE,INVISIBLE,GONE
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);        //View.VISIBLE,INVISIBLE,GONE
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a record's "studentOffworkSublist" array into Maps of string values. A missing or
     * non-array key throws, which aborts the caller's parse of the whole page.
     */
    private ArrayList jsonOffWork(JSONObject jsonObject_item) throws JSONException {

        ArrayList arrayList_subject = new ArrayList();

        JSONArray jsonArray_subject = jsonObject_item.getJSONArray("studentOffworkSublist");
        for (int j = 0; j < jsonArray_subject.length(); j++) {

            JSONObject jsonObject_subject = jsonArray_subject.getJSONObject(j);
            Map map_subject = new HashMap<String, String>();
            Iterator<String> iterator_subject = jsonObject_subject.keys();
            while (iterator_subject.hasNext()) {
                String key = iterator_subject.next();
                String value = GlobalCode.jsonGetString(jsonObject_subject, key,null);
                map_subject.put(key, value);
            }
            arrayList_subject.add(map_subject);
        }

        return arrayList_subject;
    }
}
