/*
 * A Spinner whose setSelection calls also notify the item-selected listener when the same position
 * is chosen again, which a plain Spinner does not report.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * 功能：<br>
 * 1.重写setSelection事件,解决在单选的spinner中添加两个选项为同一选项的特例<br>
 */
public class CustomSpinner extends Spinner {

    /**
     * Position from the previous setSelection call; it starts at 0, so a first call with position
     * 0 also fires the listener directly.
     */
    private int lastPosition = 0;

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        // The listener is called with a null view and an id of 0, so listeners must not rely on
        // either value.
        if(position == lastPosition && getOnItemSelectedListener() != null){
            getOnItemSelectedListener().onItemSelected(this,null,position,0);
        }
        lastPosition = position;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if(position == lastPosition && getOnItemSelectedListener() != null){
            getOnItemSelectedListener().onItemSelected(this,null,position,0);
        }
        lastPosition = position;
    }
}
