/*
 * Checks server replies for an error code and moves the user between login, student choice, school
 * choice and home. Each goto method fills the GlobalCode session fields it needs, and all but
 * gotoEnter2 with goBack true clear the task and finish the current activity so it cannot be
 * returned to. httpSelectStudent asks for the bound students; the reply arrives in
 * onStringFinishLoading, which picks a route by how many rows and distinct names come back. free
 * cancels the pending request and closes its dialog.
 */
package code.common.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.Account;
import code.common.model.Connection;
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
import calvivo.com.student.enter.controller.Enter1Activity;
import calvivo.com.student.enter.controller.Enter2Activity;
import calvivo.com.student.enter.controller.NoDataActivity;
import calvivo.com.student.login.controller.LoginActivity;
import calvivo.com.student.login.controller.LoginBasicActivity;
import calvivo.com.student.tabbar.TabbarActivity;

/**
 * Shared reply check and the routes between login, student/school selection and home.
 */
public class MyJsonParser implements MyHttpCallback {

    private Activity mActivity;
    /**
     * Used only for the bound-student request; this object is its callback, so the reply lands in
     * onStringFinishLoading or onStringFailWithError.
     */
    private MyHttpRequest mHttpRequestStudent;
    /**
     * Created by httpSelectStudent and dismissed when the reply or a failure arrives, or in free.
     */
    private ProgressDialog mProgressDialog;

    public MyJsonParser(Activity activity) {
        mActivity = activity;
        mHttpRequestStudent = new MyHttpRequest(this);
    }

