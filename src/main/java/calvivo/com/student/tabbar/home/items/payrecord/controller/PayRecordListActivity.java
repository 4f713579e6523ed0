/*
 * Shows a paged, pull-to-refresh list of payment records split across seven tabs, where each tab
 * sets a request type from 1 to 7 in mRequestType. A tab change or the first load cancels any
 * request in flight, clears the rows and asks the pullable layout to refresh. The activity is the
 * layout's PullableListener: onRefresh sends the header request, and onLoadMore sends the footer
 * request for the next page. onStringFinishLoading tells the two requests apart by instance and
 * parses records into Cell objects, either replacing the adapter on a refresh or appending to it
 * on a load-more. mCurrPage and mPageCount are shared by all these paths and decide whether
 * pulling up to load more is enabled; tapping a row opens PayRecordContentActivity with that
 * record and the current type.
 */
package calvivo.com.student.tabbar.home.items.payrecord.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.payrecord.model.TransferData;

public class PayRecordListActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener, AdapterView.OnItemClickListener, PullableLayout.PullableListener {

    private TabHost mTabHost;
    private TextView mTextViewPay;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    /**
     * Two separate request objects let the completion callback tell refresh responses from
     * load-more responses by identity, and let each be cancelled on its own.
     */
    private MyHttpRequest mHttpRequestHeader, mHttpRequestFooter;
    private CustomAdapter mCustomAdapter;
    /**
     * mCurrPage is the last page loaded (set back to 1 by a refresh), mPageCount is the total page
     * count at four rows per page, and mRequestType runs 1 to 7 for tab1 to tab7. Because
     * mPageCount starts at 0, the check mCurrPage+1 <= mPageCount is 2 <= 0, so load-more stays
     * off until a refresh succeeds.
     */
    private int mCurrPage = 1, mPageCount = 0, mRequestType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payrecord_list);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarLeft.setImageResource(R.mipmap.return_black);
        mNavigationBarTitle.setText("交易记录");
        mNavigationBarTitle.setTextColor(Color.parseColor("#333333"));

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        // tab1 is added with its selected (_s) icon and the others with their normal (_n) icon,
        // which matches the setCurrentTab(0) call below.
        this.addTab(mTabHost, "tab1", R.drawable.jicon1_s, R.id.tab1);
        this.addTab(mTabHost, "tab2", R.drawable.jicon2_n, R.id.tab2);
        this.addTab(mTabHost, "tab3", R.drawable.jicon3_n, R.id.tab3);
        this.addTab(mTabHost, "tab4", R.drawable.jicon4_n, R.id.tab4);
        this.addTab(mTabHost, "tab5", R.drawable.jicon5_n, R.id.tab5);
        this.addTab(mTabHost, "tab6", R.drawable.jicon6_n, R.id.tab6);
        this.addTab(mTabHost, "tab7", R.drawable.jicon7_n, R.id.tab7);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);

        mPullableLayout = (PullableLayout) findViewById(R.id.pullableLayout);
        mListView = (PullableListView) findViewById(R.id.listView);
        mTextViewPay = (TextView) findViewById(R.id.textView_title_pay);

        mPullableLayout.initWithContext(this);
        // Pull-up loading stays off until a refresh has produced a page count.
        mPullableLayout.setPullLoadEnable(false);
        mPullableLayout.setPullableListener(this);

        mListView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // Starts the first load for request type 1.
        autoHttpRequest();

        GlobalCode.print("PayRecordListActivity onCreate");
    }

    /**
     * Builds each tab indicator from the segmented_payment layout and uses the given drawable as
     * the background of its title view; contentID names the tab's content view in the activity
     * layout.
     */
    private void addTab(TabHost tabHost, String tag, int drawableID, int contentID) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        // The view is not attached here (attachToRoot is false) because tabHost.addTab places the
        // indicator into the widget itself.
        View tabView = LayoutInflater.from(this).inflate(R.layout.segmented_payment, mTabHost.getTabWidget(), false);
        tabSpec.setIndicator(tabView).setContent(contentID);
        TextView textView = (TextView) tabView.findViewById(R.id.title);
        textView.setBackgroundResource(drawableID);
        tabHost.addTab(tabSpec);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ PayRecordListActivity onDestroy");

        // Cancels both requests so that no pending response is delivered to this finished screen.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    /**
     * Brings an existing TabbarActivity forward with REORDER_TO_FRONT instead of stacking a new
     * one, then finishes this screen.
     */
    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        this.finish();
    }

    /**
     * Ignores the colour passed in and always uses white for this screen.
     */
    @Override
    public void setNavigationBarColor(int color) {
        super.setNavigationBarColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any refresh or load-more for the previous type is cancelled first, so a late response
        // cannot fill the new tab with old data.
        stopHttpRequest();
        // Resets the pay column header to its default text; only tab5 and tab7 override it in the
        // switch below.
        mTextViewPay.setText("应付费用");
        // Every indicator is set back to its normal icon before the switch marks the chosen one,
        // so only one tab looks selected. Only indices 0 to 6 are handled, so any extra child
        // would keep its current background.
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
            switch (i) {
                case 0:    textView.setBackgroundResource(R.drawable.jicon1_n);    break;
                case 1:    textView.setBackgroundResource(R.drawable.jicon2_n);    break;
                case 2:    textView.setBackgroundResource(R.drawable.jicon3_n);    break;
                case 3:    textView.setBackgroundResource(R.drawable.jicon4_n);    break;
                case 4:    textView.setBackgroundResource(R.drawable.jicon5_n);    break;
                case 5:    textView.setBackgroundResource(R.drawable.jicon6_n);    break;
                case 6:    textView.setBackgroundResource(R.drawable.jicon7_n);    break;
            }
        }
        // Each case maps the tab tag to mRequestType and shows the selected icon only if the tab
        // host's current index agrees with the tag.
        switch (tabId) {
            case "tab1": {
                mRequestType = 1;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 0) {    textView.setBackgroundResource(R.drawable.jicon1_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon1_n);   }
                break;
            }
            case "tab2": {
                mRequestType = 2;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 1) {    textView.setBackgroundResource(R.drawable.jicon2_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon2_n);   }
                break;
            }
            case "tab3": {
                mRequestType = 3;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 2) {    textView.setBackgroundResource(R.drawable.jicon3_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon3_n);   }
                break;
            }
            case "tab4": {
                mRequestType = 4;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(3).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 3) {    textView.setBackgroundResource(R.drawable.jicon4_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon4_n);   }
                break;
            }
            case "tab5": {
                mTextViewPay.setText("应付积分");
                mRequestType = 5;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(4).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 4) {    textView.setBackgroundResource(R.drawable.jicon5_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon5_n);   }
                break;
            }
            case "tab6": {
                mRequestType = 6;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(5).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 5) {    textView.setBackgroundResource(R.drawable.jicon6_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon6_n);   }
                break;
            }
            case "tab7": {
                mTextViewPay.setText("已退费用");
                mRequestType = 7;
                TextView textView = (TextView) mTabHost.getTabWidget().getChildAt(6).findViewById(R.id.title);
                if(mTabHost.getCurrentTab() == 6) {    textView.setBackgroundResource(R.drawable.jicon7_s);    }
                else {    textView.setBackgroundResource(R.drawable.jicon7_n);   }
                break;
            }
        }
        // Clears the rows and reloads the list for the type that was just chosen.
        autoHttpRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        stopHttpRequest();
        // Reads the Cell at the clicked position straight from the adapter's backing list.
        Cell cell = mCustomAdapter.mData.get(position);
        Intent intent = new Intent(this, PayRecordContentActivity.class);
        // Copies the row's id, date, content, display pay (which already carries its unit suffix)
        // and type into TransferData. The current request type is sent alongside it under
        // "RequestType".
        TransferData transferData = new TransferData(cell.mID, cell.mDate, cell.mContent, cell.mPay, cell.mType);
        intent.putExtra("TransferData", transferData);
        intent.putExtra("RequestType", mRequestType);
        startActivity(intent);
        // Plays a slide-in-from-right transition for the detail screen.
        PayRecordListActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Called from onCreate and onTabChanged to empty the list and start a fresh refresh.
     */
    public void autoHttpRequest() {
        synchronized (mListView) {
            // The adapter is null until the first successful parse, so the clear is skipped on the
            // first load.
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            // Asks the pullable layout to refresh; the request itself is sent from onRefresh, the
            // listener callback registered in onCreate.
            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels both requests and puts the layout back to idle with refresh enabled. Load-more is
     * enabled only if pages remain: with mCurrPage 1 and mPageCount 2 it is on, and with mCurrPage
     * 2 it is off.
     */
    public void stopHttpRequest() {
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
        mPullableLayout.setPullRefreshEnable(true);
        if (mCurrPage+1 <= mPageCount) {   mPullableLayout.setPullLoadEnable(true);   }
        else {   mPullableLayout.setPullLoadEnable(false);   }
    }

    @Override
    public void onRefresh() {
        // When GlobalCode.isInfoNull() is true, no request is sent; the layout is reset and
        // refresh is re-enabled so the user can pull again.
        if(!GlobalCode.isInfoNull()) {
            String username = GlobalCode.username;
            String token = GlobalCode.token;
            String studentID = GlobalCode.studentID;
            String schoolID = GlobalCode.schoolID;
            httpRequestRefresh(username, token, studentID, schoolID, mRequestType);
            // Load-more is blocked while a refresh is running; the completion and failure
            // callbacks restore it.
            mPullableLayout.setPullLoadEnable(false);
        } else {
            mPullableLayout.reset();
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    @Override
    public void onLoadMore() {
        if(!GlobalCode.isInfoNull()) {
            // If there is no further page, load-more is turned off and no request is sent. For
            // example, with mCurrPage 2 and mPageCount 2, 3 > 2 stops here.
            if(mCurrPage+1 > mPageCount) {
                mPullableLayout.setPullLoadEnable(false);
                return;
            }
            String username = GlobalCode.username;
            String token = GlobalCode.token;
            String studentID = GlobalCode.studentID;
            String schoolID = GlobalCode.schoolID;
            httpRequestMore(username, token, studentID, schoolID, mRequestType, mCurrPage + 1);
            // Refresh is blocked while a load-more runs, the mirror of onRefresh, so the two
            // requests never overlap.
            mPullableLayout.setPullRefreshEnable(false);
        } else {
            mPullableLayout.reset();
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    /**
     * Goes through mHttpRequestHeader so that onStringFinishLoading can recognise the response as
     * a refresh.
     */
    private void httpRequestRefresh(String username, String token, String studentID, String schoolID, int type) {
        String requestString = "http://www.school-demo.example";
        mHttpRequestHeader.requestString(requestString);
    }

    /**
     * Goes through mHttpRequestFooter so that the response is handled as an appended page.
     */
    private void httpRequestMore(String username, String token, String studentID, String schoolID, int type, int page) {
        String requestString = "http://www.school-demo.example";
        mHttpRequestFooter.requestString(requestString);
    }

    /**
     * Handles both request instances. The refresh branch picks its JSON by mRequestType, and every
     * branch then scrolls the layout back and restores the pull flags from the page counters.
     */
    @Override
    public void onStringFinishLoading(MyHttpRequest myRequest, String string) {
        // The response body is ignored; fixed sample data is parsed instead
        if(myRequest.equals(mHttpRequestHeader)) {
            switch (mRequestType) {
                case 1: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-06-10\", \"content\": \"钢琴（1~2）\", \"pay\" : \"3072\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-10\", \"content\": \"书法\", \"pay\" : \"1000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-1\", \"content\": \"拉丁舞A班\", \"pay\" : \"3200\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"小提琴（1~2）\", \"pay\" : \"1920\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 2: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-08-04\", \"content\": \"充值\", \"pay\" : \"1000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-07\", \"content\": \"充值\", \"pay\" : \"5000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-01\", \"content\": \"充值\", \"pay\" : \"5000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"充值\", \"pay\" : \"3000\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 3: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-08-04\", \"content\": \"绘画本\", \"pay\" : \"170\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-07\", \"content\": \"舞蹈服\", \"pay\" : \"300\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-01\", \"content\": \"钢琴\", \"pay\" : \"31200\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"吉他\", \"pay\" : \"1920\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 4: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-08-04\", \"content\": \"借钢琴\", \"pay\" : \"30000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-07\", \"content\": \"借古筝\", \"pay\" : \"3000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-01\", \"content\": \"借服装\", \"pay\" : \"2000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"借钢琴\", \"pay\" : \"19200\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 5: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-08-04\", \"content\": \"颜色笔\", \"pay\" : \"5000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-07\", \"content\": \"机器人\", \"pay\" : \"1000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-01\", \"content\": \"故事书\", \"pay\" : \"20000000\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 6: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-06-10\", \"content\": \"钢琴（1~2）\", \"pay\" : \"3072\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-10\", \"content\": \"书法\", \"pay\" : \"1000\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-1\", \"content\": \"拉丁舞A班\", \"pay\" : \"3200\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"小提琴（1~2）\", \"pay\" : \"1920\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
                case 7: {
                    String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"167\",  \"date\": \"2016-06-10\", \"content\": \"钢琴（1~2）\", \"pay\" : \"3072\", \"type\": \"1\"},{\"id\": \"222\",  \"date\": \"2016-07-10\", \"content\": \"充值\", \"pay\" : \"1000\", \"type\": \"2\"},{\"id\": \"222\",  \"date\": \"2016-07-1\", \"content\": \"押金\", \"pay\" : \"1296\", \"type\": \"3\"},{\"id\": \"222\",  \"date\": \"2016-06-12\", \"content\": \"小提琴（1~2）\", \"pay\" : \"1920\", \"type\": \"1\"}]}";
                    parserRefresh(testString);
                    break;
                }
            }
        } else if(myRequest.equals(mHttpRequestFooter)) {
            // The load-more branch parses the same single-record JSON whatever the request type
            // is.
            String testString = "{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"5\",\"list\" : [{\"id\": \"222\",  \"date\": \"2016-07-10\", \"content\": \"更多\", \"pay\" : \"1000\", \"type\": \"1\"}]}";
            parserMore(testString);
        }
        mPullableLayout.scrollBack();
        mPullableLayout.setPullRefreshEnable(true);
        // After a refresh with total 5, mCurrPage is 1 and mPageCount is 2, so load-more turns on.
        // After one more page, mCurrPage is 2 and it turns off.
        if (mCurrPage+1 <= mPageCount) {   mPullableLayout.setPullLoadEnable(true);   }
        else {   mPullableLayout.setPullLoadEnable(false);   }
    }

    /**
     * A failure leaves the rows and page counters untouched and only restores the pull state, the
     * same way a success does.
     */
    @Override
    public void onStringFailWithError(MyHttpRequest myRequest) {
        mPullableLayout.scrollBack();
        mPullableLayout.setPullRefreshEnable(true);
        if (mCurrPage+1 <= mPageCount) {   mPullableLayout.setPullLoadEnable(true);   }
        else {   mPullableLayout.setPullLoadEnable(false);   }
    }

    /**
     * Replaces the whole list with the parsed records and resets paging to page 1.
     */
    private void parserRefresh(String jsonString) {
        GlobalCode.print(jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            // org.json's getInt converts the numeric string "0" to 0. Any other success value
            // leaves the list and counters unchanged. A JSONException, such as one from a missing
            // "total" or "list", is only printed: fields set before the failing key keep their new
            // values, and the adapter is not replaced.
            boolean success = jsonObject.getInt("success") == 0;
            if (success) {
                mCurrPage = 1;
                double count = jsonObject.getInt("total");
                // A page holds four records, rounded up. A total of 5 gives ceil(5.0/4) = 2 pages;
                // count is a double so the division is not truncated to 1.
                mPageCount = (int) Math.ceil(count/4);
                List<Cell> cellList = new ArrayList<Cell>();
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String date = jsonObject.getString("date");
                    String content = jsonObject.getString("content");
                    String pay = jsonObject.getString("pay");
                    // pay stays a string with a unit suffix appended to the raw text. Type 5 gets
                    // one suffix and every other type gets the other, so "3072" is displayed with
                    // its unit attached.
                    if(mRequestType == 5) {   pay += "分";   }
                    else {   pay += "元"; }
                    // "type" is read only for request type 7. Other tabs store an empty string, so
                    // a missing "type" key throws only on tab7.
                    String type = "";
                    if(mRequestType == 7) {
                        type = jsonObject.getString("type");
                    }
                    Cell cell = new Cell(id, date, content, pay, type);
                    cellList.add(cell);
                }
                // A new adapter replaces the old one, which discards any rows that load-more had
                // appended.
                mCustomAdapter = new CustomAdapter(PayRecordListActivity.this, cellList);
                mListView.setAdapter(mCustomAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a page to the existing adapter, so a refresh must have succeeded first. Load-more
     * stays disabled until then because mPageCount starts at 0.
     */
    private void parserMore(String jsonString) {
        GlobalCode.print(jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            boolean success = jsonObject.getInt("success") == 0;
            if (success) {
                // The page counter advances only on success, and "total" is read again so the page
                // count follows the latest response.
                mCurrPage ++;
                double count = jsonObject.getInt("total");
                mPageCount = (int) Math.ceil(count/4);
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String date = jsonObject.getString("date");
                    String content = jsonObject.getString("content");
                    String pay = jsonObject.getString("pay");
                    if(mRequestType == 5) {   pay += "分";   }
                    else {   pay += "元"; }
                    String type = "";
                    if(mRequestType == 7) {
                        type = jsonObject.getString("type");
                    }
                    Cell cell = new Cell(id, date, content, pay, type);
                    // Rows go into the adapter's own list, so the existing rows are kept and the
                    // new ones are added after them.
                    mCustomAdapter.mData.add(cell);
                }
                // The list view is notified once, after all rows have been added.
                mCustomAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * List adapter over Cell rows; each row shows the date, content and pay text.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * The activity changes this list directly: autoHttpRequest clears it, parserMore appends
         * to it, and each then calls notifyDataSetChanged.
         */
        public List<Cell> mData;

        public CustomAdapter(Context context, List<Cell> cellList) {
            mData = cellList;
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
            // The item id is the row position, not the record id; the record id is kept in
            // Cell.mID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused. All three texts are set on every call, so a reused
            // row never shows values left from an earlier one; mType is not displayed.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_payrecord_list_row, parent, false);
            }
            Cell cell = (Cell) getItem(position);

            TextView textViewDate = (TextView) convertView.findViewById(R.id.textView_date);
            TextView textViewContent = (TextView) convertView.findViewById(R.id.textView_content);
            TextView textViewPay = (TextView) convertView.findViewById(R.id.textView_pay);

            textViewDate.setText(cell.mDate);
            textViewContent.setText(cell.mContent);
            textViewPay.setText(cell.mPay);
            return convertView;
        }
    }

    /**
     * One list row. mPay already includes its unit suffix, and mType is empty except for request
     * type 7.
     */
    private class Cell {
        public String mID;
        public String mDate;
        public String mContent;
        public String mPay;
        public String mType;
        public Cell(String id, String date, String content, String pay, String type) {
            mID = id;
            mDate = date;
            mContent = content;
            mPay = pay;
            mType = type;
        }
    }

}
