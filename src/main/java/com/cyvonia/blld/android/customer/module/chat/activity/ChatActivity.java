/*
 * Runs a chat screen for one project's conversation. It pages stored messages out of a local
 * database into an in-memory list shown by ChatAdapter. It lets the user compose text, emoji,
 * voice clips, photos, videos, files and repair or purchase cards. Each outgoing message is added
 * to the list, saved, announced by broadcast, and either sent at once or handed to an upload
 * service. The list is first loaded only after the storage permission callback grants access,
 * which also sets hasPermission. Six broadcast receivers, registered in onCreate and unregistered
 * in onDestroy, patch beans in the shared list as uploads progress or new messages arrive, then
 * refresh the adapter.
 */
package com.cyvonia.blld.android.customer.module.chat.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.commom.RetCode;
import com.cyvonia.blld.android.customer.dialog.CornerDialog;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.service.FileUploadService;
import com.cyvonia.blld.android.customer.file.service.VoiceUploadService;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.adapter.ChatAdapter;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.customer.module.chat.db.MsgRecordDbHelper;
import com.cyvonia.blld.android.customer.module.chat.db.ProjectDbHelper;
import com.cyvonia.blld.android.customer.module.chat.listener.FaceListenner;
import com.cyvonia.blld.android.customer.module.chat.listener.ToolListenner;
import com.cyvonia.blld.android.customer.module.chat.task.ClearMsgRedTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetNoReadCountTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetUserInfoTask;
import com.cyvonia.blld.android.customer.module.chat.task.ReadChatTask;
import com.cyvonia.blld.android.customer.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.utils.VoiceUtil;
import com.cyvonia.blld.android.customer.module.chat.view.ChatFaceView;
import com.cyvonia.blld.android.customer.module.chat.view.ChatToolView;
import com.cyvonia.blld.android.customer.module.chat.view.MsgListView;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;
import com.cyvonia.blld.android.customer.picture.task.NewCompressTask;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.LiteCompressTask;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.NewPhotoUitl;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.ysbing.ypermission.MobileSettingUtil;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Chat page
 */
public class ChatActivity extends BaseWatcherActivity implements OnTouchListener, OnClickListener, MsgListView.IXListViewListener, ConstantField, JsonConst {
    /**
     * Application singleton that supplies the current user, layout proportions, both database
     * helpers and the user map used to fill sender names.
     */
    private BLApp app;
    /**
     * Size table from the application, read only in initParam to size the title bar and back icon.
     */
    private LayoutProportion lp;
    private RelativeLayout chatBodyLay;


    /**
     * Receiver for the shared chat action; the null check in unRegisterReceiver depends on this
     * field staying null when registration never ran.
     */
    private MessageReceiver receiver;
    private MsgRecordDbHelper msgDbHelper;
    private ProjectDbHelper projectDbHelper;
    /**
     * Optional card passed in the intent; when present after the storage permission is granted,
     * sendBill posts it once as a message.
     */
    private PurchaseBean purchase;
    /**
     * Optional card passed in the intent, posted by sendBill the same way as the purchase card.
     */
    private RepairBean repair;
    /**
     * Taken from the "ispush" extra; while true, the next type-0 message broadcast is checked
     * against ids already in chatList, after which the flag is cleared.
     */
    private boolean isPush;
    /**
     * Set only by the storage-permission granted callback; until then MessageReceiver drops every
     * broadcast, because chatList and adapter are not yet built.
     */
    private boolean hasPermission;

    /**
     * Request code for the file picker; onActivityResult turns its result into file messages and
     * starts FileUploadService.
     */
    public static final int ACTIVITY_FOR_RESULT_FILE = 2;
    private FileUploadReceiver fileReceiver;
    private FileDownReceiver fileDownReceiver;
    private VoiceUploadReceiver voiceReceiver;
    /**
     * Request code for the in-app camera screen, whose result carries either a photo path or a
     * ready PicInfo.
     */
    public static final int CAMERA_WITH_DATA = 3023;
    /**
     * Request code for the album picker, whose result list goes through NewCompressTask before
     * upload.
     */
    public static final int PHOTO_PICKED_WITH_DATA = 3025;
    private StaffReceiver staffReceiver;
    /**
     * Request code for returning from system settings after the audio permission was refused;
     * onActivityResult re-runs checkRecordAudioPerm before it checks the result code.
     */
    private final int FORRESULT_RECORD_PERMISSION = 1023;
    /**
     * Request code for returning from system settings after the storage permissions were refused;
     * coming back re-runs checkStorangePerm whatever the result code is.
     */
    private final int FORRESULT_PERMISSION = 1024;

    public RelativeLayout titleLayout = null;
    public RelativeLayout backLayout = null;
    public TextView title = null;
    public ImageView backIcon = null;
    private ImageView historyIcon = null;
    public FrameLayout container = null;

    /*
     * define list
     */
    private Conversation conversation;
    /**
     * Backing list shared with ChatAdapter and mutated by every receiver and handler here; new
     * rows are appended at the end and older pages are inserted at index 0, so moveToLast always
     * shows the newest row.
     */
    private ArrayList<ChatBean> chatList;
    /**
     * Count of rows loaded from or added to the database, used as the skip value for the next
     * older page. For example, 20 rows loaded gives 20, one message sent makes it 21, and the next
     * refresh asks getMsg for 20 rows starting at 21.
     */
    private int offset;
    /**
     * Page size for each database read in initListView and onRefresh.
     */
    private int limit = 20;

    /*
     * define UI
     */
    private MsgListView listView;
    private ChatAdapter adapter;
    private LinearLayout bottomBar;
    private ImageButton faceBtn, addBtn;
    private EditText inputEdit;
    private ImageButton speakBtn;
    private Button speakPressBtn;
    private LinearLayout sendBtnLay;
    private Button sendBtn;

    /**
     * Overlay inflated in initView and added, hidden, to the chat body; press-to-speak shows it
     * while recording and hides it on release, cancel or failure.
     */
    private View recordingContainer;
    /**
     * Pixel size of 190 dp, set in initParam; getLayoutParams derives the mic image sizes from it.
     */
    private int recordingContainerWidth;
    private ImageView micImage;
    private TextView recordingHint;
    private RelativeLayout micContainer;

    /*
     * define faceImage and tool change view
     */
    private FrameLayout panelLayout;
    private GridView panel;
    private LinearLayout faceLay;
    private LinearLayout toolLay;
    private ChatFaceView faceView;
    private ChatToolView toolView;

    private WindowManager.LayoutParams params;
    /**
     * user init
     */
    private UserBean self;
    /**
     * Holds the recorder, wake lock and mic volume images; it is built with micImageHandler, which
     * receives its countdown, auto-stop and volume messages.
     */
    private VoiceUtil voiceUtil;
    private ImageView micVolumeImage;

