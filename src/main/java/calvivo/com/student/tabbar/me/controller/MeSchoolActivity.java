/*
 * Shows the student's organisation as one list built from a single company-info request that sends
 * the token and student id. The reply becomes a flat list of rows: the company name and
 * introduction, a title row, the schools the student has joined, a second title row, then the
 * schools not joined. Only school rows can be clicked, and a click opens MeSchoolInfoActivity with
 * that school's id and name. The progress dialog is shown in onCreate and hidden by whichever of
 * the two overridden request callbacks receives the outcome.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class MeSchoolActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener  {

    private ListView mListView;
    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_school);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("机构资料");
        super.setNavigationBarDrawable(R.mipmap.top_1);
        mListView = findViewById(R.id.listView);
        // Item clicks reach onItemClick only for rows the adapter reports as enabled, which are
        // the school rows.
        mListView.setOnItemClickListener(this);
        // The request reports back to this activity through onStringFinishLoading or
        // onStringFailWithError.
        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);
        // Credentials and the student id are read from the shared GlobalCode fields, so they must
        // already be set when this screen opens.
        httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        GlobalCode.print("MeSchoolActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ MeSchoolActivity onDestroy");

        getSupportActionBar().setBackgroundDrawable(null);
        // Dismissing here keeps the dialog from outliving the activity if a request is still
        // outstanding when the screen closes.
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        // REORDER_TO_FRONT brings an existing TabbarActivity in this task to the front instead of
        // creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // This screen is finished from a worker thread after a 300 ms pause, so the tab screen is
        // brought forward first; an interrupted sleep still reaches finish.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because only school rows are enabled, the cell here holds the schoolId in mText and the
        // schoolName in mTitle; the position indexes mData directly.
        MeSchoolActivity.CustomAdapter adapter = (MeSchoolActivity.CustomAdapter)parent.getAdapter();
        Cell cell = adapter.mData.get(position);

        Intent intent = new Intent(this, MeSchoolInfoActivity.class);
        // The extras "id" and "name" are read by MeSchoolInfoLeftFragment to request and title the
        // chosen school.
        intent.putExtra("id", cell.mText);
        intent.putExtra("name", cell.mTitle);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    //=============================================================================
    //  request
    //=============================================================================
    private void httpRequest(String username, String token, String studentID) {
        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        // The token and student id are encoded by MyHttpParameters and appended to the
        // company-info URL.
        mHttpRequest.requestString(Connection.kURL_COMPANY_INFO + MyHttpParameters.parameterstoString(parameters));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
        // Parsing runs only on success; on failure the list stays without rows.
        parser(string);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    //=============================================================================
    //  parser
    //=============================================================================
    private void parser(String string) {
        try {
            // mJsonParser.error yields the parsed reply or null; on null nothing is shown.
            JSONObject json = mJsonParser.error(string);
            if (json != null) {
                JSONArray dataArray = json.getJSONArray("data");
                // Only the first element of data is used, and an empty array leaves the list
                // without an adapter.
                if (dataArray.length()>0) {
                    JSONObject json2 = dataArray.getJSONObject(0);
                    List<Cell> data = new ArrayList<>();

                    String companyName = getString(json2, "companyName");
                    String companyIntroduction = getString(json2, "companyIntroduction");
                    // A company field that is missing or JSON null is shown as empty text.
                    companyName = companyName != null ? companyName.toString() : "";
                    companyIntroduction = companyIntroduction != null ? companyIntroduction.toString() : "";
                    // Row types: 0 is the company row, 1 a section title, 2 a selectable school.
                    data.add(new Cell(companyName, companyIntroduction, 0));
                    data.add(new Cell("你的校区"));

                    // Two passes over the same array put joined schools (join "1") before the rest
                    // (join "0"); a school with any other join value appears in neither group.
                    // Example: A join 1, B join 0, C join 1 give rows company, title, A, C, title,
                    // B. A missing companySchools, join, schoolId or schoolName throws
                    // JSONException and abandons the whole list.
                    JSONArray jsonArray = json2.getJSONArray("companySchools");
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject j = jsonArray.getJSONObject(i);
                        if (j.getString("join").equals("1")) {
                            String str1 = j.getString("schoolId");
                            String str2 = j.getString("schoolName");
                            data.add(new Cell(str2, str1, 2));
                        }
                    }

                    data.add(new Cell("其它校区"));

                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject j = jsonArray.getJSONObject(i);
                        if (j.getString("join").equals("0")) {
                            String str1 = j.getString("schoolId");
                            String str2 = j.getString("schoolName");
                            data.add(new Cell(str2, str1, 2));
                        }
                    }

                    CustomAdapter adapter = new CustomAdapter(this, data);
                    mListView.setAdapter(adapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the key is absent and when its value is JSON null, so each caller
     * picks its own default.
     */
    private String getString(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    //=============================================================================
    //  custom adapter
    //=============================================================================
    private class Cell {
        public String mTitle;
        public String mText;
        public int mType;

        /**
         * Section title row: type 1, with mText left null.
         */
        public Cell(String title) {
            mTitle = title;
            mType = 1;
        }
        public Cell(String title, String text, int type) {
            mTitle = title;
            mText = text;
            mType = type;
        }
    }

    /**
     * Maps Cell rows onto three row layouts; the row list is held by reference as given.
     */
    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        public List<Cell> mData;

        public CustomAdapter(Context context, List<Cell> data) {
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

        /**
         * Only school rows (type 2) are enabled, so the company and title rows ignore taps and
         * onItemClick can assume a school.
         */
        @Override
        public boolean isEnabled(int position) {
            return mData.get(position).mType == 2;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Must be 3 because getItemViewType returns mType directly and the ListView needs
            // every type in the range 0 to count minus 1.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Cell cell = mData.get(position);
            return cell.mType;
        }

        /**
         * The ListView only hands back a recycled view of the same view type, so a non-null
         * convertView already has this row's layout and is just rebound.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Cell cell = (Cell)getItem(i);
            int type = getItemViewType(i);

            if (type == 0) {
                if (convertView == null) {
                    convertView= mInflater.inflate(R.layout.listview_me_school_row1, viewGroup, false);
                }

                TextView companyName = (TextView)convertView.findViewById(R.id.textView_companyName);
                TextView info = (TextView)convertView.findViewById(R.id.textView_info);
                companyName.setText(cell.mTitle);
                info.setText(cell.mText);
            } else if (type == 1) {
                if (convertView == null) {
                    convertView= mInflater.inflate(R.layout.listview_me_school_row2, viewGroup, false);
                }

                // Title rows and school rows use different layouts that share the same text view
                // id.
                TextView textView = (TextView)convertView.findViewById(R.id.textView);
                textView.setText(cell.mTitle);

            } else if (type == 2) {
                if (convertView == null) {
                    convertView= mInflater.inflate(R.layout.listview_me_school_row3, viewGroup, false);
                }

                TextView textView = (TextView)convertView.findViewById(R.id.textView);
                textView.setText(cell.mTitle);
            }

            return convertView;
        }
    }

}
