/*
 * Carries the full record of a device as DeviceInfoTask parses it: state codes, descriptive
 * strings, dates as longs, and lists of pictures and files. Equality compares deviceId alone.
 */
package com.cyvonia.blld.android.customer.module.device.bean;

import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable{
    public int workState;
    public int maintenanceState;

    public String project;
    public String projectid;
    public String projectcode;
    public String company;
    public String prodLine;
    public String qrcode;
    public String deviceId;
    public String device;
    public String techparam;
    public String brand;
    public String model;
    public String texture;
    public String thickness;
    public String maintaincycle;
    public int workDay;//运行时间
    public String workTitle;
    public int maintenanceDay;//维保时间
    public String maintenanceTitle;
    public String maintenancetip;
    public String workshop;
    public String workShopId;
    /**
     * DeviceInfoTask stores -1 here, and in scrapDate and maintaindate, when the response lacks
     * the key.
     */
    public long producingDate;
    public long scrapDate;
    public String locNumber;
    public String location;
    public long maintaindate;
    /**
     * DeviceInfoTask sets these four lists only for present, non-empty arrays, so each may be null
     * rather than empty.
     */
    public ArrayList<PicInfo> spotmedia;
    public ArrayList<PicInfo> media;
    public ArrayList<FileBean> documents;
    public ArrayList<FileBean> purchases;
    /**
     * Only deviceId decides equality, and it must be non-null on the receiver.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (!deviceId.equals(that.deviceId)) return false;

        return true;
    }

}
