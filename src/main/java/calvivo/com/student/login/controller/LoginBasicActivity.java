/*
 * Drives the student login sequence: it sends the login request, then an update check, then a
 * bound-student request, and each reply starts the next step. One `MyHttpRequest` object is kept
 * per endpoint, and `onStringFinishLoading` dispatches a reply by comparing object identity. Login
 * success leads to the update check. No newer version, a non-zero update error, or the user
 * declining an optional update leads to the student list. The parsed list is saved to `GlobalCode`
 * and `Account` and handed to `processEnter`. Error handling and navigation go through protected
 * `process*` and `error*` methods.
 */
package calvivo.com.student.login.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.MyJsonParser;
import code.common.controller.MyUpdateManager;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.Account;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import code.common.model.Connection;

public class LoginBasicActivity extends MyAppCompatActivity {
    protected ProgressDialog mProgressDialog;
    /**
     * Each endpoint needs its own request object, because the shared callbacks tell replies apart
     * only by which instance fired them.
     */
    protected MyHttpRequest mHttpRequestLogin;
    protected MyHttpRequest mHttpRequestUpdate;
    protected MyHttpRequest mHttpRequestStudent;

    protected MyUpdateManager mMyUpdateManager;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        GlobalCode.print("LoginBasicActivity onCreate");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mHttpRequestLogin = new MyHttpRequest(this);
        mHttpRequestUpdate = new MyHttpRequest(this);
        mHttpRequestStudent = new MyHttpRequest(this);

        // Only the login request is switched to POST; the update and student requests keep
        // whatever method `MyHttpRequest` uses by default.
        mHttpRequestLogin.mRequestMethod = "POST";
        mProgressDialog = GlobalCode.newProgressDialog(this);

