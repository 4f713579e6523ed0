/*
 * Loads the student's courses from the server and lets the user pick one as the class for the
 * clock-in log filter. onCreate sends the request and shows a progress dialog. The string callback
 * hides it, and parserList turns the JSON into a list of string maps headed by a 全部 row with no
 * class id. CustomAdapter labels each row. onItemClick builds a new TransferDataFilter from the
 * tapped row and returns it with RESULT_OK to ClockInLogFilterActivity, which copies only the
 * class id and name.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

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
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataFilter;
import code.common.model.Connection;

public class ClockInLogFilterSubjectActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mListView = null;
    private CustomAdapter mCustomAdapter;

    private ImageView mImageView_nodata;

    private ProgressDialog mProgressDialog;
    /**
     * Kept so the response callback can tell this request apart, and so onDestroy can cancel it.
     */
    private MyHttpRequest mHttpRequestList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockinlog_filter_subject);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("筛选课程");
        mNavigationBarLeft.setClickable(true);

        mListView = findViewById(R.id.listView); //获取id
        mListView.setOnItemClickListener(this); //设置事件

        mImageView_nodata = (ImageView) findViewById(R.id.imageView_nodata);

        mHttpRequestList = new MyHttpRequest(this);

        mProgressDialog = GlobalCode.newProgressDialog(this);

        httpRequestList(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        GlobalCode.print("ClockInLogFilterSubjectActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHttpRequestList.requestCancel();

        // Dismissed here as well, since it can still be showing if no response arrived.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        GlobalCode.print("ClockInLogFilterSubjectActivity onDestroy");
    }

    /**
     * 關閉
     */
    @Override
    public void goBack() {
        // RESULT_CANCELED leaves the class on the filter screen as it was.
        Intent intent = new Intent(this, ClockInLogFilterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_CANCELED, intent);
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * 列表点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ClockInLogFilterActivity.class);

        Map map = (Map) mCustomAdapter.getItem(position);
        // A fresh filter carries only the class; the filter screen copies just these two fields
        // and keeps its own dates.
        TransferDataFilter filter = new TransferDataFilter();

        String studentClassId = (String) map.get("studentClassId");
        // The 全部 row has a null studentClassId, so neither class field is assigned for it, and the
        // filter screen then shows 全部.
        if (studentClassId != null) {
            filter.mStudentClassId = Integer.parseInt(studentClassId);
            String type = (String) map.get("classType");
            // Rows with classType 1 are labelled as subject plus level, so subjectName X and
            // subjectLevelName Y give X（Y）. This is the same rule as CustomAdapter.getView, so the
            // returned label matches the row tapped.
            if (type.equals("1")) {
                String subjectName = (String) map.get("subjectName");
                String subjectLevelName = (String) map.get("subjectLevelName");
                String title = String.format("%s（%s）", subjectName, subjectLevelName);
                filter.mClassName = title;
            } else {
                String className = (String) map.get("className");
                filter.mClassName = className;
            }
        }

        intent.putExtra("TransferData", filter);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_OK, intent);
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Only token and studentId go into the query string that is appended to the course URL.
     */
    private void httpRequestList(String username, String token, String studentId) {
        List<MyHttpParameters> listPost = new ArrayList<>();
        listPost.add(new MyHttpParameters("token", token));
        listPost.add(new MyHttpParameters("studentId", studentId));

        String urlString = Connection.kURL_GET_SUBJECT;
        urlString = urlString + MyHttpParameters.parameterstoString(listPost);
        mHttpRequestList.requestString(urlString);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        // Progress is closed before parsing, whichever request finished.
        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Only the list request is parsed; it is the only request this activity sends.
        if (request.equals(mHttpRequestList)) {
            parserList(string);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // On failure no adapter is set, and the no-data image keeps its initial visibility.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    //课程列表
    private void parserList(String string) {
        try {
            // A null result from the shared parser's error check ends parsing and leaves the list
            // as it is.
            JSONObject root = mJsonParser.error(string);
            if (root == null) {
                return;
            }

            JSONArray dataArray = root.getJSONArray("data");
            // An empty outer data array also leaves the list without an adapter.
            if (dataArray.length() <= 0) {
                return;
            }

            // Courses sit in the data array of the first element of the outer data array.
            JSONObject dataObject = (JSONObject) dataArray.getJSONObject(0);

            List list = new ArrayList<>();

            //全部
            Map map = new HashMap<>();
            map.put("classType", "0");
            map.put("className", "全部");
            map.put("studentClassId", null);
            list.add(map);

            //课程列表
            JSONArray array = dataObject.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.getJSONObject(i);

                Map dictionary = new HashMap<>();

                // Every key of a course object is copied as a string, so the row map holds
                // whatever fields the server sends, including the classType, className,
                // subjectName, subjectLevelName and studentClassId read elsewhere.
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = GlobalCode.jsonGetString(object, key, null);
                    dictionary.put(key, value);
                }
                list.add(dictionary);
            }

            // A new adapter is built for each response rather than updating an existing one.
            mCustomAdapter = new CustomAdapter(this, list);
            mListView.setAdapter(mCustomAdapter);

            // The 全部 row makes the list non-empty whenever this point is reached, so the no-data
            // image is hidden here.
            if (mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            } else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class CustomAdapter extends BaseAdapter {
        /**
         * Row maps from parserList; each value is a String or null.
         */
        public List<Map> mData = null;
        private LayoutInflater mInflater = null;

        public CustomAdapter(Context context, List data) {
            mData = data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the label is set on every call so no stale text
            // remains.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_clockinlog_filter_subject_row, parent, false);
            }

            TextView textView_name = convertView.findViewById(R.id.textView_name);

            Map map = mData.get(position);
            String type = (String) map.get("classType");
            // Same label rule as onItemClick: subject plus level for classType 1, className for
            // all other types.
            if (type.equals("1")) {
                String subjectName = (String) map.get("subjectName");
                String subjectLevelName = (String) map.get("subjectLevelName");
                String title = String.format("%s（%s）", subjectName, subjectLevelName);
                textView_name.setText(title);
            } else {
                String className = (String) map.get("className");
                textView_name.setText(className);
            }
            return convertView;
        }
    }
}
