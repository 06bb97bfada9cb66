/*
 * Carries what MobileTask parses from the mobile reply: the config value, the user's own record,
 * the forced password change flag and the privacy URL.
 */
package com.cyvonia.blld.android.customer.module.login.bean;

import java.io.Serializable;

public class MobileRoot implements Serializable {
	public long config;
	public UserBean selfUser;
	public boolean isforcealterpwd;
	public String privacyurl;

}
