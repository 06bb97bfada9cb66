/*
 * Result codes: 1002 to 1005 for client-side failures, 10000 for unbound, 300 for an invalid
 * token.
 */
package com.cyvonia.blld.android.customer.commom;

public interface RetCode {
  int ParseErr = 1002;
  int IOEXCEPTION = 1003;
  int NoNetwork = 1004;
  int NO_RETCODE = 1005;
  int UNBIND = 10000;

  int INVALID_TOKEN = 300;
}
