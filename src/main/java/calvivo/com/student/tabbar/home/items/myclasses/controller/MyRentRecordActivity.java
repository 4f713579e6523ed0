/*
 * Shows the clock-in log of one rent entry, the one picked in MyRentFragment, in a pull-to-refresh
 * list. onCreate reads the entry's name and two ids from the intent and then starts a refresh.
 * onRefresh and onLoadMore send page requests through separate header and footer request objects,
 * whose responses onStringFinishLoading routes to parserRefresh or parserMore. Every record is
 * copied key by key into a string map, and the adapter shows only its createTime. mCurrPage and
 * mPageCount, written by the parsers, decide whether more pages can be loaded.
 */
package calvivo.com.student.tabbar.home.items.myclasses.controller;

import android.content.Context;
import android.content.Intent;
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
import code.common.model.Connection;

public class MyRentRecordActivity extends MyAppCompatActivity implements PullableLayout.PullableListener {
    
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    /**
     * Created by parserRefresh; parserMore appends to its mData.
     */
    private CustomAdapter mCustomAdapter;
    private int mCurrPage = 1;
    /**
     * Page count from the response's total; stays 0 until parsed, so onLoadMore sends no request
     * before then.
     */
    private int mPageCount = 0;
    private final int kPAGE_SIZE = 20;
    private ImageView mImageView_nodata;
    
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;
    
