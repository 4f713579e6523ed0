/*
 * Shows a read-only list of the logged-in student's profile and account figures. onCreate adds a
 * small blank footer to the list, requests a URL built from the token and student ID held in
 * GlobalCode, and shows a progress dialog while it waits. When MyHttpRequest calls back, the
 * dialog is closed. On success, parser turns the first record of the response's data array into a
 * flat list of Cell rows. These are section headers followed by icon rows, and CustomAdapter draws
 * each one by its Cell type. goBack brings the tab bar activity forward and finishes this screen a
 * moment later from a background thread.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import code.common.model.Connection;

/**
 * mNavigationBarLeft, mNavigationBarTitle and mJsonParser are not declared here, so they come from
 * MyAppCompatActivity, as do the HTTP callbacks overridden below.
 */
public class MeStudentActivity extends MyAppCompatActivity {

    private ListView mListView;
    private ProgressDialog mProgressDialog;

    private MyHttpRequest mHttpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_student);

        /*导航条*/
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("我的资料");

        mListView = (ListView)findViewById(R.id.listView);
        // The footer is an empty View 16 dp tall, converted to pixels for the device density,
        // which adds blank space below the last row.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalCode.dpToPx(this,16));
        View footer = new View(this);
        footer.setLayoutParams(params);
        mListView.addFooterView(footer);

        /*Http*/
        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);

        /*执行请求*/
        httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID,GlobalCode.schoolID);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        GlobalCode.print("MeStudentActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ MeStudentActivity onDestroy");

        // Dismissing here closes the dialog if the activity is destroyed while a load is still
        // running, since the callbacks only cancel and hide it.
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        // REORDER_TO_FRONT brings an existing TabbarActivity instance to the top of the task
        // instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // finish runs on a plain background thread after a 300 ms pause, so the tab bar comes
        // forward first. If the sleep is interrupted, the trace is printed and finish still runs.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            MeStudentActivity.this.finish();
        });

        thread.start();
    }

    private void httpRequest(String username, String token, String studentID, String schoolID) {
        // Parameters are added as token then studentId, and parameterstoString turns them into the
        // query text appended to kURL_STUDENT_INFO.
        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));

        mHttpRequest.requestString(Connection.kURL_STUDENT_INFO + MyHttpParameters.parameterstoString(parameters));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {
        // The dialog is closed before parsing, so a JSON error in parser still leaves the screen
        // usable.
        mProgressDialog.cancel();
        mProgressDialog.hide();

        parser(result);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String jsonString) {
        GlobalCode.print(jsonString);

        try {
            // A null result from mJsonParser.error skips all rendering and leaves the list with no
            // adapter.
            JSONObject jsonObject = mJsonParser.error(jsonString);
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Only the first record of data is used. An empty array leaves the list without an
                // adapter.
                if (jsonArray.length() > 0) {
                    JSONObject dataJSONObject = jsonArray.getJSONObject(0);

                    List<Cell> listData = new ArrayList<>();
                    // Rows form one flat list in display order: header, four student rows, header,
                    // five account rows, which makes 11 cells in all.
                    listData.add(new Cell("学员资料")); //section 0

                    // Each missing field falls back to "--" through the default argument of
                    // jsonGetString.
                    String cardNumber = GlobalCode.jsonGetString(dataJSONObject, "cardNumber", "--");
                    String enterSchoolTime = GlobalCode.jsonGetString(dataJSONObject, "enterSchoolTime", "--");
                    String name = GlobalCode.jsonGetString(dataJSONObject, "name", "--");
                    String sex = GlobalCode.jsonGetString(dataJSONObject, "sex", "--");
                    // A sex value of "0" shows the first label. Every other value, including the
                    // "--" default, shows the second.
                    sex = sex.equals("0") ? "男" : "女";
                    // Type 1 makes getView inflate the row2 layout with icon, label and value.
                    listData.add(new Cell(R.mipmap.icon40, "学员卡号", cardNumber, 1));
                    listData.add(new Cell(R.mipmap.icon41, "入学时间", enterSchoolTime, 1));
                    listData.add(new Cell(R.mipmap.icon42, "学员姓名", name, 1));
                    listData.add(new Cell(R.mipmap.icon43, "学员性别", sex, 1));

                    listData.add(new Cell("在校资料")); //section 1
                    String arrearage = GlobalCode.jsonGetString(dataJSONObject, "arrearage", "--"); //欠费金额
                    String point = GlobalCode.jsonGetString(dataJSONObject, "point", "--"); //可用积分
                    String balance = GlobalCode.jsonGetString(dataJSONObject, "balance", "--"); //充值余额
                    String deposit = GlobalCode.jsonGetString(dataJSONObject, "deposit", "--"); //押金余额
                    String otherInfo = GlobalCode.jsonGetString(dataJSONObject, "otherInfo", "--"); //其他信息
                    listData.add(new Cell(R.mipmap.icon48, "欠费金额", arrearage, 1));
                    listData.add(new Cell(R.mipmap.icon49, "可用积分", point, 1));
                    listData.add(new Cell(R.mipmap.icon33, "充值余额", balance, 1));
                    listData.add(new Cell(R.mipmap.icon25, "押金余额", deposit, 1));
                    listData.add(new Cell(R.mipmap.icon50, "其它信息", otherInfo, 1));

                    // A new adapter is built on each successful parse and replaces any earlier
                    // one.
                    CustomAdapter adapter = new CustomAdapter(MeStudentActivity.this, listData);
                    mListView.setAdapter(adapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One list row. The one-argument constructor makes a type 0 header with no icon or content.
     * The other constructor sets an icon resource, label, value and the type that getView switches
     * on.
     */
    private class Cell {
        public int mResID;
        public String mTitle;
        public String mContent;
        public int mType;

        public Cell(String title) {
            mTitle = title;
            mType = 0;
        }

        public Cell(int resID, String title, String content, int type) {
            mResID = resID;
            mTitle = title;
            mContent = content;
            mType = type;
        }
    }

    /**
     * Renders the Cell list with a separate layout for each type, so ListView recycles a
     * convertView only among rows of the same type.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        public List<Cell> mData;
        private Context mContext;

        public CustomAdapter(Context context, List<Cell> newsItem) {
            mContext = context;
            mData = newsItem;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false here and from isEnabled makes every row, headers included,
            // non-selectable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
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
        public int getItemViewType(int position) {
            // Types must stay within 0..2 because getViewTypeCount reports 3. ListView relies on
            // that range when it sorts views for recycling.
            return mData.get(position).mType;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the current Cell object
            Cell cell = (Cell )getItem(position);
            int type = getItemViewType(position);
            // type 0: section header, 1 and 2: icon + title + content
            if (type == 0) {
                // A non-null convertView already has this type's layout, because ListView only
                // hands back views of the same type. Only its text is rebound.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_me_student_row1, parent, false);
                }

                TextView header = (TextView)convertView.findViewById(R.id.textView);
                header.setText(cell.mTitle);
            }else if (type == 1) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_me_student_row2, parent, false);
                }

                ImageView imgView = (ImageView)convertView.findViewById(R.id.img_title);
                TextView title = (TextView)convertView.findViewById(R.id.textView_title);
                TextView content = (TextView)convertView.findViewById(R.id.textView_content);

                // The icon is set on every bind so that a recycled row does not keep the previous
                // row's image.
                imgView.setImageResource(cell.mResID);

                // set the text in the TextView
                title.setText(cell.mTitle);
                content.setText(cell.mContent);
            } else if (type == 2)
            {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_me_student_row3, parent, false);
                }

                ImageView imgView = (ImageView)convertView.findViewById(R.id.img_title);
                TextView title = (TextView)convertView.findViewById(R.id.textView_title);
                TextView content = (TextView)convertView.findViewById(R.id.textView_content);

                imgView.setImageResource(cell.mResID);
                title.setText(cell.mTitle);
                content.setText(cell.mContent);
            }
            return convertView;
        }
    }
}
