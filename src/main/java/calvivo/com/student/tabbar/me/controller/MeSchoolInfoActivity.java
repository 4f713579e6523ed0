/*
 * Hosts the school detail screen as two tabs whose content areas hold the info fragment (tab1) and
 * the course fragment (tab2) from the layout. Each time the user switches tab, the fragment behind
 * the new tab reloads through its httpRequest. Going back brings MeSchoolActivity forward and
 * finishes this screen after a short pause.
 */
package calvivo.com.student.tabbar.me.controller;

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

public class MeSchoolInfoActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {

    private TabHost mTabHost;
    private MeSchoolInfoLeftFragment mFragmentLeft;
    private MeSchoolInfoRightFragment mFragmentRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_school_info);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("校区简介");

        mTabHost = findViewById(R.id.tabhost);
        // setup must run before tabs are added, because the TabHost looks up its tab widget and
        // content views there.
        mTabHost.setup();
        // The identifiers "info" and "class" are the strings onTabChanged switches on.
        addTab(mTabHost, "info", "简介", R.id.tab1);
        addTab(mTabHost, "class", "课程", R.id.tab2);
        // The listener is set after both tabs exist, so the selection made while adding them does
        // not trigger a reload; the info fragment loads once on its own when created.
        mTabHost.setOnTabChangedListener(this);

        // fragment
        mFragmentLeft = (MeSchoolInfoLeftFragment)getSupportFragmentManager().findFragmentById(R.id.tab1);
        mFragmentRight = (MeSchoolInfoRightFragment)getSupportFragmentManager().findFragmentById(R.id.tab2);

        GlobalCode.print("MeSchoolInfoActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ MeSchoolInfoActivity onDestroy");
    }

    private void addTab(TabHost tabHost, String identifier, String title, int content) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(identifier);
        // The indicator is a custom view inflated without attaching; addTab places it in the tab
        // widget.
        View tabView = LayoutInflater.from(this).inflate(R.layout.segmented_me_school_info, tabHost.getTabWidget(), false);
        tabSpec.setIndicator(tabView).setContent(content);
        TextView textView = (TextView) tabView.findViewById(R.id.title);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        tabHost.addTab(tabSpec);
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(this, MeSchoolActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }

    @Override
    public void onTabChanged(String tab) {
        // Tags other than the two added in onCreate are ignored.
        switch (tab) {
            case "info":
                mFragmentLeft.httpRequest();
                break;
            case "class":
                mFragmentRight.httpRequest();
                break;
        }
    }

}
