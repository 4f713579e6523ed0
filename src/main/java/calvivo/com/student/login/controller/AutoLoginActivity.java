/*
 * Startup screen that logs in again with the area code, user name and token held in GlobalCode. A
 * failed network check or a failed request offers a Retry dialog. The remaining methods override
 * hooks of LoginBasicActivity. A good login triggers an update check, and the update dialogs
 * either start an in-app download or open the link in a browser, after which mIsGoToLogin makes
 * onResume send the user to the login screen. processEnter picks where to go from the returned
 * student and school entries: home, a chooser, or a no-data screen.
 */
package calvivo.com.student.login.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import code.common.controller.MyJsonParser;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import code.common.model.Connection;

public class AutoLoginActivity extends LoginBasicActivity{

    /**
     * Set only after an update download or browser link has been started; while it is true, every
     * onResume redirects to login.
     */
    boolean mIsGoToLogin = false;

    // MARK: - ++++++++++++++++++++++++++++ 主流程 ++++++++++++++++++++++++++++
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_login);

        getSupportActionBar().hide();

        //判断网络是否可用
        if(!isNetworkAvailable(this)){

            // With no network the initial request is skipped by the return below; Retry then sends
            // it at once without checking the network again, and a further failure reaches
            // onStringFailWithError.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("请打开网络连接")
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            //重新请求登录
                            httpRequestLogin(GlobalCode.areaCode,GlobalCode.username,GlobalCode.token);

                        }
                    });
            b.show();

            return;

        }


        // Credentials are taken from GlobalCode rather than from the intent, so the values saved
        // there by an earlier login are reused.
        this.httpRequestLogin(GlobalCode.areaCode,GlobalCode.username,GlobalCode.token);

    }
    @Override protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ AutoLoginActivity onDestroy");

    }
    @Override protected void onResume(){

        super.onResume();
        if(mIsGoToLogin){
            // This runs when the user comes back from the download or browser, so the app does not
            // carry on with the outdated version's session.
            mJsonParser.gotoLoginWithError();
        }

    }


    // MARK: - ++++++++++++++++++++++++++++ 第一次请求登录+++++++++++++++++++++++++++++

    private void httpRequestLogin(String areaCode,String userName,String token){

        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("areaCode",areaCode));
        parameters.add(new MyHttpParameters("userName",userName));
        parameters.add(new MyHttpParameters("token",token));
        // The fixed appType value is sent on every auto-login alongside the saved credentials.
        parameters.add(new MyHttpParameters("appType","student_android"));

        String url = Connection.kURL_AUTO_LOGIN + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestLogin.requestString(url);

    }
    @Override public void onStringFailWithError(MyHttpRequest request) {

        // The base handling runs first; the Retry dialog then resends the same saved credentials
        // and can be dismissed without retrying.
        super.onStringFailWithError(request);

        new AlertDialog.Builder(this)
                .setTitle("网络不稳定，请稍后重试！")
                .setPositiveButton("重试",new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        httpRequestLogin(GlobalCode.areaCode,GlobalCode.username,GlobalCode.token);
                    }
                })
                .show();

    }
    /**
     * Optional update: Cancel carries on with processStudentList as if no update existed, while
     * Download leaves the flow and relies on onResume to go to login.
     */
    @Override protected void alertUpadte(String undateType, String message, final String url) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("软件有新版本下载");
        b.setMessage(message);
        b.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                processStudentList();
            }
        });
        b.setPositiveButton("立即下载",new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                try{
                    // A non-empty type other than "0", such as "1", downloads the APK in the app;
                    // null, "" or "0" open the URL with ACTION_VIEW instead.
                    if(undateType!=null && !undateType.equals("") && !undateType.equals("0")){
                        mMyUpdateManager.downloadAPK(url);
                    }else{
                        // 浏览器下载
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                    // Placed after the download or browser start, so if either throws, the error
                    // is only logged and the flag stays false.
                    mIsGoToLogin = true;

                }catch (Exception e){
                    GlobalCode.print(e.toString());
                }
            }
        });
        b.setCancelable(false);
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                //屏蔽返回键与搜索键
                if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH ) {
                    return true;
                }
                return false;
            }
        });
        b.show();

    }
    /**
     * Forced update: the same dialog without a Cancel button, so with Back and Search blocked the
     * user can only download.
     */
    @Override protected void alertForceUpdate(String undateType, String message, final String url) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("软件有新版本下载");
        b.setMessage(message);
        b.setPositiveButton("立即下载",new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                try{

                    if(undateType!=null && !undateType.equals("") && !undateType.equals("0")){
                        mMyUpdateManager.downloadAPK(url);
                    }else{

                        // 浏览器下载
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }

                    mIsGoToLogin = true;

                }catch (Exception e){
                    GlobalCode.print(e.toString());
                }
            }
        });
        b.setCancelable(false);
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                //屏蔽返回键与搜索键
                if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH ) {
                    return true;
                }
                return false;
            }
        });
        b.show();
    }
    @Override protected void processLogin(int error , Map map , String desc){

        // Only error 0 continues, to the update check with the saved user name and token; any
        // other code goes back to login.
        if(error == 0){
            httpRequestUpdate(GlobalCode.username,GlobalCode.token);

        }else{
            mJsonParser.gotoLoginWithError();
        }

    }
    /**
     * One entry goes straight home. With several, a remembered student and school pair that
     * matches an entry goes home with the first match; otherwise the distinct students decide: one
     * student shows that student's schools, several show the student chooser, none shows the
     * no-data screen. An empty list also shows no data.
     */
    @Override protected void processEnter(List list) {

        if(list.size() == 1){

            Map map = (Map) list.get(0);
            mJsonParser.gotoHome(map);
        }else if(list.size() > 1){

            boolean isSet = true;
            // Both saved IDs must be non-null because findList calls equals on them.
            if(GlobalCode.studentID != null && GlobalCode.schoolID != null ){

                List l = findList(list,GlobalCode.studentID,GlobalCode.schoolID);
                if(l.size()>=1){
                    Map map = (Map) l.get(0);
                    mJsonParser.gotoHome(map);
                    isSet = false;
                }
            }
            if(isSet){

                List students = MyJsonParser.getStudentList(list);
                if(students.size()==1){
                    String studentId = (String)students.get(0);
                    List schoolList = findSchoolList(studentId,list);
                    mJsonParser.gotoEnter2(schoolList,false);
                }else if(students.size() > 1){
                    mJsonParser.gotoEnter1(list,students);
                }else{
                    mJsonParser.gotoNoData();
                }

            }

        }else if(list.size() == 0){
            mJsonParser.gotoNoData();
        }

    }
    /**
     * Keeps, in list order, every entry whose "studentId" and "schoolId" both equal the arguments;
     * entries missing either key never match, and an empty result tells processEnter to fall back
     * to the chooser.
     */
    private List  findList(List list,String studentId,String schoolId){

        List newList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Map oldMap = (Map)list.get(i);
            String sID = (String)oldMap.get("studentId");
            String cID = (String)oldMap.get("schoolId");

            if(studentId.equals(sID) && schoolId.equals(cID)){
                newList.add(oldMap);
            }

        }
        return newList;

    }

}
