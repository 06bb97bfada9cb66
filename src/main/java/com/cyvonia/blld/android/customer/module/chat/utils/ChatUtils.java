/*
 * Shared helpers for the customer chat screen: a static initializer loads the emoticon table,
 * caches each emoticon's bitmap, fills the chat tool table and the ordered emoticon key list, all
 * before any other member is used. Factory methods turn text, pictures, videos, files, voice
 * clips, repair and purchase records into outgoing ChatBean messages. Each factory stamps a fresh
 * fingerprint id, the server time, the signed-in user as sender and a "staff" receiver. Other
 * methods format file names, sizes and times, size chat bubbles, request permissions, sort
 * messages and conversations, and post a notification for messages that arrive while the app is in
 * the background.
 */
package com.cyvonia.blld.android.customer.module.chat.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.chat.view.JazzyViewPager;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONObject;

public class ChatUtils implements ConstantField {

    /**
     * Page size of 20 items, kept as a shared constant for paged chat loading.
     */
    public static final int PAGER_LIMIT = 20;

    /**
     * Permission request code understood by chatPermission; it selects the microphone permission
     * there.
     */
    public final static int RECORD_AUDIO = 1;// 录音


    public static int NUM = 20;

    public static int CHAT_TOOL_NUM = 4;

    public static final int CHAT_TOOL_NUM_PAGE = 1;// 有几页聊天工具
    public static final int NUM_PAGE = 6;// 有几页表情

    /**
     * Longest voice clip, in seconds (60), used by getVoiceViewWidth as the length at which a
     * voice bubble reaches full width.
     */
    public static final int VOICE_MAX_DURATION_SECOND = 1 * 60;

    /**
     * Permission request code understood by chatPermission; it selects the storage read and write
     * pair there.
     */
    public static final int EXTERNAL_STORAGE = 0;// 读写权限


    /**
     * 正在播放语音的消息id
     */
    public static String playMsgId;

    /**
     * Static map from a string key to a ChatBean, shared by every user of this class for the life
     * of the process.
     */
    public static Map<String, ChatBean> chatMap = new HashMap<String, ChatBean>();

    /**
     * Emoticon token to drawable id; a LinkedHashMap so iteration keeps insertion order, which
     * fixes the order of keys and of the emoticon panel.
     */
    public static Map<String, Integer> faceMap = new LinkedHashMap<String, Integer>();

    /**
     * Bitmap cache keyed by drawable resource id (the values of faceMap), so a token is resolved
     * by faceMap first and then looked up here.
     */
    public static HashMap<Integer, Bitmap> faceDrawableMap = new HashMap<Integer, Bitmap>();

    /**
     * Tool label to icon drawable, in insertion order, so the tools appear in the order they are
     * put.
     */
    public static Map<String, Integer> chatToolMap = new LinkedHashMap<String, Integer>();

    /**
     * Matches a bracketed run of non-whitespace characters, non-greedily; for "hi[微笑]!" the whole
     * match is "[微笑]", which has the same form as the faceMap keys, and group 1 is the text
     * inside.
     */
    public final static Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    /**
     * 表情键列表
     */
    public static List<String> keys;

