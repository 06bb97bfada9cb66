/*
 * Fixed set of date-range filter choices, each holding a display name and an integer type that
 * runs from 0 for all to 5 for more than a year.
 */
package com.cyvonia.blld.android.customer.module.repair.bean;

public enum DateRangeEnum {
	All("全部", 0),
	OneMonth("一个月内", 1),
	OneToThreeMonth("一个月至三个月", 2),
	ThreeToSixMonth("三个月至六个月", 3),
	SixToTwelveMonth("六个月至一年", 4),
	OneYearAbove("一年以上", 5);
	
	public String name;
	public int type;
	private DateRangeEnum(String name, int type){
		this.name = name;
		this.type = type;
	}
}
