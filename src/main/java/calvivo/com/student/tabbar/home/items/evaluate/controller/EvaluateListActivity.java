/*
 * Shows a pull-to-refresh, paged list of class sessions for one course passed in through the
 * launching Intent; each row either carries an evaluation (a star score and text) or has none.
 * onCreate wires up the layout and calls autoRefresh. The PullableLayout then calls onRefresh or
 * onLoadMore, which send requests on two separate MyHttpRequest objects. The response callback
 * tells them apart by identity and routes to parserRefresh (replaces the adapter, resets to page
 * 1) or parserMore (appends rows, advances the page), then re-enables pulling. mCurrPage and
 * mPageCount are shared by all these steps and decide whether load-more is allowed; tapping a row
 * opens EvaluateContentActivity.
 */
package calvivo.com.student.tabbar.home.items.evaluate.controller;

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
import calvivo.com.student.tabbar.home.items.evaluate.model.TransferDataClass;

/**
 * Acts as its own item-click and pull listener, while the HTTP results arrive through
 * onStringFinishLoading and onStringFailWithError, which it overrides from the base activity.
 */
public class EvaluateListActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {

    private PullableLayout mPullableLayout;
    private PullableListView mListView;

    /**
     * Course info read from the Intent extra "TransferData": mName and mLevel fill the title and
     * every row, and mID and mType go into each request.
     */
    private TransferDataClass mTransferData;
    /**
     * parserRefresh replaces this adapter, so any code holding the old adapter's mData sees stale
     * rows after a refresh.
     */
    private CustomAdapter mCustomAdapter;

    /**
     * Refresh and load-more use separate request objects, so the response callback can tell which
     * one finished by comparing the request it receives.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;

    /**
     * Advanced only by parserMore after a successful page and set back to 1 by parserRefresh; the
     * page to request next is always mCurrPage + 1.
     */
    private int mCurrPage = 1;         // 当前已加载到第几页
    /**
     * Derived from the server's total at ten rows a page; it stays 0 until the first refresh
     * parses, which keeps load-more off.
     */
    private int mPageCount = 0;           // 总共有几页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_list);

        Intent intent = getIntent();  // 获取intent
        // The extra must be present, since a null here makes the title line below throw
        // NullPointerException.
        mTransferData = (TransferDataClass) intent.getSerializableExtra("TransferData");

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText(mTransferData.mName + mTransferData.mLevel);
        super.setNavigationBarDrawable(R.mipmap.top_4);

        mPullableLayout = (PullableLayout) findViewById(R.id.pullableLayout);
        mListView = (PullableListView) findViewById(R.id.listView);

        mPullableLayout.initWithContext(EvaluateListActivity.this);
        // Load-more starts disabled because mPageCount is still 0; it is turned on only after a
        // response shows that more pages exist.
        mPullableLayout.setPullLoadEnable(false);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(EvaluateListActivity.this);
        mHttpRequestFooter = new MyHttpRequest(EvaluateListActivity.this);


        // An empty list gives the view a valid adapter before any data arrives; parserRefresh
        // later swaps in a new adapter.
        List<Cell> list = new ArrayList<Cell>();
        mCustomAdapter = new CustomAdapter(this, list);
        mListView.setAdapter(mCustomAdapter);

        // Starts the first load through the same onRefresh path that a user pull takes.
        mPullableLayout.autoRefresh();  // 刷新


