/*
 * Empty subclass of JCommonService, so all of its behavior is inherited.
 */
package com.cyvonia.blld.android.customer.push;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
