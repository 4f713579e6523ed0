/*
 * Account management screen with two buttons: one opens the unbind screen and the other the
 * unregister screen, each sliding in from the right. Going back brings the tab bar activity to the
 * front, then finishes this one after a short delay.
 */
package calvivo.com.student.tabbar.me.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;

public class MeAccountActivity extends MyAppCompatActivity implements View.OnClickListener {

    private Button mBtnUnbind;
    private Button mBtnUnregister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_account);

        // The back control and title are inherited fields, set up after the layout is in place.
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("账号管理");

        mBtnUnbind = findViewById(R.id.btn_unbind);
        mBtnUnregister = findViewById(R.id.btn_unregister);

        mBtnUnbind.setOnClickListener(this);
        mBtnUnregister.setOnClickListener(this);

        GlobalCode.print("MeAccountActivity onCreate");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        GlobalCode.print("~ MeAccountActivity onDestroy");
    }

    @Override
    public void goBack() {

        // REORDER_TO_FRONT moves an existing TabbarActivity to the top of the task instead of
        // starting a second copy.
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // finish runs about 300 ms later on a new thread; an interrupt only cuts the wait short,
        // and finish still runs.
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
    public void onClick(View v) {

        if (v.equals(mBtnUnbind)) {

            Intent intent = new Intent(this, MeAccountUnbindActivity.class);
            intent.putExtra("goBackActivity", 0);
            startActivity(intent);

            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        } else if (v.equals(mBtnUnregister)) {

            // No goBackActivity extra is passed here, so the unregister screen reads its default 0
            // and its back action returns to this screen.
            Intent intent = new Intent(this, MeAccountUnregisterActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
}
