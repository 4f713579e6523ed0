/*
 * Receives JPush callbacks. Only notification arrival does anything beyond the default: it sends a
 * message with what = 1 to the Handler held by MyApplication, while the other overrides just call
 * the superclass.
 */
package code.push.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import code.common.controller.MyApplication;

public class MyMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);

        // 通知到达后，向应用的 Handler 发送消息
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        Handler handler = myApplication.getHandler();
        // Nothing is sent while the application holds no handler, so an arrival at that point is
        // simply dropped.
        if (handler != null) {
            // A fresh Message is used, and its what value of 1 is the only field this receiver
            // sets.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageDismiss(context, notificationMessage);
    }

}
