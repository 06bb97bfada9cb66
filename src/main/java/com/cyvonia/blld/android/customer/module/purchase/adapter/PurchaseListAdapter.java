/*
 * Shows purchase requests as list rows and routes each row's taps to the detail, appraisal or
 * after-sales chat screens. getView fills a recycled row from one PurchaseBean, rebuilds its
 * device lines and picks the single action button from state and appraise. A chat tap goes through
 * ChatListener, which shows the host activity's overlay and then sends a message to a new
 * ServiceHandler, either directly in test mode or through GetCustomerServiceTask. ServiceHandler
 * opens ChatActivity or shows the error, then hides the overlay. setList swaps the backing list
 * and stops the list view's refresh and load-more indicators.
 */
package com.cyvonia.blld.android.customer.module.purchase.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.activity.AppraiseActivity;
import com.cyvonia.blld.android.customer.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows are bound only from purchaseBeans; every per-row view state is reset in getView because
 * rows are reused.
 */
public class PurchaseListAdapter extends BaseAdapter {
    private Context mContext;
    private Handler mHandler;
    private XListView mListView;
    /**
     * The constructor stores the caller's list reference, so items the caller appends to that same
     * list appear after notifyDataSetChanged without calling setList.
     */
    private ArrayList<PurchaseBean> purchaseBeans = new ArrayList<>();
    private BasePageListFragment.OnEmptyList onEmptyList;
    public boolean isOnTotalModel;
    /**
     * Five dp converted to pixels once in the constructor, used as the top padding of each device
     * line after the first.
     */
    private int fivedp;

    public PurchaseListAdapter(Context context, Handler handle, ArrayList<PurchaseBean> purchaseBeans, XListView listView, BasePageListFragment.OnEmptyList onEmptyList) {
        this.mContext = context;
        this.mHandler = handle;
        this.mListView = listView;
        this.purchaseBeans = purchaseBeans;
        this.onEmptyList = onEmptyList;
        fivedp = DensityUtil.dip2px(context, 5);
    }

    @Override
    public int getCount() {
        return purchaseBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return purchaseBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null list is ignored, which keeps the current rows and leaves both list view indicators
     * running; otherwise the rows are redrawn and both indicators are stopped.
     */
    public void setList(ArrayList<PurchaseBean> purchaseBeans) {
        if (purchaseBeans != null) {
            this.purchaseBeans = null;
            this.purchaseBeans = purchaseBeans;
            notifyDataSetChanged();
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its Holder in its tag, so the view lookups in Holder run
        // only when a row is first inflated.
        View view = convertView;
        Holder holder = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (view == null) {
            view = inflater.inflate(R.layout.list_repair_item, null);
            holder = new Holder(view);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Final so the click listeners created below capture this row's bean rather than whatever
        // the row shows later.
        final PurchaseBean purchaseBean = purchaseBeans.get(position);
        holder.tvTitle.setText(purchaseBean.title);
        holder.tvState.setText(getStateStr(purchaseBean.state, purchaseBean.appraise));
        addDeviceCountView(holder.deviceCountLay, purchaseBean);
        // Hidden on every bind because a reused row may come from any earlier item.
        holder.tvDesc.setVisibility(View.GONE);
        holder.tvProject.setText("项目：" + purchaseBean.project);
        // time is read as milliseconds since the epoch.
        holder.tvTime.setText("申购时间：" + StringUtil.SIMPLE_DATE_TIME.format(new Date(purchaseBean.time)));


        // The listener is replaced on each bind, so a reused row opens the item it currently
        // shows.
        holder.bgLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PurchaseDetailActivity.class);
                intent.putExtra("id", purchaseBean.id);
                intent.putExtra("function", "purchase");
                mContext.startActivity(intent);
            }
        });

