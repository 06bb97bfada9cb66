/*
 * Keys and codes for routing a tapped notification: the extra names for id and type, the numeric
 * notification types 1 to 7, and short identifiers for each push channel.
 */
package com.cyvonia.blld.android.customer.commom;

public class RedirctConst {

  public static final String ID = "id";
  public static final String NOTIFICATION_TYPE = "type";

  /**
   * Types run 1 to 7 with no gaps and none at 0, so a type value of 0 matches none of them.
   */
  public static final int REMIND_MESSAGE = 1;
  public static final int SYSTEM_MESSAGE = 2;
  public static final int CUSTOMER_ADD_REPAIR = 3;
  public static final int CUSTOMER_ADD_PURCHASE = 4;
  public static final int COMPANY_REPAIR_FEEDBACK = 5;
  public static final int COMPANY_PURCHASE_FEEDBACK = 6;
  public static final int CHAT_MESSAGE = 7;

  // 通知的内部常量
  public static final String INTNET_NOTIFICATION = "notification";

  //推送厂商标识
  public static final String MEIZU = "mz";
  public static final String XIAOMI = "mi";
  public static final String HUAWEI = "hw";
  public static final String OPPO = "oppo";
  public static final String VIVO = "vivo";

  public static final String JPUSH = "jg";
  public static final String BAIDU = "bd";

}
