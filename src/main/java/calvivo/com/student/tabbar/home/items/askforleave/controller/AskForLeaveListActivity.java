/*
 * Shows a paged list of the current student's leave requests, with pull-down refresh and pull-up
 * load-more. Two separate MyHttpRequest objects keep refresh and load-more responses apart: the
 * header request fetches page 1 and replaces the adapter, while the footer request appends the
 * next page to the current adapter's data. mCurrPage and mPageCount are updated from each parsed
 * response and decide whether another page may be requested. Tapping a row opens its detail
 * screen, and the right bar button opens the add screen. Opening this screen and
 * receiveRemoteNotification both set the stored badge's leave count to zero while keeping its
 * other counts; receiveRemoteNotification also clears the list and reloads it.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.MySQL;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.add.AskForLeaveScheduleActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.content.AskForLeaveContentActivity;
import calvivo.com.student.tabbar.home.items.askforleave.model.TransferData;
import code.common.model.Connection;

public class AskForLeaveListActivity extends MyAppCompatActivity
        implements AdapterView.OnItemClickListener,
        PullableLayout.PullableListener{

    /** page */
    private int mCurrPage = 1;
    /**
     * Total pages from the last response, computed as ceil(total / kPAGE_SIZE). It stays 0 until a
     * response is parsed, so load-more is refused until then, since 1 + 1 > 0.
     */
    private int mPageCount = 0;
    /**
     * Sent as pageSize and also used to turn the server's total into a page count.
     */
    private final int kPAGE_SIZE = 20;

    /**
     * Refresh and load-more each use their own request object so onStringFinishLoading can route a
     * response by which request it came from.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;

    private PullableLayout mPullableLayout;
    private PullableListView mListView;

    /**
     * Replaced with a new instance on each refresh; load-more appends to its mData instead.
     */
    private CustomAdapter mCustomAdapter;

    /**
     * Shown only when a parsed response leaves the list empty.
     */
    private ImageView mImageView_nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askforleave_list);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarRight.setVisibility(View.VISIBLE);
        mNavigationBarRight.setImageResource(R.mipmap.add_leave);
        mNavigationBarTitle.setText("请假记录");

        mPullableLayout = findViewById(R.id.pullableLayout);
        mListView = findViewById(R.id.listView);

        mPullableLayout.initWithContext(this);
        mImageView_nodata = (ImageView) findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // An empty adapter is attached first so the list view has an adapter before any response
        // arrives.
        List list = new ArrayList();
        mCustomAdapter = new CustomAdapter(AskForLeaveListActivity.this,list);
        mListView.setAdapter(mCustomAdapter);
        // Starts the first load through the layout's refresh path.
        mPullableLayout.autoRefresh();

        GlobalCode.print("AskForLeaveListActivity onCreate");

        // 清除请假角标
        if (MySQL.mSQLiteDatabase == null) return;
        // Reads this student's badge counts for this school and writes them back with the leave
        // count (the fifth argument) set to 0, keeping homework, comment and payment. Counts are
        // stored as strings and parsed, and studentID and schoolID must be numeric or parsing
        // throws.
        Map badge = MySQL.findBadge(
                Long.parseLong(GlobalCode.studentID),
                Integer.parseInt(GlobalCode.schoolID));
        if (badge != null){
            int homework = Integer.parseInt((String)badge.get("homework"));
            int comment = Integer.parseInt((String)badge.get("comment"));
            int payment = Integer.parseInt((String)badge.get("payment"));
            MySQL.updateBadge(
                    Long.parseLong(GlobalCode.studentID),
                    Integer.parseInt(GlobalCode.schoolID),
                    homework,comment,0,payment);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ AskForLeaveListActivity onDestroy");
        // Both requests are cancelled so that neither keeps loading for a finished activity.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    /** go Back */
    @Override
    public void goBack() {
        Intent intent = new Intent(this,TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // REORDER_TO_FRONT reuses an existing TabbarActivity, and this activity is finished about
        // 300 ms later on a separate thread.
        startActivity(intent);

        new Thread(() -> {
            try { Thread.sleep(300L);
            } catch (InterruptedException e) { e.printStackTrace(); }
            finish();
        }).start();
    }

    /** position是元素的索引 */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /* 终止请求 */
        mHttpRequestHeader.requestCancel();
        // Both loads are stopped and the pull state is reset before leaving for the detail screen.
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();

        // position is used directly as an index into the current adapter's mData.
        TransferData transferData = (TransferData) mCustomAdapter.mData.get(position);
        gotoContent(transferData);
    }

    @Override public void navigationBarRight() {
        gotoAdd();
    }

    /** 下拉 */
    @Override public void onRefresh() {
        // When GlobalCode.isInfoNull() reports that session info is missing, no request is sent
        // and the pull state is reset.
        if (!GlobalCode.isInfoNull()){
            httpRequestRefresh(GlobalCode.username,GlobalCode.token,GlobalCode.studentID);
        } else mPullableLayout.reset();
    }
    /** 上拉加载 */
    @Override public void onLoadMore() {
        if (!GlobalCode.isInfoNull()){
            // For example, a total of 45 gives mPageCount 3; at mCurrPage 3 the check 4 > 3 holds,
            // so the footer shows no more and no request is sent.
            if (mCurrPage +1 > mPageCount){
                mPullableLayout.setPullLoadNoMore();
            }else {
                httpRequestMore(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,mCurrPage +1);
            }
        } else mPullableLayout.reset();
    }

    //刷新
    private void httpRequestRefresh(String username,String token,String studentId){
        // Always asks for page 1; the query is built from token, studentId, page and pageSize.
        List parameters = new ArrayList();
        parameters.add(new MyHttpParameters("token",token));
        parameters.add(new MyHttpParameters("studentId",studentId));
        parameters.add(new MyHttpParameters("page","1"));
        parameters.add(new MyHttpParameters("pageSize",kPAGE_SIZE+""));

        // The encoded parameters are appended to the leave-list endpoint, and the response arrives
        // in onStringFinishLoading.
        String url = Connection.kURL_OFFWORK_LIST + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestHeader.requestString(url);
    }

    //请求更多
    private void httpRequestMore(String username,String token,String studentId,int page){
        List parameters = new ArrayList();
        parameters.add(new MyHttpParameters("token",token));
        parameters.add(new MyHttpParameters("studentId",studentId));
        // The page number comes from onLoadMore as mCurrPage + 1.
        parameters.add(new MyHttpParameters("page",page+""));
        parameters.add(new MyHttpParameters("pageSize",kPAGE_SIZE+""));

        String url = Connection.kURL_OFFWORK_LIST + MyHttpParameters.parameterstoString(parameters);
        // Uses the footer request, so the response is routed to parserMore.
        mHttpRequestFooter.requestString(url);
    }

    /** http 请求完成 */
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        super.onStringFinishLoading(request, string);
        // Header responses replace the list and footer responses append to it; any other request
        // only gets the superclass handling.
        if (request.equals(mHttpRequestHeader)){
            parserRefresh(string);
        }else if (request.equals(mHttpRequestFooter)){
            parserMore(string);
        }

        // After either parse, the page counters decide the footer state. For example, a refresh
        // with total 20 gives 1 page, and 2 > 1 shows no more.
        if (mCurrPage +1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }else {
            mPullableLayout.scrollBack();
        }
    }
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // A failure leaves the counters as they were and makes the same decision from them.
        if (mCurrPage +1 > mPageCount){
            mPullableLayout.setPullLoadNoMore();
        }else {
            mPullableLayout.scrollBack();
        }
    }

    //JSON解析
    private void parserRefresh(String json){
        JSONArray jsonArray;
        JSONObject jsonObject;

        try {

            JSONObject js = mJsonParser.error(json);
            // A null result from mJsonParser.error ends parsing and leaves the list as it was.
            if (js==null) return;
            jsonArray = js.getJSONArray("data");
            // The outer data array holds a wrapper object whose total field and inner data array
            // carry the page. If the outer array is empty, the method returns before touching the
            // adapter or the no-data image.
            if (jsonArray.length() <= 0) return;
            jsonObject = jsonArray.getJSONObject(0);

            List list = new ArrayList();
            mCurrPage = 1;
            // For example, a total of 45 gives 45 / 20 = 2.25, rounded up to 3 pages.
            mPageCount = (int) Math.ceil(jsonObject.getInt("total")*1.0f / kPAGE_SIZE);

            jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Map map = new HashMap();
                Iterator it =jsonObject.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    // Every key's value is stored as a string, with null as the default, before
                    // TransferData converts the map.
                    map.put(key,GlobalCode.jsonGetString(jsonObject,key,null));
                }
                //转变为自己的数据结构
                TransferData transferData = new TransferData(map);
                //加入列表
                list.add(transferData);
            }

            // A new adapter replaces the old one, which drops the rows from any earlier load-more.
            mCustomAdapter = new CustomAdapter(AskForLeaveListActivity.this,list);
            mListView.setAdapter(mCustomAdapter);

            // The no-data image is shown only when the parsed page is empty.
            if (mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {e.printStackTrace();}
    }

    //JSON解析
    private void parserMore(String json){
        JSONArray jsonArray;
        JSONObject jsonObject;

        try {

            JSONObject js = mJsonParser.error(json);
            if (js==null) return;
            jsonArray = js.getJSONArray("data");
            if (jsonArray.length() <= 0) return;
            jsonObject = jsonArray.getJSONObject(0);

            List list = new ArrayList();
            // mCurrPage follows the server's currentPage rather than the page that was requested.
            mCurrPage = jsonObject.getInt("currentPage");
            mPageCount = (int) Math.ceil(jsonObject.getInt("total") *1.0 / kPAGE_SIZE);

            jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Map map = new HashMap();
                Iterator it =jsonObject.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    map.put(key,GlobalCode.jsonGetString(jsonObject,key,null));
                }
                //转变为自己的数据类型
                TransferData transferData = new TransferData(map);
                //加入列表
                list.add(transferData);
            }

            // Appends to the same list the adapter shows, and the notify call redraws the rows.
            mCustomAdapter.mData.addAll(list);
            mCustomAdapter.notifyDataSetChanged();

            if (mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Adapter over a list of TransferData rows; the activity reads and edits its public mData
     * directly.
     */
    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        public List mData;
        public CustomAdapter(Context context,List data) {
            this.mData = data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override public int getCount() {
            return mData.size();
        }

        @Override public Object getItem(int position) {
            return mData.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        // position对应的是Item下标
        // convertView为前Item
        // parent为父类
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when there is no recycled view; otherwise the recycled view
            // is filled in again.
            if (convertView==null){
                convertView = mInflater.inflate(R.layout.listview_askforleave_list_row,
                        parent,false); // 第二个参数：一项布局的最外层ViewGroup
            }
            TransferData transferData = (TransferData) getItem(position);

            TextView textView_date = (TextView)convertView.findViewById(R.id.textView_date);
            // Reformats createTime to drop the seconds; the input is expected in yyyy-MM-dd
            // HH:mm:ss form.
            textView_date.setText(GlobalCode.formatDate(transferData.createTime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"));

            ImageView imgUntreated = (ImageView) convertView.findViewById(R.id.img_untreated);
            ImageView imgProcessed = (ImageView) convertView.findViewById(R.id.img_already_processed);
            ImageView imgInProcess = (ImageView) convertView.findViewById(R.id.img_in_process);
            ImageView imgInvalid = (ImageView) convertView.findViewById(R.id.img_invalid);
            ImageView imgCanceled = (ImageView) convertView.findViewById(R.id.img_canceled);
            // Each status from 0 to 4 shows exactly one of the five status images. Any other value
            // changes no visibility, so a recycled row keeps the images it last showed.
            switch (transferData.status){
                case 0:
                    imgUntreated.setVisibility(View.VISIBLE);
                    imgProcessed.setVisibility(View.INVISIBLE);
                    imgInProcess.setVisibility(View.INVISIBLE);
                    imgInvalid.setVisibility(View.INVISIBLE);
                    imgCanceled.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    imgUntreated.setVisibility(View.INVISIBLE);
                    imgProcessed.setVisibility(View.INVISIBLE);
                    imgInProcess.setVisibility(View.VISIBLE);
                    imgInvalid.setVisibility(View.INVISIBLE);
                    imgCanceled.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    imgUntreated.setVisibility(View.INVISIBLE);
                    imgProcessed.setVisibility(View.VISIBLE);
                    imgInProcess.setVisibility(View.INVISIBLE);
                    imgInvalid.setVisibility(View.INVISIBLE);
                    imgCanceled.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    imgUntreated.setVisibility(View.INVISIBLE);
                    imgProcessed.setVisibility(View.INVISIBLE);
                    imgInProcess.setVisibility(View.INVISIBLE);
                    imgInvalid.setVisibility(View.VISIBLE);
                    imgCanceled.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    imgUntreated.setVisibility(View.INVISIBLE);
                    imgProcessed.setVisibility(View.INVISIBLE);
                    imgInProcess.setVisibility(View.INVISIBLE);
                    imgInvalid.setVisibility(View.INVISIBLE);
                    imgCanceled.setVisibility(View.VISIBLE);
                    break;
            }

            return convertView;
        }
    }

    /** go Content */
    private void gotoContent(TransferData transferData){
        Intent intent = new Intent(this,AskForLeaveContentActivity.class);
        // The detail screen can read the tapped row back from the extra named TransferData.
        intent.putExtra("TransferData",transferData);
        startActivity(intent);
        // The new screen slides in from the right while this one slides out to the left.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /** go Add */
    private void gotoAdd(){
        Intent intent = new Intent(this,AskForLeaveScheduleActivity.class);
        startActivity(intent);
        // The add screen opens with the same slide animation as the detail screen.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /** 推送消息监听 */
    @Override
    public void pushMessageReceiver(Message msg) {
        super.pushMessageReceiver(msg);
        /* 收到推送消息 */
        GlobalCode.isReceivePush = true;
        httpRequestPush();
    }

    /** 收到通知事件 */
    public void receiveRemoteNotification() {

        /* 终止请求 */
        mHttpRequestHeader.requestCancel();
        // Stops both loads and resets the pull state so the refresh below starts cleanly.
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();

        // The list is cleared and the refresh is started while the list view's monitor is held.
        synchronized (mListView){
            // 清空列表
            if (mCustomAdapter != null){
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            // 刷新
            mPullableLayout.autoRefresh();
        }

        // Applies the same badge reset as onCreate, setting the leave count to 0, but only when
        // the database is open.
        if (MySQL.mSQLiteDatabase != null){
            Map badge = MySQL.findBadge(
                    Long.parseLong(GlobalCode.studentID),
                    Integer.parseInt(GlobalCode.schoolID));
            if (badge != null){
                int homework = Integer.parseInt((String)badge.get("homework"));
                int comment = Integer.parseInt((String)badge.get("comment"));
                int payment = Integer.parseInt((String)badge.get("payment"));
                MySQL.updateBadge(
                        Long.parseLong(GlobalCode.studentID),
                        Integer.parseInt(GlobalCode.schoolID),
                        homework,comment,0,payment);
            }
        }
    }
}