    public void free() {
        mHttpRequestStudent.requestCancel();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 返回解析后的数据；error 不为 0 时提示 msg 并返回 null（11001 由调用者自己处理）
     */
    public JSONObject error(String string) throws JSONException {
        JSONObject jsonObject = new JSONObject(string);
        // getInt throws JSONException when the reply has no error field, so a malformed reply
        // reaches the caller's catch instead of returning null.
        int error = jsonObject.getInt("error");
        if (error == 0 || error == 11001) {
            return jsonObject;
        }
        // Any other code shows the server's msg text in an alert, and the null result tells the
        // caller to stop.
        GlobalCode.alert(mActivity, "提示", jsonObject.getString("msg"));
        return null;
    }

    public static List<String> getStudentList(List list) {
        List<String> nameList = new ArrayList<>();
        // Order follows the list and each name appears once: students A, B, A give [A, B]. Each
        // element must be a Map whose studentName is a String, or the casts throw.
        for (Object obj : list) {
            String name = (String) ((Map) obj).get("studentName");
            if (!nameList.contains(name)) {
                nameList.add(name);
            }
        }
        return nameList;
    }

    public void gotoHome(Map map) {
        // Values are cast to String; a key missing from the map leaves the matching global null.
        GlobalCode.studentID = (String) map.get("studentId");
        GlobalCode.studentName = (String) map.get("studentName");
        GlobalCode.studentSex = (String) map.get("sex");
        GlobalCode.companyName = (String) map.get("companyName");
        GlobalCode.schoolName = (String) map.get("schoolName");
        GlobalCode.schoolID = (String) map.get("schoolId");
        GlobalCode.schoolWorkTime = (String) map.get("schoolWorkTime");
        // Saving the account after the globals are set keeps the stored student and school in step
        // with the session just chosen.
        Account account = new Account(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token,
                GlobalCode.studentID, GlobalCode.schoolID, GlobalCode.schoolCount, GlobalCode.isShowPrivacyPolicy);
        Account.write(mActivity, account);
        // 开始接收推送
        GlobalCode.isReceivePush = true;

        startRoot(new Intent(mActivity, TabbarActivity.class));
    }

    public void gotoEnter1(List studentList, List<String> nameList) {
        Intent intent = new Intent(mActivity, Enter1Activity.class);
        // Copied into ArrayLists because putExtra needs a Serializable list; the elements must be
        // serializable too, as the HashMap rows built below are.
        intent.putExtra("studentArr", new ArrayList(studentList));
        intent.putExtra("mergeArr", new ArrayList<>(nameList));
        startRoot(intent);
    }

    public void gotoEnter2(List schoolList, boolean goBack) {
        Intent intent = new Intent(mActivity, Enter2Activity.class);
        intent.putExtra("schoolArr", new ArrayList(schoolList));
        intent.putExtra("goback", goBack);
        // 从学员选择进入时保留学员选择页，可返回
        if (goBack) {
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            startRoot(intent);
        }
    }

    public void gotoNoData() {
        startRoot(new Intent(mActivity, NoDataActivity.class));
    }

    /**
     * 结束会话：清除 token（包括保存的），回到登录页
     */
    public void gotoLogin() {
        GlobalCode.token = null;
        // The saved account is read back and rewritten with only its token cleared, so its other
        // saved fields stay for the next login.
        Account account = Account.read(mActivity);
        account.token = null;
        Account.write(mActivity, account);

        Intent intent = new Intent(mActivity, LoginActivity.class);
        // Clears the whole task, so every activity of the session goes, not only this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        // Slides in from the left, the backward direction, unlike the forward slide of startRoot.
        mActivity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        mActivity.finish();
    }

    public void gotoLoginWithError() {
        Toast.makeText(mActivity.getApplicationContext(), "请重新登录", Toast.LENGTH_SHORT).show();
        gotoLogin();
    }

    /**
     * 调用者已提示网络不稳定
     */
    public void gotoLoginWithNetworkError() {
        gotoLogin();
    }

    /**
     * 解绑后重新获取绑定的学员
     */
    public void httpSelectStudent() {
        // The token is appended as the query value right after Connection.kURL_BIND_STUDENT.
        mHttpRequestStudent.requestString(Connection.kURL_BIND_STUDENT + "token=" + GlobalCode.token);
        // A new dialog is made on each call, and only the latest one is held for dismissal.
        mProgressDialog = GlobalCode.newProgressDialog(mActivity);
        mProgressDialog.setMessage("获取数据");
        mProgressDialog.show();
    }

    @Override
    public void onHttpRequestSessionID(MyHttpRequest httpRequest, String sessionID) {

    }

    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String str) {
        mProgressDialog.dismiss();
        try {
            JSONObject ob = error(str);
            if (ob == null) {
                return;
            }
            List<Map<String, String>> studentList = new ArrayList<>();
            // Only element 0 of the data array is read; it holds the student rows.
            JSONArray a = ob.getJSONArray("data").getJSONArray(0);
            for (int i = 0; i < a.length(); i++) {
                JSONObject d = a.getJSONObject(i);
                Map<String, String> temp = new HashMap<>();
                Iterator<String> it = d.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Every value is read with getString, so numeric fields such as studentId
                    // arrive as text.
                    temp.put(key, d.getString(key));
                }
                studentList.add(temp);
            }

            // Each row is one student at one school, so the row count becomes the school count and
            // schoolArr is rebuilt from empty with one studentId/schoolId pair per row.
            GlobalCode.schoolCount = studentList.size();
            GlobalCode.schoolArr.clear();
            for (Map<String, String> map : studentList) {
                Map map_temp = new HashMap();
                map_temp.put("studentId", map.get("studentId"));
                map_temp.put("schoolId", map.get("schoolId"));
                GlobalCode.schoolArr.add(map_temp);
            }

            // Routing example: one row opens home; rows A at s1 and A at s2 give one name, so
            // school choice opens for A with no way back; rows for A and B open student choice; no
            // rows open the no-data screen.
            if (studentList.size() == 1) {
                gotoHome(studentList.get(0));
            } else if (studentList.size() > 1) {
                List<String> nameList = getStudentList(studentList);
                if (nameList.size() == 1) {
                    gotoEnter2(LoginBasicActivity.findSchoolList(nameList.get(0), studentList), false);
                } else {
                    gotoEnter1(studentList, nameList);
                }
            } else {
                gotoNoData();
            }
        } catch (JSONException e) {
            GlobalCode.print("" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        // A failed request only closes the dialog; no message is shown here.
        mProgressDialog.dismiss();
    }

    @Override
    public void onBitmapFinishLoading(MyHttpRequest httpRequest, Bitmap bitmap) {

    }

    @Override
    public void onBitmapFailWithError(MyHttpRequest httpRequest) {

    }

    /**
     * 以新页面为根页面打开，关闭当前页
     */
    private void startRoot(Intent intent) {
        // addFlags keeps any flags the caller already set on the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        mActivity.finish();
    }
}
