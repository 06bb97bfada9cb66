/*
 * Binds a list of repair orders to the rows of an XListView, filling each row's text, an optional
 * photo grid and action buttons chosen by the order's state and appraisal flag. Taps on the row,
 * the edit button and the photos open the detail, edit and gallery screens, passing the order id
 * or the media list as extras. The chat button goes through ChatListener, which shows a blocking
 * overlay on RepairFragmentActivity and asks GetCustomerServiceTask for a service id.
 * ServiceHandler receives the reply, opens ChatActivity or shows the error text, and hides the
 * overlay again. setList swaps in a new list and ends the list view's refresh and load-more
 * states.
 */
package com.cyvonia.blld.android.customer.module.repair.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.repair.activity.AppraiseActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;

import java.util.ArrayList;

// 报修列表数据适配器
public class RepairListAdapter extends BaseAdapter {

    private Context mContext;
    private Handler mHandler;
    private XListView mListView;
    public boolean isOnTotalModel;
    private BasePageListFragment.OnEmptyList onEmptyList;
    /**
     * Starts empty, but the constructor replaces it with the caller's list. The adapter then reads
     * that same list object, so changes the caller makes appear after notifyDataSetChanged.
     */
    private ArrayList<RepairBean> repairBeans = new ArrayList<RepairBean>();


    public RepairListAdapter(Context context, Handler handler, ArrayList<RepairBean> repairBeans, XListView listView, BasePageListFragment.OnEmptyList onEmptyList) {
        this.mContext = context;
        this.mHandler = handler;
        this.mListView = listView;
        this.repairBeans = repairBeans;
        this.onEmptyList = onEmptyList;
    }

    @Override
    public int getCount() {
        return repairBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return repairBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot, not the order, when the
        // list changes.
        return position;
    }

