/*
 * Builds a row of two buttons from the device_btn_view layout. The left button (the purchase_*
 * views) shows leftBtnTitle and the right button (the repair_* views) shows rightBtnTitle. The
 * constructor stores both titles and the app's LayoutProportion, then initView inflates the
 * layout, fills the labels and sizes both buttons. Click handlers are attached afterwards through
 * the two setters, which rely on initView having already run.
 */
package com.cyvonia.blld.android.customer.module.device.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

/**
 * 
 * 左右两个按钮
 * 
 */
public class DeviceBtnView extends RelativeLayout {
    private Context mContext;
    private BLApp app;
    private LayoutProportion lp;
    private String leftBtnTitle;
    private String rightBtnTitle;

    private LinearLayout repair_btn;// 右侧按钮
    private LinearLayout purchase_btn;// 左侧按钮

    private ImageView repair_img;// 右侧按钮
    private ImageView purchase_img;// 左侧按钮
    private TextView repair_tv;// 右侧按钮
    private TextView purchase_tv;// 左侧按钮
    private RelativeLayout item;

    /**
     * The titles are applied once, during construction; no method changes them afterwards.
     */
    public DeviceBtnView(Context context, String leftBtnTitle,
            String rightBtnTitle) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        lp = app.getProportion();
        this.leftBtnTitle = leftBtnTitle;
        this.rightBtnTitle = rightBtnTitle;
        initView();
    }

    private void initView() {
        // Because this view is passed as the root, inflate attaches the layout's children to this
        // view and returns this view itself, so item is the DeviceBtnView.
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.device_btn_view, this);
        repair_btn = (LinearLayout) item.findViewById(R.id.repair_btn);
        purchase_btn = (LinearLayout) item.findViewById(R.id.purchase_btn);
        repair_img = (ImageView) item.findViewById(R.id.repair_img);
        purchase_img = (ImageView) item.findViewById(R.id.purchase_img);
        repair_tv = (TextView) item.findViewById(R.id.repair_tv);
        purchase_tv = (TextView) item.findViewById(R.id.purchase_tv);
        purchase_tv.setText(leftBtnTitle);
        repair_tv.setText(rightBtnTitle);
        // Each button's width becomes 0.373 of lp.layoutW, so a layoutW of 1000 gives 373 pixels.
        // The params object is changed in place and takes effect at the first layout.
        ViewGroup.LayoutParams layoutParams = repair_btn.getLayoutParams();
        layoutParams.width = (int) (0.373 * lp.layoutW);
        layoutParams = purchase_btn.getLayoutParams();
        layoutParams.width = (int) (0.373 * lp.layoutW);

    }

    /**
     * A listener set earlier on the left button is replaced, and passing null clears it.
     */
    public void setLeftBtnClicK(OnClickListener l) {
        purchase_btn.setOnClickListener(l);
    }

    public void setRightBtnClicK(OnClickListener l) {
        repair_btn.setOnClickListener(l);
    }

}
