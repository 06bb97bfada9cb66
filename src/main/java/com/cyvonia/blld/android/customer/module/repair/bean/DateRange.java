/*
 * Serializable holder of a display name, an integer type code and a selected flag, all set once by
 * its constructor.
 */
package com.cyvonia.blld.android.customer.module.repair.bean;

import java.io.Serializable;

public class DateRange implements Serializable{
	public String name;
	public int type;
	public boolean isSelected;
	public DateRange(String name, int type, boolean isSelected) {
		super();
		this.name = name;
		this.type = type;
		this.isSelected = isSelected;
	}
	
}
