/*
 * Part of the stand-in backend (see Backend): the main screen: red dots, the update check and the APK it offers.
 * The red dots count, over the projects of the user, the repairs and purchases that wait for his
 * appraisal (the app puts these badges on the "待评价" tab) and the remind messages not yet dealt
 * with. The update check answers from settings.version ({versionno, versionname, desc}); the APK
 * it names is served as bytes made from that version.
 */
package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MainApi {
	static final int REPAIR = 0;
	static final int PURCHASE = 1;
	static final int MESSAGE = 2;
	private static final String APK = "/download/blld_customer.apk";

	static void register(Backend backend) {
		backend.add("/mobile/function/reddot", MainApi::redDot);
		backend.add("/api/checkversion", MainApi::checkVersion);
		backend.addRaw(APK, exchange -> apk(backend, exchange));
	}

	/** {"types":[0,1,2]} → {"counts":[{"type":0,"count":n},...]}, one count per type asked for. */
	private static JSONObject redDot(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		JSONArray types = r.body.getJSONArray("types");
		JSONArray counts = new JSONArray();
		for (int i = 0; types != null && i < types.size(); i++) {
			int type = types.getIntValue(i);
			int count = 0;
			if (type == REPAIR || type == PURCHASE) {
				for (Object row : r.db.table(type == REPAIR ? "repairs" : "purchases")) {
					JSONObject bill = (JSONObject) row;
					if (ofUser(r, user, bill) && bill.getIntValue("state") == 2 && !bill.getBooleanValue("appraise")) {
						count++;
					}
				}
			} else if (type == MESSAGE) {
				for (Object row : r.db.table("remindmsgs")) {
					JSONObject message = (JSONObject) row;
					if (ofUser(r, user, message) && !message.getBooleanValue("isdeal")) {
						count++;
					}
				}
			} else {
				throw new Backend.Refused("未知的功能类型 " + type);
			}
			JSONObject item = new JSONObject();
			item.put("type", type);
			item.put("count", count);
			counts.add(item);
		}
		JSONObject reply = new JSONObject();
		reply.put("counts", counts);
		return reply;
	}

	/** Whether the row belongs to one of the user's projects (its own projectid, or its device's). */
	private static boolean ofUser(Request r, JSONObject user, JSONObject row) {
		String projectId = row.getString("projectid");
		if (projectId == null && row.getString("deviceid") != null) {
			JSONObject device = r.db.find("devices", "id", row.getString("deviceid"));
			projectId = device == null ? null : device.getString("projectid");
		}
		JSONArray projects = user.getJSONArray("projects");
		return projectId != null && projects != null && projects.contains(projectId);
	}

	/**
	 * {versionno:"<the app's version code>", app} → {version:{immediate, versionno, versionname,
	 * updateurl, desc}}: immediate 1 (an update is offered) when the server's version is newer,
	 * 2 (up to date) otherwise.
	 */
	private static JSONObject checkVersion(Request r) throws Backend.Refused {
		int current;
		try {
			current = Integer.parseInt(r.need("versionno").trim());
		} catch (NumberFormatException e) {
			throw new Backend.Refused("版本号格式不正确");
		}
		JSONObject latest = r.db.settings().getJSONObject("version");
		JSONObject version = new JSONObject();
		int versionno = latest.getIntValue("versionno");
		version.put("immediate", versionno > current ? 1 : 2);
		version.put("versionno", versionno);
		version.put("versionname", latest.getString("versionname"));
		version.put("updateurl", r.backend.base + APK);
		version.put("desc", latest.getJSONArray("desc"));
		JSONObject reply = new JSONObject();
		reply.put("version", version);
		return reply;
	}

	/** The APK of the server's version: a zip whose one entry names that version. */
	private static void apk(Backend backend, HttpExchange exchange) throws IOException {
		JSONObject latest;
		synchronized (backend.db) {
			latest = backend.db.settings().getJSONObject("version");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write((latest.getIntValue("versionno") + " " + latest.getString("versionname")).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		Backend.send(exchange, 200, "application/vnd.android.package-archive", bytes.toByteArray());
	}
}
