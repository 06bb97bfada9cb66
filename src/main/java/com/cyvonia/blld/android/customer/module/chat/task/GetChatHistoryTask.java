package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetChatHistoryTask extends BaseAsyncTask implements JsonConst, ConstantField {
	
	public String projectId = null;
	public String search = null;
	public long startTime = -1;
	public long endTime = -1;
	private Handler mHandler;
	private HashMap<String, UserBean> userMap;
	private int limit = 20;

	public GetChatHistoryTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTaskHashMap) {
		super(context, handler, asyncTaskHashMap);
		this.mHandler = handler;
		this.userMap = BLApp.getInstance().getUserMap();
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			JSONArray array = result.optJSONArray("messages");
			ArrayList<ChatBean> chatList = new ArrayList<ChatBean>();
			HashSet<String> set = new HashSet<String>();
			ArrayList<UserBean> userList = new ArrayList<UserBean>();
			if(array!=null && array.length()>0){
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					ChatBean bean = JSONParseUtils.parseChatBean(obj);
					if( bean.come == 1 && StringUtil.isNotEmpty(bean.from)){
						UserBean user = userMap.get(bean.from);
						if (user == null) {
							if(set.add(bean.from)){
								userList.add(ChatUtils.buildUserBean(bean.from));
							}
						}
					}
					
					if (ChatUtils.isChatTo(bean.from)) {
						UserBean user = userMap.get(bean.getUserId());
						if (user != null) {
							if (StringUtil.isNotEmpty(user.nickname)) {
								bean.userName = user.nickname;
							} else {
								bean.userName = user.name;
							}
							bean.userHeadFileId = user.headerfileid;
						}
					}
					if(bean.come == 1 && bean.type == 3){
						String fileid = JSONParseHelper.parseVoice(bean.content).fileId;
						new DownloadVoiceTask().executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), fileid);
					}
					chatList.add(bean);
				}
				ChatUtils.sortChatBeansAsc(chatList);
			}
			if(userList.size()>0){
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(projectId);
				new GetUserInfoTask(mContext, null, null).exe(userList, ids);
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = chatList;
				mHandler.sendMessage(msg);
			}
		} else {
			String msgStr = result.optString("msg");
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = msgStr;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	public void query( int direction ,String msgId){
		try {
			HttpPost httpPost = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.CHatHistory));
			JSONObject json = new JSONObject();
			json.put("direction", direction);
			json.put("limit", limit);
			json.put("cstaffid", BLApp.getInstance().getSelfUser().id);
			if (StringUtil.isNotEmpty(msgId)) {
				json.put("msgid", msgId);
			}
			if (StringUtil.isNotEmpty(this.projectId)) {
				json.put("projectid", this.projectId);
			}
			if (StringUtil.isNotEmpty(this.search)) {
				json.put("search", this.search);
			}
			if (startTime>0) {
				json.put("starttime", this.startTime);
			}
			
			if (endTime>0) {
				json.put("endtime", this.endTime);
			}
			
			httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(httpPost));
		} catch (final Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}
