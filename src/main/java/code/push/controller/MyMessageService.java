/*
 * Subclasses JPush's JCommonService without adding any code of its own.
 */
package code.push.controller;

import cn.jpush.android.service.JCommonService;

public class MyMessageService extends JCommonService {
}
