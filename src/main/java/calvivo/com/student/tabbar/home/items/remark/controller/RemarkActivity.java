/*
 * Shows remark records in three tabs of a TabHost: "today", "yesterday" and "all". Each tab is
 * backed by a fragment that onCreate looks up by the tab's content id. On a tab change every
 * fragment's request is stopped, and only the selected tab's fragment is told to load. The right
 * navigation button opens RemarkCourseFilterActivity for result; the chosen filter is written into
 * the "all" fragment, which is reloaded if it is showing. On create, and on a push-driven refresh
 * of "today" or "all", the stored badge row for the current student and school is rewritten with
 * its notice count set to 0 and the other counts unchanged.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.model.MySQL;
import code.common.other.GlobalCode;

import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;

public class RemarkActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {

    /**
     * The tab tags "today", "yesterday" and "all" given in onCreate are the strings that
     * onTabChanged, onActivityResult and receiveRemoteNotification compare against.
     */
    private TabHost mTabHost;
    private RemarkFragment1 mRemarkFragment1;
    /**
     * Same class as mRemarkFragment1; it shows yesterday's records only because onCreate calls
     * yesterday() on it.
     */
    private RemarkFragment1 mRemarkFragment2;
    private RemarkFragmentAll mRemarkFragmentAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("成长记录");
        mNavigationBarRight.setImageResource(R.mipmap.filter_icon_n);

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost comes from findViewById rather than
        // from a TabActivity.
        mTabHost.setup();
        addTab(mTabHost, "today", "今天", R.id.tab1);
        addTab(mTabHost, "yesterday", "昨天", R.id.tab2);
        addTab(mTabHost, "all", "所有", R.id.tabAll);
        // Registered after the tabs are added, so the first tab being selected during addTab does
        // not call onTabChanged.
        mTabHost.setOnTabChangedListener(this);

        // The casts assume the layout places a RemarkFragment1 inside tab1 and tab2 and a
        // RemarkFragmentAll inside tabAll; any other fragment type there throws
        // ClassCastException.
        mRemarkFragment1 = (RemarkFragment1)getSupportFragmentManager().findFragmentById(R.id.tab1);
        mRemarkFragment2 = (RemarkFragment1)getSupportFragmentManager().findFragmentById(R.id.tab2);
        mRemarkFragmentAll = (RemarkFragmentAll)getSupportFragmentManager().findFragmentById(R.id.tabAll);
        mRemarkFragment1.today();
        mRemarkFragment2.yesterday();
        // Only the today fragment gets this flag here; the other two load only when onTabChanged
        // or a filter result calls autoHttpRequest on them.
        mRemarkFragment1.mIsAutoRequest = true;


        // Skipped when the database is not open. The homework, leave and payment counts are stored
        // as strings and parsed; a missing or non-numeric value, or a non-numeric studentID or
        // schoolID, throws NumberFormatException.
        if (MySQL.mSQLiteDatabase != null) {
            Map badge = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
            if (badge != null) {
                int homeworkBadge = Integer.parseInt((String) badge.get("homework"));
                int noticeBadge = 0;
                int leaveBadge = Integer.parseInt((String) badge.get("leave"));
                int paymentBadge = Integer.parseInt((String) badge.get("payment"));
                MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID), homeworkBadge, noticeBadge, leaveBadge, paymentBadge);
            }
        }

        GlobalCode.print("RemarkListActivity onCreate");
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ RemarkListActivity onDestroy");
    }

    private void addTab(TabHost tabHost, String tag, String title, int contentID) {
        TabHost.TabSpec tabSpecTemp = tabHost.newTabSpec(tag);
        // The tab widget is passed as parent only so the layout params resolve; attachToRoot is
        // false because tabHost.addTab attaches the indicator itself.
        View tabView = LayoutInflater.from(this).inflate(R.layout.segmented_remark, tabHost.getTabWidget(), false);
        tabSpecTemp.setIndicator(tabView).setContent(contentID);
        TextView textView = (TextView)tabView.findViewById(R.id.title);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        tabHost.addTab(tabSpecTemp);
    }

    /**
     * Brings an existing TabbarActivity to the front instead of stacking a new one, then finishes
     * this activity from a background thread after a 300 ms sleep; an interrupted sleep is printed
     * and finish still runs.
     */
    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        final Thread thread1 = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        };
        thread1.start();
    }

    /**
     * Every fragment is stopped first, so at most one request runs afterwards. The filter button
     * is visible only on "all", because only mRemarkFragmentAll reads the filter fields. A tag not
     * in the switch leaves all three fragments stopped.
     */
    @Override
    public void onTabChanged(String tabId) {
        mRemarkFragment1.stopHttpRequest();
        mRemarkFragment2.stopHttpRequest();
        mRemarkFragmentAll.stopHttpRequest();
        switch (tabId) {
            case "today":
                mNavigationBarRight.setVisibility(View.INVISIBLE);
                mRemarkFragment1.autoHttpRequest();
                break;
            case "yesterday":
                mNavigationBarRight.setVisibility(View.INVISIBLE);
                mRemarkFragment2.autoHttpRequest();
                break;
            case "all":
                mNavigationBarRight.setVisibility(View.VISIBLE);
                mRemarkFragmentAll.autoHttpRequest();
                break;
        }
    }

    @Override
    public void navigationBarRight() {
        Intent intent = new Intent(this, RemarkCourseFilterActivity.class);
        // Request code 100 is the value onActivityResult checks; the right-to-left animation pairs
        // with the left-to-right one the filter screen uses when it closes.
        startActivityForResult(intent, 100);
        overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
    }

    /**
     * Only a RESULT_OK from the filter screen is handled; that screen's goBack sends
     * RESULT_CANCELED, so backing out keeps the current filter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Map map = (Map) bundle.getSerializable("map");
            // A classType missing from the map falls back to 0 and takes the class branch. The
            // "全部" row carries classType "2" and reaches the final else, which clears all three
            // filter fields.
            int classType = GlobalCode.mapToInt(map, "classType", 0);
            // For classType 1 only the type and subjectLevelId are written, and for 0 only the
            // type and classId, so the other id keeps its earlier value. Example: picking a class
            // with classId 12 after a subject with subjectLevelId 5 leaves mReceiveSubjectLevelId
            // at 5 with type 0.
            if (classType == 1) {
                int subjectLevelID = GlobalCode.mapToInt(map, "subjectLevelId", 0);
                mRemarkFragmentAll.mRecevieClassType = classType;
                mRemarkFragmentAll.mReceiveSubjectLevelId = subjectLevelID;
            } else if (classType == 0) {
                int classID = GlobalCode.mapToInt(map, "classId", 0);
                mRemarkFragmentAll.mRecevieClassType = classType;
                mRemarkFragmentAll.mReceiveClassId = classID;
            } else {
                mRemarkFragmentAll.mRecevieClassType = null;
                mRemarkFragmentAll.mReceiveSubjectLevelId = null;
                mRemarkFragmentAll.mReceiveClassId = null;
            }

            // The new filter is applied immediately only when "all" is showing; otherwise it is
            // picked up the next time onTabChanged starts that fragment.
            if (mTabHost.getCurrentTabTag().equals("all")) {
                mRemarkFragmentAll.stopHttpRequest();
                mRemarkFragmentAll.autoHttpRequest();
            }
        }
    }

    //接收远程通知
    @Override
    public void pushMessageReceiver(Message msg) {
        super.pushMessageReceiver(msg);

        // Sets the shared push flag before httpRequestPush, the inherited method called next.
        GlobalCode.isReceivePush = true;
        this.httpRequestPush();
    }

    /**
     * Reloads only the visible tab, and only when it is "today" or "all"; a notification arriving
     * while "yesterday" is showing reloads nothing and leaves the badge row untouched. The badge
     * rewrite repeats the one in onCreate.
     */
    public void receiveRemoteNotification() {
        if (mTabHost.getCurrentTabTag().equals("today")) {
            mRemarkFragment1.stopHttpRequest();
            mRemarkFragment1.autoHttpRequest();


            if (MySQL.mSQLiteDatabase != null) {
                Map badge = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
                if (badge != null) {
                    int homeworkBadge = Integer.parseInt((String) badge.get("homework"));
                    int noticeBadge = 0;
                    int leaveBadge = Integer.parseInt((String) badge.get("leave"));
                    int paymentBadge = Integer.parseInt((String) badge.get("payment"));
                    MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID), homeworkBadge, noticeBadge, leaveBadge, paymentBadge);
                }
            }
        } else if (mTabHost.getCurrentTabTag().equals("all")) {
            mRemarkFragmentAll.stopHttpRequest();
            mRemarkFragmentAll.autoHttpRequest();


            if (MySQL.mSQLiteDatabase != null) {
                Map badge = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID));
                if (badge != null) {
                    int homeworkBadge = Integer.parseInt((String) badge.get("homework"));
                    int noticeBadge = 0;
                    int leaveBadge = Integer.parseInt((String) badge.get("leave"));
                    int paymentBadge = Integer.parseInt((String) badge.get("payment"));
                    MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID), homeworkBadge, noticeBadge, leaveBadge, paymentBadge);
                }
            }
        }
    }
}