        holder.tvEdit.setVisibility(View.GONE);
        // Only state 2 can lead to appraisal: appraised items get no button, unappraised ones get
        // the appraisal button. Every other state, including unknown values, gets the after-sales
        // chat button; for example state 1 shows the chat button wired to ChatListener.
        if (purchaseBean.state == 2) {
            if (purchaseBean.appraise) {
                holder.btnsLay.setVisibility(View.GONE);
                holder.tvChat.setVisibility(View.GONE);
            } else {
                holder.btnsLay.setVisibility(View.VISIBLE);
                holder.tvChat.setVisibility(View.VISIBLE);
                holder.tvChat.setText("服务评价");
                holder.tvChat.setOnClickListener(new AppraiseListener(purchaseBean.id));
            }
        } else {
            holder.btnsLay.setVisibility(View.VISIBLE);
            holder.tvChat.setVisibility(View.VISIBLE);
            holder.tvChat.setText("联系售后");
            holder.tvChat.setOnClickListener(new ChatListener(purchaseBean));

        }
        return view;
    }


    /**
     * Caches the row's child views found once at inflation; the instance lives in the row's tag.
     */
    public class Holder {
        private RelativeLayout bgLay;
        private RelativeLayout btnsLay;
        private LinearLayout deviceCountLay;
        private TextView tvEdit, tvChat;
        private TextView tvTitle, tvState, tvDesc, tvCompany, tvProject, tvTime;
        private NoScrollGrid photoGrid;

        public Holder(View view) {
            bgLay = (RelativeLayout) view.findViewById(R.id.repair_content_lay);
            btnsLay = (RelativeLayout) view.findViewById(R.id.repair_btns);
            deviceCountLay = (LinearLayout) view.findViewById(R.id.device_count_container);
            tvEdit = (TextView) view.findViewById(R.id.repair_edit);
            tvChat = (TextView) view.findViewById(R.id.repair_chat);
            tvTitle = (TextView) view.findViewById(R.id.repair_title);
            tvState = (TextView) view.findViewById(R.id.repair_state);
            tvDesc = (TextView) view.findViewById(R.id.repair_desc);
            tvCompany = (TextView) view.findViewById(R.id.repair_company);
            tvProject = (TextView) view.findViewById(R.id.repair_project);
            tvTime = (TextView) view.findViewById(R.id.repair_time);

            photoGrid = (NoScrollGrid) view.findViewById(R.id.list_item_grid);
            photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Starts an after-sales chat for one purchase, building the Conversation from the purchase's
     * project id and name.
     */
    private class ChatListener implements View.OnClickListener {
        private PurchaseBean purchaseBean;

        public ChatListener(PurchaseBean purchaseBean) {
            this.purchaseBean = purchaseBean;
        }

        @Override
        public void onClick(View v) {
            // The overlay is shown only when the adapter's context is PurchaseFragmentActivity;
            // ServiceHandler hides it again after handling its message.
            if (mContext instanceof PurchaseFragmentActivity) {
                ((PurchaseFragmentActivity) mContext).baffle_layout.setVisibility(View.VISIBLE);
            }

            Conversation cv = new Conversation();
            cv.projectId = purchaseBean.projectid;
            cv.projectName = purchaseBean.project;

            // In test mode the lookup is skipped and what 0 is sent with obj "test", so the chat
            // opens with that value as userId. sendMessage queues the message, so handleMessage
            // runs later on the handler's looper, not inside this call.
            if (BLApp.isTest) {
                // 测试环境
                ServiceHandler mhandler = new ServiceHandler(cv, purchaseBean);

                Message msg = new Message();
                msg.obj = "test";
                msg.what = 0;
                mhandler.sendMessage(msg);
            } else {
                new GetCustomerServiceTask(mContext, new ServiceHandler(cv, purchaseBean), null).query(purchaseBean.projectid);
            }
        }
    }

    /**
     * One instance per chat tap, holding that tap's Conversation and purchase; the no-argument
     * Handler constructor binds it to the looper of the thread that creates it.
     */
    private class ServiceHandler extends Handler {
        Conversation cv;
        PurchaseBean purchase;

        public ServiceHandler(Conversation cv, PurchaseBean purchase) {
            this.cv = cv;
            this.purchase = purchase;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 carries the service user id as a String in obj and opens the chat with the
            // Conversation and purchase as extras; what 101 carries error text to show; other
            // codes do nothing here.
            switch (msg.what) {
                case 0:
                    cv.userId = (String) msg.obj;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ChatActivity.class);
                    intent.putExtra("data", cv);
                    intent.putExtra("purchasebean", purchase);
                    mContext.startActivity(intent);
                    break;
                case 101:
                    String errorMsg = (String) msg.obj;
                    T.show(mContext, errorMsg);
                    break;
                default:
                    break;
            }
            // Runs after every message code, so the overlay never stays up once a reply arrives.
            if (mContext instanceof PurchaseFragmentActivity) {
                ((PurchaseFragmentActivity) mContext).baffle_layout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Opens the appraisal screen for one purchase id.
     */
    private class AppraiseListener implements View.OnClickListener {
        private String id;

        public AppraiseListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, AppraiseActivity.class);
            intent.putExtra("id", id);
            // Type 1 is sent together with appraise false, since this button is shown only for
            // items that are not yet appraised.
            intent.putExtra("type", 1);
            intent.putExtra("appraise", false);
            mContext.startActivity(intent);
        }
    }

    /**
     * Rebuilds the device lines from scratch on each bind. With no devices the container is only
     * hidden; its old children stay until the next non-empty bind removes them.
     */
    private void addDeviceCountView(LinearLayout parent, PurchaseBean bean) {
        if (bean.devices != null && bean.devices.size() > 0) {
            parent.removeAllViews();
            parent.setVisibility(View.VISIBLE);
            int count = 0;
            TextView textView;
            for (DeviceListBean deviceListBean : bean.devices) {
                textView = new TextView(mContext);
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is 16 dp.
                textView.setTextSize(1, 16);
                // An ARGB colour: black text with a partial alpha.
                textView.setTextColor(Color.parseColor("#A5000000"));
                if (count != 0) {
                    textView.setPadding(0, fivedp, 0, 0);
                }
                // A device named Pump with count 3 shows as "Pump * 3".
                textView.setText(deviceListBean.name + " * " + deviceListBean.count);
                parent.addView(textView);
                count++;
            }
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * State 2 returns the appraised or not-appraised label based on isAppraise; states outside 0
     * to 2 return an empty string.
     */
    private String getStateStr(int state, boolean isAppraise) {
        String stateStr = "";
        switch (state) {
            case 0:
                stateStr = "待处理";
                break;
            case 1:
                stateStr = "处理中";
                break;
            case 2:
                if (isAppraise) {
                    stateStr = "已评价";
                } else {
                    stateStr = "未评价";
                }
                break;
        }

        return stateStr;
    }
}
