/*
 * Application object. onCreate opens the MySQL helper before any activity runs, and initSDK starts
 * JPush and the WeChat API only on its first call. A synchronized Handler slot lets each starting
 * activity register itself as the receiver of posted messages.
 */
package code.common.controller;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import code.common.model.MySQL;
import code.common.other.GlobalCode;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyApplication extends Application {
    public IWXAPI mIWXAPI = null;
    private boolean mInitialized = false;
    private Handler mHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        MySQL.init(this);
    }

    public void initSDK() {
        // mInitialized turns repeat calls into no-ops, so any screen may call initSDK.
        if (!mInitialized) {
            mInitialized = true;

            GlobalCode.print("MyApplication init");

            //init JPush
            JPushInterface.init(this);

            //init WeChat
            this.regToWx();
        }
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void regToWx() {
        mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mIWXAPI.registerApp("YOUR_WECHAT_APP_ID");
        // This receiver registers the app with WeChat again whenever WeChat broadcasts its refresh
        // action.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mIWXAPI.registerApp("YOUR_WECHAT_APP_ID");
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }
}
