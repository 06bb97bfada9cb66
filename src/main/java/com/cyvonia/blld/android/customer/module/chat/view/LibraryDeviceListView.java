/*
 * A searchable, paged list of a project's devices, inflated into this layout. The constructor
 * never loads data, so the owner must call query() for the first page. query() shows a blocking
 * overlay and starts LibraryDeviceListTask with the search text, project id and current offset.
 * The reply comes back to queryhandler, which either replaces or extends the list, moves offset,
 * enables or disables load-more and hides the overlay. Search, clear and pull-to-refresh reset
 * offset to 0 before querying, while load-more keeps it. Tapping a row opens the picture list or
 * the file list for that device, depending on type.
 */
package com.cyvonia.blld.android.customer.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.activity.LibraryFileListActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.LibraryPictureListActivity;
import com.cyvonia.blld.android.customer.module.chat.adapter.LibraryDeviceListAdapter;
import com.cyvonia.blld.android.customer.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.customer.module.chat.task.LibraryDeviceListTask;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;

import java.util.ArrayList;

public class LibraryDeviceListView extends RelativeLayout implements JsonConst, ConstantField {
    /**
     * Compared with LibraryType.PICTURE.type on each row click to choose which activity opens; any
     * other value opens the file list.
     */
    public int type;
    private RelativeLayout item;
    private Context mContext;
    private XListView listView;
    public RelativeLayout nodataLay = null;
    private ImageView noDataImg = null;
    private RelativeLayout baffleLayer;
    private ImageView delIcon;
    private EditText editText;
    private TextView searchTv;
    private ProgressBar progressBar;
    private BLApp app;
    private LayoutProportion lp;
    private ArrayList<DeviceListBean> list;
    private LibraryDeviceListAdapter libraryDeviceListAdapter;
    /**
     * Zero means the next reply replaces the list. Otherwise it holds the number of rows already
     * loaded, so the next page starts after them.
     */
    private int offset = 0;//数据条数偏移量
    private String projectId;
    private RelativeLayout body;//body界面
    /**
     * The order matters: initList and initEvent use the views that initView looks up, so initView
     * must run first.
     */
    public LibraryDeviceListView(Context context, int type, String projectId) {
        super(context);
        mContext = context;
        app = BLApp.getInstance();
        this.type = type;
        this.projectId = projectId;
        lp = app.getProportion();
        initView();
        initList();
        initEvent();
    }

    private void initList() {
        list = new ArrayList<>();
        libraryDeviceListAdapter = new LibraryDeviceListAdapter(mContext, list);
        listView.setAdapter(libraryDeviceListAdapter);
        listView.setDividerHeight(1);
        // Load-more starts disabled and is only switched on by a reply whose "hasmore" flag is
        // true.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes the handler clear the old rows and stop the refresh
                // spinner when the reply arrives.
                offset = 0;
                query();
            }

            @Override
            public void onLoadMore() {//加载下一页数据
                // offset is left at the loaded row count, so the reply is appended. For example,
                // after 20 rows the request asks from 20.
                query();
            }
        });
        listView.setPullLoadEnable(false);
    }

    public void query() {
        // The overlay covers the list until the handler receives any reply, success or error.
        baffleLayer.setVisibility(VISIBLE);
        new LibraryDeviceListTask(mContext, queryhandler, null).query(editText.getText().toString(), projectId, offset);
    }

    private void test() {
        for (int i = 0; i < 10; i++) {
            DeviceListBean bean = new DeviceListBean();
            bean.id = "123456";
            bean.name = "计量螺旋";
            list.add(bean);
        }

        libraryDeviceListAdapter.notifyDataSetChanged();
    }

    private void initEvent() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before indexing list, so position 1
                // reads list.get(0).
                DeviceListBean bean = list.get(position - 1);

                Intent intent = null;
                if (type == LibraryType.PICTURE.type) {
                    intent = new Intent(mContext,
                            LibraryPictureListActivity.class);
                } else {
                    intent = new Intent(mContext,
                            LibraryFileListActivity.class);
                }
                intent.putExtra("device", bean);
                intent.putExtra("projectid", projectId);
                ((Activity) mContext).startActivityForResult(intent, 0);
            }
        });

        delIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clearing the text also fires afterTextChanged, which hides this icon. The query
                // that follows reloads from the first row with an empty search.
                editText.setText("");
                offset = 0;
                query();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().toLowerCase();
                // The clear icon is visible only while the box holds at least one character.
                if (value == null || value.length() == 0) {//删除图标
                    delIcon.setVisibility(View.GONE);
                } else {
                    delIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        searchTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A new search always starts again from the first row and replaces the current
                // list.
                offset = 0;
                query();
            }
        });
    }

    /**
     * The handler is created with the no-argument constructor, so it posts to the looper of the
     * thread that builds this view.
     */
    private Handler queryhandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    // The reply carries the rows under "list" and the paging flag under "hasmore".
                    ArrayList<DeviceListBean> dList = (ArrayList<DeviceListBean>) bundle
                            .getSerializable("list");
                    boolean hasMore = bundle.getBoolean("hasmore");
                    listView.setPullLoadEnable(hasMore);

                    // On a first-page reply the old rows are dropped and the refresh spinner
                    // stops. On a later page the rows are kept.
                    if (offset == 0) {
                        list.clear();
                        listView.stopRefresh();
                    }

                    if (dList != null && dList.size() > 0) {
                        list.addAll(dList);
                        // offset only advances when rows arrive. For example, 20 rows followed by
                        // 15 more gives 35. An empty page leaves offset unchanged.
                        offset = list.size();
                    }
                    listView.stopLoadMore();
                    libraryDeviceListAdapter.notifyDataSetChanged();
                    break;
                case 101:
                    // For message code 101 the string in msg.obj is shown as a toast and both
                    // spinners stop. The list itself is left unchanged.
                    String s = (String) msg.obj;
                    T.show(mContext, s);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    break;
                default:
                    break;
            }

            // Runs after every message: the empty-state layout shows whenever no rows are held,
            // and the overlay is always hidden.
            if (list.size() <= 0) {
                nodataLay.setVisibility(View.VISIBLE);
            } else {
                nodataLay.setVisibility(View.GONE);
            }
            baffleLayer.setVisibility(View.GONE);
        }
    };

    private void initView() {
        // Passing this as the root attaches the layout's children to this view, and inflate
        // returns that root, so item is this view.
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.library_device_list_view, this);
        listView = item.findViewById(R.id.list_view);
        baffleLayer = item.findViewById(R.id.baffle_layer);
        nodataLay = item.findViewById(R.id.list_none_layout);
        noDataImg = item.findViewById(R.id.list_none_img);
        editText = item.findViewById(R.id.search_box);
        delIcon = item.findViewById(R.id.search_delete);
        searchTv = item.findViewById(R.id.search_tv);
        editText.setHint("请输入设备名称搜索");

        // The no-data image is a square three title heights wide. For example, titleH 48 gives
        // 144×144.
        Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
    }
}
