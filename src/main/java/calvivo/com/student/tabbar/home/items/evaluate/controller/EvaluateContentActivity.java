/*
 * Shows a teacher review form with five tappable rating icons and a text box capped at 255
 * characters, or, when opened with isEmpty false, the same screen in read-only form. The intent
 * extras decide the mode and which screen goBack returns to. A tap on a rating icon becomes a
 * Handler message carrying the view id, and the handler repaints the icons so each one up to the
 * tapped one shows like2 and the rest show like1. A TextWatcher trims the text to the cap and
 * refreshes the counter after each edit.
 */
package calvivo.com.student.tabbar.home.items.evaluate.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;
import code.common.view.MyLayout;

import calvivo.com.student.R;

public class EvaluateContentActivity extends MyAppCompatActivity implements MyLayout.OnSoftKeyboardListener, View.OnClickListener {

    public static final String TAG = "Evaluate>>";

    private MyLayout mMyLayout;
    private EditText mEditText;
    private static final int MAX_NUM = 255;
    private TextView tvLeftNum;
    private ImageView img_1,img_2,img_3,img_4,img_5;//分数控件
    private Button btn_resend;

    private int mGoBackActivity = 0; //返回哪个上一级页面,0:评价老师页面,1:评价列表页面

    private boolean mIsEmpty = false; //是否为空白

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_content);

        // Missing extras give goBackActivity 0 and isEmpty true, so a plain launch opens the
        // editable form, which returns to EvaluateActivity.
        mGoBackActivity = getIntent().getIntExtra("goBackActivity", 0);
        mIsEmpty = getIntent().getBooleanExtra("isEmpty", true);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("我的点评");

        mMyLayout = findViewById(R.id.myLayout);
        mEditText = findViewById(R.id.editText);
        tvLeftNum = findViewById(R.id.tv_left_num);
        btn_resend = findViewById(R.id.btn_resend);
        img_1 = findViewById(R.id.imageView1);
        img_2 = findViewById(R.id.imageView2);
        img_3 = findViewById(R.id.imageView3);
        img_4 = findViewById(R.id.imageView4);
        img_5 = findViewById(R.id.imageView5);
        // The counter starts as the bare cap; after the first edit the watcher switches it to the
        // count/cap form, for example 12/255.
        tvLeftNum.setText(String.valueOf(MAX_NUM));

        mEditText.addTextChangedListener(watch);
        // Rating icons get click listeners only in editable mode, so in read-only mode the icons
        // keep whatever images the layout gives them.
        if (mIsEmpty == true) {
            img_1.setOnClickListener(this);
            img_2.setOnClickListener(this);
            img_3.setOnClickListener(this);
            img_4.setOnClickListener(this);
            img_5.setOnClickListener(this);
        }

        mMyLayout.setOnSoftKeyboardListener(this);

        if (mIsEmpty == true) {
            mEditText.setHint("请输入不超过255个字符的内容...");
        }
        else {
            // Removing the key listener stops typing while keeping the text shown; the resend
            // button is made INVISIBLE, so it still takes up its place in the layout.
            mEditText.setKeyListener(null);
            mEditText.setText("xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "xxxxxxxxxxxxxx\n" +
                              "aaaaaaaaaaaaa");
            btn_resend.setVisibility(View.INVISIBLE);
        }

        GlobalCode.print("EvaluateContentActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ EvaluateContentActivity onDestroy");
    }

    @Override
    public void setNavigationBarColor(int colorId) {
        // The passed colorId is ignored; the navigation bar always gets this fixed pink.
        super.setNavigationBarColor(Color.parseColor("#ff557e"));
    }

    //重新发布
    public void click_resend(View view) {
        Log.v(TAG, "click_resend");
    }

    //左上角返回按钮
    @Override
    public void goBack() {
        Intent intent = null;

        // Only the values 0 and 1 pick a target screen; REORDER_TO_FRONT brings an existing
        // instance of it forward instead of stacking a new one, and finish removes this screen.
        if (mGoBackActivity == 0) {
            intent = new Intent(this, EvaluateActivity.class);
        }
        else if (mGoBackActivity == 1) {
            intent = new Intent(this, EvaluateListActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent); //跳转到上一级页面
        finish(); //删除此activity
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, here the main
     * thread, since the field is initialised along with the activity; msg.what 1 carries the
     * tapped icon's view id in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                  // Example: a tap on imageView3 sets icons 1 to 3 to like2 and icons 4 to 5 to
                  // like1, so the filled icons always form a run from the left; ids outside the
                  // five leave the icons unchanged.
                  switch ((Integer)msg.obj) {
                      case R.id.imageView1: {
                          img_1.setImageResource(R.mipmap.like2);
                          img_2.setImageResource(R.mipmap.like1);
                          img_3.setImageResource(R.mipmap.like1);
                          img_4.setImageResource(R.mipmap.like1);
                          img_5.setImageResource(R.mipmap.like1);
                          break;
                      }
                      case R.id.imageView2: {
                          img_1.setImageResource(R.mipmap.like2);
                          img_2.setImageResource(R.mipmap.like2);
                          img_3.setImageResource(R.mipmap.like1);
                          img_4.setImageResource(R.mipmap.like1);
                          img_5.setImageResource(R.mipmap.like1);
                          break;
                      }
                      case R.id.imageView3: {
                          img_1.setImageResource(R.mipmap.like2);
                          img_2.setImageResource(R.mipmap.like2);
                          img_3.setImageResource(R.mipmap.like2);
                          img_4.setImageResource(R.mipmap.like1);
                          img_5.setImageResource(R.mipmap.like1);
                          break;
                      }
                      case R.id.imageView4: {
                          img_1.setImageResource(R.mipmap.like2);
                          img_2.setImageResource(R.mipmap.like2);
                          img_3.setImageResource(R.mipmap.like2);
                          img_4.setImageResource(R.mipmap.like2);
                          img_5.setImageResource(R.mipmap.like1);
                          break;
                      }
                      case R.id.imageView5: {
                          img_1.setImageResource(R.mipmap.like2);
                          img_2.setImageResource(R.mipmap.like2);
                          img_3.setImageResource(R.mipmap.like2);
                          img_4.setImageResource(R.mipmap.like2);
                          img_5.setImageResource(R.mipmap.like2);
                          break;
                      }
                  }
            }
        }
    };

    TextWatcher watch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {

            // Deleting inside afterTextChanged runs the watcher again; the second pass sees
            // exactly 255 characters and only updates the counter. Example: pasting text up to 260
            // characters drops characters 255 to 259 and shows 255/255.
            if (s.length() > MAX_NUM) {
               s.delete(MAX_NUM, s.length());
            }
            tvLeftNum.setText(String.valueOf(s.length()) + "/" + MAX_NUM);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    @Override
    public void onKeyboardShown() {
        GlobalCode.print("onKeyboardShown");
    }

    @Override
    public void onKeyboardHidden() {
        GlobalCode.print("onKeyboardHidden");
    }

    @Override
    public void onClick(View v) {
        // The click is routed through mHandler instead of being handled here; the boxed view id
        // becomes msg.obj, which handleMessage unboxes to choose the rating.
        Message message = new Message();
        message.what = 1;
        message.obj = v.getId();
        mHandler.sendMessage(message);
    }

}
