/*
 * Lists the courses a student can filter homework by and returns the chosen one to
 * HomeworkActivity. onCreate sends one request with the token and student id and shows a progress
 * dialog. onStringFinishLoading hands the response to parserList, which flattens the JSON rows,
 * keeps one row per subject level and one per class, and puts an all row in front. Tapping a row
 * sends its map back as a Serializable extra with RESULT_OK, while back sends RESULT_CANCELED. The
 * request is cancelled in onDestroy.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.list;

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
import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class HomeworkCourseFilterActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener, MyHttpCallback {

    private ListView mListView;
    private ImageView mImageView_nodata;

    private MyAdapter mAdapter;
    private List mRowArr;

    private MyHttpRequest mHttpRequestList;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_filter_course);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("筛选课程");

        mEnableHideKeyboard = false;

        mListView = findViewById(R.id.listView);
        mImageView_nodata = findViewById(R.id.imageView_nodata);

        mListView.setOnItemClickListener(this);

        mHttpRequestList = new MyHttpRequest(this);

        mRowArr = new ArrayList();

        GlobalCode.print("RemarkCourseFilterActivity onCreate");

        mProgressDialog = GlobalCode.newProgressDialog(this);

        // The request is sent before the dialog is shown; either HTTP callback closes the dialog
        // again.
        httpRequestList(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);

        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ RemarkCourseFilterActivity onDestroy");

        // Cancels the list request and dismisses the progress dialog as the activity goes away.
        mHttpRequestList.requestCancel();
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(this, HomeworkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void httpRequestList(String username, String token, String studentId) {

        List array = new ArrayList();
        array.add(new MyHttpParameters("token", token));
        array.add(new MyHttpParameters("studentId", studentId));

        // The query string with token and studentId is appended to this URL.
        String url = Connection.kURL_GET_SUBJECT;

        mHttpRequestList.requestString(url + MyHttpParameters.parameterstoString(array));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String results) {

        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Only the list request is parsed; any other request reporting to this callback only
        // closes the dialog.
        if (request.equals(mHttpRequestList)) {
            parserList(results);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {

        // On failure only the dialog closes, and the list keeps whatever it showed before.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    /**
     * Expects data[0].data to be an array of course objects. mJsonParser.error decides whether the
     * response is usable; when it returns null, or the outer data array is empty, the list view is
     * left untouched. Every field of each course is copied as a string, so numeric fields are
     * parsed back with Integer.parseInt further down.
     */
    private void parserList(String binary) {
        try {
            JSONObject json = mJsonParser.error(binary);
            if (json != null) {
                JSONArray arrOuter = json.getJSONArray("data");
                if (arrOuter.length() > 0) {
                    JSONObject jsonInner = arrOuter.getJSONObject(0);

                    List list = new ArrayList();
                    JSONArray arrInner = jsonInner.getJSONArray("data");
                    for (int i = 0; i < arrInner.length(); ++i) {
                        JSONObject userJson = arrInner.getJSONObject(i);
                        Map map = new HashMap();
                        Iterator<String> iterator = userJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = GlobalCode.jsonGetString(userJson, key, null);
                            map.put(key, value);
                        }
                        list.add(map);
                    }

                    // classType 1: subject course, 0: normal class
                    HashSet hashSet = new HashSet();
                    for (int i = 0; i < list.size(); ++i) {
                        Map map = (Map) list.get(i);
                        int classType = Integer.parseInt((String) map.get("classType"));
                        if (classType == 1) {
                            int subjectLevelId = Integer.parseInt((String) map.get("subjectLevelId"));
                            hashSet.add(subjectLevelId);
                        }
                    }
                    List arraylist = Arrays.asList(hashSet.toArray());

                    List subjectArr = new ArrayList();
                    for (Object object : arraylist) {
                        int subjectLevelId = (Integer) object;
                        Map map = null;
                        for (int i = 0; i < list.size(); ++i) {
                            Map map1 = (Map) list.get(i);
                            int classType = Integer.parseInt((String) map1.get("classType"));
                            if (classType == 1 && Integer.parseInt((String) map1.get("subjectLevelId")) == subjectLevelId) {
                                map = map1;
                                break;
                            }
                        }

                        if (map != null) {
                            subjectArr.add(map);
                        }
                    }


                    // Normal classes carry their classes in subClassList. Every entry is gathered
                    // into list2 and its classId into hashSet2, and then the first entry for each
                    // classId is kept.
                    HashSet hashSet2 = new HashSet();
                    List list2 = new ArrayList();
                    for (int i = 0; i < list.size(); ++i) {
                        Map map = (Map) list.get(i);
                        int classType = Integer.parseInt((String) map.get("classType"));
                        if (classType == 0) {
                            List classArr = GlobalCode.mapToArray(map, "subClassList", null);
                            if (classArr != null) {
                                for (int y = 0; y < classArr.size(); ++y) {
                                    Map map_class = (Map) classArr.get(y);
                                    hashSet2.add(GlobalCode.mapToInt(map_class, "classId", 0));
                                    list2.add(map_class);
                                }
                            }
                        }
                    }
                    List arraylist2 = Arrays.asList(hashSet2.toArray());

                    List classArr = new ArrayList();
                    for (Object object : arraylist2) {
                        int classId = (Integer) object;
                        for (int i = 0; i < list2.size(); ++i) {
                            Map map_class = (Map) list2.get(i);
                            int classId1 = GlobalCode.mapToInt(map_class, "classId", 0);
                            if (classId == classId1) {
                                classArr.add(map_class);
                                break;
                            }
                        }
                    }

                    // Example: courses A and B (classType 1, both level 5), C (classType 0,
                    // subclasses with classId 7 and 8) and D (classType 0, subclass classId 7)
                    // yield the rows: the all row, A, the class 7 entry from C, and class 8.
                    ArrayList array = new ArrayList();
                    // The sentinel row uses classType "2", which matches neither 0 nor 1.
                    // HomeworkActivity therefore clears its filter when this row is picked, and
                    // getView shows its name field.
                    array.add(new HashMap() {
                        {
                            put("id", "-1");
                            put("name", "全部");
                            put("classType", "2");
                        }
                    });

                    for (int i = 0; i < subjectArr.size(); ++i) {
                        Map map = (Map) subjectArr.get(i);
                        array.add(map);
                    }

                    for (int i = 0; i < classArr.size(); ++i) {
                        Map map = (Map) classArr.get(i);
                        array.add(map);
                    }

                    mAdapter = new MyAdapter(this, array);
                    mListView.setAdapter(mAdapter);

                    // At this point mData holds at least the sentinel row, so the placeholder is
                    // hidden whenever parsing reaches here.
                    if (mAdapter.mData.size() > 0) {
                        mImageView_nodata.setVisibility(View.INVISIBLE);
                    } else {
                        mImageView_nodata.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The map sent back is the parsed row itself; HomeworkActivity reads classType,
        // subjectLevelId and classId from it through GlobalCode.mapToInt.
        Map map = mAdapter.mData.get(position);

        Intent intent = new Intent(HomeworkCourseFilterActivity.this, HomeworkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", (Serializable) map);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Adapter over the final row list; getItemId simply returns the position.
     */
    private class MyAdapter extends BaseAdapter {

        public List<Map> mData;
        private LayoutInflater mInflater;

        public MyAdapter(Context context, List<Map> data) {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. The text is reset on every
            // call, so a reused view shows the current row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_homework_filter_select_row, parent, false);
            }

            TextView textView_name = convertView.findViewById(R.id.textView_name);

            Map map = mData.get(position);

            int classType = GlobalCode.mapToInt(map, "classType", 0);
            // Labels follow the row kind. Subject courses show
            // subjectName--subjectLevelName(teacherName), classes show className, and the sentinel
            // falls through to its name field.
            if (classType == 1) {
                textView_name.setText((String) map.get("subjectName") + "--" + (String) map.get("subjectLevelName") + "("
                        + (String) map.get("teacherName") + ")");
            } else if (classType == 0) {
                textView_name.setText((String) map.get("className"));
            } else {
                String name = (String) map.get("name");
                textView_name.setText(name);
            }

            return convertView;
        }
    }
}
