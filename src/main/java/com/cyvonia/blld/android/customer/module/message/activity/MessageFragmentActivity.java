/*
 * Shows messages in two pages, a to-do list and a full list, each a MessagePageFragment, and lets
 * the user narrow both by project and production line. On start it loads the project list in the
 * background behind a blocking overlay, and the filter popup can open only after that load reports
 * back. Choosing filters, resetting, submitting, confirming the handle-all dialog or receiving the
 * refresh broadcast all end in setFragmentFilter. That method pushes the chosen ids into every
 * page, reloads the visible one and marks the others stale. The selected page index, the chosen
 * ids and the spinner indices are shared state read by all these paths.
 */
package com.cyvonia.blld.android.customer.module.message.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.fragment.MessagePageFragment;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.module.message.task.HandleMsgTask;
import com.cyvonia.blld.android.customer.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.BaffleView;
import com.cyvonia.blld.android.customer.widget.CustomSpinner;
import com.cyvonia.blld.android.customer.widget.page.TabPageIndicatorLeft;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息
 *
 */
public class MessageFragmentActivity extends BaseWatcherFragmentActivity {
    private LayoutProportion lp;
    private RelativeLayout backLayout, title_layout;
    private BLApp app;
    private ViewPager viewPager;
    private TabPageIndicatorLeft tab;
    /**
     * Tab titles, in the same order as the pages added to fragments.
     */
    private static final String[] TITLE = {"待处理", "全部"};
    private List<MessagePageFragment> fragments = new ArrayList<>();
    private MessagePageFragment todoMessgaeFragment, allMessageFragment;
    /**
     * Index of the page shown; it starts at 0, the to-do page, and is written only by
     * ListPagerListener.
     */
    private int currentIndex;
    private HandleMsgReceiver handleMsgReceiver;
    /**
     * Action of the broadcast that makes this screen reapply its filter and reload; the receiver
     * for it is registered in initEvent.
     */
    public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";
    private PopupWindow popupWindow;
    private CustomSpinner projectSpinner, prodlineSpinner;
    private TextView allHandle, popAnchor;
    private ImageView ivFilter;
    private View popupView;
    private RelativeLayout popupWindowBlank, baffle_layout;
    private ArrayList<SimpleData> projects, prodlines;
    private ArrayAdapter<String> projectAdapter;
    // 记录当前选中所选项目、产品线
    private int projIndex, prodlineIndex;
    /**
     * Ids sent to the pages as filters; null means that level is not filtered.
     */
    private String projid, prodlineid;
    /**
     * Each initial flag swallows the next item-selected callback of its spinner, such as the one
     * that follows setting an adapter or a reset to position 0, so only user choices change the
     * filter state. isProjReqFinish keeps the filter popup closed until the project request has
     * answered.
     */
    private boolean isProjInitial = true, isProdLineInitial = true,
            isProjReqFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagefragment);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // initView must run first, because initEvent and doQueryProjs use the views it looks up,
        // such as backLayout and baffle_layout.
        initView();
        initEvent();
        doQueryProjs();
    }

    /**
     * Marks the project list as not ready and shows the overlay; getProjHandler hides the overlay
     * and sets readiness when the task reports back.
     */
    private void doQueryProjs() {
        isProjReqFinish = false;
        baffle_layout.setVisibility(View.VISIBLE);
        new GetProjectListTask(MessageFragmentActivity.this, getProjHandler,
                null).exe(0, 0, true);
    }

    private void initView() {
        title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
        ImageView back_icon = (ImageView) findViewById(R.id.navigation_back_icon);
        Helper.setHeightAndWidth(back_icon, lp.title_backH, lp.title_backW);
        title_layout.getLayoutParams().height = lp.titleH;

        popAnchor = (TextView) findViewById(R.id.pop_anchor);
        allHandle = (TextView) findViewById(R.id.all_handle);
        ivFilter = (ImageView) findViewById(R.id.msg_filter);
        tab = (TabPageIndicatorLeft) findViewById(R.id.message_list_tabpageindicator);
        viewPager = (ViewPager) findViewById(R.id.message_list_viewpager);
        baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
        BaffleView bf = new BaffleView(this);
        baffle_layout.addView(bf, Helper.fillparent);

        // Both pages are the same fragment class, told apart by the "type" argument: 1 for the
        // to-do page and 0 for all messages.
        todoMessgaeFragment = new MessagePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        todoMessgaeFragment.setArguments(bundle);
        allMessageFragment = new MessagePageFragment();
        bundle = new Bundle();
        bundle.putInt("type", 0);
        allMessageFragment.setArguments(bundle);
        fragments.add(todoMessgaeFragment);
        fragments.add(allMessageFragment);
        // The adapter serves the two prebuilt fragments from the list, so the pager and
        // setFragmentFilter work on the same instances.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {

                super.destroyItem(container, position, object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The modulo keeps the lookup inside TITLE's two entries, whatever position is
                // asked.
                return TITLE[position % TITLE.length];
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position,
                                       Object object) {

                super.setPrimaryItem(container, position, object);
            }

        });
        tab.setHasSubTitle(false);
        tab.setViewPager(viewPager);
        // ListPagerListener is handed to the indicator rather than to the pager, and it is what
        // writes currentIndex.
        tab.setOnPageChangeListener(new ListPagerListener());
    }

    private void initEvent() {
        // 动态注册广播接收器
        handleMsgReceiver = new HandleMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_FRAGMENT_INTENT_FILTER);
        // Registered here and unregistered in onDestroy, which ignores any error thrown while
        // unregistering.
        registerReceiver(handleMsgReceiver, intentFilter);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageFragmentActivity.this.finish();
            }

        });
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is built lazily on first use, because its project spinner needs the
                // project list that must have loaded by then; updatePop then toggles it.
                if (isProjReqFinish) {
                    if (popupWindow == null) {
                        initPopWindow();
                    }
                    updatePop();
                } else
                    T.show(MessageFragmentActivity.this, "正在获取项目数据，请稍候再试");
            }

        };
        ivFilter.setOnClickListener(l);
        allHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CornerDialog dialog = new CornerDialog(MessageFragmentActivity.this);
                dialog.setTitle("提示");
                dialog.setTextContent("是否确认全部已处理？");
                dialog.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                dialog.setPositiveButton("确认", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        baffle_layout.setVisibility(View.VISIBLE);
                        // The overlay stays up until handleAll receives the task's result, and a
                        // success reapplies the filters to reload the pages.
                        new HandleMsgTask(MessageFragmentActivity.this,
                                handleAll, null).exe(null);
                    }

                });
                dialog.showDialog();
            }

        });
    }

    private class ListPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the selected position is tracked; setFragmentFilter uses it to pick which page
            // reloads at once.
            currentIndex = position;
        }

    }

    @Override
    protected void onDestroy() {
        // 销毁广播接收器
        super.onDestroy();
        try {
            // Errors are swallowed so that a failing unregister does not propagate out of
            // onDestroy.
            unregisterReceiver(handleMsgReceiver);
        } catch (Throwable th) {
        }
    }

    private class HandleMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setFragmentFilter();

        }

    }

    /**
     * Every page receives the same project and line ids. The visible page reloads now. Another
     * page is only flagged through isNeedRefreshList, and only when getId() is nonzero, which for
     * a Fragment means it has been placed in a container. For example, with page 0 shown and page
     * 1 not yet placed in the pager, page 1 just keeps the new filter.
     */
    private void setFragmentFilter() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setFilter(projid, prodlineid);
            if (currentIndex == i) {
                // 刷新
                // 每次筛选条件变化都需要刷新
                fragments.get(i).refresh();
            } else if (fragments.get(i).getId() != 0) {// 已经获取过数据右则设置标记说需要刷新
                fragments.get(i).isNeedRefreshList = true;

            }
        }
    }

    private void initPopWindow() {
        popupView = LayoutInflater.from(this).inflate(
                R.layout.message_list_popupwindow, null);
        // Full width and content height; updatePop anchors it under popAnchor.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowBlank = (RelativeLayout) popupView
                .findViewById(R.id.popupwindow_blank);
        // Tapping the blank area of the popup's own view closes it.
        popupWindowBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        projectSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_project);
        projectAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                ConvertStringArrayUtil.convertStringArray(projects));
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 设置下拉菜单布局
        projectSpinner.setAdapter(projectAdapter);
        prodlineSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_prodline);

        projectSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int projIndex, long id) {
                        if (isProjInitial) {
                            isProjInitial = false;
                        } else {
                            // The field, not the parameter of the same name, stores the choice, so
                            // updatePop can restore it.
                            MessageFragmentActivity.this.projIndex = projIndex;
                            // Choosing position 2, for example, sets projid to the second
                            // project's id and reloads the line spinner with that project's datas.
                            // Position 0 clears both ids and gives the line spinner the list
                            // converted from null.
                            if (projIndex > 0) {
                                projid = projects.get(projIndex - 1).id;
                                prodlines = projects.get(projIndex - 1).datas;
                                String[] dataStr = ConvertStringArrayUtil
                                        .convertStringArray(prodlines);
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                                        MessageFragmentActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        dataStr);
                                prodlineSpinner.setAdapter(arrayAdapter);
                                arrayAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            } else {
                                projid = null;
                                prodlineid = null;
                                String[] dataStr = ConvertStringArrayUtil.convertStringArray(null);
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                                        MessageFragmentActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        dataStr);
                                prodlineSpinner.setAdapter(arrayAdapter);
                                arrayAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        prodlineSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (isProdLineInitial) {
                            isProdLineInitial = false;
                        } else {
                            prodlineIndex = position;
                            if (prodlineIndex > 0) {
                                // Position n selects prodlines.get(n - 1) from the project chosen
                                // above, and position 0 removes the line filter.
                                prodlineid = prodlines.get(position - 1).id;
                            } else {
                                prodlineid = null;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        TextView tvSubmit = (TextView) popupView.findViewById(R.id.tv_submit);
        TextView tvReset = (TextView) popupView.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset clears both ids and both indices and re-arms both initial flags before its
                // programmatic setSelection calls, so those callbacks are consumed. It then
                // rebuilds the line spinner from the null list and reapplies the now empty filter
                // without closing the popup.
                projid = null;
                prodlineid = null;
                isProjInitial = true;
                projIndex = 0;
                prodlineIndex = 0;
                projectSpinner.setSelection(0, true);
                String[] dataStr = ConvertStringArrayUtil.convertStringArray(null);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                        MessageFragmentActivity.this,
                        android.R.layout.simple_spinner_item, dataStr);
                prodlineSpinner.setAdapter(arrayAdapter);
                arrayAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                isProdLineInitial = true;
                prodlineSpinner.setSelection(0, true);
                setFragmentFilter();
            }

        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit closes the popup, then applies whatever ids the spinners left in projid
                // and prodlineid.
                popupWindow.dismiss();
                setFragmentFilter();
            }

        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupView.measure(dm.widthPixels, dm.heightPixels);
        // A background drawable with outside touch enabled lets a touch outside the popup dismiss
        // it, and focusable lets the window take focus.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * Toggles the popup: an open one is closed. Otherwise both spinners are first moved back to
     * the saved indices, so the popup shows the last chosen filter, and then it drops below
     * popAnchor.
     */
    private void updatePop() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                projectSpinner.setSelection(projIndex, true);
                prodlineSpinner.setSelection(prodlineIndex, true);
                popupWindow.showAsDropDown(popAnchor);
                popupWindow.update();
            }
        }
    }

    /**
     * Receives the project request's answer. what 0 carries the list under "list", and 101 carries
     * an error text in obj, which is shown as a toast. Readiness is set in every case, so after a
     * 101 the popup still opens with projects left as it was.
     */
    private Handler getProjHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baffle_layout.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    projects = (ArrayList<SimpleData>) bundle
                            .getSerializable("list");
                    break;
                case 101:
                    T.show(MessageFragmentActivity.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
            isProjReqFinish = true;
        }

    };

    /**
     * Result of the handle-all request: success reloads the pages through setFragmentFilter with
     * the current filter, and 101 shows the error text. The overlay is hidden either way.
     */
    private Handler handleAll = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baffle_layout.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    setFragmentFilter();
                    break;
                case 101:
                    T.show(MessageFragmentActivity.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Puts the to-do count on the first tab, the to-do page; does nothing before initView has
     * found the indicator.
     */
    public void setTabBadge(int total) {
        if (tab != null) {
            tab.setItemTodoCount(0, total);
        }
    }

}
