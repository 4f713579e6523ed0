/*
 * First step of password recovery: the user picks a phone area code and enters a phone number.
 * click_next validates the input locally, then asks the server whether the number is registered. A
 * registered number (error 10012) triggers a second request that sends a captcha. A successful
 * send opens Forget2Activity with the phone and a 60-second resend lock. Both requests report back
 * through onStringFinishLoading, which tells them apart by comparing the caller with each
 * MyHttpRequest field. The chosen code lives in the static GlobalCode.areaCode, which the next
 * screen also reads.
 */
package calvivo.com.student.forget;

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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginActivity;
import code.common.model.Connection;

public class Forget1Activity extends MyAppCompatActivity
		implements MyAreaCodeDialog.MyAreaCodeDialogCallBack {

	private ProgressDialog mProgressDialog;

	/**
	 * There are two separate request objects so the shared callback can tell the existence check
	 * from the captcha request by identity.
	 */
	private MyHttpRequest mHttpRequestPhone, mHttpRequestCode;
	private MyAreaCodeDialog areaCodeDialog;
	private TextView textView_areacode;
	private EditText editText_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置页面布局文件
		setContentView(R.layout.activity_forget1);

		mNavigationBarLeft.setVisibility(View.VISIBLE);
		mNavigationBarTitle.setText("忘记密码");
		super.setNavigationBarDrawable(R.mipmap.top_1);

		//初始化界面组件
		textView_areacode = (TextView) findViewById(R.id.textView_areacode);
		editText_phone = (EditText) findViewById(R.id.editText_phone);

		areaCodeDialog = new MyAreaCodeDialog();
		areaCodeDialog.setCallBack(this);

		// Falls back to "86" when no area code has been chosen yet, so the label lookup and later
		// validation always have a value.
		if (GlobalCode.areaCode == null || GlobalCode.areaCode.equals("")) {
			GlobalCode.areaCode = "86";
		}

		// Finds the label for the current code by index in the dialog's parallel arrays. If no
		// entry matches, the text view keeps its layout text.
		for (int i = 0; i < areaCodeDialog.areaCode.length; i++) {
			if (GlobalCode.areaCode.equals(areaCodeDialog.areaCode[i])) {
				textView_areacode.setText(areaCodeDialog.areaCodeLabel[i]);
				break;
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mHttpRequestPhone = new MyHttpRequest(this);
		mHttpRequestCode = new MyHttpRequest(this);
		mProgressDialog = GlobalCode.newProgressDialog(this);

		//输出打印信息
		GlobalCode.print("Forget1Activity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//输出打印信息
		GlobalCode.print("~ Forget1Activity onDestroy");

		mProgressDialog.dismiss();
	}

	@Override
	public void goBack() {
		hideKeyboard();

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The intent is returned as result data to the screen that started this one; LoginActivity
		// is not started here.
		setResult(RESULT_OK, intent);

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void click_areacode(View view) {
		hideKeyboard();

		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = "areaCodeDialog";
		// Shows the dialog only if no fragment with this tag is attached yet, so a quick second
		// tap does not add a second copy.
		Fragment dialog = fragmentManager.findFragmentByTag(tag);
		if (dialog == null) {
			fragmentManager = getSupportFragmentManager();
			areaCodeDialog.setCurrentAreaCode(GlobalCode.areaCode);
			areaCodeDialog.show(fragmentManager, tag);
		}
	}

	public void click_next(View view) {
		hideKeyboard();

		// Checks run in order and stop at the first failure: area code set, number not empty,
		// minimum length, then digits only.
		if (GlobalCode.areaCode == null || GlobalCode.areaCode.length() <= 0) {
			String title = "提示";
			String message = "请选择手机区号!";
			GlobalCode.alert(this, title, message);
			return;
		}

		String input = editText_phone.getText().toString();
		if (input.length() <= 0) {
			String title = "提示";
			String message = "请输入手机号码!";
			GlobalCode.alert(this, title, message);
			return;
		}

		// Area code "853" needs at least 8 digits and every other code at least 11. For example, a
		// 10-digit number passes under "853" but fails under "86".
		if (GlobalCode.areaCode.equals("853")) {
			if (input.length() < 8) {
				String title = "提示";
				String message = "手机号码不少于8位！";
				GlobalCode.alert(this, title, message);
				return;
			}
		}
		else {
			if (input.length() < 11) {
				String title = "提示";
				String message = "手机号码不少于11位！";
				GlobalCode.alert(this, title, message);
				return;
			}
		}

		if (!isNumeric(input)) {
			String title = "提示";
			String message = "手机号码格式不对!";
			GlobalCode.alert(this, title, message);
			return;
		}

		String areaCode = GlobalCode.areaCode;
		httpRequestPhone(areaCode, input);

		mProgressDialog.setMessage("加载中...");
		mProgressDialog.show();
	}

	private boolean isNumeric(String str) {
		// "[0-9]*" also matches the empty string, but click_next has already rejected empty input
		// before calling this.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);

		return isNum.matches();
	}

	@Override
	public void onMyAreaCodeDialogDone(MyAreaCodeDialog dialog, String tag, String text) {
		// The tag is the area code value and text is its display label. Storing the code globally
		// makes it the value used by both requests here and by Forget2Activity's resend.
		GlobalCode.areaCode = tag;
		textView_areacode.setText(text);
	}

	@Override
	public void onMyAreaCodeDialogCancel(MyAreaCodeDialog dialog) {
		//click dialog cancel button callback function.
	}

	private void httpRequestPhone(String areaCode, String phone) {
		// The phone is appended straight after the base URL, so the URL is only complete if
		// Connection.kURL_ISEXIST ends with the phone parameter. With phone 12345678901 and code
		// 86, the URL ends "12345678901&areaCode=86".
		String url = Connection.kURL_ISEXIST + phone + "&areaCode=" + areaCode;
		mHttpRequestPhone.requestString(url);
	}

	private void httpRequestCode(String areaCode, String phone) {
		String url = Connection.kURL_CAPTCHA + phone + "&areaCode=" + areaCode;
		mHttpRequestCode.requestString(url);
	}

	@Override
	public void onStringFinishLoading(MyHttpRequest caller, String string) {
		mProgressDialog.cancel();
		mProgressDialog.hide();

		if (caller == mHttpRequestPhone) {
			// A null body is ignored, leaving the user on this screen with the dialog already
			// closed.
			if (string != null) {
				parserPhone(string);
			}
		}
		else if (caller == mHttpRequestCode) {
			if (string != null) {
				parserCode(string);
			}
		}
	}

	@Override
	public void onStringFailWithError(MyHttpRequest caller) {
		mProgressDialog.cancel();
		mProgressDialog.hide();
	}

	private void parserPhone(String string) {
		try {
			JSONObject jsonObject = new JSONObject(string);
			//10012:手机号已存在
			if (jsonObject.getInt("error") == 10012) {
				String areaCode = GlobalCode.areaCode;
				// The number is read again from the text field when the response arrives, so it is
				// whatever the field holds now. That may differ from the value that was checked.
				String phone = editText_phone.getText().toString();

				httpRequestCode(areaCode, phone);

				mProgressDialog.setMessage("加载中...");
				mProgressDialog.show();
			}
			else if (jsonObject.getInt("error") == 0) {
				String title = "提示";
				String message = "此手机号尚未注册，请先注册！";
				GlobalCode.alert(this, title, message);
			}
			else {
				String title = "提示";
				String message = jsonObject.getString("msg");
				GlobalCode.alert(this, title, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parserCode(String string) {
		try {
			JSONObject jsonObject = new JSONObject(string);
			if (jsonObject.getInt("error") == 0) {
				String phone = editText_phone.getText().toString();

				Intent intent = new Intent(this, Forget2Activity.class);
				// 60 is passed as a long because Forget2Activity reads it with getLongExtra and
				// uses it to lock the resend link.
				intent.putExtra("time", 60L);
				intent.putExtra("phone", phone);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			else {
				String title = "提示";
				String message = jsonObject.getString("msg");
				GlobalCode.alert(this, title, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
