/*
 * Lists the signed-in student's rent entries in a pull-to-refresh list and opens the clock-in
 * record of a tapped entry. A pull at the top reaches onRefresh, which requests page 1 through
 * mHttpRequestHeader; a pull at the bottom reaches onLoadMore, which requests the next page
 * through mHttpRequestFooter. Responses arrive in onStringFinishLoading, which chooses
 * parserRefresh or parserMore by comparing the request object. The parsers turn each record into a
 * map of strings held by CustomAdapter, and set mCurrPage and mPageCount, which decide whether
 * more pages are offered. onActivityCreated must run before the other methods, because it sets the
 * views and request objects they use.
 */
package calvivo.com.student.tabbar.home.items.myclasses.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class MyRentFragment extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {
    
    /**
     * Root view inflated in onCreateView; onActivityCreated finds every child view through it.
     */
    private View mView;
    
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    /**
     * Null until the first parsed refresh; parserRefresh replaces it with a new adapter each time,
     * and parserMore appends to its mData.
     */
    private CustomAdapter mCustomAdapter;
    /**
     * Page last loaded, 1-based: reset to 1 on refresh and taken from the server's currentPage on
     * load-more.
     */
    private int mCurrPage = 1;
    /**
     * Number of pages, ceil(total / kPAGE_SIZE); stays 0 until a response is parsed, so onLoadMore
     * sends nothing before then because 1 + 1 > 0.
     */
    private int mPageCount = 0;
    /**
     * Rows per page, sent as pageSize in both requests and used to derive mPageCount.
     */
    private final int kPAGE_SIZE = 20;
    private ImageView mImageView_nodata;
    
    /**
     * Two request objects so that a response can be routed by identity: this one only fetches page
     * 1, the footer one only later pages.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;
    
    
    public MyRentFragment() {
    
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated without attaching to container, since the fragment system attaches the returned
        // view itself.
        mView = inflater.inflate(R.layout.fragment_myrent, container, false);
        return mView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);
        mPullableLayout.initWithContext(getContext());
        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);
        
        // The fragment itself handles both the pull callbacks and row taps.
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);
        
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both requests when the fragment goes away; the fields are set in
        // onActivityCreated, so this relies on it having run.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }
    
    /**
     * Starts a fresh load from outside the fragment, clearing the rows already shown first so the
     * list is empty while page 1 is fetched again. mListView and mPullableLayout must already be
     * set by onActivityCreated.
     */
    public void autoHttpRequest() {
        
        synchronized (mListView) {
            
            // The adapter does not exist before the first parsed refresh, so there is nothing to
            // clear then.
            if (mCustomAdapter != null) {
                
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            
            mPullableLayout.autoRefresh();
        }
    }
    
    /**
     * Cancels both requests and returns the pull layout to its idle state; onItemClick calls it
     * before leaving for the record screen.
     */
    public void stopHttpRequest() {
        
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int firstVisibleItem, long visibleItemCount) {
    
        stopHttpRequest();
        Map map = (Map) mCustomAdapter.mData.get(firstVisibleItem);
        gotoRecord(map);
    }
    
    // PullableLayout Listener
    public void onRefresh() {
    
        // Without login info no request is sent and the layout is reset instead.
        if (!GlobalCode.isInfoNull()) {
        
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        } else {
        
            mPullableLayout.reset();
        }
    }
    
    public void onLoadMore() {
    
        if (!GlobalCode.isInfoNull()) {
        
            // Example: with 45 records mPageCount is 3; once page 3 is loaded mCurrPage is 3, 4 >
            // 3, so no request is sent and the layout shows there is no more.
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
    
    /*
    userName,token,studentID，page，pageSize
     */
    private void httpRequestRefresh(String user, String token, String studentID) {
        
        List<MyHttpParameters> requestParameters = new ArrayList<MyHttpParameters>();
        requestParameters.add(new MyHttpParameters("token", token));
        requestParameters.add(new MyHttpParameters("studentId", studentID));
        // Refresh always asks for page 1, and parserRefresh sets mCurrPage to 1 itself instead of
        // reading currentPage.
        requestParameters.add(new MyHttpParameters("page", "1"));
        requestParameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        String requestParametersString = MyHttpParameters.parameterstoString(requestParameters);
        
        // The encoded parameter string is appended directly to the base URL.
        String url = Connection.kURL_GET_RENT + requestParametersString;
        mHttpRequestHeader.requestString(url);
    }
    
    private void httpRequestMore(String user, String token, String studentID, int page) {
    
        List<MyHttpParameters> requestParameters = new ArrayList<MyHttpParameters>();
        requestParameters.add(new MyHttpParameters("token", token));
        requestParameters.add(new MyHttpParameters("studentId", studentID));
        requestParameters.add(new MyHttpParameters("page", "" + page));
        requestParameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        String requestParametersString = MyHttpParameters.parameterstoString(requestParameters);
    
        String url = Connection.kURL_GET_RENT + requestParametersString;
        mHttpRequestFooter.requestString(url);
    }
    
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String responseJson) {
        
        // Each response is routed by which of the two request fields it came from, so each parser
        // only sees its own request's result.
        if (request.equals(mHttpRequestHeader)) {
        
            parserRefresh(responseJson);
        } else if (request.equals(mHttpRequestFooter)) {
        
            parserMore(responseJson);
        }
    
        // The footer state is decided after parsing, from the counters the parser may just have
        // changed; if parsing stopped early, the earlier counters decide.
        if (mCurrPage + 1 > mPageCount) {
        
            mPullableLayout.setPullLoadNoMore();
        } else {
        
            mPullableLayout.scrollBack();
        }
    }
    
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        
        // A failure leaves the counters as they were, so the footer goes back to the state the
        // last parsed load gave it.
        if (mCurrPage + 1 > mPageCount) {
        
            mPullableLayout.setPullLoadNoMore();
        } else {
        
            mPullableLayout.scrollBack();
        }
    }
    
    private void parserRefresh(String responseJson) {
        
        try {
            // A null result from mJsonParser.error ends parsing and leaves the list and counters
            // untouched.
            JSONObject rootObject = mJsonParser.error(responseJson);
            if (rootObject == null) {
                
                return;
            }
            
            // Expected shape: a "data" array whose first element holds "total", the page's own
            // "data" array and, for load-more, "currentPage".
            JSONArray array = rootObject.getJSONArray("data");
            // An empty outer array also returns early, so a list already shown is kept rather than
            // cleared.
            if (array.length() <= 0) {
                
                return;
            }
            
            JSONObject jsonObject = array.getJSONObject(0);
            
            List mapList = new ArrayList();
            
            mCurrPage = 1;
            // Example: total 45 gives 45 / 20 = 2.25, rounded up to 3 pages; total 0 gives 0
            // pages, which turns load-more off.
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") * 1.0F / kPAGE_SIZE);
            
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
            
                JSONObject object = dataArray.getJSONObject(i);
                // Each record nests studentRent and rent, read as strings and parsed again;
                // getString gives null when a key is missing or holds JSON null.
                String studentRentStr = getString(object, "studentRent");
                String rentStr = getString(object, "rent");
                
                JSONObject studentRent = new JSONObject(studentRentStr);
                JSONObject rent = new JSONObject(rentStr);
                Map map = new HashMap();
                map.put("studentRentId", GlobalCode.jsonGetString(studentRent, "id", null));
                map.put("leftCount", GlobalCode.jsonGetString(studentRent, "leftCount", null));
                map.put("rentId", GlobalCode.jsonGetString(rent, "id", null));
                map.put("name", GlobalCode.jsonGetString(rent, "name", null));
                // Stored as a string so that every map value is a String; getView parses it back
                // to an int. A missing field becomes "0", which shows the remaining count.
                map.put("hideStudentAppLessonCount", "" + GlobalCode.jsonGetInt(studentRent, "hideStudentAppLessonCount", 0));
                map.put("validDate", GlobalCode.jsonGetString(studentRent, "validDate", null));
                mapList.add(map);
    
            }
    
            // A new adapter replaces the old one, so a refresh drops every page that load-more had
            // appended.
            mCustomAdapter = new CustomAdapter(getContext(), mapList);
            mListView.setAdapter(mCustomAdapter);
            
            // The no-data image is shown only when the refreshed page has no rows.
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
            
            // The page number comes from the response, so the next onLoadMore request follows the
            // page the server reports.
            mCurrPage = jsonObject.getInt("currentPage");
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") * 1.0 / kPAGE_SIZE);
            
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
    
                JSONObject object = dataArray.getJSONObject(i);
                String studentRentStr = getString(object, "studentRent");
                String rentStr = getString(object, "rent");
                
                JSONObject studentRent = new JSONObject(studentRentStr);
                JSONObject rent = new JSONObject(rentStr);
                Map map = new HashMap();
                map.put("studentRentId", GlobalCode.jsonGetString(studentRent, "id", null));
                map.put("leftCount", GlobalCode.jsonGetString(studentRent, "leftCount", null));
                map.put("rentId", GlobalCode.jsonGetString(rent, "id", null));
                map.put("name", GlobalCode.jsonGetString(rent, "name", null));
                map.put("hideStudentAppLessonCount", "" + GlobalCode.jsonGetInt(studentRent, "hideStudentAppLessonCount", 0));
                map.put("validDate", GlobalCode.jsonGetString(studentRent, "validDate", null));
                mapList.add(map);
            }
    
            // Appends to the adapter that parserRefresh created; notifyDataSetChanged is needed
            // because mData is changed directly.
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
    
    /**
     * Returns the value as a string, or null when the key is missing or holds JSON null, instead
     * of letting getString throw on a missing key.
     */
    private String getString(JSONObject jsonObject, String key) throws JSONException {
        
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            
            return jsonObject.getString(key);
        } else {
            
            return null;
        }
    }
    
    
    // goto
    private void gotoRecord(Map map) {
        // Both ids are parsed from the map's strings into Integers; MyRentRecordActivity reads
        // them with getIntExtra, which gives 0 for a missing extra.
        Intent intent = new Intent(getContext(), MyRentRecordActivity.class);
        intent.putExtra("name", (String) map.get("name"));
        intent.putExtra("studentRentId", Integer.valueOf((String) map.get("studentRentId")));
        intent.putExtra("rentId", Integer.valueOf((String) map.get("rentId")));
        startActivity(intent);
        // The slide transition is applied right after starting the activity.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
            // The row id is simply the position.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each call sets every text and visibility again, so that a
            // reused view never keeps the state of an earlier row.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_myclasseslist_row, parent, false);
            }
            
            Map map = (Map) mData.get(position);
            
            TextView textView_name = (TextView) view.findViewById(R.id.textView_name);
            LinearLayout linearLayout_remain = (LinearLayout) view.findViewById(R.id.linearLayout_remain);
            TextView textView_remain = (TextView) view.findViewById(R.id.textView_remain);
            LinearLayout linearLayout_type = (LinearLayout) view.findViewById(R.id.linearLayout_type);
            TextView textView_type = (TextView) view.findViewById(R.id.textView_type);
            
            textView_name.setText((String) map.get("name"));
    
            int hideStudentAppLessonCount = Integer.parseInt((String) map.get("hideStudentAppLessonCount"));
            // 0 shows the remaining-count block with leftCount; any other value hides the whole
            // block.
            if (hideStudentAppLessonCount == 0) {
                
                linearLayout_remain.setVisibility(View.VISIBLE);
                textView_remain.setText((String) map.get("leftCount"));
            } else {
                
                linearLayout_remain.setVisibility(View.GONE);
            }
            
            String validDate = (String) map.get("validDate");
            // Rows without validDate hide the expiry line instead of showing a bare label.
            if (validDate != null) {
                
                linearLayout_type.setVisibility(View.VISIBLE);
                textView_type.setText("有效期截止：" + validDate);
            } else {
                
                linearLayout_type.setVisibility(View.GONE);
            }
            
            return view;
        }
    }
    
}
