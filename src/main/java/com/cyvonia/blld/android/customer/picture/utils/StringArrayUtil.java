/*
 * Removes one element by copying the rest into a new array one shorter.
 */
package com.cyvonia.blld.android.customer.picture.utils;

/**
 * 字符串数组工具类
 */
public class StringArrayUtil {
    /**
     * 删除图片数组的一个位置数据
     *
     * @param str   数组
     * @param index 从删除位置下个开始向前移
     * @return
     */
    public static String[] move(String[] str, int index) {
        String[] strN = new String[str.length - 1];
        // Example: [a, b, c] with index 1 gives [a, c].
        for (int i = 0; i < strN.length; i++) {
            if (i < index) {
                strN[i] = str[i];
            } else {
                strN[i] = str[i + 1];
            }
        }
        return strN;

    }


}
