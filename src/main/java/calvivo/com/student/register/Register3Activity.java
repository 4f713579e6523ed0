/*
 * Password step of registration, which submits the account to the server. click_next checks both
 * fields, then sends the area code, phone, password and the SMS code carried over from
 * Register2Activity in one request. On an error 0 reply, parser opens Register4Activity with the
 * phone and password; otherwise it shows the server's msg.
 */
package calvivo.com.student.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class Register3Activity extends MyAppCompatActivity {
	
	private EditText editText_password1;
	private EditText editText_password2;
	private MyHttpRequest mHttpRequest;
	private ProgressDialog mProgressDialog;
	private String mPhone;
	private String mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register3);
		
		//设置返回箭头
		mNavigationBarLeft.setVisibility(View.VISIBLE);
		//设置Bar标题
		mNavigationBarTitle.setText("设置密码");
		//设置Bar背景
		super.setNavigationBarDrawable(R.mipmap.top_1);
        //控制Edittext的输入法不主动弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //初始化控件
		editText_password1 = (EditText) findViewById(R.id.editText_password1);
		editText_password2 = (EditText) findViewById(R.id.editText_password2);
		mHttpRequest = new MyHttpRequest(this);
		// POST is set on the request object; httpRequest passes all parameters inside the URL
		// string it hands over.
		mHttpRequest.mRequestMethod = "POST";

		mProgressDialog = GlobalCode.newProgressDialog(this);

        //获取Register2传过来的值
		Intent intent = getIntent();
		mPhone = intent.getStringExtra("phone");
		// The code extra is what the user typed on the previous screen and is sent unchanged with
		// the registration request.
		mCode = intent.getStringExtra("code");

		GlobalCode.print("Register3Activity onCreate");
	}

	protected void onDestroy() {
		super.onDestroy();
		GlobalCode.print("~ Register3Activity onDestroy");
		mProgressDialog.dismiss();
	}

	@Override
	public void goBack() {
        hideKeyboard();
		//返回上一页
		Intent intent = new Intent(this, Register2Activity.class);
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

	public void click_next(View v) {
        hideKeyboard();
		String password1 = editText_password1.getText().toString();
		String password2 = editText_password2.getText().toString();
		
		// Checks run in order and stop at the first failure: each field must be non-empty and at
		// least 8 long, then the two must be equal, then the pattern test runs, so a mismatch is
		// reported before a format problem.
		if( password1.length() <= 0 ) {
			GlobalCode.alert(this, "提示", "请输入密码！");
			return;
		}
		if( password1.length() < 8 ) {
			GlobalCode.alert(this, "提示", "密码长度不小于8位！");
			return;
		}
		if( password2.length() <= 0 ) {
			GlobalCode.alert(this, "提示", "请再次输入密码！");
			return;
		}
		if( password2.length() < 8 ) {
			GlobalCode.alert(this, "提示", "密码长度不小于8位！");
			return;
		}
		if( !password1.equals(password2) ) {
			GlobalCode.alert(this, "提示", "两次输入密码不一致！");
			return;
		}
		//判断密码是否是纯数字或纯字母
		if (!isNumericMergeLetter(password1)) {
			//密码仅支持数字与字母组成!
			GlobalCode.alert(this, "提示", "密码仅支持数字与字母组成!");
			return;
        }

		httpRequest(GlobalCode.areaCode, mPhone, password1, mCode);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.show();
	}

	/**
	 * Requires 8 to 20 ASCII letters or digits, not all digits and not all letters: "abc12345"
	 * passes, "12345678" and "abcdefgh" fail, and a 21-character mix fails on length.
	 */
	public boolean isNumericMergeLetter(String str){ // 判断是否为8到20位的数字与字母组合
			java.util.regex.Pattern pattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
			return pattern.matcher(str).matches();
	}
	
	private void httpRequest(String areaCode, String phone, String password, String code) {
		mHttpRequest.requestString(Connection.kURL_REGISTER + "areaCode=" + areaCode + "&phone=" + phone + "&password=" + password + "&code=" + code);
	}

	public void onStringFinishLoading(MyHttpRequest http, String response) {
		mProgressDialog.cancel();
		mProgressDialog.hide();
		
		// A null response only closes the progress dialog; a non-JSON reply or one without an
		// integer error field is logged by the catch in parser.
		if (response != null) {
			parser(response);
		}
	}

    public void onStringFailWithError(MyHttpRequest http) {
		mProgressDialog.cancel();
		mProgressDialog.hide();


    }
    
    private void parser(String response) {
    	try {
			JSONObject jsonObject = new JSONObject(response);
			int error = jsonObject.getInt("error");
			if (error == 0) {
				Intent intent = new Intent(this, Register4Activity.class);
				intent.putExtra("phone", mPhone);
				// The password is read again from the field when the reply arrives, not taken from
				// the value that was sent.
				intent.putExtra("password", editText_password1.getText().toString());
				startActivity(intent);
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			else {
				String msg = jsonObject.getString("msg");
				GlobalCode.alert(this, "提示", msg);
			}
    	} 
    	catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
