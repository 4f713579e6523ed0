/*
 * Hosts the attendance log screen: a TabHost whose three tabs show list fragments found by id,
 * plus a filter button in the navigation bar. Changing tab cancels every fragment's requests and
 * reloads only the newly selected one. The filter screen returns a TransferDataFilter, and its
 * four values are copied into the activity's own filter and into each fragment's separate filter
 * object. After that, the current tab is reloaded. Only the first tab loads on its own at start.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataFilter;

public class ClockInLogActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {

    /**
     * kTYPE_FILTER is the request code for the filter screen. kTYPE_CLOCKIN has the same value,
     * 200, that ClockInListFragment uses for its detail screen.
     */
    public static final int kTYPE_ABSENT = 300;
    public static final int kTYPE_CLOCKIN = 200;
    public static final int kTYPE_FILTER = 100;

    private TabHost mTabHost;
    private ClockInListFragment mClockInListFragment;
    private AbsentListFragment mAbsentListFragment;
    private OffworkListFragment mOffworkListFragment;

    /**
     * Activity-level copy of the current filter, used to prefill the filter screen. It is a
     * separate object from each fragment's filter.
     */
    private TransferDataFilter mClockInLogFilterTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_clockinlog);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("考勤记录");

        mNavigationBarRight.setImageResource(R.mipmap.filter_icon_n);
        mNavigationBarRight.setVisibility(View.VISIBLE);

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        // The tab tags must match the case labels in onTabChanged and onActivityResult, since both
        // switch on them.
        this.addTab(mTabHost, "ClockInList", "上课", R.id.tab1);     // 上课
        this.addTab(mTabHost, "Absent", "旷课", R.id.tab2);              // 旷课
        this.addTab(mTabHost, "Offwork", "请假", R.id.tab3);              // 请假
        mTabHost.setOnTabChangedListener(this);

        // These casts require the layout to hold these fragment types at tab1, tab2 and tab3.
        mClockInListFragment = (ClockInListFragment) getSupportFragmentManager().findFragmentById(R.id.tab1);
        mAbsentListFragment = (AbsentListFragment) getSupportFragmentManager().findFragmentById(R.id.tab2);
        mOffworkListFragment = (OffworkListFragment) getSupportFragmentManager().findFragmentById(R.id.tab3);

        // Only the first tab refreshes itself in onActivityCreated; the other tabs load when
        // selected.
        mClockInListFragment.mIsAutoRequest = true;
        mAbsentListFragment.mIsAutoRequest = false;
        mOffworkListFragment.mIsAutoRequest = false;

        // Each holder gets its own object, so later filter changes are copied field by field into
        // all four rather than shared by reference.
        mClockInLogFilterTransfer = new TransferDataFilter();
        mClockInListFragment.mClockInLogFilterTransfer = new TransferDataFilter();
        mAbsentListFragment.mClockInLogFilterTransfer = new TransferDataFilter();
        mOffworkListFragment.mClockInLogFilterTransfer = new TransferDataFilter();

        GlobalCode.print("ClockInLogActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("ClockInLogActivity onDestroy");
    }

    /**
     * Opens the filter screen with a copy of the current filter. The activity's own filter changes
     * only when an OK result comes back.
     */
    public void navigationBarRight() {

        Intent intent = new Intent(this, ClockInLogFilterActivity.class);

        TransferDataFilter transfer = new TransferDataFilter();
        transfer.mStudentClassId = mClockInLogFilterTransfer.mStudentClassId;
        transfer.mClassName = mClockInLogFilterTransfer.mClassName;
        transfer.mStartDate = mClockInLogFilterTransfer.mStartDate;
        transfer.mEndDate = mClockInLogFilterTransfer.mEndDate;

        intent.putExtra("TransferData", transfer);
        startActivityForResult(intent, kTYPE_FILTER);
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Each tab indicator is inflated from one layout, with its title set at 17 dip. The tab
     * content is an existing view id.
     */
    private void addTab(TabHost mTabHost, String tag, String title, int tabContentId){
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.segmented_homework, mTabHost.getTabWidget(), false);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(tabContentId);

        TextView textView = (TextView) tabIndicator.findViewById(R.id.title);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        mTabHost.addTab(tabSpec);
    }

    @Override
    public void goBack() {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running TabbarActivity forward instead
        // of stacking a new instance.
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // The activity finishes after a 300 ms pause on a background thread, so it is still
        // present while TabbarActivity comes forward.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ClockInLogActivity.this.finish();
        });
        thread.start();
    }

    @Override
    public void onTabChanged(String tabId) {
        // All three fragments are stopped first, so no other tab keeps loading once a tab is
        // chosen.
        mClockInListFragment.stopHttpRequest();
        mAbsentListFragment.stopHttpRequest();
        mOffworkListFragment.stopHttpRequest();

        switch (tabId) {
            case "ClockInList":
                mClockInListFragment.autoHttpRequest();
                break;
            case "Absent":
                mAbsentListFragment.autoHttpRequest();
                break;
            case "Offwork":
                mOffworkListFragment.autoHttpRequest();
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the filter screen is handled; any other result leaves every
        // filter unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == kTYPE_FILTER) {

            GlobalCode.print("ClockInLogActivity onActivityResult");

            // data must carry a TransferDataFilter under "TransferData", the same key used when
            // the filter screen was opened.
            TransferDataFilter transfer = (TransferDataFilter)data.getSerializableExtra("TransferData");

            // 查询条件
            mClockInLogFilterTransfer.mStudentClassId = transfer.mStudentClassId;
            mClockInLogFilterTransfer.mClassName = transfer.mClassName;
            mClockInLogFilterTransfer.mStartDate = transfer.mStartDate;
            mClockInLogFilterTransfer.mEndDate = transfer.mEndDate;

            // 查询条件
            mClockInListFragment.mClockInLogFilterTransfer.mStudentClassId = transfer.mStudentClassId;
            mClockInListFragment.mClockInLogFilterTransfer.mClassName = transfer.mClassName;
            mClockInListFragment.mClockInLogFilterTransfer.mStartDate = transfer.mStartDate;
            mClockInListFragment.mClockInLogFilterTransfer.mEndDate = transfer.mEndDate;

            // 查询条件
            mAbsentListFragment.mClockInLogFilterTransfer.mStudentClassId = transfer.mStudentClassId;
            mAbsentListFragment.mClockInLogFilterTransfer.mClassName = transfer.mClassName;
            mAbsentListFragment.mClockInLogFilterTransfer.mStartDate = transfer.mStartDate;
            mAbsentListFragment.mClockInLogFilterTransfer.mEndDate = transfer.mEndDate;

            // 查询条件
            mOffworkListFragment.mClockInLogFilterTransfer.mStudentClassId = transfer.mStudentClassId;
            mOffworkListFragment.mClockInLogFilterTransfer.mClassName = transfer.mClassName;
            mOffworkListFragment.mClockInLogFilterTransfer.mStartDate = transfer.mStartDate;
            mOffworkListFragment.mClockInLogFilterTransfer.mEndDate = transfer.mEndDate;

            // With the new filter in place, all requests stop and only the visible tab reloads.
            // The other tabs pick up the new filter when they are next selected, through
            // onTabChanged.
            mClockInListFragment.stopHttpRequest();
            mAbsentListFragment.stopHttpRequest();
            mOffworkListFragment.stopHttpRequest();

            String tabID = mTabHost.getCurrentTabTag();
            switch (tabID) {
                case "ClockInList":
                    mClockInListFragment.autoHttpRequest();
                    break;
                case "Absent":
                    mAbsentListFragment.autoHttpRequest();
                    break;
                case "Offwork":
                    mOffworkListFragment.autoHttpRequest();
                    break;
            }
        }
    }
}
