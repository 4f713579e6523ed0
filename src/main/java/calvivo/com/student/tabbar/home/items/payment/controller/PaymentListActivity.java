/*
 * Shows the student's payment orders as a paged pull-to-refresh list and opens an order's detail
 * screen on tap. Pulling down sends a page-1 request on one HTTP object, and pulling up asks for
 * the next page on another. onStringFinishLoading routes each response by the object that sent it,
 * so refresh results replace the adapter and load-more results are appended. mCurrPage and
 * mPageCount, updated on each parse, decide whether the footer offers more. Opening the screen and
 * receiving a remote notification both rewrite the stored badge row with its last count set to
 * zero.
 */
package calvivo.com.student.tabbar.home.items.payment.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import calvivo.com.student.tabbar.home.items.payment.model.TransferData;
import code.common.model.Connection;

/**
 * 订单列表
 */
public class PaymentListActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener,PullableLayout.PullableListener{
    private PullableLayout mPullableLayout;			// 上拉下拉控件
    private PullableListView mListView;				// 上拉下拉列表

    private CustomAdapter mCustomAdapter;			// 列表组件

    // http 请求
    private MyHttpRequest mHttpRequestHeader;
    /**
     * Refresh and load-more use separate request objects, so a response can be told apart by
     * identity and each request can be cancelled on its own.
     */
    private MyHttpRequest mHttpRequestFooter;
    // page
    private int mCurrPage = 1;		// 当前页数
    /**
     * This stays 0 until a response is parsed, so until then mCurrPage + 1 > mPageCount holds and
     * the footer reports no more data.
     */
    private int mPageCount = 0;            // 总页数
    /**
     * The same size is sent as pageSize and divides total when mPageCount is computed, so the two
     * stay consistent.
     */
    private final int kPAGE_SIZE = 20;    // 单页大小

    private ImageView mImageView_nodata;



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("订单列表");

        mPullableLayout = (PullableLayout) findViewById(R.id.pullableLayout);
        mListView = (PullableListView) findViewById(R.id.listView);
        mPullableLayout.initWithContext(this);
        mImageView_nodata = (ImageView) findViewById(R.id.imageView_nodata);

        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // An empty adapter is in place before autoRefresh, so the list has data to bind and
        // parserMore has a list to append to before the first refresh finishes.
        List list = new ArrayList<TransferData>();
        mCustomAdapter = new CustomAdapter(this,list);
        mListView.setAdapter(mCustomAdapter);
        mPullableLayout.autoRefresh();