    /**
     * Fills faceMap with 120 tokens, each bracketed so it can be found in text by EMOTION_URL; the
     * put order is the display order.
     */
    private static void initFaceMap() {

        faceMap.put("[流汗]", R.drawable.f000);
        faceMap.put("[奸笑]", R.drawable.f001);
        faceMap.put("[惆怅]", R.drawable.f002);
        faceMap.put("[呲牙]", R.drawable.f003);
        faceMap.put("[挤眼]", R.drawable.f004);
        faceMap.put("[恐怖]", R.drawable.f005);
        faceMap.put("[亲亲]", R.drawable.f006);
        faceMap.put("[赖皮]", R.drawable.f007);
        faceMap.put("[思考]", R.drawable.f008);
        faceMap.put("[衰]", R.drawable.f009);
        faceMap.put("[感冒]", R.drawable.f010);
        faceMap.put("[发呆]", R.drawable.f011);
        faceMap.put("[无视]", R.drawable.f012);
        faceMap.put("[冷汗]", R.drawable.f013);
        faceMap.put("[混乱]", R.drawable.f014);
        faceMap.put("[大哭]", R.drawable.f015);
        faceMap.put("[调皮]", R.drawable.f016);
        faceMap.put("[飞吻]", R.drawable.f017);
        faceMap.put("[发怒]", R.drawable.f018);
        faceMap.put("[害羞]", R.drawable.f019);
        faceMap.put("[微笑]", R.drawable.f020);
        faceMap.put("[笑抽]", R.drawable.f021);
        faceMap.put("[傻笑]", R.drawable.f022);
        faceMap.put("[开心]", R.drawable.f023);
        faceMap.put("[调侃]", R.drawable.f024);
        faceMap.put("[哎呀]", R.drawable.f025);
        faceMap.put("[晕]", R.drawable.f026);
        faceMap.put("[可爱]", R.drawable.f027);
        faceMap.put("[嘿嘿]", R.drawable.f028);
        faceMap.put("[色]", R.drawable.f029);
        faceMap.put("[得意]", R.drawable.f030);
        faceMap.put("[汗]", R.drawable.f031);
        faceMap.put("[傲慢]", R.drawable.f032);
        faceMap.put("[伤心]", R.drawable.f033);
        faceMap.put("[生气]", R.drawable.f034);
        faceMap.put("[烦恼]", R.drawable.f035);
        faceMap.put("[打喷嚏]", R.drawable.f036);
        faceMap.put("[悲愤]", R.drawable.f037);
        faceMap.put("[瞌睡]", R.drawable.f038);
        faceMap.put("[抓狂]", R.drawable.f039);
        faceMap.put("[无感]", R.drawable.f040);
        faceMap.put("[茫然]", R.drawable.f041);
        faceMap.put("[睡觉]", R.drawable.f042);
        faceMap.put("[反对]", R.drawable.f043);
        faceMap.put("[不错]", R.drawable.f044);
        faceMap.put("[崩溃]", R.drawable.f045);
        faceMap.put("[魔鬼]", R.drawable.f046);
        faceMap.put("[邪恶]", R.drawable.f047);
        faceMap.put("[炸弹]", R.drawable.f048);
        faceMap.put("[便便]", R.drawable.f049);
        faceMap.put("[青筋]", R.drawable.f050);
        faceMap.put("[嘴]", R.drawable.f051);
        faceMap.put("[喜欢]", R.drawable.f052);
        faceMap.put("[心碎]", R.drawable.f053);
        faceMap.put("[蝴蝶结]", R.drawable.f054);
        faceMap.put("[礼花]", R.drawable.f055);
        faceMap.put("[玫瑰]", R.drawable.f056);
        faceMap.put("[向日葵]", R.drawable.f057);
        faceMap.put("[钻戒]", R.drawable.f058);
        faceMap.put("[足球]", R.drawable.f059);
        faceMap.put("[气球]", R.drawable.f060);
        faceMap.put("[钱]", R.drawable.f061);
        faceMap.put("[喷气]", R.drawable.f062);
        faceMap.put("[水滴]", R.drawable.f063);
        faceMap.put("[枪]", R.drawable.f064);
        faceMap.put("[麦克风]", R.drawable.f065);
        faceMap.put("[音乐]", R.drawable.f066);
        faceMap.put("[眼睛]", R.drawable.f067);
        faceMap.put("[拜佛]", R.drawable.f068);
        faceMap.put("[鼻子]", R.drawable.f069);
        faceMap.put("[鄙视]", R.drawable.f070);
        faceMap.put("[出拳]", R.drawable.f071);
        faceMap.put("[第一]", R.drawable.f072);
        faceMap.put("[耳朵]", R.drawable.f073);
        faceMap.put("[鼓掌]", R.drawable.f074);
        faceMap.put("[好]", R.drawable.f075);
        faceMap.put("[肌肉]", R.drawable.f076);
        faceMap.put("[强]", R.drawable.f077);
        faceMap.put("[拳头]", R.drawable.f078);
        faceMap.put("[胜利]", R.drawable.f079);
        faceMap.put("[停]", R.drawable.f080);
        faceMap.put("[向上]", R.drawable.f081);
        faceMap.put("[向下]", R.drawable.f082);
        faceMap.put("[向右]", R.drawable.f083);
        faceMap.put("[向左]", R.drawable.f084);
        faceMap.put("[猪]", R.drawable.f085);
        faceMap.put("[海豚]", R.drawable.f086);
        faceMap.put("[猴]", R.drawable.f087);
        faceMap.put("[考拉]", R.drawable.f088);
        faceMap.put("[骷髅]", R.drawable.f089);
        faceMap.put("[老虎]", R.drawable.f090);
        faceMap.put("[老鼠]", R.drawable.f091);
        faceMap.put("[牛]", R.drawable.f092);
        faceMap.put("[企鹅]", R.drawable.f093);
        faceMap.put("[小狗]", R.drawable.f094);
        faceMap.put("[小鸡]", R.drawable.f095);
        faceMap.put("[雪人]", R.drawable.f096);
        faceMap.put("[幽灵]", R.drawable.f097);
        faceMap.put("[章鱼]", R.drawable.f098);
        faceMap.put("[药丸]", R.drawable.f099);
        faceMap.put("[棒棒糖]", R.drawable.f100);
        faceMap.put("[冰淇淋]", R.drawable.f101);
        faceMap.put("[蛋糕]", R.drawable.f102);
        faceMap.put("[汉堡]", R.drawable.f103);
        faceMap.put("[咖啡]", R.drawable.f104);
        faceMap.put("[米饭]", R.drawable.f105);
        faceMap.put("[面包]", R.drawable.f106);
        faceMap.put("[面条]", R.drawable.f107);
        faceMap.put("[碰杯]", R.drawable.f108);
        faceMap.put("[啤酒]", R.drawable.f109);
        faceMap.put("[薯条]", R.drawable.f110);
        faceMap.put("[云]", R.drawable.f111);
        faceMap.put("[火]", R.drawable.f112);
        faceMap.put("[闪电]", R.drawable.f113);
        faceMap.put("[太阳]", R.drawable.f114);
        faceMap.put("[下雨]", R.drawable.f115);
        faceMap.put("[星星]", R.drawable.f116);
        faceMap.put("[雪花]", R.drawable.f117);
        faceMap.put("[月亮]", R.drawable.f118);
        faceMap.put("[阴天]", R.drawable.f119);

    }

