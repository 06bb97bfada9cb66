/*
 * A workshop's id and name plus a boolean select flag, Serializable.
 */
package com.cyvonia.blld.android.customer.module.device.bean;

import java.io.Serializable;

public class WorkShop implements Serializable{
    public String id;
    public String name;
    public boolean select;
}
