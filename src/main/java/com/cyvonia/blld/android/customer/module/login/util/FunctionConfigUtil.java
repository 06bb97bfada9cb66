/*
 * Turns one numeric function switch value into boolean feature flags on BLApp, saves and reloads
 * that value, and derives the bottom menu from the flags. funcConfig must run before buildMenubar,
 * getProdLineTabIndex, getRedDotFuncs or isProdShowMsgs, because all of them read only those
 * shared static flags. The value persists as a decimal string under "systemconfig"; restoreConfig
 * reads it back and applies it through funcConfig. The menu holds one to three tabs in a fixed
 * order: Home, product line, then My, and the tab index and activity lookup here rely on that
 * order and on the name constants.
 */
package com.cyvonia.blld.android.customer.module.login.util;

import android.content.Context;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.module.main.activity.HomeActivity;
import com.cyvonia.blld.android.customer.module.main.activity.MyActivity;
import com.cyvonia.blld.android.customer.module.main.activity.ProdLineActivity;
import com.cyvonia.blld.android.customer.module.main.bean.MenuBarItem;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

/**
 * <p>
 * 功能设置
 * </p>
 * 
 */
public class FunctionConfigUtil implements ConstantField {

    public static final String HOME_ACTIVITY = "HomeActivity";
    public static final String PRODLINE_ACTIVITY = "ProdLineActivity";
    public static final String MY_ACTIVITY = "MyActivity";
    
    /**
     * 功能配置（按位开关）
     * 
     * @param config
     */
    public static void funcConfig(long config){
        
        // Bit 0 is the lowest bit. For example, a config of 5 (binary 101) turns on only isScanQR
        // and isMessage. Bits 13 and above are ignored.
        BLApp.isScanQR = isOpen(config, 0);
        BLApp.isDeviceList = isOpen(config, 1);
        BLApp.isMessage = isOpen(config, 2);
        BLApp.isMyProject = isOpen(config, 3);
        BLApp.isScanRepair = isOpen(config, 4);
        BLApp.isCRepair = isOpen(config, 5);
        BLApp.isScanPurchase = isOpen(config, 6);
        BLApp.isCPurchase = isOpen(config, 7);
        BLApp.isCChat = isOpen(config, 8);
        BLApp.isStaffMgr = isOpen(config, 9);
        BLApp.isRolePer = isOpen(config, 10);
        BLApp.isProjSet = isOpen(config, 11);
        BLApp.isTest = isOpen(config, 12);
    }

    /**
     * 配置保存
     * 
     * @param config
     */
    public static void setConfig(Context context, long config) {

        PropertiesConfig propertiesConfig = new PropertiesConfig();
        // Only the raw number is stored, so reapplying it later rebuilds all thirteen flags from
        // it.
        propertiesConfig.saveProperty(context, "systemconfig", String.valueOf(config));
    }

    /**
     * 配置恢复
     * @param context
     */
    public static void restoreConfig(Context context) {

        // An absent or empty entry leaves the flags unchanged. Text that is not a decimal long
        // makes Long.parseLong throw NumberFormatException, which reaches the caller.
        String configStr = new PropertiesConfig().loadConfig(context).getProperty("systemconfig");
        if (StringUtil.isNotEmpty(configStr)) {
            funcConfig(Long.parseLong(configStr));
        }
    }
    
    public static ArrayList<MenuBarItem> buildMenubar() {

        // Items are added in display order, and getProdLineTabIndex assumes the same order.
        ArrayList<MenuBarItem> items = new ArrayList<MenuBarItem>();
        if (BLApp.isScanQR || BLApp.isDeviceList) {
            MenuBarItem item = new MenuBarItem();
            item.title = BLApp.getInstance().getResources().getString(R.string.home);
            item.normalImgId = R.drawable.home_n;
            item.pressImgId = R.drawable.home_p;
            item.activityName = HOME_ACTIVITY;
            items.add(item);
        }
        
        if (BLApp.isMessage) {
        }
        
        if (BLApp.isMessage || BLApp.isMyProject || BLApp.isScanRepair || BLApp.isScanPurchase
                || BLApp.isCRepair || BLApp.isCPurchase || BLApp.isCChat) {
            MenuBarItem item = new MenuBarItem();
            item.title = BLApp.getInstance().getResources().getString(R.string.myprodline);
            item.normalImgId = R.drawable.prodline_n;
            item.pressImgId = R.drawable.prodline_p;
            item.activityName = PRODLINE_ACTIVITY;
            items.add(item);
        }
        
        {
            MenuBarItem item = new MenuBarItem();
            item.title = BLApp.getInstance().getResources().getString(R.string.my);
            item.normalImgId = R.drawable.my_n;
            item.pressImgId = R.drawable.my_p;
            item.activityName = MY_ACTIVITY;
            items.add(item);
        }

        
        return items;
    }
    
    /**
     * A name that matches no constant falls back to HomeActivity. A null name throws
     * NullPointerException, because a switch on a String calls hashCode.
     */
    public static Class<?> getClassByName(String activityName) {
        
        Class<?> clazz = HomeActivity.class;
        switch (activityName) {
            case HOME_ACTIVITY:
                clazz = HomeActivity.class;
                break;
            case PRODLINE_ACTIVITY:
                clazz = ProdLineActivity.class;
                break;
            case MY_ACTIVITY:
                clazz = MyActivity.class;
                break;
            default:
                break;
        }
        
        return clazz;
    }
    
    public static int getProdLineTabIndex() {
        
        // The product line tab is at index 1 only when the Home tab is also built before it.
        // Otherwise 0 is returned, whether the product line tab comes first or is missing.
        int index = 0;
        if("ProdLineActivity".equals(PRODLINE_ACTIVITY)) {
            if(BLApp.isScanQR || BLApp.isDeviceList) {
                if(BLApp.isMessage || BLApp.isMyProject || BLApp.isScanRepair || BLApp.isScanPurchase || BLApp.isCRepair || BLApp.isCPurchase || BLApp.isCChat) {
                    index = 1;
                }
            }
        }
        return index;
        
    }
    
    public static ArrayList<Integer> getRedDotFuncs() {
        
        // The list holds codes 0 (isCRepair), 1 (isCPurchase) and 2 (isMessage), in that order,
        // each present only if its flag is on.
        ArrayList<Integer> funcList = new ArrayList<Integer>();
        if(BLApp.isCRepair) {
            funcList.add(0);
        }
        if(BLApp.isCPurchase) {
            funcList.add(1);
        }
        if(BLApp.isMessage) {
            funcList.add(2);
        }
        return funcList;
        
    }
    
    public static boolean isProdShowMsgs() {
        
        // Messages show on the product line page only when there is no Home tab (both isScanQR and
        // isDeviceList are off) and isMessage is on.
        if(!BLApp.isScanQR && !BLApp.isDeviceList) {
            if(BLApp.isMessage) {
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean isOpen(long config, int index){
        
        // The mask is one shifted long, so an index of 3 tests the value 8. The 1L keeps shifts
        // past bit 31 correct.
        return ((config & (1L << index)) != 0);
    }
}
