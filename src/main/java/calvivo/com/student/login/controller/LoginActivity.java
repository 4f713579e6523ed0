/*
 * Runs a phone-and-password login screen: it sets up the views, keeps the shown area-code label in
 * step with the shared GlobalCode.areaCode, and validates input in click_login before calling the
 * inherited httpRequestLogin. The error hooks error10003 and error10004 post a message to
 * mHandler, and handleMessage then reveals the verification-code row and loads its image, so every
 * later click_login also checks that code. Starting the screen with both phone and password extras
 * logs in at once. Picking an area code goes through MyAreaCodeDialog, whose done callback writes
 * GlobalCode.areaCode; onResume and onActivityResult re-read it to refresh the label.
 */
package calvivo.com.student.login.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.MyAreaCodeDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calvivo.com.student.R;
import calvivo.com.student.forget.Forget1Activity;
import calvivo.com.student.login.view.MyImageVerify;
import calvivo.com.student.register.Register1Activity;

/**
 * Handler.Callback routes mHandler's messages to handleMessage, View.OnClickListener serves taps
 * on img_code, and the dialog callback receives the picked area code.
 */
public class LoginActivity extends LoginBasicActivity implements Handler.Callback, View.OnClickListener, MyAreaCodeDialog.MyAreaCodeDialogCallBack
{
    private EditText editText_user,editText_password,editText_code;
    /**
     * relativeLayout_code holds the verification-code input; its visibility decides whether
     * click_login checks editText_code.
     */
    private RelativeLayout relativeLayout_user,relativeLayout_code;
    private TextView textView_version,textView_areacode ;
    private MyAreaCodeDialog areaCodeDialog;
    private MyImageVerify img_code;
    private Handler mHandler;
    private PrivacyPolicyDialog mPrivacyPolicyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();

        relativeLayout_user=(RelativeLayout)findViewById(R.id.relativeLayout1);
        relativeLayout_code=(RelativeLayout)findViewById(R.id.relativeLayout3);
        // Hidden at start, so the first login asks for no code; only handleMessage makes it
        // visible.
        relativeLayout_code.setVisibility(View.INVISIBLE);

        textView_areacode=(TextView)findViewById(R.id.textView_areacode);
        editText_user=(EditText)findViewById(R.id.editText_user);
        editText_password=(EditText)findViewById(R.id.editText_password);
        editText_code=(EditText)findViewById(R.id.editText_code);
        textView_version=(TextView)findViewById(R.id.textView_version);
        img_code=(MyImageVerify)findViewById(R.id.img_code);
        img_code.setOnClickListener(this);

        textView_version.setText("v"+getVersion());

