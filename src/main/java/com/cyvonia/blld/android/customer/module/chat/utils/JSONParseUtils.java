/*
 * Turns chat JSON from the server into ChatBean and Conversation objects. parseConversation walks
 * a "messages" array and hands each element to parseChatBean. Both methods compare the sender id
 * with the signed-in user from BLApp to tell sent messages from received ones. A null input gives
 * null instead of an object.
 */
package com.cyvonia.blld.android.customer.module.chat.utils;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseUtils implements JsonConst, ChatConst {

    /**
     * Missing scalar keys fall back to optString/optInt/optLong defaults, which are an empty
     * string, 0 or 0L.
     */
    public static ChatBean parseChatBean(JSONObject obj) {
        if (obj != null) {
            ChatBean cb = new ChatBean();
            cb.id = obj.optString("id");
            cb.type = obj.optInt("type");
            cb.mute = obj.optInt("mute");
            cb.projectId = obj.optString("projectid");
            cb.createTime = obj.optLong("createtime");
            // Parsed messages already exist on the server, so sendState is fixed at 1 rather than
            // taken from the JSON.
            cb.sendState = 1;
            cb.read = obj.optBoolean("read", false);
            cb.listen = obj.optBoolean("listen", false);
            JSONObject fromObj = obj.optJSONObject("from");
            JSONObject toObj = obj.optJSONObject("to");
            if (toObj != null) {
                cb.to = toObj.optString("id");
                cb.toType = toObj.optString("type");
            }
            if (fromObj != null) {
                cb.from = fromObj.optString("id");
                cb.fromType = fromObj.optString("type");
                // 0: sent by the current user, 1: received
                cb.come = (StringUtil.isNotEmpty(cb.from) && cb.from.equals(BLApp
                        .getInstance().getSelfUser().id)) ? 0 : 1;
                // The user's own messages count as read and listened, whatever the "read" and
                // "listen" keys say.
                if (cb.come != 1) {
                    cb.read = true;
                    cb.listen = true;
                }
            }
            // The type picks the content. Types 0 and 1 store a plain string ("text" or "fileid").
            // Types 2 to 5 store the whole nested object as JSON text, for later parsing by type.
            // Any other type leaves content unset.
            switch (cb.type) {
                case 0:
                    cb.content = obj.optString("text");
                    break;
                case 1:
                    cb.content = obj.optString("fileid");
                    break;
                case 2:
                    cb.content = obj.optJSONObject("video").toString();
                    break;
                case 3:
                    cb.content = obj.optJSONObject("voice").toString();
                    break;
                case 4:
                    cb.content = obj.optJSONObject("file").toString();
                    break;
                case 5:
                    cb.content = obj.optJSONObject("bill").toString();
                    break;
            }
            return cb;
        }
        return null;
    }

    /**
     * The conversation id and its "to" are both the JSON "id". Messages keep array order, and
     * elements that are not objects are skipped.
     */
    public static Conversation parseConversation(JSONObject obj) {
        if (obj != null) {
            Conversation conv = new Conversation();
            conv.userId = obj.optString("id");
            conv.to = conv.userId;
            conv.projectId = obj.optString("projectid");
            ArrayList<ChatBean> list = new ArrayList<ChatBean>();
            JSONArray msgArray = obj.optJSONArray("messages");
            if (msgArray != null) {
                int len = msgArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject chatObj = msgArray.optJSONObject(i);
                    ChatBean chat = parseChatBean(chatObj);
                    if (chat != null) {
                        list.add(chat);
                        // The peer's type comes from the first array element only. If that element
                        // is not an object, toType stays unset.
                        if (i == 0) {
                            // If the user sent the first message, the peer is its recipient, so
                            // toType comes from toType; otherwise the peer is the sender.
                            if (chat.from.equals(BLApp.getInstance()
                                    .getSelfUser().id)) {
                                conv.toType = chat.toType;
                            } else {
                                conv.toType = chat.fromType;
                            }
                        }
                    }
                }
            }
            conv.msgs = list;
            return conv;
        }
        return null;
    }
}