    private String mReceiveName;
    /**
     * Ids from the intent, sent with every request to pick whose log is fetched; 0 when the extra
     * is missing.
     */
    private int mRequestStudentRentId;
    private int mRequestRentId;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myrent_record);
        
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("打卡记录");
        
        mEnableHideKeyboard = false;
        
        mReceiveName = getIntent().getStringExtra("name");
        mRequestStudentRentId = getIntent().getIntExtra("studentRentId", 0);
        mRequestRentId = getIntent().getIntExtra("rentId", 0);
    
        mPullableLayout = (PullableLayout) findViewById(R.id.pullableLayout);
        mListView = (PullableListView) findViewById(R.id.listView);
        mPullableLayout.initWithContext(this);
        
        TextView textView_name = (TextView) findViewById(R.id.textView_name);
        textView_name.setText(mReceiveName);
        mImageView_nodata = (ImageView) findViewById(R.id.imageView_nodata);
        
        mPullableLayout.setPullableListener(this);
        
        // Both request objects are created before autoRefresh below, because onRefresh sends
        // through mHttpRequestHeader.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
        
        // Called last, once the listener and request objects exist, so the first page loads
        // without the user pulling.
        mPullableLayout.autoRefresh();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }
    
    
    @Override
    public void goBack() {
    
        Intent intent = new Intent(MyRentRecordActivity.this, MyClassesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    
        new Thread(() -> {
        
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        
            MyRentRecordActivity.this.finish();
        }).start();
        
    }
    
    
    // PullableLayout Listener
    public void onRefresh() {
        
        if (!GlobalCode.isInfoNull()) {
            
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        } else {
            
            mPullableLayout.reset();
        }
    }
    
    public void onLoadMore() {
        
        if (!GlobalCode.isInfoNull()) {
            
            // Example: total 25 gives 2 pages; after page 1, 2 > 2 is false, so page 2 is
            // requested; after page 2, 3 > 2 stops further loading.
            if (mCurrPage + 1 > mPageCount) {
                
                mPullableLayout.setPullLoadNoMore();
            } else {
    
                httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage + 1);
            }
        } else {
            
            mPullableLayout.reset();
        }
    }
    
    
    // HttpRequest
    
    private void httpRequestRefresh(String user, String token, String studentID) {
    
        List<MyHttpParameters> requestParameters = new ArrayList<MyHttpParameters>();
        requestParameters.add(new MyHttpParameters("token", token));
        requestParameters.add(new MyHttpParameters("studentId", studentID));
        // Unlike the rent list request, this one also names the entry by studentRentId and rentId.
        requestParameters.add(new MyHttpParameters("studentRentId", "" + mRequestStudentRentId));
        requestParameters.add(new MyHttpParameters("rentId", "" + mRequestRentId));
        requestParameters.add(new MyHttpParameters("page", "1"));
        requestParameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        String requestParametersString = MyHttpParameters.parameterstoString(requestParameters);
    
        String url = Connection.kURL_RENT_CLOCKIN_LOG + requestParametersString;
        mHttpRequestHeader.requestString(url);
    }
    
    private void httpRequestMore(String user, String token, String studentID, int page) {
    
        List<MyHttpParameters> requestParameters = new ArrayList<MyHttpParameters>();
        requestParameters.add(new MyHttpParameters("token", token));
        requestParameters.add(new MyHttpParameters("studentId", studentID));
        requestParameters.add(new MyHttpParameters("studentRentId", "" + mRequestStudentRentId));
        requestParameters.add(new MyHttpParameters("rentId", "" + mRequestRentId));
        requestParameters.add(new MyHttpParameters("page", "" + page));
        requestParameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        String requestParametersString = MyHttpParameters.parameterstoString(requestParameters);
    
        String url = Connection.kURL_RENT_CLOCKIN_LOG + requestParametersString;
        mHttpRequestFooter.requestString(url);
    }
    
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String responseJson) {
    
        // Routed by which request field the response came from, so each parser only sees its own
        // request's result.
        if (request.equals(mHttpRequestHeader)) {
        
            parserRefresh(responseJson);
        } else if (request.equals(mHttpRequestFooter)) {
        
            parserMore(responseJson);
        }
    
        // Decided after parsing from the current counters; if the parser returned early, the
        // earlier counters decide.
        if (mCurrPage + 1 > mPageCount) {
        
            mPullableLayout.setPullLoadNoMore();
        } else {
        
            mPullableLayout.scrollBack();
        }
    }
    
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
    
        // A failure leaves the counters unchanged, so the footer goes back to the state the last
        // parsed load gave it.
        if (mCurrPage + 1 > mPageCount) {
        
            mPullableLayout.setPullLoadNoMore();
        } else {
        
            mPullableLayout.scrollBack();
        }
    }
    
    private void parserRefresh(String responseJson) {
    
        try {
            // A null result ends parsing and keeps the list and counters as they were.
            JSONObject rootObject = mJsonParser.error(responseJson);
            if (rootObject == null) {
                
                return;
            }
        
            JSONArray array = rootObject.getJSONArray("data");
            if (array.length() <= 0) {
                
                return;
            }
            
            JSONObject jsonObject = array.getJSONObject(0);
        
            List mapList = new ArrayList();
        
            mCurrPage = 1;
            // Example: total 20 gives exactly 1 page; total 21 gives 2.
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") * 1.0F / kPAGE_SIZE);
        
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
            
                JSONObject object = dataArray.getJSONObject(i);
                Map map = new HashMap();
                // Every key of the record is copied as a string, with null as the default, so the
                // row map mirrors the record; getView only reads createTime.
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, GlobalCode.jsonGetString(object, key, null));
                }
                mapList.add(map);
            }
        
            // A new adapter replaces the old one, dropping any pages that load-more had appended.
            mCustomAdapter = new CustomAdapter(this, mapList);
            mListView.setAdapter(mCustomAdapter);
        
            if (mCustomAdapter.mData.size() > 0) {
            
                mImageView_nodata.setVisibility(View.INVISIBLE);
            } else {
            
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void parserMore(String responseJson) {
    
        try {
            JSONObject rootObject = mJsonParser.error(responseJson);
            if (rootObject == null) {
                
                return;
            }
        
            JSONArray array = rootObject.getJSONArray("data");
            if (array.length() <= 0) {
                
                return;
            }
            
            JSONObject jsonObject = array.getJSONObject(0);
        
            List mapList = new ArrayList();
        
            // The page number comes from the response, so the next load-more request follows the
            // page the server reports.
            mCurrPage = jsonObject.getInt("currentPage");
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") * 1.0 / kPAGE_SIZE);
        
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
            
                JSONObject object = dataArray.getJSONObject(i);
                Map map = new HashMap();
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, GlobalCode.jsonGetString(object, key, null));
                }
                mapList.add(map);
            }
        
            // Appends to the adapter from parserRefresh; notifyDataSetChanged is needed because
            // mData is changed directly.
            mCustomAdapter.mData.addAll(mapList);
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
    
    
    // CustomAdapter Class
    private class CustomAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater = null;
        public List mData;
        
        public CustomAdapter(Context context, List data) {
            
            mData = data;
            this.mInflater = LayoutInflater.from(context);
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
    
        /**
         * Every row reports itself as disabled, so no row can be selected or clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_myclassesrecord_row, parent, false);
            }
            
            Map map = (Map) mData.get(position);
            
            TextView textView_title = (TextView) view.findViewById(R.id.textView_title);
            TextView textView_content = (TextView) view.findViewById(R.id.textView_content);
    
            // Converts createTime from the server layout "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd
            // HH:mm", which drops the seconds.
            textView_title.setText(GlobalCode.formatDate((String) map.get("createTime"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
            // The content line is hidden but keeps its space; it is set on each call because rows
            // are recycled.
            textView_content.setVisibility(View.INVISIBLE);
            
            return view;
        }
        
        /**
         * Parses str with the fixed "yyyy-MM-dd HH:mm:ss" layout and formats the result with the
         * pattern passed in; a parse failure is printed and date stays null.
         */
        private String getFormatDate(String str, String pattern) {

            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = simpleDateFormat1.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern);
            return simpleDateFormat2.format(date);
        }
    }
}