    // 设置数据列表
    public void setList(ArrayList<RepairBean> list) {
        // A null list is ignored entirely, leaving the old data and the list view's loading states
        // as they were.
        if (list != null) {
            repairBeans = null;
            repairBeans = list;
            notifyDataSetChanged();
            // Both indicators are stopped after every non-null update, whichever request produced
            // the list.
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Recycled rows reuse the Holder stored in the view's tag, and each visible field is set
        // again below, so nothing visible is left over from the previous item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_repair_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Final so that the click listeners created below capture this row's bean.
        final RepairBean repairBean = repairBeans.get(position);
        holder.tvTitle.setText(repairBean.title);
        holder.tvState.setText(getStateStr(repairBean.state, repairBean.appraise));
        holder.tvDesc.setText("故障描述：" + repairBean.desc);
        holder.tvProject.setText("项目：" + repairBean.project);
        holder.tvTime.setText("报修时间：" + repairBean.timeStr);
        // The grid is shown only when media holds at least one item, and a new ImageGridAdapter is
        // built on every bind.
        if (repairBean.media != null && repairBean.media.size() > 0) {
            holder.photoGrid.setVisibility(View.VISIBLE);
            ImageGridAdapter imageGridAdapter =
                    new ImageGridAdapter(0, repairBean.media, mContext, BLApp.getInstance().getImageWorkerObj());
            holder.photoGrid.setAdapter(imageGridAdapter);
            holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Here position is the tapped photo's index within the grid, not the row
                    // position. Photos whose upload progress equals 101 do not react to taps.
                    PicInfo tempPhotoInfo = repairBean.media.get(position);
                    if (tempPhotoInfo.getUpload_progress() != 101) {
                        view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grid_item_alpha_anim));
                        imageBrower(position, repairBean.media);
                    }

                }
            });
        } else {
            holder.photoGrid.setVisibility(View.GONE);  // 无照片则不显示
        }

        // Tapping the row body opens RepairDetailActivity with the order id and a function value
        // of repair.
        holder.bgLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RepairDetailActivity.class);
                intent.putExtra("id", repairBean.id);
                intent.putExtra("function", "repair");
                mContext.startActivity(intent);
            }
        });

        // 状态0 为待处理、1为处理中、2为已维修，已维修未评价时按钮文字为服务评价
        if (repairBean.state == 2) {// 已维修
            if (repairBean.appraise) { // 已评价
                holder.btnsLay.setVisibility(View.GONE);
                holder.tvEdit.setVisibility(View.GONE);
                holder.tvChat.setVisibility(View.GONE);
            } else { // 未评价
                holder.btnsLay.setVisibility(View.VISIBLE);
                holder.tvEdit.setVisibility(View.GONE);
                holder.tvChat.setVisibility(View.VISIBLE);
                holder.tvChat.setText("服务评价");
                // A new listener is attached on each bind. It replaces the one left by whatever
                // item this recycled view showed before.
                holder.tvChat.setOnClickListener(new AppraiseListener(repairBean.id));
            }
        } else {// 其余单据状态
            holder.btnsLay.setVisibility(View.VISIBLE);
            holder.tvEdit.setVisibility(View.VISIBLE);
            holder.tvChat.setVisibility(View.VISIBLE);
            holder.tvChat.setText("联系售后");
            holder.tvChat.setOnClickListener(new ChatListener(repairBean));
        }

        // The edit listener is set for every row, including repaired orders whose tvEdit is
        // hidden.
        holder.tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditRepairActivity.class);
                intent.putExtra("id", repairBean.id);
                mContext.startActivity(intent);
            }
        });


        return convertView;
    }

    /**
     * 打开图片预览界面
     *
     * @param position 起始位置
     * @param list     照片列表
     */
    private void imageBrower(int position, ArrayList<PicInfo> list) {
        // The full media list is passed, with the tapped index as offset and needdelete set to
        // false.
        Intent intent = new Intent();
        intent.setClass(mContext, MediaGalleryActivity.class);
        intent.putExtra("needdelete", false);
        intent.putExtra("list", list);
        intent.putExtra("offset", position);
        mContext.startActivity(intent);
    }

    /**
     * Maps the state to the label shown in tvState. For state 2 the label follows the appraisal
     * flag: appraise true gives 已评价, false gives 未评价. Any other value yields an empty string.
     */
    private String getStateStr(int state, boolean appraise) {
        switch (state) {
            case 0:
                return "待处理";
            case 1:
                return "处理中";
            case 2:
                return appraise ? "已评价" : "未评价";
            default:
                return "";
        }
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated, so that rebinding a
     * recycled row skips findViewById.
     */
    public class Holder {
        private RelativeLayout bgLay;// 背景区域
        private RelativeLayout btnsLay;
        private TextView tvCompany;
        private TextView tvState;
        private TextView tvEdit;
        private TextView tvChat;
        private TextView tvTitle;
        private TextView tvProject;
        private TextView tvDesc;
        private NoScrollGrid photoGrid;
        private TextView tvTime;


        public Holder(View convertView) {
            bgLay = (RelativeLayout) convertView.findViewById(R.id.repair_content_lay);
            btnsLay = (RelativeLayout) convertView.findViewById(R.id.repair_btns);
            tvEdit = (TextView) convertView.findViewById(R.id.repair_edit);
            tvChat = (TextView) convertView.findViewById(R.id.repair_chat);

            tvTitle = (TextView) convertView.findViewById(R.id.repair_title);
            tvState = (TextView) convertView.findViewById(R.id.repair_state);
            tvDesc = (TextView) convertView.findViewById(R.id.repair_desc);
            tvCompany = (TextView) convertView.findViewById(R.id.repair_company);
            tvProject = (TextView) convertView.findViewById(R.id.repair_project);
            tvTime = (TextView) convertView.findViewById(R.id.repair_time);
            photoGrid = (NoScrollGrid) convertView.findViewById(R.id.list_item_grid);
            photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // control selected bg
        }
    }

    /**
     * Opens AppraiseActivity for one order id, with type 0 and appraise false. getView attaches it
     * only to repaired orders that are not yet appraised.
     */
    private class AppraiseListener implements View.OnClickListener {
        private String id;

        public AppraiseListener(String Id) {
            this.id = Id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, AppraiseActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", 0);
            intent.putExtra("appraise", false);
            mContext.startActivity(intent);
        }

    }

    /**
     * Receives the customer-service lookup result for one conversation and repair order. A what of
     * 0 carries a service id string, which becomes the conversation's userId before ChatActivity
     * opens with both the conversation and the order. A what of 101 carries text that is shown
     * through T.show. After any message, including an unknown code, the overlay shown by
     * ChatListener is hidden, so the screen is unblocked on both success and error.
     */
    private class ServiceHandler extends Handler {
        Conversation cv;
        RepairBean repair;

        public ServiceHandler(Conversation cv, RepairBean repair) {
            this.cv = cv;
            this.repair = repair;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String kfid = (String) msg.obj;
                    // The conversation built in ChatListener is changed in place before it is put
                    // into the intent.
                    cv.userId = kfid;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ChatActivity.class);
                    intent.putExtra("data", cv);
                    // 增加报修单据信息
                    intent.putExtra("repairbean", repair);
                    mContext.startActivity(intent);
                    break;
                case 101:
                    T.show(mContext, (String) msg.obj);
                    break;
            }
            // In any other context there is no overlay field to reach, and this step is skipped.
            if (mContext instanceof RepairFragmentActivity) {
                ((RepairFragmentActivity) mContext).baffle_layout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Starts a chat about one repair order. The blocking overlay is shown first, then a lookup
     * runs whose reply reaches a ServiceHandler bound to this order's conversation.
     */
    private class ChatListener implements View.OnClickListener {
        private RepairBean repairBean;

        public ChatListener(RepairBean repair) {
            this.repairBean = repair;
        }

        @Override
        public void onClick(View v) {
            // Shown before the lookup so the screen stays blocked until ServiceHandler hides it.
            if (mContext instanceof RepairFragmentActivity) {
                ((RepairFragmentActivity) mContext).baffle_layout.setVisibility(View.VISIBLE);
            }
            Conversation cv = new Conversation();
            cv.projectId = repairBean.projectid;
            cv.projectName = repairBean.project;

            // When BLApp.isTest is set, the lookup is skipped. The handler is sent a what 0
            // message with a fixed id string, which opens the chat at once.
            if (BLApp.isTest) {
                ServiceHandler handler = new ServiceHandler(cv, repairBean);
                Message msg = new Message();
                msg.obj = "test";
                msg.what = 0;
                handler.sendMessage(msg);
                return;
            }
            // Queries by the order's project id. A new ServiceHandler is built for each click, so
            // each reply opens the chat for its own order.
            new GetCustomerServiceTask(mContext, new ServiceHandler(cv, repairBean), null).
                    query(repairBean.projectid);
        }

    }
}
