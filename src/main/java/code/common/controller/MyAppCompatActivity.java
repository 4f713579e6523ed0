/*
 * Base activity for the app's screens. It installs a custom action bar whose left and right
 * buttons call overridable hooks, and hides the keyboard on taps outside views. It also owns a
 * JSON parser, a Handler and one HTTP request used for push polling. httpRequestPush asks the
 * server for messages newer than the latest stored createTime, and the reply reaches parserPush
 * through onStringFinishLoading. parserPush stores new messages in MySQL, adds badge counts per
 * student and school to the database through otherBadge, calls showBadge, then lets the current
 * subclass screen refresh if a message of its type arrived.
 */
package code.common.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.MySQL;
import code.common.other.GlobalCode;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentListActivity;
import calvivo.com.student.tabbar.home.items.remark.controller.RemarkActivity;
import code.common.model.Connection;

public class MyAppCompatActivity extends AppCompatActivity implements MyHttpCallback {
    /**
     * JSON解析
     */
    public MyJsonParser mJsonParser;
    /**
     * 点击任意空白处：true:自动隐藏键盘，false:键盘不隐藏
     */
    public boolean mEnableHideKeyboard = true;
    /**
     * 推送接收处理
     */
    private Handler mHandler;

    /**
     * 推送请求
     */
    private MyHttpRequest mHttpRequestPush;