    static {
        // Must run first: initFaceDrawable and initKeySet both read faceMap, so reordering this
        // block would leave the bitmap cache and key list empty. Loading the class also needs
        // BLApp.getInstance() to be ready, since its resources are read here.
        initFaceMap();
        initFaceDrawable();
        initChatToolMap();
        initKeySet();
    }

    /**
     * Adds three tools in display order; it is public, and calling it again puts the same keys,
     * which overwrites them and does not grow the map.
     */
    public static void initChatToolMap() {

        chatToolMap.put("相册", R.drawable.chat_photo_bg);
        chatToolMap.put("拍照", R.drawable.chat_camera_bg);
        chatToolMap.put("文件", R.drawable.chat_file_bg);
    }

    /**
     * Instance method over the shared static map; returns null only when the map is empty, which
     * after class loading does not happen since it holds three entries.
     */
    public Map<String, Integer> getChatToolMap() {
        if (!chatToolMap.isEmpty()) {
            return chatToolMap;
        }
        return null;
    }

    /**
     * Copies faceMap keys into a new list, so keys keeps faceMap's insertion order and gives index
     * access for paging the emoticons.
     */
    private static void initKeySet() {

        Set<String> keySet = faceMap.keySet();
        keys = new ArrayList<String>();
        keys.addAll(keySet);
    }



    /**
     * 初始化表情图片
     */
    private static void initFaceDrawable() {

        // Values are read out in faceMap's insertion order, one drawable id per token.
        Integer[] ints = new Integer[faceMap.size()];
        ints = faceMap.values().toArray(ints);

        synchronized (ints) {

            for (int i = 0; i < ints.length; i++) {

                // Each emoticon drawable is cast to BitmapDrawable to reach its bitmap, so every
                // face resource has to decode to a bitmap drawable.
                BitmapDrawable face_b = (BitmapDrawable) BLApp.getInstance().getResources().getDrawable(ints[i]);

                Bitmap face_bmp = face_b.getBitmap();
                // Keyed by resource id, so two tokens sharing an id would share one cache entry.
                faceDrawableMap.put(ints[i], face_bmp);
            }
        }
    }

