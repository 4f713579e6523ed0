/*
 * Shows a three-tab screen (today, yesterday, all) in which each tab's content is a fragment
 * declared in the layout. onCreate builds the tabs, looks up the fragments by the tab content ids,
 * and gives the first two, which share one class, request types 1 and 2. On every tab switch, all
 * three fragments are told to stop their request, and then the selected one is told to start. Back
 * navigation returns to the tabbar screen.
 */
package calvivo.com.student.tabbar.home.items.evaluate.controller;

import android.content.Intent;
import android.graphics.Color;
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

public class EvaluateActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {

    private TabHost mTabHost;

    private EvaluateFragment1 mEvaluateFragment1;
    private EvaluateFragment1 mEvaluateFragment2;
    private EvaluateFragment2 mEvaluateFragment3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("评价教师");

        mTabHost = findViewById(R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        mTabHost.setup();

        addTab(mTabHost, "today", "今天", R.id.tab1);
        addTab(mTabHost, "yesterday", "昨天", R.id.tab2);
        addTab(mTabHost, "all", "所有", R.id.tab3);

        // The listener is attached after the tabs, so the first tab becoming current while tabs
        // are added fires no onTabChanged; only the first fragment gets mIsAutoRequest set.
        mTabHost.setOnTabChangedListener(this);

        // The layout must declare fragments with these content ids; the casts fix tab1 and tab2 to
        // EvaluateFragment1 and tab3 to EvaluateFragment2.
        mEvaluateFragment1 = (EvaluateFragment1)getSupportFragmentManager().findFragmentById(R.id.tab1);
        mEvaluateFragment2 = (EvaluateFragment1)getSupportFragmentManager().findFragmentById(R.id.tab2);
        mEvaluateFragment3 = (EvaluateFragment2)getSupportFragmentManager().findFragmentById(R.id.tab3);

        mEvaluateFragment1.mRequestType = 1;
        mEvaluateFragment2.mRequestType = 2;

        mEvaluateFragment1.mIsAutoRequest = true;
        GlobalCode.print("EvaluateListActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ EvaluateListActivity onDestroy");
    }

    private void addTab(TabHost tabHost, String tag, String title, int contentId) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        // attachToRoot is false, so the inflated view is only handed to the spec as its indicator,
        // and addTab places it in the tab widget.
        View view = LayoutInflater.from(this).inflate(R.layout.segmented_evaluate, tabHost.getTabWidget(), false);
        spec.setIndicator(view).setContent(contentId);

        TextView tv = view.findViewById(R.id.title);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        tabHost.addTab(spec);
    }

    //左上角返回按钮
    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent); //跳转到首页
        finish(); //删除此activity
    }

    @Override
    public void setNavigationBarColor(int colorId) {
        super.setNavigationBarColor(Color.parseColor("#ff557e"));
    }

    @Override
    public void onTabChanged(String tabId) {

        // All three are stopped first, including the one about to start, so requests of tabs no
        // longer shown are stopped before the new tab's request begins.
        mEvaluateFragment1.stopHttpRequest();
        mEvaluateFragment2.stopHttpRequest();
        mEvaluateFragment3.stopHttpRequest();

        switch (tabId) {
            case "today": {
                mEvaluateFragment1.autoHttpRequest();
                break;
            }
            case "yesterday": {
                mEvaluateFragment2.autoHttpRequest();
                break;
            }
            case "all": {
                mEvaluateFragment3.autoHttpRequest();
                break;
            }
        }
    }
}
