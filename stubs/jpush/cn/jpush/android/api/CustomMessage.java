/*
 * Stand-in for the JPush SDK's CustomMessage: the message carried by a delivered custom-message
 * broadcast (see JPushMessageReceiver).
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;

    public CustomMessage(String message) {
        this.message = message;
    }
}
