/*
 * Stand-in for the JPush SDK's NotificationMessage: the notification carried by a delivered
 * notification broadcast (see JPushMessageReceiver).
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationContent;

    public NotificationMessage(String notificationContent) {
        this.notificationContent = notificationContent;
    }
}