    /**
     * 获取缩略文件名称
     *
     * @param fileName
     * @return 超过16个字符时保留首尾各8个字符
     */
    public static String getChatFileName(String fileName) {
        // 缩略名称
        String targetName = "";

        // Null or empty names give an empty string rather than null.
        if (StringUtil.isEmpty(fileName)) {

            return targetName;
        }

        // Names of 16 characters or fewer are shown unchanged.
        if (fileName.length() <= 16) {

            return fileName;
        }

        try {
            // The length is at least 17 here, so both substrings are in range; for a 20-character
            // name "abcdefghijklmnopqrst" the result is "abcdefgh...mnopqrst".
            String name_start = fileName.substring(0, 8);

            String name_end = fileName.substring(fileName.length() - 8);

            targetName = name_start + "..." + name_end;
        } catch (Exception e) {
            targetName = fileName;
        }

        return targetName;
    }

    /**
     * 获取文件大小
     *
     * @param subSrc 字节数
     * @return 带单位的大小文本
     */
    public static String getDataSize(long subSrc) {
        // The pattern keeps exactly one decimal place: 1536 bytes gives 1.5, formatted as "1.5KB".
        DecimalFormat df = new DecimalFormat("###.0");
        // Below 1024 the raw byte count is shown with no decimals, so 500 gives "500B".
        if (subSrc < 1024) {
            return subSrc + "B";
        } else if (subSrc < (1024 * 1024)) {
            // Float division keeps the fraction; 1024 * 1024 is the first value that moves into
            // the MB branch, giving "1.0MB".
            return df.format((float) subSrc / 1024) + "KB";
        } else if (subSrc < (1024 * 1024 * 1024)) {
            return df.format((float) subSrc / 1024 / 1024) + "MB";
        } else if (subSrc >= (1024 * 1024 * 1024)) {
            return df.format((float) subSrc / 1024 / 1024 / 1024) + "GB";
        } else {
            // Every size is handled above, so this branch yields "error" only as a fallback.
            return "error";
        }
    }

    /**
     * 重设文字内容宽度
     *
     * @param view
     * @return
     */
    public static RelativeLayout.LayoutParams getToContentLayoutParams(View view) {

        // The cast requires the view's parent to be a RelativeLayout. The view's own params object
        // is changed and returned, so the caller still has to apply it to the view for the new
        // width to take effect.
        RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParmas.width = RelativeLayout.LayoutParams.WRAP_CONTENT;// 宽度随内容
        return layoutParmas;
    }

    /**
     * Widens a voice bubble in proportion to clip length, between twice a minimum width and a
     * maximum tied to screen width; the view's parent must be a LinearLayout for the cast to work.
     */
    public static LinearLayout.LayoutParams getVoiceViewWidth(Context context, View voiceView, int recordTime) {

        LinearLayout.LayoutParams layoutParmas = (LinearLayout.LayoutParams) voiceView.getLayoutParams();

        // 最大语音宽度
        int maxVoiceWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 150);
        int voiceMinWidth = DensityUtil.dip2px(context, 40);

        // Room for growth between the two bounds; if the screen is so narrow that this is zero or
        // negative the bubble gets a fixed width.
        int extraWidth = maxVoiceWidth - voiceMinWidth;

