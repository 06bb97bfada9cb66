/*
 * Paged fragment listing purchase requests for one type and filter. refreshList (when its gates
 * allow) or refresh reset startIndex to 0, start PurchaseListTask with the current filter and ask
 * for red-dot counts. Task replies reach mHandler, which passes the list to updataView. updataView
 * replaces or appends the shared list, creates or updates the PurchaseListAdapter, and shows the
 * list or the error page. runRequest, hasLoadOnce and isNeedRefreshList decide whether refreshList
 * starts a request.
 */
package com.cyvonia.blld.android.customer.module.purchase.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.customer.module.purchase.adapter.PurchaseListAdapter;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.purchase.task.PurchaseListTask;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;

import java.util.ArrayList;

/**
 * 申购
 */
public class PurchasePageFragment extends BasePageListFragment<PurchaseBean> {
    /**
     * Kept across onCreateView calls so the same view tree is reused.
     */
    private View mView;
    private PurchaseListAdapter purchaseListAdapter;
    /**
     * Set once a view exists; refreshList loads only after this.
     */
    private boolean isPrepared;
    /**
     * Forces refreshList to load regardless of its other conditions; cleared on a successful reply
     * and in onCreate.
     */
    public boolean isNeedRefreshList = false;
    private int type;
    private String search;
    private String companyid;
    private String projid;
    private long starttime;
    private long endtime;

    public PurchasePageFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isNeedRefreshList = false;
    }

    /**
     * getArguments() must not be null. type defaults to 1. projid comes from "id" and is replaced
     * by setFilter; without "id" the filter that setFilter gave stays when the view is created
     * again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle arg = getArguments();
        type = arg.getInt("type", 1);
        projid = arg.getString("id", projid);

        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned again.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        } else {
            mView = initUI(inflater, container);
        }
        isPrepared = true;
        return mView;
    }

    /**
     * Only stores the values; they take effect on the next requestData.
     */
    public void setFilter(String search, String companyid, String projid, long starttime, long endtime) {
        this.search = search;
        this.companyid = companyid;
        this.projid = projid;
        this.starttime = starttime;
        this.endtime = endtime;
    }

    @Override
    protected void requestData() {
        // Marks a request in flight so refreshList won't start a duplicate first load; mHandler
        // clears it on any reply.
        runRequest = true;
        if (getActivity() != null) {
            new PurchaseListTask(getActivity(), mHandler, null).query(search, companyid, projid, starttime, endtime, type, startIndex);
        }
    }

    /**
     * Reply contract: what 0 brings a Bundle with "list" and "hasmore"; what 101 brings optional
     * error text in obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            runRequest = false;
            switch (msg.what) {
                case 0:
                    // Once set, refreshList skips further loads unless isNeedRefreshList is set.
                    hasLoadOnce = true;
                    isNeedRefreshList = false;
                    Bundle data = msg.getData();
                    ArrayList<PurchaseBean> list = (ArrayList<PurchaseBean>) data.getSerializable("list");

                    // A missing flag counts as false, which turns pull-to-load-more off.
                    boolean hasmore = data.getBoolean("hasmore", false);
                    updataView(list, hasmore);
                    break;
                case 101:
                    showErrorPage();
                    onFinishLoad();
                    if (getActivity() != null && msg.obj != null) {
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    protected void loadmore(boolean hasmore) {
    }

    @Override
    protected void refreshList(boolean showloading) {
        // 视图准备好且未加载过，或需要强制刷新
        if ((isPrepared && isVisible && !runRequest && !hasLoadOnce) || isNeedRefreshList) {
            // For example, on the first visible call isPrepared is true, isVisible true,
            // runRequest false and hasLoadOnce false, so this loads; after a success hasLoadOnce
            // is true and later calls load only when forced.
            startIndex = 0;
            if (showloading) {
                showRefreshView();
            }
            requestData();
            requestBadge();
        }
    }


    /**
     * startIndex 0 means the reply is a first page that replaces mList; any other value appends
     * it.
     */
    private void updataView(ArrayList<PurchaseBean> list, boolean hasmore) {
        mListView.setPullLoadEnable(hasmore);

        if (startIndex == 0) {
            // The adapter is given this same list, so the appends below only need
            // notifyDataSetChanged.
            mList = list;
            if (purchaseListAdapter == null) {
                // Without an activity the method returns before onFinishLoad.
                if (getActivity() == null) {
                    return;
                }
                purchaseListAdapter = new PurchaseListAdapter(getActivity(), baffleHandler, mList, mListView, new OnEmptyListListener());
            } else {
                purchaseListAdapter.setList(mList);
            }

            mListView.setAdapter(purchaseListAdapter);
        } else {
            mList.addAll(list);
            if (purchaseListAdapter == null) {
                if (getActivity() == null) {
                    return;
                }
                purchaseListAdapter = new PurchaseListAdapter(getActivity(), baffleHandler, mList, mListView, new OnEmptyListListener());
                mListView.setAdapter(purchaseListAdapter);
            } else {
                purchaseListAdapter.notifyDataSetChanged();
            }
        }

        // An empty list after replacing or appending shows the error page instead of the list.
        if (mList.size() == 0) {
            showErrorPage();
        } else {
            showListView();
        }

        onFinishLoad();
    }

    /**
     * Given to the adapter as its handler: what 0 shows the overlay and what 1 hides it.
     */
    private Handler baffleHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                showHideBaffle(true);
            } else if (msg.what == 1) {
                showHideBaffle(false);
            }
        }
    };

    /**
     * Unlike refreshList, this reloads from the first page without checking any gate and always
     * shows the refresh view.
     */
    public void refresh() {
        startIndex = 0;
        showRefreshView();
        requestData();
        requestBadge();
    }


    /**
     * 列表为空时显示异常页面。
     */
    private class OnEmptyListListener implements OnEmptyList {

        @Override
        public void onEmptyList() {
            showErrorPage();
        }
    }

    /**
     * The type list holds 1 only when BLApp.isCPurchase is set; otherwise the task gets an empty
     * list.
     */
    private void requestBadge() {
        if (getActivity() != null) {
            FunctionRedDotTask task = new FunctionRedDotTask(getActivity(), showbadgeHandler, null);
            ArrayList<Integer> types = new ArrayList<>();
            if (BLApp.isCPurchase) {
                types.add(1);
            }
            task.exe(types);
        }
    }

    /**
     * A badge reply with what 0 updates the tab badge; other codes are ignored.
     */
    private Handler showbadgeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTabBadge();
            }
        }
    };

    /**
     * Passes the purchase entry of the app's red-dot map to the host; any other host activity is
     * left unchanged.
     */
    public void setTabBadge() {
        if (getActivity() != null && getActivity() instanceof PurchaseFragmentActivity) {
            ((PurchaseFragmentActivity) getActivity()).setTabBadge(BLApp.getInstance().getRedDotMap().get(ConstantField.REDDOT_PURCHASE));
        }
    }


}
