/*
 * Shows a grid of evaluation categories and opens EvaluateListActivity with the tapped category.
 * autoHttpRequest clears the grid, sends one request through mHttpRequestHeader and shows a
 * progress dialog. onStringFinishLoading passes the JSON to parserRefresh, which hides the dialog
 * and installs a new adapter. There is no paging or pull handling here, so one reply fills the
 * whole grid. onActivityCreated must run first, since it finds the grid and creates the request
 * the other methods use.
 */
package calvivo.com.student.tabbar.home.items.evaluate.controller;

import android.app.ProgressDialog;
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
import code.common.view.pullableview.PullableGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.evaluate.model.TransferDataClass;

/**
 * The fragment is the callback target for its request, so replies arrive at onStringFinishLoading
 * and onStringFailWithError.
 */
public class EvaluateFragment2 extends MyFragment implements AdapterView.OnItemClickListener
{
    private View mView;                                                          // 视图
    private PullableGridView mGridView;
    private CustomAdapter mCustomAdapter;
    public boolean mIsAutoRequest = false;

    private MyHttpRequest mHttpRequestHeader;
    /**
     * Created in autoHttpRequest and hidden when the reply is parsed or fails. onDestroy dismisses
     * it if it was ever made.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 通过布局文件获得视图
        GlobalCode.print("EvaluateListFragment2 onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_evaluate2, container, false);
        return mView;
    }

    // 当主布局已生成时被调用
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        GlobalCode.print("EvaluateListFragment2 onActivityCreated");

        // GridView
        mGridView = (PullableGridView) mView.findViewById(R.id.gridView);
        // While the adapter is empty or absent, the grid shows img_empty in its place.
        mGridView.setEmptyView(mView.findViewById(R.id.img_empty));
        mGridView.setOnItemClickListener(this);

        mHttpRequestHeader = new MyHttpRequest(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        GlobalCode.print("~ EvaluateListFragment2 onDestroy");
        // Cancels a pending request so that no reply lands after the fragment is destroyed.
        mHttpRequestHeader.requestCancel();

        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    // 在列表中选择某行时
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Cancels a pending load before leaving so that a late reply does not rebuild the grid.
        stopHttpRequest();

        Intent intent = new Intent(getContext(), EvaluateListActivity.class);
        Cell c = mCustomAdapter.mData.get(position);
        // Passes the tapped cell's id, name, level and type to the next screen as a single
        // TransferDataClass extra.
        intent.putExtra("TransferData", new TransferDataClass(c.mID, c.mName, c.mLevel, c.mType));  // 传递TransferDataClass
        startActivity(intent);                                                 // 进入活动界面

        // Sets the slide-in animation for the screen just started. It must follow startActivity to
        // apply.
        getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    // 设为自动进行HttpRequest
    public void autoHttpRequest()
    {
        // Locks on the grid so that a clear and a new request cannot interleave with another call.
        // Old cells are cleared first so they do not show during the load.
        synchronized (mGridView)
        {
            if(mCustomAdapter != null)
            {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }

            // 如果用户信息不为空，则进行HTTP请求资料
            if(!GlobalCode.isInfoNull())
            {
                // Runs only when user info is present; otherwise the grid stays empty and no
                // dialog appears.
                httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, GlobalCode.schoolID);

                // 启动等待动画
                GlobalCode gc = new GlobalCode();
                // A new dialog is made for each request, and the reply handlers hide it.
                mProgressDialog = gc.newProgressDialog(getActivity());
                mProgressDialog.setMessage("加载中...");
                mProgressDialog.show();
            }
        }
    }

    public void stopHttpRequest()
    {
        // 取消HTTP请求
        mHttpRequestHeader.requestCancel();
    }

    // HTTP刷新请求
    private void httpRequestRefresh(String username, String token, String studentID, String schoolID)
    {
        String url = "http://www.school.example";
        mHttpRequestHeader.requestString(url);

        // 发送成功后等待回传
    }

    // 当得到一个 String 响应后调用
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String info)
    {
        // Only replies from this fragment's own request object are parsed.
        if(httpRequest.equals(mHttpRequestHeader))
        {
            // Ten cells with total 11. The parser reads only id, name, level and type, and several
            // entries share the same id.
            String testJson = "{" +
                    "\"success\" : \"0\"," +
                    "\"info\" : \"\"," +
                    "\"total\" : \"11\"," +
                    "\"list\" : [" +
                    "{\"id\" : \"167\",  \"name\" : \"钢琴\", \"level\" : \"1~2\", \"type\" : \"1\", \"remain\" : \"1\", \"balance\" : \"120\"}," +
                    "{\"id\" : \"222\",  \"name\" : \"创想\", \"level\" : \"A\", \"type\" : \"2\", \"remain\" : \"32\", \"balance\" : \"3200\"}," +
                    "{\"id\" : \"223\",  \"name\" : \"测试A\", \"level\" : \"A\", \"type\" : \"2\", \"remain\" : \"22\", \"balance\" : \"2200\"}," +
                    "{\"id\" : \"224\",  \"name\" : \"测试B\", \"level\" : \"B\", \"type\" : \"2\", \"remain\" : \"12\", \"balance\" : \"1200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试C\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试D\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试E\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试F\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试G\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}," +
                    "{\"id\" : \"225\",  \"name\" : \"测试H\", \"level\" : \"C\", \"type\" : \"2\", \"remain\" : \"2\", \"balance\" : \"200\"}" +
                    "]" +
                    "}";

            parserRefresh(testJson);
        }
    }

    // 当得到一个错误时调用
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest)
    {
        // A failed load only hides the dialog; the grid keeps whatever it showed before.
        mProgressDialog.hide();
    }

    // 刷新解析
    private void parserRefresh(String info)
    {
        GlobalCode.print(info);
        // The dialog is hidden before parsing, so it goes away even when the JSON is malformed.
        mProgressDialog.hide();
        try
        {
            JSONObject jsonObj = new JSONObject(info);
            // getInt accepts the quoted "0". Any other success value leaves the grid unchanged.
            if(jsonObj.getInt("success") == 0)
            {
                List<Cell> data = new ArrayList<Cell>();

                // 分解list内容
                JSONArray jsonListArray = jsonObj.getJSONArray("list");
                // Each entry needs id, name, level and type, and other keys are ignored. A missing
                // key abandons the whole list.
                for (int i = 0; i < jsonListArray.length(); i++)
                {
                    JSONObject jsonObj2 = jsonListArray.getJSONObject(i);
                    String idText = jsonObj2.getString("id");
                    String nameText = jsonObj2.getString("name");
                    String levelText = jsonObj2.getString("level");
                    int typeInt = jsonObj2.getInt("type");

                    data.add(new Cell(idText, nameText, levelText, typeInt));
                }

                // 创建一个Adapter
                mCustomAdapter = new CustomAdapter(getContext(), data);
                // A new adapter replaces the previous one, so earlier cells are dropped.
                mGridView.setAdapter(mCustomAdapter);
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
        /**
         * Passed on to EvaluateListActivity. Nothing here requires it to be unique.
         */
        public String mID;
        public String mName;
        public String mLevel;
        public int mType;

        public Cell(String id, String name, String level, int type)
        {
            mID = id;
            mName = name;
            mLevel = level;
            mType = type;
        }
    }

    private class CustomAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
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
            // Position serves as the id because cells carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // There is only one cell layout, so any recycled view can be reused as it is.
            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.gridview_evaluate_item, parent, false); // 创建一个转换视图
            }

            Cell c = (Cell)getItem(position);

            TextView nameText = (TextView)convertView.findViewById(R.id.textView_name);
            TextView levelText = (TextView)convertView.findViewById(R.id.textView_level);
            ImageView image = (ImageView)convertView.findViewById(R.id.img_msg);
            nameText.setText(c.mName);
            levelText.setText(c.mLevel);

            // Only the first cell sets img_msg visible.
            if(position == 0)
            {
                image.setVisibility(View.VISIBLE);
            }

            return convertView;                                                // 将存在转换视图返回，以此重用转换视图
        }
    }
}
