/*
 * Pairs a device type name with one picture and is Serializable so it can be passed between
 * components.
 */
package com.cyvonia.blld.android.customer.module.device.bean;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.io.Serializable;

public class DeviceTypeBean implements Serializable {
    public String name;
    public PicInfo picInfo;
}
