/*
 * Shows one attendance record that the launching screen passes in as a serialized "TransferData"
 * extra, as a read-only list of rows, and sets up a bottom bar from a global config flag and the
 * record's dissent fields. The confirm button sends a status update with status 1 through
 * mHttpRequestSubmit. The reply comes back through onStringFinishLoading, which closes the
 * progress dialog and, on success, finishes this screen with RESULT_OK. The appeal button opens
 * ClockInLogDetailAppealActivity for a result, and an OK result from it also finishes this screen
 * with RESULT_OK.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.clockinlog.controller.ClockInLogActivity;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataAppealDetail;
import code.common.model.Connection;

// 考勤记录-详情
public class ClockInLogDetailActivity extends MyAppCompatActivity implements View.OnClickListener {



    //////////////////////////
    // region > 变量定义
    //////////////////////////

    private ProgressDialog mProgressDialog;

    private ListView mListView;
    /**
     * Outer bottom bar; it is collapsed to zero height when no status applies.
     */
    private LinearLayout mLinearLayoutBar;
    /**
     * Holds the confirm and appeal buttons; it is hidden once the record counts as confirmed, so
     * neither action can be sent again.
     */
    private LinearLayout mLinearLayoutButton;
    private Button mBtnSubmit;
    private Button mBtnAppeal;
    private TextView mTextViewText;
    /**
     * Single request object used only for confirming; onStringFinishLoading matches replies
     * against it, and onDestroy cancels it.
     */
    private MyHttpRequest mHttpRequestSubmit;

    private TransferDataAppealDetail mTransferDataAppealDetail;  //  传递进来的数据
    private CustomAdapter mCustomAdapter;
    /**
     * One list row; the constructor used sets mType, and the adapter picks the row layout from it.
     * The three type values 0, 1 and 2 must stay below getViewTypeCount (3), because ListView
     * requires view types in that range.
     */
    private class Cell {
        public static final int kTYPE1 = 0;
        public static final int kTYPE2 = 1;
        public static final int kTYPE3 = 2;
        public String mTitle;
        public String mContent;
        public int mType;
        public int mIcon;
        /**
         * Header row: the course name with "one-to-one" or "group class" beside it, with no icon.
         */
        public Cell(String title, String content) {
            mTitle = title;
            mContent = content;
            mType = kTYPE1;
        }
        /**
         * Labelled detail row with an icon resource id.
         */
        public Cell(int icon,String title, String content) {
            mIcon = icon;
            mTitle = title;
            mContent = content;
            mType = kTYPE2;
        }
        /**
         * Note row with content only; mTitle stays null and mIcon stays 0, and the row3 layout
         * reads neither.
         */
        public Cell(String content) {
            mContent = content;
            mType = kTYPE3;
        }
    }

    // endregion


    //////////////////////////
    // region > 页面控制
    //////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_clockinlog_detail);

        // 导航栏
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("课时详情");

        // 获取传递进来的数据
        Intent intent = getIntent();
        // The rows below are built only when this is non-null; without it the list starts empty.
        mTransferDataAppealDetail = (TransferDataAppealDetail)intent.getSerializableExtra("TransferData");

        // 键盘
        mEnableHideKeyboard = false;

        // 控件
        mListView = findViewById(R.id.listView);
        mLinearLayoutBar = findViewById(R.id.linearLayout_bar);
        mLinearLayoutButton = findViewById(R.id.linearLayout_button);
        mBtnSubmit = findViewById(R.id.btnSubmit);
        mBtnAppeal = findViewById(R.id.btnAppeal);
        mTextViewText = findViewById(R.id.textView_text);
        mBtnSubmit.setOnClickListener(this);
        mBtnAppeal.setOnClickListener(this);

        // 网络
        mHttpRequestSubmit = new MyHttpRequest(this);

        // 用户进度条
        mProgressDialog = GlobalCode.newProgressDialog(ClockInLogDetailActivity.this);

        // 初始化数据
        mHttpRequestSubmit.mRequestMethod = "POST";
        List<Cell> datalist = new ArrayList<Cell>();
        if (mTransferDataAppealDetail != null) {
            // Comparing through Integer.valueOf(1).equals means any course type other than 1,
            // including null, is shown as a group class.
            if (Integer.valueOf(1).equals(mTransferDataAppealDetail.mCourseType)) {
                datalist.add(new Cell(mTransferDataAppealDetail.mCourseName, "一对一"));
            }
            else {
                datalist.add(new Cell(mTransferDataAppealDetail.mCourseName, "集体课"));
            }
            datalist.add(new Cell(R.mipmap.icon11, "课程级别", mTransferDataAppealDetail.mSubjectLevelName));
            datalist.add(new Cell(R.mipmap.icon15, "主教老师", mTransferDataAppealDetail.mTeacherName));
            // Concatenating with "" turns the count and time fields into strings for the content
            // TextView.
            datalist.add(new Cell(R.mipmap.icon12, "扣减课时", mTransferDataAppealDetail.mClockUseLessonCount + ""));
            datalist.add(new Cell(R.mipmap.icon13, "上课时间", mTransferDataAppealDetail.mClassTime + ""));
            datalist.add(new Cell(R.mipmap.icon100, "考勤时间", mTransferDataAppealDetail.mCreateTime + ""));
        }

        // 底部状态栏
        int kNONE = -1;     // 不显示任何东西
        int kEXPIRE = 0;    // 请在x月x日x时前确认
        int kOK1 = 1;       // 已自动确认
        int kOK2 = 2;       // 已确认
        int state = kNONE;
        // The bar state is worked out only when the global flag is 1; otherwise it stays kNONE and
        // the bar collapses. Example: dissent status null and expire flag 0 gives kEXPIRE; status
        // 0 and expire flag 1 gives kOK1; status 1 gives kOK2; any other status, such as 2, gives
        // kNONE.
        if (GlobalCode.studentAppConfirmClassClockIn == 1) {
            if ((mTransferDataAppealDetail.mDissentStatus == null) || (mTransferDataAppealDetail.mDissentStatus.equals(0))) {
                if (mTransferDataAppealDetail.mIsDissentExpire.equals(0)) {
                    state = kEXPIRE;  // 请在 年 月 日 前确认
                }
                else {
                    state = kOK1;     // 已自动确认
                }
            }
            else {
                if (mTransferDataAppealDetail.mDissentStatus.equals(1)) {
                    state = kOK2;    // 已确认
                }
                else {
                    state = kNONE;
                }
            }
        }
        // INVISIBLE alone would still reserve the bar's space, so the height is also forced to 0
        // to give that space back to the list.
        if (state == kNONE) {
            // 消失
            ViewGroup.LayoutParams layoutParams = mLinearLayoutBar.getLayoutParams(); //取底部栏当前的布局参数
            layoutParams.height = 0;   // 高度强制设成0
            mLinearLayoutBar.setLayoutParams(layoutParams);   // 使设置好的布局参数应用到底部栏上
            mLinearLayoutBar.setVisibility(View.INVISIBLE);
        }
        else if (state == kEXPIRE) {
            // The deadline note is added as the last list row (type 3), and the status text is
            // hidden, which leaves both buttons usable.
            String string = String.format("*如对考勤课时存在疑惑，请于%s前，点击“课时有误”进行申诉。", mTransferDataAppealDetail.mDissentExpireTime);
            datalist.add(new Cell(string + ""));
            mTextViewText.setVisibility(View.INVISIBLE);
        }
        else if (state == kOK1) {
            // For both confirmed states, the buttons are hidden and only the status text shows.
            mLinearLayoutButton.setVisibility(View.INVISIBLE);
            mTextViewText.setText("已自动确认课时");
        }
        else if (state == kOK2) {
            mLinearLayoutButton.setVisibility(View.INVISIBLE);
            mTextViewText.setText("已确认课时");
        }


        // 列表
        mCustomAdapter = new CustomAdapter(this, datalist);
        // The adapter keeps a reference to datalist, so the rows are fixed once this line has run.
        mListView.setAdapter(mCustomAdapter);

        GlobalCode.print("~ ClockInLogDetailActivity onCreate");
    }


    @Override
    protected void onDestroy() {
        // Cancelling the request and dismissing the dialog here ends any pending confirm along
        // with the screen.
        super.onDestroy();
        GlobalCode.print("~ ClockInLogDetailActivity onDestroy");
        // 关闭网络
        mHttpRequestSubmit.requestCancel();
        // 关闭对话框
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        // Leaving this way reports RESULT_CANCELED, unlike a successful confirm or appeal, which
        // both report RESULT_OK.
        Intent intent = new Intent(ClockInLogDetailActivity.this, ClockInLogActivity.class);
        //清除back_to之前的所有Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ClockInLogDetailActivity.this.setResult(RESULT_CANCELED, intent);
        ClockInLogDetailActivity.this.finish();
        // 动画
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    // endregion

    // region > 按键
    @Override
    public void onClick(View view) {
        // The request is started first and the dialog shown after it; either network callback
        // closes the dialog again.
        if (view.equals(mBtnSubmit)) {
            httpRequestSubmit(GlobalCode.token, GlobalCode.studentID);
            // 加载等待
            mProgressDialog.setMessage("加载中...");
            mProgressDialog.show();
        }
        else if (view.equals(mBtnAppeal)) {
            Intent intent = new Intent(ClockInLogDetailActivity.this,  ClockInLogDetailAppealActivity.class);
            intent.putExtra("TransferData", mTransferDataAppealDetail);  // 传递数据
            // onActivityResult does not check the request code, so any RESULT_OK from the appeal
            // screen is acted on.
            startActivityForResult(intent, 999);   // REQUEST_CODE == 999
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }


    // endregion

    // region -> 网络

    private void httpRequestSubmit(String token, String userid) {


        List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
        parameters.add((new MyHttpParameters("token", token)));
        parameters.add((new MyHttpParameters("studentId", userid)));
        // The teacher and record ids come from the passed-in record; status 1 is the same value
        // that the bar logic above shows as confirmed.
        parameters.add((new MyHttpParameters("teacherId", "" + mTransferDataAppealDetail.mTeacherId)));
        parameters.add((new MyHttpParameters("clockInLogId", "" + mTransferDataAppealDetail.mClockInLogId)));
        parameters.add((new MyHttpParameters("status", "" + 1)));
        // The parameters are appended to the URL as a query string, even though the request method
        // was set to POST in onCreate.
        String url = Connection.kURL_CLOCK_IN_LOG_UPDATE_STATUS + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestSubmit.requestString(url);

    }

    /**
     * Both callbacks close the dialog first; only a reply to mHttpRequestSubmit is parsed.
     */
    @Override
    public void onStringFinishLoading(MyHttpRequest request, String data) {
        // 加载进度条取消
        mProgressDialog.cancel();
        mProgressDialog.hide();

        if (request.equals(mHttpRequestSubmit)) {
            parserSubmit(data);
            return;
        }
    }
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // 加载进度条取消
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }
    private void parserSubmit(String data) {
        try {
            // A non-null object from mJsonParser.error is treated as success. A null result shows
            // nothing here and leaves the screen open.
            JSONObject jsonObject = mJsonParser.error(data);
            if (jsonObject != null) {
                if (jsonObject != null) {
                    // 提示信息
                    Toast toast = Toast.makeText(ClockInLogDetailActivity.this, "操作成功", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Intent intent = new Intent(ClockInLogDetailActivity.this, ClockInLogActivity.class);
                    //清除back_to之前的所有Activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The caller receives RESULT_OK, the same result this screen passes on after a
                    // successful appeal.
                    ClockInLogDetailActivity.this.setResult(RESULT_OK, intent);
                    ClockInLogDetailActivity.this.finish();
                    // 动画
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        }
        catch (JSONException e) {
            // Json格式错误
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful appeal closes this screen too, so the caller gets RESULT_OK; a cancelled
        // appeal leaves the detail screen open.
        if (resultCode == RESULT_OK) {
            ClockInLogDetailActivity.this.setResult(RESULT_OK);
            ClockInLogDetailActivity.this.finish();
        }
    }
    // endregion


    //////////////////////////
    // region > 列表
    //////////////////////////

    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext;
        public List<Cell> mData = null;
        public CustomAdapter(Context context, List<Cell> list) {
            mInflater = LayoutInflater.from(context);
            mData = list;
        }
        @Override
        public int getCount() {
            return  mData.size();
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
        public int getViewTypeCount() {
            return 3;
        }
        /**
         * Every row is disabled, which makes the list display-only, with no clicks or selection
         * highlight.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public int getItemViewType(int position) {
            return mData.get(position).mType;
        }

        /**
         * Every call rebinds all fields, because a recycled view still holds the previous row's
         * text and icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = (Cell)getItem(position);
            int type = getItemViewType(position);
            if (type == Cell.kTYPE1) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_clockinlog_detail_row1, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.textView_title);
                TextView content = (TextView) convertView.findViewById(R.id.textView_content);
                title.setText(cell.mTitle);
                content.setText(cell.mContent);
            }
            else if (type == Cell.kTYPE2){
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_clockinlog_detail_row2, parent, false);
                }
                ImageView img = (ImageView) convertView.findViewById(R.id.img_title);
                TextView title = (TextView) convertView.findViewById(R.id.textView_title);
                TextView content = (TextView) convertView.findViewById(R.id.textView_content);
                img.setImageResource(cell.mIcon);
                title.setText(cell.mTitle);
                content.setText(cell.mContent);
            }
            else if (type == Cell.kTYPE3){
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_clockinlog_detail_row3, parent, false);
                }
                TextView content = (TextView) convertView.findViewById(R.id.textView_content);
                content.setText(cell.mContent);
            }


            return convertView;
        }
    }

    // endregion



}
