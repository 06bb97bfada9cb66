/*
 * Holds the binding details of one device as DeviceBindInfoTask fills them from a response, and it
 * is Serializable. Two instances are equal when their deviceId values match.
 */
package com.cyvonia.blld.android.customer.module.device.bean;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceBindInfo implements Serializable {
    public String project;
    public String projectid;
    public String company;
    public String prodLine;
    public String qrcode;
    public String deviceId;
    public String device;
    public String workshop;
    public String workShopId;
    public String locNumber;
    public String location;
    public ArrayList<PicInfo> pictures;
    /**
     * DeviceBindInfoTask fills this from the maintaindate key with optLong, so it is 0 when the
     * key is missing.
     */
    public long maintenDate;

    public String id;



    /**
     * Compares deviceId only, so two bindings with the same deviceId are equal even when id,
     * qrcode or location differ. The receiver's deviceId must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceBindInfo that = (DeviceBindInfo) o;

        if (!deviceId.equals(that.deviceId)) return false;

        return true;
    }
}
