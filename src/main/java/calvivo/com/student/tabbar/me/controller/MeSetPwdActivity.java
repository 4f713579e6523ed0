/*
 * Lets the signed-in user change their password. The navigation bar's right button runs
 * navigationBarRight, which checks the three fields in order and stops with an alert at the first
 * failure. When all checks pass, it sends a POST to the update-password endpoint with the
 * credentials held in GlobalCode. The reply arrives in onStringFinishLoading. On success, parser
 * shows a toast and calls goBack, which brings the tab activity forward and then finishes this
 * one.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import code.common.model.Connection;

public class MeSetPwdActivity extends MyAppCompatActivity {

	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;

	private MyHttpRequest mHttpRequest;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_set_pwd);

		mNavigationBarLeft.setVisibility(View.VISIBLE);

		mNavigationBarTitle.setText("修改密码");

		mNavigationBarRight.setVisibility(View.VISIBLE);
		mNavigationBarRight.setImageResource(R.mipmap.submit_icon_n);
		mEditText1 = (EditText) findViewById(R.id.editText_password1);
		mEditText2 = (EditText) findViewById(R.id.editText_password2);
		mEditText3 = (EditText) findViewById(R.id.editText_password3);

		mHttpRequest = new MyHttpRequest(this);
		// This is set once here, so every request made by this helper is a POST.
		mHttpRequest.mRequestMethod = "POST";
		mProgressDialog = GlobalCode.newProgressDialog(this);
		GlobalCode.print("MeSetPwdActivity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GlobalCode.print("~ MeSetPwdActivity onDestroy");
		// Dismissing here releases the progress dialog window when the activity is destroyed.
		mProgressDialog.dismiss();
	}

	@Override
	public void goBack() {

		// REORDER_TO_FRONT brings an existing TabbarActivity in the task forward instead of
		// starting a new one.
		Intent intent = new Intent(MeSetPwdActivity.this, TabbarActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// This activity finishes 300 ms after the tab activity is started, and the wait runs on a
		// separate thread.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			MeSetPwdActivity.this.finish();
		}).start();
	}

	@Override
	public void navigationBarRight() {
		hideKeyboard();
		String password1 = mEditText1.getText().toString();
		String password2 = mEditText2.getText().toString();
		String password3 = mEditText3.getText().toString();
		// The old password only has to be at least 8 characters long, and the format rule further
		// down checks the new password alone.
		if (password1.length() <= 0) {
			GlobalCode.alert(this, "提示", "请输入密码！");
			return;
		} else if (password1.length() < 8) {
			GlobalCode.alert(this, "提示", "密码长度不小于8位！");
			return;
		}
		if (password2.length() <= 0) {
			GlobalCode.alert(this, "提示", "请输入新密码！");
			return;
		} else if (password2.length() < 8) {
			GlobalCode.alert(this, "提示", "密码长度不小于8位！");
			return;
		}
		if (password3.length() <= 0) {
			GlobalCode.alert(this, "提示", "请再次输入新密码！");
			return;
		} else if (password3.length() < 8) {
			GlobalCode.alert(this, "提示", "密码长度不小于8位！");
			return;
		}
		// The match check runs before the format rule, so a mismatch is reported even when both
		// entries break the format.
		if (!password2.equals(password3)) {
			GlobalCode.alert(this, "提示", "两次输入密码不一致！");
			return;
		}
		if (!isNumericMergeLetter(password2)) {
			GlobalCode.alert(this, "提示", "密码仅支持数字与字母组成!");
			return;
		}

		// The dialog opens after the request is sent, and both response callbacks close it.
		this.httpRequest(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token, password1, password2);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.show();
	}

	/**
	 * 数字+字母
	 */
	public boolean isNumericMergeLetter(String str) {
		// The lookaheads reject strings made only of digits or only of letters, and the character
		// class allows 8 to 20 ASCII letters or digits. For example, "abcd1234" matches, while
		// "12345678", "abcdefgh" and any 21-character mix fail.
		String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
		return Pattern.compile(regex).matcher(str).matches();
	}

	/**
	 * Builds the query from token, areaCode, phone (set to the username) and the old and new
	 * passwords, and appends it to the update-password URL.
	 */
	private void httpRequest(String areaCode, String username, String token, String password1, String password2) {
		List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();

		MyHttpParameters parameter_2 = new MyHttpParameters("token", token);
		parameters.add(parameter_2);

		MyHttpParameters parameter_3 = new MyHttpParameters("areaCode", areaCode);
		parameters.add(parameter_3);

		MyHttpParameters parameter_4 = new MyHttpParameters("phone", username);
		parameters.add(parameter_4);

		MyHttpParameters parameter_5 = new MyHttpParameters("oldPassword", password1);
		parameters.add(parameter_5);

		MyHttpParameters parameter_6 = new MyHttpParameters("newPassword", password2);
		parameters.add(parameter_6);

		String string = MyHttpParameters.parameterstoString(parameters);
		String url = Connection.kURL_UPDATE_PASSWORD + string;
		mHttpRequest.requestString(url);
	}

	@Override
	public void onStringFinishLoading(MyHttpRequest httpRequest, String string) {

		mProgressDialog.cancel();
		mProgressDialog.hide();
		parser(string);
	}

	@Override
	public void onStringFailWithError(MyHttpRequest httpRequest) {

		// On failure only the dialog closes, and the user stays on the form and can submit again.
		mProgressDialog.cancel();
		mProgressDialog.hide();
	}

	private void parser(String string) {
		try {
			JSONObject jsonObject = mJsonParser.error(string);
			// Any non-null result from mJsonParser.error counts as success, and no field of the
			// reply is read.
			if (null != jsonObject) {
				Toast toast = Toast.makeText(this, "修改密码成功!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				this.goBack();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