        if (extraWidth > 0) {
            // 如果语音的的时长大于规定时长
            if (recordTime > VOICE_MAX_DURATION_SECOND) {
                layoutParmas.width = maxVoiceWidth;
            } else {
                // Linear share of the extra room: if dip2px gives 120 for 40 and 450 for 150 on a
                // 1080 pixel screen, then max is 630, extra is 510, and a 30 second clip adds 510
                // * 30 / 60 = 255.
                int offsetWidth = extraWidth * recordTime / VOICE_MAX_DURATION_SECOND;
                // The base is twice the minimum, so the sum can pass the maximum; in the example
                // 240 + 255 = 495 stays, while a 60 second clip gives 240 + 510 = 750, clamped to
                // 630.
                layoutParmas.width = Math.min(maxVoiceWidth, voiceMinWidth * 2 + offsetWidth);
            }

        } else {
            layoutParmas.width = voiceMinWidth * 2;
        }
        return layoutParmas;
    }

    /**
     * Chooses the permission set by request code and hands it to Helper.getPermission with the
     * application context, so the listener gets the outcome.
     */
    public static void chatPermission(Context context, int permissionType, PermissionManager.PermissionsListener permissionsListener) {
        String[] permissions = null;
        switch (permissionType) {
            case EXTERNAL_STORAGE:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                break;
            case RECORD_AUDIO:
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
        }
        Helper.getPermission(context.getApplicationContext(), permissions, permissionsListener);
    }

    // 判断聊天的对象
    public static boolean isChatTo(String id) {
        // True only for a non-empty id that differs from the signed-in user's id, meaning the id
        // belongs to the other party.
        return StringUtil.isNotEmpty(id)
                && !id.equals(BLApp.getInstance().getSelfUser().id);
    }

    /**
     * Builds an outgoing text message (type 0, come 0) carrying the raw text; unlike the other
     * factories it has no try block, so it never returns null.
     */
    public static ChatBean getChatText(String sendMsg, Conversation conversation) {
        ChatBean chatBean = new ChatBean();
        chatBean.id = Protocal.genFingerPrint();
        chatBean.createTime = Helper.getServerTime();
        chatBean.content = sendMsg;
        chatBean.type = 0;
        chatBean.come = 0;
        chatBean.to = conversation.userId;
        chatBean.toType = "staff";
        chatBean.projectId = conversation.projectId;
        UserBean user = BLApp.getInstance().getSelfUser();
        chatBean.from = user.id;
        chatBean.fromType = user.usertype;
        return chatBean;
    }

    /**
     * Builds a picture (type 1) or video (type 2) message, with mediaType 1 selecting video; the
     * content is a JSON string whose fileid is the message id.
     */
    public static ChatBean getChatMedia(PicInfo picInfo, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            JSONObject object = new JSONObject();
            object.put("fileid", chatBean.id);
            object.put("path", picInfo.getPath());
            if (picInfo.mediaType == 1) {
                chatBean.type = 2;
                // A video gets its own second fingerprint as videoid, separate from the message
                // id, plus its thumbnail path and duration.
                object.put("videoid", Protocal.genFingerPrint());
                object.put("thumbpath", picInfo.thumbPath);
                object.put("length", picInfo.duration);
            } else {
                chatBean.type = 1;
            }
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a picture message (type 1) from a bare path; its JSON holds only fileid, equal to the
     * message id, and path.
     */
    public static ChatBean getChatPic(String picPath, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 1;
            JSONObject object = new JSONObject();
            object.put("fileid", chatBean.id);
            object.put("path", picPath);
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a file message (type 4) whose JSON carries the name, size and path from the FileBean,
     * with fileid equal to the message id.
     */
    public static ChatBean getChatFile(FileBean fileInfo, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 4;
            JSONObject object = new JSONObject();
            object.put("fileid", chatBean.id);
            object.put("name", fileInfo.getName());
            object.put("size", fileInfo.getSize());
            object.put("path", fileInfo.getPath());
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a voice message (type 3); unlike the other media factories, fileid comes from the
     * VoiceBean rather than from the new message id.
     */
    public static ChatBean getChatVoice(VoiceBean voiceBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 3;
            JSONObject object = new JSONObject();
            object.put("fileid", voiceBean.fileId);
            object.put("length", voiceBean.length);
            object.put("path", voiceBean.path);
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a record message (type 5); the inner JSON type 0 marks a repair record, which is what
     * separates it from purchase records sharing the same message type.
     */
    public static ChatBean getChatRepair(RepairBean repairBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 5;
            JSONObject object = new JSONObject();
            object.put("type", 0);
            object.put("recordid", repairBean.id);
            object.put("code", repairBean.code);
            object.put("name", repairBean.name);
            object.put("time", repairBean.time);
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a record message (type 5) with inner JSON type 1, marking a purchase record; the
     * other fields mirror the repair case.
     */
    public static ChatBean getChatPurchase(PurchaseBean purchaseBean, Conversation conversation) {
        try {
            ChatBean chatBean = new ChatBean();
            chatBean.id = Protocal.genFingerPrint();
            chatBean.createTime = Helper.getServerTime();
            chatBean.type = 5;
            JSONObject object = new JSONObject();
            object.put("type", 1);
            object.put("recordid", purchaseBean.id);
            object.put("code", purchaseBean.code);
            object.put("name", purchaseBean.name);
            object.put("time", purchaseBean.time);
            chatBean.content = object.toString();
            chatBean.come = 0;
            chatBean.projectId = conversation.projectId;
            chatBean.to = conversation.userId;
            chatBean.toType = "staff";
            UserBean user = BLApp.getInstance().getSelfUser();
            chatBean.from = user.id;
            chatBean.fromType = user.usertype;
            return chatBean;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a minimal user holding only an id and the "staff" type, matching the receiver type
     * every factory sets.
     */
    public static UserBean buildUserBean(String userId) {
        UserBean user = new UserBean();
        user.id = userId;
        user.usertype = "staff";
        return user;
    }

    /**
     * 消息列表排序
     *
     * @param chatBeans
     */
    public static void sortChatBeansAsc(ArrayList<ChatBean> chatBeans) {
        // Sorts in place by createTime parsed to long, oldest first.
        Collections.sort(chatBeans, new Comparator<ChatBean>() {
            @Override
            public int compare(ChatBean lhs, ChatBean rhs) {
                // A null entry compares equal to anything, so it stays wherever the sort leaves it
                // instead of throwing.
                if (lhs == null || rhs == null) {
                    return 0;
                }
                long lhsTime = Long.valueOf(lhs.createTime);
                long rhsTime = Long.valueOf(rhs.createTime);
                int c = Long.valueOf(lhsTime).compareTo(rhsTime);
                // Reduces the comparison to -1, 0 or 1; equal times keep their relative order,
                // since Collections.sort is stable.
                return c < 0 ? -1 : (c > 0 ? 1 : 0);
            }
        });
    }


    /**
     * 会话列表按时间倒序排序
     *
     * @param chatBeans
     */
    public static void sortConversationsDesc(ArrayList<Conversation> chatBeans) {
        // Sorts conversations in place by createTime, newest first.
        Collections.sort(chatBeans, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                if (lhs == null || rhs == null) {
                    return 0;
                }
                long lhsTime = Long.valueOf(lhs.createTime);
                long rhsTime = Long.valueOf(rhs.createTime);
                int c = Long.valueOf(lhsTime).compareTo(rhsTime);
                // The signs are swapped compared with sortChatBeansAsc, which turns ascending into
                // descending order.
                return c < 0 ? 1 : (c > 0 ? -1 : 0);
            }
        });
    }

    /**
     * 解析时间字符串为毫秒数，解析失败返回0
     *
     * @param longTime
     * @return 毫秒数
     */
    public static final long getLongTime(String longTime) {
        try {
            // The pattern is year.month.day hour:minute, with single-letter fields also accepting
            // multi-digit values; parsing uses the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("y.M.d H:mm");
            return simpleDateFormat.parse(longTime).getTime();
        } catch (Exception e) {
            // Null, malformed or unparsable input all end here and give 0.
            return 0;
        }
    }


    /**
     * Lazily created, shared notification manager; set only by getNMInstance.
     */
    private static NotificationManager nm = null;

    /**
     * The first call fetches the system service and, on Android O and later, makes sure the
     * channel exists before anything is posted to it.
     */
    private static NotificationManager getNMInstance() {
        if (nm == null) {
            nm = (NotificationManager) BLApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel only when it is absent leaves any settings the user has
                // changed on an existing channel untouched.
                NotificationChannel notificationChannel = nm.getNotificationChannel("blld_channelid");
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel("blld_channelid", "blld_channelname", NotificationManager.IMPORTANCE_LOW);
                    nm.createNotificationChannel(notificationChannel);
                }
            }
        }
        return nm;
    }

    /**
     * Builds the intent that opens ChatActivity for one conversation; NEW_TASK is needed because
     * it starts from the application context, not from an activity.
     */
    private static Intent getChatIntent(String projectId, String userId) {
        Intent repeatIntent = new Intent();
        repeatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        repeatIntent.setClass(BLApp.getInstance(), ChatActivity.class);
        Conversation conversation = new Conversation();
        conversation.projectId = projectId;
        conversation.userId = userId;
        repeatIntent.putExtra("data", conversation);
        // Marks to ChatActivity that it was opened from a notification.
        repeatIntent.putExtra("ispush", true);
        return repeatIntent;
    }

    /**
     * Notification text for a message: text shows its content as is, each other known type shows a
     * bracketed label, and unknown types fall back to the default phrase.
     */
    private static String getContent(ChatBean chatBean) {
        String content = "发来一条消息";
        switch (chatBean.type) {
            case 0:
                content = chatBean.content;
                break;
            case 1:
                content = "[图片]";
                break;
            case 2:
                content = "[视频]";
                break;
            case 3:
                content = "[语音]";
                break;
            case 4:
                content = "[文件]";
                break;
            case 5:
                content = "[单据]";
                break;
        }
        return content;
    }

    /**
     * Looks up the sender in the app's user map; an unknown id or an empty name falls back to the
     * generic customer label.
     */
    private static String getUserName(String userId) {
        String name = "客户";
        UserBean userBean = BLApp.getInstance().getUserMap().get(userId);
        if (userBean != null && StringUtil.isNotEmpty(userBean.name)) {
            name = userBean.name;
        }
        return name;
    }

    /**
     * Posts a system notification for an incoming message, but only while the app is in the
     * background and only for messages not sent by the signed-in user.
     */
    public static void showChatNotification(ChatBean chatBean) {
        // The background check comes first, so nothing is read from chatBean while the app is in
        // the foreground; a null bean is rejected before getUserId is called.
        if (!BLApp.getInstance().isInBg || chatBean == null || chatBean.getUserId().equals(BLApp.getInstance().getSelfUser().id)) {
            return;
        }
        // Uses the same channel id that getNMInstance creates; the channel exists in time because
        // getNMInstance runs before notify.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BLApp.getInstance(), "blld_channelid");
        builder.setSmallIcon(R.drawable.ic_launcher);
        // The request code is the sender id's hash, so each sender gets a separate PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras on a later message.
        PendingIntent pendingIntent = PendingIntent.getActivity(BLApp.getInstance(), chatBean.getUserId().hashCode(), getChatIntent(chatBean.projectId, chatBean.getUserId()), PendingIntent.FLAG_UPDATE_CURRENT);
        String content = getContent(chatBean);
        builder.setTicker(content);
        builder.setContentIntent(pendingIntent);
        String title = getUserName(chatBean.getUserId());
        builder.setContentTitle(title);
        builder.setContentText(content);
        Notification notification = builder.build();
        // Plain assignment replaces any flags the builder set with auto-cancel alone, so tapping
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The notification id is also the sender id's hash, so a new message from the same sender
        // replaces the earlier notification rather than adding another.
        getNMInstance().notify(chatBean.getUserId().hashCode(), notification);
    }

    /**
     * Twelve page transition effects available to a JazzyViewPager, kept in a fixed order for
     * index-based selection.
     */
    public static JazzyViewPager.TransitionEffect[] mEffects = {
            JazzyViewPager.TransitionEffect.Standard, JazzyViewPager.TransitionEffect.Tablet,
            JazzyViewPager.TransitionEffect.CubeIn, JazzyViewPager.TransitionEffect.CubeOut,
            JazzyViewPager.TransitionEffect.FlipVertical, JazzyViewPager.TransitionEffect.FlipHorizontal,
            JazzyViewPager.TransitionEffect.Stack, JazzyViewPager.TransitionEffect.ZoomIn,
            JazzyViewPager.TransitionEffect.ZoomOut, JazzyViewPager.TransitionEffect.RotateUp,
            JazzyViewPager.TransitionEffect.RotateDown, JazzyViewPager.TransitionEffect.Accordion};

    /**
     * Turns a file transfer state code into a label; codes 7 and 8 share the cancelled label, and
     * any code not listed gives an empty string.
     */
    public static String getFileStatus(int filestate) {
        String info = "";
        switch (filestate) {
            case 2:
                info = "已发送";
                break;
            case 3:
                info = "发送失败";
                break;
            case 5:
                info = "未下载";
                break;
            case 4:
                info = "已下载";
                break;
            case 7:
            case 8:
                info = "已取消";
                break;
        }
        return info;
    }
}