    /**
     * Receives the GetNoReadCountTask result. When the task reports what 0 with a map of project
     * id to count, the count for this project (0 if absent) decides whether to mark messages read.
     * For example, {this project: 3} triggers doReadMsg, while an empty or null map does nothing.
     */
    private Handler getNoReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                HashMap<String, Integer> project2countsMap = (HashMap<String, Integer>) msg.obj;
                if (project2countsMap != null && project2countsMap.size() > 0) {
                    int count = project2countsMap.get(conversation.projectId) == null ? 0
                            : project2countsMap.get(conversation.projectId);
                    if (count > 0) {
                        doReadMsg();
                    }
                }
            }
        }

    };
    /**
     * Receives results from both compress tasks. LiteCompressTask (camera photo) posts a Bundle,
     * and NewCompressTask (album pictures) posts a list of PicInfo. Both paths create message
     * beans, save them, broadcast them and start UploadPicService, and what 1 only shows a storage
     * error toast.
     */
    private Handler compressFinishHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 压缩结束
                case 0:
                    ArrayList<PicInfo> picInfos = null;
                    // Any object that is not a Bundle is treated as the list from the album path;
                    // a Bundle leaves picInfos null and falls to the camera branch below.
                    if (!(msg.obj instanceof Bundle)) {
                        picInfos = (ArrayList<PicInfo>) msg.obj;
                    }
                    if (picInfos != null) {
                        ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
                        // Each picture becomes its own message. The bean and the PicInfo are
                        // linked both ways through recordId, so PicUploadReceiver can find the
                        // bean later. The bean is also stored in ChatUtils.chatMap and saved, and
                        // offset grows by one per picture.
                        for (PicInfo pic : picInfos) {
                            ChatBean bean = ChatUtils.getChatMedia(pic, conversation);
                            bean.picInfo = pic;
                            pic.recordId = bean.id;
                            chatList.add(bean);
                            chatBeansToRecent.add(bean);
                            ChatUtils.chatMap.put(bean.id, bean);
                            new SaveMsgTask(null).saveMsg(bean);
                            offset++;
                        }

                        // After the loop, one broadcast carries all new beans and one service
                        // start uploads every picture in the batch.
                        moveToLast();
                        sendRecent(chatBeansToRecent);
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, UploadPicService.class);
                        intent.putExtra("function", "chat");
                        intent.putExtra("files", picInfos);
                        startService(intent);
                        adapter.notifyDataSetChanged();

                    } else {
                        // Camera branch: the Bundle carries the compressed file's path and base
                        // name under the keys read here.
                        Bundle bundle = (Bundle) msg.obj;
                        String picPath = bundle.getString("extra_path");
                        String picName = bundle.getString("extra_file_name");
                        ChatBean bean = ChatUtils.getChatPic(picPath, conversation);
                        ArrayList<PicInfo> picInfos2 = new ArrayList<PicInfo>();

                        PicInfo pic = new PicInfo();
                        pic.setPath(picPath);
                        pic.recordId = bean.id;
                        // Media type 0 makes PicUploadReceiver treat the upload as a picture and
                        // mark the message ready as soon as its own upload reaches 100.
                        pic.mediaType = 0;
                        // Gives the picture a fresh hashed random id; PicUploadReceiver matches
                        // progress broadcasts by comparing their "id" extra to this value, so it
                        // must be set before the service starts.
                        pic.setFileId(MD5.encode(UUID.randomUUID().toString()));
                        pic.setPicName(picName + ".cam");
                        picInfos2.add(pic);

                        bean.picInfo = pic;
                        chatList.add(bean);
                        adapter.notifyDataSetChanged();

                        new SaveMsgTask(null).saveMsg(bean);
                        offset++;

                        moveToLast();
                        ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
                        chatBeansToRecent.add(bean);

                        ChatUtils.chatMap.put(bean.id, bean);
                        sendRecent(chatBeansToRecent);

                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, UploadPicService.class);
                        intent.putExtra("function", "chat");
                        intent.putExtra("files", picInfos2);
                        startService(intent);
                    }
                    break;

                case 1:

                    if (ChatActivity.this != null) {
                        T.showShort(ChatActivity.this, "图片存储失败，请检查存储空间是否正常");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs when GetUserInfoTask finishes. On what 0 it reads the project from the local database
     * again and sets the title only if the project is now found; otherwise the title stays
     * unchanged.
     */
    private Handler projectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ProjectBean project = projectDbHelper.getProject(conversation.projectId);
                if (project != null) {
                    conversation.projectName = project.projectname;
                    title.setText(conversation.projectName);
                }
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour and light-icon mode are set before super.onCreate, as with the
        // calls that follow.
        CheckHitUtil.initSystemBarColor(this, R.color.color_chat_bg);
        CheckHitUtil.setLightStatusBar(this, true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        params = getWindow().getAttributes();
        // 获取当前应用的全局对象
        app = BLApp.getInstance();
        // 获取当前用户
        self = app.getSelfUser();
        // 初始化适配识别
        lp = app.getProportion();
        // 初始化数据
        chatList = new ArrayList<ChatBean>();
        msgDbHelper = app.getMsgRecordDbHelper();
        projectDbHelper = app.getProjectDbHelper();
        // 录音工具
        voiceUtil = new VoiceUtil(ChatActivity.this, micImageHandler);
        /**
         * 获取intent中绑定好的conversation
         */
        conversation = (Conversation) getIntent().getSerializableExtra("data");
        if (conversation == null && savedInstanceState != null) {
            conversation = (Conversation) savedInstanceState.getSerializable("data");
        }
        repair = (RepairBean) getIntent().getSerializableExtra("repairbean");
        purchase = (PurchaseBean) getIntent().getSerializableExtra("purchasebean");
        // repair, purchase and isPush are read only here, so onNewIntent keeps the values from the
        // first intent.
        isPush = getIntent().getBooleanExtra("ispush", false);

        // 初始化视图
        initView();
        initEvent();
        initParam();
        registerReceiver();
        registerPicReceiver();
        registerFileReceiver();
        registerFileDownReceiver();
        registerVoiceReceiver();
        registerStaffReceiver();
        // 初始化聊天list
        checkStorangePerm();
        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        conversation = (Conversation) intent.getSerializableExtra("data");
        if (conversation == null || StringUtil.isEmpty(conversation.projectId) || StringUtil.isEmpty(conversation.userId)) {
            finish();
        } else {
            setTitle();
            // initListView clears chatList, resets offset and installs a new adapter, so no rows
            // from the previous project remain.
            initListView();
            readMsg();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", conversation);
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks for the unread count of this one project; the answer arrives in getNoReadHandler, which
     * calls doReadMsg only when the count is above zero.
     */
    private void readMsg() {
        ArrayList<String> projectids = new ArrayList<>();
        projectids.add(conversation.projectId);
        GetNoReadCountTask getNoReadTask = new GetNoReadCountTask(getNoReadHandler);
        getNoReadTask.getNoReadCount(projectids);
    }

    /**
     * Clears this project's red-dot count and reports the chat as read; both tasks get null
     * callbacks, so their outcome is not observed here.
     */
    private void doReadMsg() {
        ClearMsgRedTask clearMsgRedTask = new ClearMsgRedTask(null);
        clearMsgRedTask.exe(conversation.projectId);
        ReadChatTask readChatTask = new ReadChatTask(ChatActivity.this, null, null);
        readChatTask.read(conversation.projectId, null);
    }

    /**
     * Repair and purchase cards are handled independently, and when both are present the repair
     * card goes first. Unlike media, each card is sent to the peer immediately after it is saved,
     * and it is not put in ChatUtils.chatMap.
     */
    private void sendBill() {
        if (repair != null) {
            ChatBean bean = ChatUtils.getChatRepair(repair, conversation);
            chatList.add(bean);
            adapter.notifyDataSetChanged();
            new SaveMsgTask(null).saveMsg(bean);
            offset++;

            moveToLast();
            // Serialises the bean with JSONParseHelper and sends it to the conversation's user id.
            ChatSendUtil.send(conversation.userId, JSONParseHelper.toChatJSON(bean), null);
            ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
            chatBeansToRecent.add(bean);
            sendRecent(chatBeansToRecent);
        }
        if (purchase != null) {
            ChatBean bean = ChatUtils.getChatPurchase(purchase, conversation);
            chatList.add(bean);
            adapter.notifyDataSetChanged();
            new SaveMsgTask(null).saveMsg(bean);
            offset++;

            moveToLast();
            ChatSendUtil.send(conversation.userId, JSONParseHelper.toChatJSON(bean), null);
            ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
            chatBeansToRecent.add(bean);
            sendRecent(chatBeansToRecent);
        }
    }

    /**
     * Asks through ChatUtils with mode 0. Granting loads the first page, checks unread messages
     * and posts any bill card. Refusal lists the denied permissions in a dialog. There, "settings"
     * opens system settings and the return re-runs this check, while the negative button closes
     * the chat, since nothing can load without access.
     */
    private void checkStorangePerm() {
        ChatUtils.chatPermission(ChatActivity.this, 0, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                hasPermission = true;
                initListView();
                readMsg();
                if (repair != null || purchase != null) {
                    sendBill();
                }
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                StringBuilder permissions = new StringBuilder();
                // Only the three permissions matched below are named; any other denied permission
                // adds nothing to the text.
                for (PermissionManager.NoPermission noPermission : noPermissions) {
                    switch (noPermission.permission) {
                        case Manifest.permission.RECORD_AUDIO:
                            // The separator is added only when a name is already present. For
                            // example, audio and write both denied gives two names joined by one
                            // separator, with none in front.
                            if (!TextUtils.isEmpty(permissions.toString())) {
                                permissions.append("、");
                            }
                            permissions.append("录音");
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (!TextUtils.isEmpty(permissions.toString())) {
                                permissions.append("、");
                            }
                            permissions.append("写入SD卡");
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (!TextUtils.isEmpty(permissions.toString())) {
                                permissions.append("、");
                            }
                            permissions.append("读取SD卡");
                            break;
                    }
                }
                CornerDialog mDialog = new CornerDialog(ChatActivity.this);
                mDialog.setCanceledOnTouchOutside(true);
                String content = "已禁用了" + permissions.toString() + "权限，是否进行设置？";
                mDialog.setTitle("提示");
                mDialog.setTextContent(content);
                mDialog.setCancelable(false);
                mDialog.setPositiveButton("去设置", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobileSettingUtil.gotoPermissionSettings(ChatActivity.this, FORRESULT_PERMISSION);
                        mDialog.dismiss();
                    }
                });
                mDialog.setNegativeButton("否", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                mDialog.showDialog();
            }
        });
    }

    /**
     * Asks through ChatUtils with mode 1. When granted, it toggles between the press-to-speak
     * button and the text field, then closes the face and tool panels. Refusal offers settings,
     * and the return re-runs this check. Unlike the storage dialog, the negative button only
     * dismisses, so the chat stays open.
     */
    private void checkRecordAudioPerm() {
        ChatUtils.chatPermission(ChatActivity.this, 1, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                // changeVoice2Keyboard shows the press-to-speak button and hides the text field,
                // and changeKeyboard2Voice does the reverse. The current visibility of the press
                // button decides which one runs.
                if (speakPressBtn.getVisibility() == View.GONE) {
                    changeVoice2Keyboard();
                } else {
                    changeKeyboard2Voice(true);
                }
                // 设置表情按钮背景资源
                resetFaceBtn();
                // 隐藏底部插件菜单
                showChatToolLayout(false);
                // 隐藏表情布局
                showFaceLayout(false);
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                StringBuilder permissions = new StringBuilder();
                for (PermissionManager.NoPermission noPermission : noPermissions) {
                    // Only the audio permission is named here, so a refusal of anything else
                    // leaves the dialog text without a permission name.
                    switch (noPermission.permission) {
                        case Manifest.permission.RECORD_AUDIO:
                            if (!TextUtils.isEmpty(permissions.toString())) {
                                permissions.append("、");
                            }
                            permissions.append("录音");
                            break;
                    }
                }
                CornerDialog mDialog = new CornerDialog(ChatActivity.this);
                mDialog.setCanceledOnTouchOutside(true);
                String content = "已禁用了" + permissions.toString() + "权限，是否进行设置？";
                mDialog.setTitle("提示");
                mDialog.setTextContent(content);
                mDialog.setCancelable(false);
                mDialog.setPositiveButton("去设置", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobileSettingUtil.gotoPermissionSettings(ChatActivity.this, FORRESULT_RECORD_PERMISSION);
                        mDialog.dismiss();
                    }
                });
                mDialog.setNegativeButton("否", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                mDialog.showDialog();
            }
        });
    }

    /**
     * initialize event listener
     */
    private void initEvent() {
        // The activity itself is the click listener for the title and bottom-bar buttons; the
        // input field gets both touch and click handling, so tapping it returns to text mode.
        backLayout.setOnClickListener(this);
        historyIcon.setOnClickListener(this);
        inputEdit.setOnTouchListener(this);
        inputEdit.setOnClickListener(this);
        faceBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        speakBtn.setOnClickListener(this);
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // A non-empty field swaps the add button for the send button, and an empty one swaps
            // them back; clearing the field after sending restores the add button through this
            // watcher.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    showSendBtn(true);
                } else {
                    showSendBtn(false);
                }
            }
        });

        speakPressBtn.setOnTouchListener(new PressToSpeakListen());

        faceView.setListenner(new FaceListenner() {

            @Override
            public void faceClick(int position) {
                // Deleting with the caret before a ']' removes back to the last '[' before the
                // caret, so an emoji key goes in one press. For example, "hi[ab]" with the caret
                // at 6 deletes positions 2 to 6 and leaves "hi". With no '[', only one character
                // is removed, and at position 0 nothing happens.
                if (position == ChatUtils.NUM) {// 删除键
                    int selection = inputEdit.getSelectionStart();
                    String text = inputEdit.getText().toString();
                    if (selection > 0) {
                        String lastChar = text.substring(selection - 1, selection);
                        String beforeCaret = text.substring(0, selection);
                        if ("]".equals(lastChar)) {
                            int start = beforeCaret.lastIndexOf("[");
                            Editable edit = inputEdit.getText();
                            edit.delete(start >= 0 ? start : selection - 1, selection);
                        } else {
                            Editable edit = inputEdit.getText();
                            edit.delete(selection - 1, selection);
                        }
                    }
                    return;
                } else {
                    // Converts the page-local cell into an index over all faces. With NUM cells
                    // per page, page 2 cell 3 gives 2*NUM+3, and the same index picks both the
                    // drawable from faceMap and the text key from ChatUtils.keys, so both must
                    // list faces in the same order.
                    int newpos = faceView.currentPage * ChatUtils.NUM + position;
                    // The last page can have fewer faces than cells; tapping an empty cell gives
                    // an index past the end and is ignored.
                    if (newpos < ChatUtils.faceMap.values().size()) {// 防止出错
                        int resourceId = (int) ChatUtils.faceMap.values().toArray()[newpos];// 选择表情完毕
                        Bitmap bmp = ChatUtils.faceDrawableMap.get(resourceId);
                        if (bmp != null) {
                            int width = bmp.getWidth();
                            int height = bmp.getHeight();

                            // Shrinks the bitmap to 99/112 of its size with integer arithmetic; a
                            // 112 by 112 face becomes 99 by 99, and the scale factors are computed
                            // back from those rounded sizes.
                            width = width * 99 / 112;
                            height = height * 99 / 112;

                            float scaleWidth = (float) width / bmp.getWidth();
                            float scaleHeight = (float) height / bmp.getHeight();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                            ImageSpan imageSpan = new ImageSpan(ChatActivity.this, newbm);

                            String text = ChatUtils.keys.get(newpos);
                            SpannableString spannableString = new SpannableString(text);
                            // The image covers the key from its first '[' to its first ']'
                            // inclusive, while the text stays the plain key. This image path
                            // appends at the end of the field, whereas the fallback below inserts
                            // at the caret and moves the caret past the key.
                            spannableString.setSpan(imageSpan, text.indexOf('['), text.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            inputEdit.append(spannableString);
                        } else {
                            String text = inputEdit.getText().toString();
                            int selection = inputEdit.getSelectionStart();

                            StringBuilder sb = new StringBuilder(text);
                            sb.insert(selection, ChatUtils.keys.get(newpos));
                            inputEdit.setText(sb.toString());
                            inputEdit.setSelection(selection + ChatUtils.keys.get(newpos).length());
                        }
                    }
                }
            }
        });

        toolView.setListenner(new ToolListenner() {

            @Override
            public void toolClick(int position) {
                // Cell 0 opens the album picker with up to 9 pictures, cell 1 takes a camera
                // photo, and cell 2 opens the file picker with up to 9 files. Each result comes
                // back through onActivityResult under its own request code.
                switch (position) {
                    case 0:
                        try {
                            Intent intent = new Intent();
                            intent.setClass(ChatActivity.this, PhotoActivity.class);
                            intent.putExtra("max_num", 9);
                            intent.putExtra("function", "chat");
                            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
                        } catch (ActivityNotFoundException e) {
                            T.showShort(ChatActivity.this, "没有找到相册程序");
                        }
                        break;
                    case 1:// 拍照
                        doPickPhotoAction();
                        break;
                    case 2:// 文件
                        Intent intent = new Intent(ChatActivity.this, FileActivity.class);
                        intent.putExtra("max_num", 9);
                        startActivityForResult(intent, ACTIVITY_FOR_RESULT_FILE);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                }
            }
        });
    }

    /**
     * The camera is offered only when external storage reports mounted, and then only after
     * NewPhotoUitl's camera permission check grants access; each failure just shows a toast.
     */
    private void doPickPhotoAction() {
        String cameraStatusString = Environment.getExternalStorageState();
        if (cameraStatusString.equals(Environment.MEDIA_MOUNTED)) {
            NewPhotoUitl.cameraIsCanUse(this, new PermissionManager.PermissionsListener() {
                @Override
                public void onPermissionGranted() {
                    doTakePhoto();
                }

                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                    super.onPermissionDenied(noPermissions);
                    T.showShort(ChatActivity.this, "未开启拍照权限");
                }
            });
        } else {
            T.showShort(ChatActivity.this, "没有可用的存储卡");
        }
    }

    protected void doTakePhoto() {
        try {
            // The name is the current time in milliseconds plus ".cam", passed to the camera
            // screen, which returns its result under CAMERA_WITH_DATA.
            String picName = String.valueOf(System.currentTimeMillis()) + ".cam";
            try {
                String name = Build.MODEL;
            } catch (Throwable e) {

            }


            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, VideoCameraActivity.class);
            intent.putExtra("picname", picName);
            intent.putExtra("function", "chat");
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (Exception e) {
            T.showShort(ChatActivity.this, "未找到系统相机程序");
        }
    }

    /**
     * Applies sizes from the proportion table and dp conversions. The mic overlay sizes come from
     * recordingContainerWidth with integer maths, multiplying before dividing. For example, a
     * width of 380 px gives micImageDim 380*197*100/60160 = 124, rangleH 380*197*36/45872 = 58 and
     * rangleW 380*197/376 = 199.
     */
    private void initParam() {
        // 重新设置XML布局的大小
        titleLayout.getLayoutParams().height = lp.titleH;
        backIcon.getLayoutParams().height = lp.title_backH;
        backIcon.getLayoutParams().width = lp.title_backW;
        bottomBar.setMinimumHeight((int) (lp.titleH * 0.8));
        inputEdit.setMinHeight(DensityUtil.dip2px(this, 35));
        speakPressBtn.getLayoutParams().height = DensityUtil.dip2px(this, 35);
        int faceIconWidthDim = DensityUtil.dip2px(this, 30);
        int faceIconHeightDim = faceIconWidthDim;
        Helper.setHeightAndWidth(speakBtn, faceIconWidthDim, faceIconHeightDim);
        Helper.setHeightAndWidth(faceBtn, faceIconWidthDim, faceIconHeightDim);
        Helper.setHeightAndWidth(addBtn, faceIconWidthDim, faceIconHeightDim);
        int recordingContainerDim = DensityUtil.dip2px(this, 190);
        recordingContainerWidth = recordingContainerDim;
        int micImageDim = recordingContainerWidth * 197 * 100 / 60160;
        int rangleH = recordingContainerWidth * 197 * 36 / 45872;
        int rangleW = recordingContainerWidth * 197 / 376;
        Helper.setHeightAndWidth(sendBtn, DensityUtil.dip2px(this, 30), DensityUtil.dip2px(this, 60));
        Helper.setHeightAndWidth(micContainer, recordingContainerWidth, recordingContainerWidth);
        Helper.setHeightAndWidth(micImage, rangleW, micImageDim);
        Helper.setHeightAndWidth(micVolumeImage, rangleW, rangleH);
    }

    private void initView() {
        // 初始化对象
        titleLayout = (RelativeLayout) findViewById(R.id.chat_title_layout);
        backLayout = (RelativeLayout) findViewById(R.id.chat_back_layout);
        title = (TextView) findViewById(R.id.chat_title);
        backIcon = (ImageView) findViewById(R.id.chat_back_icon);
        historyIcon = (ImageView) findViewById(R.id.title_right_icon);
        container = (FrameLayout) findViewById(R.id.container);
        chatBodyLay = (RelativeLayout) findViewById(R.id.chat_body_layout);
        listView = (MsgListView) findViewById(R.id.listview);
        bottomBar = (LinearLayout) findViewById(R.id.inputBar);
        faceBtn = (ImageButton) findViewById(R.id.face_btn);
        addBtn = (ImageButton) findViewById(R.id.other_add_btn);
        inputEdit = (EditText) findViewById(R.id.msg_et);
        speakBtn = (ImageButton) findViewById(R.id.speak_btn);
        speakPressBtn = (Button) findViewById(R.id.chat_press_speak_btn);
        sendBtnLay = (LinearLayout) findViewById(R.id.send_layout);
        sendBtn = (Button) findViewById(R.id.send_btn);
        panelLayout = (FrameLayout) findViewById(R.id.panelLayout);
        panel = (GridView) findViewById(R.id.panel);
        faceLay = (LinearLayout) findViewById(R.id.face_ll);
        toolLay = (LinearLayout) findViewById(R.id.chat_tool_ll);
        // 初始化调节对象
        recordingContainer = LayoutInflater.from(this).inflate(R.layout.chat_voice_mic_container, null);
        micContainer = (RelativeLayout) recordingContainer.findViewById(R.id.chat_recording_container);
        // The overlay is attached to the chat body once and only toggled in visibility afterwards;
        // it starts hidden.
        chatBodyLay.addView(recordingContainer);
        recordingContainer.setVisibility(View.GONE);
        micImage = (ImageView) recordingContainer.findViewById(R.id.chat_mic_image);
        micVolumeImage = (ImageView) recordingContainer.findViewById(R.id.chat_mic_volume);
        recordingHint = (TextView) recordingContainer.findViewById(R.id.chat_recording_hint);
        faceView = new ChatFaceView(ChatActivity.this);
        faceLay.addView(faceView);
        toolView = new ChatToolView(ChatActivity.this);
        toolLay.addView(toolView);

        // setTitle needs conversation and projectDbHelper, both of which onCreate sets before
        // calling initView.
        setTitle();
        // When BLApp.isTest is set, the history icon is hidden, so its click case cannot be
        // reached.
        if (BLApp.isTest) {
            historyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the title from three sources in order: the conversation's own project name, then the
     * local project table, then a remote GetUserInfoTask whose completion updates the title
     * through projectHandler. With no conversation it does nothing.
     */
    private void setTitle() {
        if (conversation != null) {
            if (StringUtil.isNotEmpty(conversation.projectName)) {
                title.setText(conversation.projectName);
            } else {
                ProjectBean project = projectDbHelper.getProject(conversation.projectId);
                if (project != null) {
                    conversation.projectName = project.projectname;
                    title.setText(conversation.projectName);
                } else {
                    ArrayList<String> projectIds = new ArrayList<String>();
                    projectIds.add(conversation.projectId);
                    GetUserInfoTask task = new GetUserInfoTask(ChatActivity.this, projectHandler, null);
                    task.exe(null, projectIds);
                }
            }
        }
    }

    /**
     * Resets the list and offset, loads the newest page, and attaches a new adapter and listeners.
     * Pull-down refresh for older pages is enabled and load-more is disabled, so onLoadMore is
     * never needed.
     */
    private void initListView() {
        chatList.clear();
        offset = 0;
        List<ChatBean> msgs = msgDbHelper.getMsg(conversation.projectId, offset, limit);
        chatList.addAll(msgs);
        // offset becomes the number of rows actually returned, which is below limit when the
        // project has fewer stored messages.
        offset = chatList.size();
        listView.setCacheColorHint(0);
        listView.setFadingEdgeLength(0);
        listView.setOnTouchListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);
        adapter = new ChatAdapter(this, chatList, listView);
        listView.setAdapter(adapter);
        moveToLast();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listview:
                resetFaceBtn();
                Helper.hideInputMethod(ChatActivity.this, inputEdit);
                showChatToolLayout(false);
                showFaceLayout(false);
                break;
            case R.id.msg_et:
                resetFaceBtn();
                Helper.showInputMethod(ChatActivity.this, inputEdit);
                showChatToolLayout(false);
                showFaceLayout(false);
                changeKeyboard2Voice(true);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_back_layout:
                finish();
                break;
            case R.id.msg_et:
                resetFaceBtn();
                showChatToolLayout(false);
                showFaceLayout(false);
                changeKeyboard2Voice(true);
                break;
            case R.id.face_btn:
                // The face button toggles. Opening hides the keyboard, switches to text mode
                // without the keyboard, pauses the UI thread for 80 ms, then shows the face panel
                // and a keyboard icon. Closing refocuses the field and brings the keyboard back.
                if (faceLay.getVisibility() == View.GONE) {
                    Helper.hideInputMethod(ChatActivity.this, inputEdit);
                    changeKeyboard2Voice(false);
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showChatToolLayout(false);
                    showFaceLayout(true);
                    faceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn_n);
                } else {
                    inputEdit.requestFocus();
                    faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
                    inputEdit.requestFocus();
                    inputEdit.setFocusable(true);
                    Helper.showInputMethod(ChatActivity.this, inputEdit);
                    showFaceLayout(false);
                    changeKeyboard2Voice(true);
                }
                break;
            case R.id.other_add_btn:
                // The add button works like the face button for the tool panel; the face icon is
                // reset first, because the two panels never show together.
                inputEdit.requestFocus();

                resetFaceBtn();
                if (toolLay.getVisibility() == View.GONE) {
                    changeKeyboard2Voice(false);
                    Helper.hideInputMethod(ChatActivity.this, inputEdit);
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showFaceLayout(false);
                    showChatToolLayout(true);
                } else {
                    showChatToolLayout(false);
                    changeKeyboard2Voice(true);
                }
                break;
            case R.id.send_btn:
                // Text is trimmed, so a message of only spaces is refused with a toast. A valid
                // one is added, counted in offset, saved, broadcast and cleared from the field.
                // Text is sent straight to the peer, while media waits for its upload.
                String msgText = inputEdit.getText().toString().trim();
                if (msgText == null || msgText.equals("")) {
                    T.showShort(ChatActivity.this, "消息不能为空");
                    return;
                }
                ChatBean bean = ChatUtils.getChatText(msgText, conversation);
                chatList.add(bean);
                offset++;
                adapter.notifyDataSetChanged();
                moveToLast();

                new SaveMsgTask(null).saveMsg(bean);
                ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
                chatBeansToRecent.add(bean);
                sendRecent(chatBeansToRecent);
                inputEdit.setText("");
                ChatSendUtil.send(conversation.userId, JSONParseHelper.toChatJSON(bean), null);
                break;
            case R.id.speak_btn:
                // Voice mode needs the audio permission; the toggle itself happens in that
                // permission's granted callback.
                checkRecordAudioPerm();
                break;
            case R.id.title_right_icon:
                // Opens the history screen for this project only.
                Intent intent = new Intent();
                intent.setClass(this, ChatHistoryActivity.class);
                intent.putExtra("projectid", conversation.projectId);
                intent.putExtra("function", "chat");
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    /**
     * Sends an existing bean to the conversation's user with the same serialisation used by the
     * send button and sendBill.
     */
    public void sendMsg(ChatBean bean) {
        ChatSendUtil.send(conversation.userId, JSONParseHelper.toChatJSON(bean), null);
    }

    /**
     * Broadcasts new outgoing beans on the same action MessageReceiver listens to, using kind
     * 1001. MessageReceiver has no 1001 case, so this activity ignores its own announcement.
     */
    public void sendRecent(ArrayList<ChatBean> chatBeans) {
        Intent recentIntent = new Intent("intent_filter_chat_receive");
        recentIntent.putExtra("chat_receive_kind", 1001);
        recentIntent.putExtra("projectid", conversation.projectId);
        recentIntent.putExtra("chat_message_list", chatBeans);
        sendBroadcast(recentIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FORRESULT_PERMISSION) {
            checkStorangePerm();
        }
        if (requestCode == FORRESULT_RECORD_PERMISSION) {
            checkRecordAudioPerm();
        }
        // 结果码不等于确定时直接返回
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case ACTIVITY_FOR_RESULT_FILE:
                if (data != null) {
                    // Each picked file gets a fresh UUID as both its id and runnable id, and
                    // records the bean's id. FileUploadReceiver later finds the bean through that
                    // record id. One service start uploads the whole batch.
                    ArrayList<FileBean> files = (ArrayList<FileBean>) data.getSerializableExtra("extra_file_list");
                    ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
                    if (files != null) {
                        for (FileBean file : files) {
                            ChatBean bean = ChatUtils.getChatFile(file, conversation);
                            String runnableId = UUID.randomUUID().toString();
                            file.setId(runnableId);
                            file.setRunnableId(runnableId);
                            bean.file = file;
                            file.setRecordId(bean.id);
                            chatList.add(bean);
                            chatBeansToRecent.add(bean);
                            ChatUtils.chatMap.put(bean.id, bean);
                            new SaveMsgTask(null).saveMsg(bean);
                            offset++;
                        }
                        adapter.notifyDataSetChanged();
                        moveToLast();
                        sendRecent(chatBeansToRecent);
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, FileUploadService.class);
                        intent.putExtra("function", "chat");
                        intent.putExtra("files", files);
                        startService(intent);
                    }
                }
                break;
            case CAMERA_WITH_DATA:
                // Type 0 is a photo path that goes through LiteCompressTask into
                // compressFinishHandler's Bundle branch. Any other type returns a ready PicInfo
                // that is added, saved, broadcast and uploaded here without compression.
                int type = data.getIntExtra("type", 0);
                if (type == 0) {
                    String picPath = data.getStringExtra("picpath");
                    new LiteCompressTask(compressFinishHandler).execute(picPath);
                } else {
                    PicInfo pic = (PicInfo) data.getSerializableExtra("picinfo");
                    ChatBean bean = ChatUtils.getChatMedia(pic, conversation);

                    ArrayList<PicInfo> picInfos = new ArrayList<PicInfo>();
                    pic.recordId = bean.id;
                    picInfos.add(pic);
                    bean.picInfo = pic;
                    chatList.add(bean);
                    adapter.notifyDataSetChanged();
                    new SaveMsgTask(null).saveMsg(bean);
                    offset++;

                    moveToLast();
                    ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
                    chatBeansToRecent.add(bean);
                    ChatUtils.chatMap.put(bean.id, bean);
                    sendRecent(chatBeansToRecent);

                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, UploadPicService.class);
                    intent.putExtra("function", "chat");
                    intent.putExtra("files", picInfos);
                    startService(intent);
                }
                break;
            case PHOTO_PICKED_WITH_DATA:
                if (data != null) {
                    // The album returns a list of PicInfo that NewCompressTask compresses before
                    // posting it to compressFinishHandler's list branch; a missing result shows a
                    // toast.
                    ArrayList<PicInfo> picPaths = (ArrayList<PicInfo>) data.getSerializableExtra(PhotoActivity.PATHS);
                    NewCompressTask task = new NewCompressTask(compressFinishHandler, false, picPaths, true);
                    task.execute();
                } else {
                    Toast.makeText(ChatActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        List<ChatBean> msgs = msgDbHelper.getMsg(conversation.projectId, offset, limit);
        if (msgs.size() > 0) {
            chatList.addAll(0, msgs);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            adapter.notifyDataSetChanged();
            // offset is recounted from the list size, so rows received or sent since the last load
            // are included.
            offset = chatList.size();
            if (adapter != null && listView != null) {
                listView.setSelection(msgs.size());
            }

        }
        listView.stopRefresh();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void updateBottom(boolean show) {
    }

    @Override
    protected void onDestroy() {
        // Every receiver registered in onCreate is unregistered here.
        unRegisterReceiver();
        unRegisterPicReceiver();
        unRegisterFileReceiver();
        unRegisterVoiceReceiver();
        unRegisterFileDownReceiver();
        unRegisterStaffReceiver();
        super.onDestroy();
    }


    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_filter_chat_receive");
        receiver = new MessageReceiver();
        registerAppReceiver(receiver, filter);
    }

    /**
     * On Android 13 (TIRAMISU) and later, dynamic receivers must declare whether they are
     * exported; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions
     * use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver target, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(target, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(target, filter);
        }
    }

    /**
     * unregisterReceiver is skipped when the receiver field was never set.
     */
    private void unRegisterReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void registerPicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pic_update_progress_filter");
        picReceiver = new PicUploadReceiver();
        registerAppReceiver(picReceiver, filter);
    }

    private void unRegisterPicReceiver() {
        if (picReceiver != null) {
            unregisterReceiver(picReceiver);
        }
    }

    private void registerFileReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("file_upload_progress_intent_filter");
        fileReceiver = new FileUploadReceiver();
        registerAppReceiver(fileReceiver, filter);
    }

    private void unRegisterFileReceiver() {
        if (fileReceiver != null) {
            unregisterReceiver(fileReceiver);
        }
    }

    private void registerFileDownReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("file_download_progress_intent_filter");
        fileDownReceiver = new FileDownReceiver();
        registerAppReceiver(fileDownReceiver, filter);
    }

    private void unRegisterFileDownReceiver() {
        if (fileDownReceiver != null) {
            unregisterReceiver(fileDownReceiver);
        }
    }

    private void registerVoiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("voice_upload_progress_intent_filter");
        voiceReceiver = new VoiceUploadReceiver();
        registerAppReceiver(voiceReceiver, filter);
    }

    private void unRegisterVoiceReceiver() {
        if (voiceReceiver != null) {
            unregisterReceiver(voiceReceiver);
        }
    }

    private void registerStaffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_filter_userinfos");
        staffReceiver = new StaffReceiver();
        registerAppReceiver(staffReceiver, filter);
    }

    private void unRegisterStaffReceiver() {
        if (staffReceiver != null) {
            unregisterReceiver(staffReceiver);
        }
    }

    private void resetFaceBtn() {
        if (faceBtn != null) {
            faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
        }
    }

    private void showChatToolLayout(boolean show) {
        if (toolLay != null) {
            if (show) {
                toolLay.setVisibility(View.VISIBLE);
            } else {
                toolLay.setVisibility(View.GONE);
            }
        }
    }

    private void showFaceLayout(boolean show) {
        if (faceLay != null) {
            if (show) {
                faceLay.setVisibility(View.VISIBLE);
            } else {
                faceLay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The send button and the add button are never shown together; text in the field decides which
     * one appears.
     */
    private void showSendBtn(boolean show) {
        if (show) {
            sendBtnLay.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.GONE);
        } else {
            sendBtnLay.setVisibility(View.GONE);
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the main thread with a 100 ms delay and selects whatever is the last row at that
     * moment, so several rows added in one burst still end at the bottom. It does nothing if the
     * adapter or list is missing.
     */
    private void moveToLast() {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        }, 100);
    }

    /**
     * Same delayed selection as moveToLast, but to a fixed row index.
     */
    private void moveIndex(final int index) {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && listView != null) {
                    listView.setSelection(index);
                }
            }
        }, 100);
    }

    /**
     * Shows the press-to-speak button in place of the text field and send button, keeps the add
     * button, then hides the keyboard and both panels. Any error from those last steps is
     * swallowed.
     */
    private void changeVoice2Keyboard() {
        speakBtn.setBackgroundResource(R.drawable.chat_keyboard_btn_n);
        sendBtnLay.setVisibility(View.GONE);
        inputEdit.setVisibility(View.GONE);
        speakPressBtn.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.VISIBLE);
        try {
            Helper.hideInputMethod(ChatActivity.this, inputEdit);
            showChatToolLayout(false);
            showFaceLayout(false);
        } catch (Throwable e) {
        }
    }

    /**
     * Shows the text field and hides the press-to-speak button. The add or send button is chosen
     * by whether the field has text. When autoShowKeyboard is true, the field is focused and the
     * keyboard opened; back-button handling passes false to leave it closed.
     */
    private void changeKeyboard2Voice(boolean autoShowKeyboard) {
        speakBtn.setBackgroundResource(R.drawable.chat_voice_btn_n);
        inputEdit.setVisibility(View.VISIBLE);
        speakPressBtn.setVisibility(View.GONE);
        if (StringUtil.isEmpty(inputEdit.getText().toString())) {
            addBtn.setVisibility(View.VISIBLE);
            sendBtnLay.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.GONE);
            sendBtnLay.setVisibility(View.VISIBLE);
        }
        speakPressBtn.setVisibility(View.GONE);
        if (autoShowKeyboard) {
            inputEdit.requestFocus();
            inputEdit.setFocusable(true);
            Helper.showInputMethod(ChatActivity.this, inputEdit);
        }
    }

    private void sendVoice(int length) {
        // The voice file id comes from Protocal.genFingerPrint. The name is the part of the
        // recorder's path after the last '/', so a path ending in "/a.amr" gives "a.amr".
        VoiceBean voice = new VoiceBean();
        voice.fileId = Protocal.genFingerPrint();
        voice.length = length;
        voice.path = voiceUtil.voiceRecorder.getVoiceFilePath();
        voice.name = voice.path.substring(voice.path.lastIndexOf("/") + 1);
        ChatBean bean = ChatUtils.getChatVoice(voice, conversation);
        bean.voice = voice;
        voice.recordId = bean.id;
        // The voice message is shown, saved, counted, broadcast and stored in ChatUtils.chatMap.
        // It is not sent to the peer here; VoiceUploadReceiver writes its content once
        // VoiceUploadService reports the upload.
        chatList.add(bean);
        new SaveMsgTask(null).saveMsg(bean);
        offset++;
        adapter.notifyDataSetChanged();
        moveToLast();
        ArrayList<ChatBean> chatBeansToRecent = new ArrayList<>();
        chatBeansToRecent.add(bean);
        sendRecent(chatBeansToRecent);
        ChatUtils.chatMap.put(bean.id, bean);
        ArrayList<VoiceBean> voiceBeans = new ArrayList<VoiceBean>();
        voiceBeans.add(voice);
        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, VoiceUploadService.class);
        intent.putExtra("function", "chat");
        intent.putExtra("files", voiceBeans);
        startService(intent);
    }

    /**
     * The cancel look uses the wider, horizontally centred size from getLayoutParams(true).
     */
    private void makeMicImageCancel() {
        micImage.setImageResource(R.drawable.voice_mic_cancel);
        micImage.setLayoutParams(getLayoutParams(true));
    }

    private void makeMicImageRecording() {
        micImage.setImageResource(R.drawable.voice_mic);
        micImage.setLayoutParams(getLayoutParams(false));
    }

    /**
     * Both states use height recordingContainerWidth*197/376, and the width multiplier is 141 for
     * cancel and 100 otherwise. With 380 px these give about 175 or 124 by 199 through integer
     * division.
     */
    private RelativeLayout.LayoutParams getLayoutParams(boolean cancel) {
        RelativeLayout.LayoutParams params = null;
        if (cancel) {
            params = new RelativeLayout.LayoutParams(recordingContainerWidth * 197 * 141 / 60160, recordingContainerWidth * 197 / 376);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params = new RelativeLayout.LayoutParams(recordingContainerWidth * 197 * 100 / 60160, recordingContainerWidth * 197 / 376);
        }
        return params;
    }

    /**
     * Back first closes an open tool panel, then an open face panel, each time returning to text
     * mode without the keyboard. Only when neither panel is open does it close the screen.
     */
    private void goback() {
        if (toolLay.getVisibility() == View.VISIBLE) {
            showChatToolLayout(false);
            changeKeyboard2Voice(false);
        } else {
            if (faceLay.getVisibility() == View.VISIBLE) {
                faceBtn.setBackgroundResource(R.drawable.chat_bottombar_icon_face);
                showFaceLayout(false);
                changeKeyboard2Voice(false);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first back key-down, with a repeat count of 0, is caught and consumed; every
        // other key event follows the normal path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            goback();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * listener of receive message
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasPermission) {
                return;
            }
            int kind = intent.getIntExtra("chat_receive_kind", 0);
            // A missing "sendstate" extra defaults to 1, which is what kind 1000 then applies.
            int sendState = intent.getIntExtra("sendstate", 1);
            String projectId = intent.getStringExtra("projectid");
            String userId = intent.getStringExtra("userid");
            String msgId = intent.getStringExtra("msgid");
            ArrayList<ChatBean> beans = (ArrayList<ChatBean>) intent.getSerializableExtra("chat_message_list");
            ArrayList<String> msgIds = (ArrayList<String>) intent.getSerializableExtra("chat_msgid_list");

            switch (kind) {
                case 0:
                    HashMap<String, ChatBean> chatMap = new HashMap<String, ChatBean>();
                    // The existing-id map is built only for the first type-0 broadcast after
                    // opening from a push, and isPush is cleared before the project check. Later
                    // batches, and that first one when chatList is empty, are appended without
                    // duplicate checks.
                    if (isPush) {// 推送进入解决重复消息问题
                        if (chatList.size() > 0) {
                            for (ChatBean item : chatList) {
                                chatMap.put(item.id, item);
                            }
                        }
                        isPush = false;
                    }

                    if (StringUtil.isNotEmpty(projectId) && projectId.equals(conversation.projectId)) {
                        if (beans != null && beans.size() > 0) {
                            // 加载用户列表到当前内存中
                            HashMap<String, UserBean> userMap = app.getUserMap();
                            for (int i = beans.size() - 1; i >= 0; i--) {
                                ChatBean bean = beans.get(i);
                                // Only senders for which ChatUtils.isChatTo is true and who appear
                                // in the user map get a display name and head image. The nickname
                                // is preferred, and the plain name is used when the nickname is
                                // empty.
                                if (ChatUtils.isChatTo(bean.from) && userMap.containsKey(bean.from)) {
                                    UserBean user = userMap.get(bean.from);
                                    if (StringUtil.isNotEmpty(user.nickname)) {
                                        bean.userName = user.nickname;
                                    } else {
                                        bean.userName = user.name;
                                    }
                                    bean.userHeadFileId = user.headerfileid;
                                }
                                if (chatMap.size() > 0) {
                                    if (!chatMap.containsKey(bean.id)) {
                                        chatList.add(bean);
                                        offset++;
                                    }
                                } else {
                                    chatList.add(bean);
                                    offset++;
                                }

                            }
                            chatMap.clear();
                            // The list is re-sorted by ChatUtils after merging, so the backwards
                            // loop above does not set the final order. Offset grows only by the
                            // rows actually added.
                            ChatUtils.sortChatBeansAsc(chatList);
                            adapter.notifyDataSetChanged();
                            moveToLast();
                            // The merged messages are on screen, so the server is told they are
                            // read straight away.
                            doReadMsg();
                        }
                    }
                    break;
                case 3:
                    // A non-empty user id from the server becomes the peer for later sends. An
                    // empty one shows a dialog whose only button closes the screen.
                    if (StringUtil.isNotEmpty(projectId) && conversation.projectId.equals(projectId)) {
                        if (StringUtil.isNotEmpty(userId)) {
                            conversation.userId = userId;
                        } else {
                            CornerDialog mDialog = new CornerDialog(ChatActivity.this);
                            mDialog.setCanceledOnTouchOutside(true);
                            mDialog.setTitle("提示");
                            mDialog.setTextContent("该项目无客服可分配，请联系管理员");
                            mDialog.setCancelable(false);
                            mDialog.setPositiveButton("确定", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDialog.dismiss();
                                    finish();
                                }
                            });
                            mDialog.hideNegativeButton();
                            mDialog.showDialog();
                        }
                    }
                    break;
                case 4:
                    // Marks the first bean whose id equals the message id as listened; the adapter
                    // is refreshed even when no bean matches.
                    if (StringUtil.isNotEmpty(projectId) && StringUtil.isNotEmpty(msgId)) {
                        if (conversation.projectId.equals(projectId)) {
                            for (ChatBean bean : chatList) {
                                if (bean.id.equals(msgId)) {
                                    bean.listen = true;
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 999:
                    int errorCode = intent.getIntExtra("chat_error_code", 0);
                    String errorMsg = intent.getStringExtra("chat_error_msg");
                    // An invalid token sends the user to the login dialog; any other error with a
                    // message shows a long toast that includes the code.
                    if (errorCode == RetCode.INVALID_TOKEN) {
                        Helper.showGoLoginDialog(ChatActivity.this, errorMsg);
                    } else {
                        if (StringUtil.isNotEmpty(errorMsg)) {
                            T.showLong(BLApp.getInstance(), errorMsg + "错误码:" + errorCode);
                        }
                    }
                    break;
                case 1000:
                    // The listed ids go into a map for constant-time lookups. For example, ids [a,
                    // b] with sendstate 2 set both of those beans to 2 and leave the rest
                    // unchanged.
                    if (msgIds != null && msgIds.size() > 0) {
                        HashMap<String, String> map = new HashMap<>();
                        for (String id : msgIds) {
                            map.put(id, id);
                        }
                        for (ChatBean bean : chatList) {
                            if (map.containsKey(bean.id)) {
                                bean.sendState = sendState;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class VoiceUploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            VoiceBean voiceBean = (VoiceBean) intent.getSerializableExtra("extra_file_bean");
            for (int i = chatList.size() - 1; i >= 0; i--) {
                ChatBean bean = chatList.get(i);
                if (voiceBean.recordId.equals(bean.id)) {
                    bean.voice.status = voiceBean.status;
                    if (voiceBean.status == 3) {
                        bean.sendState = 2;
                    } else {
                        if (voiceBean.status == 2) {
                            JSONObject json = new JSONObject();
                            json.put("fileid", voiceBean.fileId);
                            json.put("length", voiceBean.length);
                            json.put("path", bean.voice.path);
                            bean.content = json.toJSONString();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Set by registerPicReceiver and released in onDestroy through unRegisterPicReceiver.
     */
    private PicUploadReceiver picReceiver;

    /**
     * 图片上传
     */
    private class PicUploadReceiver extends BroadcastReceiver {
        /**
         * Handles picture and video upload progress for the bean whose id matches "recordid",
         * searching newest first. A video has two uploads, the thumbnail and the video itself, and
         * it is ready only when both have reached 100. A missing progress extra defaults to 101,
         * which marks the message failed when it is not ready.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 101);
            String recordId = intent.getStringExtra("recordid");
            String oldId = intent.getStringExtra("id");
            String fileId = intent.getStringExtra("newid");
            boolean isVedioThumb = intent.getBooleanExtra("isvideothumb", false);

            if (StringUtil.isEmpty(recordId))
                return;
            boolean isReady = false;
            for (int i = chatList.size() - 1; i >= 0; i--) {
                ChatBean bean = chatList.get(i);
                if (bean.id.equals(recordId)) {
                    // A finished thumbnail records its server id and path. If the main upload is
                    // already at 100, the message is ready, but content is written only inside the
                    // next block, which runs when the "id" extra equals the picture's current file
                    // id.
                    if (isVedioThumb && bean.picInfo != null) {
                        if (progress == 100 && !StringUtil.isEmpty(fileId)) {
                            bean.picInfo.videoThumbProgress = 100;
                            bean.picInfo.thumbId = fileId;
                            bean.picInfo.thumbPath = FileUtils.getImagePath() + File.separator
                                    + ImageUtils.getCamSuffixPicName(fileId);
                            if (bean.picInfo.getUpload_progress() == 100) {
                                isReady = true;
                            }
                        }
                    }
                    if (bean.picInfo != null && oldId.equals(bean.picInfo.getFileId())) {
                        bean.picInfo.setUpload_progress(progress);
                        // At 100 with a new id, the local file id becomes the server id. Pictures
                        // also take a ".cam" name and path from it and are ready at once, while
                        // videos take an MP4 path and wait for videoThumbProgress 100.
                        if (progress == 100 && !StringUtil.isEmpty(fileId)) {
                            bean.picInfo.setFileId(fileId);
                            if (bean.picInfo.mediaType == 0) {
                                bean.picInfo.setPicName(ImageUtils.getCamSuffixPicName(fileId));
                                bean.picInfo.setPath(FileUtils.getImagePath() + File.separator
                                        + ImageUtils.getCamSuffixPicName(fileId));
                                isReady = true;
                            } else {
                                bean.picInfo.setPath(FileUtils.getImagePath()
                                        + File.separator + ImageUtils.getMP4SuffixPicName(fileId));
                                if (bean.picInfo.videoThumbProgress == 100) {
                                    isReady = true;
                                }
                            }
                        }
                        // A ready picture stores the server id as content. A ready video stores
                        // JSON with the thumbnail id, the video id and the duration.
                        if (isReady) {
                            if (bean.picInfo.mediaType == 0) {
                                bean.content = fileId;
                            } else {
                                JSONObject json = new JSONObject();
                                json.put("fileid", bean.picInfo.thumbId);
                                json.put("videoid", bean.picInfo.getFileId());
                                json.put("length", bean.picInfo.duration);
                                bean.content = json.toJSONString();
                            }
                        } else {
                            if (progress == 101) {
                                bean.sendState = 2;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // The loop stops at the first bean whose id matches, whether or not the "id"
                    // extra matched its file.
                    break;
                }

            }
        }
    }

    /**
     * 文件上传
     */
    private class FileUploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean fileBean = (FileBean) intent.getSerializableExtra("extra_file_bean");
            for (int i = chatList.size() - 1; i >= 0; i--) {
                ChatBean bean = chatList.get(i);
                if (fileBean.getRecordId().equals(bean.id)) {
                    bean.file.setStatus(fileBean.getStatus());
                    if (fileBean.getStatus() == 1) {
                        bean.file.setProgress(fileBean.getProgress());
                    } else {
                        if (fileBean.getStatus() == 3 || fileBean.getStatus() == 7) {
                            bean.sendState = 2;
                        } else {
                            if (fileBean.getStatus() == 2) {// 上传成功
                                JSONObject json = new JSONObject();
                                json.put("fileid", fileBean.getOssid());
                                json.put("name", fileBean.getName());
                                json.put("size", fileBean.getSize());
                                json.put("path", bean.file.getPath());
                                bean.content = json.toJSONString();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        }
    }

    private class FileDownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FileBean fileBean = (FileBean) intent.getSerializableExtra("extra_file_bean");
            for (int i = chatList.size() - 1; i >= 0; i--) {
                ChatBean bean = chatList.get(i);
                if (bean.id.equals(fileBean.getRecordId())) {
                    bean.file = fileBean;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Listener of the press-to-speak button
     */
    private class PressToSpeakListen implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // 判断是否有内存卡
                    if (!FileUtils.isCanUseSD()) {
                        T.showShort(ChatActivity.this, "请检查内存是否正常");
                        return false;
                    }
                    try {
                        v.setPressed(true);
                        // The wake lock is taken before recording starts, and every exit path
                        // below releases it if it is still held.
                        voiceUtil.wakeLock.acquire();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText("向上滑动取消发送");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceUtil.voiceRecorder.startRecording(null, BLApp.getInstance());
                    } catch (Exception e) {
                        v.setPressed(false);
                        if (voiceUtil.wakeLock.isHeld()) {
                            voiceUtil.wakeLock.release();
                        }
                        if (voiceUtil.voiceRecorder != null) {
                            voiceUtil.voiceRecorder.discardRecording();
                        }
                        recordingContainer.setVisibility(View.INVISIBLE);
                        T.showShort(ChatActivity.this, "录音失败");
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (voiceUtil.voiceRecorder != null && voiceUtil.voiceRecorder.isRecording()) {
                        // A finger more than 200 px above the button's top, in view coordinates,
                        // arms cancellation. Releasing there discards the clip, and moving back
                        // below clears the cancel look. Once the recorder's hasTowardsMax is set,
                        // the hint shows the remaining seconds.
                        if (event.getY() < -200) {
                            voiceUtil.voiceRecorder.setPrepareStop(true);
                            makeMicImageCancel();
                            micVolumeImage.setVisibility(View.GONE);
                            speakPressBtn.setText("松开手指，取消发送");
                            recordingHint.setText("松开手指，取消发送");
                            recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                        } else {
                            voiceUtil.voiceRecorder.setPrepareStop(false);
                            makeMicImageRecording();
                            micVolumeImage.setVisibility(View.VISIBLE);
                            speakPressBtn.setText("松开 结束");
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                            if (!voiceUtil.voiceRecorder.hasTowardsMax()) {
                                recordingHint.setText("手指上滑，取消发送");
                            } else {
                                recordingHint.setText("还可以说" + String.valueOf(voiceUtil.voiceRecorder.getRestSeconds()) + "秒");
                            }
                        }
                    } else {
                        speakPressBtn.setText("按住 说话");
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    speakPressBtn.setText("按住 说话");
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceUtil.wakeLock.isHeld())
                        voiceUtil.wakeLock.release();
                    // The same 200 px threshold decides between discarding and stopping. A stop
                    // that returns 0 seconds shows a toast instead of sending, and exceptions from
                    // stopping are printed and dropped.
                    if (event.getY() < -200) {
                        voiceUtil.voiceRecorder.discardRecording();
                    } else {
                        if (voiceUtil.voiceRecorder.isRecording()) {
                            int time = 0;
                            try {
                                time = voiceUtil.voiceRecorder.stopRecoding();
                                if (time > 0) {
                                    sendVoice(time);
                                } else {
                                    T.showShort(BLApp.getInstance(), "录音时间太短");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    return true;
                // Extra-finger events are consumed without effect, so a second touch neither stops
                // nor restarts the recording.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_2_UP:
                    return true;
                default:
                    // Any other action hides the overlay and discards the recording.
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceUtil.voiceRecorder != null) {
                        voiceUtil.voiceRecorder.discardRecording();
                    }
                    return false;
            }
        }
    }

    private class StaffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, UserBean> userMap = app.getUserMap();

            for (ChatBean bean : chatList) {
                if (ChatUtils.isChatTo(bean.from) && userMap.containsKey(bean.from)) {
                    UserBean user = userMap.get(bean.from);

                    bean.userHeadFileId = user.headerfileid;

                    if (StringUtil.isNotEmpty(user.nickname)) {
                        bean.userName = user.nickname;
                    } else {
                        bean.userName = user.name;
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Messages from voiceUtil. arg1 1 shows the seconds left from arg2 unless the finger is in the
     * cancel zone. arg1 2 means the recorder stopped itself: the button and overlay are reset, the
     * wake lock released, and the clip sent with a fixed length of 60 when the stop returns a
     * positive time. Anything else is a volume level in what.
     */
    private Handler micImageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.arg1 == 1 || msg.arg1 == 2) {
                if (msg.arg1 == 1) {
                    if (recordingHint != null && voiceUtil.voiceRecorder != null) {
                        if (!voiceUtil.voiceRecorder.isPrepareStop()) {
                            recordingHint.setText("还可以说" + String.valueOf(msg.arg2) + "秒");
                        }
                    }
                } else {
                    if (msg.arg1 == 2) {
                        if (recordingHint != null) {
                            recordingHint.setText("停止录音");
                        }
                        speakPressBtn.setText("按住 说话");
                        speakPressBtn.setPressed(false);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (voiceUtil.wakeLock.isHeld()) {
                            voiceUtil.wakeLock.release();
                        }
                        try {
                            int time = voiceUtil.voiceRecorder.stopRecoding();
                            if (time > 0) {
                                sendVoice(60);
                            } else {
                                T.showShort(BLApp.getInstance(), "录音时间太短");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Only levels 0 to 7 are drawn, so voiceUtil.micImages must hold at least eight
                // images; any other value leaves the current image unchanged.
                if (micVolumeImage != null && msg.what >= 0 && msg.what <= 7) {
                    micVolumeImage.setImageDrawable(voiceUtil.micImages[msg.what]);
                }
            }
        }

        ;
    };
}
