/*
 * Shows an About screen with two text links, a web address and an email address. Tapping either
 * one opens a confirmation dialog, and on confirm the link's displayed text is handed to a browser
 * or mail app through an intent. Going back brings the tab bar activity to the front and finishes
 * this activity from a background thread about 300 ms later. Each confirmation dialog closes only
 * through its buttons, because outside touches and the back and search keys are consumed.
 */
package calvivo.com.student.tabbar.home.items.about.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;

public class AboutActivity extends MyAppCompatActivity implements View.OnClickListener {

    private TextView textView_web;
    private TextView textView_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The left bar button is made visible; it leads to goBack.
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarRight.setImageResource(R.mipmap.submit_icon_n);
        mNavigationBarTitle.setText("关于");

        textView_web = (TextView)findViewById(R.id.textView_web);
        textView_email = (TextView)findViewById(R.id.textView_email);

        // Both links share this activity's onClick, which branches on the clicked view's id.
        textView_web.setOnClickListener(this);
        textView_email.setOnClickListener(this);

        GlobalCode.print("AboutActivity onCreate");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ AboutActivity onDestroy");
    }

    /** go Back */
    @Override
    public void goBack() {
        Intent intent = new Intent(this,TabbarActivity.class);
        // REORDER_TO_FRONT brings an existing TabbarActivity forward instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // finish() runs on a separate thread after a 300 ms sleep, so it runs after the tab bar
        // has been asked to come forward.
        new Thread(() -> {
            try { Thread.sleep(300L);
            } catch (InterruptedException e) { e.printStackTrace(); }
            finish();
        }).start();
    }

    /** navigationBar Right */
    @Override
    public void navigationBarRight() {

    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view fall through the switch and do nothing.
        switch (v.getId()){
            case R.id.textView_email:
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                builder.setMessage("发送Email？");//设置内容
                builder.setNegativeButton("取消",null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //跳转到发送邮件的应用
                            Intent data= new Intent(Intent.ACTION_SENDTO);
                            data.setData(Uri.parse("mailto:"+ textView_email.getText().toString()));
                            // If no app can handle the intent, startActivity throws; the exception
                            // is only logged and the screen stays as it is.
                            startActivity(data);
                        } catch (Exception e) {
                            GlobalCode.print(e.toString());
                        }

                    }
                });
                // setCancelable(false) together with the key listener below means only the two
                // buttons can close the dialog.
                builder.setCancelable(false);//dialog以外不能取消
                //按返回键不取消dialog界面
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        // Returning true consumes back and search key events; every other key
                        // returns false and keeps its normal handling.
                        if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_SEARCH){
                            return true;
                        }else {
                            return false;
                        }
                    }
                });
                builder.show();
                break;
            case R.id.textView_web:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(AboutActivity.this);
                builder1.setMessage("打开网页？");//设置内容
                builder1.setNegativeButton("取消",null);
                builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //跳转到浏览器
                            Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ textView_web.getText().toString()));
                            startActivity(data);
                        } catch (Exception e) {
                            GlobalCode.print(e.toString());
                        }

                    }
                });
                // As with the email dialog, this one can only be closed by its buttons.
                builder1.setCancelable(false);//dialog以外不能取消
                //按返回键不取消dialog界面
                builder1.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        // Back and search are swallowed here too, so they cannot dismiss the
                        // dialog.
                        if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_SEARCH){
                            return true;
                        }else {
                            return false;
                        }
                    }
                });
                builder1.show();
                break;
        }
    }
}
