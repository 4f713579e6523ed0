package calvivo.com.student.tabbar.home.items.homework.controller.list;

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
import calvivo.com.student.tabbar.home.items.homework.controller.content.HomeworkContentListActivity;
import calvivo.com.student.tabbar.home.items.homework.model.HomeworkGridData;
import calvivo.com.student.tabbar.home.items.homework.model.list.HomeworkListData;
import code.common.model.Connection;

public class HomeworkListActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener,PullableLayout.PullableListener
{
    private ImageView mImageView_nodata;

    private HomeworkGridData mReceiveData;
    private HomeworkListData mTransferData;

    private CustomAdapter mCustomAdapter;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;

    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;

    private int mCurrPage = 1;
    private int mPageCount = 0;
    private final int kPAGE_SIZE = 20;

    private int mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_list);
        //接收出參
        mReceiveData = (HomeworkGridData)getIntent().getSerializableExtra("TransferData");
        //导航栏
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        if(mReceiveData.classType == 1)
        {
            mNavigationBarTitle.setText(mReceiveData.subjectName + mReceiveData.subjectLevelName);
        }
        else
        {
            mNavigationBarTitle.setText(mReceiveData.className);
        }
        mPullableLayout = findViewById(R.id.pullableLayout);
        mListView = findViewById(R.id.listView);
        mPullableLayout.initWithContext(this);
        mImageView_nodata = findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
        //结果码
        mResult = 0;
        //listView初始空数据
        List<HomeworkListData> data = new ArrayList<HomeworkListData>();
        mCustomAdapter = new CustomAdapter(this,data);
        mListView.setAdapter(mCustomAdapter);
        //刷新
        mPullableLayout.autoRefresh();
        GlobalCode.print("HomeworkClassListActivity onCreate");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 400 && resultCode == RESULT_OK)
        {
            //更新数据
            mTransferData.isRead = 1;
            mCustomAdapter.notifyDataSetChanged();
            //更新未读
            if(mReceiveData.unReadCount > 0)
            {
                mReceiveData.unReadCount--;
            }
            //更新结果
            mResult = -1;
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GlobalCode.print("~ HomeworkClassListActivity onDestroy");
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  1.跳转：
     *      a.返回
     */
    @Override
    public void goBack()
    {
        Intent intent = new Intent(HomeworkListActivity.this,HomeworkActivity.class);
        intent.putExtra("unReadCount",mReceiveData.unReadCount);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(mResult,intent);
        finish();
        //Activity动画
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  2.ListView单个cell点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //取消请求
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        //复位
        mPullableLayout.reset();
        //跳转页面
        Intent intent = new Intent(HomeworkListActivity.this,HomeworkContentListActivity.class);
        intent.putExtra("goBackActivity",1);
        mTransferData = (HomeworkListData)mCustomAdapter.getItem(position);
        intent.putExtra("TransferData",mTransferData);
        startActivityForResult(intent,400);
        //Activity动画
        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  4.PullableLayout事件
     */
    @Override
    public void onRefresh()
    {
        //刷新
        if(! GlobalCode.isInfoNull())
        {
            httpRequestRefresh(GlobalCode.username,GlobalCode.token,GlobalCode.studentID);
        }
        else
        {
            mPullableLayout.reset();
        }
    }
    @Override
    public void onLoadMore()
    {
        //加载
        if(! GlobalCode.isInfoNull())
        {
            if(mCurrPage + 1 > mPageCount)
            {
                mPullableLayout.setPullLoadNoMore();
            }
            else
            {
                httpRequestMore(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,mCurrPage + 1);
            }
        }
        else
        {
            mPullableLayout.reset();
        }
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  5.HttpRequest请求
     */
    private void httpRequestRefresh(String username,String token,String studentID)
    {
        if(mReceiveData.classType == 1)
        {
            String http = Connection.kURL_HOMEWORK_LIST;
            List<MyHttpParameters> parametersList = new ArrayList<>();
            parametersList.add(new MyHttpParameters("token",token));
            parametersList.add(new MyHttpParameters("studentId",studentID));
            parametersList.add(new MyHttpParameters("subjectLevelId",mReceiveData.subjectLevelId+""));
            parametersList.add(new MyHttpParameters("page","1"));
            parametersList.add(new MyHttpParameters("pageSize",kPAGE_SIZE + ""));
            String para = MyHttpParameters.parameterstoString(parametersList);
            http = http + para;
            mHttpRequestHeader.requestString(http);
        }
        else
        {
            String http = Connection.kURL_HOMEWORK_LIST;
            List<MyHttpParameters> parametersList = new ArrayList<>();
            parametersList.add(new MyHttpParameters("token",token));
            parametersList.add(new MyHttpParameters("studentId",studentID));
            parametersList.add(new MyHttpParameters("classId",mReceiveData.classId+""));
            parametersList.add(new MyHttpParameters("page","1"));
            parametersList.add(new MyHttpParameters("pageSize",kPAGE_SIZE + ""));
            String para = MyHttpParameters.parameterstoString(parametersList);
            http = http + para;
            mHttpRequestHeader.requestString(http);
        }
    }
    private void httpRequestMore(String username,String token,String studentID,int page)
    {
        if(mReceiveData.classType == 1)
        {
            String http = Connection.kURL_HOMEWORK_LIST;
            List<MyHttpParameters> parametersList = new ArrayList<>();
            parametersList.add(new MyHttpParameters("token",token));
            parametersList.add(new MyHttpParameters("studentId",studentID));
            parametersList.add(new MyHttpParameters("subjectLevelId",mReceiveData.subjectLevelId+""));
            parametersList.add(new MyHttpParameters("page",page + ""));
            parametersList.add(new MyHttpParameters("pageSize",kPAGE_SIZE  + ""));
            String para = MyHttpParameters.parameterstoString(parametersList);
            http = http + para;
            mHttpRequestFooter.requestString(http);
        }
        else
        {
            String http = Connection.kURL_HOMEWORK_LIST;
            List<MyHttpParameters> parametersList = new ArrayList<>();
            parametersList.add(new MyHttpParameters("token",token));
            parametersList.add(new MyHttpParameters("studentId",studentID));
            parametersList.add(new MyHttpParameters("classId",mReceiveData.classId+""));
            parametersList.add(new MyHttpParameters("page",page + ""));
            parametersList.add(new MyHttpParameters("pageSize",kPAGE_SIZE  + ""));
            String para = MyHttpParameters.parameterstoString(parametersList);
            http = http + para;
            mHttpRequestFooter.requestString(http);
        }
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  6.HttpRequest回复结果
     */
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String result)
    {
        if(httpRequest.equals(mHttpRequestHeader))
        {
            parserRefresh(result);
        }
        else if(httpRequest.equals(mHttpRequestFooter))
        {
            parserMore(result);
        }
        //判断
        if(mCurrPage + 1 > mPageCount)
        {
            mPullableLayout.setPullLoadNoMore();
        }
        else
        {
            mPullableLayout.scrollBack();
        }
    }
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest)
    {
        //判断
        if(mCurrPage + 1 > mPageCount)
        {
            mPullableLayout.setPullLoadNoMore();
        }
        else
        {
            mPullableLayout.scrollBack();
        }
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  7.解析Json
     */
    private void parserRefresh(String json)
    {
        try
        {
            JSONObject jsonObject = mJsonParser.error(json);
            if(jsonObject == null)
            {
                return;
            }
            JSONArray array = jsonObject.getJSONArray("data");
            if(array.length() > 0)
            {
                JSONObject object = array.getJSONObject(0);
                List<HomeworkListData> data = new ArrayList<HomeworkListData>();
                mCurrPage = 1;
                mPageCount = (int)Math.ceil(object.getInt("total") * 1.0f/ kPAGE_SIZE);
                array = object.getJSONArray("data");
                for(int i = 0 ; i < array.length() ; ++ i)
                {
                    object = array.getJSONObject(i);
                    Map<String,String> info = new HashMap<String,String>();
                    Iterator iterator = object.keys();
                    while(iterator.hasNext())
                    {
                        String key = (String)iterator.next();
                        info.put(key,GlobalCode.jsonGetString(object,key,null));
                    }
                    data.add(new HomeworkListData(info));
                }
                mCustomAdapter = new CustomAdapter(this,data);
                mListView.setAdapter(mCustomAdapter);
                //判断是否没有数据
                if(mCustomAdapter.mData.size() > 0)
                {
                    mImageView_nodata.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mImageView_nodata.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    private void parserMore(String json)
    {
        try
        {
            JSONObject jsonObject = mJsonParser.error(json);
            if(jsonObject == null)
            {
                return;
            }
            JSONArray array = jsonObject.getJSONArray("data");
            if(array.length() > 0)
            {
                JSONObject object = array.getJSONObject(0);
                List<HomeworkListData> data = new ArrayList<HomeworkListData>();
                mCurrPage = object.getInt("currentPage");
                mPageCount = (int)Math.ceil(object.getInt("total") * 1.0 / kPAGE_SIZE);
                array = object.getJSONArray("data");
                for(int i = 0 ; i < array.length() ; ++ i)
                {
                    object = array.getJSONObject(i);
                    Map<String,String> info = new HashMap<String,String>();
                    Iterator iterator = object.keys();
                    while(iterator.hasNext())
                    {
                        String key = (String)iterator.next();
                        info.put(key,GlobalCode.jsonGetString(object,key,null));
                    }
                    data.add(new HomeworkListData(info));
                }
                mCustomAdapter.mData.addAll(data);
                mCustomAdapter.notifyDataSetChanged();
                //判断是否没有数据
                if(mCustomAdapter.mData.size() > 0)
                {
                    mImageView_nodata.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mImageView_nodata.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
    /*
     *  8.自定义Adapter
     */
    private class CustomAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;

        public List mData;

        public CustomAdapter(Context context,List data)
        {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return(mData.get(position));
        }

        @Override
        public long getItemId(int position)
        {
            return(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if(view == null)
            {
                view = mInflater.inflate(R.layout.listview_homework_row, parent,false);
            }

            HomeworkListData data = (HomeworkListData) getItem(position);
            TextView textView_name = (TextView)view.findViewById(R.id.textView_name);
            TextView textView_teacher = (TextView)view.findViewById(R.id.textView_teacher);
            TextView textView_date = (TextView)view.findViewById(R.id.textView_date);
            TextView textView_text = (TextView)view.findViewById(R.id.textView_text);
            ImageView imageView_dot = (ImageView)view.findViewById(R.id.imageView_dot);
            if(data.className == null)
            {
                textView_name.setText(data.subjectName + data.subjectLevelName);
            }
            else
            {
                textView_name.setText(data.className);
            }
            textView_teacher.setText(data.teacherName);
            textView_date.setText("发布于" + getFormatDate(data.createTime,"yyyy-MM-dd HH:mm"));
            textView_text.setText(data.content);
            //未读显示红点
            if(data.isRead == 0)
            {
                imageView_dot.setVisibility(View.VISIBLE);
            }
            else
            {
                imageView_dot.setVisibility(View.INVISIBLE);
            }
            return view;
        }
        private String getFormatDate(String strDate, String strPattern)
        {
            if (strDate == null)
            {
                return "";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try
            {
                date = sdf.parse(strDate);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            if (date == null)
            {
                return strDate;
            }
            SimpleDateFormat format = new SimpleDateFormat(strPattern);
            return format.format(date);
        }
    }
    /*------------------------------------------------------------------------------------------------------------------------*/
}
