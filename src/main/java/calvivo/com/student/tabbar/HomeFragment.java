package calvivo.com.student.tabbar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.Account;
import code.common.model.MySQL;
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
import calvivo.com.student.tabbar.home.controller.HomeSchoolCallBack;
import calvivo.com.student.tabbar.home.controller.HomeSchoolDialog;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.clockinlog.controller.ClockInLogActivity;
import calvivo.com.student.tabbar.home.items.evaluate.controller.EvaluateActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import calvivo.com.student.tabbar.home.items.myclasses.controller.MyClassesActivity;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentListActivity;
import calvivo.com.student.tabbar.home.items.payrecord.controller.PayRecordListActivity;
import calvivo.com.student.tabbar.home.items.remark.controller.RemarkActivity;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleActivity;
import calvivo.com.student.tabbar.home.model.HomeItemCell;
import calvivo.com.student.tabbar.home.view.HomeItemAdapter;
import calvivo.com.student.tabbar.me.controller.MeSchoolActivity;
import code.common.model.Connection;

/**
 * Home tab. It shows the current student header and a two-column grid of feature cells, and it
 * lets the user switch between bound student/school pairs. It handles two HTTP requests through
 * one callback.
 */
public class HomeFragment extends MyFragment implements HomeSchoolCallBack, AdapterView.OnItemClickListener {

    private ImageView image_girl;
    private ImageView image_boy;
    private TextView textView_student;
    private TextView textView_company;
    private TextView textView_school;
    private ImageView imageView_option;
    private TextView textView_option;
    private ImageView imageView_new;
    private Button btn_option;
    private GridView gridView;
    private ImageView mImageView_badge;

    private List mSchoolList;

    private MyHttpRequest mHttpRequestSchool;
    private MyHttpRequest mHttpRequestListParams;
    private ProgressDialog mProgressDialog;

    private HomeSchoolDialog mHomeSchoolDialog;
    private HomeItemAdapter mHomeItemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalCode.print("onCreateView HomeFragment");
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        image_girl = getView().findViewById(R.id.image_girl);
        image_boy = getView().findViewById(R.id.image_boy);
        textView_student = getView().findViewById(R.id.textView_student);
        textView_company = getView().findViewById(R.id.textView_company);
        textView_school = getView().findViewById(R.id.textView_school);
        imageView_option = getView().findViewById(R.id.imageView_option);
        textView_option = getView().findViewById(R.id.textView_option);
        imageView_new = getView().findViewById(R.id.imageView_new);

        btn_option = getView().findViewById(R.id.button_option);

        gridView = getView().findViewById(R.id.gridView);
        mImageView_badge = getView().findViewById(R.id.imageView_badge);

        textView_student.setText(GlobalCode.studentName);
        if(GlobalCode.studentSex != null && GlobalCode.studentSex.equals("0")) {
            image_girl.setVisibility(View.INVISIBLE);
            image_boy.setVisibility(View.VISIBLE);
        }
        else {
            image_girl.setVisibility(View.VISIBLE);
            image_boy.setVisibility(View.INVISIBLE);
        }
        textView_company.setText(GlobalCode.companyName);
        textView_school.setText(GlobalCode.schoolName);

