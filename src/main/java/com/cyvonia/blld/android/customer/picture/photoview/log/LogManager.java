/*
 * Static holder for the active Logger. It starts as LoggerDefault, and setLogger replaces it for
 * every later getLogger caller.
 */
package com.cyvonia.blld.android.customer.picture.photoview.log;

public final class LogManager
{
  private static Logger logger = new LoggerDefault();

  public static void setLogger(Logger logger)
  {
    LogManager.logger = logger;
  }

  public static Logger getLogger()
  {
    return logger;
  }
}
