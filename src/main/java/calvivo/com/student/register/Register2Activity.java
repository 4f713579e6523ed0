/*
 * SMS code step of registration, with a resend countdown. The lock length arrives from
 * Register1Activity as the time extra and is held by SMSLockData. While the activity is resumed, a
 * Timer posts an empty message every second to a Handler built on the UI thread, and handleMessage
 * redraws the remaining seconds and swaps the countdown for the resend link once the lock ends.
 * click_next only checks the entered code's length before passing phone and code to
 * Register3Activity, which sends the code with its registration request. click_resend asks for a
 * new code and, on error 0, restarts a 60-second lock.
 */
package calvivo.com.student.register;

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

public class Register2Activity extends MyAppCompatActivity implements Handler.Callback{
	
	private TextView textView_second;
	private TextView tv_SMS;//重新发送短信
	private EditText editText_captcha;
	private Handler pHandler;
	private Timer pTimer;
	private TimerTask pTimerTask;
	private SMSLockData mSMSLockData;
	private String mPhone;
	private MyHttpRequest mHttpRequestCode;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register2);
		
		//设置返回箭头;
		mNavigationBarLeft.setVisibility(View.VISIBLE);
		//设置Bar标题;
		mNavigationBarTitle.setText("手机验证");
		//设置Bar背景;
		super.setNavigationBarDrawable(R.mipmap.top_1);
        //控制Edittext的输入法不主动弹出;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //初始化控件;
		editText_captcha = (EditText) findViewById(R.id.editText_captcha);
		textView_second = (TextView)findViewById(R.id.textView_second);
		tv_SMS = (TextView) findViewById(R.id.textView_again);
		//加下划线;
        tv_SMS.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );

		mHttpRequestCode = new MyHttpRequest(this);
		mProgressDialog = GlobalCode.newProgressDialog(this);

        //获取Register1传过来的值;
		Intent intent = getIntent();
		mPhone = intent.getStringExtra("phone");
		long second = intent.getLongExtra("time", 0);

		mSMSLockData = new SMSLockData();
		// A missing time extra reads as 0, which leaves the lock off so the resend link is visible
		// at once.
		if( second > 0)
			mSMSLockData.lock(second);
		
		// Created in onCreate, so it runs on the main thread's looper and handleMessage may touch
		// views even though the timer fires on its own thread.
		pHandler = new Handler(this);
		GlobalCode.print("Register2Activity onCreate");
	}

	protected void onDestroy() {
		super.onDestroy();
		GlobalCode.print("~ Register2Activity onDestroy");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// The timer is stopped here as well as in onPause; stopTimer nulls both fields, so a
		// second call does nothing.
		stopTimer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Views are set once on resume so they are right before the first timer tick; startTimer
		// then keeps them updated until onPause.
		if( mSMSLockData.isLock ) {
			tv_SMS.setVisibility(View.INVISIBLE);
			textView_second.setVisibility(View.VISIBLE);
			long second = mSMSLockData.remainingTime();
			String string = String.format("%d秒", second);
			textView_second.setText(string);
		}
		else {
			tv_SMS.setVisibility(View.VISIBLE);
			textView_second.setVisibility(View.INVISIBLE);
		}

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
		//返回上一页
		Intent intent = new Intent(this, Register1Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		//延迟300毫秒后关闭当前页
		new Thread(() -> {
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
		
		String captcha = editText_captcha.getText().toString();
		if( captcha.length() <= 0 ) {
			GlobalCode.alert(this, "提示", "请输入验证码!");
			return;
		}
		// Only length is checked here: empty input and anything under 4 characters are rejected,
		// and no server call is made for the code on this screen.
		if (captcha.length() < 4) {
			GlobalCode.alert(this, "提示", "验证码不少于4位！");
			return;
		}


		if( captcha != null ) {
			Intent intent = new Intent(this, Register3Activity.class);
			intent.putExtra("phone", mPhone);
			intent.putExtra("code", captcha);
			startActivity(intent);
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

    public void click_resend(View v) {
        // Uses the shared static area code set on the first screen together with the phone passed
        // in by intent.
        httpRequestCode(GlobalCode.areaCode, mPhone);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    private void httpRequestCode(String areaCode, String phone) {
	    mHttpRequestCode.requestString(Connection.kURL_CAPTCHA + phone + "&areaCode=" + areaCode);
    }

	public void onStringFinishLoading(MyHttpRequest http, String response) {
		mProgressDialog.cancel();
		mProgressDialog.hide();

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

    private void parserCode(String response) {
        GlobalCode.print("parserCode" + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int error = jsonObject.getInt("error");
            if (error == 0) {
                // A successful resend relocks for 60 seconds and updates the views immediately
                // rather than waiting for the next tick.
                mSMSLockData.lock(60L);
                if( mSMSLockData.isLock ) {
                    tv_SMS.setVisibility(View.INVISIBLE);
                    textView_second.setVisibility(View.VISIBLE);
                    long second = mSMSLockData.remainingTime();
                    String string = String.format("%ds", second);
                    textView_second.setText(string);
                }
                else {
                    tv_SMS.setVisibility(View.VISIBLE);
                    textView_second.setVisibility(View.INVISIBLE);
                }
            }
            else {
                String msg = jsonObject.getString("msg");
                GlobalCode.alert(this, "提示", msg);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
	
	public void startTimer() {
		pTimer = new Timer();
		pTimerTask = new TimerTask() {
			public void run() {
				pHandler.sendEmptyMessage(0);
			}
		};
		// Delay 0 and period 1000 ms: the first update is immediate, then one follows per second.
		// A new Timer is made on every resume because a cancelled Timer cannot be scheduled again.
		pTimer.schedule(pTimerTask,0,1000);
	}  
	
    public void stopTimer() {
    	if (pTimer != null) {  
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
		// isLock is read again after remainingTime(); when it has become false the countdown is
		// hidden and the resend link shown. Returning false lets the Handler's own handleMessage
		// run as well.
		if( mSMSLockData.isLock ) {
			long second = mSMSLockData.remainingTime();
			String string = String.format("%ds", second);
			textView_second.setText(string);
			
			if( !mSMSLockData.isLock ) {
				tv_SMS.setVisibility(View.VISIBLE);
				textView_second.setVisibility(View.INVISIBLE);
			}
		}
		
		return false;
	}
	
}
