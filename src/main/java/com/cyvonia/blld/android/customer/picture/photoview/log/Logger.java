/*
 * Logging contract with verbose, debug, info, warn and error levels. Each level takes a tag and a
 * message, with an optional Throwable, and returns an int. LogManager holds the active
 * implementation, which can be swapped without touching callers.
 */
package com.cyvonia.blld.android.customer.picture.photoview.log;

public abstract interface Logger
{
  public abstract int v(String tag, String msg);

  public abstract int v(String tag, String msg, Throwable tr);

  public abstract int d(String tag, String msg);

  public abstract int d(String tag, String msg, Throwable tr);

  public abstract int i(String tag, String msg);

  public abstract int i(String tag, String msg, Throwable tr);

  public abstract int w(String tag, String msg);

  public abstract int w(String tag, String msg, Throwable tr);

  public abstract int e(String tag, String msg);

  public abstract int e(String tag, String msg, Throwable tr);
}
