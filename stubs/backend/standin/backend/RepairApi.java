/*
 * Part of the stand-in backend (see Backend): repairs and purchases, their ratings and progress feedback.
 * A user sees the bills of his projects (users[].projects). A bill row keeps what the app sent
 * (projectid, devices, desc, media; or devices with counts, contact, phone, remark), its submitter
 * (userid), createtime, state (0 to do, 1 in hand, 2 done), the rating (appraise, satisfaction,
 * opinion) and its steps (flows, newest first; the newest is also the remind of the detail).
 * Names of projects, devices and users are looked up at reply time.
 */
package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class RepairApi {
	private static final String REPAIRS = "repairs";
	private static final String PURCHASES = "purchases";
	/** The list "type" codes: 0 all, 1 to do, 2 in hand, 3 done, 4 done and not yet rated. */
	private static final int ALL = 0, TODO = 1, HANDLING = 2, HANDLED = 3, NOT_APPRAISED = 4;

	static void register(Backend backend) {
		backend.add("/mobile/repair/list", r -> list(r, REPAIRS));
		backend.add("/mobile/repair/detail", r -> repairDetail(r, bill(r, REPAIRS, r.need("id"))));
		backend.add("/mobile/repair/edit", RepairApi::editRepair);
		backend.add("/mobile/repair/appraise", RepairApi::appraise);
		backend.add("/web/progressfeedback", RepairApi::progressFeedback);
		backend.add("/mobile/purchase/list", r -> list(r, PURCHASES));
		backend.add("/mobile/purchase/detail", r -> purchaseDetail(r, bill(r, PURCHASES, r.need("id"))));
		backend.add("/mobile/purchase/submit", RepairApi::submitPurchase);
	}

	/** {search?, projectid?, starttime?, endtime?, type, offset, limit} → {hasmore, list}, newest first. */
	private static JSONObject list(Request r, String table) throws Backend.Refused {
		JSONObject user = r.user();
		String search = r.body.getString("search");
		String projectId = r.body.getString("projectid");
		long start = r.body.getLongValue("starttime");
		long end = r.body.getLongValue("endtime");
		int type = r.body.getIntValue("type");
		List<JSONObject> found = new ArrayList<>();
		for (Object row : r.db.table(table)) {
			JSONObject bill = (JSONObject) row;
			long time = bill.getLongValue("createtime");
			if (ofUser(user, bill) && (projectId == null || projectId.equals(bill.getString("projectid")))
					&& (start <= 0 || time >= start) && (end <= 0 || time <= end)
					&& ofType(bill, type) && matches(r, bill, search)) {
				found.add(bill);
			}
		}
		found.sort((a, b) -> Long.compare(b.getLongValue("createtime"), a.getLongValue("createtime")));
		int offset = Math.max(0, r.body.getIntValue("offset"));
		int limit = r.body.getIntValue("limit");
		int to = limit <= 0 ? found.size() : Math.min(found.size(), offset + limit);
		JSONArray list = new JSONArray();
		for (JSONObject bill : found.subList(Math.min(offset, to), to)) {
			list.add(REPAIRS.equals(table) ? repairRow(r, bill) : purchaseRow(r, bill));
		}
		JSONObject reply = new JSONObject();
		reply.put("hasmore", to < found.size());
		reply.put("list", list);
		return reply;
	}

	private static boolean ofType(JSONObject bill, int type) throws Backend.Refused {
		int state = bill.getIntValue("state");
		switch (type) {
		case ALL:
			return true;
		case TODO:
			return state == 0;
		case HANDLING:
			return state == 1;
		case HANDLED:
			return state == 2;
		case NOT_APPRAISED:
			return state == 2 && !bill.getBooleanValue("appraise");
		default:
			throw new Backend.Refused("未知的类型 " + type);
		}
	}

	/** The search box takes a device name or the bill's code (a part of either). */
	private static boolean matches(Request r, JSONObject bill, String search) {
		if (search == null || search.isEmpty() || bill.getString("code").contains(search)) {
			return true;
		}
		for (JSONObject device : devices(r, bill)) {
			if (device.getString("name").contains(search)) {
				return true;
			}
		}
		return false;
	}

	private static boolean ofUser(JSONObject user, JSONObject bill) {
		JSONArray projects = user.getJSONArray("projects");
		return projects != null && projects.contains(bill.getString("projectid"));
	}

	/** A bill of the user's projects, by id; refused as unknown otherwise. */
	private static JSONObject bill(Request r, String table, String id) throws Backend.Refused {
		JSONObject bill = r.db.find(table, "id", id);
		if (bill == null || !ofUser(r.user(), bill)) {
			throw new Backend.Refused(REPAIRS.equals(table) ? "报修单不存在" : "申购意向单不存在");
		}
		return bill;
	}

	/** The bill's device rows (devices table), in the bill's order. */
	private static List<JSONObject> devices(Request r, JSONObject bill) {
		List<JSONObject> list = new ArrayList<>();
		for (Object entry : bill.getJSONArray("devices")) {
			String id = entry instanceof JSONObject ? ((JSONObject) entry).getString("id") : String.valueOf(entry);
			list.add(r.db.find("devices", "id", id));
		}
		return list;
	}

	/** The fields the list rows and the details share: id, code, submitter, project and state. */
	private static JSONObject common(Request r, JSONObject bill) {
		JSONObject project = r.db.find("projects", "id", bill.getString("projectid"));
		JSONObject submitter = r.db.find("users", "userid", bill.getString("userid"));
		JSONObject reply = new JSONObject();
		reply.put("id", bill.getString("id"));
		reply.put("code", bill.getString("code"));
		reply.put("name", submitter == null ? "" : submitter.getString("username"));
		reply.put("projectid", bill.getString("projectid"));
		reply.put("project", project.getString("name"));
		reply.put("company", project.getString("companyname"));
		reply.put("booknumber", project.getString("booknumber"));
		reply.put("state", bill.getIntValue("state"));
		reply.put("appraise", bill.getBooleanValue("appraise"));
		return reply;
	}

	private static JSONObject repairRow(Request r, JSONObject bill) {
		JSONObject row = common(r, bill);
		List<String> names = new ArrayList<>();
		for (JSONObject device : devices(r, bill)) {
			names.add(device.getString("name"));
		}
		row.put("title", String.join("、", names));
		row.put("desc", bill.getString("desc"));
		row.put("time", format("yyyy-MM-dd HH:mm", bill.getLongValue("createtime")));
		row.put("createtime", bill.getLongValue("createtime"));
		row.put("media", bill.getJSONArray("media"));
		return row;
	}

	private static JSONObject purchaseRow(Request r, JSONObject bill) {
		JSONObject row = common(r, bill);
		row.put("title", bill.getString("code"));
		row.put("devices", deviceCounts(r, bill));
		row.put("time", bill.getLongValue("createtime"));
		return row;
	}

	/** [{id, name, count}] of a purchase. */
	private static JSONArray deviceCounts(Request r, JSONObject bill) {
		JSONArray list = new JSONArray();
		List<JSONObject> devices = devices(r, bill);
		for (int i = 0; i < devices.size(); i++) {
			JSONObject device = new JSONObject();
			device.put("id", devices.get(i).getString("id"));
			device.put("name", devices.get(i).getString("name"));
			device.put("count", bill.getJSONArray("devices").getJSONObject(i).getLongValue("count"));
			list.add(device);
		}
		return list;
	}

	/** What both details add to the common fields: time, rating, steps and the newest step as remind. */
	private static JSONObject detail(Request r, JSONObject bill) {
		JSONObject reply = common(r, bill);
		reply.put("time", bill.getLongValue("createtime"));
		reply.put("satisfaction", bill.getIntValue("satisfaction"));
		reply.put("opinion", bill.getString("opinion"));
		JSONArray flows = new JSONArray();
		for (Object entry : bill.getJSONArray("flows")) {
			JSONObject step = (JSONObject) entry;
			JSONObject flow = new JSONObject();
			flow.put("title", step.getString("title"));
			flow.put("content", step.getString("content"));
			flow.put("time", format("yyyy-MM-dd HH:mm", step.getLongValue("time")));
			flows.add(flow);
		}
		reply.put("flows", flows);
		JSONObject remind = new JSONObject();
		if (!flows.isEmpty()) {
			remind.put("title", flows.getJSONObject(0).getString("title"));
			remind.put("content", flows.getJSONObject(0).getString("content"));
		}
		reply.put("remind", remind);
		return reply;
	}

	private static JSONObject repairDetail(Request r, JSONObject bill) {
		JSONObject reply = detail(r, bill);
		JSONArray devices = new JSONArray();
		for (JSONObject device : devices(r, bill)) {
			JSONObject entry = new JSONObject();
			entry.put("id", device.getString("id"));
			entry.put("name", device.getString("name"));
			devices.add(entry);
		}
		reply.put("devices", devices);
		reply.put("desc", bill.getString("desc"));
		reply.put("media", bill.getJSONArray("media"));
		return reply;
	}

	private static JSONObject purchaseDetail(Request r, JSONObject bill) {
		JSONObject reply = detail(r, bill);
		reply.put("devices", deviceCounts(r, bill));
		for (String field : new String[] {"contact", "phone", "remark"}) {
			reply.put(field, bill.getString(field));
		}
		return reply;
	}

	/**
	 * {id?, projectid, devices:[deviceId], desc, media:[{id} | {id, videoid, length}]} → {id, code, time}.
	 * Without id a new repair; with id the user's repair, while it is not done yet.
	 */
	private static JSONObject editRepair(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		String projectId = project(r, user);
		JSONArray devices = r.body.getJSONArray("devices");
		checkDevices(r, projectId, devices, false);
		String desc = r.need("desc");
		JSONArray media = r.body.getJSONArray("media");
		for (int i = 0; media != null && i < media.size(); i++) {
			stored(r, media.getJSONObject(i).getString("id"));
			if (media.getJSONObject(i).containsKey("videoid")) {
				stored(r, media.getJSONObject(i).getString("videoid"));
			}
		}
		JSONObject bill;
		if (r.body.containsKey("id")) {
			bill = bill(r, REPAIRS, r.body.getString("id"));
			if (bill.getIntValue("state") == 2) {
				throw new Backend.Refused("报修单已处理完成，不能修改");
			}
			addFlow(bill, "修改报修", "报修内容已修改");
		} else {
			bill = newBill(r, user, REPAIRS, "BX");
			addFlow(bill, "提交报修", "报修单已提交，等待售后受理");
		}
		bill.put("projectid", projectId);
		bill.put("devices", devices);
		bill.put("desc", desc);
		bill.put("media", media == null ? new JSONArray() : media);
		return submitted(bill);
	}

	/** {projectid, devices:[{id, count}], contact?, phone?, remark?} → {id, code, time}. */
	private static JSONObject submitPurchase(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		String projectId = project(r, user);
		JSONArray devices = r.body.getJSONArray("devices");
		checkDevices(r, projectId, devices, true);
		JSONObject bill = newBill(r, user, PURCHASES, "SG");
		bill.put("projectid", projectId);
		bill.put("devices", devices);
		for (String field : new String[] {"contact", "phone", "remark"}) {
			bill.put(field, r.body.getString(field));
		}
		addFlow(bill, "提交申购意向", "申购意向已提交，等待售后受理");
		return submitted(bill);
	}

	/** The body's projectid, which must be one of the user's projects. */
	private static String project(Request r, JSONObject user) throws Backend.Refused {
		String projectId = r.need("projectid");
		JSONArray projects = user.getJSONArray("projects");
		if (projects == null || !projects.contains(projectId)) {
			throw new Backend.Refused("无权操作该项目");
		}
		return projectId;
	}

	/** At least one device, each known, of the project, listed once; a purchase also needs a count above 0. */
	private static void checkDevices(Request r, String projectId, JSONArray devices, boolean counted) throws Backend.Refused {
		if (devices == null || devices.isEmpty()) {
			throw new Backend.Refused("请选择设备");
		}
		List<String> seen = new ArrayList<>();
		for (Object entry : devices) {
			String id = counted ? ((JSONObject) entry).getString("id") : String.valueOf(entry);
			JSONObject device = r.db.find("devices", "id", id);
			if (device == null || !projectId.equals(device.getString("projectid"))) {
				throw new Backend.Refused("设备不属于该项目");
			}
			if (seen.contains(id)) {
				throw new Backend.Refused("设备重复");
			}
			seen.add(id);
			if (counted && ((JSONObject) entry).getLongValue("count") <= 0) {
				throw new Backend.Refused("请输入大于0的数量");
			}
		}
	}

	/** A file whose bytes the file store holds (uploaded before the submit). */
	private static void stored(Request r, String fileId) throws Backend.Refused {
		JSONObject file = r.db.find("files", "fileid", fileId);
		if (file == null || !(file.getBooleanValue("stored") || file.getString("path") != null)) {
			throw new Backend.Refused("文件未上传完成");
		}
	}

	/** A new bill of the user, to do, with a code of the prefix, the day and its number that day. */
	private static JSONObject newBill(Request r, JSONObject user, String table, String prefix) {
		long now = System.currentTimeMillis();
		String day = prefix + format("yyyyMMdd", now);
		int number = 1;
		for (Object row : r.db.table(table)) {
			if (((JSONObject) row).getString("code").startsWith(day)) {
				number++;
			}
		}
		JSONObject bill = new JSONObject();
		bill.put("id", r.db.newId(prefix.toLowerCase()));
		bill.put("code", day + String.format("%03d", number));
		bill.put("userid", user.getString("userid"));
		bill.put("createtime", now);
		bill.put("state", 0);
		bill.put("appraise", false);
		bill.put("flows", new JSONArray());
		r.db.table(table).add(bill);
		return bill;
	}

	private static JSONObject submitted(JSONObject bill) {
		JSONObject reply = new JSONObject();
		reply.put("id", bill.getString("id"));
		reply.put("code", bill.getString("code"));
		reply.put("time", bill.getLongValue("createtime"));
		return reply;
	}

	/** A step, put first (newest first). */
	private static void addFlow(JSONObject bill, String title, String content) {
		JSONObject flow = new JSONObject();
		flow.put("title", title);
		flow.put("content", content);
		flow.put("time", System.currentTimeMillis());
		bill.getJSONArray("flows").add(0, flow);
	}

	/** {id, type: 0 repair | 1 purchase, satisfaction: 1..5, opinion?}: once, on a bill that is done. */
	private static JSONObject appraise(Request r) throws Backend.Refused {
		JSONObject bill = bill(r, table(r.body.getIntValue("type")), r.need("id"));
		if (bill.getIntValue("state") != 2) {
			throw new Backend.Refused("尚未处理完成，不能评价");
		}
		if (bill.getBooleanValue("appraise")) {
			throw new Backend.Refused("已评价过，不能重复评价");
		}
		int satisfaction = r.body.getIntValue("satisfaction");
		if (satisfaction < 1 || satisfaction > 5) {
			throw new Backend.Refused("请选择满意度");
		}
		bill.put("appraise", true);
		bill.put("satisfaction", satisfaction);
		bill.put("opinion", r.body.getString("opinion"));
		return new JSONObject();
	}

	private static String table(int type) throws Backend.Refused {
		if (type != 0 && type != 1) {
			throw new Backend.Refused("未知的单据类型 " + type);
		}
		return type == 0 ? REPAIRS : PURCHASES;
	}

	/** {id, funccode: "repair" | "purchase", content}: a step "进度反馈" with the text. */
	private static JSONObject progressFeedback(Request r) throws Backend.Refused {
		String funccode = r.need("funccode");
		if (!"repair".equals(funccode) && !"purchase".equals(funccode)) {
			throw new Backend.Refused("未知的功能编码 " + funccode);
		}
		JSONObject bill = bill(r, "repair".equals(funccode) ? REPAIRS : PURCHASES, r.need("id"));
		addFlow(bill, "进度反馈", r.need("content"));
		return new JSONObject();
	}

	/** Times as the server shows them: Beijing time. */
	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return format.format(new Date(time));
	}
}
