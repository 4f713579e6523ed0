/*
 * Shows the details of one scheduled class, taken from the "TransferData" intent extra. onCreate
 * sets the navigation bar color and builds a list of Cell rows: class name, organization,
 * teachers, level, lessons left, a spacer, time, room and attendance. It hands these rows to a
 * CustomAdapter and then requests the full teacher list. When the reply reaches
 * onStringFinishLoading, parserListAllTeacher turns the assistant teacher ids into names, writes
 * them into the assistant row in place and refreshes the list. The progress dialog is shown after
 * the request is sent and closed by either callback, and onDestroy cancels the request.
 */
package calvivo.com.student.tabbar.home.items.schedule.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.schedule.model.TeacherInfo;
import calvivo.com.student.tabbar.home.items.schedule.model.TransferData;
import code.common.model.Connection;

public class ScheduleClassActivity extends MyAppCompatActivity {



    /**
     * The request object for the teacher list. onStringFinishLoading compares the finished request
     * with it to route the reply, and onDestroy cancels it.
     */
    private MyHttpRequest mHttpRequestListAllTeacher;
    private ProgressDialog mProgressDialog;

    // 排课资料
    private TransferData mTransferData;

    // 自定义ListView
    private ListView listView;
    /**
     * parserListAllTeacher reads this adapter's mData to find the assistant row. The adapter is
     * created only when mTransferData is non-null.
     */
    private CustomAdapter mCustomAdapter;

