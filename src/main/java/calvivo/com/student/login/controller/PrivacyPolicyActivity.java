/*
 * Shows the privacy policy page in a `WebView`. On back, it returns to whichever screen the
 * `goBackActivity` extra names.
 */
package calvivo.com.student.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import code.common.controller.MyAppCompatActivity;

import calvivo.com.student.R;
import calvivo.com.student.register.Register1Activity;

public class PrivacyPolicyActivity extends MyAppCompatActivity {
    private WebView webView;
    /**
     * 1 means return to registration; 0 or any other value means return to login.
     */
    private int mGoBackActivity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("隐私政策");
        super.setNavigationBarDrawable(R.mipmap.top_1);

        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("https://www.campus-portal.example/studentPrivacyPolicy.html");

        mGoBackActivity   = getIntent().getIntExtra("goBackActivity",0);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * The target is started with `FLAG_ACTIVITY_REORDER_TO_FRONT`, which brings an already running
     * instance forward instead of stacking a new one.
     */
    @Override
    public void goBack() {
        Intent intent = null;
        if (mGoBackActivity == 1){
            intent = new Intent(this, Register1Activity.class);
        }else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // `finish` runs about 300 ms later on a separate thread, so the target screen starts
        // before this one closes.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        });
        thread.start();
    }
}
