package com.cyvonia.blld.android.customer.module.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.customer.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class ChatReceiver extends BroadcastReceiver implements JsonConst, ConstantField {
	
	public ChatReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (intent.getAction().equals("voice_upload_progress_intent_filter")) {//文件上传更新的广播
				doVoice(context, intent);
			} else if(intent.getAction().equals("file_upload_progress_intent_filter")){
				doFile(context,intent);
			}else if(intent.getAction().equals("pic_update_progress_filter")){
				doPic(context, intent);
			}
		}
	}
	
	private void doFile(Context context, Intent i){
		FileBean file = (FileBean) i.getSerializableExtra("extra_file_bean");
		sendFileBroad(context, file); 
		
		if(file.getStatus()!=3 && file.getStatus()!=7 && file.getStatus()!=2){
			return;
		}
		if(StringUtil.isEmpty(file.getRecordId()))
			return; 
		ChatBean chat = ChatUtils.chatMap.get(file.getRecordId());
		if(chat==null)
			return;
		
		chat.file.setStatus(file.getStatus());
		
		if(file.getStatus()==3|| file.getStatus() == 7){
			chat.sendState = 2;
			new SaveMsgTask(null).saveMsg(chat);
		}else{
			if(file.getStatus()==2){
				JSONObject json= new JSONObject();
				json.put("fileid", file.getOssid());
				json.put("name", file.getName());
				json.put("size", file.getSize());
				json.put("path", chat.file.getPath());
				chat.content = json.toJSONString();
				new SaveMsgTask(null).saveMsg(chat);
				ChatSendUtil.send(chat.to, JSONParseHelper.toChatJSON(chat),null);
			}
		}
		ArrayList<ChatBean> chatlist = new ArrayList<ChatBean>();
		chatlist.add(chat);
		sendRecent(context,chat);
		ChatUtils.chatMap.remove(chat.id);
	}
	
	private void doVoice(Context context, Intent i) {
		VoiceBean voice = (VoiceBean) i.getSerializableExtra("extra_file_bean");
		sendVoiceBroad(context, voice); 
		if(voice.status!=3 && voice.status!=2){
			return;
		}
		if(StringUtil.isEmpty(voice.recordId))
			return; 
		ChatBean chat = ChatUtils.chatMap.get(voice.recordId);
		if(chat==null)
			return;
		
		chat.voice.status = voice.status;
		
		if(voice.status==3){
			chat.sendState = 2;
			new SaveMsgTask(null).saveMsg(chat);
		}else if(voice.status==2){
			JSONObject json= new JSONObject();
			json.put("fileid", voice.fileId);
			json.put("length", voice.length);
			json.put("path", chat.voice.path);
			chat.content = json.toJSONString();
			new SaveMsgTask(null).saveMsg(chat);
			ChatSendUtil.send(chat.to, JSONParseHelper.toChatJSON(chat),null);
		}
		ArrayList<ChatBean> chatlist = new ArrayList<ChatBean>();
		chatlist.add(chat);
		sendRecent(context,chat);
		ChatUtils.chatMap.remove(chat.id);
	}
	
	private void doPic(Context context, Intent i){
		int progress = i.getIntExtra("progress", 101);
		String recordid = i.getStringExtra("recordid");
		String fileid = i.getStringExtra("id");
		String newfileid = i.getStringExtra("newid");
		boolean isthumb = i.getBooleanExtra("isvideothumb", false);
		sendPicBroad(context, progress, recordid, fileid, newfileid, isthumb);
		if (progress!=100 && progress!=101) {
			return;
		}
		if(StringUtil.isEmpty(recordid))
			return; 
		
		ChatBean chat = ChatUtils.chatMap.get(recordid);
		if(chat==null)
			return;
		
		boolean isSend = false;
		
		if(isthumb && chat.picInfo!=null && progress==100 && !StringUtil.isEmpty(newfileid)){
			chat.picInfo.videoThumbProgress = 100;
			chat.picInfo.thumbId = newfileid;
			chat.picInfo.thumbPath = FileUtils.getImagePath()+File.separator+ImageUtils.getCamSuffixPicName(newfileid);
			if(chat.picInfo.getUpload_progress() == 100){
				isSend = true;
			}
			new SaveMsgTask(null).saveMsg(chat);
		}
		
		if(chat.picInfo!=null && fileid.equals( chat.picInfo.getFileId())){
			if(progress==100 && !StringUtil.isEmpty(newfileid)){
				chat.picInfo.setFileId(newfileid);
				if(chat.picInfo.mediaType == 0){
					chat.picInfo.setPicName(ImageUtils.getCamSuffixPicName(newfileid));
					chat.picInfo.setPath(FileUtils.getImagePath()+File.separator+ImageUtils.getCamSuffixPicName(newfileid));
					isSend = true;
				}else{
					chat.picInfo.setPath(FileUtils.getImagePath()+File.separator+ImageUtils.getMP4SuffixPicName(newfileid));
					if(chat.picInfo.videoThumbProgress == 100){
						isSend = true;
					}
				}
				new SaveMsgTask(null).saveMsg(chat);
			}
			if(isSend){
				if(chat.picInfo.mediaType == 0){
					JSONObject json= new JSONObject();
					json.put("fileid", chat.picInfo.getFileId());
					json.put("path", chat.picInfo.getPath());
					chat.content = json.toJSONString();
				}else{
					JSONObject json= new JSONObject();
					json.put("fileid", chat.picInfo.thumbId);//小图id
					json.put("videoid", chat.picInfo.getFileId());//视频id
					json.put("length", chat.picInfo.duration);
					json.put("path", chat.picInfo.getPath());
					json.put("thumbpath", chat.picInfo.thumbPath);
					chat.content = json.toJSONString();
				}
				new SaveMsgTask(null).saveMsg(chat);
				ChatSendUtil.send(chat.to, JSONParseHelper.toChatJSON(chat),null);
				ArrayList<ChatBean> chatlist = new ArrayList<ChatBean>();
				chatlist.add(chat);
				sendRecent(context,chat);
				ChatUtils.chatMap.remove(chat.id);
			}else{
				if(progress==101){
					chat.sendState = 2;
					new SaveMsgTask(null).saveMsg(chat);
					sendRecent(context,chat);
					ChatUtils.chatMap.remove(chat.id);
				}
			}
		}
	}
	
	private void sendRecent(Context context,ChatBean chat){
		ArrayList<ChatBean> chatlist = new ArrayList<ChatBean>();
		chatlist.add(chat);
		Intent in = new Intent("intent_filter_chat_receive");
		in.putExtra("chat_receive_kind", 1001);
		in.putExtra("projectid", chat.projectId);
		in.putExtra("chat_message_list", chatlist);
		context.sendBroadcast(in);
	}
	
	private void sendPicBroad(Context context, int progress, String recordid, String fileid, String newfileid, boolean isthumb) {
		Intent i = new Intent("pic_update_progress_filter");
		i.putExtra("progress", progress);
		i.putExtra("id", fileid);
		i.putExtra("newid", newfileid);
		i.putExtra("isvideothumb", isthumb);
		i.putExtra("recordid", recordid);
		context.sendBroadcast(i);
	}
	
	private void sendVoiceBroad(Context context, VoiceBean voice) {
		Intent i = new Intent("voice_upload_progress_intent_filter");
		i.putExtra("extra_file_bean", voice);
		context.sendBroadcast(i);
	}
	
	private void sendFileBroad(Context context, FileBean file) {
		Intent i = new Intent("file_upload_progress_intent_filter");
		i.putExtra("extra_file_bean", file);
		context.sendBroadcast(i);
	}

}
