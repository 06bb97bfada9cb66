/*
 * Converts JSON arrays from the project detail response into bean lists. File groups become a flat
 * FileBean list checked against the local disk, production lines become SimpleData and supervisors
 * become UserBean, while getDeviceStr joins device names for display. Each converter returns null
 * for a null or empty array instead of an empty list.
 */
package com.cyvonia.blld.android.customer.module.project.util;

import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil implements JsonConst, ConstantField {

	/**
	 * Flattens groups shaped as {title, files:[...]} into one list and gives the title only to the
	 * first file of each group. For group A with files f1, f2 and group B with f3, the result is
	 * f1 (A), f2, f3 (B). A group with no files array adds nothing.
	 */
	public static ArrayList<FileBean> getFileBeans(JSONArray jsonArray) {
		ArrayList<FileBean> files = null;
		if (jsonArray != null && jsonArray.length() > 0) {
			files = new ArrayList<FileBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject file = jsonArray.optJSONObject(i);
				String title = file.optString("title");
				JSONArray documents = file.optJSONArray("files");
				if (documents != null) {
					for (int j = 0; j < documents.length(); j++) {
						JSONObject data = documents.optJSONObject(j);
						FileBean bean = new FileBean();
						if (j == 0) {
							bean.title = title;
						}
						bean.setId(data.optString("id"));
						bean.setName(data.optString("name"));
						bean.setFileMD5(data.optString("md5"));
						bean.setSize(data.optLong("size"));
						// The server id serves as both the bean id and the ossid, and the ossid
						// together with the name decides the local file name.
						bean.setOssid(data.optString("id"));
						bean.billNum = data.optString("code");
						String savePath = FileUtils.getImagePath()
								+ File.separator
								+ FileUtils.getFileNameByOssid(bean.getOssid(),
										bean.getName());
						bean.setPath(savePath);
						// Status 4 is set only when the local file exists and is at least the
						// declared size; a missing or shorter file gets 5.
						if (FileUtils.fileExist(savePath)) {
							if (FileUtils.getFileSizes(savePath) < bean
									.getSize()) {
								bean.setStatus(5);
							} else {
								bean.setStatus(4);
							}
						} else {
							bean.setStatus(5);
						}
						JSONArray devices = data.optJSONArray("devices");
						// Without a devices array the bean's devices field is left unset.
						if (devices != null) {
							int length = devices.length();
							ArrayList<DeviceInfo> devicesDatas = new ArrayList<DeviceInfo>();
							for (int k = 0; k < length; k++) {
								JSONObject jsonObject = devices.optJSONObject(k);
								DeviceInfo info = new DeviceInfo();
								info.device = jsonObject.optString("name");
								info.deviceId = jsonObject.optString("id");
								devicesDatas.add(info);
							}
							bean.devices = devicesDatas;
						}
						files.add(bean);
					}
				}
			}
		}
		return files;
	}

	public static ArrayList<SimpleData> getProdLines(JSONArray jsonArray) {
		ArrayList<SimpleData> items = null;
		if (jsonArray != null && jsonArray.length() > 0) {
			items = new ArrayList<SimpleData>();
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				SimpleData item = new SimpleData();
				item.name = jsonObject.optString("name");
				// The capacity field is stored as the item's description.
				item.desc = jsonObject.optString("capacity");
				items.add(item);
			}
		}
		return items;
	}
	
	public static ArrayList<UserBean> getSupervisors(JSONArray jsonArray) {
		ArrayList<UserBean> supervisors = null;
		if (jsonArray != null && jsonArray.length() > 0) {
			supervisors = new ArrayList<UserBean>();
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				UserBean supervisor = new UserBean();
				supervisor.name = jsonObject.optString("name");
				// The position field is stored as post.
				supervisor.post = jsonObject.optString("position");
				supervisor.phone = jsonObject.optString("phone");
				supervisors.add(supervisor);
			}
		}
		return supervisors;
	}
	
	public static String getDeviceStr(ArrayList<DeviceInfo> devices) {
		if (devices != null && devices.size() > 0) {
			StringBuilder deviceStr = new StringBuilder();
			for (DeviceInfo deviceInfo : devices) {
				if (deviceInfo != null
						&& StringUtil.isNotEmpty(deviceInfo.device)) {
					// Null entries and empty names are skipped, and each kept name is followed by
					// a space, so the result ends in a space: names A, null, B give "A B ".
					deviceStr.append(deviceInfo.device + " ");
				}
			}
			return deviceStr.toString();
		}
		return "";
	}
}
