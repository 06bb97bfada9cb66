/*
 * Lets the user pick local files (and, when the caller asks, browse a library tab) and hands the
 * picks back to the caller as a list of FileBean. Selection state lives in static fields of
 * FileMap. onCreate resets those fields and fills them from the launching Intent before building
 * the views. The local list adapter is only attached once storage permissions are granted. Each
 * tap on a list row toggles a file in FileMap.tempMap and adjusts the running byte total, after
 * which setBtnText refreshes the send button and size label. Pressing send, or getting RESULT_OK
 * for request code 0, returns the picked values in the result Intent and finishes.
 */
package com.cyvonia.blld.android.customer.file.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.adapter.LocalFileAdapter;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.bean.FileMap;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.customer.module.chat.view.LibraryDeviceListView;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileActivity extends BaseWatcherActivity {
	public static final String TAG = "respone fileactivity";
    public static final String BTN_STR = "btn_str";
    public static final String MAX_NUM = "max_num";
    public static final String FILE_NUM = "file_num";
    public static final String EXTRA_FILE_LIST = "extra_file_list";
    public static final String LIMIT_SIZE = "limit_size";
    public static String SHOW_LIBRARY = "show_library";  //是否显示图书馆
    public static final String PROJECTID = "projectid"; 
    private boolean showLibrary; //是否显示图书馆
    private RelativeLayout libraryLay; //图书馆布局
    private RelativeLayout fileBottomLayout;
    private RelativeLayout tabLeftlay; // 左边选项布局
    private RelativeLayout tabRightLay; // 右边选项布局
    private TextView tabLeftTv, tabRightTv; // 左边右边选项文字
    private View tabLeftLine, tabRightLine;  // 左边右边文字底部线
    private TextView chooseFileSizeText; // 大小
    private RelativeLayout backLay; // 返回布局
    private Button sendFileButton; // 发送按钮
    /**
     * Set only by the adapter's onListefilePath callback, so it stays null until the adapter
     * reports a list; onKeyDown treats an empty list as the root folder and a non-empty one as a
     * subfolder.
     */
    private ArrayList<File> localFilePath = null;
    private RelativeLayout titleLayout;
    private ListView localListView; //本地文件 listview
    private LocalFileAdapter mLocalFileAdapter;
    private LibraryDeviceListView libraryDeviceListView;
    private String projectId;
    /**
     * Request code whose RESULT_OK in onActivityResult runs the storage permission request again,
     * this time showing a toast on denial.
     */
    private final int FORRESULT_PERMISSION = 1024;
    private String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_choose_file);
        // FileMap fields are static, so they are reset here; otherwise picks and the byte total
        // from an earlier session of this screen would carry over.
        FileMap.chooseLocalSize = 0;
        FileMap.tempMap.clear();
        // Caps on single file size in bytes and on file count, plus how many files the caller
        // already has; getSize subtracts that count from the cap, so max 9 with 3 already held
        // leaves 6 picks.
        FileMap.limitSize = getIntent().getLongExtra(LIMIT_SIZE, 1073741824L);
        FileMap.limitNum = getIntent().getIntExtra(MAX_NUM, 100);
        FileMap.num = getIntent().getIntExtra(FILE_NUM, 0);
        FileMap.setFinishStr(getIntent().getStringExtra(BTN_STR));
        showLibrary = getIntent().getBooleanExtra(SHOW_LIBRARY, false);
        projectId = getIntent().getStringExtra(PROJECTID);
        // initView must run first, because initEvent, initLayoutSize and showLibrary all use the
        // views it looks up.
        initView();
        initEvent();
        initLayoutSize();
        showLibrary();
        // The adapter is created only in the granted callback. If permission is denied, the list
        // stays empty and mLocalFileAdapter stays null.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                initBody();
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                Helper.showGoSettingDlg(FileActivity.this, noPermissions);
            }
        });
    }

    /**
     * 显示图书馆
     */
    private void showLibrary() {
        // Only when the caller asked for it is the left tab made visible, selected, and filled
        // with a library view that starts its query at once.
        if(showLibrary) {
            showTabLeft();
            libraryDeviceListView = new LibraryDeviceListView(this, LibraryType.FILE.type,projectId);
            libraryLay.addView(libraryDeviceListView, Helper.fillparent);
            libraryDeviceListView.query();
        }
    }

    private void initView() {
        titleLayout = (RelativeLayout) findViewById(R.id.chat_choose_file_title_layout);
        tabLeftlay = (RelativeLayout) findViewById(R.id.tab_left_lay);
        tabRightLay = (RelativeLayout) findViewById(R.id.tab_right_lay);
        backLay = (RelativeLayout) findViewById(R.id.chat_choose_file_back_layout);
        fileBottomLayout = (RelativeLayout) findViewById(R.id.chat_choose_file_bottom);
        libraryLay = (RelativeLayout) findViewById(R.id.library_lay);
        chooseFileSizeText = (TextView) findViewById(R.id.chat_choose_file_size);
        sendFileButton = (Button) findViewById(R.id.chat_choose_file_multi_send);
        localListView = (ListView) findViewById(R.id.local_file_list);
        tabLeftTv = (TextView) findViewById(R.id.tab_left_tv);
        tabRightTv = (TextView) findViewById(R.id.tab_right_tv);
        tabLeftLine =  findViewById(R.id.tab_left_line);
        tabRightLine = findViewById(R.id.tab_right_line);
        ImageView backImage = (ImageView) findViewById(R.id.chat_choose_file_back);
        LayoutProportion proportion = BLApp.getInstance().getProportion();
        Helper.setHeightAndWidth(backImage, proportion.title_backH, proportion.title_backW);
        sendFileButton.setText("发送(0)");
        // Button text is finishStr followed by the picked count in brackets, starting at (0);
        // setBtnText keeps it in step after every pick.
        sendFileButton.setText(FileMap.finishStr + "(0)");
    }

    /**
     * 显示图书馆
     */
    private void showTabLeft() {
        tabLeftlay.setVisibility(View.VISIBLE);
        tabLeftLine.setVisibility(View.VISIBLE);
        tabRightLine.setVisibility(View.GONE);
        tabLeftTv.setTextColor(Color.parseColor("#ffa600"));
        tabRightTv.setTextColor(Color.parseColor("#4e4e4e"));
        localListView.setVisibility(View.GONE);
        // Hiding the bottom bar means the send button and size label are reachable only from the
        // local tab.
        fileBottomLayout.setVisibility(View.GONE);
        libraryLay.setVisibility(View.VISIBLE);
    }

    /**
     * 显示本地
     */
    private void showTabRight() {
        tabLeftLine.setVisibility(View.GONE);
        tabRightLine.setVisibility(View.VISIBLE);
        tabLeftTv.setTextColor(Color.parseColor("#4e4e4e"));
        tabRightTv.setTextColor(Color.parseColor("#ffa600"));
        localListView.setVisibility(View.VISIBLE);
        fileBottomLayout.setVisibility(View.VISIBLE);
        libraryLay.setVisibility(View.GONE);
    }

    private void initEvent() {
        backLay.setOnClickListener(new CancelClickListener());
        sendFileButton.setOnClickListener(new SendClickListener());
        tabLeftlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabLeft();
            }
        });
        tabRightLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabRight();
            }
        });
    }

    private void initLayoutSize() {
        LayoutProportion proportion = BLApp.getInstance().getProportion();
        titleLayout.getLayoutParams().height = proportion.titleH;
        fileBottomLayout.getLayoutParams().height = proportion.titleH;
    }

    /**
     * 初始化文件列表
     */
    private void initBody() {
        mLocalFileAdapter = new LocalFileAdapter(this, localListView);
        mLocalFileAdapter.setLocalCallBack(new LocalFileAdapter.LocalCallBack() {

            @Override
            public void onListenseleFile(ImageView imageView, File localFile) {
                // Files are keyed by path. A path already in tempMap is deselected and its length
                // taken off the total. Otherwise the checks run in order (too large, empty, count
                // reached), and only a file passing all three is added.
                if (FileMap.tempMap.get(localFile.getPath()) != null) { // 判断选中状态
                    imageView.setBackgroundResource(R.drawable.list_checkbox_n_small);
                    FileMap.tempMap.remove(localFile.getPath());
                    FileMap.chooseLocalSize -= localFile.length();
                    mLocalFileAdapter.notifyDataSetChanged();
                } else if (localFile.length() > FileMap.limitSize) {
                    T.showLong(FileActivity.this,
                            "文件“" + localFile.getName() + "”大小超过" + FileUtils.FormetFileSize(FileMap.limitSize));
                } else if (localFile.length() < 0.1) {
                    T.showLong(FileActivity.this,
                            "文件“" + localFile.getName() + "”为空文件");
                } else if (FileMap.tempMap.size() >= getSize()) {
                    T.showShort(FileActivity.this, "最多只能选" + FileMap.limitNum + "个文件");
                } else {
                    imageView.setBackgroundResource(R.drawable.item_selected);
                    // The bean carries name, length and path, which is all finishBack returns to
                    // the caller.
                    FileBean fileBean = new FileBean(localFile.getName(),
                            localFile.length());
                    fileBean.setOriName(localFile.getName());
                    fileBean.setName(localFile.getName());
                    fileBean.setPath(localFile.getPath());
                    FileMap.chooseLocalSize += localFile.length();
                    FileMap.tempMap.put(localFile.getPath(), fileBean);
                    mLocalFileAdapter.notifyDataSetChanged();
                }
                // Runs after every branch, rejections included, so the button and size label
                // always match the current map.
                setBtnText();
            }

            @Override
            public void onListefilePath(ArrayList<File> filePathBeen) {
                localFilePath = filePathBeen;
            }
        });
        localListView.setAdapter(mLocalFileAdapter);
    }

    /**
     * Remaining picks: limitNum minus the files the caller already holds, with a limitNum of 0
     * treated as 100.
     */
    public int getSize() { // 还可选择的文件数
        if (FileMap.limitNum == 0) {
            return 100;
        }
        return FileMap.limitNum - FileMap.num;
    }

    /**
     * 设置按钮字样
     */
    private void setBtnText() {
        // Only with at least one pick does the button get the pressed background, white text and
        // clickability, and the label show chooseLocalSize formatted by FileUtils.
        if (FileMap.tempMap.size() > 0) {
            if (FileMap.finishStr != null && FileMap.finishStr.length() > 0) {
                sendFileButton.setText(FileMap.finishStr + "(" + FileMap.tempMap.size() + ")");
            } else {
                sendFileButton.setText(FileMap.finishStr + "(" + FileMap.tempMap.size() + ")");
            }
            sendFileButton.setBackgroundResource(R.drawable.btn_send_bg_p);
            sendFileButton.setTextColor(Color.WHITE);
            chooseFileSizeText.setText("已选" + FileUtils.getDataSize(FileMap.chooseLocalSize));
            sendFileButton.setClickable(true);
        } else {//未选择文件
            // The empty state restores the grey look and the (0) text, and makes the button
            // unclickable.
            sendFileButton.setBackgroundResource(R.drawable.btn_send_bg_n);
            sendFileButton.setTextColor(0xff7a7a7a);
            sendFileButton.setText(FileMap.finishStr + "(0)");
            chooseFileSizeText.setText("已选0.0B");
            sendFileButton.setClickable(false);
        }
    }

    /**
     * 发送操作
     *
     */
    private class SendClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // With an empty map this shows a toast instead of returning an empty result.
            if (FileMap.tempMap.size() > 0) {
                finishBack();
            } else {
                T.showShort(FileActivity.this, "尚未选择文件");
            }
        }
    }

    /**
     * 发送文件
     *
     */
    private void finishBack() {
        // Copies every FileBean from tempMap into an ArrayList so it can travel in the result
        // Intent under EXTRA_FILE_LIST; the order is the map's iteration order.
        ArrayList<FileBean> results = new ArrayList<FileBean>();
        for (Iterator<Map.Entry<String, FileBean>> it = FileMap.tempMap.entrySet().iterator(); it
                .hasNext();) {
            Map.Entry<String, FileBean> entry = it.next();
            results.add(entry.getValue());
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_FILE_LIST, results);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 处理返回操作
     *
     */
    private class CancelClickListener implements View.OnClickListener {
        public void onClick(View v) {
            gobackAction();
        }
    }

    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the button starts in its empty state before any pick.
        setBtnText(); // 更新发送按钮
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no list reported yet, the back key closes the screen with the slide animation. At
        // the root it finishes directly. In a subfolder it calls getLastFolder and finishes only
        // when that returns true. The key is consumed in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (localFilePath != null) {
                if (localFilePath.size() == 0) { //当前在根目录
                    finish();
                } else { // 当前在子目录
                    boolean temp = mLocalFileAdapter.getLastFolder();
                    if (temp) {
                        finish();
                    }
                }
            } else {
                gobackAction();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 关闭当前页
     *
     */
    private void gobackAction() {
        finish();
        // Called right after finish so the closing transition uses the right-slide animations.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped before the switch, including for the
        // permission request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request code 0 returns the current picks exactly as the send button does.
            case 0:
                finishBack();
                break;
            case FORRESULT_PERMISSION: {
                // Same request as in onCreate, but a denial shows a toast instead of the settings
                // dialog.
                Helper.getPermission(this, permissions, new PermissionManager.PermissionsListener() {
                    @Override
                    public void onPermissionGranted() {
                        initBody();
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                        super.onPermissionDenied(noPermissions);
                        T.show(FileActivity.this, "无文件读写权限");
                    }
                });
                break;
            }
            default:
                break;
        }
        // Reached for every RESULT_OK result after the switch, so the superclass still sees it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
