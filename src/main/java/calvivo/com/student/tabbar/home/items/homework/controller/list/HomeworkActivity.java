/*
 * Hosts three homework tabs (today, yesterday and all), each backed by a fragment declared in the
 * layout, and switches network loading between them. onCreate wires the tabs, tells the two
 * HomeworkFragment1 instances which day to show and zeroes one badge count in the local database.
 * Changing tabs stops every fragment's request and starts only the selected one. The all tab also
 * shows the filter button, which opens HomeworkCourseFilterActivity; its result is written into
 * the all fragment's filter fields. Push messages and remote notifications reload data.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.list;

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

public class HomeworkActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {

    public static final int kTYPE_TODAY = 100;
    public static final int kTYPE_YESTERDAY = 200;
    public static final int kTYPE_ALL = 300;
    public static final int kTYPE_LIST = 400;
    /**
     * Request code that ties the filter screen's result to onActivityResult.
     */
    public static final int kTYPE_FITER = 500;

    private HomeworkFragment1 mHomeworkFragment1;
    private HomeworkFragment1 mHomeworkFragment2;
    private HomeworkFragmentAll mHomeworkFragmentAll;

    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("课后作业");
        mNavigationBarRight.setImageResource(R.mipmap.filter_icon_n);

        mTabHost = findViewById(R.id.tabhost);
        mTabHost.setup();

        this.addTab(mTabHost, "today", "今天", R.id.tab1);
        this.addTab(mTabHost, "yesterday", "昨天", R.id.tab2);
        this.addTab(mTabHost, "all", "所有", R.id.tabAll);

        mTabHost.setOnTabChangedListener(this);

        // The fragments are looked up by the same ids used as tab content, so they must already
        // exist in activity_homework. Both day tabs share the HomeworkFragment1 class and differ
        // only by the today() or yesterday() call below.
        mHomeworkFragment1 = (HomeworkFragment1) getSupportFragmentManager().findFragmentById(R.id.tab1);
        mHomeworkFragment2 = (HomeworkFragment1) getSupportFragmentManager().findFragmentById(R.id.tab2);
        mHomeworkFragmentAll = (HomeworkFragmentAll) getSupportFragmentManager().findFragmentById(R.id.tabAll);

        mHomeworkFragment1.today();
        mHomeworkFragment2.yesterday();

        // Only the today fragment gets mIsAutoRequest set, matching the today tab, which TabHost
        // shows first after setup.
        mHomeworkFragment1.mIsAutoRequest = true;

        // Reads this student's badge row and writes it back with the first count set to 0 and the
        // comment, leave and payment counts unchanged. This is skipped when the database is not
        // open or no row is found.
        if (MySQL.mSQLiteDatabase != null) {
            Map map;
            if ((map = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID))) != null) {
                int comment_homework = Integer.parseInt((String) map.get("comment"));
                int leave = Integer.parseInt((String) map.get("leave"));
                int payment = Integer.parseInt((String) map.get("payment"));
                MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID),
                        0, comment_homework, leave, payment);
            }
        }

        GlobalCode.print("HomeworkActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ HomeworkActivity onDestroy");
    }

    /**
     * Inflates the custom segmented_homework indicator for each tab and points the tab content at
     * an existing view id, so no content view is created here. The text size is set in dip, so it
     * does not follow the user's font scale.
     */
    private void addTab(TabHost host, String tag, String indicator, int tab) {
        TabHost.TabSpec spec;

        spec = host.newTabSpec(tag);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.segmented_homework,
                host.getTabWidget(), false);
        spec.setIndicator(view).setContent(tab);

        TextView tView = view.findViewById(R.id.title);
        tView.setText(indicator);
        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        host.addTab(spec);
    }

    @Override
    public void goBack() {

        // Brings the existing TabbarActivity forward instead of creating a new one. This activity
        // then finishes on a background thread after a 300 ms pause, rather than at once.
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            HomeworkActivity.this.finish();
        }).start();
    }

    @Override
    public void onTabChanged(String tabId) {

        // All three requests are stopped first, so only the newly selected tab's fragment is left
        // loading.
        mHomeworkFragment1.stopHttpRequest();
        mHomeworkFragment2.stopHttpRequest();
        mHomeworkFragmentAll.stopHttpRequest();

        switch (tabId) {
            case "today": {
                // The filter only applies to the all tab, so the right navigation button is hidden
                // on the other tabs.
                mNavigationBarRight.setVisibility(View.INVISIBLE);

                mHomeworkFragment1.autoHttpRequest();
            }
            break;
            case "yesterday": {
                mNavigationBarRight.setVisibility(View.INVISIBLE);

                mHomeworkFragment2.autoHttpRequest();
            }
            break;
            case "all": {
                mNavigationBarRight.setVisibility(View.VISIBLE);

                mHomeworkFragmentAll.autoHttpRequest();
            }
        }
    }

    @Override
    public void navigationBarRight() {
        // Started for a result with kTYPE_FITER; the chosen row arrives in onActivityResult.
        Intent intent = new Intent(HomeworkActivity.this, HomeworkCourseFilterActivity.class);
        startActivityForResult(intent, HomeworkActivity.kTYPE_FITER);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A back press in the filter screen returns RESULT_CANCELED, so only a row tap reaches
        // this branch and getExtras holds the map.
        if (requestCode == HomeworkActivity.kTYPE_FITER && resultCode == RESULT_OK) {
            Map map = (Map) intent.getExtras().getSerializable("map");

            // Example: the filter screen's first row carries classType "2", so mapToInt gives 2
            // and the else branch clears all three fields, which removes the filter.
            int seleType = GlobalCode.mapToInt(map, "classType", 0);

            // classType 1: subject course, 0: normal class, otherwise: all
            if (seleType == 1) {
                int subjectLevelId = GlobalCode.mapToInt(map, "subjectLevelId", 0);
                mHomeworkFragmentAll.mRecevieClassType = seleType;
                mHomeworkFragmentAll.mReceiveSubjectLevelId = subjectLevelId;
            } else if (seleType == 0) {
                int classId = GlobalCode.mapToInt(map, "classId", 0);
                mHomeworkFragmentAll.mRecevieClassType = seleType;
                mHomeworkFragmentAll.mReceiveClassId = classId;
            } else {
                mHomeworkFragmentAll.mRecevieClassType = null;
                mHomeworkFragmentAll.mReceiveSubjectLevelId = null;
                mHomeworkFragmentAll.mReceiveClassId = null;
            }

            // Reloads only when the all tab is showing; otherwise the new values just stay stored
            // on the fragment.
            if (mTabHost.getCurrentTabTag().equals("all")) {
                mHomeworkFragmentAll.stopHttpRequest();
                mHomeworkFragmentAll.autoHttpRequest();
            }
        }
    }


    @Override
    public void pushMessageReceiver(Message message) {
        super.pushMessageReceiver(message);

        // Sets the global push flag before httpRequestPush runs.
        GlobalCode.isReceivePush = true;

        httpRequestPush();
    }

    /**
     * Reloads the visible tab and zeroes the same badge count as onCreate, but only on the today
     * and all tabs; on the yesterday tab nothing happens.
     */
    public void receiveRemoteNotification() {

        if (mTabHost.getCurrentTabTag().equals("today")) {
            mHomeworkFragment1.stopHttpRequest();
            mHomeworkFragment1.autoHttpRequest();

            if (MySQL.mSQLiteDatabase != null) {
                Map map;
                if ((map = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID))) != null) {
                    int comment_homework = Integer.parseInt((String) map.get("comment"));
                    int leave = Integer.parseInt((String) map.get("leave"));
                    int payment = Integer.parseInt((String) map.get("payment"));
                    MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID),
                            0, comment_homework, leave, payment);
                }
            }
        } else if (mTabHost.getCurrentTabTag().equals("all")) {
            mHomeworkFragmentAll.stopHttpRequest();
            mHomeworkFragmentAll.autoHttpRequest();

            if (MySQL.mSQLiteDatabase != null) {
                Map map;
                if ((map = MySQL.findBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID))) != null) {
                    int comment_homework = Integer.parseInt((String) map.get("comment"));
                    int leave = Integer.parseInt((String) map.get("leave"));
                    int payment = Integer.parseInt((String) map.get("payment"));
                    MySQL.updateBadge(Long.parseLong(GlobalCode.studentID), Integer.parseInt(GlobalCode.schoolID),
                            0, comment_homework, leave, payment);
                }
            }
        }
    }
}
