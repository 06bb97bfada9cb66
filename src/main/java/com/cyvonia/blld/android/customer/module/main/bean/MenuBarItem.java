/*
 * Serializable menu bar entry: title, activity name and two image IDs.
 */
package com.cyvonia.blld.android.customer.module.main.bean;

import java.io.Serializable;

public class MenuBarItem implements Serializable {
    public String title;
    public String activityName;
    public  int normalImgId;
    public int pressImgId;
}
