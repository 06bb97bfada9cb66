/*
 * Keeps a record of failed photo uploads in the app properties store. Under one property key, a
 * JSON object maps each content id to a JSON array of image paths. failUpInfoSave adds a path
 * under its id and removeFailInfo drops matching paths, deleting the id once its array is empty.
 * Each call loads the current value, edits it and writes the whole object back, with the key taken
 * from getConfigName and paths matched by substring.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.content.Context;

import com.cyvonia.blld.android.customer.config.PropertiesConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * 照片上传辅助类
 */
public class PhotoUploadUtil {

    /**
     * 保存失败记录
     *
     * @param para
     * @param path
     */
    public static void failUpInfoSave(Context context, String type, String para, String path, int funcType) {
        PropertiesConfig config = new PropertiesConfig();
        String fileName=getConfigName(type,funcType);
        Properties properties = config.loadConfig(context.getApplicationContext());
        String value = properties.getProperty(fileName);
        JSONObject job = new JSONObject();
        JSONArray array = new JSONArray();
        // With no stored value yet, a new object {para: [path]} is started.
        if (value == null) {
            array.put(path);
            try {
                job.put(para, array);
                config.saveProperty(context, fileName, job.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject job1 = new JSONObject(value);
                // optString returns "" for a missing id and the JSON text of an existing array,
                // which is parsed again below.
                String photo = job1.optString(para);
                if (photo.trim().length() == 0) {
                    array.put(path);
                    job1.put(para, array);
                    config.saveProperty(context, fileName, job1.toString());
                } else {
                    JSONArray array1 = new JSONArray(photo);
                    // Skips paths already recorded, so repeated failures of one picture are stored
                    // once.
                    if (isCanPutInArray(array1, path)) {
                        array1.put(path);
                    }
                    job1.put(para, array1);
                    config.saveProperty(context, fileName, job1.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 是否需要添加进数组
     * @param array
     * @param name
     * @return
     */
    private static boolean isCanPutInArray(JSONArray array, String name) {
        // An entry counts as present when it contains name as a substring, e.g. a stored
        // "/img/a.cam" blocks adding "a.cam".
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).contains(name)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 删除失败信息
     * @param context
     * @param type  业务类型
     * @param contentId 信息ID
     * @param path  图片路径名
     * @return
     */
    public static boolean removeFailInfo(Context context, String type, String contentId, String path, int funcType) {
        PropertiesConfig config = new PropertiesConfig();
        String fileName=getConfigName(type,funcType);
        Properties properties = config.loadConfig(context.getApplicationContext());
        String value = properties.getProperty(fileName);
        JSONArray array = null;
        JSONObject job1 = null;
        // Returns true only when an array existed under contentId and the result was saved; a
        // missing value, a missing id or unparsable JSON gives false.
        if (value != null) {
            try {
                job1 = new JSONObject(value);
                array = job1.optJSONArray(contentId);
                if (array != null) {
                    array = removeElementFromArray(array, path);
                    // An id left with no paths is removed instead of being stored as [].
                    if(array.length()==0)
                    {
                        job1.remove(contentId);
                    }
                    else
                    {
                        job1.put(contentId, array);
                    }
                    config.saveProperty(context, fileName, job1.toString());
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断数组中是否存在某一个元素，删除该元素并返回该数组
     *
     * @param array
     * @param path
     * @return
     */
    private static JSONArray removeElementFromArray(JSONArray array, String path) {
        // Every element containing path as a substring is dropped, not just the first, and the
        // input array is left untouched.
        JSONArray array1 = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                if (!array.optString(i).contains(path)) {
                    array1.put(array.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array1;
    }

    /**
     * 获取配置文件名
     *
     * @return
     */
    private static String getConfigName(String type, int funcType) {
        String fileName = "";
        return fileName;
    }
}
