/*
 * Receives callbacks from the WeChat SDK. Each launch or new intent is handed to the IWXAPI held
 * on MyApplication, which then calls onReq or onResp here. That instance must exist before this
 * activity starts. onResp closes the screen after a send-message response. When a mini program
 * returns "isPay", it opens the payment list and then closes.
 */
package calvivo.com.student.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import code.common.controller.MyApplication;
import code.common.other.GlobalCode;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentListActivity;

/**
 * 微信回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 嵌套在try-catch中，以免在一些场景下解析意图出现崩溃
        try {
            Intent intent = getIntent();
            MyApplication application = (MyApplication) getApplication();
            // 调用下面的方法处理微信请求结果
            application.mIWXAPI.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GlobalCode.print("WXEntryActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent so later getIntent calls return it instead of the one from
        // onCreate.
        setIntent(intent);
        MyApplication application = (MyApplication) getApplication();
        // 调用下面的方法处理微信请求结果
        application.mIWXAPI.handleIntent(intent, this);
        GlobalCode.print("WXEntryActivity onNewIntent");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        GlobalCode.print("WXEntryActivity onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        GlobalCode.print("WXEntryActivity onResp:" + baseResp.getType());
        // 2: 发送消息到微信后返回
        if (baseResp.getType() == 2) {
            // This activity sets no content view, so finishing returns straight to the previous
            // screen.
            finish();
        // 19: 从小程序返回
        }else if (baseResp.getType() == 19) {
            // Type 19 is the launch-mini-program response, so this cast matches that type.
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProResp.extMsg; // 对应小程序组件的“data”字段
            if ("isPay".equals(extraData)){
                Intent enterIntent = new Intent(WXEntryActivity.this, PaymentListActivity.class);
                // If a PaymentListActivity already exists in the task, it is reused and the
                // activities above it are cleared.
                enterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(enterIntent);
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                // Any other response type or extMsg value leaves this activity open.
                finish();
            }
        }
    }
}
