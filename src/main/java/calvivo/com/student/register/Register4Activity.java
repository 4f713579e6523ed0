/*
 * Shows the registration-success screen. It keeps the phone and password handed over by the
 * previous registration step and, on the login tap, reopens LoginActivity with both as extras so
 * the new account can sign in straight away.
 */
package calvivo.com.student.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginActivity;

public class Register4Activity extends MyAppCompatActivity {

	private String mPhone;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register4);

		//设置Bar标题
		mNavigationBarTitle.setText("注册成功");
		//设置Bar背景
		super.setNavigationBarDrawable(R.mipmap.top_1);

		//获取Register3传过来的值
		Intent intent = getIntent();
		// Either field is null when the starting intent lacks that extra, and is then handed on to
		// the login page as null.
		mPhone = intent.getStringExtra("phone");
		mPassword = intent.getStringExtra("password");

		GlobalCode.print("Register4Activity onCreate");
	}

	protected void onDestroy() {
		super.onDestroy();
		GlobalCode.print("~ Register4Activity onDestroy");
	}

	public void click_login(View v) {
		//回到登录页，用新账号登录（关闭注册页，登录页重新创建后读取 phone、password）
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("phone", mPhone);
		intent.putExtra("password", mPassword);
		startActivity(intent);
		// Slides in from the left, the backward direction of the registration flow.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
