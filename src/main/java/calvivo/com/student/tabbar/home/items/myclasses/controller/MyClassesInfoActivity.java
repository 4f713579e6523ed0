/*
 * Shows the details of one class, passed in by intent, as a read-only list. onCreate reads the
 * serialized TransferData and turns it into Cell rows, where each row's mType picks a layout. It
 * hands those rows to CustomAdapter, which inflates and fills one layout per type. A lesson-count
 * row holds buttons that open MyClassesRecordActivity with a request code and the same
 * TransferData. Going back brings the existing class list forward and then finishes this screen
 * after a short delay.
 */
package calvivo.com.student.tabbar.home.items.myclasses.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.myclasses.model.TransferData;

public class MyClassesInfoActivity extends MyAppCompatActivity {

    private CustomAdapter mCustomAdapter;
    /**
     * Read from the launching intent, and forwarded again by the adapter's button clicks. If the
     * extra is absent this is null, no adapter is set and the list stays empty.
     */
    private TransferData mTransferData;
    private ListView listView;
    /**
     * Created in onCreate and closed in onDestroy and in both HTTP callbacks.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclasses_info);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("课时" + "详情");
        mEnableHideKeyboard = false;

        listView = (ListView) findViewById(R.id.listView);
        mProgressDialog = GlobalCode.newProgressDialog(this);
        // The key "TransferData" must match the key that onClick uses when it forwards the same
        // object.
        mTransferData = (TransferData) getIntent().getSerializableExtra("TransferData");
        List<Cell> data = new ArrayList<>();

        if (mTransferData != null) {
            // type == 1 一对一 2集体课
            if (mTransferData.classType == 1) {
                // Only classType 1 takes this branch, and any other value builds the group layout
                // below. This branch yields four to six rows: header, level, teacher, room, then
                // the optional count and expiry rows.
                data.add(new Cell(mTransferData.subjectName, "一对一"));
                data.add(new Cell(R.mipmap.icon11, "课程级别", mTransferData.subjectLevelName));
                data.add(new Cell(R.mipmap.icon10, "授课教师", mTransferData.teacherName));
                data.add(new Cell(R.mipmap.icon14, "上课教室", mTransferData.classRoomName));
                // The remaining-count row appears only when the hide flag is exactly 0, and any
                // other value leaves it out. Appending "" turns the number into display text.
                if (mTransferData.hideStudentAppLessonCount == 0) {
                    data.add(new Cell(R.mipmap.icon18, "剩余节数", mTransferData.leftLessonCount + ""));
                }
                // A null validDate skips the expiry row rather than showing "null".
                if (mTransferData.validDate != null) {
                    data.add(new Cell(R.mipmap.icon13, "有效期截止", mTransferData.validDate + ""));
                }
            } else {

                // The group header gets no teacher or room rows of its own, because each sub-class
                // below adds its own pair.
                data.add(new Cell(mTransferData.subjectName, "集体课"));
                data.add(new Cell(R.mipmap.icon11, "课程级别", mTransferData.subjectLevelName));
                if (mTransferData.hideStudentAppLessonCount == 0) {
                    data.add(new Cell(R.mipmap.icon18, "剩余节数", mTransferData.leftLessonCount + ""));
                }
                if (mTransferData.validDate != null) {
                    data.add(new Cell(R.mipmap.icon13, "有效期截止", mTransferData.validDate + ""));
                }

                // Each sub-class adds three rows: a title plus teacher and room. For example, two
                // sub-classes add six rows after the two to four course rows.
                if (mTransferData.subClassList != null) {
                    // 集体课列表
                    for (Map subClass : mTransferData.subClassList) {
                        // These defaults replace a missing or null map value with a dash instead
                        // of empty text.
                        String className = "--", teacherName = "--", classRoomName = "--";
                        if (subClass.get("className") != null) {
                            className = (String) subClass.get("className");
                        }
                        if (subClass.get("teacherName") != null) {
                            teacherName = (String) subClass.get("teacherName");
                        }
                        if (subClass.get("classRoomName") != null) {
                            classRoomName = (String) subClass.get("classRoomName");
                        }

                        // Type 2 takes only content, so mTitle and mIcon stay unset for the
                        // sub-class title row.
                        data.add(new Cell(2, className));
                        data.add(new Cell(3, R.mipmap.icon10, "授课教师", teacherName));
                        data.add(new Cell(3, R.mipmap.icon14, "上课教室", classRoomName));
                    }
                }

            }

            // The adapter keeps this list as its mData, so row order here is display order.
            mCustomAdapter = new CustomAdapter(this, data);
            listView.setAdapter(mCustomAdapter);
        }

        GlobalCode.print("MyClassesInfoActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ MyClassesInfoActivity onDestroy");
        // Dismissing here keeps the dialog from outliving the activity's window.
        mProgressDialog.dismiss();
    }


    @Override
    public void goBack() {
        Intent newAct = new Intent(this, MyClassesActivity.class);
        // REORDER_TO_FRONT moves an existing MyClassesActivity in the task to the top instead of
        // stacking a new copy.
        newAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(newAct);

        // 延迟300毫秒关闭
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This runs on the worker thread once the 300 ms sleep ends. If the sleep is
            // interrupted, the stack trace is printed and finish still runs.
            finish();

        }).start();
    }

    /**
     * One list row. mType selects the layout in getView, and the other fields are filled only as
     * far as that type needs. mIcon is a drawable resource id and stays 0 when unset.
     */
    public class Cell {
        public String mTitle;
        public String mContent;
        public int mIcon;
        public int mType; //0 标题+内容, 1头像+标题+内容 2集体课班级标题 3集体课班级头像+标题+内容 4剩余节数
        /**
         * The names do not follow the values: kTYPE3 is 4 and kTYPE_GRAY is 5. All six values, 0
         * to 5, must stay below getViewTypeCount.
         */
        public static final int kTYPE1 = 0;
        public static final int kTYPE2 = 1;
        public static final int kTYPE3 = 4;
        public static final int kTYPE_SUB_TITLE = 2;
        public static final int kTYPE_SUB_ITEM = 3;
        public static final int kTYPE_GRAY = 5;

