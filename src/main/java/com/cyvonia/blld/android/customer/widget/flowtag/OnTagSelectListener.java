package com.cyvonia.blld.android.customer.widget.flowtag;

import java.util.List;

/**
 * 标签选中监听器
 */
public interface OnTagSelectListener {

    /**
     * 单选和多选共用
     *
     * @param parent 标签父布局
     * @param selectedList 选中项的下标数组
     */
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
