/*
 * Shows a device's working-day count and its maintenance countdown as two panels. The constructor
 * inflates maintenance_view and scales both icons from LayoutProportion. setData then fills the
 * titles and chooses backgrounds, visibility and text colour from DeviceInfo.workState,
 * maintenanceState and maintenanceDay. When workState is 0, only the working-day panel stays, with
 * its alternative background, and no numbers are written. The tip line below does not depend on
 * those states and is hidden when maintenancetip is empty.
 */
package com.cyvonia.blld.android.customer.module.device.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.customer.utils.StringUtil;

/**
 * 
 * 工作时长 & 保养
 * 
 */
public class MaintenancView extends RelativeLayout {
    private Context mContext;
    private BLApp app;
    private LayoutProportion lp;
    private RelativeLayout workday_lay;
    private RelativeLayout maintenance_lay;
    private RelativeLayout center_lay;
    private TextView workday_tv;
    private TextView workdy_num_tv;
    private TextView maintenance_tv;
    private TextView maintenance_num_tv;
    private TextView maintenance_tip_tv;
    private TextView day_tv;
    private TextView maintenance_day_tv;
    private ImageView maintenance_img;
    private ImageView workday_img;

    private RelativeLayout item;

    public MaintenancView(Context context) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        lp = app.getProportion();
        initView();
    }

    /**
     * Views hidden here are never set visible again by this method, so a second call on the same
     * instance keeps whatever an earlier call hid. deviceInfo is dereferenced at once and must not
     * be null.
     */
    public void setData(DeviceInfo deviceInfo) {
        workday_tv.setText(deviceInfo.workTitle);
        maintenance_tv.setText(deviceInfo.maintenanceTitle);

        // With no working days, the day label, the center area and the whole maintenance panel are
        // removed, and the number views keep the text from the layout.
        if (deviceInfo.workState == 0) {// 无累计工作日
            day_tv.setVisibility(View.INVISIBLE);
            center_lay.setVisibility(View.GONE);
            workday_img.setBackgroundResource(R.drawable.workday_no_icon);
            workday_lay.setBackgroundResource(R.drawable.workday_bg1);

            maintenance_lay.setVisibility(View.GONE);

        } else {// 累计工作日
            workday_lay.setBackgroundResource(R.drawable.workday_bg);

            workdy_num_tv.setText(deviceInfo.workDay + "");

            // The background follows maintenanceState 0 to 4, and any other value keeps the
            // layout's background. States 1 and 3 always colour the count #AB0000; states 0 and 2
            // do so only with 1 to 30 days left; state 4 never does. For example, state 0 with 15
            // days gets maintenanceday_bg and the coloured count, while state 0 with 45 days
            // leaves the colour unchanged.
            switch (deviceInfo.maintenanceState) {
            case 0:
                maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg);
                if (deviceInfo.maintenanceDay <= 30
                        && deviceInfo.maintenanceDay > 0) {
                    maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
                }
                break;
            case 1:
                maintenance_lay
                        .setBackgroundResource(R.drawable.maintenanday_bg1);
                maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
                break;
            case 2:
                maintenance_lay
                        .setBackgroundResource(R.drawable.maintenanday_bg2);
                if (deviceInfo.maintenanceDay <= 30
                        && deviceInfo.maintenanceDay > 0) {
                    maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
                }
                break;
            case 3:
                maintenance_lay
                        .setBackgroundResource(R.drawable.maintenanday_bg3);
                maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
                break;
            case 4:
                maintenance_lay
                        .setBackgroundResource(R.drawable.maintenanday_bg4);
                break;
            }
            // The count is written only for a positive day count outside state 4. Otherwise the
            // number view keeps its layout text and the day label beside it is hidden. For
            // example, state 1 with 0 days colours the count but hides the day label.
            if (deviceInfo.maintenanceDay > 0
                    && deviceInfo.maintenanceState != 4) {
                maintenance_num_tv.setText(deviceInfo.maintenanceDay + "");// 距离保养天数
            } else {
                maintenance_day_tv.setVisibility(View.INVISIBLE);
            }
        }
        // This check runs for both work states.
        if (StringUtil.isNotEmpty(deviceInfo.maintenancetip)) {
            maintenance_tip_tv.setText(deviceInfo.maintenancetip);
        } else {
            maintenance_tip_tv.setVisibility(View.GONE);
        }
    }

    private void initView() {
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.maintenance_view, this);
        workday_lay = (RelativeLayout) item.findViewById(R.id.workday_lay);
        maintenance_lay = (RelativeLayout) item
                .findViewById(R.id.maintenance_lay);
        center_lay = (RelativeLayout) item.findViewById(R.id.center_lay);

        workday_tv = (TextView) item.findViewById(R.id.workday_tv);
        workdy_num_tv = (TextView) item.findViewById(R.id.workdy_num_tv);
        maintenance_tv = (TextView) item.findViewById(R.id.maintenance_tv);
        maintenance_num_tv = (TextView) item
                .findViewById(R.id.maintenance_num_tv);
        maintenance_tip_tv = (TextView) item
                .findViewById(R.id.maintenance_tip_tv);
        day_tv = (TextView) item.findViewById(R.id.day_tv);
        maintenance_day_tv = (TextView) item
                .findViewById(R.id.maintenance_day_tv);

        maintenance_img = (ImageView) item.findViewById(R.id.maintenance_img);
        workday_img = (ImageView) item.findViewById(R.id.workday_img);

        // Both icons get a height of 0.1 of lp.layoutH and a width in the ratio 132:117 to that
        // height. For a layoutH of 1000 that is 100 by 112 pixels, since the int cast truncates
        // 112.8. Each later getLayoutParams call returns the same object, so height and width land
        // together.
        ViewGroup.LayoutParams layoutParams = maintenance_img.getLayoutParams();
        layoutParams.height = (int) (0.1 * lp.layoutH);
        layoutParams = maintenance_img.getLayoutParams();
        layoutParams.width = (int) (0.1 * lp.layoutH * 132.0 / 117.0);

        layoutParams = workday_img.getLayoutParams();
        layoutParams.height = (int) (0.1 * lp.layoutH);
        layoutParams = workday_img.getLayoutParams();
        layoutParams.width = (int) (0.1 * lp.layoutH * 132.0 / 117.0);
    }
}