        areaCodeDialog=new MyAreaCodeDialog();
        areaCodeDialog.setCallBack(this);
        // A missing or empty area code falls back to "86" so the label lookup below and the check
        // in click_login have a value.
        if (GlobalCode.areaCode==null||GlobalCode.areaCode.equals(""))
        {
            GlobalCode.areaCode ="86";
        }
        // Linear search of the dialog's parallel arrays; if no entry matches, the label keeps its
        // layout text.
        for (int i=0;i<areaCodeDialog.areaCode.length;i++)
        {
            if (GlobalCode.areaCode.equals(areaCodeDialog.areaCode[i]))
            {
                textView_areacode.setText(areaCodeDialog.areaCodeLabel[i]);
                break;
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The handler is tied to the thread running onCreate, so messages posted by the error
        // hooks are handled there.
        mHandler=new Handler(this);

        if (GlobalCode.username!=null)
        {
            editText_user.setText(GlobalCode.username);
        }

        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        String password = intent.getStringExtra("password");
        // Both extras must be present; click_login(null) then runs the full validation and request
        // as if the button were pressed.
        if (phone!=null&&password!=null)
        {
            editText_user.setText(phone);
            editText_password.setText(password);
            click_login(null);
        }

        //隐私政策提示框
        mPrivacyPolicyDialog=new PrivacyPolicyDialog();
        // The tag lookup keeps a dialog already restored by the fragment manager from being shown
        // a second time.
        if (GlobalCode.isShowPrivacyPolicy==1&&getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialog") == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            mPrivacyPolicyDialog.show(fm, "PrivacyPolicyDialog");
        }
        //隐私政策提示框

        GlobalCode.print("LoginActivity onCreate");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GlobalCode.print("~ LoginActivity onDestroy");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The label is synced again on each resume, because GlobalCode.areaCode is shared state
        // that may change while this screen is not in front.
        if (areaCodeDialog==null)
        {
            return;
        }

        if (GlobalCode.areaCode==null||GlobalCode.areaCode.equals(""))
        {
            GlobalCode.areaCode ="86";
        }
        for (int i=0;i<areaCodeDialog.areaCode.length;i++)
        {
            if (GlobalCode.areaCode.equals(areaCodeDialog.areaCode[i]))
            {
                textView_areacode.setText(areaCodeDialog.areaCodeLabel[i]);
                break;
            }
        }

    }

    @Override
    public void goBack()
    {
        finish();
    }

    /**
     * Each check alerts and returns at the first failure, so no request is sent. Example: area
     * code "853" with 8 digits passes the length check, while "86" with 10 digits fails it, since
     * every code except 853 needs at least 11 characters.
     */
    public void click_login(View view)
    {
        hideKeyboard();

        if (GlobalCode.areaCode==null||GlobalCode.areaCode.length()<=0)
        {
            GlobalCode.alert(this,"提示","请选择手机区号!");
            return;
        }

        // Length is counted in characters before the digits-only test, so "1234567890a" passes
        // this step and is rejected by isNumeric below.
        int length=editText_user.length();
        if (length<=0)
        {
            GlobalCode.alert(this,"提示","请输入手机号码!");
            return;
        }
        else if (GlobalCode.areaCode.equals("853"))
        {
            if (length<8)
            {
                GlobalCode.alert(this,"提示","电话长度不少于8位！");
                return;
            }
        }
        else if (length<11)
        {
            GlobalCode.alert(this,"提示","电话长度不少于11位！");
            return;
        }

        if (!isNumeric(GlobalCode.areaCode))
        {
            GlobalCode.alert(this,"提示","手机区号格式不对!");
            return;
        }

        if (!isNumeric(editText_user.getText().toString()))
        {
            GlobalCode.alert(this,"提示","手机号码格式不对!");
            return;
        }

        length=editText_password.length();
        if (length<=0)
        {
            GlobalCode.alert(this,"提示","请输入密码!");
            return;
        }
        else if (length<8)
        {
            GlobalCode.alert(this,"提示","密码长度不小于8位！");
            return;
        }

        if (!isNumericMergeLetter(editText_password.getText().toString()))
        {
            GlobalCode.alert(this,"提示","密码仅支持数字与字母组成!");
            return;
        }

        if (relativeLayout_code.getVisibility()==View.VISIBLE)
        {
            length=editText_code.length();
            if (length<=0)
            {
                GlobalCode.alert(this,"提示","请输入验证码!");
                return;
            }
            else if (length<5)
            {
                GlobalCode.alert(this,"提示","验证码长度不小于5位！");
                return;
            }
        }

        if (!isNetworkAvailable(this))
        {
            GlobalCode.alert(this,"","请打开网络连接");
            return;
        }

        GlobalCode.username=editText_user.getText().toString();
        // The code field's text is sent even while its row is hidden. The username is stored
        // globally before the request.
        httpRequestLogin(GlobalCode.areaCode,GlobalCode.username,editText_password.getText().toString(),editText_code.getText().toString(),GlobalCode.token);
        mProgressDialog.setMessage("登录中...");
        mProgressDialog.show();
    }

    public boolean isNumeric(String str)
    {
        // With matches() the whole string must consist of digits; length limits are enforced
        // separately in click_login.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() )
        {
            return false;
        }
        return true;
    }

    public boolean isNumericMergeLetter(String str)
    {
        // The two lookaheads reject strings made only of digits or only of letters, then 8 to 20
        // ASCII letters or digits must follow: "abc12345" passes, "12345678" and "abcdefgh" fail,
        // and so does any 21-character string.
        Pattern p = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
        Matcher m= p.matcher(str);
        boolean result = m.matches();
        //true符合规则， false不符合规则
        return result;
    }

    @Override
    public void onMyAreaCodeDialogDone(MyAreaCodeDialog dialog, String _areacode, String _areacodeLabel)
    {
        // Storing the choice globally lets click_login, onResume and onActivityResult all see it.
        GlobalCode.areaCode =_areacode;
        textView_areacode.setText(_areacodeLabel);
    }

    @Override
    public void onMyAreaCodeDialogCancel(MyAreaCodeDialog dialog)
    {

    }

    public void click_areacode(View view)
    {
        hideKeyboard();

        // The tag check stops a second copy of the dialog opening on repeated taps; the current
        // code is passed in first so the dialog can show it as selected.
        if (getSupportFragmentManager().findFragmentByTag("areaCodeDialog") == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            areaCodeDialog.setCurrentAreaCode(GlobalCode.areaCode);
            areaCodeDialog.show(fm, "areaCodeDialog");
        }
    }

    public void click_forget(View view)
    {
        hideKeyboard();

        Intent intent=new Intent(this,Forget1Activity.class);
        // Request code 1 is not examined later; onActivityResult only refreshes the area-code
        // label.
        startActivityForResult(intent,1);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void click_register(View view)
    {
        hideKeyboard();

        Intent intent=new Intent(this,Register1Activity.class);
        startActivityForResult(intent,1);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void error10003(String mesage)
    {
        // Both error hooks post the same what=1 message with the server text, so they lead to the
        // same verification-code handling.
        Message msg=new Message();
        msg.what=1;
        msg.obj=mesage;
        mHandler.sendMessage(msg);
    }
    @Override
    protected void error10004(String message)
    {
        Message msg=new Message();
        msg.what=1;
        msg.obj=message;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(@NonNull Message message)
    {
        if (message.what==1)
        {
            // The user row's top margin becomes 64dp when the code row appears, then a code image
            // is fetched with the current token and the message is shown.
            ConstraintLayout.LayoutParams params=(ConstraintLayout.LayoutParams)relativeLayout_user.getLayoutParams();
            params.topMargin= GlobalCode.dpToPx(this,64f);
            relativeLayout_user.setLayoutParams(params);
            relativeLayout_code.setVisibility(View.VISIBLE);
            img_code.download(GlobalCode.token);
            GlobalCode.alert(this,"提示",message.obj.toString());
        }
        // Returning false leaves the message to the handler's own handleMessage as well.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Only img_code registers this listener, so any tap requests a fresh code image with the
        // current token.
        img_code.download(GlobalCode.token);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest myHttpRequest)
    {
        super.onStringFailWithError(myHttpRequest);
        // After the base class handles the failure, a dialog asks the user to retry later; its OK
        // button calls mJsonParser.gotoLoginWithNetworkError.
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle("网络不稳定，请稍后重试！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mJsonParser.gotoLoginWithNetworkError();
                    }
                }).show();
    }

    private String getVersion()
    {
        // Reads the versionName of this app's own package for the "v" label set in onCreate.
        PackageManager manager=this.getPackageManager();
        PackageInfo info=null;
        try
        {
            info=manager.getPackageInfo(this.getPackageName(),0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return info.versionName;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The label is refreshed from GlobalCode.areaCode whatever the request code or result.
        for (int i=0;i<areaCodeDialog.areaCode.length;i++)
        {
            if (GlobalCode.areaCode.equals(areaCodeDialog.areaCode[i]))
            {
                textView_areacode.setText(areaCodeDialog.areaCodeLabel[i]);
                break;
            }
        }
    }
}
