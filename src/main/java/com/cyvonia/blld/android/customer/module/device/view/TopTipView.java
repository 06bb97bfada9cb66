/*
 * Shows a one-line maintenance reminder built from DeviceInfo, or hides the whole view. initView
 * inflates top_tip_view and starts hidden. setData then decides visibility from maintenanceState
 * and maintenanceDay and writes the text.
 */
package com.cyvonia.blld.android.customer.module.device.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;

/**
 * 温馨提示
 * 
 */
public class TopTipView extends RelativeLayout {
    private Context mContext;

    private TextView tvTip;// 提示

    private RelativeLayout item;

    public TopTipView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    /**
     * States 1 and 3 always show the tip; states 0 and 2 show it only with 1 to 30 days left;
     * state 4 hides it; any other state leaves the visibility and text unchanged. The text is
     * maintenanceTitle followed by " N 天" when the day count is positive, so 7 days appends " 7
     * 天".
     */
    public void setData(DeviceInfo deviceInfo) {
        switch (deviceInfo.maintenanceState) {
        case 0:
        case 2:
            // 仅在 30 天内提示
            if (deviceInfo.maintenanceDay <= 30 && deviceInfo.maintenanceDay > 0) {
                item.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                sb.append(deviceInfo.maintenanceTitle);
                if (deviceInfo.maintenanceDay > 0) {
                    sb.append(" " + deviceInfo.maintenanceDay + " 天");
                }
                tvTip.setText(sb.toString());
            } else {
                item.setVisibility(View.GONE);
            }
            break;
        case 1:
        case 3:
            item.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append(deviceInfo.maintenanceTitle);
            if (deviceInfo.maintenanceDay > 0) {
                sb.append(" " + deviceInfo.maintenanceDay + " 天");
            }
            tvTip.setText(sb.toString());
            break;
        case 4:
            item.setVisibility(View.GONE);
            break;
        }

    }

    private void initView() {
        // Inflating into this view returns this view, so setting item's visibility shows or hides
        // the whole tip.
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.top_tip_view, this);
        tvTip = (TextView) item.findViewById(R.id.tv_tip);

        item.setVisibility(View.GONE);

    }
}
