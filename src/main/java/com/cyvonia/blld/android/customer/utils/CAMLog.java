package com.cyvonia.blld.android.customer.utils;

import android.util.Log;

/**
 *日志管理类，增加开关。
 *
 */
public class CAMLog {	
	/**
	 * This flag is public and mutable, so setting it false at runtime silences every method here.
	 * Callers still build their message strings before the check.
	 */
	public static boolean DEBUG = true;	
	/**
	 * This tag is used only by the one-argument overloads; the two-argument ones take the caller's
	 * tag.
	 */
	private static final String TAG = "cam";

	public static void i(String msg) {
		if(DEBUG) Log.i(TAG, msg);		
	}
	
	public static void d(String msg) {
		if(DEBUG) Log.d(TAG, msg);		
	}
	
	public static void e(String msg) {
		if(DEBUG) Log.e(TAG, msg);		
	}
	
	public static void v(String msg) {
		if(DEBUG) Log.v(TAG, msg);		
	}


	/**
	* Sends a verbose log message.
	*
	* @param tag The tag of the log message.
	* @param text The text of the log message.
	*/
	public static void v(String tag, String text)
	{
		if(DEBUG) Log.v(tag, text); 
	}
	
	/**
	* Sends an information log message.
	*
	* @param tag The tag of the log message.
	* @param text The text of the log message.
	*/
	public static void i(String tag, String text)
	{
		if(DEBUG) Log.i(tag, text); 
	}
	
	/**
	* Sends an error log message.
	*
	* @param tag The tag of the log message.
	* @param text The text of the log message.
	*/
	public static void e(String tag, String text)
	{
		if(DEBUG) Log.e(tag, text); 
	}

	/**
	 * Sends an error log message with an exception
	 *
	 * @param tag 	 The tag of the log message
	 * @param text	 The text of the log message
	 * @param tr 	 Throwable to log
     */
	public static void e(String tag, String text,Throwable tr){
		if (DEBUG) Log.e(tag,text,tr);
	}
	
	/**
	* Sends a debug log message.
	*
	* @param tag The tag of the log message.
	* @param text The text of the log message.
	*/
	public static void d(String tag, String text)
	{
		if(DEBUG) Log.d(tag, text); 
	}
}
