/*
 * Phone-number step of registration: the user picks an area code and enters a number, and the
 * screen makes two chained server calls before moving to the SMS code screen. click_next validates
 * the input and sends an existence check. onStringFinishLoading tells the two requests apart by
 * reference, parserPhone fires the SMS code request only when the check returns error 0, and
 * parserCode opens Register2Activity on a second error 0. The chosen area code lives in the static
 * GlobalCode.areaCode, which the later registration screens read, so it is shared state rather
 * than a field of this activity.
 */
package calvivo.com.student.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.MyAreaCodeDialog;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginActivity;
import calvivo.com.student.login.controller.PrivacyPolicyActivity;
import code.common.model.Connection;

public class Register1Activity extends MyAppCompatActivity implements MyAreaCodeDialog.MyAreaCodeDialogCallBack {

    private TextView textView_areacode;
    private EditText editText_phone;
    private MyAreaCodeDialog areaCodeDialog;
    private MyHttpRequest mHttpRequestPhone;
    private MyHttpRequest mHttpRequestCode;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);

        //设置返回箭头
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        //设置Bar标题
        mNavigationBarTitle.setText("手机注册");
        //设置Bar背景；
        super.setNavigationBarDrawable(R.mipmap.top_1);

        textView_areacode = (TextView)findViewById(R.id.textView_areacode);
        editText_phone = (EditText)findViewById(R.id.editText_phone);
        areaCodeDialog = new MyAreaCodeDialog();
        areaCodeDialog.setCallBack(this);

        // Falls back to "86" when no area code has been chosen yet; the loop then shows the label
        // whose code matches, and if none matches the text view keeps its layout text.
        if (GlobalCode.areaCode == null || GlobalCode.areaCode.equals("")) {
            GlobalCode.areaCode = "86";
        }
        for (int i = 0; i < areaCodeDialog.areaCode.length; i++) {
            if (GlobalCode.areaCode.equals(areaCodeDialog.areaCode[i])) {
                textView_areacode.setText(areaCodeDialog.areaCodeLabel[i]);
                break;
            }
        }

        //控制Edittext的输入法不主动弹出；
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mHttpRequestPhone = new MyHttpRequest(this);
        mHttpRequestCode = new MyHttpRequest(this);
        // One progress dialog is reused for both requests: each click or parse step resets its
        // message and shows it, and both string callbacks close it.
        mProgressDialog = GlobalCode.newProgressDialog(this);
        GlobalCode.print("Register1Activity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ Register1Activity onDestroy");
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        hideKeyboard();
        //返回上一页
        Intent intent = new Intent(this, LoginActivity.class);
        // REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a new one;
        // this screen finishes 300 ms later on a background thread, after the transition has
        // started.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        //延迟300毫秒后关闭当前页
        new Thread(() ->{
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    public void click_areacode(View view) {
        hideKeyboard();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment areaCodeDialogFragment = fragmentManager.findFragmentByTag("areaCodeDialog");

        // The tag lookup keeps repeated taps from showing a second copy of the dialog while one is
        // already attached.
        if (areaCodeDialogFragment == null) {
            fragmentManager = getSupportFragmentManager();
            //设置区号;
            areaCodeDialog.setCurrentAreaCode(GlobalCode.areaCode);
            areaCodeDialog.show(fragmentManager, "areaCodeDialog");
        }
    }


    public void click_next(View v) {
        hideKeyboard();
        //判断区号是否选择;
        if (GlobalCode.areaCode == null || GlobalCode.areaCode.length() <= 0) {
            GlobalCode.alert(this, "提示", "请选择手机区号!");
            return;
        }

        String phone = editText_phone.getText().toString();
        if (phone.length() <= 0) {
            GlobalCode.alert(this, "提示", "请输入手机号码!");
            return;
        }

        // Minimum length depends on the area code: "853" needs at least 8 digits and every other
        // code at least 11, so a 10-digit number under "86" is rejected here.
        if (GlobalCode.areaCode.equals("853")) {
            if (phone.length() < 8) {
                GlobalCode.alert(this, "提示", "手机号码不少于8位！");
                return;
            }
        }
        else
        if (phone.length() < 11) {
            GlobalCode.alert(this, "提示", "手机号码不少于11位！");
            return;
        }

        // isNumeric would accept an empty string, but the length checks above have already ruled
        // that case out.
        if (!isNumeric(phone)){
            GlobalCode.alert(this, "提示", "手机号码格式不对!");
            return;
        }

        // The request is issued before the dialog is shown; onStringFinishLoading or
        // onStringFailWithError hides it again.
        httpRequestPhone(GlobalCode.areaCode, phone);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }



    public void click_agreement(View v){
        Intent intent = new Intent(this,AgreementActivity.class);
        int goBackActivity = 1;
        intent.putExtra("goBackActivity",goBackActivity);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        return;
    }

    public void click_privacyPolicy(View v) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        int goBackActivity = 1;
        intent.putExtra("goBackActivity",goBackActivity);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        return;
    }

     // 正则判断输入的字符串是否为纯数字
     private boolean isNumeric (String str){
         // Matches strings made only of ASCII digits: "13800138000" passes and "1380013800a"
         // fails.
         Pattern pattern = Pattern.compile("[0-9]*");
         return pattern.matcher(str).matches();
  }



    // This method is called when the
    // user selects an area code
    // from the list
    public void onMyAreaCodeDialogDone(MyAreaCodeDialog dialog, String areaCode, String areaCodeLabel) {
        // Writes the pick into the shared static area code, so click_next and the later screens
        // use it, and updates the visible label.
        GlobalCode.areaCode = areaCode;
        textView_areacode.setText(areaCodeLabel);
    }

    // This method is called when
    // the user decides to
    // cancel the operation
    public void onMyAreaCodeDialogCancel(MyAreaCodeDialog dialog) {

    }

    private void httpRequestPhone(String areaCode, String phone) {
        // The URL constant is concatenated directly with the phone number, so it must end where a
        // query value is expected; isRegister=true is sent with every check from this screen.
        mHttpRequestPhone.requestString(Connection.kURL_ISEXIST + phone + "&areaCode=" + areaCode + "&isRegister=true");

    }
    private void httpRequestCode(String areaCode, String phone){
        mHttpRequestCode.requestString(Connection.kURL_CAPTCHA + phone + "&areaCode=" + areaCode);
    }

    /**
     * Both requests report here; the reference comparison picks the parser, and a null response
     * only closes the progress dialog.
     */
    public void onStringFinishLoading(MyHttpRequest http, String response) {
        mProgressDialog.cancel();
        mProgressDialog.hide();

        if (http == mHttpRequestPhone) {
            if (response != null) {
                parserPhone(response);
            }
        }
        else
        if (http == mHttpRequestCode) {
            if(response != null) {
                parserCode(response);
            }
        }
    }

    public void onStringFailWithError(MyHttpRequest http) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parserPhone(String response) {
        GlobalCode.print(response);
        try {
            JSONObject responseObject = new JSONObject(response);
            int error = responseObject.getInt("error");
            // error 0 moves on to request the SMS code, re-reading the phone from the field; any
            // other value shows the server's msg text and stops. A reply without an integer error
            // field lands in the catch and is only logged.
            if (error == 0) {
                String phone = editText_phone.getText().toString();
                httpRequestCode(GlobalCode.areaCode,phone);
                mProgressDialog.setMessage("加载中...");
                mProgressDialog.show();
            }
            else {
                String msg = responseObject.getString("msg");
                GlobalCode.alert(this, "提示", msg);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserCode(String response) {
        GlobalCode.print(response);
        try {
            JSONObject responseObject = new JSONObject(response);
            int error = responseObject.getInt("error");
            if (error == 0) {
                String phone = editText_phone.getText().toString();
                Intent intent = new Intent(this, Register2Activity.class);
                // 60 is the number of seconds Register2Activity locks the resend link for when it
                // opens.
                intent.putExtra("time", 60L);
                intent.putExtra("phone", phone);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            else {
                String msg = responseObject.getString("msg");
                GlobalCode.alert(this, "提示", msg);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
