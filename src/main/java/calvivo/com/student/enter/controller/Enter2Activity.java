/*
 * Lists the schools passed in the "schoolArr" extra, each as a map, and opens the home screen for
 * the one tapped. The navigation bar's back button appears only when the "goback" extra is true.
 * goBack then brings Enter1Activity forward and finishes this screen shortly after. The inner
 * adapter renders four fields of each school map into a row.
 */
package calvivo.com.student.enter.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import java.util.List;
import java.util.Map;

import calvivo.com.student.R;

public class Enter2Activity extends MyAppCompatActivity
		implements AdapterView.OnItemClickListener {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置页面布局文件
		setContentView(R.layout.activity_enter2);

		// Defaults to false, so the left navigation button keeps its layout visibility unless the
		// caller asks for it.
		Boolean goBack = getIntent().getBooleanExtra("goback", false);
		if (goBack) {
			mNavigationBarLeft.setVisibility(View.VISIBLE);
		}
		mNavigationBarTitle.setText("选择校区");

		Bundle extras = getIntent().getExtras();
		List schoolArr = (List) extras.get("schoolArr");

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		CustomAdapter adapter = new CustomAdapter(this, schoolArr);
		listView.setAdapter(adapter);

		//输出打印信息
		GlobalCode.print("Enter2Activity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//输出打印信息
		GlobalCode.print("~ Enter2Activity onDestroy");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomAdapter adapter = (CustomAdapter) parent.getAdapter();
		// The tapped map is handed unchanged to mJsonParser.gotoHome, the same call Enter1Activity
		// makes when a student has only one school.
		Map schoolData = (Map) adapter.mData.get(position);

		mJsonParser.gotoHome(schoolData);
	}

	@Override
	public void goBack() {
		Intent intent = new Intent(this, Enter1Activity.class);
		// REORDER_TO_FRONT brings an existing Enter1Activity instance forward instead of creating
		// a new one, so its list is kept.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// finish() runs after a 300 ms pause on a separate thread, so Enter1Activity is brought
		// forward before this screen closes.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			finish();
		}).start();
	}

	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List mData;

		private CustomAdapter(Context context, List data) {
			mInflater = null;
			mData = data;

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_enter2_row, parent, false);
            }

            TextView textViewName = (TextView) convertView.findViewById(R.id.txtCompanyName);
            TextView textViewSchool = (TextView) convertView.findViewById(R.id.textView_school);
            TextView textViewAddress = (TextView) convertView.findViewById(R.id.textView_address);
            TextView textViewPhone = (TextView) convertView.findViewById(R.id.textView_phone);

			// Each element must be a Map whose four values are CharSequence, such as String. Any
			// other type throws ClassCastException here.
			Map schoolData = (Map) mData.get(position);

            // A missing key yields null, which setText shows as empty text.
            textViewName.setText((CharSequence) schoolData.get("companyName"));
            textViewSchool.setText((CharSequence) schoolData.get("schoolName"));
            textViewAddress.setText((CharSequence) schoolData.get("schoolAddress"));
            textViewPhone.setText((CharSequence) schoolData.get("schoolPhone1"));

			return convertView;
		}
	}
}
