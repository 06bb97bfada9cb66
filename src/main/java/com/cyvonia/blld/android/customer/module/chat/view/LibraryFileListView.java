/*
 * Lists the files of one device in a project and lets the user pick some of them, loading more
 * pages as the list scrolls. The constructor builds the views, adapter and listeners, then
 * immediately queries the first page. The selection lives in static FileMap fields keyed by file
 * path and shared beyond this view. The row checkbox callback changes that selection and then
 * calls setBtnText to refresh the confirm button and size label. The confirm button sets RESULT_OK
 * on the hosting LibraryFileListActivity and finishes it. updataFile copies status and progress
 * from a file onto the listed entry with the same id.
 */
package com.cyvonia.blld.android.customer.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.adapter.FileAdapter;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.bean.FileMap;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.activity.LibraryFileListActivity;
import com.cyvonia.blld.android.customer.module.chat.task.LibraryFileListTask;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LibraryFileListView extends RelativeLayout implements JsonConst,
        ConstantField {
    private RelativeLayout item;
    private Context mContext;
    private DeviceListBean bean;
    private ListView listView;
    public RelativeLayout nodataLay = null;
    private ImageView noDataImg = null;
    private RelativeLayout baffleLayer;
    private ProgressBar progressBar;
    private LayoutProportion lp;

    private ArrayList<FileBean> dataList;
    private FileAdapter listAdapter;
    /**
     * Taken from the last successful reply. Scrolling to the bottom only fetches another page
     * while this is true.
     */
    private boolean hasmore;
    private HashMap<String, PicInfo> picInfoHashMap = new HashMap<String, PicInfo>();
    /**
     * Sent unchanged with every query. It is never assigned here, so it stays null unless a caller
     * sets it.
     */
    public String searchStr;
    /**
     * Zero makes the handler replace dataList. The scroll listener sets it to the loaded row count
     * before requesting the next page.
     */
    public int offset = 0;

    private BLApp app;
    private String projectId;
    private TextView preview;
    private TextView chooseFileSizeText;

    /**
     * Unlike the device list, this view loads its first page itself, because query() runs at the
     * end of the constructor.
     */
    public LibraryFileListView(Context context, DeviceListBean bean,
                               String projectId) {
        super(context);
        mContext = context;
        this.bean = bean;
        this.projectId = projectId;
        app = BLApp.getInstance();
        lp = app.getProportion();
        initView();
        initGrid();
        initEvent();
        query();
    }

    private void initEvent() {
        preview.setOnClickListener(new OnClickListener() {

            // The hosting context must be a LibraryFileListActivity or these casts throw
            // ClassCastException.
            @Override
            public void onClick(View arg0) {
                ((LibraryFileListActivity) mContext).setResult(Activity.RESULT_OK);
                ((LibraryFileListActivity) mContext).finish();
            }
        });
        // setOnClickListener marks the button clickable. Calling setBtnText again restores it to
        // unclickable when nothing is selected.
        setBtnText();
    }

    private void initGrid() {
        dataList = new ArrayList<FileBean>();
        listAdapter = new FileAdapter(mContext, dataList);
        listAdapter.setSelect(true);
        listView.setAdapter(listAdapter);
        listView.setDividerHeight(0);
        listAdapter.setLocalCallBack(new FileAdapter.LocalCallBack() {

            @Override
            public void onListenseleFile(ImageView v, FileBean Bean) {

                // The selection is keyed by file path. Unticking removes the path and subtracts
                // the file's size from the running total.
                if (FileMap.tempMap.get(Bean.getPath()) != null) {// 已选的文件
                    v.setBackgroundResource(R.drawable.list_checkbox_n_small);
                    FileMap.tempMap.remove(Bean.getPath());
                    FileMap.chooseLocalSize -= Bean.getSize();
                    listAdapter.notifyDataSetChanged();
                } else {
                    // The checks run in order: larger than limitSize, size below 0.1 (which
                    // catches zero), then no slots left per getSize(). Only a file passing all
                    // three is added and its size counted.
                    if (Bean.getSize() > FileMap.limitSize) {
                        // 单个文件大于文件限制大小
                        T
                                .showLong(
                                        mContext,
                                        "文件“"
                                                + Bean.getName()
                                                + "”大小超过"
                                                + FileUtils
                                                .FormetFileSize(FileMap.limitSize));
                    } else if (Bean.getSize() < 0.1) {
                        T.showLong(mContext, "文件“" + Bean.getName()
                                + "”为空文件");
                    } else if (FileMap.tempMap.size() >= getSize()) {
                        // The toast names the overall limitNum, not the remaining slots. For
                        // example, with limitNum 9 and num 3 it still says 9.
                        T.showShort(mContext, "最多只能选"
                                + FileMap.limitNum + "个文件");
                    } else {
                        FileMap.chooseLocalSize += Bean.getSize();
                        FileMap.tempMap.put(Bean.getPath(), Bean);
                        listAdapter.notifyDataSetChanged();
                    }
                }

                // Runs after every branch, so the button count and size label always match
                // FileMap.
                setBtnText();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // State 0 is the idle state. The next page is requested only when the last visible
                // position is the final row. For example, with 20 rows loaded and position 19
                // visible, offset becomes 20.
                if (scrollState == 0) {// 停止滚动
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {// 滚动到底部
                        if (hasmore) {
                            offset = dataList.size();
                            query();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

            }
        });
    }

    /**
     * With a selection, the button shows finishStr plus the selected count in parentheses, uses
     * the pressed background and white text, and becomes clickable. The label shows the total
     * chosen size. With none, the button shows "(0)" and "0.0B", is greyed and is unclickable.
     */
    private void setBtnText() {
        if (FileMap.tempMap.size() > 0) {
            if (FileMap.finishStr != null && FileMap.finishStr.length() > 0) {
                preview.setText(FileMap.finishStr + "("
                        + FileMap.tempMap.size() + ")");
            } else {
                preview.setText(FileMap.finishStr + "("
                        + FileMap.tempMap.size() + ")");
            }
            preview.setBackgroundResource(R.drawable.btn_send_bg_p);
            preview.setTextColor(Color.WHITE);
            chooseFileSizeText.setText("已选"
                    + FileUtils.getDataSize(FileMap.chooseLocalSize));
            preview.setClickable(true);
        } else {
            preview.setBackgroundResource(R.drawable.btn_send_bg_n);
            preview.setTextColor(0xFF7A7A7A);
            preview.setText(FileMap.finishStr + "(0)");
            chooseFileSizeText.setText("已选" + "0.0B");
            preview.setClickable(false);

        }

    }

    public void query() {
        baffleLayer.setVisibility(VISIBLE);
        // The request identifies the device by both its id and its name, alongside the project,
        // search text and offset.
        new LibraryFileListTask(mContext, queryhandler, null).query(bean.id,
                bean.name, projectId, searchStr, offset);
    }

    /**
     * Returns the remaining selection slots: limitNum minus num when limitNum is positive, for
     * example 9 − 3 = 6. Otherwise it returns 10000, which acts as no limit.
     */
    public int getSize() {
        int size = 10000;
        if (FileMap.limitNum > 0) {
            size = FileMap.limitNum - FileMap.num;
        }
        return size;
    }

    /**
     * Unlike the device list, offset is not changed here. The scroll listener sets it before each
     * follow-up query.
     */
    private Handler queryhandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    ArrayList<FileBean> list = (ArrayList<FileBean>) bundle
                            .getSerializable("list");
                    hasmore = bundle.getBoolean("hasmore");

                    // A reply for offset 0 drops the current rows. For any other offset the new
                    // rows are appended.
                    if (offset == 0) {
                        dataList.clear();
                    }

                    if (list != null && list.size() > 0) {
                        dataList.addAll(list);
                    }
                    listAdapter.notifyDataSetChanged();
                    break;
                case 101:
                    // For message code 101 the string in msg.obj is shown as a toast, and the
                    // loaded rows stay as they were.
                    String s = (String) msg.obj;
                    T.show(mContext, s);
                    break;

                default:
                    break;
            }

            // Runs after every message: the empty-state layout shows when no files are held, and
            // the loading overlay is always hidden.
            if (dataList.size() <= 0) {
                nodataLay.setVisibility(View.VISIBLE);
            } else {
                nodataLay.setVisibility(View.GONE);
            }
            baffleLayer.setVisibility(View.GONE);
        }
    };

    /**
     * Only the first entry whose non-empty id equals file's id is updated, and only its status and
     * progress. Entries without an id never match.
     */
    public void updataFile(FileBean file) {
        for (int i = 0; i < dataList.size(); i++) {
            FileBean bean = dataList.get(i);
            if (!StringUtil.isEmpty(bean.getId()) && bean.getId().equals(file.getId())) {
                bean.setStatus(file.getStatus());
                bean.setProgress(file.getProgress());
                listAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void initView() {
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.library_file_list_view, this);
        baffleLayer = item.findViewById(R.id.baffle_layer);
        nodataLay = item.findViewById(R.id.list_none_layout);
        noDataImg = item.findViewById(R.id.list_none_img);
        listView = item.findViewById(R.id.file_listview);
        preview = item.findViewById(R.id.preview);
        chooseFileSizeText = item.findViewById(R.id.chat_choose_file_size);
        Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
        // Sets the initial greyed "(0)" state before any listener exists.
        setBtnText();
    }

    // 测试数据
    private void test() {
        for (int i = 0; i < 24; i++) {
            FileBean bean = new FileBean();
            bean.setId(System.currentTimeMillis() + "");
            if (i == 3 || i == 6) {
                bean.customer = "示例客户单位";
                bean.billNum = "XB1565482555555";
            }
            bean.setName("文件文件文件文件" + i + ".doc");
            bean.setSize(2 * 1024 * 1024);
            bean.setOssid("f12345");
            bean.setPath(FileUtils.getImagePath() + File.separator
                    + FileUtils.getFileNameByOssid(bean.getOssid(), bean.getName()));
            bean.setStatus(5);
            dataList.add(bean);
        }
        listAdapter.notifyDataSetChanged();
    }
}