    // color
    static final int kCOLOR1 = 0xFF7053ED;
    static final int kCOLOR2 = 0xFF52AF00;
    static final int kCOLOR3 = 0xFFFF3A64;
    static final int kCOLOR4 = 0xFFFF8A0C;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_class);

        this.mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("课程信息");



        // 获取界面上的组件
        listView = (ListView)findViewById(R.id.listView);


        Intent intent = getIntent();
        mTransferData = (TransferData)intent.getSerializableExtra("TransferData");


        // set navigation color
        int color = 0;
        // The color is chosen in priority order. Leave status "1" always gives kCOLOR3. Otherwise
        // a validWeek of -1 chooses by classType: 1 gives kCOLOR1 and any other value gives
        // kCOLOR2. Any other validWeek gives kCOLOR4. For example, status "0" with validWeek 3
        // gives kCOLOR4.
        String status = mTransferData.studentOffworkStatus;
        // The status is compared only after the null check, so a missing status counts as not on
        // leave.
        boolean studentOffwork = status != null && status.equals("1");

        if (studentOffwork) {
            color = kCOLOR3;
        }
        else {

            if (mTransferData.validWeek == -1) {
                if (mTransferData.classType == 1)
                    color = kCOLOR1;
                else
                    color = kCOLOR2;

            }
            else {
                color = kCOLOR4;
            }

        }
        super.setNavigationBarColor(color);


        // 通讯 物件
        mHttpRequestListAllTeacher = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);


        // 建立 listView
        if (mTransferData != null) {

            // In each Cell, type 0 is a text row and type 1 is a blank spacer. The head flag picks
            // the first row layout; every other row shows the icon given by its resource id.
            List<Cell> cellArray = new ArrayList<Cell>();

            // 课程名称
            if (mTransferData.classType == 1)
                cellArray.add(new Cell(mTransferData.subjectName, "一对一", 0, true, 0));
            else
                cellArray.add(new Cell(mTransferData.className, "集体课", 0, true, 0));



            cellArray.add(new Cell("所属机构", GlobalCode.companyName, 0, false, R.mipmap.icon9));
            String teacherName = mTransferData.teacherName;
            // A substituteTeacher value of 1 appends the substitute marker to the main teacher's
            // name; any other value leaves the name as it is.
            if (mTransferData.substituteTeacher == 1)
                teacherName = mTransferData.teacherName + "（代课）";
            else
                teacherName = mTransferData.teacherName;
            cellArray.add(new Cell("主教老师", teacherName, 0, false, R.mipmap.icon10));
            // This row starts as "--" and is filled in after the teacher list loads.
            // parserListAllTeacher finds it by the icon69 resource, so no other row may use that
            // icon.
            cellArray.add(new Cell("助教老师", "--", 0, false, R.mipmap.icon69));
            // The level row is added only when classTag is 0.
            if (mTransferData.classTag == 0)
                cellArray.add(new Cell("课程级别", mTransferData.subjectLevelName, 0, false, R.mipmap.icon11));


            if (mTransferData.classType == 1) {
                // The lessons-left row appears only for classType 1, and only when
                // hideStudentAppLessonCount is 0.
                if (mTransferData.hideStudentAppLessonCount == 0)
                    cellArray.add(new Cell("剩余课时", mTransferData.studentClassLeftCount, 0, false, R.mipmap.icon12));
            }


            // A type 1 spacer row. Its empty title and content are never shown, because getView
            // inflates the spacer layout for it.
            cellArray.add(new Cell("", "", 1, false, 0));



            String weekday = "";
            // weekDay values 0 and 7 both map to Sunday. Any value outside 0 to 7 leaves weekday
            // empty, so the time text then begins with "/ ".
            switch (mTransferData.weekDay) {
                case 0:
                case 7: weekday = "星期日"; break;
                case 1: weekday = "星期一"; break;
                case 2: weekday = "星期二"; break;
                case 3: weekday = "星期三"; break;
                case 4: weekday = "星期四"; break;
                case 5: weekday = "星期五"; break;
                case 6: weekday = "星期六"; break;

                default:
                    break;
            }
            // getFormatDate expects "HH:mm:ss". For example, "14:30:00" becomes "14:30", while a
            // string that fails to parse is shown unchanged.
            String startTime = getFormatDate(mTransferData.classStartTime, "HH:mm");
            String endTime = getFormatDate(mTransferData.classEndTime, "HH:mm");


            // For example, weekDay 2 with times 08:00:00 and 09:30:00 gives "星期二/ 08:00~09:30".
            String classTime = weekday + "/ " + startTime + "~" + endTime;
            cellArray.add(new Cell("上课时间", classTime, 0, false, R.mipmap.icon13));
            // A null room name shows a fixed placeholder text instead of a room.
            if (mTransferData.classRoomName == null)
                cellArray.add(new Cell("上课教室", "不限制", 0, false, R.mipmap.icon14));
            else
                cellArray.add(new Cell("上课教室", mTransferData.classRoomName, 0, false, R.mipmap.icon14));



            // 考勤
            if (mTransferData.classType == 1) {


                String clockIn;

                // For classType 1, attendance comes from the transfer data itself. With no makeup
                // schedule id, leave status "1" comes first. Otherwise a clockInCount above 0
                // gives the absent label when clockInType is "1" and the attended label for any
                // other type. A count of 0 gives the not-clocked-in label.
                if (mTransferData.missReAddClassTimeScheduleId == null) {

                    boolean studentOffwork1 = false;
                    String status1 = mTransferData.studentOffworkStatus;
                    if (status1 != null && status1.equals("1")) {
                        studentOffwork1 = true;
                    }

                    if (studentOffwork1 == true) {
                        clockIn = "已请假";
                    }
                    else {
                        if (mTransferData.clockInCount > 0) {

                            if (mTransferData.clockInType != null && mTransferData.clockInType.equals("1"))
                                clockIn = "旷课";
                            else
                                clockIn = "已考勤";
                        }
                        else {
                            clockIn = "未考勤";
                        }
                    }

                }
                else {
                    // With a makeup schedule id, the makeup start timestamp ("yyyy-MM-dd
                    // HH:mm:ss") supplies the date and the start clock time, and the end timestamp
                    // supplies the end clock time. These are shown on separate lines under the
                    // makeup heading.
                    String checkinStartTime = GlobalCode.formatDate(mTransferData.missReAddStartTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    String startTime_s = GlobalCode.formatDate(mTransferData.missReAddStartTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                    String startTime_e = GlobalCode.formatDate(mTransferData.missReAddEndTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");

                    clockIn = String.format("补课时间\n%s\n%s~%s", checkinStartTime, startTime_s, startTime_e);
                }

                cellArray.add(new Cell("考勤情况", clockIn, 0, false, R.mipmap.icon100));

            }
            else {


                // Other class types read attendance from badgeDetail, a per-student list. Only the
                // first entry whose studentId matches GlobalCode.studentID is used. If badgeDetail
                // is null or no entry matches, no attendance row is added.
                if (mTransferData.badgeDetail != null) {
                    // 找到自己的那一条记录
                    for (Map<String, String> badgeItem : mTransferData.badgeDetail) {
                        String studentID = GlobalCode.mapToString(badgeItem, "studentId", "");
                        if (GlobalCode.studentID.equals(studentID)) {

                            // 集体课考勤状态
                            String clockIn;

                            // A non-null makeup id in the entry shows makeup times built from that
                            // entry's own start and end strings, in the same layout as the
                            // one-to-one branch.
                            if ((String)badgeItem.get("missReAddClassTimeScheduleId") == null) {

                                // Missing keys default to 0. A non-zero offwork means leave and
                                // outranks check. A check of 1 with clockInType "1" gives the
                                // absent label, and a check of 1 with any other type gives the
                                // attended label.
                                int offwork = GlobalCode.mapToInt(badgeItem, "offwork", 0);
                                int check = GlobalCode.mapToInt(badgeItem, "check", 0);
                                String clockInType = (String)badgeItem.get("clockInType");

                                if (offwork == 0) {
                                    if (check == 1) {
                                        if (clockInType != null && clockInType.equals("1"))
                                            clockIn = "旷课";
                                        else
                                            clockIn = "已考勤";
                                    }
                                    else {
                                        clockIn = "未考勤";
                                    }
                                }
                                else {
                                    clockIn = "已请假";
                                }

                            } else {
                                String missReAddStartTime = GlobalCode.mapToString(badgeItem, "missReAddStartTime", "");
                                String missReAddEndTime = GlobalCode.mapToString(badgeItem, "missReAddEndTime", "");

                                String checkinStartTime = GlobalCode.formatDate(missReAddStartTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                                String startTime_s = GlobalCode.formatDate(missReAddStartTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                                String startTime_e = GlobalCode.formatDate(missReAddEndTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");

                                clockIn = String.format("补课时间\n%s\n%s~%s", checkinStartTime, startTime_s, startTime_e);
                            }



                            cellArray.add(new Cell("考勤情况", clockIn, 0, false, R.mipmap.icon100));

                            break;
                        }
                    }
                }


            }



            // The adapter stores this list itself, so the Cell objects that parserListAllTeacher
            // edits later are the ones being displayed.
            mCustomAdapter = new CustomAdapter(this, cellArray);
            listView.setAdapter(mCustomAdapter);

        }


        // 加载老师资料
        httpRequestListAllTeacher(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();






        GlobalCode.print("ScheduleClassActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ ScheduleClassActivity onDestroy");
        // Cancels the pending teacher request and dismisses the dialog, so neither outlives the
        // activity.
        mHttpRequestListAllTeacher.requestCancel();
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }


    // 返回
    @Override
    public void goBack() {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ScheduleActivity forward instead of
        // creating a new one. A background thread then waits 300 ms before finishing this
        // activity.
        Intent intent = new Intent(this, ScheduleActivity.class);
        //在The activity stack 搜寻指定的这个activity
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        (new Thread(()->{
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            finish();
        })).start();
    }


    // 读取老师信息
    private void httpRequestListAllTeacher(String username, String token, String studentID) {
        // Only token and studentId go into the query string, which is appended to the teacher-list
        // URL.
        List<MyHttpParameters> p = new ArrayList<MyHttpParameters>();
        p.add(new MyHttpParameters("token", token));
        p.add(new MyHttpParameters("studentId", studentID));

        String url = Connection.kURL_LIST_ALL_TEACHER + MyHttpParameters.parameterstoString(p);
        mHttpRequestListAllTeacher.requestString(url);

    }




    @Override
    public void onStringFinishLoading(MyHttpRequest myHttpObject, String html) {

        // The dialog is closed before the reply is parsed, whichever request finished.
        mProgressDialog.cancel();
        mProgressDialog.hide();


        // 判断是哪一个通讯
        if (myHttpObject.equals(mHttpRequestListAllTeacher)) {
            parserListAllTeacher(html);
        }

    }

    @Override
    public void onStringFailWithError(MyHttpRequest myHttpObject) {
        // On failure only the dialog closes, so the assistant row keeps showing "--".
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }


    // 解析 老师资料
    private void parserListAllTeacher(String html) {
        try {
            // A null result from the parser skips all parsing and leaves the list unchanged.
            JSONObject jsonData = mJsonParser.error(html);
            if (jsonData != null) {
                // The expected shape is data[0].data: an array of entries, each with a teacherInfo
                // object and an optional teacherSubjectLevel array. That array is passed as null
                // when absent or JSON null.
                JSONArray dataArray = jsonData.getJSONArray("data");
                if (dataArray.length() > 0) {
                    JSONObject result0 = dataArray.getJSONObject(0);

                    List<TeacherInfo> teacherArray = new ArrayList<TeacherInfo>();


                    JSONArray array = result0.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);

                        JSONObject teacherInfo = item.getJSONObject("teacherInfo");
                        JSONArray teacherSubjectLevel = null;
                        if (item.isNull("teacherSubjectLevel") == false)
                            teacherSubjectLevel = item.getJSONArray("teacherSubjectLevel");

                        TeacherInfo teacherItem =
                                new TeacherInfo(teacherInfo, teacherSubjectLevel);

                        teacherArray.add(teacherItem);
                    }



                    // 取得助教
                    String assistantteacher = null;
                    Cell cell = null;

                    // Finds the assistant row by its icon resource, the same marker set when the
                    // rows were built.
                    for (Cell cellItem : mCustomAdapter.mData) {
                        if (cellItem.mResID == R.mipmap.icon69) {
                            cell = cellItem;
                            break;
                        }
                    }

                    // Each id string is parsed as an int and mapped to a name. An id with no
                    // matching teacher maps to "". For example, ids "5" and "9" with only teacher
                    // 5 known give "Name5,".
                    if (cell != null && mTransferData.assistantTeacherIds != null) {
                        List<String> teacherNameArray = new ArrayList<String>();

                        for (String assistantTeacherIds_item : mTransferData.assistantTeacherIds) {
                            String teacherName = getTeacherName(Integer.parseInt(assistantTeacherIds_item), teacherArray);
                            teacherNameArray.add(teacherName);
                        }

                        // An empty id list leaves "--" in place. The refresh below still runs.
                        if (teacherNameArray.size() > 0) {
                            assistantteacher = TextUtils.join(",", teacherNameArray);
                            cell.mContent = assistantteacher;
                        }
                    }


                    // 重新 更新 listView
                    mCustomAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            // If the JSON is malformed, the stack trace is printed and the list is not refreshed.
            e.printStackTrace();
        }
    }


    /**
     * A linear search by id. The first matching teacher wins, and "" is returned when none
     * matches.
     */
    private String getTeacherName(int aid, List<TeacherInfo> teacherArray) {

        for (TeacherInfo item : teacherArray) {
            if (aid == item.id) {
                return item.name;
            }
        }

        return "";
    }



    /**
     * One list row. mType 0 is text and 1 is a spacer. mIsHead picks the head layout, and mResID
     * is the icon shown on non-head rows.
     */
    private class Cell {

        public String mTitle;
        public String mContent;
        public int mType;
        public boolean mIsHead;
        public int mResID;

        public Cell(String title, String content, int type, boolean isHead, int resID) {
            mTitle = title;
            mContent = content;
            mType = type;
            mIsHead = isHead;
            mResID = resID;
        }
    }

    /**
     * Shows the Cell list with two view types. No row is enabled, so no row reacts to taps.
     */
    private class CustomAdapter extends BaseAdapter {

        public List<Cell> mData = null;
        private LayoutInflater mInflater = null;

        public CustomAdapter(Context context, List<Cell> aData) {
            this.mData = aData;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public int getViewTypeCount() {
            // This must match the distinct mType values (0 and 1) so recycled views are only
            // reused for rows of the same type.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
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
        public int getItemViewType(int position) {
            return mData.get(position).mType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = this.getItemViewType(position);
            if (type == 0) {
                Cell item = (Cell)getItem(position);

                // Head and non-head rows share view type 0, so a recycled view must be checked
                // first. It is reused for a head row only if it lacks img_title, and for any other
                // row only if it has img_title. Otherwise the right layout is inflated again.
                if (convertView == null || (convertView.findViewById(R.id.img_title) == null) != item.mIsHead) {
                    int resourceId = R.layout.listview_scheduleinfo_row1;
                    if (!item.mIsHead) resourceId = R.layout.listview_scheduleinfo_row2;

                    convertView = this.mInflater.inflate(resourceId, parent, false);

                }
                if (!item.mIsHead) {
                    ImageView imageView_img = (ImageView)convertView.findViewById(R.id.img_title);
                    imageView_img.setImageResource(item.mResID);
                }
                TextView title = (TextView)convertView.findViewById(R.id.textView_title);
                TextView content = (TextView)convertView.findViewById(R.id.textView_content);

                title.setText(item.mTitle);
                content.setText(item.mContent);

            }
            else {

                // Spacer views hold no data, so any recycled spacer is reused as it is.
                if (convertView == null) {
                    convertView = this.mInflater.inflate(R.layout.listview_scheduleinfo_space_row, parent, false);
                }
            }



            return convertView;
        }



    }


    /**
     * Parses the input as "HH:mm:ss" and reformats it. If parsing fails, the input is returned as
     * it is.
     */
    private String getFormatDate(String date, String format) {
        //设置要获取到什么样的时间
        //获取String类型的时间
        String createdate = date;
        // The parsed Date carries only a time of day, which is enough for clock-time output
        // formats.
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");

        Date date1 = null;
        try {
            date1 = sdf1.parse(createdate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When parsing fails, date1 stays null and the raw input is returned.
        if (date1 == null) {
            return date;
        }
        sdf1 = new SimpleDateFormat(format);

        return sdf1.format(date1);
    }


}