        /**
         * This gives a spacer row with no text or icon.
         */
        public Cell() {
            mType = kTYPE_GRAY;
        }

        public Cell(String title, String content) {
            this.mTitle = title;
            this.mContent = content;
            this.mType = kTYPE1;
        }

        public Cell(int icon, String title, String content) {
            this.mIcon = icon;
            this.mTitle = title;
            this.mContent = content;
            this.mType = kTYPE2;
        }

        /**
         * The caller picks the type; onCreate passes 3 here for the sub-class teacher and room
         * rows.
         */
        public Cell(int type, int icon, String title, String content) {
            this.mIcon = icon;
            this.mTitle = title;
            this.mContent = content;
            this.mType = type;
        }


        // 剩余学次
        public Cell(String content) {
            // mContent is expected to hold three comma-separated counts, which getView splits
            // apart.
            this.mContent = content;
            this.mType = kTYPE3;
        }

        // 子班级
        public Cell(int type, String content) {
            this.mContent = content;
            this.mType = type;
        }

    }

    private class CustomAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * These hold the buttons of the most recently bound lesson-count row, and each bind
         * overwrites them. onClick tells the pressed button apart by comparing against these
         * fields.
         */
        private Button mBtnLearned, mBtnLeave, mBtnAbsent;

        private Context mContext;
        private LayoutInflater mInflater = null;

        public List<Cell> mData;


        public CustomAdapter(Context context, List<Cell> data) {
            mContext = context;
            mData = data;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled, this makes rows neither selectable nor highlighted, while
            // buttons inside a row still receive their own clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning mType means ListView only hands back a convertView inflated for the same
            // type. That lets each branch below reuse a non-null view without checking its layout.
            return mData.get(position).mType;
        }

