/*
 * Carries one project's details as public fields and is Serializable;
 * ProjectDetailFragment.setData reads these fields to fill its form rows.
 */
package com.cyvonia.blld.android.customer.module.project.bean;

import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;

import java.io.Serializable;
import java.util.ArrayList;

public class ProjectBean implements Serializable{
	public String id;
	public String companyname;
	public String companyaddress;
	public String projectname;
	/**
	 * Times are read as epoch milliseconds through new Date(long), and a value of zero or below
	 * counts as unset.
	 */
	public long starttime;
	public long endtime;
	public ArrayList<UserBean> supervisors;
	public String booknumber;
	public ArrayList<SimpleData> prodlines;
	public ArrayList<FileBean> documents;
	public long receptiontime;
	public long warranty;
	public String userid;
}
