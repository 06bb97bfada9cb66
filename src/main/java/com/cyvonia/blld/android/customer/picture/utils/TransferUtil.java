/*
 * Holds the broadcast intent filter actions for picture and attachment upload progress in several
 * business areas, plus lookups that map an upload type code to a filter, a directory, an endpoint
 * or a function string.
 */
package com.cyvonia.blld.android.customer.picture.utils;

/**
 * 图片上传辅助类
 */
public class TransferUtil {

    /**
     * 当前传输图片信息的intent过滤标识
     */
    public static final String PIC_UPDATE_PROGRESS_FILTER = "pic_update_progress_filter";
    /**
     * 巡检项目图片上传intent过滤标识
     */
    public static final String PIC_UPDATE_PATCHECK_PROGRESS_FILTER = "pic_update_patcheck_progress_filter";
    /**
     * 会议拍照上传intent过滤标识
     */
    public static final String PIC_UPDATE_MEETING_PROGRESS_FILTER = "pic_update_meeting_progress_filter";

    /**
     * 客户拜访的附件上传图片intent过滤标识
     */
    public static final String FILE_UPDATE_CUSTOMFROM_PROGRESS_FILTER = "file_update_customfrom_progress_filter";

    /**
     * 会议的附件上传图片intent过滤标识
     */
    public static final String FILE_UPDATE_MEETING_PROGRESS_FILTER = "file_update_meeting_progress_filter";

    public static final String PIC_UPDATE_GH_WORKlog_PROGRESS_FILTER = "pic_update_gh_worklog_progress_filter";

    /**
     * 获取intent过滤标识
     *
     * @param type
     * @return
     */
    public static String getIntentFiler(int type) {
        // Returns the general progress filter whatever type is passed, so all upload types report
        // on the same action.
        String path = PIC_UPDATE_PROGRESS_FILTER;
        return path;
    }

    /**
     * 获取指定图片路径
     *
     * @param type
     * @return
     */
    public static String getWaitUpImagePathDir(int type) {
        String path = "";
        return path;
    }

    /**
     * 根据上传路径获取接口
     */
    public static String getUpImagePathDir(int type) {
        String path = "";
        return path;
    }

    /**
     * 根据业务获取功能类型
     */
    public static String getFunctionStr(int type) {
        String path = "";
        return path;
    }

}
