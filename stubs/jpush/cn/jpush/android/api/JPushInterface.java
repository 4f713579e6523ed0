/*
 * Stand-in for the JPush SDK's JPushInterface (the SDK is not served by any registry these machines
 * reach). The push service itself is not rebuilt: init registers with no push server. A
 * notification reaches the app as the broadcast that JPushMessageReceiver turns into its callbacks.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void init(Context context) {
    }
}
