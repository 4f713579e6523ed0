/*
 * Shows the student's classes as a paged, pull-to-refresh list and opens a detail screen for a
 * tapped row. Pulling down sends a page-1 request through mHttpRequestHeader, and pulling up sends
 * the next page through mHttpRequestFooter. onStringFinishLoading tells the two replies apart by
 * request object and hands the body to parserRefresh, which replaces the adapter, or to
 * parserMore, which appends to it. Both parsers update mCurrPage and mPageCount, which decide
 * whether the footer offers more pages. Requests need the login data in GlobalCode; without it the
 * pull is reset and nothing is sent.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.myclasses.model.TransferData;
import code.common.model.Connection;

/**
 * < 我的课时 --- 课程/班级 >
 */
public class MyClassesFragment extends MyFragment implements AdapterView.OnItemClickListener, PullableLayout.PullableListener {
    private View mView;
    /**
     * Set by the host activity before onActivityCreated; when true, the list refreshes itself as
     * soon as its views are ready.
     */
    public boolean mIsAutoRequest = false;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private MyHttpRequest mHttpRequestFooter;
    private MyHttpRequest mHttpRequestHeader;
    private ImageView mImageView_nodata;
    private CustomAdapter mCustomAdapter;
    /**
     * mCurrPage is the last page loaded, counting from 1, and mPageCount is ceil(total /
     * kPAGE_SIZE); starting at 1 and 0 means 1 + 1 > 0, so no load-more happens before a refresh
     * succeeds.
     */
    private int mCurrPage = 1;
    private int mPageCount = 0;
    private final int kPAGE_SIZE = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_myclasses, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);
        mPullableLayout.initWithContext(getContext());
        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this);
        mListView.setOnItemClickListener(this);

        // Two separate request objects let the finish callback tell a refresh reply from a
        // load-more reply by identity.
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);

        // 自动刷新
        if (mIsAutoRequest) {
            mPullableLayout.autoRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    public void autoHttpRequest() {
        // Old rows are cleared before the refresh so the previous list is not shown while the new
        // page loads; with no adapter yet there is nothing to clear.
        synchronized (mListView) {
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            mPullableLayout.autoRefresh();
        }
    }

    public void stopHttpRequest() {
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        stopHttpRequest();

        // The click position indexes mData directly, and each element is the key-to-string map
        // built by one of the parsers.
        Map<String, String> map = (Map) mCustomAdapter.mData.get(i);
        gotoInfo(map);
    }

    // 下拉
    @Override
    public void onRefresh() {
        // Without the stored login data no request is made, and resetting the layout ends the pull
        // the user started.
        if (GlobalCode.isInfoNull()) {
            mPullableLayout.reset();
            return;
        }

        httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
    }

    // 上拉
    @Override
    public void onLoadMore() {
        if (GlobalCode.isInfoNull()) {
            mPullableLayout.reset();
            return;
        }

        // Worked example: a total of 45 gives mPageCount 3, so after page 3, 3 + 1 > 3 switches
        // the footer to its no-more state without sending a request.
        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
            return;
        }
        httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage + 1);
    }

    // 网络请求（刷新）
    private void httpRequestRefresh(String username, String token, String studentID) {
        // 网址
        String stringURL = Connection.kURL_GET_SUBJECT;

        // 参数
        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        parameters.add(new MyHttpParameters("page", "1"));
        parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        // The four parameters, with page fixed at 1 and pageSize 20, are turned into one string
        // and appended to the subject URL.
        String str = MyHttpParameters.parameterstoString(parameters);
        stringURL += str;
        mHttpRequestHeader.requestString(stringURL);
    }

    // 网络请求（加载更多）
    private void httpRequestMore(String username, String token, String studentID, int page) {
        // 网址
        String stringURL = Connection.kURL_GET_SUBJECT;

        // 参数
        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        // Only the page number differs from the refresh request; onLoadMore passes it as mCurrPage
        // + 1.
        parameters.add(new MyHttpParameters("page", "" + page));
        parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        String str = MyHttpParameters.parameterstoString(parameters);
        stringURL += str;
        mHttpRequestFooter.requestString(stringURL);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String str) {
        // The finished request's identity picks the parser: a refresh reply replaces the rows and
        // a load-more reply appends them.
        if (request.equals(mHttpRequestHeader)) {
            parserRefresh(str);
        } else if (request.equals(mHttpRequestFooter)) {
            parserMore(str);
        }
        // The footer state is chosen after parsing, so it uses the counts the reply just set; with
        // mPageCount 3, mCurrPage 2 scrolls back and keeps loading enabled, while mCurrPage 3
        // marks no more pages.
        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // On failure the counts are unchanged, so the footer goes to the same state the last
        // successful reply left.
        if (mCurrPage + 1 > mPageCount) {
            mPullableLayout.setPullLoadNoMore();
        } else {
            mPullableLayout.scrollBack();
        }
    }

    // 解析
    private void parserRefresh(String str) {
        try {
            // A null result from the error check ends parsing and leaves the current rows and
            // counts untouched.
            JSONObject json_data = mJsonParser.error(str);
            if (json_data == null) {
                return;
            }
            JSONArray json_data_data = json_data.getJSONArray("data");
            // An empty outer data array also returns early and leaves the adapter as it was.
            if (json_data_data.length() <= 0) {
                return;
            }
            // Only the first element of the outer array is read; it carries the total row count
            // and an inner data array with this page's rows.
            JSONObject json_data_data_0 = json_data_data.getJSONObject(0);
            ArrayList<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
            mCurrPage = 1;
            // A refresh always resets to page 1; a total of 45 gives ceil(45 * 1.0f / 20) = 3
            // pages, and a total of 0 gives 0 pages, which keeps load-more disabled.
            mPageCount = (int) Math.ceil(json_data_data_0.getInt("total") * 1.0f / kPAGE_SIZE);
            JSONArray jsonArray1 = json_data_data_0.getJSONArray("data");
            for (int i = 0; i < jsonArray1.length(); i++) {
                // 内容
                JSONObject json_object_content = jsonArray1.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                // Every key of a row is copied as a string through jsonGetString with null as the
                // default, so getView and the detail screen read fields by their JSON names.
                Iterator<String> iterator = json_object_content.keys();
                while (iterator.hasNext()) {
                    String currentKey = iterator.next();
                    map.put(currentKey, GlobalCode.jsonGetString(json_object_content, currentKey, null));
                }
                listItem.add(map);
            }

            // 设置adapter
            mCustomAdapter = new CustomAdapter(getContext(), listItem);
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

    // 解析
    private void parserMore(String str) {
        try {
            JSONObject json_data = mJsonParser.error(str);
            if (json_data == null) {
                return;
            }
            JSONArray json_data_data = json_data.getJSONArray("data");
            if (json_data_data.length() <= 0) {
                return;
            }
            JSONObject json_data_data_0 = json_data_data.getJSONObject(0);
            ArrayList<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
            // Unlike a refresh, the current page comes from the server's currentPage field, so the
            // next pull-up asks for the page after it.
            mCurrPage = json_data_data_0.getInt("currentPage");
            mPageCount = (int) Math.ceil(json_data_data_0.getInt("total") * 1.0 / kPAGE_SIZE);
            JSONArray jsonArray1 = json_data_data_0.getJSONArray("data");
            for (int i = 0; i < jsonArray1.length(); i++) {
                // 内容
                JSONObject json_object_content = jsonArray1.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> iterator = json_object_content.keys();
                while (iterator.hasNext()) {
                    String currentKey = iterator.next();
                    map.put(currentKey, GlobalCode.jsonGetString(json_object_content, currentKey, null));
                }
                listItem.add(map);
            }

            // 设置adapter
            mCustomAdapter.mData.addAll(listItem);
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

    // 跳转
    private void gotoInfo(Map<String, String> map) {
        Intent intent = new Intent(getContext(), MyClassesInfoActivity.class);
        // The row map is wrapped in TransferData and passed under the "TransferData" extra key,
        // which MyClassesInfoActivity must read under the same key.
        TransferData transferData = new TransferData(map);
        intent.putExtra("TransferData", transferData);
        MyClassesFragment.this.startActivity(intent);

        // Applied right after startActivity so the detail screen slides in from the right.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Adapter over a raw list of row maps; mData is public so the fragment can clear or extend it
     * and then call notifyDataSetChanged.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        public List mData;

        public CustomAdapter(Context context, List data) {
            this.mData = data;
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
            // The position doubles as the id, since rows carry no separate id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused as they are, and every field below is set on each
            // call, so no value from an earlier row remains.
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_myclasseslist_row, parent, false);
            }
            Map<String, String> map = (Map<String, String>) mData.get(position);
            TextView textView_name = (TextView) view.findViewById(R.id.textView_name);
            LinearLayout linearLayout_remain = (LinearLayout) view.findViewById(R.id.linearLayout_remain);
            TextView textView_remain = (TextView) view.findViewById(R.id.textView_remain);
            TextView textView_type = (TextView) view.findViewById(R.id.textView_type);

            // classType and hideStudentAppLessonCount must hold integer strings, since parseInt
            // throws on null or non-numeric values; classType 1 gets the one-to-one label and any
            // other value gets the group-class label, with the same name text in both cases.
            if (Integer.parseInt(map.get("classType")) == 1) {
                textView_name.setText(map.get("subjectName") + map.get("subjectLevelName"));
                textView_type.setText("「一对一」");
            } else {
                textView_name.setText(map.get("subjectName") + map.get("subjectLevelName"));
                textView_type.setText("「集体课」");
            }

            // The remaining-lesson row shows leftLessonCount only when the hide flag is 0; any
            // other value removes the row from the layout with GONE.
            if (Integer.parseInt(map.get("hideStudentAppLessonCount")) == 0) {
                linearLayout_remain.setVisibility(View.VISIBLE);
                textView_remain.setText(map.get("leftLessonCount"));
            } else {
                linearLayout_remain.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
