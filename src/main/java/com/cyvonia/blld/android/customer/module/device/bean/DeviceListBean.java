/*
 * Describes one entry of a device list with its naming, location and picture fields. It is
 * Serializable, and two entries are equal when their ids match.
 */
package com.cyvonia.blld.android.customer.module.device.bean;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceListBean implements Serializable {
    public long count;
    public String id;
    public int type;
    public String name;
    public String project;
    public String projectid;
    public String company;
    public String prodline;
    public String brand;
    public String model;
    public String texture;
    public String thickness;
    public String workshop;
    public String location;
    public String locnumber;
    public ArrayList<PicInfo> pictures;
    public long maintaindate;

    /**
     * Every field but id is ignored, so a list's contains or remove matches entries by id alone.
     * id must be non-null on the receiver.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceListBean that = (DeviceListBean) o;

        if (!id.equals(that.id)) return false;

        return true;
    }
}