    /**
     * Views from the custom action bar layout, looked up in onCreate; both buttons start
     * invisible, so a subclass has to make one visible before it shows.
     */
    public ImageButton mNavigationBarLeft;
    public ImageButton mNavigationBarRight;
    public TextView    mNavigationBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Elevation 0 removes the action bar shadow, the default background is an opaque ARGB
        // colour (alpha 0xff), and DISPLAY_SHOW_CUSTOM replaces the standard title and home views
        // with the custom layout set next.
        this.getSupportActionBar().setElevation(0);
        this.setNavigationBarColor(Color.argb(0xff, 0x6b, 0xb0, 0xea));
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar().setCustomView(R.layout.actionbar_custom);
        // The views are searched inside the custom view, so actionbar_custom must contain
        // leftItem, rightItem and titleItem of these types, or onCreate fails here or when the
        // listeners are attached.
        mNavigationBarLeft = (ImageButton)this.getSupportActionBar().getCustomView().findViewById(R.id.leftItem);
        mNavigationBarRight = (ImageButton)this.getSupportActionBar().getCustomView().findViewById(R.id.rightItem);
        mNavigationBarTitle = (TextView)this.getSupportActionBar().getCustomView().findViewById(R.id.titleItem);
        // Clicks only forward to navigationBarLeft and navigationBarRight, so a subclass changes
        // button behaviour by overriding those hooks, not by replacing listeners.
        mNavigationBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationBarLeft();
            }
        });
        mNavigationBarRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationBarRight();
            }
        });
        mNavigationBarLeft.setVisibility(View.INVISIBLE);
        mNavigationBarRight.setVisibility(View.INVISIBLE);

        // The parser gets this activity as its context and is freed in onDestroy.
        this.mJsonParser = new MyJsonParser(this);

        // This Handler is created on the main thread, so messages posted to it, by any code that
        // fetches it from MyApplication, run there and are passed to pushMessageReceiver.
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                pushMessageReceiver(msg);
            }
        };
        // A single request object is kept for push polling so onStringFinishLoading can tell push
        // replies apart from a subclass's own requests by comparing against it.
        this.mHttpRequestPush = new MyHttpRequest(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the pending push request and dropping queued Handler messages stops callbacks
        // from reaching an activity that is already destroyed.
        this.mHttpRequestPush.requestCancel();
        this.mHandler.removeCallbacksAndMessages(null);
        this.mJsonParser.free();
    }

    /**
     * Each start replaces the Handler held by MyApplication, so the most recently started activity
     * is the one that receives posted messages.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ((MyApplication)this.getApplication()).setHandler(this.mHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to goBack, which is empty here, so a screen whose
        // subclass does not override goBack stays open when back is pressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance is brought forward with a new Intent, it plays the
        // in-from-left / out-to-right animation pair.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed, so a press on empty
        // space is what hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.hideKeyboard();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onHttpRequestSessionID(MyHttpRequest request, String sessionID) {

    }

    /**
     * Only the reply to mHttpRequestPush is handled here; a subclass overriding this for its own
     * requests must call super, or push replies are never parsed.
     */
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        if (request.equals(this.mHttpRequestPush)) {
            //PUSH
            parserPush(string);
        }
    }

    /**
     * The failure and bitmap callbacks are empty defaults that subclasses override for the
     * requests they make.
     */
    public void onStringFailWithError(MyHttpRequest request) {

    }

    public void onBitmapFinishLoading(MyHttpRequest request, Bitmap bmp) {

    }

    public void onBitmapFailWithError(MyHttpRequest request) {

    }

    /**
     * Clears the current background before setting a solid ColorDrawable built from the given ARGB
     * int.
     */
    public void setNavigationBarColor(int color) {
        this.getSupportActionBar().setBackgroundDrawable(null);
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Uses a drawable resource in place of a solid colour; ContextCompat resolves it against this
     * activity's theme.
     */
    public void setNavigationBarDrawable(int resid) {
        Drawable drawable = ContextCompat.getDrawable(this, resid);
        this.getSupportActionBar().setBackgroundDrawable(drawable);
    }

    /**
     * The default left button action is the same goBack used by the back key, so overriding goBack
     * changes both.
     */
    public void navigationBarLeft() {
        this.goBack();
    }

    public void navigationBarRight() {

    }

    /**
     * Empty here; both the back key and the default left button depend on a subclass overriding
     * it.
     */
    public void goBack() {

    }

    public void hideKeyboard() {
        // With mEnableHideKeyboard false this does nothing. The focus and window token checks skip
        // the call when no view has focus or the focused view is not attached.
        if (mEnableHideKeyboard) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive() && this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), 0);
                }
            }
        }
    }

    /**
     * 检测网络
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network gives true. Otherwise there is no active network and the
        // result is false.
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        }
        return false;
    }

    /**
     * 工作: 接收推送
     * 提交请求：token、studentId
     *              creatTime：如果数据库不为空，携带数据库中最新的信息的createTime，跟据createTime从服务器获取比createTime大的数据。
     */
    public void httpRequestPush() {
        // No request is sent while GlobalCode.isReceivePush is false; parserPush sets it back to
        // true whenever a push reply arrives.
        if (!GlobalCode.isReceivePush) {
            return;
        }

        List<MyHttpParameters> paramList = new ArrayList<MyHttpParameters>();
        paramList.add(new MyHttpParameters("token", GlobalCode.token));
        paramList.add(new MyHttpParameters("studentId", GlobalCode.studentID));
        // createTime is only added when the database is open and already holds a message;
        // otherwise the server receives just token and studentId. The timestamp is URL-encoded
        // because it goes into a query string.
        if (MySQL.mSQLiteDatabase != null) {
            String maxCreateTime = MySQL.findPushMessageMaxCreateTime();
            if (maxCreateTime != null) {
                paramList.add(new MyHttpParameters("createTime", URLEncoder.encode(maxCreateTime)));
            }
        }
        // parameterstoString turns the list into the query part appended to the push endpoint; the
        // reply comes back asynchronously through onStringFinishLoading.
        String urlString = Connection.kURL_APP_PUSH_MESSAGE + MyHttpParameters.parameterstoString(paramList);
        this.mHttpRequestPush.requestString(urlString);
    }

    /**
     * 工作: 解析PUSH数据
     */
    public void parserPush(String strJson) {
        // The flag is set before parsing, so even a malformed or error reply re-enables polling.
        GlobalCode.isReceivePush = true;

        try {
            JSONObject jsonPushMessage = new JSONObject(strJson);
            // Only error 0 is processed. data is an array of arrays, and the messages are the
            // first inner array.
            if (jsonPushMessage.getInt("error") == 0) {
                List<Map<String, String>> listPushMessage = new ArrayList<Map<String, String>>();
                JSONArray arrayPushMessage = jsonPushMessage.getJSONArray("data").getJSONArray(0);
                for (int i = 0; i < arrayPushMessage.length(); ++i) {
                    JSONObject dataPushMessage = arrayPushMessage.getJSONObject(i);
                    Map<String, String> dataMap = new HashMap<String, String>();
                    // Each key's value is read as a string with null as the fallback, giving one
                    // flat string map per message.
                    Iterator<?> keys = dataPushMessage.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String val = GlobalCode.jsonGetString(dataPushMessage, key, null);
                        dataMap.put(key, val);
                    }
                    listPushMessage.add(dataMap);
                }

                // The per-type counters only decide which screen refreshes at the end and count
                // just the current student's messages. listBadge instead keeps one entry per
                // studentId/schoolId pair across every target in the reply.
                int countOfMessage = 0;
                int countOfHomework = 0;
                int countOfComment = 0;
                int countOfLeave = 0;
                int countOfPayment = 0;
                List<Map<String, String>> listBadge = new ArrayList<Map<String, String>>();
                for (Map<String, String> pushMessageMap : listPushMessage) {
                    String pushMessageID = pushMessageMap.get("id");
                    int companyId = Integer.parseInt(pushMessageMap.get("companyId"));
                    int schoolId = Integer.parseInt(pushMessageMap.get("schoolId"));
                    long targetId = Long.parseLong(pushMessageMap.get("targetId"));
                    String title = pushMessageMap.get("title");
                    String message = pushMessageMap.get("message");
                    String pushMessageCreateTime = pushMessageMap.get("createTime");
                    int isShow = Integer.parseInt(pushMessageMap.get("isShow"));
                    int type = Integer.parseInt(pushMessageMap.get("type"));
                    int hasRead = 0;
                    String readTime = null;
                    // Messages with isShow 0 are stored already read, stamped with the current
                    // local time as yyyy-MM-dd HH:mm:ss; only these messages add to badges below.
                    if (isShow == 0) {
                        hasRead = 1;
                        SimpleDateFormat sdfReadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdfReadTime.setTimeZone(java.util.TimeZone.getDefault());
                        readTime = sdfReadTime.format(new Date());
                    }
                    // A message already stored under the same id and targetId is skipped entirely,
                    // with no counting, insert or badge change, so a repeated reply does not raise
                    // counts twice.
                    if (MySQL.mSQLiteDatabase != null && !MySQL.isPushMessageExisted(pushMessageID, targetId)) {
                        // Screen refresh counters only take messages addressed to the logged-in
                        // student at the current school; messages for other students are still
                        // stored and badged.
                        if (GlobalCode.studentID.equals(String.valueOf(targetId)) && GlobalCode.schoolID.equals(String.valueOf(schoolId))) {
//                            0 文字信息
//                            1 作业
//                            2 作业评论
//                            3 请假审批
//                            6 订单审核
                            switch (type) {
                                case 0:
                                    countOfMessage++;
                                    break;
                                case 1:
                                    countOfHomework++;
                                    break;
                                case 2:
                                    countOfComment++;
                                    break;
                                case 3:
                                    countOfLeave++;
                                    break;
                                case 6:
                                    countOfPayment++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        MySQL.insertPushMessage(pushMessageID, companyId, schoolId, targetId, title, message, pushMessageCreateTime, isShow, type, 0, hasRead, readTime);

                        //badgeMap
                        if (isShow == 0) {
                            // If this reply already produced an entry for the same student and
                            // school, only the counter for this type is incremented; type 0 and
                            // unknown types leave it unchanged. Example: types 1, 1 and 3 for
                            // student 5 at school 2 give homework 2, comment 0, leave 1, payment
                            // 0.
                            boolean isInsertNewBadge = true;
                            for (Map<String, String> badgeMap : listBadge) {
                                long badgeKeyStudentID = Long.parseLong(badgeMap.get("studentId"));
                                int badgeKeySchoolID = Integer.parseInt(badgeMap.get("schoolId"));
                                if (badgeKeyStudentID == targetId && badgeKeySchoolID == schoolId) {
                                    switch (type) {
                                        case 1:
                                            badgeMap.put("homework", String.valueOf(Integer.parseInt(badgeMap.get("homework")) + 1));
                                            break;
                                        case 2:
                                            badgeMap.put("comment", String.valueOf(Integer.parseInt(badgeMap.get("comment")) + 1));
                                            break;
                                        case 3:
                                            badgeMap.put("leave", String.valueOf(Integer.parseInt(badgeMap.get("leave")) + 1));
                                            break;
                                        case 6:
                                            badgeMap.put("payment", String.valueOf(Integer.parseInt(badgeMap.get("payment")) + 1));
                                            break;
                                        default:
                                            break;
                                    }
                                    isInsertNewBadge = false;
                                    break;
                                }
                            }
                            // The first message for a pair creates an entry with all four counters
                            // at 0 except a 1 for its own type; type 0 and unknown types still
                            // create an all-zero entry.
                            if (isInsertNewBadge) {
                                Map<String, String> badgeMap = new HashMap<String, String>();
                                badgeMap.put("studentId", String.valueOf(targetId));
                                badgeMap.put("schoolId", String.valueOf(schoolId));
//                              0 文字信息
//                              1 作业
//                              2 作业评论
//                              3 请假审批
//                              6 订单审核
                                switch (type) {
                                    case 0:
                                    default:
                                        badgeMap.put("homework", String.valueOf(0));
                                        badgeMap.put("comment", String.valueOf(0));
                                        badgeMap.put("leave", String.valueOf(0));
                                        badgeMap.put("payment", String.valueOf(0));
                                        break;
                                    case 1:
                                        badgeMap.put("homework", String.valueOf(1));
                                        badgeMap.put("comment", String.valueOf(0));
                                        badgeMap.put("leave", String.valueOf(0));
                                        badgeMap.put("payment", String.valueOf(0));
                                        break;
                                    case 2:
                                        badgeMap.put("homework", String.valueOf(0));
                                        badgeMap.put("comment", String.valueOf(1));
                                        badgeMap.put("leave", String.valueOf(0));
                                        badgeMap.put("payment", String.valueOf(0));
                                        break;
                                    case 3:
                                        badgeMap.put("homework", String.valueOf(0));
                                        badgeMap.put("comment", String.valueOf(0));
                                        badgeMap.put("leave", String.valueOf(1));
                                        badgeMap.put("payment", String.valueOf(0));
                                        break;
                                    case 6:
                                        badgeMap.put("homework", String.valueOf(0));
                                        badgeMap.put("comment", String.valueOf(0));
                                        badgeMap.put("leave", String.valueOf(0));
                                        badgeMap.put("payment", String.valueOf(1));
                                        break;
                                }
                                listBadge.add(badgeMap);
                            }
                        }
                    }
                }
                // The reply's badge totals are merged into the database before showBadge, an empty
                // hook here, is called.
                this.otherBadge(listBadge);
                this.showBadge();

                // Only the screen class this activity actually is gets notified, and only if the
                // reply held a new message of its type for the current student; the tab screen
                // refreshes its message fragment only while the tagMsg tab is showing.
                if (this instanceof TabbarActivity) {
                    if (countOfMessage > 0) {
                        if (((TabbarActivity) this).mTabHost.getCurrentTabTag().equals("tagMsg")) {
                            ((TabbarActivity) this).mMsgFragment.autoRefresh();
                        }
                    }
                } else if (this instanceof HomeworkActivity) {
                    if (countOfHomework > 0) {
                        ((HomeworkActivity) this).receiveRemoteNotification();
                    }
                } else if (this instanceof RemarkActivity) {
                    if (countOfComment > 0) {
                        ((RemarkActivity) this).receiveRemoteNotification();
                    }
                } else if (this instanceof AskForLeaveListActivity) {
                    if (countOfLeave > 0) {
                        ((AskForLeaveListActivity) this).receiveRemoteNotification();
                    }
                } else if (this instanceof PaymentListActivity) {
                    if (countOfPayment > 0) {
                        ((PaymentListActivity) this).receiveRemoteNotification();
                    }
                }

                // Runs once per successful reply after every message is handled; nothing is
                // deleted for error replies or when the database is not open.
                if (MySQL.mSQLiteDatabase != null) {
                    MySQL.deletePushMessage();
                }
            }
        } catch (JSONException e) {
            // Structural JSON errors are logged and the rest of the reply is not processed.
            GlobalCode.print(e.toString() + "");
            e.printStackTrace();
        }
    }

    /**
     * Empty synchronized hook for subclasses that display badge counts.
     */
    public synchronized void showBadge() {

    }

    /**
     * Adds this reply's per-pair counts to the stored badge rows: a matching row is updated with
     * the sums, otherwise a new row is inserted. Example: stored homework 2, comment 0 plus reply
     * homework 1, comment 1 gives homework 3, comment 1. If findAllBadge returns null, nothing
     * from this reply is written.
     */
    public void otherBadge(List<Map<String, String>> listBadge) {
        if (MySQL.mSQLiteDatabase != null) {
            List<Map<String, String>> listBadgeInDB = MySQL.findAllBadge();
            if (listBadgeInDB == null) {
                return;
            }
            for (Map<String, String> badgeMap : listBadge) {
                long badgeKeyStudentID = Long.parseLong(badgeMap.get("studentId"));
                int badgeKeySchoolID = Integer.parseInt(badgeMap.get("schoolId"));
                int badgeKeyOfHomework = Integer.parseInt(badgeMap.get("homework"));
                int badgeKeyOfComment = Integer.parseInt(badgeMap.get("comment"));
                int badgeKeyOfLeave = Integer.parseInt(badgeMap.get("leave"));
                int badgeKeyOfPayment = Integer.parseInt(badgeMap.get("payment"));
                boolean isInsertNewBadge = true;
                for (Map<String, String> badgeMapInDB : listBadgeInDB) {
                    long studentID = Long.parseLong(badgeMapInDB.get("studentId"));
                    int schoolID = Integer.parseInt(badgeMapInDB.get("schoolId"));
                    if (badgeKeyStudentID == studentID && badgeKeySchoolID == schoolID) {
                        int homework = Integer.parseInt(badgeMapInDB.get("homework"));
                        int comment = Integer.parseInt(badgeMapInDB.get("comment"));
                        int leave = Integer.parseInt(badgeMapInDB.get("leave"));
                        int payment = Integer.parseInt(badgeMapInDB.get("payment"));
                        MySQL.updateBadge(badgeKeyStudentID, badgeKeySchoolID, badgeKeyOfHomework + homework, badgeKeyOfComment + comment, badgeKeyOfLeave + leave, badgeKeyOfPayment + payment);
                        isInsertNewBadge = false;
                        break;
                    }
                }
                if (isInsertNewBadge) {
                    MySQL.insertBadge(badgeKeyStudentID, badgeKeySchoolID, badgeKeyOfHomework, badgeKeyOfComment, badgeKeyOfLeave, badgeKeyOfPayment);
                }
            }
        }
    }

    /**
     * Receives messages posted to the Handler registered in onStart; empty by default.
     */
    public void pushMessageReceiver(Message msg) {

    }
}
