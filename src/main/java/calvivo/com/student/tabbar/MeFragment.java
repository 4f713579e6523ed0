package calvivo.com.student.tabbar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.about.controller.AboutActivity;
import calvivo.com.student.tabbar.me.controller.MeAccountActivity;
import calvivo.com.student.tabbar.me.controller.MeSetPwdActivity;
import calvivo.com.student.tabbar.me.controller.MeStudentActivity;
import code.common.model.Connection;

/**
 * The "me" tab. Each info button opens its screen with a right-to-left slide, and the logout
 * button shows a progress dialog and then sends the logout request.
 */
public class MeFragment extends MyFragment implements View.OnClickListener, Handler.Callback {
	
	private View mView;
	private Button mBtnMyInfo;
	private Button mBtnSchoolInfo;
	private Button mBtnPassword;
	private Button mBtnAccount;
	private Button mBtnLogout;
	
	private ProgressDialog mProgressDialog;
	private MyHttpRequest mHttpRequestLogout;
	
	private Handler mHandler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_me, container, false);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mView was set in onCreateView, which runs before this method, so these lookups find the
		// inflated buttons.
		mBtnMyInfo = (Button) mView.findViewById(R.id.btn_my_info);
		mBtnSchoolInfo = (Button) mView.findViewById(R.id.btn_school_info);
		mBtnPassword = (Button) mView.findViewById(R.id.btn_pwd);
		mBtnAccount = (Button) mView.findViewById(R.id.btn_account);
		mBtnLogout = (Button) mView.findViewById(R.id.buttonLogout);
		mBtnMyInfo.setOnClickListener(this);
		mBtnSchoolInfo.setOnClickListener(this);
		mBtnPassword.setOnClickListener(this);
		mBtnAccount.setOnClickListener(this);
		mBtnLogout.setOnClickListener(this);
		// Replies to this request come back through onStringFinishLoading and
		// onStringFailWithError on this fragment.
		mHttpRequestLogout = new MyHttpRequest( this ); 
		mProgressDialog = GlobalCode.newProgressDialog(getActivity());
		mHandler = new Handler( MeFragment.this ); 
		
		GlobalCode.print("MeFragment onActivityCreated");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// The dialog and the request are created in onActivityCreated and are released with the
		// fragment.
		mProgressDialog.dismiss();
		mHttpRequestLogout.requestCancel();
	
		GlobalCode.print("~ MeFragment onDestroy");
	}

	@Override
	public void onClick(View view) {
		
		if ( view.equals( mBtnMyInfo ) )
		{
			this.startActivity(new Intent(getContext(), MeStudentActivity.class));
			this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		else if ( view.equals( mBtnSchoolInfo ) )
		{
			this.startActivity(new Intent(getActivity(), AboutActivity.class));
			this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		else if ( view.equals( mBtnPassword ) )
		{
			this.startActivity(new Intent(getContext(), MeSetPwdActivity.class));
			this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		else if ( view.equals( mBtnAccount ) )
		{
			this.startActivity(new Intent(getContext(), MeAccountActivity.class));
			this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		else if ( view.equals( mBtnLogout ) )
		{
			// The dialog is shown before the request starts. Both the success and the failure
			// callbacks close it.
			mProgressDialog.setMessage("注销中...");
			mProgressDialog.show();
			
			logout();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Message codes: 1 runs logout again, 2 sends the logout request with the current token,
		// and 3 closes the dialog and shows a network alert. Returning false lets the Handler's
		// own handleMessage run as well.
		switch (msg.what) {
		case 1:
			logout();
			break;
		case 2:
			mHttpRequestLogout.requestString(Connection.kURL_LOGOUT, GlobalCode.token);
			break;
		case 3:
			mProgressDialog.cancel();
			mProgressDialog.hide();
			
			GlobalCode.alert( getActivity() , "提示", "网络不稳定，请稍后重试！");
			break;
		default:
			break;
		}

		return false;
	}
	
	private void logout(){
		
		// Posting to the handler makes the request start on a later pass of the handler's loop,
		// after onClick has returned.
		mHandler.sendEmptyMessage( 2 ) ;
	}
	
	@Override
	public void onStringFinishLoading( MyHttpRequest myHttpRequest, String string)
	{
		mProgressDialog.cancel();
		mProgressDialog.hide();
		
		// The dialog closes on any reply, but only the body of the logout request is parsed.
		if ( myHttpRequest == mHttpRequestLogout )
		{
			this.parser( string );
		}
	}
	
	@Override
	public void onStringFailWithError( MyHttpRequest myHttpRequest)
	{
		mProgressDialog.cancel();
		mProgressDialog.hide();
	}
    
	/**
	 * The body is expected to hold an int "error" and a string "msg". Error 0 goes to login, and
	 * any other value alerts with "msg". If the body is not JSON or a key is missing, the
	 * exception is only printed and no alert appears.
	 */
	private void parser( String string ) {

		try {
            JSONObject jsonObject = new JSONObject( string );
            
            int error = jsonObject.getInt( "error" );

            if ( error == 0 ) {
                this.mJsonParser.gotoLogin();
            }
            else{
            	GlobalCode.alert(getActivity(), "提示", jsonObject.getString("msg"));
            }
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
    }

}
