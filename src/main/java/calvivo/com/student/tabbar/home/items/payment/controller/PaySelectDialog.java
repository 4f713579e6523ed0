/*
 * Shows a full-width dialog anchored to the bottom of the screen, listing payment options as
 * strings with a pay button and a cancel button. The host passes in the options through setList
 * and a listener through setCallBack before showing it. onCreateDialog builds the list and checks
 * the first row, and the option list survives recreation through the saved-state bundle. Pay
 * reports the checked option, or null when nothing is recorded as checked, and then closes the
 * dialog.
 */
package calvivo.com.student.tabbar.home.items.payment.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.payment.view.PaySelectDialogAdapter;

/**
 * 订单支付选择弹出列表
 */
public class PaySelectDialog extends DialogFragment implements View.OnClickListener  {
	private ListView mListView;
	private List<String> mList;

	private Button mButtonPay;
	private Button mButtonCancel;

	private PaySelectCallBack mCallBack = null;

	/**
	 * Copies the items into a list this dialog owns and reuses that list on later calls; the
	 * argument must be non-null, or the loop throws.
	 */
	public void setList(List<String> list) {
		if(mList != null) {
			mList.clear();
		}else {
			mList = new ArrayList();
		}

		for(String str : list) {
			mList.add(str);
		}
	}

	public void setCallBack(PaySelectCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mList != null) {
			outState.putStringArrayList("pay_select_list", new ArrayList<String>(mList));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The saved list is read back only when no list was set on this instance, as after
		// recreation. mList must be non-null past this point, because its size is read below.
		if (mList == null && savedInstanceState != null) {
			mList = savedInstanceState.getStringArrayList("pay_select_list");
		}
		Dialog dialog = new Dialog(getActivity(),R.style.HomeSchoolDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pay_select_dialog);
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.BOTTOM;
		windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(windowParams);

		mListView = (ListView) dialog.findViewById(R.id.listView);
		mButtonPay = (Button) dialog.findViewById(R.id.btn_pay);
		mButtonCancel = (Button) dialog.findViewById(R.id.btn_close);
		PaySelectDialogAdapter mAdapter = new PaySelectDialogAdapter(getContext(),mList);
		mListView.setAdapter(mAdapter);
		// With at least one option, row 0 is checked up front so it is the default selection.
		if (mList.size() > 0 ) {
			mListView.setItemChecked(0, true);
		}
		mButtonPay.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);

		return dialog;
	}

	/*
	 * 监听按钮的点击事件
	 * */
	@Override
	public void onClick(View view) {
		if (view.equals(mButtonPay) ) {
			//要考虑到单选时item不选中的情况
			SparseBooleanArray sparseBooleanArray = mListView.getCheckedItemPositions();
			// keyAt(0) is the lowest position the list has recorded. Its value can be false when
			// that row was unchecked; then no callback is made, but the dialog still closes.
			if (sparseBooleanArray.size() > 0) {
				int index = sparseBooleanArray.keyAt(0);

				if (sparseBooleanArray.valueAt(0)) {
					String str = (String) mListView.getAdapter().getItem(index);
					if(mCallBack != null) {
						mCallBack.onPaySelectClickItem(this,str);
					}
				}
			}else if (mCallBack != null) {
				mCallBack.onPaySelectClickItem(this,null);
			}
			dismiss();
		}else if(view.equals(mButtonCancel)){
			dismiss();
		}
	}

}