        // Every optional header element starts hidden. Each one is shown again only when its
        // condition below holds, so a reused view never keeps a stale state.
        imageView_new.setVisibility(View.INVISIBLE);
        btn_option.setVisibility(View.INVISIBLE);
        imageView_option.setVisibility(View.INVISIBLE);
        textView_option.setVisibility(View.INVISIBLE);
        // 2個以上的學校可切換
        if (GlobalCode.schoolCount > 1) {
            btn_option.setVisibility(View.VISIBLE);
            imageView_option.setVisibility(View.VISIBLE);
            textView_option.setVisibility(View.VISIBLE);
        }
        // 有新的學校
        if(GlobalCode.isShowSchoolNew) {
            imageView_new.setVisibility(View.VISIBLE);
        }
        btn_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 點擊切換
                httpRequestStudentList(GlobalCode.username, GlobalCode.token);
                // The request is only queued here. The progress dialog shows right away and is
                // hidden again in either HTTP callback.
                mProgressDialog.setMessage("加载中...");
                mProgressDialog.show();
            }
        });

        mHttpRequestSchool = new MyHttpRequest(this);
        mHttpRequestListParams = new MyHttpRequest(this);

        mProgressDialog = GlobalCode.newProgressDialog(getActivity());

        mHomeSchoolDialog = new HomeSchoolDialog();
        mHomeSchoolDialog.setCallBack(this);

        // The grid starts empty. Its cells are filled only by setSchoolParams once the listparams
        // response arrives.
        List temp = new ArrayList();
        mHomeItemAdapter = new HomeItemAdapter(getContext(), temp);
        gridView.setAdapter(mHomeItemAdapter);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // With an empty list this is ceil(0 / 2.0) * 84dp = 0, so the grid takes no height until
        // it has cells.
        params.height = (int)Math.ceil(temp.size() / 2.0) * GlobalCode.dpToPx(getContext(), 84);
        gridView.setLayoutParams(params);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled so neither HTTP callback runs against a destroyed
        // fragment.
        mProgressDialog.dismiss();
        mHttpRequestSchool.requestCancel();
        mHttpRequestListParams.requestCancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cells are matched by their name string, so these names must stay the same as the ones
        // added in setSchoolParams.
        HomeItemCell cell = (HomeItemCell)mHomeItemAdapter.mData.get(position);
        if(cell.name.equals("Schedule")) {
            startActivity(new Intent(getActivity(), ScheduleActivity.class));
        }
        else if(cell.name.equals("MyClasses")) {
            startActivity(new Intent(getActivity(), MyClassesActivity.class));
        }
        else if(cell.name.equals("Homework")) {
            startActivity(new Intent(getActivity(), HomeworkActivity.class));
        }
        else if(cell.name.equals("Remark")) {
            startActivity(new Intent(getActivity(), RemarkActivity.class));
        }
        else if(cell.name.equals("AskForLeave")) {
            startActivity(new Intent(getActivity(), AskForLeaveListActivity.class));
        }
        else if(cell.name.equals("PayRecord")) {
            startActivity(new Intent(getActivity(), PayRecordListActivity.class));
        }
        else if(cell.name.equals("Evaluate")) {
            startActivity(new Intent(getActivity(), EvaluateActivity.class));
        }
        else if(cell.name.equals("ClockInLog")) {
            startActivity(new Intent(getActivity(), ClockInLogActivity.class));
        }
        else if(cell.name.equals("Payment")) {
            startActivity(new Intent(getActivity(), PaymentListActivity.class));
        }
        else if(cell.name.equals("About")) {
            startActivity(new Intent(getContext(), MeSchoolActivity.class));
        }
        // The slide transition runs after every tap, even when no name matched and nothing was
        // started.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onHomeSchoolClickItem(HomeSchoolDialog dialog, int position) {
        // 切換參數
        {
            // This reads whatever GlobalCode holds when the dialog reports a selection. The header
            // is refreshed from those values and they are written out with Account.write.
            textView_student.setText(GlobalCode.studentName);
            if (GlobalCode.studentSex.equals("0")) {
                image_girl.setVisibility(View.INVISIBLE);
                image_boy.setVisibility(View.VISIBLE);
            } else {
                image_girl.setVisibility(View.VISIBLE);
                image_boy.setVisibility(View.INVISIBLE);
            }
            textView_company.setText(GlobalCode.companyName);
            textView_school.setText(GlobalCode.schoolName);
            Account account = new Account(GlobalCode.areaCode,
                    GlobalCode.username,
                    GlobalCode.token,
                    GlobalCode.studentID,
                    GlobalCode.schoolID,
                    GlobalCode.schoolCount,
                    GlobalCode.isShowPrivacyPolicy);
            Account.write(getContext(), account);
        }

        mHomeSchoolDialog.dismiss();

        // The grid depends on the selected school, so the per-school parameters are fetched again
        // after every switch.
        httpRequestListParams();
    }

    protected void httpRequestStudentList(String username, String token) {
        // Only the token is sent. The username argument is not used in the URL.
        mHttpRequestSchool.requestString(Connection.kURL_BIND_STUDENT + "token=" + token);
    }

    private void httpRequestListParams() {
        List parameters = new ArrayList();
        parameters.add(new MyHttpParameters("token", GlobalCode.token));
        parameters.add(new MyHttpParameters("studentId", GlobalCode.studentID));
        parameters.add(new MyHttpParameters("schoolId", GlobalCode.schoolID));
        // All three values come from GlobalCode at call time, so they must already point at the
        // newly selected pair.
        mHttpRequestListParams.requestString(Connection.kURL_LIST_PARAMS + MyHttpParameters.parameterstoString(parameters));
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String data) {
        // The dialog is closed before dispatching, so it disappears even if parsing throws.
        mProgressDialog.cancel();
        mProgressDialog.hide();
        // Both requests report here, and the response is routed by which request object finished.
        if(request.equals(mHttpRequestSchool)) {
            parserStudentList(data);
        }
        else if(request.equals(mHttpRequestListParams)) {
            parserListParams(data);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parserStudentList(String data) {
        try {
            // mJsonParser.error returns null for a response it treats as an error, and then
            // nothing is changed.
            JSONObject obj = mJsonParser.error(data);
            if (obj != null) {
                List list = new ArrayList();
                // Bindings are read from the first element of "data", which is itself an array of
                // objects. Every field is kept as a string.
                JSONArray jsonArray = obj.getJSONArray("data").getJSONArray(0);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Map map = new HashMap();
                    Iterator<?> iterator = jsonObj.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = jsonObj.getString(key);
                        map.put(key, value);
                    }
                    list.add(map);
                }
                // schoolArr is rebuilt from scratch and holds only the studentId/schoolId of every
                // binding, including the current one. showBadge relies on it later.
                GlobalCode.schoolArr.clear();
                for (Object obj2 : list) {
                    Map map = (Map) obj2;
                    String studentId = (String) map.get("studentId");
                    String schoolId = (String) map.get("schoolId");
                    Map tempNewMap = new HashMap();
                    tempNewMap.put("studentId", studentId);
                    tempNewMap.put("schoolId", schoolId);
                    GlobalCode.schoolArr.add(tempNewMap);
                }
                // The list given to the dialog leaves out the pair currently in use.
                mSchoolList = filterSchoolList(list, GlobalCode.studentID, GlobalCode.schoolID);
                // 只存在一個 Dialog
                if (getActivity().getSupportFragmentManager().findFragmentByTag("HomeSchoolDialog") == null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    mHomeSchoolDialog.setList(mSchoolList);
                    mHomeSchoolDialog.show(fragmentManager, "HomeSchoolDialog");
                }
            }
        }
        catch (JSONException e) {
            GlobalCode.print(e.toString() + "");
            e.printStackTrace();
        }
    }

    private void parserListParams(String data) {
        try {
            JSONObject obj = mJsonParser.error(data);
            if(obj != null) {
                JSONArray jsonArray = obj.getJSONArray("data");
                List list = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Map map = new HashMap();
                    Iterator iterator = jsonObj.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = GlobalCode.jsonGetString(jsonObj, key, null);
                        map.put(key, value);
                    }
                    list.add(map);
                }
                // param
                if(list.size() > 0) {
                    Map map = (Map)list.get(0);
                    setSchoolParams(map);
                    // alert
                    String str = "切换成功";
                    Context context = getContext();
                    Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // 切換後隱藏新學校標示
                    imageView_new.setVisibility(View.INVISIBLE);
                    // 顯示 badge
                    ((TabbarActivity) getActivity()).showBadge();
                }
            }
        }
        catch (JSONException e) {
            System.out.println("JSON:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns copies of every binding except the pair matching studentId and schoolId. Each copy
     * gets an "isShowBadge" entry of "1" or "0".
     */
    private List filterSchoolList(List list, String studentId, String schoolId) {
        List list2 = new ArrayList();
        for(int i=0; i<list.size(); i++) {
            Map map = (Map)list.get(i);
            String studentId2 = (String)map.get("studentId");
            String schoolId2 = (String)map.get("schoolId");
            // cancel
            if(studentId.equals(studentId2) && schoolId.equals(schoolId2)) {

            }
            else {
                // badge
                boolean isShowBadge = false;
                // 查詢資料庫,先列出全部有更新的學校
                if(MySQL.mSQLiteDatabase != null) {
                    // push badge
                    int unReadPush = MySQL.findPushMessageNoReadCount(Long.parseLong(studentId2), Integer.parseInt(schoolId2));
                    // Unread push messages alone are enough. The badge table is read only when
                    // there are none.
                    if(unReadPush > 0) {
                        isShowBadge = true;
                    }
                    else {
                        // school badge
                        Map tableMap = MySQL.findBadge(Long.parseLong(studentId2), Integer.parseInt(schoolId2));
                        if (tableMap != null) {
                            int homework = Integer.parseInt((String) tableMap.get("homework"));
                            int comment = Integer.parseInt((String) tableMap.get("comment"));
                            int leave = Integer.parseInt((String) tableMap.get("leave"));
                            // Only homework, comment and leave count here. showBadge also counts
                            // payment when it checks other schools.
                            isShowBadge = homework > 0 || comment > 0 || leave > 0;
                        }
                    }
                }

                Map newMap = new HashMap();
                newMap.putAll(map);
                newMap.put("isShowBadge", String.valueOf(isShowBadge ? 1 : 0));
                list2.add(newMap);
            }
        }
        return list2;
    }

    /**
     * Rebuilds the grid cells for the selected school. "showStudentAppOffwork" must be present,
     * while a missing "studentAppHideClockInLog" counts as 0, which shows ClockInLog.
     */
    public void setSchoolParams(Map map) {
        int showStudentAppOffwork = Integer.parseInt((String)map.get("showStudentAppOffwork"));
        int studentAppHideClockInLog = GlobalCode.mapToInt(map, "studentAppHideClockInLog", 0);

        // The order of cells is the grid order. Every new list starts with badge 0, so showBadge
        // has to run afterwards to restore the counts.
        mHomeItemAdapter.mData.clear();
        mHomeItemAdapter.mData.add(new HomeItemCell("Schedule", 0));
        mHomeItemAdapter.mData.add(new HomeItemCell("MyClasses", 0));
        mHomeItemAdapter.mData.add(new HomeItemCell("Homework", 0));
        mHomeItemAdapter.mData.add(new HomeItemCell("Remark", 0));
        if(showStudentAppOffwork == 1) {
            mHomeItemAdapter.mData.add(new HomeItemCell("AskForLeave", 0));
        }
        if(studentAppHideClockInLog == 0) {
            mHomeItemAdapter.mData.add(new HomeItemCell("ClockInLog", 0));
        }
        mHomeItemAdapter.mData.add(new HomeItemCell("Payment", 0));
        mHomeItemAdapter.mData.add(new HomeItemCell("About", 0));
        mHomeItemAdapter.notifyDataSetChanged();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // Two cells per row at 84dp each. For example, with all 8 cells this is ceil(8 / 2.0) = 4
        // rows, or 336dp. With 7 cells it is still 4 rows.
        params.height = (int)Math.ceil(mHomeItemAdapter.mData.size() / 2.0) * GlobalCode.dpToPx(getContext(), 84);
        gridView.setLayoutParams(params);
        // A missing value falls back to 0 and is not left at the previous school's setting.
        String sConfirm = (String)map.get("studentAppConfirmClassClockIn");
        if(sConfirm != null) {
            GlobalCode.studentAppConfirmClassClockIn = Integer.parseInt(sConfirm);
        }
        else {
            GlobalCode.studentAppConfirmClassClockIn = 0;
        }
    }

    /**
     * Sets the per-cell counts for the current pair and the header badge for any other pair.
     * Nothing happens while the database is not open.
     */
    public void showBadge() {
        // homework comment leave payment
        if(MySQL.mSQLiteDatabase != null) {
            // 查資料庫
            boolean isBadge = false;
            Map tableMap = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
            if(tableMap != null) {
                int homework = Integer.parseInt((String)tableMap.get("homework"));
                int comment = Integer.parseInt((String)tableMap.get("comment"));
                int leave = Integer.parseInt((String)tableMap.get("leave"));
                int payment = Integer.parseInt((String)tableMap.get("payment"));
                setHomeworkBadge(homework);
                setCommentBadge(comment);
                setLeaveBadge(leave);
                setPaymentBadge(payment);
            }
            else {
                // With no badge row, every count is cleared to 0 and the previous school's numbers
                // are not kept.
                setHomeworkBadge(0);
                setCommentBadge(0);
                setLeaveBadge(0);
                setPaymentBadge(0);
            }
            // other
            if(GlobalCode.schoolArr != null && GlobalCode.schoolArr.size() > 0) {
                // The header badge is cleared first and turned on only if another pair has
                // something pending. With no stored pairs it stays off.
                setOptionBadge(0);
                for(Object objT : GlobalCode.schoolArr) {
                    Map map = (Map)objT;
                    String studentId = (String)map.get("studentId");
                    String schoolId = (String)map.get("schoolId");
                    // The current pair is already shown in the grid, so it is skipped here.
                    if(GlobalCode.studentID.equals(studentId) && GlobalCode.schoolID.equals(schoolId)) {

                    }
                    else {
                        // push unread
                        int unReadPush = MySQL.findPushMessageNoReadCount(Long.parseLong(studentId), Integer.parseInt(schoolId));
                        // The loop stops at the first other pair with unread pushes or any
                        // non-zero count, because one is enough to show the badge.
                        if(unReadPush > 0) {
                            isBadge = true;
                            break;
                        }
                        // show badge
                        Map tableMapT = MySQL.findBadge(Long.parseLong(studentId), Integer.parseInt(schoolId));
                        if(tableMapT != null) {
                            int homework2 = Integer.parseInt((String) tableMapT.get("homework"));
                            int comment2 = Integer.parseInt((String) tableMapT.get("comment"));
                            int leave2 = Integer.parseInt((String) tableMapT.get("leave"));
                            int payment2 = Integer.parseInt((String) tableMapT.get("payment"));
                            if(homework2 > 0 || comment2 > 0 || leave2 > 0 || payment2 > 0) {
                                isBadge = true;
                                break;
                            }
                        }
                    }
                }
                if(isBadge == true) {
                    setOptionBadge(1);
                }
            }
            else {
                setOptionBadge(0);
            }
        }
    }

    /**
     * Any count above 0 shows the badge. 0 or a negative count removes it from layout with GONE.
     */
    public void setOptionBadge(int count) {
        if (count > 0) {
            mImageView_badge.setVisibility(View.VISIBLE);
        }
        else {
            mImageView_badge.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the badge on the first "Homework" cell. If there is no such cell the value is dropped,
     * but the adapter is still notified.
     */
    public void setHomeworkBadge(int badge) {
        for(Object obj : mHomeItemAdapter.mData) {
            HomeItemCell cell = (HomeItemCell)obj;
            if(cell.name.equals("Homework")) {
                cell.badge = badge;
                break;
            }
        }
        mHomeItemAdapter.notifyDataSetChanged();
    }

    /**
     * Comment counts are shown on the "Remark" cell.
     */
    public void setCommentBadge(int badge) {
        for(Object obj : mHomeItemAdapter.mData) {
            HomeItemCell cell = (HomeItemCell)obj;
            if(cell.name.equals("Remark")) {
                cell.badge = badge;
                break;
            }
        }
        mHomeItemAdapter.notifyDataSetChanged();
    }

    /**
     * Leave counts reach the grid only when "AskForLeave" was added, which requires
     * showStudentAppOffwork to be 1.
     */
    public void setLeaveBadge(int badge) {
        for(Object obj : mHomeItemAdapter.mData) {
            HomeItemCell cell = (HomeItemCell)obj;
            if(cell.name.equals("AskForLeave")) {
                cell.badge = badge;
                break;
            }
        }
        mHomeItemAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the badge on the "Payment" cell, which setSchoolParams always adds.
     */
    public void setPaymentBadge(int badge) {
        for(Object obj : mHomeItemAdapter.mData) {
            HomeItemCell cell = (HomeItemCell)obj;
            if(cell.name.equals("Payment")) {
                cell.badge = badge;
                break;
            }
        }
        mHomeItemAdapter.notifyDataSetChanged();
    }
}
