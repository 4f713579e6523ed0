/*
 * Stand-in for the JPush SDK's JPushMessageReceiver. It is a BroadcastReceiver (declared in the
 * manifest for cn.jpush.android.intent.RECEIVE_MESSAGE) that turns a delivered broadcast into the
 * SDK's callbacks: the extra EXTRA_KIND names the event, EXTRA_CONTENT carries its text.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_CONTENT = "content";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_ARRIVED = "arrived";
    public static final String KIND_OPENED = "opened";
    public static final String KIND_DISMISS = "dismiss";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (KIND_MESSAGE.equals(kind)) {
            onMessage(context, new CustomMessage(content));
        } else if (KIND_ARRIVED.equals(kind)) {
            onNotifyMessageArrived(context, new NotificationMessage(content));
        } else if (KIND_OPENED.equals(kind)) {
            onNotifyMessageOpened(context, new NotificationMessage(content));
        } else if (KIND_DISMISS.equals(kind)) {
            onNotifyMessageDismiss(context, new NotificationMessage(content));
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
    }
}