        GlobalCode.print("EvaluateClassListActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ EvaluateClassListActivity onDestroy");
        // Both request objects are cancelled after super.onDestroy, since either may still be
        // running when the screen goes away.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    @Override
    public void goBack() {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing EvaluateActivity forward rather than
        // stacking a new one, and finish removes this screen from the back stack.
        Intent intent = new Intent(EvaluateListActivity.this, EvaluateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    // 重写设置导航栏颜色。。。
    @Override
    public void setNavigationBarColor(int color) {
        // The color argument is ignored, so every call to this override sets the same fixed color.
        super.setNavigationBarColor(Color.parseColor("#ff557e"));  // 红色
    }

    /**
     * Position i indexes mCustomAdapter.mData directly, so it must match the adapter's row order.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        /* 点击时，取消下拉请求 */
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();

        /* 点击进下一页时，重置Pullable Layout的状态 */
        mPullableLayout.reset();
        // After the reset, pull-refresh is re-enabled and load-more follows the same page test as
        // the response callbacks; for example, page 1 of 2 enables it and page 2 of 2 disables it.
        mPullableLayout.setPullRefreshEnable(true);
        if (mCurrPage + 1 <= mPageCount) mPullableLayout.setPullLoadEnable(true);
        else mPullableLayout.setPullLoadEnable(false);

        Intent intent = new Intent(EvaluateListActivity.this, EvaluateContentActivity.class);
        intent.putExtra("goBackActivity", 1);  // 在EvaluateContentActivity返回的目标,

        // 是否评价了（是否有"id"）
        if (mCustomAdapter.mData.get(i).mID == null) intent.putExtra("isEmpty", true);
        else intent.putExtra("isEmpty", false);

        // By this point isEmpty is true for a row parsed without an "id" key and false otherwise;
        // no other row data is put into the Intent.
        startActivity(intent);
        // overridePendingTransition must come right after startActivity so the slide animation
        // applies to this transition.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * When GlobalCode.isInfoNull() returns false, it sends the refresh and keeps load-more
     * disabled until a response or error callback re-evaluates it; otherwise nothing is sent and
     * the layout is reset so pulling works again.
     */
    @Override
    public void onRefresh() {
        if (!GlobalCode.isInfoNull()) {
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, GlobalCode.schoolID, mTransferData.mID, mTransferData.mType);
            mPullableLayout.setPullLoadEnable(false);   // 刷新时，暂时禁止Load More功能
        } else {
            mPullableLayout.reset();
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    @Override
    public void onLoadMore() {
        if (!GlobalCode.isInfoNull()) {

            // Example: after a refresh with total 11, mPageCount is 2, so with mCurrPage 1 page 2
            // is requested; once mCurrPage is 2, this branch only disables load-more and sends
            // nothing.
            if (mCurrPage + 1 > mPageCount) {
                mPullableLayout.setPullLoadEnable(false);
            } else {
                httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, GlobalCode.schoolID, mTransferData.mID, mTransferData.mType, mCurrPage + 1);  // 在加载更多成功后，才++
                mPullableLayout.setPullRefreshEnable(false);  // 加载中时，暂时禁止Refresh功能
            }
        } else {
            // Same fallback as onRefresh: nothing is sent, so the layout is reset here because no
            // response callback will restore it.
            mPullableLayout.reset();
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    /*---------------------------------------------------------------------------------------------
        HTTP Request
   =---------------------------------------------------------------------------------------------*/
    private void httpRequestRefresh(String username, String token, String studentID, String schoolID, String ID, int type) {
        // 刷新
        mHttpRequestHeader.requestString("http://www.placeholder.example");

        /*
            result :
                {
                    "success" : "0",     // 查询是否成功，"0"表示成功，其他数字表示失败（若失败，info指示原因）
                    "info" : "",         /* 失败原因 *
                    "total" : "11",      /* 总共有几条数据 *
                    "list" : [
                        {
                            "checkInId" : "167",  // 签到id
                            "teacher" : "...",    /* 老师的名字 *
                            "date" : "2016-06-10 10:00~10:30",   // 上课时间，年月日时分
                            "id" : "12",          // 评价id，若没有这字段(未评价)，则没有后面的字段
                            "score" : "3",        /* 几颗星 *
                            "text" : "xxxx"       /* 评语 *
                        },
                        {
                            "checkInId" : "167",  // 签到id
                            "teacher" : "...",    /* 老师的名字 *
                            "date" : "2016-06-10 10:00~10:30"   // 上课时间，年月日时分
                        }
                    ]
                }
         */
    }

    /**
     * The page number arrives as currPage (mCurrPage + 1); mCurrPage itself stays unchanged until
     * parserMore succeeds.
     */
    private void httpRequestMore(String username, String token, String studentID, String schoolID, String ID, int type, int currPage) {
        // 加载更多
        mHttpRequestFooter.requestString("http://www.placeholder.example");
    }

    /*---------------------------------------------------------------------------------------------
        HTTP Response
     =---------------------------------------------------------------------------------------------*/
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {
        // 使用模拟数据
        if (request.equals(mHttpRequestHeader)) {
            // The request is matched with equals against the two stored objects; a request that
            // matches neither is not parsed but still restores the layout below.
            parserRefresh("{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"11\",\"list\" : [{\"checkInId\":\"167\", \"teacher\":\"某老师\", \"date\":\"2016-06-10 10:00~10:30\", \"id\":\"12\", \"score\":\"3\", \"text\":\"xxxx\"},{\"checkInId\":\"167\", \"teacher\":\"某老师\", \"date\":\"2016-06-10 10:00~10:30\"}]}");
        } else if (request.equals(mHttpRequestFooter)) {
            parserMore("{\"success\" : \"0\",\"info\" : \"\",\"total\" : \"11\",\"list\" : [{\"checkInId\":\"167\", \"teacher\":\"某老师\", \"date\":\"2016-06-10 10:00~10:30\"}]}");
        }

        // 不论刷新和加载成功，还是失败，都要：1.Scroll Back; 2.Set Disable; 3.Set Enable.
        mPullableLayout.scrollBack();
        // Both pull directions are restored whatever the parse produced. Load-more is enabled only
        // while mCurrPage + 1 <= mPageCount, so a refresh with total 11 (2 pages) enables it and
        // one with total 0 disables it.
        mPullableLayout.setPullRefreshEnable(true);
        if (mCurrPage+1 <= mPageCount) mPullableLayout.setPullLoadEnable(true);
        else mPullableLayout.setPullLoadEnable(false);
    }

    /**
     * A failure leaves mCurrPage, mPageCount and the list as they were and only restores the pull
     * state, using the same page test as a successful response.
     */
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // 不论刷新和加载成功，还是失败，都要：1.Scroll Back; 2.Set Disable; 3.Set Enable.
        mPullableLayout.scrollBack();
        mPullableLayout.setPullRefreshEnable(true);
        if (mCurrPage+1 <= mPageCount) mPullableLayout.setPullLoadEnable(true);
        else mPullableLayout.setPullLoadEnable(false);
    }

    /*---------------------------------------------------------------------------------------------
        HTTP Result Parsers
     =---------------------------------------------------------------------------------------------*/
    private void parserRefresh(String result) {
        GlobalCode.print(result);

        // "success" and "total" are read with getInt, which also accepts numeric strings such as
        // "0" and "11"; a missing key or a non-numeric value throws JSONException and lands in the
        // catch.
        try {
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.getInt("success");
            if (success == 0) {
                // The page counter resets before the rows are parsed, so if a row later throws,
                // the new page values remain but the adapter keeps its old rows.
                mCurrPage = 1;
                int total = resultJson.getInt("total");

                double size = total / 10.0;          // 每次刷新加载的数目
                // Example: total 11 gives 1.1, rounded up to 2 pages; total 20 gives exactly 2;
                // total 0 gives 0.
                mPageCount = (int)Math.ceil(size);   // 总共有几页，向上取整

                List<Cell> list = new ArrayList<Cell>();

                JSONArray array = resultJson.getJSONArray("list");
                for (int i=0; i<array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);

                    String checkInId = obj.getString("checkInId");
                    String name = mTransferData.mName;
                    String level = mTransferData.mLevel;
                    int type = mTransferData.mType;
                    String teacher = obj.getString("teacher");
                    String date =  obj.getString("date");

                    // Only entries with an "id" key carry "score" and "text"; the others become
                    // rows with a null mID, a score of 0 and null text, which marks them as not
                    // yet evaluated throughout this class.
                    if (obj.has("id")) {
                        String id = obj.getString("id");
                        int score = obj.getInt("score");
                        String text = obj.getString("text");

                        list.add(new Cell(checkInId, name, level, type, teacher, date, id, score, text));
                    } else {
                        list.add(new Cell(checkInId, name, level, type, teacher, date, null, 0, null));
                    }
                }

                // A new adapter and list replace the old ones instead of being cleared, so rows
                // added by earlier load-more calls are dropped.
                mCustomAdapter = new CustomAdapter(this, list);
                mListView.setAdapter(mCustomAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String result) {
        GlobalCode.print(result);

        try {
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.getInt("success");
            if (success == 0) {

                // The page counter advances before the rows are read, so a JSONException in the
                // list still leaves it advanced.
                mCurrPage++;
                int total = resultJson.getInt("total");

                double size = total / 10.0;             // 每次刷新加载的数目
                mPageCount = (int)Math.ceil(size);   // 总共有几页，向上取整

                JSONArray array = resultJson.getJSONArray("list");
                for (int i=0; i<array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);

                    String checkInId = obj.getString("checkInId");
                    String name = mTransferData.mName;
                    String level = mTransferData.mLevel;
                    int type = mTransferData.mType;
                    String teacher = obj.getString("teacher");
                    String date =  obj.getString("date");

                    if (obj.has("id")) {
                        String id = obj.getString("id");
                        int score = obj.getInt("score");
                        String text = obj.getString("text");

                        // Rows are appended straight into the live adapter's list, which relies on
                        // mCustomAdapter being the one parserRefresh installed.
                        mCustomAdapter.mData.add(new Cell(checkInId, name, level, type, teacher, date, id, score, text));
                    } else {
                        mCustomAdapter.mData.add(new Cell(checkInId, name, level, type, teacher, date, null, 0, null));
                    }
                }

                // Reached only if every entry parsed; a JSONException partway through leaves the
                // rows already appended in mData without this notification.
                mCustomAdapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------------------------------------------------
        ListView : Custom Adapter
     =---------------------------------------------------------------------------------------------*/
    private class Cell {
        /**
         * Course name, level and type are copied from mTransferData into every row; the remaining
         * fields come from one list entry.
         */
        public String mCheckInId;
        public String mName;
        public String mLevel;
        public int    mType;
        public String mTeacher;
        public String mDate;

        /**
         * A null mID means the entry had no "id"; it decides the row layout, the view type and the
         * isEmpty extra.
         */
        public String mID;
        public int    mScore;
        public String mText;

        public Cell(String checkInId, String name, String level, int type, String teacher, String date,
                    String ID, int score, String text) {
            mCheckInId = checkInId;
            mName = name;
            mLevel = level;
            mType = type;
            mTeacher = teacher;
            mDate = date;

            mID = ID;
            mScore = score;
            mText = text;
        }
    }

    /**
     * Adapter over the Cell list, with two row layouts chosen by whether the cell has an
     * evaluation.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * Public so the activity's parsers and item click can read and append to it directly.
         */
        public List<Cell> mData;

        public CustomAdapter(Context context, List<Cell> data){
            this.mData = data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.mData.size();
        }

        @Override
        public Object getItem(int i) {
            return this.mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids shift when rows are replaced.
            return i;
        }

        // 已评价和未评价的行使用不同布局，分开复用
        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns (0 and 1), since ListView requires
            // view types in the range 0 to count minus 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Evaluated rows are type 0 and unevaluated rows type 1, so the list only recycles a
            // view into a row of the same kind.
            return this.mData.get(position).mID != null ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = (Cell)getItem(position);

            if (convertView == null) {   // 必须有这个。。。。。。。。
                // A recycled convertView is reused as is; because the view types keep the two
                // kinds apart, it already has the layout that matches cell.mID.
                if (cell.mID != null) convertView = mInflater.inflate(R.layout.listview_evaluate_row1, parent, false);
                else convertView = mInflater.inflate(R.layout.listview_evaluate_row2, parent, false);
            }

            // 老师和日期
            TextView textView1 = (TextView) convertView.findViewById(R.id.textView_name);
            // Both row layouts must contain these four text views, since they are looked up for
            // every row.
            TextView textView2 = (TextView) convertView.findViewById(R.id.textView_level);
            TextView textView3 =  (TextView) convertView.findViewById(R.id.textView_teacher);
            TextView textView4 =  (TextView) convertView.findViewById(R.id.textView_date);
            textView1.setText(cell.mName);
            textView2.setText(cell.mLevel);
            textView3.setText(cell.mTeacher);
            textView4.setText(cell.mDate);

            // Only the evaluated layout is expected to hold the comment text and the five star
            // images.
            if (cell.mID != null) {    /* 若已评价 */
                // 评语
                ((TextView) convertView.findViewById(R.id.textView_text)).setText(cell.mText);
                // 几个星星
                ImageView imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
                ImageView imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
                ImageView imageView3 = (ImageView) convertView.findViewById(R.id.imageView3);
                ImageView imageView4 = (ImageView) convertView.findViewById(R.id.imageView4);
                ImageView imageView5 = (ImageView) convertView.findViewById(R.id.imageView5);
                // A score of n shows like2 on the first n stars and like1 on the rest, so 3 gives
                // three like2 then two like1; a score outside 0 to 5 matches no case, and the
                // stars keep whatever a recycled view last showed.
                switch (cell.mScore) {
                    case 0:  // 都还没选呢。。。
                        imageView1.setImageResource(R.mipmap.like1);
                        imageView2.setImageResource(R.mipmap.like1);
                        imageView3.setImageResource(R.mipmap.like1);
                        imageView4.setImageResource(R.mipmap.like1);
                        imageView5.setImageResource(R.mipmap.like1);
                        break;
                    case 1:
                        imageView1.setImageResource(R.mipmap.like2);
                        imageView2.setImageResource(R.mipmap.like1);
                        imageView3.setImageResource(R.mipmap.like1);
                        imageView4.setImageResource(R.mipmap.like1);
                        imageView5.setImageResource(R.mipmap.like1);
                        break;
                    case 2:
                        imageView1.setImageResource(R.mipmap.like2);
                        imageView2.setImageResource(R.mipmap.like2);
                        imageView3.setImageResource(R.mipmap.like1);
                        imageView4.setImageResource(R.mipmap.like1);
                        imageView5.setImageResource(R.mipmap.like1);
                        break;
                    case 3:
                        imageView1.setImageResource(R.mipmap.like2);
                        imageView2.setImageResource(R.mipmap.like2);
                        imageView3.setImageResource(R.mipmap.like2);
                        imageView4.setImageResource(R.mipmap.like1);
                        imageView5.setImageResource(R.mipmap.like1);
                        break;
                    case 4:
                        imageView1.setImageResource(R.mipmap.like2);
                        imageView2.setImageResource(R.mipmap.like2);
                        imageView3.setImageResource(R.mipmap.like2);
                        imageView4.setImageResource(R.mipmap.like2);
                        imageView5.setImageResource(R.mipmap.like1);
                        break;
                    case 5:
                        imageView1.setImageResource(R.mipmap.like2);
                        imageView2.setImageResource(R.mipmap.like2);
                        imageView3.setImageResource(R.mipmap.like2);
                        imageView4.setImageResource(R.mipmap.like2);
                        imageView5.setImageResource(R.mipmap.like2);
                        break;
                }
            }

            return convertView;
        }
    }



}
