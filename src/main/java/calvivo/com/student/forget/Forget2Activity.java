/*
 * Second step of password recovery: the user enters the SMS captcha sent to the phone from
 * Forget1Activity, and may ask for it again once a resend lock expires. SMSLockData holds the
 * lock. While the lock is active, the resend link is hidden and a seconds counter is shown
 * instead. A Timer started in onResume and stopped in onPause ticks once a second and posts to a
 * Handler, whose handleMessage refreshes the counter on the main thread. click_next checks only
 * the captcha's length and passes phone and code to Forget3Activity.
 */
package calvivo.com.student.forget;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.SMSLockData;
import code.common.other.GlobalCode;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class Forget2Activity extends MyAppCompatActivity
		implements Handler.Callback {

	private ProgressDialog mProgressDialog;
	private Timer pTimer;
	private TimerTask pTimerTask;
	private Handler pHandler;

	private EditText editText_captcha;
	private TextView textView_second, tv_SMS;

	private SMSLockData mSMSLockData;
	private MyHttpRequest mHttpRequestCode;

	private String mPhone;
	/**
	 * Last captcha text read by click_next. It is set before any check, so it is never null when
	 * the final branch runs.
	 */
	private String input = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置页面布局文件
		setContentView(R.layout.activity_forget2);

		mNavigationBarLeft.setVisibility(View.VISIBLE);
		mNavigationBarTitle.setText("手机验证");
		super.setNavigationBarDrawable(R.mipmap.top_1);

		//初始化界面组件
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		editText_captcha = (EditText) findViewById(R.id.editText_captcha);
		textView_second = (TextView) findViewById(R.id.textView_second);

		tv_SMS = (TextView) findViewById(R.id.textView_again);
		tv_SMS.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		mHttpRequestCode = new MyHttpRequest(this);
		mProgressDialog = GlobalCode.newProgressDialog(this);

		Intent intent = getIntent();
		mPhone = intent.getStringExtra("phone");
		// A missing or zero "time" leaves the lock off, so the resend link is visible immediately.
		long time = intent.getLongExtra("time", 0);

		mSMSLockData = new SMSLockData();
		if (time > 0) {
			mSMSLockData.lock(time);
		}

		// Created on the main thread without a Looper argument, so messages sent from the Timer
		// thread are handled on the main thread, where views may be touched.
		pHandler = new Handler(this);

		//输出打印信息
		GlobalCode.print("Forget2Activity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//输出打印信息
		GlobalCode.print("~ Forget2Activity onDestroy");

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSMSLockData.isLock) {
			tv_SMS.setVisibility(View.INVISIBLE);
			textView_second.setVisibility(View.VISIBLE);

			long time = mSMSLockData.remainingTime();
			textView_second.setText(String.format("%d秒", time));
		}
		else {
			tv_SMS.setVisibility(View.VISIBLE);
			textView_second.setVisibility(View.INVISIBLE);
		}

		// Paired with stopTimer in onPause, so each resume's timer is cancelled at the next pause.
		// Without the stop, every resume would add another ticking timer.
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopTimer();
	}

	@Override
	public void goBack() {
		hideKeyboard();

		Intent intent = new Intent(this, Forget1Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Brings the existing Forget1Activity forward; the 300 ms delay below lets it appear
		// before this screen finishes.
		startActivity(intent);

		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			finish();
		}).start();
	}

	public void click_next(View view) {
		hideKeyboard();

		input = editText_captcha.getText().toString();
		if (input.length() <= 0) {
			String title = "提示";
			String message = "请输入验证码!";
			GlobalCode.alert(this, title, message);
			return;
		}

		// Any captcha of 4 or more characters passes; this screen does not check that the
		// characters are digits.
		if (input.length() < 4) {
			String title = "提示";
			String message = "验证码不少于4位！";
			GlobalCode.alert(this, title, message);
			return;
		}

		if (input != null) {
			Intent intent = new Intent(this, Forget3Activity.class);
			intent.putExtra("phone", mPhone);
			intent.putExtra("code", input);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	public void click_resend(View view) {
		// Reads the area code Forget1Activity stored globally, since only the phone number is
		// passed in the intent.
		String areaCode = GlobalCode.areaCode;
		httpRequestCode(areaCode, mPhone);

		mProgressDialog.setMessage("加载中...");
		mProgressDialog.show();
	}

	private void httpRequestCode(String areaCode, String phone) {
		String url = Connection.kURL_CAPTCHA + phone + "&areaCode=" + areaCode;
		mHttpRequestCode.requestString(url);
	}

	@Override
	public void onStringFinishLoading(MyHttpRequest caller, String string) {
		mProgressDialog.cancel();
		mProgressDialog.hide();

		if (caller == mHttpRequestCode) {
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

	private void parserCode(String string) {
		try {
			JSONObject jsonObject = new JSONObject(string);
			if (jsonObject.getInt("error") == 0) {
				// A successful resend restarts the 60-second lock and switches to the counter at
				// once, without waiting for the next timer tick.
				mSMSLockData.lock(60);
				if (mSMSLockData.isLock) {
					tv_SMS.setVisibility(View.INVISIBLE);
					textView_second.setVisibility(View.VISIBLE);

					long time = mSMSLockData.remainingTime();
					textView_second.setText(String.format("%ds", time));
				}
				else {
					tv_SMS.setVisibility(View.VISIBLE);
					textView_second.setVisibility(View.INVISIBLE);
				}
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

	public void startTimer() {
		pTimer = new Timer();
		pTimerTask = new TimerTask() {
			@Override
			public void run() {
				pHandler.sendEmptyMessage(0);
			}
		};

		// Runs first with no delay and then every 1000 ms on the Timer's own thread, which is why
		// the task only sends a message and never touches views.
		pTimer.schedule(pTimerTask, 0, 1000);
	}

	public void stopTimer() {
		if (pTimer != null) {
			// Cancelling and nulling both objects lets this run again when no timer exists, as
			// happens in onDestroy after onPause has already stopped it.
			pTimer.cancel();
			pTimer = null;
		}
		if (pTimerTask != null) {
			pTimerTask.cancel();
			pTimerTask = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mSMSLockData.isLock) {
			long time = mSMSLockData.remainingTime();
			textView_second.setText(String.format("%ds", time));

			// Reads isLock a second time after remainingTime(); when it is false by then, the
			// counter is swapped back for the resend link.
			if (mSMSLockData.isLock == false) {
				tv_SMS.setVisibility(View.VISIBLE);
				textView_second.setVisibility(View.INVISIBLE);
			}
		}

		// Returning false marks the message as not handled here, so the Handler falls through to
		// its own default handleMessage, which does nothing.
		return false;
	}
}
