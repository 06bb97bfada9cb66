/*
 * Function name keys for chat, repair, purchase, service, avatar and device features; SHOW_PIC
 * repeats ConstantField's 100.
 */
package com.cyvonia.blld.android.customer.commom;

public interface FunctionConstant {

	int CHAT_FLAG = 1;
	String CHAT="chat";
	String REPAIR="repair";
	String PURCHASE="purchase";
	String SERVICE="service";
  int SHOW_PIC = 100;


  String AVATAR="avatar";
	String PROJECTDEVICE="projectdevice";
}
