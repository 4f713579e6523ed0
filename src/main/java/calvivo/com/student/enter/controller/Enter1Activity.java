/*
 * Shows a list of student names passed in by the caller and, on a tap, routes to the next screen
 * based on how many schools that student has. onCreate reads two lists from the intent extras:
 * mergeArr feeds the adapter's rows, while studentArr is kept for the click handler. onItemClick
 * looks up the tapped name with LoginBasicActivity.findSchoolList and hands the outcome to
 * mJsonParser.
 */
package calvivo.com.student.enter.controller;

import android.content.Context;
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
import calvivo.com.student.login.controller.LoginBasicActivity;

public class Enter1Activity extends MyAppCompatActivity
		implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Full list from the "studentArr" extra, kept only so onItemClick can search it for the tapped
	 * student's schools.
	 */
	private List studentArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置页面布局文件
		setContentView(R.layout.activity_enter1);

		mNavigationBarTitle.setText("学员选择");

		Bundle extras = getIntent().getExtras();
		// Both extras are read without a null check, so the starting intent must carry them.
		studentArr = (List) extras.get("studentArr");
		List mergeArr = (List) extras.get("mergeArr");

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		CustomAdapter adapter = new CustomAdapter(this, mergeArr);
		listView.setAdapter(adapter);

		//输出打印信息
		GlobalCode.print("Enter1Activity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//输出打印信息
		GlobalCode.print("~ Enter1Activity onDestroy");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomAdapter adapter = (CustomAdapter) parent.getAdapter();
		String student = adapter.mData.get(position);

		List schoolList = LoginBasicActivity.findSchoolList(student, studentArr);
		// One school goes straight to home and more than one opens the school chooser. An empty
		// result leaves the user on this screen with no feedback.
		if (schoolList.size() == 1) {
			Map schoolData = (Map) schoolList.get(0);
			mJsonParser.gotoHome(schoolData);
		}
		else if (schoolList.size() > 1) {
			mJsonParser.gotoEnter2(schoolList, true);
		}
    }

	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Public so onItemClick can read the tapped row's name back through parent.getAdapter().
		 */
		public List<String> mData;

		private CustomAdapter(Context context, List<String> data) {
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
			// Reuses the recycled row view when the list passes one, and inflates a new row only
			// when it is null.
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_enter1_row, parent, false);
            }

            TextView textViewName = (TextView) convertView.findViewById(R.id.textView_name);
			textViewName.setText(mData.get(position));

			return convertView;
		}
	}
}
