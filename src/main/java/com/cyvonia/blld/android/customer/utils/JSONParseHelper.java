/*
 * Turns the JSON strings carried by chat messages into beans (header pairs, picture, video, voice,
 * file, repair and purchase records) and builds the outgoing chat JSON from a ChatBean. Each
 * parser creates its bean first and fills it with optXxx reads, so missing keys give empty or zero
 * defaults. Each parser catches its own exceptions and returns whatever was filled before the
 * failure, apart from the type-checked record parsers, which return null for the wrong type.
 * toChatJSON wraps a message in a kind-0 envelope whose body carries routing data plus one payload
 * chosen by message type.
 */
package com.cyvonia.blld.android.customer.utils;

import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseHelper {
	
	/**
	 * Returns an empty list for a null array. Entries whose k or v is empty are skipped, and an
	 * entry whose read throws JSONException is logged and skipped, so the result can be shorter
	 * than the input array.
	 */
	public static ArrayList<Heads> getHeads(JSONArray jHeads) {
		ArrayList<Heads> heads = new ArrayList<Heads>();
		if (jHeads != null) {
			for (int i = 0; i < jHeads.length(); i++) {
				try {
					String k = ((JSONObject)jHeads.get(i)).optString("k");
					String v = ((JSONObject)jHeads.get(i)).optString("v");
					if(StringUtil.isEmpty(k) || StringUtil.isEmpty(v))
						continue;
					heads.add(new Heads(k, v));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return heads;
	}
	
	/**
	 * mediaType is set before parsing so it is 0 on the fallback path too. With a non-empty path,
	 * the name comes from the path; otherwise it is derived from the file id.
	 */
	public static PicInfo parsePicInfo(String content) {
		PicInfo picInfo = new PicInfo();
		try {
			picInfo.mediaType = 0;
			JSONObject objPic = new JSONObject(content);
			String path = objPic.optString("path");
			String fileId = objPic.optString("fileid");
			picInfo.setFileId(fileId);
			if (StringUtil.isNotEmpty(path)) {
				picInfo.setPath(path);
				picInfo.setPicName(ImageUtils.getPicName(path));
			} else {
				picInfo.setPicName(ImageUtils.getCamSuffixPicName(fileId));
			}
		} catch (Exception e) {
			// not JSON: the content itself is the file id
			picInfo.setPicName(ImageUtils.getCamSuffixPicName(content));
			picInfo.setFileId(content);
		}
		return picInfo;
	}

	/**
	 * Here "fileid" holds the thumbnail id, and "videoid" becomes the bean's file id. When path is
	 * present, getString("thumbpath") throws if that key is missing; the catch then leaves path
	 * and name unset, while id, thumbId and duration are already filled.
	 */
	public static PicInfo parseVideo(String content) {
		PicInfo video = new PicInfo();
		try {
			JSONObject objVideo = new JSONObject(content);
			String thumbId = objVideo.optString("fileid");
			video.mediaType = 1;
			String path = objVideo.optString("path");
			video.setFileId(objVideo.optString("videoid"));
			video.thumbId = thumbId;
			video.duration = objVideo.optLong("length");
			if (StringUtil.isNotEmpty(path)) {
				video.thumbPath = objVideo.getString("thumbpath");
				video.setPath(objVideo.optString("path"));
				video.setPicName(ImageUtils.getPicName(video.getPath()));
			} else {
				video.duration = objVideo.optLong("length");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return video;
	}
	
	public static VoiceBean parseVoice(String content) {
		VoiceBean voice = new VoiceBean();
		try {
			JSONObject jVoice = new JSONObject(content);
			voice.fileId = jVoice.optString("fileid");
			voice.length = jVoice.optInt("length");
			voice.path = jVoice.optString("path");
			// The name is the text after the last '/', e.g. "/a/b/v.amr" gives "v.amr"; a path
			// with no '/' gives lastIndexOf -1, so the whole path is kept.
			if(StringUtil.isNotEmpty(voice.path))
				voice.name = voice.path.substring(voice.path.lastIndexOf("/")+1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return voice;
	}
	
	public static FileBean parseFile(String content) {
		FileBean fileBean = new FileBean();
		try {
			// If the content is not JSON, this throws before the UUID line, so the bean comes back
			// with no id.
			JSONObject obj = new JSONObject(content);
			fileBean.setOssid(obj.optString("fileid"));
			fileBean.setName(obj.optString("name"));
			fileBean.setSize(obj.optLong("size"));
			String path = obj.optString("path");
			if(StringUtil.isNotEmpty(path)){
				fileBean.setPath(path);
			}
			// A fresh random id is made on every call, so parsing the same content twice yields
			// two beans with different ids.
			fileBean.setId(UUID.randomUUID().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileBean;
	}
	
	public static RepairBean parseRepair(String content) {
		RepairBean repairBean = new RepairBean();
		try {
			JSONObject obj = new JSONObject(content);
			// A missing "type" reads as 0, so such content is accepted as a repair record. Content
			// that is not JSON returns an empty bean rather than null.
			int type = obj.optInt("type");
			if(type!=0)
				return null;
			repairBean.id = obj.optString("recordid");
			repairBean.name = obj.optString("name");
			repairBean.code = obj.optString("code");
			repairBean.time = obj.optLong("time");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return repairBean;
	}
	
	public static PurchaseBean parsePurchase(String content) {
		PurchaseBean bean = new PurchaseBean();
		try {
			JSONObject obj = new JSONObject(content);
			// Only type 1 is a purchase record; a missing "type" reads as 0 and returns null.
			int type = obj.optInt("type");
			if(type!=1)
				return null;
			bean.id = obj.optString("recordid");
			bean.code = obj.optString("code");
			bean.time = obj.optLong("time");
			bean.name = obj.optString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	public static JSONObject toChatJSON(ChatBean bean){
		JSONObject jsonObject = new JSONObject();
		try {
			// kind 0 marks the envelope; "toservice" is set to true for every message.
			jsonObject.put("kind", 0);
			JSONObject body = new JSONObject();
			body.put("type", bean.type);
			body.put("projectid", bean.projectId);
			body.put("id", bean.id);
			body.put("createtime", bean.createTime);
			body.put("toservice", true);
			
			JSONObject to = new JSONObject();
			to.put("id", bean.to);
			to.put("type", bean.toType);
			body.put("to", to);
			
			JSONObject from = new JSONObject();
			from.put("id", bean.from);
			from.put("type", bean.fromType);
			body.put("from", from);
			// Types 0 to 5 map to text, picture file id, video, voice, file and bill. Any other
			// type leaves the body with routing fields only.
			switch (bean.type) {
			case 0:{
				body.put("text", bean.content);
				break;
			}
			case 1:{
				if(bean.picInfo!=null)
					body.put("fileid", bean.picInfo.getFileId());
				break;
			}
			case 3:{
				JSONObject o = new JSONObject(bean.content);
				// Voice, video and file payloads are re-parsed from bean.content, and their "path"
				// key is dropped before the payload is put into the body.
				o.remove("path");
				body.put("voice", o);
				break;
			}
			case 2:{
				JSONObject o = new JSONObject(bean.content);
				o.remove("path");
				body.put("video", o);
				break;
			}
			case 4:{
				JSONObject o = new JSONObject(bean.content);
				o.remove("path");
				body.put("file", o);
				break;
			}
			case 5:{
				body.put("bill", new JSONObject(bean.content));
				break;
			}
			}
			// The body is attached last, so any exception above (for example bean.content not
			// being JSON) is swallowed and the envelope is returned holding only "kind".
			jsonObject.put("body", body);
		} catch (Exception e) {
		}
		return jsonObject;
	}
	
}
