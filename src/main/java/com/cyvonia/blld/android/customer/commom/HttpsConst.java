/*
 * HTTPS scheme name and port 443, plus keystore and truststore file names and passwords; both
 * stores name the same file.
 */
package com.cyvonia.blld.android.customer.commom;

public interface HttpsConst {

	public static final String HTTPS = "https" ;
	public static final int HTTPS_PORT = 443 ;
	public static final String KEYSTORE_NAME = "dakahrhttps.bks" ;
	public static final String KEYSTORE_PASSWORD = "123123" ;
	public static final String TRUSTSTORE_NAME = "dakahrhttps.bks" ;
	public static final String TRUSTSTORE_PASSWORD = "123123" ;
}
