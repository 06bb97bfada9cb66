/*
 * Serializable name/value pair: k holds the name and v the value, and the constants K and V hold
 * the strings "k" and "v".
 */
package com.cyvonia.blld.android.customer.transfer.bean;

import java.io.Serializable;

public class Heads implements Serializable{

	private static final long serialVersionUID = -1530825967079590742L;
	 //头部name
   public static final String K ="k";
   //头部value
   public static final String V = "v";

   public String k;

   public String v;

   public Heads(String name,String value){
      this.k = name;
      this.v = value;
   }

}
