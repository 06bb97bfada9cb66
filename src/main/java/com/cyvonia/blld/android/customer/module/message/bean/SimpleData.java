/*
 * Serializable id-and-name record, passed between screens as an Intent extra, with optional
 * company fields and nested entries.
 */
package com.cyvonia.blld.android.customer.module.message.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleData implements Serializable{

	public String id;
	public String name;
	public boolean isSelect;
	public String desc;
	public String companyname;
	public String companyid;
	public ArrayList<SimpleData> datas;
	
}
