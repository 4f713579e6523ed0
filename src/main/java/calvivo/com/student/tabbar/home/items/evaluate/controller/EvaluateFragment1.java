/*
 * Shows a pull-to-refresh list of evaluation rows, ten rows per page, and opens
 * EvaluateContentActivity when a row is tapped. Pulling down calls onRefresh, which sends a
 * request through mHttpRequestHeader. Pulling up calls onLoadMore, which asks for the next page
 * through mHttpRequestFooter. onStringFinishLoading tells the replies apart by request object and
 * hands the JSON to parserRefresh, which replaces the adapter and restarts at page 1, or to
 * parserMore, which appends rows. It then sets which pulls are allowed from mCurrPage and
 * mPageCount. onActivityCreated must run before the other methods, since it finds the views and
 * creates both requests.
 */
package calvivo.com.student.tabbar.home.items.evaluate.controller;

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

/**
 * The fragment is the pull listener and the HTTP callback target. Both MyHttpRequest objects are
 * built with this, so their replies come back to onStringFinishLoading or onStringFailWithError.
 */
public class EvaluateFragment1 extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener
{
    private View mView;                                                          // 视图
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private CustomAdapter mCustomAdapter;
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;

    /**
     * Holds the page last loaded. parserRefresh sets it to 1 and parserMore raises it by one.
     * Another page exists while mCurrPage + 1 <= mPageCount.
     */
    private int mCurrPage = 1;                                                   // 当前列表页码
    /**
     * Pages implied by the reply's total at ten rows each. It stays 0 until the first successful
     * parse, so pull-up cannot be enabled before an adapter exists.
     */
    private int mPageCount = 0;                                                  // 列表总页码数
    /**
     * Chooses which of two fixed JSON texts onStringFinishLoading parses for a refresh; any value
     * other than 1 selects the second. It is public so the owner can set it before requests run.
     */
    public int mRequestType = 1;
    /**
     * If set to true before onActivityCreated runs, the list refreshes as soon as its views are
     * set up.
     */
    public boolean mIsAutoRequest = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 通过布局文件获得视图
        GlobalCode.print("EvaluateListFragment1 onCreateView" + mRequestType);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_evaluate1, container, false);
        return mView;
    }

    // 当主布局已生成时被调用
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        GlobalCode.print("EvaluateListFragment1 onActivityCreated" + mRequestType);

        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);

        // The layout is prepared before the listeners are attached. Pull-up starts off and is
        // turned on only once a reply shows a second page.
        mPullableLayout.initWithContext(getContext());
        mPullableLayout.setPullLoadEnable(false);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        // Two separate request objects let the callbacks tell a refresh reply from a load-more
        // reply by identity.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // Refreshes only when the owner asked for it; otherwise the list stays empty until the
        // user pulls.
        if(mIsAutoRequest)
        {
            // 自动刷新
            mPullableLayout.autoRefresh();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        GlobalCode.print("~ EvaluateListFragment1 onDestroy" + mRequestType);
        // Both pending requests are cancelled so that no reply arrives after the fragment is gone.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    // 设为自动进行HttpRequest
    public void autoHttpRequest()
    {
        // Locks on the list view so two calls cannot clear and refresh at the same moment. Old
        // rows are cleared first so they do not show while the refresh runs.
        synchronized (mListView)
        {
            if(mCustomAdapter != null)
            {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            // 自动刷新
            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels both requests, returns the layout to rest and re-enables pull-down. Pull-up is
     * enabled only if another page remains. Example: after a refresh with total 11, mCurrPage is 1
     * and mPageCount is 2, so 2 <= 2 keeps pull-up on.
     */
    public void stopHttpRequest()
    {
        // 取消HTTP请求
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();

        // 复位
        mPullableLayout.reset();
        // 设置内容能否下拉
        mPullableLayout.setPullRefreshEnable(true);

        if(mCurrPage + 1 <= mPageCount)
        {
            // 设置内容能否上拉
            mPullableLayout.setPullLoadEnable(true);
        }
        else
        {
            mPullableLayout.setPullLoadEnable(false);
        }
    }

    // 在列表中选择某行时
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Pending loads are stopped first so that a late reply does not change the list while the
        // next screen opens.
        stopHttpRequest();

        Intent intent = new Intent(getContext(), EvaluateContentActivity.class);
        intent.putExtra("goBackActivity", 0);

        // A row without an id has no evaluation content, and the isEmpty extra passes that on to
        // the next screen.
        if(mCustomAdapter.mData.get(position).mID == null)
        {
            // 当为空行时
            intent.putExtra("isEmpty", true);
        }
        else
        {
            // 当不为空行时
            intent.putExtra("isEmpty", false);
        }

        startActivity(intent);                                                 // 进入活动界面

        // Slides the new screen in from the right and the old one out to the left. The call has to
        // follow startActivity to apply to that transition.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    // 开始进行刷新数据
    @Override
    public void onRefresh()
    {
        // 如果用户信息不为空，则进行HTTP请求资料，否则复位
        if(!GlobalCode.isInfoNull())
        {
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, GlobalCode.schoolID, "2016-06-10");
            // Pull-up is switched off while the refresh is in flight, so a load-more cannot append
            // to a list that is about to be replaced. The reply callbacks turn it back on.
            mPullableLayout.setPullLoadEnable(false);
        }
        else
        {
            // 复位
            mPullableLayout.reset();
            // 设置内容能否下拉
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    // 开始进行加载更多数据
    @Override
    public void onLoadMore()
    {
        // 如果用户信息不为空，则进行HTTP请求资料，否则复位
        if(!GlobalCode.isInfoNull())
        {
            // Example: with mCurrPage 2 and mPageCount 2, 3 > 2, so pull-up is turned off and no
            // request goes out.
            if(mCurrPage + 1 > mPageCount)
            {
                // 当前页+1大于总页数时不再请求
                mPullableLayout.setPullLoadEnable(false);
                return;
            }
            httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, GlobalCode.schoolID, "2016-06-10", mCurrPage + 1);
            // Pull-down is locked while the next page loads, so a refresh cannot swap the adapter
            // during an append. The callbacks re-enable it.
            mPullableLayout.setPullRefreshEnable(false);
        }
        else
        {
            // 复位
            mPullableLayout.reset();
            // 设置内容能否下拉
            mPullableLayout.setPullRefreshEnable(true);
        }
    }

    // HTTP刷新请求
    private void httpRequestRefresh(String username, String token, String studentID, String schoolID, String date)
    {
        String url = "http://www.school.example";
        // The reply returns to this fragment's callbacks with mHttpRequestHeader as its source,
        // which routes it to parserRefresh.
        mHttpRequestHeader.requestString(url);

        // 发送成功后等待回传
    }

    // HTTP更多请求
    private void httpRequestMore(String username, String token, String studentID, String schoolID, String date, int Page)
    {
        String url = "http://www.school.example";
        // Sending on the footer request object is what routes the reply to parserMore.
        mHttpRequestFooter.requestString(url);

        // 发送成功后等待回传
    }

    // 当得到一个 String 响应后调用
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String info)
    {
        // Replies are routed by which request object produced them, not by their content.
        if(httpRequest.equals(mHttpRequestHeader))
        {
            String testJson;
            // 当是刷新请求时
            if(mRequestType == 1)
            {
                // For mRequestType 1 the parsed JSON has total 11 and two rows. The first has an
                // id, score 1 and text. The second has none of these, so it becomes an empty row.
                testJson = "{" +
                        "\"success\" : \"0\"," +
                        "\"info\" : \"\"," +
                        "\"total\" : \"11\"," +
                        "\"list\" : [" +
                        "{\"checkInId\":\"167\", \"name\":\"测试\", \"level\":\"A\", \"type\":\"1\", \"teacher\":\"张老师\", \"date\":\"2016-06-10 10:00~10:30\", \"id\":\"12\", \"score\":\"1\", \"text\":\"xxxx\"}," +
                        "{\"checkInId\":\"167\", \"name\":\"测试\", \"level\":\"B\", \"type\":\"1\", \"teacher\":\"张老师\", \"date\":\"2016-06-10 10:00~10:30\"}" +
                        "]" +
                        "}";
            }
            else
            {
                // Same shape as the text above, except that the first row scores 2.
                testJson = "{" +
                        "\"success\" : \"0\"," +
                        "\"info\" : \"\"," +
                        "\"total\" : \"11\"," +
                        "\"list\" : [" +
                        "{\"checkInId\":\"167\", \"name\":\"测试\", \"level\":\"A\", \"type\":\"1\", \"teacher\":\"张老师\", \"date\":\"2016-06-10 10:00~10:30\", \"id\":\"12\", \"score\":\"2\", \"text\":\"xxxx\"}," +
                        "{\"checkInId\":\"167\", \"name\":\"测试\", \"level\":\"B\", \"type\":\"1\", \"teacher\":\"张老师\", \"date\":\"2016-06-10 10:00~10:30\"}" +
                        "]" +
                        "}";
            }
            parserRefresh(testJson);
        }
        else if(httpRequest.equals(mHttpRequestFooter))
        {
            // This load-more text holds one row with no id, so it is appended as an empty row.
            String testJson = "{" +
                    "\"success\" : \"0\"," +
                    "\"info\" : \"\"," +
                    "\"total\" : \"11\"," +
                    "\"list\" : [" +
                    "{\"checkInId\":\"167\", \"name\":\"测试\", \"level\":\"C\", \"type\":\"1\", \"teacher\":\"张老师\", \"date\":\"2016-06-10 10:00~10:30\"}" +
                    "]" +
                    "}";
            parserMore(testJson);
        }

        // 复位
        mPullableLayout.scrollBack();
        // 设置内容能否下拉
        mPullableLayout.setPullRefreshEnable(true);

        // Runs after either parse so the pull states follow the new counts. With total 11, pull-up
        // is on after a refresh (mCurrPage 1) and goes off after one load-more (mCurrPage 2).
        if(mCurrPage + 1 <= mPageCount)
        {
            // 设置内容能否上拉
            mPullableLayout.setPullLoadEnable(true);
        }
        else
        {
            mPullableLayout.setPullLoadEnable(false);
        }
    }

    // 当得到一个错误时调用
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest)
    {
        // 复位
        mPullableLayout.scrollBack();
        // 设置内容能否下拉
        mPullableLayout.setPullRefreshEnable(true);

        // A failed request leaves mCurrPage and mPageCount unchanged, so pull-up returns to the
        // state it had before the request.
        if(mCurrPage + 1 <= mPageCount)
        {
            // 设置内容能否上拉
            mPullableLayout.setPullLoadEnable(true);
        }
        else
        {
            mPullableLayout.setPullLoadEnable(false);
        }
    }

    /**
     * Session IDs are not used by this list.
     */
    @Override
    public void onHttpRequestSessionID(MyHttpRequest httpRequest, String SessionID) {}

    // 刷新解析
    private void parserRefresh(String info)
    {
        GlobalCode.print(info);
        try
        {
            JSONObject jsonObj = new JSONObject(info);
            // org.json's getInt also accepts a numeric string, so the quoted "0" counts as
            // success. Any other value leaves the list as it was.
            if(jsonObj.getInt("success") == 0)
            {
                // A refresh always restarts at page 1.
                mCurrPage = 1;
                // Ten rows per page, rounded up: total 11 gives ceil(1.1) = 2 pages, and total 0
                // gives 0 pages.
                mPageCount = (int)Math.ceil(((double)jsonObj.getInt("total"))/10.0);   // 计算总页数

                List<Cell> data = new ArrayList<Cell>();
                // 分解list内容
                JSONArray jsonListArray = jsonObj.getJSONArray("list");
                // Each entry must have checkInId, name, level, type, teacher and date. A missing
                // key throws and drops the rest of the reply.
                for (int i = 0; i < jsonListArray.length(); i++)
                {
                    JSONObject jsonObj2 = jsonListArray.getJSONObject(i);
                    String CheckInIdText = jsonObj2.getString("checkInId");
                    String nameText = jsonObj2.getString("name");
                    String levelText = jsonObj2.getString("level");
                    int typeInt = jsonObj2.getInt("type");
                    String teacherText = jsonObj2.getString("teacher");
                    String dateText = jsonObj2.getString("date");

                    // The presence of id marks a row with evaluation content, and only then are
                    // score and text read, which must then exist. Without id the row gets a null
                    // id, score 0 and null text, which the adapter and onItemClick treat as an
                    // empty row.
                    if(jsonObj2.has("id"))
                    {
                        // 当有id存在时，有内容存在
                        String idText = jsonObj2.getString("id");
                        int scoreInt = jsonObj2.getInt("score");
                        String textText = jsonObj2.getString("text");

                        data.add(new Cell(CheckInIdText, nameText, levelText, typeInt,
                                teacherText, dateText, idText, scoreInt, textText));
                    }
                    else
                    {
                        data.add(new Cell(CheckInIdText, nameText, levelText, typeInt,
                                teacherText, dateText, null, 0, null));
                    }
                }

                // 创建一个Adapter
                mCustomAdapter = new CustomAdapter(getContext(), data);
                // A new adapter replaces the old one rather than clearing it, so rows from earlier
                // pages are dropped.
                mListView.setAdapter(mCustomAdapter);
            }
        }
        catch (JSONException e)
        {
            // On a parse failure the adapter is not swapped, so the old rows stay on screen. If
            // the failure comes while reading rows, the page counters already hold the new values.
            e.printStackTrace();
        }
    }

    // 更多数据解析
    private void parserMore(String info)
    {
        GlobalCode.print(info);
        try
        {
            JSONObject jsonObj = new JSONObject(info);
            if(jsonObj.getInt("success") == 0)
            {
                // The page is counted as loaded before its rows are read.
                mCurrPage++;
                mPageCount = (int)Math.ceil(((double)jsonObj.getInt("total"))/10.0);   // 计算总页数

                // 分解list内容
                JSONArray jsonListArray = jsonObj.getJSONArray("list");
                for (int i = 0; i < jsonListArray.length(); i++)
                {
                    JSONObject jsonObj2 = jsonListArray.getJSONObject(i);
                    String CheckInIdText = jsonObj2.getString("checkInId");
                    String nameText = jsonObj2.getString("name");
                    String levelText = jsonObj2.getString("level");
                    int typeInt = jsonObj2.getInt("type");
                    String teacherText = jsonObj2.getString("teacher");
                    String dateText = jsonObj2.getString("date");

                    if(jsonObj2.has("id"))
                    {
                        // 当有id存在时，有内容存在
                        String idText = jsonObj2.getString("id");
                        int scoreInt = jsonObj2.getInt("score");
                        String textText = jsonObj2.getString("text");

                        // Rows are appended to the adapter that parserRefresh created. Pull-up
                        // cannot be enabled before then because mPageCount stays 0.
                        mCustomAdapter.mData.add(new Cell(CheckInIdText, nameText, levelText, typeInt,
                                teacherText, dateText, idText, scoreInt, textText));
                    }
                    else
                    {
                        mCustomAdapter.mData.add(new Cell(CheckInIdText, nameText, levelText, typeInt,
                                teacherText, dateText, null, 0, null));
                    }
                }

                // Redraws the list with the appended rows. This is skipped if parsing throws,
                // though any rows added before the failure remain in mData.
                mCustomAdapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // 定义一个类别表
    private class Cell
    {
        public String mCheckInId;
        public String mName;
        public String mLevel;
        public int mType;
        public String mTeacher;
        public String mDate;
        /**
         * Null for a row with no evaluation content. The adapter and onItemClick use this to pick
         * the row kind.
         */
        public String mID;
        /**
         * The number of filled icons, 0 to 5. It is read only when id is present and is otherwise
         * 0.
         */
        public int mScore;
        public String mText;

        public Cell(String checkInId, String name, String level, int type,
                    String teacher, String date, String id, int score, String text)
        {
            mCheckInId = checkInId;
            mName = name;
            mLevel = level;
            mType = type;
            mTeacher = teacher;
            mDate = date;
            mID = id;
            mScore = score;
            mText = text;
        }
    }
    // 定义 Adapter
    private class CustomAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
        /**
         * The rows the adapter shows. parserMore appends to this list and autoHttpRequest clears
         * it, each followed by notifyDataSetChanged.
         */
        public List<Cell> mData;

        // 定义 Adapter 构造函数
        public CustomAdapter(Context context, List<Cell> data)
        {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        // 表格单元数据个数
        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Position serves as the id because rows carry no numeric key.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // There are two row kinds, so the list recycles a view only into a row of the same
            // kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returns 0 for rows with content (row1 layout) and 1 for empty rows (row2 layout). It
            // must agree with the layout choice in getView.
            return mData.get(position).mID != null ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Cell c = (Cell)getItem(position);

            // Row layout is picked only when a new view is made; a reused view comes from the same
            // view type, so it already has the layout this kind of row needs.
            if(convertView == null)
            {
                if(c.mID != null)
                {
                    // 有点评内容
                    convertView = mInflater.inflate(R.layout.listview_evaluate_row1, parent, false); // 创建一个转换视图
                }
                else
                {
                    // 无点评内容
                    convertView = mInflater.inflate(R.layout.listview_evaluate_row2, parent, false); // 创建一个转换视图
                }
            }

            // These four fields exist in both row layouts.
            TextView nameText = (TextView)convertView.findViewById(R.id.textView_name);
            TextView levelText = (TextView)convertView.findViewById(R.id.textView_level);
            TextView teacherText = (TextView)convertView.findViewById(R.id.textView_teacher);
            TextView dateText = (TextView)convertView.findViewById(R.id.textView_date);

            nameText.setText(c.mName);
            levelText.setText(c.mLevel);
            teacherText.setText(c.mTeacher);
            dateText.setText(c.mDate);

            // Only the content layout has the text and the five icons, so they are looked up only
            // for rows with an id.
            if(c.mID != null)
            {
                // 当点评内容不为空时
                TextView textText = (TextView)convertView.findViewById(R.id.textView_text);
                textText.setText(c.mText);

                ImageView image1 = (ImageView)convertView.findViewById(R.id.imageView1);
                ImageView image2 = (ImageView)convertView.findViewById(R.id.imageView2);
                ImageView image3 = (ImageView)convertView.findViewById(R.id.imageView3);
                ImageView image4 = (ImageView)convertView.findViewById(R.id.imageView4);
                ImageView image5 = (ImageView)convertView.findViewById(R.id.imageView5);

                // Fills the first mScore icons with like2 and leaves the rest as like1. For
                // example, score 3 gives three like2 followed by two like1. A score outside 0 to 5
                // matches no case, and the icons keep whatever the view last showed.
                switch (c.mScore)
                {
                    case 0:
                    {
                        image1.setImageResource(R.mipmap.like1);
                        image2.setImageResource(R.mipmap.like1);
                        image3.setImageResource(R.mipmap.like1);
                        image4.setImageResource(R.mipmap.like1);
                        image5.setImageResource(R.mipmap.like1);
                        break;
                    }
                    case 1:
                    {
                        image1.setImageResource(R.mipmap.like2);
                        image2.setImageResource(R.mipmap.like1);
                        image3.setImageResource(R.mipmap.like1);
                        image4.setImageResource(R.mipmap.like1);
                        image5.setImageResource(R.mipmap.like1);
                        break;
                    }
                    case 2:
                    {
                        image1.setImageResource(R.mipmap.like2);
                        image2.setImageResource(R.mipmap.like2);
                        image3.setImageResource(R.mipmap.like1);
                        image4.setImageResource(R.mipmap.like1);
                        image5.setImageResource(R.mipmap.like1);
                        break;
                    }
                    case 3:
                    {
                        image1.setImageResource(R.mipmap.like2);
                        image2.setImageResource(R.mipmap.like2);
                        image3.setImageResource(R.mipmap.like2);
                        image4.setImageResource(R.mipmap.like1);
                        image5.setImageResource(R.mipmap.like1);
                        break;
                    }
                    case 4:
                    {
                        image1.setImageResource(R.mipmap.like2);
                        image2.setImageResource(R.mipmap.like2);
                        image3.setImageResource(R.mipmap.like2);
                        image4.setImageResource(R.mipmap.like2);
                        image5.setImageResource(R.mipmap.like1);
                        break;
                    }
                    case 5:
                    {
                        image1.setImageResource(R.mipmap.like2);
                        image2.setImageResource(R.mipmap.like2);
                        image3.setImageResource(R.mipmap.like2);
                        image4.setImageResource(R.mipmap.like2);
                        image5.setImageResource(R.mipmap.like2);
                        break;
                    }
                }
            }
            return convertView;
        }
    }
}
