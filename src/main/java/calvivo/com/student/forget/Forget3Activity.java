/*
 * Final step of the password reset: takes the phone number and verification code handed over by
 * the previous screen, checks the new password typed twice, and posts it with the area code to the
 * change-password URL. MyHttpRequest reports back through onStringFinishLoading or
 * onStringFailWithError, which hide the progress dialog shown in click_save. A successful reply,
 * or one reporting a timeout, leads through a blocking dialog to LoginActivity. Any other server
 * error is shown as an alert and the form stays open for another try.
 */
package calvivo.com.student.forget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginActivity;
import code.common.model.Connection;

public class Forget3Activity extends MyAppCompatActivity {

    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;

    private EditText editText_password1 , editText_password2;

    /**
     * Filled from the "phone" and "code" extras in onCreate; getStringExtra gives null when an
     * extra is absent, and both values are sent unchanged in the reset request.
     */
    private String mPhone;
    private String mCode;


    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget3);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("重置密码");
        super.setNavigationBarDrawable(R.mipmap.top_1);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        editText_password1 = (EditText) findViewById(R.id.editText_password1);
        editText_password2 = (EditText) findViewById(R.id.editText_password2);

        mHttpRequest = new MyHttpRequest(this);
        // Set once before any request; as the note in httpRequest says, the query string then
        // travels as the POST body.
        mHttpRequest.mRequestMethod = "POST";

        mProgressDialog = GlobalCode.newProgressDialog(this);

        Intent intent = getIntent();
        mPhone = intent.getStringExtra("phone");
        mCode = intent.getStringExtra("code");

        GlobalCode.print("Forget3Activity onCreate");

    }
    @Override protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ Forget3Activity onDestroy");

        mProgressDialog.dismiss();

    }


    /**
     * Brings the existing Forget2Activity to the front instead of creating a new one, then
     * finishes this screen from a background thread after a 300 ms pause, so the previous screen
     * is already showing when this one closes.
     */
    @Override public void goBack() {

        this.hideKeyboard();

        Intent intent = new Intent(this,Forget2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        Thread thread = new Thread(() -> {
            try{ Thread.sleep(300);} catch(InterruptedException e){e.printStackTrace();}
            finish();
        });
        thread.start();

    }
    
    /**
     * Checks run in order and stop at the first failure with an alert: empty first field, first
     * shorter than 8, empty second, second shorter than 8, mismatch, then the character rule.
     */
    public void click_save(View v) {

        this.hideKeyboard();

        String password1 = editText_password1.getText().toString();
        String password2 = editText_password2.getText().toString();
        if(password1.length() <= 0){
            GlobalCode.alert(Forget3Activity.this,"提示","请输入密码！"); return;
        }
        if(password1.length() < 8){
            GlobalCode.alert(Forget3Activity.this,"提示","密码长度不小于8位！"); return;
        }
        if(password2.length() <= 0){
            GlobalCode.alert(Forget3Activity.this,"提示","请再次输入密码！"); return;
        }
        if(password2.length() < 8){
            GlobalCode.alert(Forget3Activity.this,"提示", "密码长度不小于8位！"); return;
        }

        if(!password1.equals(password2)){
            GlobalCode.alert(Forget3Activity.this,"提示", "两次输入密码不一致！");
            return;
        }
        // Only the first password is tested here, which is enough because the two have just been
        // found equal.
        if(!isNumericMergeLetter(password1)){
            GlobalCode.alert(Forget3Activity.this,"提示","密码仅支持数字与字母组成!");
            return;
        }

        // The progress dialog shown next stays up until one of the two callbacks below hides it.
        this.httpRequest(GlobalCode.areaCode,mPhone,password1,mCode);

        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();


    }
    /**
     * Accepts 8 to 20 ASCII letters and digits that are neither all digits nor all letters:
     * "abc12345" matches, "12345678" and "abcdefgh" each fail one lookahead, and a 21-character
     * mix fails the length range.
     */
    public boolean isNumericMergeLetter(String str) {

        Pattern pattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();

    }


    private void httpRequest(String areaCode , String userName , String password , String code){

        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("areaCode",areaCode));
        parameters.add(new MyHttpParameters("phone",userName));
        parameters.add(new MyHttpParameters("password",password));
        parameters.add(new MyHttpParameters("code",code));

        // The request is a POST, so MyHttpTaskBasic sends this query as the request body.
        String url = Connection.kURL_CHANGEPASSWORD + MyHttpParameters.parameterstoString(parameters);
        mHttpRequest.requestString(url);

    }
    @Override public void onStringFinishLoading(MyHttpRequest request, String string) {

        mProgressDialog.cancel();
        mProgressDialog.hide();

        // A null body is ignored once the dialog is hidden, leaving the user on the form.
        if(string != null){
            this.parser(string);
        }

    }

    @Override public void onStringFailWithError(MyHttpRequest request) {

        mProgressDialog.cancel();
        mProgressDialog.hide();

    }
    /**
     * Reads the integer "error" field: 0 means the password was changed and 1 means the reset
     * timed out, and both end in the login dialog; any other value shows the server's "msg" text.
     * A missing "error" or "msg" field throws JSONException, which is only logged, so the user
     * then sees no message.
     */
    private void parser(String s){
        GlobalCode.print(s);
        try {

            JSONObject jsonObject = new JSONObject(s);
            int error = jsonObject.getInt("error");
            if(error==0){
                // 修改密码成功

                // 退出，去登陆
                this.alertExitToLogin("修改成功!");

            }else if(1 == error){
                // 超时修改
                String desc = "超时修改，请重新尝试。";
                this.alertExitToLogin(desc);

            }else{
                String msg = jsonObject.getString("msg");
                GlobalCode.alert(this,"提示",msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, and the key listener consumes Back and Search, so only the
     * OK button closes it and that always leads to login.
     */
    private void alertExitToLogin(String s){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(s);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                exitToLogin();
            }
        });
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                //屏蔽返回键与搜索键
                if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH ) {
                    return true;
                }
                return false;
            }
        });

        builder.show();

    }
    /**
     * CLEAR_TOP with SINGLE_TOP finishes every activity above an existing LoginActivity in the
     * task, this one included, and delivers the intent to that instance instead of starting a new
     * one.
     */
    private void exitToLogin(){

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }



}
