/*
 * Serializable record for one purchase request. The list adapter reads it to draw rows and passes
 * it whole as an Intent extra to the chat screen. Serializable is also what lets lists of it
 * travel in the fragment's message Bundle.
 */
package com.cyvonia.blld.android.customer.module.purchase.bean;

import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.repair.bean.TrackBean;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseBean implements Serializable {
    public String id;
    public String title;
    public String name;
    public String phone;
    public String code;
    public String company;
    public String remark;
    public String timeStr;
    public ArrayList<DeviceListBean> devices;
    /**
     * The adapter's label and button choice only look at these three values; anything else gets an
     * empty label and the chat button.
     */
    public int state; // 0待处理1处理中2处理完成
    public ArrayList<TrackBean> flows;
    public String remindTitle;
    public String remindContent;
    public String opinion;
    public int satisfaction;
    /**
     * 联系人
     */
    public String contact;
    /**
     * 项目名称
     */
    public String project;
    /**
     * 项目id
     */
    public String projectid;
    /**
     * 申购时间
     */
    public long time;
    /**
     * 是否已评价   true 已评价   false未评价
     */
    public boolean appraise;
    /**
     * 申购编号
     */
    public String booknumber;
}
