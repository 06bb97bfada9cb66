package com.cyvonia.blld.android.customer.module.main.bean;

import java.io.Serializable;

/**
 * 功能页上的一个功能入口
 */
public class FucBean implements Serializable {
    private String name;
    /**
     * Drawable of the icon; 0 shows none.
     */
    private int iconID;
    /**
     * Function code (ConstantField MESSAGE, MYPROJECT, SCANREPAIR, ...); 0 is not clickable.
     */
    private int tag;

    public FucBean(String name, int iconID, int tag) {
        this.name = name;
        this.iconID = iconID;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public int getIconID() {
        return iconID;
    }

    public int getTag() {
        return tag;
    }
}