        mMyUpdateManager = new MyUpdateManager(this);
    }
    /**
     * Cancels all three requests and frees the update manager, so no pending reply is delivered to
     * this activity after it is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        mProgressDialog.dismiss();

        mHttpRequestLogin.requestCancel();
        mHttpRequestUpdate.requestCancel();
        mHttpRequestStudent.requestCancel();

        mMyUpdateManager.free();

        GlobalCode.print("~ LoginBasicActivity onDestroy");
    }

    /**
     * With a null `sessionID` the login is sent without a captcha. Otherwise `captchCode` is
     * appended last, and the session id is passed along so the server can match the captcha to its
     * session.
     */
    protected void httpRequestLogin(String areaCode, String userName, String passWord, String captchCode, String sessionID) {
        List<MyHttpParameters> params_arr = new ArrayList();
        params_arr.add(new MyHttpParameters("areaCode",areaCode));
        params_arr.add(new MyHttpParameters("userName",userName));
        params_arr.add(new MyHttpParameters("passWord",passWord));
        params_arr.add(new MyHttpParameters("appType","student_android"));

        if (sessionID == null){
            mHttpRequestLogin.requestString(Connection.kURL_LOGIN+ MyHttpParameters.parameterstoString(params_arr));
        }else{
            params_arr.add(new MyHttpParameters("captchCode",captchCode));
            mHttpRequestLogin.requestString(Connection.kURL_LOGIN+ MyHttpParameters.parameterstoString(params_arr), sessionID);
        }
    }
    /**
     * `versionNum` carries the installed version code. `parserUpdate` compares that same local
     * code against the server's reply.
     */
    protected void httpRequestUpdate(String username,String token) {
        int versionCode = getVersionCode();
        List<MyHttpParameters> params_arr = new ArrayList();
        params_arr.add(new MyHttpParameters("token", token));
        params_arr.add(new MyHttpParameters("appType", "0"));
        params_arr.add(new MyHttpParameters("versionNum", versionCode + ""));

        mHttpRequestUpdate.requestString(Connection.kURL_UPDATE_LOG + MyHttpParameters.parameterstoString(params_arr));
    }
    /**
     * `username` is accepted but not used; only the token goes into the query.
     */
    protected void httpRequestStudentList(String username, String token) {
        mHttpRequestStudent.requestString(Connection.kURL_BIND_STUDENT + "token=" + token);
    }


    /**
     * Only the login request's session id is kept, and it becomes the token that the update and
     * student requests send.
     */
    @Override
    public void onHttpRequestSessionID(MyHttpRequest httpRequest, String sessionID) {
        GlobalCode.print(sessionID);

        if(httpRequest == mHttpRequestLogin){
            GlobalCode.token = sessionID;
        }
    }
    /**
     * The progress dialog is closed before parsing, so each `process*` step that sends the next
     * request must show it again itself.
     */
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String str) {
        mProgressDialog.cancel();
        mProgressDialog.hide();

        if (httpRequest == mHttpRequestLogin){
            parserLogin(str);

        }else if(httpRequest == mHttpRequestUpdate){
            parserUpdate(str);
        }else if(httpRequest == mHttpRequestStudent){
            parserStudentList(str);
        }
    }
    /**
     * A failed request only hides the dialog, so the sequence stops wherever it was.
     */
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    /**
     * Only the first object in `data` is flattened into a string map. An empty array gives an
     * empty map, and `error` and `msg` are still read and passed on.
     */
    private void parserLogin(String str) {
        try {
            JSONObject data = new JSONObject(str);
            JSONArray data_arr = data.getJSONArray("data");

            Map<String, String> user= new HashMap<>();
            if(data_arr.length() > 0){
                JSONObject ob = data_arr.getJSONObject(0);

                Iterator<String> it = ob.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = ob.getString(key);
                    user.put(key, value);
                }
            }

            int error = data.getInt("error");
            String msg = data.getString("msg");
            processLogin(error, user, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * If this reply cannot be parsed, neither the update prompt nor the student list is reached.
     */
    private void parserUpdate(String str) {
        try {
            JSONObject data = new JSONObject(str);
            int error = data.getInt("error");
            if(error == 0){
                boolean b = false;
                JSONArray data_arr = data.getJSONArray("data");
                if(data_arr.length() > 0) {
                    Map<String, String> dic = new HashMap<>();
                    JSONObject ob = data_arr.getJSONObject(0);

                    Iterator<String> it = ob.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = ob.getString(key);
                        dic.put(key, value);
                    }

                    String versionNum = dic.get("versionNum");     //返回的最新版本号
                    int versionCode = getVersionCode();   //本手机的版本号
                    // Example: installed code 5 with `versionNum` "6" leads to an update prompt.
                    // "5", or a missing `versionNum`, leads straight to the student list.
                    if (versionNum != null && versionCode < Integer.parseInt(versionNum)) {
                        b = true;
                        processUpdate(dic);
                    }
                }

                // `b` stays false unless an update prompt was shown. That prompt's own buttons
                // then decide whether the student list is requested.
                if(!b){ processStudentList(); }
            }else{
                processStudentList();
            }
        } catch (JSONException e) {
            GlobalCode.print( "" + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * The student list is only entered when `error` is 0. Any other value leaves the screen as it
     * is, with the dialog already hidden.
     */
    private void parserStudentList(String str) {
        try{
            JSONObject ob = new JSONObject(str);
            int error = ob.getInt("error");
            if(error == 0){
                List<Map<String,String>> studentList = new ArrayList();

                JSONArray a = ob.getJSONArray("data");
                // `data` is an array wrapping another array, and only the first inner array is
                // read.
                a = a.getJSONArray(0);

                for(int i = 0; i < a.length() ; i++){
                    JSONObject d = a.getJSONObject(i);

                    Map<String,String> temp = new HashMap<>();
                    Iterator<String> it = d.keys();
                    while(it.hasNext()) {
                        String key = it.next();
                        String value = d.getString(key);
                        temp.put(key, value);
                    }
                    studentList.add(temp);
                }

                GlobalCode.isShowSchoolNew = false;
                // The "new school" flag is raised only when the count grows from an earlier
                // non-zero value. For example, going from 2 to 3 sets it, but going from 0 to 3 on
                // a first login does not.
                if(studentList.size() > GlobalCode.schoolCount && GlobalCode.schoolCount >= 1){ GlobalCode.isShowSchoolNew = true; }
                GlobalCode.schoolCount = studentList.size();

                // The stored account is rewritten with the new count before navigation, so the
                // next login compares against it.
                Account write = new Account(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token, null, null,GlobalCode.schoolCount,GlobalCode.isShowPrivacyPolicy);
                Account.write(LoginBasicActivity.this, write);

                // `schoolArr` is rebuilt from scratch, and only `studentId` and `schoolId` are
                // kept from each entry.
                GlobalCode.schoolArr.clear();
                for (Map<String,String> map : studentList) {
                    String stuID_temp = map.get("studentId");
                    String schoolID_temp = map.get("schoolId");

                    Map map_temp = new HashMap();
                    map_temp.put("studentId", stuID_temp);
                    map_temp.put("schoolId", schoolID_temp);
                    GlobalCode.schoolArr.add(map_temp);
                }

                processEnter(studentList);
            }
        }catch (JSONException e){
            GlobalCode.print( "" + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * The version code is read from this app's own package info.
     */
    private int getVersionCode() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionCode;
    }
    /**
     * Returns true only when the server version is newer and `forceUpdate` is 1. For example, with
     * server "7", local 6 and `forceUpdate` "1", the result is true; with `forceUpdate` "0" it is
     * false.
     */
    public boolean checkVersion(Map<String, String> dic) {
        boolean isHasNewVersion = false;
        int versionCode = getVersionCode();
        String json_VersionNum = dic.get("versionNum");

        if (Integer.parseInt(json_VersionNum) > versionCode) {
            isHasNewVersion = true;
        }

        String json_forceUpdate = dic.get("forceUpdate");
        return isHasNewVersion && Integer.parseInt(json_forceUpdate) == 1;
    }
    /**
     * This is the optional update prompt. Cancel continues to the student list. Download opens the
     * URL in a viewer when `undateType` is null, empty or "0`", and otherwise downloads it through
     * the update manager.
     */
    protected void alertUpadte(final String undateType,String content, final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u8F6F\u4EF6" +"\u6709\u65B0\u7248\u672C\u4E0B\u8F7D");
        builder.setMessage(content);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                processStudentList();
            }
        });
        builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try{
                    if (undateType == null || undateType.equals("") || undateType.equals("0")){
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }else{
                        mMyUpdateManager.downloadAPK(url);
                    }
                }catch (Exception e){
                    GlobalCode.print(e.toString());
                }
            }
        });
        // The dialog is not cancelable, and the key listener swallows Back and Search, so it can
        // only be closed with one of its buttons.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        builder.show();
    }
    /**
     * Same as `alertUpadte` but with no cancel button, so the login sequence does not continue
     * past this dialog.
     */
    protected void alertForceUpdate(final String undateType,String content, final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u8F6F\u4EF6" +"\u6709\u65B0\u7248\u672C\u4E0B\u8F7D");
        builder.setMessage(content);
        builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (undateType == null || undateType.equals("") || undateType.equals("0")) {
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } else {
                        mMyUpdateManager.downloadAPK(url);
                    }
                } catch (Exception e) {
                    GlobalCode.print(e.toString());
                }
            }
        });
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        builder.show();
    }


    /**
     * Error 0 starts the update check. 10004 and 10003 go to their own overridable handlers. Any
     * other code shows the server's `msg`.
     */
    protected void processLogin(int error, Map<String,String> dic, String msg) {
        if(error == 0){
            httpRequestUpdate(GlobalCode.username,GlobalCode.token);   //检查更新
            mProgressDialog.setMessage("获取数据");
            mProgressDialog.show();
        }else if(error == 10004){
            error10004(msg);
        }else if(error == 10003){
            error10003(msg);
        }else{
            GlobalCode.alert(this, "提示", msg);
        }
    }
    /**
     * Chooses the forced or optional dialog through `checkVersion`, using the same `downloadType`
     * for both.
     */
    protected void processUpdate(Map<String,String> dic){
        String content = dic.get("content");
        String url = dic.get("downloadUrl");
        String undateType = null;
        if (dic.get("downloadType") != null){
            undateType = dic.get("downloadType");
        }

        if (!checkVersion(dic)) {
            alertUpadte(undateType,content, url);
        } else {
            alertForceUpdate(undateType,content, url);
        }
    }
    /**
     * Saves the account, with the token obtained at login, before requesting the bound students.
     */
    protected void processStudentList(){
        Account write = new Account(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token, null, null,GlobalCode.schoolCount,GlobalCode.isShowPrivacyPolicy);
        Account.write(LoginBasicActivity.this, write);
        httpRequestStudentList(GlobalCode.username,GlobalCode.token);
        mProgressDialog.setMessage("获取数据");
        mProgressDialog.show();
    }
    protected void error10003(String msg) { GlobalCode.alert(this, "提示", msg); }
    protected void error10004(String msg) {
        GlobalCode.alert(this, "提示", msg);
    }
    /**
     * One entry goes straight home. When there are several entries, the names list returned by
     * `MyJsonParser.getStudentList` decides the next screen: one name shows that student's entries
     * through `gotoEnter2`, more than one shows the full chooser, and none, like an empty list,
     * goes to the no-data screen.
     */
    protected void processEnter(List<Map<String,String>> studentList) {
        if (studentList.size() == 1) {
            Map<String, String> map = studentList.get(0);
            mJsonParser.gotoHome(map);

        } else if (studentList.size() > 1) {
            List<String> nameList = MyJsonParser.getStudentList(studentList);

            if (nameList.size() == 1) {
                List<Map<String, String>> schoolList = findSchoolList(nameList.get(0), studentList);
                mJsonParser.gotoEnter2(schoolList, false);

            } else if (nameList.size() > 1) {
                mJsonParser.gotoEnter1(studentList, nameList);

            } else {
                mJsonParser.gotoNoData();
            }

        } else {
            mJsonParser.gotoNoData();

        }
    }
    /**
     * Keeps entries whose `studentName` equals `name` exactly, in their original order. Entries
     * without that key never match, and `name` itself must not be null.
     */
    public static List<Map<String,String>> findSchoolList(String name,List<Map<String,String>> studentList){
        List<Map<String,String>> list = new ArrayList<>();
        for(int i = 0 ; i < studentList.size() ; i++){
            Map<String,String> map = studentList.get(i);
            if(name.equals(map.get("studentName"))){
                list.add(map);
            }
        }
        return list;
    }

}
