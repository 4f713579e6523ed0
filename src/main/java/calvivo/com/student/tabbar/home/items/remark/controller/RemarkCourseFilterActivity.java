/*
 * Lets the user pick a course filter for RemarkActivity. onCreate requests the student's subject
 * list with token and studentId and shows a progress dialog, which either callback closes.
 * parserList flattens the JSON into string maps, builds one row for each distinct subjectLevelId
 * among classType 1 entries and one row for each distinct classId among the subClassList items of
 * classType 0 entries, then puts a "全部" row first. A tapped row's map is returned under "map" with
 * RESULT_OK, and back returns RESULT_CANCELED.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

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

public class RemarkCourseFilterActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener, MyHttpCallback {

    private ListView mListView;
    private ImageView mImageView_nodata;
    private MyAdapter mAdapter;
    /**
     * The only request this screen sends; onStringFinishLoading compares the callback's request
     * against it before parsing.
     */
    private MyHttpRequest mHttpRequestList;
    private List mRowArr;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_filter_course);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("筛选课程");
        mEnableHideKeyboard = false;

        mListView = (ListView) this.findViewById(R.id.listView);
        mImageView_nodata = (ImageView) this.findViewById(R.id.imageView_nodata);
        mListView.setOnItemClickListener(this);
        mHttpRequestList = new MyHttpRequest(this);
        mRowArr = new ArrayList();


        mProgressDialog = GlobalCode.newProgressDialog(this);

        //网络请求
        this.httpRequestList(GlobalCode.username,GlobalCode.token,GlobalCode.studentID);
        // The dialog is shown after the request is started; both callbacks close it and onDestroy
        // dismisses it.
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();


        GlobalCode.print("RemarkCourseFilterActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ RemarkCourseFilterActivity onDestroy");
        // Cancelling stops callbacks from touching views of a destroyed activity, and dismissing
        // avoids leaking the dialog's window.
        mHttpRequestList.requestCancel();
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // No extras are attached, and RESULT_CANCELED makes RemarkActivity ignore this result.
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
    }

    private void httpRequestList(String username,String token,String studentID){
        String urlStr = Connection.kURL_GET_SUBJECT;

        List arr1 = new ArrayList();
        {
            MyHttpParameters myHttpParameters = new MyHttpParameters("token", token);
            arr1.add(myHttpParameters);
        }
        {
            MyHttpParameters myHttpParameters = new MyHttpParameters("studentId", studentID);
            arr1.add(myHttpParameters);
        }

        // The query string comes from MyHttpParameters.parameterstoString over the token and
        // studentId pairs, in that order, and is appended to the base URL.
        urlStr += MyHttpParameters.parameterstoString(arr1);

        mHttpRequestList.requestString(urlStr);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String resultString) {

        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Routes the response to parserList only when it belongs to mHttpRequestList.
        if (httpRequest.equals(mHttpRequestList)) {
            this.parserList(resultString);
        }

    }

    /**
     * On failure the list gets no adapter, so the screen stays as the layout left it.
     */
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parserList(String resultString){

        try {
            // mJsonParser.error yields null for a response it rejects, in which case nothing is
            // shown; otherwise the rows are read from data[0].data and any later elements of the
            // outer data array are ignored.
            JSONObject jsonObject = mJsonParser.error(resultString);
            if (jsonObject != null) {
                JSONArray errArr = jsonObject.getJSONArray("data");
                // An empty outer data array sets no adapter and changes no visibility.
                if (errArr.length() > 0) {
                    JSONObject errObject = errArr.getJSONObject(0);
                    List subjectList = new ArrayList();
                    JSONArray nameArr = errObject.getJSONArray("data");

                    for (int i=0; i < nameArr.length(); i++) {
                        JSONObject nameObj = nameArr.getJSONObject(i);
                        Map map = new HashMap();
                        // Every key of a row is copied as a string, with null as the fallback, so
                        // later code parses classType and the ids from strings.
                        Iterator iterator = nameObj.keys();
                        String key = null;
                        while (iterator.hasNext()) {
                            key = (String)iterator.next();
                            String string = GlobalCode.jsonGetString(nameObj, key, null);
                            map.put(key, string);
                        }
                        subjectList.add(map);
                    }

                    //找出不同的subjectLevelID
                    HashSet set = new HashSet();
                    for (Map map : (List<Map>)subjectList) {
                        // parseInt throws NumberFormatException if classType, or subjectLevelId of a
                        // classType 1 row, is missing or not a number; only JSONException is caught.
                        int classType = Integer.parseInt((String)map.get("classType"));
                        if (classType == 1) {
                            int subjectLevelId = Integer.parseInt((String)map.get("subjectLevelId"));
                            set.add(subjectLevelId);
                        }
                    }
                    // The HashSet drops repeated ids, but its iteration order is unspecified, so
                    // subject rows do not keep the server's order.
                    List levelIDList = Arrays.asList(set.toArray());

                    //取出某个subeject全部数据
                    List levelList = new ArrayList();
                    // Keeps the first classType 1 row for each distinct level id. Example: rows
                    // with subjectLevelId 5, 5 and 8 give two rows, the first 5 and the 8. Each id
                    // came from a classType 1 row in this same list, so a match is always found.
                    for (int subjectLevelID : (List<Integer>)levelIDList) {
                        Map subjectMap = null;
                        for (Map map : (List<Map>)subjectList) {
                            int classType = Integer.parseInt((String)map.get("classType"));
                            if (classType == 1 && Integer.parseInt((String)map.get("subjectLevelId")) == subjectLevelID) {
                                subjectMap = map;
                                break;
                            }
                        }
                        if (subjectMap != null) {
                            levelList.add(subjectMap);
                        }
                    }

                    //找出不同的classID
                    HashSet set2 = new HashSet();
                    // Holds every sub-class map, duplicates included; the loop at the next id step
                    // keeps only the first map for each classId.
                    List classList = new ArrayList();
                    for (Map map : (List<Map>)subjectList) {
                        int classType = Integer.parseInt((String)map.get("classType"));
                        if (classType == 0) {
                            // Only the sub-class entries become list rows; the classType 0 row
                            // itself is never added. A missing classId counts as 0, so all such
                            // entries collapse into one row.
                            List subClassList = GlobalCode.mapToArray(map, "subClassList", null);
                            if (subClassList != null) {
                                for (Map subMap : (List<Map>)subClassList) {
                                    int subClassID = GlobalCode.mapToInt(subMap, "classId", 0);
                                    set2.add(subClassID);
                                    classList.add(subMap);
                                }
                            }
                        }
                    }

                    // 取出某个subject全部数据
                    List list = Arrays.asList(set2.toArray());
                    // Each sub-class map shown is the first one found for its id. If it has no
                    // classType of its own, getView and RemarkActivity both read it as 0 and use
                    // className and classId.
                    for (int classID : (List<Integer>)list) {
                        for (Map classMap : (List<Map>)classList) {
                            int subClassID = GlobalCode.mapToInt(classMap, "classId", 0);
                            if (classID == subClassID) {
                                levelList.add(classMap);
                                break;
                            }
                        }
                    }

                    //全部
                    List levelList2 = new ArrayList();
                    // Marker row for "no filter": RemarkActivity's final else clears every filter
                    // field for classType 2, and getView shows its name.
                    levelList2.add(new HashMap(){{
                        put("id","-1");
                        put("name","全部");
                        put("classType","2");
                    }});
                    for (Map levelMap : (List<Map>)levelList) {
                        levelList2.add(levelMap);
                    }
                    mAdapter = new MyAdapter(this, levelList2);
                    mListView.setAdapter(mAdapter);

                    // levelList2 always holds at least the "全部" row, so when parsing reaches this
                    // point the no-data image is always hidden.
                    if (mAdapter.mData.size() > 0) {
                        mImageView_nodata.setVisibility(View.INVISIBLE);
                    } else {
                        mImageView_nodata.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed structure leaves the list as it was; NumberFormatException from the
            // parseInt calls is not caught here.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto mData because the ListView has no header rows; row 0 is
        // "全部".
        Map map = mAdapter.mData.get(position);
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        // The map travels under "map", the key RemarkActivity.onActivityResult reads.
        bundle.putSerializable("map", (Serializable)map);
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
    }


    //ListView适配器 开始
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Public so onItemClick and parserList can read rows by position without going through
         * getItem.
         */
        public List<Map> mData;

        public MyAdapter(Context context, List<Map> data) {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the row position, so it stays valid only for the list set in parserList.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Reuses a recycled row view; findViewById still runs on every call because no holder
            // is kept.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_remark_filter_select_row, viewGroup, false);
            }

            TextView textView_name = (TextView)convertView.findViewById(R.id.textView_name);
            Map map = mData.get(i);
            // classType 1 rows show "subjectName--subjectLevelName(teacherName)"; for example,
            // fields A, B and C give "A--B(C)". Type 0, or a missing type, shows className, and
            // any other type, such as the "全部" row's 2, shows name.
            int classType = GlobalCode.mapToInt(map, "classType", 0);
            if (classType == 1) {
                textView_name.setText((String)map.get("subjectName") + "--" + (String)map.get("subjectLevelName") + "(" + (String)map.get("teacherName") +")");
            } else if (classType == 0) {
                textView_name.setText((String)map.get("className"));
            } else {
                textView_name.setText((String)map.get("name"));
            }

            return convertView;
        }

    }
    //ListView适配器 结束
}
