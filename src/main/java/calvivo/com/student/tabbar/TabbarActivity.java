package calvivo.com.student.tabbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.MySQL;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.MainActivity;
import calvivo.com.student.R;
import code.common.model.Connection;

/**
 * Hosts three tabs. Taps on the message tab go through onClick, and school parameters are reloaded
 * on every start.
 */
public class TabbarActivity extends MyAppCompatActivity implements
		TabHost.OnTabChangeListener, View.OnClickListener {

	public TabHost mTabHost;
	public HomeFragment mHomeFragment;
	public MsgFragment mMsgFragment;
	private RelativeLayout mLayout_Badge_Msg;
	private TextView mTextView_Badge;

	private MyHttpRequest mHttpRequestListParams;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tabbar);
		getSupportActionBar().hide();

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();

		// The order of these calls fixes the tab indices. tagMsg must stay at index 1 for
		// getChildTabViewAt(1) and setCurrentTab(1).
		this.addTab(mTabHost, "tagHome", "学堂",
				ContextCompat.getDrawable(this, R.drawable.tab_icon_home),
				R.id.tabHome);
		this.addTab( mTabHost,
				"tagMsg", "消息",
				ContextCompat.getDrawable( this, R.drawable.tab_icon_message),
				R.id.tabMsg);
		this.addTab( mTabHost,
				"tagMe", "我",
				ContextCompat.getDrawable( this, R.drawable.tab_icon_mine),
				R.id.tabMe);
		mTabHost.setOnTabChangedListener(this);
		// This listener replaces the default tab selection, so onClick has to switch to the tab
		// itself.
		mTabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(this);

		// The fragments are looked up by the same ids passed to addTab as tab content.
		mHomeFragment = (HomeFragment) getSupportFragmentManager()
				.findFragmentById(R.id.tabHome);
		mMsgFragment = (MsgFragment) getSupportFragmentManager()
				.findFragmentById(R.id.tabMsg);
		mHttpRequestListParams = new MyHttpRequest(this);
		mProgressDialog = GlobalCode.newProgressDialog(this);

		GlobalCode.print("TabbarActivity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GlobalCode.print("~ TabbarActivity onDestroy");

		mProgressDialog.dismiss();
		mHttpRequestListParams.requestCancel();
	}

	@Override
	protected void onPause() {
		super.onPause();

		GlobalCode.print("~ TabbarActivity onPause");

		// The request is cancelled on pause. onStart issues it again, so returning to the screen
		// reloads the parameters.
		mProgressDialog.cancel();
		mProgressDialog.hide();
		mHttpRequestListParams.requestCancel();
	}

	@Override
    protected void onStart() {
        super.onStart();

        GlobalCode.print("TabbarActivity onStart");

		// showBadge calls into mHomeFragment, which must already be found in onCreate.
		showBadge();

		httpRequestListParams();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Without a token, the app goes to MainActivity and the task is cleared, so Back cannot
		// return here.
		if (GlobalCode.token == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	    overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The parameters are sent as a query string appended to the URL.
	 */
	public void httpRequestListParams() {
		List list = new ArrayList();
		list.add(new MyHttpParameters("token", GlobalCode.token));
		list.add(new MyHttpParameters("studentId", GlobalCode.studentID));
		list.add(new MyHttpParameters("schoolId", GlobalCode.schoolID));

		this.mHttpRequestListParams
				.requestString(Connection.kURL_LIST_PARAMS
						+ MyHttpParameters.parameterstoString(list));

		this.mProgressDialog.setMessage("加载中...");
		this.mProgressDialog.show();
	}

	@Override
	public void onStringFinishLoading(final MyHttpRequest myHttpRequest,
			final String s) {
		super.onStringFinishLoading(myHttpRequest, s);

		if (myHttpRequest.equals(this.mHttpRequestListParams)) {
			this.mProgressDialog.cancel();
			this.mProgressDialog.hide();
			this.parserListParams(s);
		}
	}

	@Override
	public void onStringFailWithError(final MyHttpRequest myHttpRequest) {
		super.onStringFailWithError(myHttpRequest);

		if (myHttpRequest.equals(this.mHttpRequestListParams)) {
			this.mProgressDialog.cancel();
			this.mProgressDialog.hide();
		}
	}

	/**
	 * Only a non-null result is read. Each element of its "data" array becomes a Map of string
	 * values. Only the first map reaches the home fragment, and the push fetch runs only when the
	 * array is not empty.
	 */
	private void parserListParams(String string) {

		try {
			JSONObject error = mJsonParser.error(string);

			if (null != error) {
				JSONArray jSONArray = error.getJSONArray("data");

				List list = new ArrayList();

				for (int i = 0; i < jSONArray.length(); i++) {
					JSONObject jSONObject = jSONArray.getJSONObject(i);

					Map map = new HashMap();

					Iterator keys = jSONObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						map.put(key,
								GlobalCode.jsonGetString(jSONObject, key, null));
					}

					list.add(map);
				}

				if (list.size() > 0) {
					this.mHomeFragment.setSchoolParams((Map) list.get(0));
					this.httpRequestPush();
				}
			}
		} catch (JSONException e) {
			System.out.println("JSON:" + e);

			e.printStackTrace();
		}
	}

	@Override
	public void onTabChanged(String tabId) {

		// With the animation off, the hide and show calls below take effect at once.
		getSupportActionBar().setShowHideAnimationEnabled(false);

		switch ( tabId )
		{
			case "tagHome":
			{
				getSupportActionBar().hide();
				mNavigationBarTitle.setText("学堂");
				mNavigationBarRight.setVisibility(View.INVISIBLE);
			}
				break;
			// Left empty because onClick sets up the bar for this tab.
			case "tagMsg":
			{
			}
				break;
			case "tagMe":
			{
				getSupportActionBar().hide();
				mNavigationBarTitle.setText("我");
				mNavigationBarRight.setVisibility(View.INVISIBLE);
			}
				break;
		}

	}

	@Override
	public void onClick(View v) {

		// setCurrentTab fires onTabChanged before the bar is set up below. MsgFragment.onRefresh
		// later switches the icon to "_d" if the list is empty.
		mTabHost.setCurrentTab(1);

		getSupportActionBar().show();
		mNavigationBarTitle.setText("消息");
		mNavigationBarRight.setVisibility(View.VISIBLE);
		mNavigationBarRight.setImageResource(R.mipmap.eliminate_icon_n);
		mMsgFragment.autoRefresh();

	}

	@Override
	public void navigationBarRight() {
		super.navigationBarRight();

		// Clearing is offered only while the icon is shown and its tag, set by
		// MsgFragment.onRefresh, is "eliminate_icon_n".
		if (mNavigationBarRight.getVisibility() == View.VISIBLE
				&& mNavigationBarRight.getTag().equals("eliminate_icon_n")) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage("消息将全部清空？");
			alertDialog.setNegativeButton("取消", null);
			alertDialog.setPositiveButton("消空",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (MySQL.mSQLiteDatabase != null) {
								MySQL.updatePushMessageDelete(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
								mMsgFragment.autoRefresh();
							}
						}
					});
			// The dialog is not cancelable and Back and Search are swallowed, so only its two
			// buttons close it.
			alertDialog.setCancelable(false);
			alertDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							|| keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}

					return false;
				}
			});

			alertDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back moves the task to the background instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        moveTaskToBack(false);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }

	private void addTab( TabHost tabHost , String tag, String label, Drawable drawable, int id) {

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		LayoutInflater inflater = LayoutInflater.from(this);

		View view = inflater.inflate(R.layout.tabbar_indicator,
				tabHost.getTabWidget(), false);
		TextView textView = (TextView) view.findViewById(R.id.title);
		textView.setText(label);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		imageView.setImageDrawable(drawable);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Only the message tab keeps its badge views. showMsgBadge depends on these references.
		if (tag.equals("tagMsg")) {
			this.mLayout_Badge_Msg = (RelativeLayout) view
					.findViewById(R.id.layout_badge);
			this.mTextView_Badge = (TextView) view.findViewById(R.id.badge);
		}

		tabSpec.setIndicator(view);
		tabSpec.setContent(id);

		tabHost.addTab(tabSpec);
	}

	@Override
	public void pushMessageReceiver(Message msg) {
		super.pushMessageReceiver(msg);

		// The flag is set before the push fetch starts.
		GlobalCode.isReceivePush = true;
		httpRequestPush();
	}

	@Override
	public void showBadge() {
		super.showBadge();

		showMsgBadge();
		mHomeFragment.showBadge();
	}

	public void showMsgBadge() {
		if (MySQL.mSQLiteDatabase != null) {
			int findPushMessageNoReadCount = MySQL.findPushMessageNoReadCount(
					Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));

			// A count of 3, for example, shows a badge reading "3". A count of zero or less hides
			// the badge and resets its text to "0".
			if (findPushMessageNoReadCount > 0) {
				this.mLayout_Badge_Msg.setVisibility(View.VISIBLE);
				this.mTextView_Badge.setText(String
						.valueOf(findPushMessageNoReadCount));
			} else {
				this.mLayout_Badge_Msg.setVisibility(View.GONE);
				this.mTextView_Badge.setText(String.valueOf(0));
			}

		}
	}
}
