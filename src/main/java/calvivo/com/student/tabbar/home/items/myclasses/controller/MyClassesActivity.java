/*
 * Shows a two-tab screen. The "class" tab holds MyClassesFragment and the "rent" tab holds
 * MyRentFragment, each found by the id of its tab content container. Only the class fragment is
 * flagged to load by itself at start-up. After that, each tab switch cancels and resets both
 * fragments, then starts a refresh in the newly selected one. Going back brings TabbarActivity to
 * the front and finishes this screen after a short pause.
 */
package calvivo.com.student.tabbar.home.items.myclasses.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;

public class MyClassesActivity extends MyAppCompatActivity implements TabHost.OnTabChangeListener {
    private TabHost mTabHost;
    private MyClassesFragment mClassesFragment;
    private MyRentFragment mRentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclasses);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("我的课时");

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        addTab(mTabHost, "class", "课程/班级", R.id.tab1);
        addTab(mTabHost, "rent", "租赁服务", R.id.tab2);
        // The listener is attached only after both tabs are added, so building the tabs fires no
        // onTabChanged call and the first load comes from mIsAutoRequest instead.
        mTabHost.setOnTabChangedListener(this);

        mClassesFragment = (MyClassesFragment) getSupportFragmentManager().findFragmentById(R.id.tab1);
        mRentFragment = (MyRentFragment) getSupportFragmentManager().findFragmentById(R.id.tab2);

        // The fragment reads this flag in its onActivityCreated, so it must be set before that
        // callback runs for the class tab to refresh on its own.
        mClassesFragment.mIsAutoRequest = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addTab(TabHost mTabHost, String tag, String title, int id) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        View view = LayoutInflater.from(this).inflate(R.layout.segmented_myclasses, mTabHost.getTabWidget(), false);
        spec.setIndicator(view).setContent(id);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        mTabHost.addTab(spec);
    }

    // 返回主界面
    @Override
    public void goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        // REORDER_TO_FRONT brings an existing TabbarActivity instance forward instead of stacking
        // a new one; finish then runs on a worker thread after a 300 ms pause.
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
    public void onTabChanged(String tabId) {
        // Both fragments are stopped before the selected one refreshes, so only the visible tab
        // keeps a request running.
        mClassesFragment.stopHttpRequest();
        mRentFragment.stopHttpRequest();

        switch (tabId) {
            case "class":
                mClassesFragment.autoHttpRequest();
                break;
            case "rent":
                mRentFragment.autoHttpRequest();
                break;
        }
    }
}
