/*
 * Backs a grid of function tiles, one per FucBean in the supplied list, with each tile sized from
 * the app-wide LayoutProportion. getView reuses recycled views and caches their children in a
 * Holder stored as the view tag, then setView binds the name, icon, badge and click handler for
 * the current position. A tap goes to ItemOnclick, which switches on the bean's tag to start the
 * matching activity. Tags 4 and 6 first ask for camera and location permissions and open the scan
 * screen only when they are granted, so mContext must be an Activity for the denial path.
 */
package com.cyvonia.blld.android.customer.module.main.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.main.activity.MyProjectActivity;
import com.cyvonia.blld.android.customer.module.main.bean.FucBean;
import com.cyvonia.blld.android.customer.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class FucAdapter extends BaseAdapter {
    /**
     * Used to inflate tiles, decode icons and start activities; the permission-denied callbacks
     * cast it to Activity.
     */
    private Context mContext;
    private ArrayList<FucBean> fucList;
    /**
     * Screen measurements taken from BLApp once in the constructor; they drive icon, tile and
     * badge sizes.
     */
    private LayoutProportion proportion;
    private CornerDialog tipDialog;
    /**
     * Requested together before either scan flow (tags 4 and 6); all must be granted for the scan
     * screen to open.
     */
    private String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public FucAdapter(Context mContext, ArrayList<FucBean> fucList) {
        this.mContext = mContext;
        this.fucList = fucList;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (fucList == null)
            this.fucList = new ArrayList<>();
        proportion = BLApp.getInstance().getProportion();
    }

    @Override
    public int getCount() {
        return fucList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A view is inflated and its children looked up only when there is none to recycle; later
        // binds reuse the Holder kept in the tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_fuc, null);
            holder = new Holder(convertView, position);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();
        // Binding runs on every call because a recycled view still shows whatever position it held
        // before.
        setView(holder, position);
        return convertView;
    }

    private void setView(Holder holder, int position) {
        FucBean bean = fucList.get(position);
        // A null name or a non-positive icon ID skips that update, leaving whatever the view
        // already showed.
        if (bean.getName() != null)
            holder.fucNameTv.setText(bean.getName());
        if (bean.getIconID() > 0) {
            // The resource is decoded into a new Bitmap on every bind, including rebinds of the
            // same position.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), bean.getIconID());
            holder.fucIcon.setImageBitmap(bitmap);
        }
        // The listener is cleared for tags of 0 or less, so a recycled tile does not keep the
        // previous item's handler; positive tags with no case in gotoActivity get a listener that
        // does nothing.
        if (bean.getTag() > 0)
            holder.fucLay.setOnClickListener(new ItemOnclick(bean));
        else
            holder.fucLay.setOnClickListener(null);
        //设置红点位置
        holder.badgeView.getLayoutParams().height = (int) (proportion.itemH * 0.3);
        // The badge is a square 30% of itemH, e.g. itemH 200 gives 60 px, truncated toward zero by
        // the int cast.
        holder.badgeView.getLayoutParams().width = (int) (proportion.itemH * 0.3);
        // The badge is configured from the same tag that chooses the navigation target.
        RedDotUtil.setBadgeParam(holder.badgeView,bean.getTag());
    }

    /**
     * Caches the tile's child views so findViewById runs once per inflated view, not once per
     * bind.
     */
    class Holder {

        RelativeLayout body;
        ImageView fucIcon, dotImg;
        TextView fucNameTv,badgeView;
        RelativeLayout fucLay;
        View itemLayout;

        Holder(View itemLayout, int position) {
            body = (RelativeLayout) itemLayout.findViewById(R.id.item_fuc);
            FucBean bean = fucList.get(position);
            fucLay = (RelativeLayout) itemLayout.findViewById(R.id.fuc_lay);
            fucIcon = (ImageView) itemLayout.findViewById(R.id.fuc_icon);
            fucNameTv = (TextView) itemLayout.findViewById(R.id.fuc_name);
            badgeView = itemLayout.findViewById(R.id.red_dot_host);
            dotImg = itemLayout.findViewById(R.id.img_red_dot);
            this.itemLayout = itemLayout;
            // The icon is a square half of itemH; the tile is one third of the screen width and
            // 0.1882 of layoutH, e.g. screenW 1080 and layoutH 1000 give 360 × 188 px after int
            // truncation.
            fucIcon.getLayoutParams().height = (int) (proportion.itemH * 0.5);
            fucIcon.getLayoutParams().width = (int) (proportion.itemH * 0.5);
            fucLay.getLayoutParams().width = proportion.screenW / 3;
            fucLay.getLayoutParams().height = (int) (proportion.layoutH * 0.1882);
        }

    }

    /**
     * Captures the bean at bind time, so a click always acts on the item shown when the listener
     * was set.
     */
    class ItemOnclick implements View.OnClickListener {
        FucBean fuc;

        public ItemOnclick(FucBean fuc) {
            this.fuc = fuc;
        }

        @Override
        public void onClick(View v) {
            gotoActivity(fuc);
        }

        private void gotoActivity(FucBean bean) {
            Intent intent = new Intent();
            // One Intent is built and then targeted per tag; tags without a case fall through and
            // nothing starts.
            switch (bean.getTag()) {
                case 2:
                    //消息
                    intent.setClass(mContext, MessageFragmentActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 3:
                    intent.setClass(mContext, MyProjectActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 4:
                    //扫码维修
                    Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
                        @Override
                        public void onPermissionGranted() {
                            intent.setClass(mContext, ScanQrCodeActivity.class);
                            intent.putExtra("function", "repair");
                            mContext.startActivity(intent);

                        }

                        @Override
                        public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
                            super.onPermissionDenied(permissions);
                            // On denial the user is offered the settings dialog; this cast throws
                            // if mContext is not an Activity.
                            Helper.showGoSettingDlg((Activity) mContext, permissions);
                        }
                    });
                    break;
                case 5:
                    //报装维修
                    intent.setClass(mContext, RepairFragmentActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 6:
                    //扫码购买
                    Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
                        @Override
                        public void onPermissionGranted() {
                            // Same flow as case 4, but the scan screen receives "purchase" as its
                            // function.
                            intent.setClass(mContext, ScanQrCodeActivity.class);
                            intent.putExtra("function", "purchase");
                            mContext.startActivity(intent);

                        }

                        @Override
                        public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
                            super.onPermissionDenied(permissions);
                            Helper.showGoSettingDlg((Activity) mContext, permissions);
                        }
                    });
                    break;
                case 7:
                    //报装购买
                    intent.setClass(mContext, PurchaseFragmentActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 8:
                    intent.setClass(mContext, RecentActivity.class);
                    mContext.startActivity(intent);
                    break;
            }
        }
    }
}
