/*
 * Reads device and app identity: Build fields and this app's own package version from its
 * PackageManager. isDevice trims the model name and tests whether any given fragment occurs within
 * it; for example, model "XY-100" matches the fragment "XY". The version getters return null or -1
 * when the package lookup fails. buildDeviceInfo packs five Build fields into a JSON object and
 * returns null if any put fails.
 */
package com.cyvonia.blld.android.customer.camera.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 
* @ClassName: DeviceUtils 
* @Description: 设备相关信息
*/
public class DeviceUtils {

    /**
     * 判断是否满足某些机型中的一种
     *
     * @param includeModels 包含的机型部分字符串
     * @return true 为符合其中机型，否则不符合其中机型
     */
    public static boolean isDevice(String... includeModels) {
        String metaDeviceModel = getDeviceModel();
        if (includeModels != null && metaDeviceModel != null) {
            for (String model : includeModels) {
                // This is a substring test, not equality, and the first fragment that matches
                // returns true at once.
                if (metaDeviceModel.indexOf(model) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 
     * @Title: getDeviceModel
     * @Description: 获取设备型号
     */
    public static String getDeviceModel() {
        // Only this getter trims the model; buildDeviceInfo writes the raw Build.MODEL.
        return StringUtil.trim(Build.MODEL);
    }

    /** 
     * @Title: getVersionName
     * @Description: 获取当前版本名称
     */
    public static String getVersionName() {
        PackageManager manager = BLApp.getInstance().getPackageManager();
        try {
            // Flag 0 asks for no extra package details, only the basic PackageInfo fields.
            return manager.getPackageInfo(BLApp.getInstance().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 
     * @Title: getVersionCode
     * @Description: 获取当前版本号
     */
    public static int getVersionCode() {
        PackageManager manager = BLApp.getInstance().getPackageManager();
        try {
            return manager.getPackageInfo(BLApp.getInstance().getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Callers can test for -1 to detect a failed lookup.
            return -1;
        }
    }

    /** 
     * @Title: buildDeviceInfo
     * @Description:获取 设备相关信息
     */
    public static JSONObject buildDeviceInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("brand", Build.BRAND);
            obj.put("model", Build.MODEL);
            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("androidversion", Build.VERSION.RELEASE);
            obj.put("hardware", Build.HARDWARE);
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partly filled object.
            return null;
        }
        return obj;
    }
}
