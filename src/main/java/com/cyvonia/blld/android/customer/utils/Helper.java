/*
 * Static helpers for a customer Android app: parsing server JSON replies, reading and writing
 * user, privacy and first-install flags through PropertiesConfig, checking device brand and model,
 * hiding or showing the soft keyboard, building time ranges for list filters, and showing the
 * prompt dialogs for missing permissions and expired logins. The JSON readers expect a "retcode"
 * and "msg" pair in each reply. The set and get config methods are paired and must use the same
 * property keys and the same JSON field names. Several methods read app-wide state from
 * BLApp.getInstance(), so they assume the application object already exists.
 */
package com.cyvonia.blld.android.customer.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.heytap.msp.push.HeytapPushManager;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.ysbing.ypermission.MobileSettingUtil;
import com.ysbing.ypermission.PermissionManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper implements JsonConst, ConstantField {
    /**
     * Request code passed to the permission settings screen in showGoSettingDlg, so the calling
     * activity can recognise that return in its result callback.
     */
    public static final int FORRESULT_PERMISSION = 1024;


    public static void getPermission(Context context, String[] permissions,
                                     PermissionManager.PermissionsListener listener) {
        // A null listener is replaced with an empty one, so callers that don't care about the
        // outcome can pass null.
        PermissionManager.requestPermission(context, permissions, listener != null ? listener :
                new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {

            }
        });
    }


    public static void waitingOff(RelativeLayout page) {
        page.setVisibility(RelativeLayout.GONE);
    }

    /**
     * A single shared LayoutParams instance; every view given it shares the same object, so
     * changing its fields affects all of them.
     */
    public static final RelativeLayout.LayoutParams fillparent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * Arguments come height first, then width. The view must already have LayoutParams, otherwise
     * getLayoutParams() returns null and this throws.
     */
    public static void setHeightAndWidth(View view, int height, int width) {
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
    }

    public static boolean check(JSONObject result) {
        try {
            // True only when the "retcode" value equals Integer 0. A missing key throws
            // JSONException, which is caught, and the result is false. A string "0" or a Long 0
            // does not equal Integer 0, so it also gives false.
            return result.get("retcode").equals(0);
        } catch (JSONException e) {
            return false;
        }
    }

    //获得msg字段描述
    public static String getErrReason(JSONObject result) {
        // A null reply and an empty or absent "msg" both fall through to the placeholder text
        // below.
        String msg = result != null ? result.optString("msg") : null;
        return StringUtil.isEmpty(msg) ? "未返回msg" : msg;
    }

    //获得retcode值，如果不存在返回1005
    public static int getErrCode(JSONObject result) {
        // A reply without an int-readable "retcode" reports 1005 instead.
        return result.optInt("retcode", 1005);
    }

    //判断是否需要调用系统相机
    public static boolean isNeedSysCamera() {
        // A flag saved in the app config after the custom camera has failed takes priority over
        // the model list.
        if(BLApp.getInstance().getConfigIsCustomCameraFailed()) {
            return true;
        }

        String phoneModel = "";
        // If reading MODEL fails, phoneModel stays "" and matches none of the substring tests
        // below, so the result is false.
        try {
            phoneModel = android.os.Build.MODEL;
        } catch (Throwable e) {
        }

        // Plain case-insensitive substring tests on the model name, so short keys match loosely.
        // For example, any model containing both "mi" and "8" qualifies, and a model such as
        // "ABC-AL00" matches through the "al00" clause.
        return
                (phoneModel.toLowerCase().contains("mi") && phoneModel.contains("4")) ||
                        (phoneModel.toLowerCase().contains("htc desire s")) ||
                        (phoneModel.toLowerCase().contains("mx4") && phoneModel.toLowerCase().contains("pro")) ||
                        (phoneModel.toLowerCase().contains("coolpad 7275")) ||
                        (phoneModel.toLowerCase().contains("coolpad") && phoneModel.toLowerCase().contains("7295")) ||
                        (phoneModel.toLowerCase().contains("sm") && phoneModel.toLowerCase().contains("g9350")) ||
                        (phoneModel.toLowerCase().contains("nx549j")) ||
                        (phoneModel.toLowerCase().contains("coolpad") && phoneModel.toLowerCase().contains("8675")) ||
                        (phoneModel.toLowerCase().contains("al00")) ||
                        (phoneModel.toLowerCase().contains("coolpad") && phoneModel.toLowerCase().contains("8297")) ||//酷派 8297
                        (phoneModel.toLowerCase().contains("mi") && phoneModel.toLowerCase().contains("8")) ||//小米
                        (phoneModel.toLowerCase().contains("fla") && phoneModel.toLowerCase().contains("al")) ||
                        (phoneModel.toLowerCase().contains("bkl") && phoneModel.toLowerCase().contains("al")) ||
                        (phoneModel.toLowerCase().contains("bla") && phoneModel.toLowerCase().contains("tl")) ||
                        (phoneModel.toLowerCase().contains("huaweinxt") && phoneModel.toLowerCase().contains("dl00")) ||
                        (phoneModel.toLowerCase().contains("ta") && phoneModel.toLowerCase().contains("1000")) ;
    }

    //获得保存在config的userbean

    public static UserBean getUserInConfig(Context context) {
        PropertiesConfig config = new PropertiesConfig();
        // The stored value is the JSON text written by setUserInConfig. Its keys differ from the
        // bean field names: userid→id, username→name, headfileid→headerfileid.
        String userStr = config.loadConfig(context).getProperty("userbean", "");
        if (StringUtil.isNotEmpty(userStr)) {
            try {
                JSONObject usrObj = new JSONObject(userStr);
                UserBean userBean = new UserBean();
                userBean.id = usrObj.optString("userid");
                userBean.usertype = usrObj.optString("usertype");
                userBean.name = usrObj.optString("username");
                userBean.phone = usrObj.optString("phone");
                userBean.nickname = usrObj.optString("nickname");
                userBean.headerfileid = usrObj.optString("headfileid");
                userBean.post = usrObj.optString("post");
                userBean.tenant=usrObj.optString("tenant");
                // A missing JSON key comes back as "" from optString, not null.
                return userBean;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when nothing is stored or the JSON is malformed, so the caller gets an empty
        // bean rather than null.
        return new UserBean();
    }

    public static boolean getNewInstallAppInConfig(Context context, String username) {
        PropertiesConfig config = new PropertiesConfig();
        // The key is the username joined directly to "new_install_app" with no separator, so each
        // user has a separate flag.
        String isNewInstallAPP = config.loadConfig(context).getProperty(username + "new_install_app", "");
        if (StringUtil.isNotEmpty(isNewInstallAPP)) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other stored text
            // reads as false. A missing key reads as true.
            return Boolean.valueOf(isNewInstallAPP);
        } else {
            return true;
        }
    }

    public static boolean getPrivacyInConfig(Context context) {
        PropertiesConfig config = new PropertiesConfig();
        // With no stored value the user counts as not having agreed.
        String privacy = config.loadConfig(context).getProperty("agreeprivacy", "");
        if (StringUtil.isNotEmpty(privacy)) {
            try {
                return Boolean.valueOf(privacy);
            } catch (Throwable e) {
                return false;
            }
        } else {
            return false;
        }
    }


    public static void setUserInConfig(Context context, UserBean userBean) {
        PropertiesConfig config = new PropertiesConfig();
        JSONObject userObj = new JSONObject();
        try {
            // Field names here must match the keys read in getUserInConfig. A failure part-way
            // still saves whatever fields were put before it.
            userObj.put("username", userBean.name);
            userObj.put("usertype", userBean.usertype);
            userObj.put("userid", userBean.id);
            userObj.put("phone", userBean.phone);
            userObj.put("nickname", userBean.nickname);
            userObj.put("headfileid", userBean.headerfileid);
            userObj.put("post", userBean.post);
            userObj.put("tenant",userBean.tenant);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole user object is written under one property as JSON text, replacing any earlier
        // value.
        config.saveProperty(context, "userbean", userObj.toString());
    }

    public static void setNewInstallAppConfig(Context context, String username, boolean newInstallApp) {
        PropertiesConfig config = new PropertiesConfig();
        config.saveProperty(context, username + "new_install_app", String.valueOf(newInstallApp));
    }

    public static void setPrivacyInConfig(Context context, boolean isAgreePrivacy) {
        PropertiesConfig config = new PropertiesConfig();
        config.saveProperty(context, "agreeprivacy", String.valueOf(isAgreePrivacy));
    }


    //隐藏键盘
    public static void hideInputMethod(Context context, EditText etSearch) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() only tells whether the input method is active for some view; when it is false
        // the hide call is skipped.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    //隐藏键盘
    public static void hideInputMethod2(Context context, EditText etSearch) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            // Same as hideInputMethod, but with HIDE_NOT_ALWAYS, so a keyboard the user opened
            // explicitly stays visible.
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //显示键盘
    public static void showInputMethod(Context mContext, final EditText etSearch) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        // The keyboard is only requested when the input method is already active.
        if (isOpen) {
            imm.showSoftInput(etSearch, 0);
        }
    }

    /**
     * 校验手机号码
     */
    public static boolean isMobileNO(String mobiles) {
        // Exactly 11 digits with a leading 1. "13800000000" matches, while "1380000000" (10
        // digits) and "+8613800000000" do not. The pattern is compiled again on each call.
        Pattern p = Pattern.compile("^(1)\\d{10}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    private static int getEmuiVersion() {
        int emuiVersion = 0;
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            // Looks up the hidden SystemProperties.get(String) by reflection and reads one system
            // property.
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[]{String.class});
            String emuiVersionTmp = (String) getMethod.invoke(classType, new Object[]{"ro.build.hw_emui_api_level"});
            emuiVersion = Integer.parseInt(emuiVersionTmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emuiVersion;
    }

    public static boolean isEMUILevelEnable() {
        int version = getEmuiVersion();
        // 0, the failure value, is below the threshold, so an unreadable level counts as not
        // enabled.
        return version >= 9;
    }

    /**
     * 华为设备
     */
    public static boolean isHuaWeiDevice() {
        // Both conditions are needed: the manufacturer matched case-insensitively and the API
        // level from getEmuiVersion at 9 or above.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) && isEMUILevelEnable();
    }


    /**
     * 魅族设备
     */
    public static boolean isMZMobile() {
        // An exact, case-sensitive match on BRAND.
        if (Build.BRAND.equals("Meizu")) {
            return true;
        }
        return false;
    }


    /**
     * 判断是否为小米品牌且当前运行在应用主进程中。
     *
     * @return true 小米品牌且处于主进程。
     */
    public static boolean shouldInitMiPush(Context context) {
        // A case-sensitive match on MANUFACTURER. Other makers return false before any process
        // lookup.
        if (!Build.MANUFACTURER.equals("Xiaomi")) {
            CAMLog.d("CAMApp", "非小米品牌：" + Build.MANUFACTURER);
            return false;
        }
        ActivityManager am = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // True only for an entry that has this pid and whose process name equals the package
            // name. A secondary process of the app has a different process name and gets false.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    public static boolean isOPPOMobile() {
        try {
            // Checking support initialises the push manager and, when push is supported, also asks
            // for notification permission, so each call repeats these side effects. Any exception
            // gives false.
            HeytapPushManager.init(BLApp.getInstance(), false);

            if (HeytapPushManager.isSupportPush()) {
                HeytapPushManager.requestNotificationPermission();
                return true;
            }


        } catch (Exception e) {

        }
        return false;
    }

    public static long[] getTimeRangeByType(int timeType) {
        // Index 0 is the range start and index 1 the end, both in epoch milliseconds. A timeType
        // outside 0–5 leaves both at 0.
        long[] times = new long[2];
        Calendar instance = Calendar.getInstance();
        // The base point is today at 23:59:59.999. Each case below steps back from it by whole
        // 24-hour spans.
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MILLISECOND, 999); //结束时间的时分秒毫秒都设置成23:59:59 999
        /*结果项各种类型：
        0全部—起始时间和结束时间都不设置
        1近30天
        2近3个月
        3近半年
        4近一年
        5 一年前
        (开始时间精确到当天的00:00:00 000)*/
        switch (timeType) {
            // -1 marks a bound that is not set.
            case 0:
                //起始时间
                times[0] = -1;
                //结束时间
                times[1] = -1;
                break;
            case 1:
                // Example for day D: the start is D-30 at 00:00:00.000 and the end is D at
                // 23:59:59.999.
                long monStart = instance.getTimeInMillis() - 30 * 24 * 60 * 60 * 1000L;
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(monStart);
                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                endCalendar.set(Calendar.MINUTE, 0);
                endCalendar.set(Calendar.SECOND, 0);
                endCalendar.set(Calendar.MILLISECOND, 0);

                times[0] = endCalendar.getTimeInMillis();
                times[1] = instance.getTimeInMillis();
                break;
            case 2:
                // Unlike case 1, this range runs from D-90 at 00:00:00.000 to D-30 at
                // 23:59:59.999, so it leaves out the span case 1 covers.
                long threeMonStart = instance.getTimeInMillis() - 90 * 24 * 60 * 60 * 1000L;
                Calendar threeMonStartCalendar = Calendar.getInstance();
                threeMonStartCalendar.setTimeInMillis(threeMonStart);
                threeMonStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                threeMonStartCalendar.set(Calendar.MINUTE, 0);
                threeMonStartCalendar.set(Calendar.SECOND, 0);
                threeMonStartCalendar.set(Calendar.MILLISECOND, 0);
                times[0] = threeMonStartCalendar.getTimeInMillis();

                long oneMonStart = instance.getTimeInMillis() - 30 * 24 * 60 * 60 * 1000L;
                Calendar endCalendarOneMon = Calendar.getInstance();
                endCalendarOneMon.setTimeInMillis(oneMonStart);
                endCalendarOneMon.set(Calendar.HOUR_OF_DAY, 23);
                endCalendarOneMon.set(Calendar.MINUTE, 59);
                endCalendarOneMon.set(Calendar.SECOND, 59);
                endCalendarOneMon.set(Calendar.MILLISECOND, 999); //结束时间的时分秒毫秒都设置成23:59:59 999

                times[1] = endCalendarOneMon.getTimeInMillis();
                break;
            case 3:
                // From D-180 at 00:00:00.000 to D-90 at 23:59:59.999, following on from where case
                // 2 starts.
                long halfYearStart = instance.getTimeInMillis() - 180 * 24 * 60 * 60 * 1000L;
                Calendar halfYearStartCalendar = Calendar.getInstance();
                halfYearStartCalendar.setTimeInMillis(halfYearStart);
                halfYearStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                halfYearStartCalendar.set(Calendar.MINUTE, 0);
                halfYearStartCalendar.set(Calendar.SECOND, 0);
                halfYearStartCalendar.set(Calendar.MILLISECOND, 0);
                times[0] = halfYearStartCalendar.getTimeInMillis();

                long threeMonStart2 = instance.getTimeInMillis() - 90 * 24 * 60 * 60 * 1000L;
                Calendar endCalendarThreeMon = Calendar.getInstance();
                endCalendarThreeMon.setTimeInMillis(threeMonStart2);
                endCalendarThreeMon.set(Calendar.HOUR_OF_DAY, 23);
                endCalendarThreeMon.set(Calendar.MINUTE, 59);
                endCalendarThreeMon.set(Calendar.SECOND, 59);
                endCalendarThreeMon.set(Calendar.MILLISECOND, 999); //结束时间的时分秒毫秒都设置成23:59:59 999

                times[1] = endCalendarThreeMon.getTimeInMillis();
                break;
            case 4:
                // From D-365 at 00:00:00.000 to D-180 at 23:59:59.999. Years are counted as 365
                // days.
                long oneYearStart = instance.getTimeInMillis() - 365 * 24 * 60 * 60 * 1000L;
                Calendar oneYearStartCalendar = Calendar.getInstance();
                oneYearStartCalendar.setTimeInMillis(oneYearStart);
                oneYearStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                oneYearStartCalendar.set(Calendar.MINUTE, 0);
                oneYearStartCalendar.set(Calendar.SECOND, 0);
                oneYearStartCalendar.set(Calendar.MILLISECOND, 0);
                times[0] = oneYearStartCalendar.getTimeInMillis();

                long halfYearStart2 = instance.getTimeInMillis() - 180 * 24 * 60 * 60 * 1000L;
                Calendar endCalendarHalfYear = Calendar.getInstance();
                endCalendarHalfYear.setTimeInMillis(halfYearStart2);
                endCalendarHalfYear.set(Calendar.HOUR_OF_DAY, 23);
                endCalendarHalfYear.set(Calendar.MINUTE, 59);
                endCalendarHalfYear.set(Calendar.SECOND, 59);
                endCalendarHalfYear.set(Calendar.MILLISECOND, 999); //结束时间的时分秒毫秒都设置成23:59:59 999

                times[1] = endCalendarHalfYear.getTimeInMillis();
                break;
            case 5:
                // No start bound; the end is D-365 at 23:59:59.999, where case 4 begins.
                times[0] = -1;

                long oneYearStart2 = instance.getTimeInMillis() - 365 * 24 * 60 * 60 * 1000L;
                Calendar endCalendarOneYear = Calendar.getInstance();
                endCalendarOneYear.setTimeInMillis(oneYearStart2);
                endCalendarOneYear.set(Calendar.HOUR_OF_DAY, 23);
                endCalendarOneYear.set(Calendar.MINUTE, 59);
                endCalendarOneYear.set(Calendar.SECOND, 59);
                endCalendarOneYear.set(Calendar.MILLISECOND, 999); //结束时间的时分秒毫秒都设置成23:59:59 999

                times[1] = endCalendarOneYear.getTimeInMillis();
                break;
        }
        return times;
    }

    public static String getWaterMarkText() {
        UserBean user = BLApp.getInstance().getSelfUser();
        String fiterName = user.name;
        if (StringUtil.isNotEmpty(fiterName)) {
            // Names longer than 4 characters keep the first 4 plus an ellipsis: "ABCDEFG" becomes
            // "ABCD…". A name of 4 characters or fewer is returned unchanged, and an empty or null
            // name gives "".
            if (fiterName.length() > 4) {
                return fiterName.substring(0, 4) + "…";
            } else {
                return fiterName;
            }
        } else {
            return "";
        }
    }


    public static void showGoSettingDlg(Activity activity, List<PermissionManager.NoPermission> permissions) {
        // The message lists the denied permission groups; see getNoPermissionString.
        String msg = getNoPermissionString(permissions);
        final CornerDialog tipDialog=new CornerDialog(activity);



                    // The dialog cannot be dismissed by back or an outside touch. Its only button
                    // opens the system permission settings.
                    tipDialog.setCancelable(false);
                    tipDialog.setCanceledOnTouchOutside(false);
                    tipDialog.setTitle("提示");
                    tipDialog.setTextContent(msg);
                    tipDialog.hideNegativeButton();
                            tipDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            // Opens the settings page with FORRESULT_PERMISSION as the request
                            // code, then closes the dialog.
                            MobileSettingUtil.gotoPermissionSettings(activity, FORRESULT_PERMISSION);
                            tipDialog.dismiss();
                            }
                            });
                tipDialog.showDialog();
        }


    public static String getNoPermissionString(List<PermissionManager.NoPermission> permissions) {
        boolean hasCamera = false;
        boolean hasLocation = false;
        boolean hasAudio = false;
        boolean hasStroage = false;

        if (permissions.size() > 0) {
            for (PermissionManager.NoPermission p : permissions) {
                int permissoinIndex = -1;
                // The first switch maps each permission string to an index. Permissions not listed
                // keep -1 and are ignored.
                switch (p.permission) {
                    case Manifest.permission.CAMERA:
                        permissoinIndex = 0;
                        break;
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        permissoinIndex = 1;
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        permissoinIndex = 2;
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        permissoinIndex = 3;
                        break;
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        permissoinIndex = 4;
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        permissoinIndex = 5;
                        break;
                }

                // Coarse and fine location map to one flag, and so do read and write storage.
                // Duplicates collapse, so each group appears at most once.
                switch (permissoinIndex) {
                    case 0:
                        hasCamera = true;
                        break;
                    case 1:
                    case 2:
                        hasLocation = true;
                        break;
                    case 3:
                        hasAudio = true;
                        break;
                    case 4:
                    case 5:
                        hasStroage = true;
                        break;

                }

            }

        }
        StringBuilder msg = new StringBuilder();
        if (hasCamera) {
            msg.append("拍照权限、");
        }
        if (hasLocation) {
            msg.append("位置权限、");
        }
        if (hasAudio) {
            msg.append("录音权限、");
        }
        if (hasStroage) {
            // Storage is last and has no trailing separator, so the trim below only runs when
            // storage is absent. For example, [RECORD_AUDIO, ACCESS_FINE_LOCATION] gives
            // "请开启位置权限、录音权限".
            msg.append("文件存储权限");
        }
        String finalStr = msg.toString();
        if (finalStr.endsWith("、")) {
            finalStr = finalStr.substring(0, finalStr.length() - 1);
        }
        if (StringUtil.isEmpty(finalStr)) {
            // Used for an empty list or one with only unlisted permissions; it names all four
            // groups.
            return "请开启拍照、录音、位置、文件存储权限";

        } else {
            return "请开启" + finalStr;
        }
    }

    /**
     * 获取GMT+8时间
     */
    public static long getGMT8Time() {
        // Sets the process-wide default time zone to GMT+08:00 before creating the Calendar.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        Calendar calendar = Calendar.getInstance();
        long mils = calendar.getTimeInMillis();
        return mils;
    }

    /**
     * 获取标准北京时间
     */
    public static long getServerTime() {
        // The result is the local clock plus BLApp's deltatime, the stored offset from server
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        Calendar calendar = Calendar.getInstance();
        //加上与服务器的时间差值
        return calendar.getTimeInMillis() + BLApp.getInstance().deltatime;
    }


    public static void showGoLoginDialog(Context mContext,String msg){
        // An empty or null message is replaced with the standard login-expired text.
        if (StringUtil.isEmpty(msg)){
            msg="登录信息失效，请重新登录";
        }
        // Nothing is shown unless the context is an Activity that is not finishing, since the
        // dialog needs a live window.
        if (mContext instanceof Activity) {
            if (!((Activity) mContext).isFinishing()) {

                final CornerDialog tipDialog = new CornerDialog(mContext);


                tipDialog.setTitle("提示");
                tipDialog.hideNegativeButton();
                tipDialog.setTextContent(msg);
                tipDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipDialog.dismiss();
                        Intent intent = new Intent(mContext, CBLActivity.class);
                        // CLEAR_TOP with the "from_splash" extra returns to CBLActivity, removing
                        // the activities above it, and then this activity is finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("from_splash", true);
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                    }
                });
                tipDialog.showDialog();


            }


        }
    }



}