        //徽章
        if(MySQL.mSQLiteDatabase != null) {
            // Writes the stored badge counts back with homework, comment and leave unchanged and
            // the last count set to 0. studentID, schoolID and each stored count must be numeric
            // text, or parsing throws.
            Map map1 = (Map) MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
            if (map1 != null) {
                int homeworkCount = Integer.parseInt((String) map1.get("homework"));
                int commentCount = Integer.parseInt((String) map1.get("comment"));
                int leaveCount = Integer.parseInt((String) map1.get("leave"));
                MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID), homeworkCount, commentCount, leaveCount, 0);
            }
        }

        GlobalCode.print("PaymentListActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ PaymentListActivity onDestroy");

        // 取消 http 请求
        mHttpRequestHeader.requestCancel();
        // Both objects are cancelled, so neither a refresh nor a load-more response is delivered
        // after the activity is destroyed.
        mHttpRequestFooter.requestCancel();
    }

    @Override
    public void goBack() {
        // Reuses a running tab activity instead of stacking a new one. This activity is then
        // finished from a separate thread after 300 ms, so the tab screen is started first without
        // blocking the UI thread.
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    /*
    列表 item 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Requests in flight are cancelled and the pull state is reset before leaving, so a late
        // page response cannot rewrite the list while the detail screen is open.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
        Intent intent = new Intent(this, PaymentDetailActivity.class);
        // The tapped position indexes the current adapter's mData, and that order object is passed
        // under the key TransferData.
        intent.putExtra("TransferData", ((TransferData)mCustomAdapter.mData.get(i)));

        startActivityForResult(intent, 0);
        //设置过渡动画
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    // 上拉/下拉 事件监听器协议 方法实现
    @Override
    public void onRefresh() {
        // When GlobalCode.isInfoNull reports that login info is missing, no request is sent and
        // the pull indicator is only reset.
        boolean flag=GlobalCode.isInfoNull();
        if(!flag){
            // 网络请求刷新地址
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        }else{
            mPullableLayout.reset();
        }

    }

    @Override
    public void onLoadMore() {
        boolean flag=GlobalCode.isInfoNull();
        if(!flag){
            // Example: on page 3 of 3, 4 > 3, so the footer shows no more and no request is sent;
            // on page 1 of 3, page 2 is requested.
            if (mCurrPage + 1 > mPageCount) {	// 判断是否还有更多内容
                // 列表页脚 -> 没有更多数据
                mPullableLayout.setPullLoadNoMore();
                return;
            }
            // 网络请求更多
            httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage + 1);
        }else{
            mPullableLayout.reset();
        }

    }

    /**
     * UI
     */
    // 列表 Adapter
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * The parsers, onItemClick and receiveRemoteNotification all reach this list through the
         * current mCustomAdapter field.
         */
        public List mData = null;

        public CustomAdapter(Context context, List data) {
            this.mData = data;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //复用行视图
            if(convertView == null){
                // A row is inflated only when no recycled view is given; the four text views are
                // looked up again on every call.
                convertView = mInflater.inflate(R.layout.listview_payment_list_row, parent, false);   //加载item布局
            }

            final TransferData data = (TransferData) this.getItem(position);

            //订单创建时间
            TextView dataTextView = (TextView) convertView.findViewById(R.id.textView_date);
            //订单标题
            TextView textView = (TextView) convertView.findViewById(R.id.textView_text);
            //支付金额
            TextView payTextView = (TextView) convertView.findViewById(R.id.textView_pay);
            //订单状态
            TextView statusTextView = (TextView) convertView.findViewById(R.id.textView_status);

            //订单创建时间
            dataTextView.setText(GlobalCode.formatDate(data.createTime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd"));

            //订单标题
            String typeStr = "--";
            // Types 10 and 11 depend on direction. The order's studentId or schoolId, turned into
            // a string, is compared with the logged-in GlobalCode.studentID or schoolID; for
            // example, studentId 42 against "42" gives the incoming label. Unlisted codes such as
            // 7 show "--".
            switch (data.type) {
                case 0:
                    typeStr = "新生报名";
                    break;
                case 1:
                    typeStr = "转班";
                    break;
                case 2:
                    typeStr = "新报课程";
                    break;
                case 3:
                    typeStr = "续费课程";
                    break;
                case 4:
                    typeStr = "补交";
                    break;
                case 5:
                    typeStr = "充值";
                    break;
                case 6:
                    typeStr = "购买商品";
                    break;
                case 10:
                    typeStr = GlobalCode.studentID.equals(data.studentId+"") ? "同学转入" : "转给同学";
                    break;
                case 11:
                    typeStr = GlobalCode.schoolID.equals(data.schoolId+"") ? "其他校区转入" : "转给其他校区";
                    break;
                case 12:
                    typeStr = "押金";
                    break;
                default:
                    typeStr = "--";
                    break;

            }
            textView.setText(typeStr);

            //支付金额
            payTextView.setText("¥"+data.payAmt);

            //订单状态
            if (data.status == 0) {

                statusTextView.setText("等待支付");
                statusTextView.setTextColor(Color.parseColor("#e3b53d"));

            }else if (data.status == 1){

                statusTextView.setText("已过有效期");
                statusTextView.setTextColor(Color.parseColor("#ff6b64"));

            }else if (data.status == 2 ) {

                statusTextView.setText("订单出错");
                statusTextView.setTextColor(Color.parseColor("#ff6b64"));

            }else if (data.status == 3 || data.status == 4) {

                // Statuses 3 and 4 both show as paid, and refundStatus 2 or 4 then overrides the
                // text and colour to refunded. For example, status 4 with refundStatus 1 stays
                // paid.
                statusTextView.setText("支付成功");
                statusTextView.setTextColor(Color.parseColor("#52af00"));

                if (data.refundStatus == 2 || data.refundStatus == 4){

                    statusTextView.setText("已退款");
                    statusTextView.setTextColor(Color.parseColor("#333333"));
                }

            }else {

                statusTextView.setText("--");
                statusTextView.setTextColor(Color.parseColor("#333333"));
            }

            return convertView;
        }
    }

    // 网络请求
    private void httpRequestRefresh(String username, final String token, final String studentId) {
        // Always asks for page 1. The response comes back on mHttpRequestHeader and goes to
        // parserRefresh, which replaces the list.
        List parameters = new ArrayList();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentId));
        parameters.add(new MyHttpParameters("page", "1"));
        parameters.add(new MyHttpParameters("pageSize", kPAGE_SIZE + ""));

        String urlString = Connection.kURL_APP_PAY_ORDER_LIST + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestHeader.requestString(urlString);
    }
    /**
     * The page number arrives as a parameter that shadows the field of the same name. The response
     * goes to parserMore, which appends to the list.
     */
    private void httpRequestMore(String username, final String token, final String studentId, int mCurrPage) {
        List parameters = new ArrayList();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentId));
        parameters.add(new MyHttpParameters("page", mCurrPage + ""));

        parameters.add(new MyHttpParameters("pageSize", kPAGE_SIZE + ""));


        String urlString = Connection.kURL_APP_PAY_ORDER_LIST + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestFooter.requestString(urlString);
    }

    /*
    http回调
     */
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String data) {
        // The footer check runs after parsing, so it uses this response's counts. For example,
        // total 45 with a page size of 20 gives 3 pages, and after page 3 loads, 3 + 1 > 3 shows
        // no more.
        super.onStringFinishLoading(httpRequest, data);
        if (httpRequest.equals(mHttpRequestHeader)) {
            parserRefresh(data);
        } else if (httpRequest.equals(mHttpRequestFooter)) {
            parserMore(data);
        }
        if (mCurrPage + 1 > mPageCount) {	// 判断是否还有更多内容
            // 列表页脚 -> 没有更多数据
            mPullableLayout.setPullLoadNoMore();
        }else{
            mPullableLayout.scrollBack();
        }
    }

	@Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        super.onStringFailWithError(httpRequest);

        // On failure, the counters are those from the last successful parse. A failed first
        // refresh (page 1 of 0) therefore shows no more, while a failed load-more with pages left
        // only ends the animation, so it can be retried.
        if (mCurrPage + 1 > mPageCount) {
            // 列表页脚 -> 没有更多数据
            mPullableLayout.setPullLoadNoMore();
        } else {
            // 结束加载动画，就可以重新加载
            mPullableLayout.scrollBack();
        }
    }

    /**
     * Expects root.data to be an array whose first element holds currentPage, total and an inner
     * data array of entries, each with an order object. If mJsonParser.error returns null or the
     * outer array is empty, the method returns and leaves the list and the no-data image
     * unchanged.
     */
    private void parserRefresh(String data) {
        try {
            JSONObject root = mJsonParser.error(data);
            if (root == null) {
                return;
            }
            JSONArray array = root.getJSONArray("data");

            if(array.length()<=0){
                return;
            }
            JSONObject object = array.getJSONObject(0);
            List mCustomerList = new ArrayList<TransferData>();

            // 当前页数
            mCurrPage = object.getInt("currentPage");

            // Total divided by the page size, rounded up: total 41 gives 2.05, so 3 pages; total 0
            // gives 0 pages.
            int count = object.getInt("total");
            double countTemp = (double) count * 1 / kPAGE_SIZE;
            mPageCount = (int) Math.ceil(countTemp);

            JSONArray dataTemp = object.getJSONArray("data");
            for (int i = 0; i < dataTemp.length(); i++) {
                JSONObject jsonObject = dataTemp.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                JSONObject jsonObjectOrder = jsonObject.getJSONObject("order");
                Map<String, String> map = new HashMap<String, String>();

                // Every key of the order object is copied as text, using GlobalCode.jsonGetString
                // with a null default, so TransferData receives a flat string map.
                Iterator iter = jsonObjectOrder.keys();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    map.put(key,GlobalCode.jsonGetString(jsonObjectOrder,key,null));
                }
                TransferData transferOrderData = new TransferData(map);

                mCustomerList.add(transferOrderData);
            }

            // A refresh builds a new adapter and list instead of clearing the old ones, so other
            // code must go through the mCustomAdapter field rather than a saved reference.
            mCustomAdapter = new CustomAdapter(PaymentListActivity.this,mCustomerList);
            mListView.setAdapter(mCustomAdapter);

            // The no-data image shows only when the parsed page has no entries. A JSONException
            // earlier skips this step and leaves the list as it was, though mCurrPage may already
            // be updated.
            if(mCustomAdapter.mData.size() > 0){
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }else{
                mImageView_nodata.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the same response shape as parserRefresh, but appends the entries to the current
     * adapter's data and notifies the adapter instead of replacing it.
     */
    private void parserMore(String data) {
        try {
            JSONObject root = mJsonParser.error(data);
            if (root == null) {
                return;
            }
            JSONArray array = root.getJSONArray("data");
            if(array.length()<=0){
                return;
            }
            JSONObject object = array.getJSONObject(0);
            List mCustomerList = new ArrayList<TransferData>();

            // 当前页数
            mCurrPage = object.getInt("currentPage");

            int count = object.getInt("total");
            double countTemp = (double) count * 1 / kPAGE_SIZE;
            mPageCount = (int) Math.ceil(countTemp);

            JSONArray dataTemp = object.getJSONArray("data");
            for (int i = 0; i < dataTemp.length(); i++) {
                JSONObject jsonObject = dataTemp.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }

                JSONObject jsonObjectOrder = jsonObject.getJSONObject("order");
                Map<String, String> map = new HashMap<String, String>();

                Iterator iter = jsonObjectOrder.keys();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    map.put(key,GlobalCode.jsonGetString(jsonObjectOrder,key,null));
                }
                TransferData transferOrderData = new TransferData(map);
                mCustomerList.add(transferOrderData);
            }

            mCustomAdapter.mData.addAll(mCustomerList);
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


    /*
   详情返回事件
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 推送收取事件
     */
    @Override
    public void pushMessageReceiver(Message message) {
        super.pushMessageReceiver(message);

        // 通知 -> 标记为收到通知
        GlobalCode.isReceivePush = true;

        // 网络请求
        httpRequestPush();
    }

    /**
     * Resets the screen for new data. Both requests are cancelled, the list is cleared and the
     * adapter notified under a lock on mListView, and a fresh refresh is started. The badge row is
     * then rewritten as in onCreate, with the last count set to 0.
     */
    public void receiveRemoteNotification() {
        // 取消 http 请求
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();

        synchronized (mListView) {
            if(mCustomAdapter != null){
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }

            // 刷新
            mPullableLayout.autoRefresh();
        }

        //徽章
        if(MySQL.mSQLiteDatabase != null){
            Map map = (Map)MySQL.findBadge(Long.parseLong(GlobalCode.studentID),Integer.parseInt(GlobalCode.schoolID));
            if(map != null){
                int homeworkCount = Integer.parseInt((String)map.get("homework"));
                int commentCount = Integer.parseInt((String)map.get("comment"));
                int leaveCount = Integer.parseInt((String)map.get("leave"));

                MySQL.updateBadge(Long.parseLong(GlobalCode.studentID),Integer.parseInt(GlobalCode.schoolID),homeworkCount,commentCount,leaveCount,0);
            }
        }
    }
}
