/*
 * Holds one app version record: the update URL, version number and name, the update mode (2 unless
 * set) and lines of description text.
 */
package com.cyvonia.blld.android.customer.module.login.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VersionBean implements Serializable {
	public String updateurl = null;
	public long versionno;
	public String versionname = null;
	public int immediate = 2;//1检查更新2强制更新
	public ArrayList<String> desc = null;

}