        @Override
        public int getViewTypeCount() {
            // This must exceed the largest mType, 5. A smaller count would let getItemViewType
            // return an out-of-range type.
            return 6;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Cell data = (Cell) this.getItem(position);
            View view = convertView;
            ImageView imageView;
            TextView textView_title, textView_content, textViewRecord, textViewNumberLearned, textViewNumberLeave, textViewNumberAbsent;
            int type = getItemViewType(position);
            // Each branch inflates its layout only when there is no recycled view, then looks up
            // its children and binds them again every time.
            if (type == Cell.kTYPE1) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesinfo_row1, parent, false);
                }
                textView_title = (TextView) view.findViewById(R.id.textView_title);
                textView_content = (TextView) view.findViewById(R.id.textView_content);
                textView_title.setText(data.mTitle);
                textView_content.setText(data.mContent);

            } else if (type == Cell.kTYPE2) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesinfo_row2, parent, false);
                }
                imageView = (ImageView) view.findViewById(R.id.img_title);
                textView_title = (TextView) view.findViewById(R.id.textView_title);
                textView_content = (TextView) view.findViewById(R.id.textView_content);
                imageView.setImageResource(data.mIcon);
                textView_title.setText(data.mTitle);
                textView_content.setText(data.mContent);

            } else if (type == Cell.kTYPE_SUB_TITLE) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesinfo_row2subclass, parent, false);
                }
                textView_content = (TextView) view.findViewById(R.id.textView_content);
                textView_content.setText(data.mContent);
            } else if (type == Cell.kTYPE_SUB_ITEM) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesinfo_row2subitem, parent, false);
                }
                imageView = (ImageView) view.findViewById(R.id.img_title);
                textView_title = (TextView) view.findViewById(R.id.textView_title);
                textView_content = (TextView) view.findViewById(R.id.textView_content);
                imageView.setImageResource(data.mIcon);
                textView_title.setText(data.mTitle);
                textView_content.setText(data.mContent);
            }  else if (type == Cell.kTYPE_GRAY) {
                // The spacer layout has nothing to bind.
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesspace_row, parent, false);
                }
            } else if (type == Cell.kTYPE3) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_myclassesinfo_row3, parent, false);
                }
                textViewRecord = (TextView) view.findViewById(R.id.tv_Learned);
                TextView textViewLeave = (TextView) view.findViewById(R.id.tv_Leave);
                TextView textViewAbsent = (TextView) view.findViewById(R.id.tv_Absent);


                // setFlags replaces the whole flag set, so only underlining remains on these
                // paints.
                textViewRecord.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                textViewLeave.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                textViewAbsent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

                textViewNumberLearned = (TextView) view.findViewById(R.id.textView_Learned);
                textViewNumberLeave = (TextView) view.findViewById(R.id.textView_Leave);
                textViewNumberAbsent = (TextView) view.findViewById(R.id.textView_Absent);

                // For example, "5,1,0" shows "5节", "1节" and "0节". Content with any other number of
                // parts, such as "5,1", shows "0节" in all three.
                String[] array = data.mContent.split(",");
                if (array.length == 3) {
                    textViewNumberLearned.setText(array[0] + "节");
                    textViewNumberLeave.setText(array[1] + "节");
                    textViewNumberAbsent.setText(array[2] + "节");

                } else {
                    textViewNumberLearned.setText("0节");
                    textViewNumberLeave.setText("0节");
                    textViewNumberAbsent.setText("0节");
                }

                mBtnLearned = (Button) view.findViewById(R.id.btnLearned);
                mBtnLeave = (Button) view.findViewById(R.id.btnLeave);
                mBtnAbsent = (Button) view.findViewById(R.id.btnAbsent);

                // The adapter itself is the listener, so onClick must work out which of the three
                // buttons was pressed.
                mBtnLearned.setOnClickListener(this);
                mBtnLeave.setOnClickListener(this);
                mBtnAbsent.setOnClickListener(this);

            }

            return view;
        }


		@Override
		public void onClick(View v) {

			Intent intent = new Intent(mContext, MyClassesRecordActivity.class);

			// View does not override equals, so this compares identity with the stored buttons. A
			// click that matches none of them starts the activity without a RequestType extra.
			if (v.equals(mBtnLearned)){
				intent.putExtra("RequestType", 2);//请求类型-记录
			}
			else if (v.equals(mBtnLeave)) {
				intent.putExtra("RequestType", 3);//请求类型-请假
			}else if (v.equals(mBtnAbsent)){
				intent.putExtra("RequestType", 4);//请求类型-旷课
			}
            // The outer activity's data is sent no matter which row was bound.
            intent.putExtra("TransferData", mTransferData);//传递课程信息
			startActivity(intent);
			// The slide animation is set right after startActivity so it applies to this
			// transition.
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		}

	}




    @Override
    public void onStringFinishLoading(MyHttpRequest downloader, String result) {
        // Success only closes the progress dialog; the response text is not read here.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    @Override
    public void onStringFailWithError(MyHttpRequest downloader) {
        // Failure does the same as success: it closes the dialog and nothing more.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }
}
