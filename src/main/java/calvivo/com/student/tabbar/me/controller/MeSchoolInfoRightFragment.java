/*
 * Shows the subject names for the school whose id arrives in the hosting activity's intent extra
 * "id". onCreateView inflates the layout, and onActivityCreated wires up the list, the no-data
 * image, the request helper and the progress dialog, so the public httpRequest() must only be
 * called after that. httpRequest() sends one request for the fragment's lifetime. The reply comes
 * back through onStringFinishLoading, which closes the dialog and passes the text to parser.
 * parser builds Cell rows and installs a fresh CustomAdapter.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class MeSchoolInfoRightFragment extends MyFragment {

	private View mView;

	private ImageView mImageView_nodata;

	private ProgressDialog mProgressDialog;

	private String mReceiveId;

	private MyHttpRequest mHttpRequest;
	/**
	 * This flag is set by the first httpRequest() call, and later calls check it and do nothing.
	 */
	private boolean mInitialized = false;

	private ListView mListView;
	private CustomAdapter mCustomAdapter;

	/**
	 * This is the row model, and this fragment fills only mTitle, passing null for the other three
	 * fields.
	 */
	private class Cell {

		public String mTitle;
		public String mName;
		public String mType;
		public String mMinute;

		public Cell(String title, String name, String type, String minute) {

			this.mTitle = title;
			this.mName = name;
			this.mType = type;
			this.mMinute = minute;
		}
	}

	/**
	 * The adapter wraps a fixed list, and parser creates a new instance on each parse instead of
	 * changing mData.
	 */
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public List<Cell> mData;

		public CustomAdapter(Context context, List<Cell> data) {

			this.mData = data;

			this.mInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			// Recycled row views are reused and a row is inflated only when none is offered; each
			// row shows just the cell's title in R.id.textView.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_me_school_info_row, viewGroup, false);
			}

			Cell cell = (Cell) getItem(position);

			TextView textView_1 = (TextView) convertView.findViewById(R.id.textView);
			textView_1.setText(cell.mTitle);

			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_me_schoolinfo_right, viewGroup, false);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = (ListView) mView.findViewById(R.id.listView);

		AbsListView.LayoutParams layoutParams;
		// A blank footer 16 dp tall adds space below the last row.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalCode.dpToPx(getContext(), 16));
		View view = new View(getContext());
		view.setLayoutParams(layoutParams);
		mListView.addFooterView(view);

		mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);

		mHttpRequest = new MyHttpRequest(this);

		mProgressDialog = GlobalCode.newProgressDialog(getActivity());

		// The id is read once here and is later sent as schoolId.
		mReceiveId = getActivity().getIntent().getStringExtra("id");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing here releases the progress dialog window when the fragment is destroyed.
		mProgressDialog.dismiss();
	}

	public void httpRequest() {
		if (!mInitialized) {
			mInitialized = true;
			httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mReceiveId);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.show();
		}
	}

	/**
	 * Builds the query from token, studentId and schoolId and appends it to the subject-list URL.
	 */
	private void httpRequest(String username, String token, String studentId, String schooId) {

		List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();

		MyHttpParameters parameter_2 = new MyHttpParameters("token", token);
		parameters.add(parameter_2);

		MyHttpParameters parameter_3 = new MyHttpParameters("studentId", studentId);
		parameters.add(parameter_3);

		MyHttpParameters parameter_4 = new MyHttpParameters("schoolId", schooId);
		parameters.add(parameter_4);

		String string = MyHttpParameters.parameterstoString(parameters);
		String url = Connection.kURL_SUBJECT_LIST + string;
		mHttpRequest.requestString(url);
	}

	@Override
	public void onStringFinishLoading(MyHttpRequest httpRequest, String string) {

		// The dialog closes before parsing, and the failure callback closes it too, so a failed
		// load leaves the list as it was.
		mProgressDialog.cancel();
		mProgressDialog.hide();
		parser(string);
	}

	@Override
	public void onStringFailWithError(MyHttpRequest httpRequest) {

		mProgressDialog.cancel();
		mProgressDialog.hide();
	}

	private void parser(String string) {
		GlobalCode.print(string);
		try {
			// Parsing continues only when mJsonParser.error returns a non-null object.
			JSONObject jsonObject = mJsonParser.error(string);
			if (null != jsonObject) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				if (jsonArray.length() > 0) {
					// Subjects sit in the first element of data, which is itself an array; for
					// example, data = [[{subjectName:A},{subjectName:B}]] gives rows A and B. If
					// data is empty, the adapter and the no-data image are left as they were.
					JSONArray jsonArrays = jsonArray.getJSONArray(0);
					List<Cell> list = new ArrayList<MeSchoolInfoRightFragment.Cell>();
					for(int i = 0; i < jsonArrays.length(); i ++){
						JSONObject objects = jsonArrays.getJSONObject(i);
						String name = objects.getString("subjectName");
						Cell cell = new Cell(name, null, null, null);
						list.add(cell);
					}
					mCustomAdapter = new CustomAdapter(getContext(), list);
					mListView.setAdapter(mCustomAdapter);

					// The no-data image shows only when data[0] held no subjects.
					if (mCustomAdapter.mData.size() > 0) {
						mImageView_nodata.setVisibility(View.INVISIBLE);
					} else {
						mImageView_nodata.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
