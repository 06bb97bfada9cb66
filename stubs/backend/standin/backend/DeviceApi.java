/*
 * Part of the stand-in backend (see Backend): projects, product lines, devices, their binding and remind messages.
 * Each user sees the rows of his projects (users[].projects). A device is bound when it carries a
 * QR code (qrcode, with the binding's id in bindid); its files (pictures, documents, purchase
 * papers) are rows of the files table, named by their fileid. Dates are milliseconds.
 */
package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DeviceApi {
	private static final long DAY = 24L * 3600 * 1000;
	/** retcode of DeviceInfo for a QR code that no device carries */
	private static final int UNBOUND = 10000;

	static void register(Backend backend) {
		backend.add("/mobile/project/list", DeviceApi::projectList);
		backend.add("/mobile/project/prodlines", DeviceApi::prodlines);
		backend.add("/mobile/project/detail", DeviceApi::projectDetail);
		backend.add("/mobile/remindmsg/list", DeviceApi::remindMsgs);
		backend.add("/mobile/remindmsg/deal", DeviceApi::dealMsgs);
		backend.add("/mobile/projectdevice/list", DeviceApi::deviceList);
		backend.add("/mobile/projectdevice/types", DeviceApi::deviceTypes);
		backend.add("/mobile/device/info", DeviceApi::deviceInfo);
		backend.add("/mobile/device/bindinfo", DeviceApi::bindInfo);
		backend.add("/mobile/device/workshops", DeviceApi::workshops);
		backend.add("/mobile/device/bind", DeviceApi::bind);
		backend.add("/mobile/device/unbind", DeviceApi::unbind);
		backend.add("/web/basedataitem/list", DeviceApi::basedata);
	}

	/** {search?, limit (0: all), offset, needprodline} → the user's projects, with their product lines when asked. */
	private static JSONObject projectList(Request r) throws Backend.Refused {
		String search = r.body.getString("search");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject project : projects(r)) {
			if (contains(search, project.getString("name"), project.getString("booknumber"))) {
				JSONObject row = new JSONObject();
				row.put("id", project.getString("id"));
				row.put("name", project.getString("name"));
				if (r.body.getBooleanValue("needprodline")) {
					row.put("prodlines", prodlineRows(r, project));
				}
				rows.add(row);
			}
		}
		return page(r, rows);
	}

	/** {projectid} → that project's product lines; without projectid those of all the user's projects. */
	private static JSONObject prodlines(Request r) throws Backend.Refused {
		String projectId = r.body.getString("projectid");
		JSONArray list = new JSONArray();
		for (JSONObject project : projectId == null ? projects(r) : List.of(project(r, projectId))) {
			list.addAll(prodlineRows(r, project));
		}
		JSONObject reply = new JSONObject();
		reply.put("hasmore", false);
		reply.put("list", list);
		return reply;
	}

	private static JSONObject projectDetail(Request r) throws Backend.Refused {
		JSONObject project = project(r, r.need("id"));
		JSONObject data = new JSONObject();
		data.put("booknumber", project.getString("booknumber"));
		data.put("companyname", project.getString("companyname"));
		data.put("companyaddress", project.getString("companyaddress"));
		data.put("projectname", project.getString("name"));
		for (String time : new String[] {"starttime", "endtime", "receptiontime", "warranty"}) {
			if (project.containsKey(time)) {
				data.put(time, project.getLongValue(time));
			}
		}
		data.put("supervisors", project.getJSONArray("supervisors"));
		JSONArray documents = new JSONArray();
		for (Object group : array(project, "documents")) {
			JSONObject document = (JSONObject) group;
			JSONArray files = new JSONArray();
			for (Object fileId : array(document, "files")) {
				JSONObject file = file(r, (String) fileId);
				file.put("devices", devicesWithDocument(r, project, (String) fileId));
				files.add(file);
			}
			JSONObject row = new JSONObject();
			row.put("title", document.getString("title"));
			row.put("files", files);
			documents.add(row);
		}
		data.put("documents", documents);
		JSONArray prodlines = new JSONArray();
		for (Object lineId : array(project, "prodlines")) {
			JSONObject line = r.db.find("prodlines", "id", lineId);
			JSONObject row = new JSONObject();
			row.put("name", line.getString("name"));
			row.put("capacity", line.getString("capacity"));
			prodlines.add(row);
		}
		data.put("prodlines", prodlines);
		JSONObject reply = new JSONObject();
		reply.put("data", data);
		return reply;
	}

	/**
	 * {limit, offset, hascount, projectid?, prodlineid?, state: 1 not dealt with | 0 all} → the
	 * messages of the user's devices, newest first; count is the number of all that match.
	 */
	private static JSONObject remindMsgs(Request r) throws Backend.Refused {
		String projectId = r.body.getString("projectid");
		String prodlineId = r.body.getString("prodlineid");
		boolean todo = r.body.getIntValue("state") == 1;
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject msg : visibleMsgs(r)) {
			JSONObject device = r.db.find("devices", "id", msg.getString("deviceid"));
			if ((projectId == null || projectId.equals(device.getString("projectid")))
					&& (prodlineId == null || prodlineId.equals(device.getString("prodlineid")))
					&& !(todo && msg.getBooleanValue("isdeal"))) {
				JSONObject row = new JSONObject();
				row.put("id", msg.getString("id"));
				row.put("isdeal", msg.getBooleanValue("isdeal"));
				row.put("deviceid", device.getString("id"));
				row.put("device", device.getString("name"));
				row.put("project", r.db.find("projects", "id", device.getString("projectid")).getString("name"));
				row.put("location", device.getString("location"));
				row.put("content", msg.getString("content"));
				row.put("createtime", msg.getLongValue("createtime"));
				rows.add(row);
			}
		}
		rows.sort(Comparator.comparingLong((JSONObject row) -> row.getLongValue("createtime")).reversed());
		JSONObject reply = page(r, rows);
		if (r.body.getBooleanValue("hascount")) {
			reply.put("count", rows.size());
		}
		return reply;
	}

	/** {deviceid} → that device's messages are dealt with; {} → all the user's messages. */
	private static JSONObject dealMsgs(Request r) throws Backend.Refused {
		String deviceId = r.body.getString("deviceid");
		if (deviceId != null) {
			device(r, deviceId);
		}
		for (JSONObject msg : visibleMsgs(r)) {
			if (deviceId == null || deviceId.equals(msg.getString("deviceid"))) {
				msg.put("isdeal", true);
			}
		}
		return new JSONObject();
	}

	/**
	 * {devicename (a kind of device) | searchstr (name, model or location), projectid?, prodlineid?,
	 * types? ([0] unbound, [1] bound), offset, limit} → the user's devices.
	 */
	private static JSONObject deviceList(Request r) throws Backend.Refused {
		String kind = r.body.getString("devicename");
		String search = r.body.getString("searchstr");
		String projectId = r.body.getString("projectid");
		String prodlineId = r.body.getString("prodlineid");
		JSONArray types = r.body.getJSONArray("types");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject device : devices(r)) {
			int type = bound(device) ? 1 : 0;
			if ((kind == null || kind.equals(device.getString("typename")))
					&& (projectId == null || projectId.equals(device.getString("projectid")))
					&& (prodlineId == null || prodlineId.equals(device.getString("prodlineid")))
					&& contains(search, device.getString("name"), device.getString("model"), device.getString("location"))
					&& (types == null || types.isEmpty() || types.contains(type))) {
				JSONObject project = r.db.find("projects", "id", device.getString("projectid"));
				JSONObject row = new JSONObject();
				row.put("id", device.getString("id"));
				row.put("name", device.getString("name"));
				row.put("company", project.getString("companyname"));
				row.put("project", project.getString("name"));
				row.put("projectid", project.getString("id"));
				row.put("prodline", name(r, "prodlines", device.getString("prodlineid")));
				row.put("location", device.getString("location"));
				row.put("locnumber", device.getString("locnumber"));
				row.put("workshop", name(r, "workshops", device.getString("workshopid")));
				row.put("maintaindate", device.getLongValue("maintaindate") > 0 ? device.getLongValue("maintaindate") : -1);
				row.put("type", type);
				row.put("media", array(device, "media"));
				rows.add(row);
			}
		}
		return page(r, rows);
	}

	/** {projectid?, prodlineid?, offset, limit} → the kinds of the user's devices, each with a picture of one. */
	private static JSONObject deviceTypes(Request r) throws Backend.Refused {
		String projectId = r.body.getString("projectid");
		String prodlineId = r.body.getString("prodlineid");
		Map<String, JSONObject> kinds = new LinkedHashMap<>();
		for (JSONObject device : devices(r)) {
			if ((projectId == null || projectId.equals(device.getString("projectid")))
					&& (prodlineId == null || prodlineId.equals(device.getString("prodlineid")))) {
				JSONObject kind = kinds.computeIfAbsent(device.getString("typename"), name -> {
					JSONObject row = new JSONObject();
					row.put("devicename", name);
					row.put("fileid", "");
					return row;
				});
				JSONArray media = array(device, "media");
				if (kind.getString("fileid").isEmpty() && !media.isEmpty()) {
					kind.put("fileid", media.getJSONObject(0).getString("id"));
				}
			}
		}
		return page(r, new ArrayList<>(kinds.values()));
	}

	/** {id} or {qrcode} → the device in full; a QR code that no device carries → retcode 10000. */
	private static JSONObject deviceInfo(Request r) throws Backend.Refused {
		JSONObject device;
		String qrcode = r.body.getString("qrcode");
		if (qrcode != null) {
			device = r.db.find("devices", "qrcode", qrcode);
			if (device == null) {
				throw new Backend.Refused(UNBOUND, "该二维码尚未关联设备");
			}
			device = device(r, device.getString("id"));
		} else {
			device = device(r, r.need("id"));
		}
		JSONObject project = r.db.find("projects", "id", device.getString("projectid"));
		JSONObject reply = bindRow(r, device);
		reply.put("projectcode", project.getString("booknumber"));
		for (String field : new String[] {"model", "tecparam", "brand", "texture", "thickness", "maintaincycle"}) {
			reply.put(field, device.getString(field));
		}
		reply.put("spotmedia", array(device, "spotmedia"));
		long now = System.currentTimeMillis();
		long start = device.getLongValue("startdate");
		reply.put("workstate", start > 0 ? 1 : 0);
		reply.put("worktitle", start > 0 ? "累计运行" : "尚未投入运行");
		reply.put("workday", start > 0 ? (now - start) / DAY : 0);
		// 0 due, 1 overdue; 2 and 3 the same after the project's warranty ended; 4 no date planned
		long due = device.getLongValue("maintaindate");
		if (due <= 0) {
			reply.put("maintenancestate", 4);
			reply.put("maintenancetitle", "未制定保养计划");
			reply.put("maintenanceday", 0);
			reply.put("maintenancetip", "");
		} else {
			long days = Math.floorDiv(due - now + DAY - 1, DAY);
			boolean overdue = days <= 0;
			reply.put("maintenancestate", (overdue ? 1 : 0) + (project.getLongValue("warranty") > now ? 0 : 2));
			reply.put("maintenancetitle", overdue ? "保养已超期" : "距下次保养");
			reply.put("maintenanceday", Math.abs(days));
			reply.put("maintenancetip", overdue ? "已过预计保养日期，请尽快安排保养" : days <= 30 ? "保养日期临近，请提前安排保养" : "");
		}
		JSONArray documents = new JSONArray();
		for (Object group : array(device, "documents")) {
			JSONObject document = (JSONObject) group;
			JSONArray files = new JSONArray();
			for (Object fileId : array(document, "files")) {
				files.add(file(r, (String) fileId));
			}
			JSONObject row = new JSONObject();
			row.put("title", document.getString("title"));
			row.put("files", files);
			documents.add(row);
		}
		reply.put("documents", documents);
		JSONArray purchases = new JSONArray();
		for (Object paper : array(device, "purchases")) {
			JSONObject file = file(r, ((JSONObject) paper).getString("fileid"));
			file.put("code", ((JSONObject) paper).getString("code"));
			purchases.add(file);
		}
		reply.put("purchases", purchases);
		return reply;
	}

	/** {qrcode} → the device it is bound to and the binding's id; for an unbound code only the code. */
	private static JSONObject bindInfo(Request r) throws Backend.Refused {
		String qrcode = r.need("qrcode");
		JSONObject device = r.db.find("devices", "qrcode", qrcode);
		if (device == null) {
			JSONObject reply = new JSONObject();
			reply.put("qrcode", qrcode);
			return reply;
		}
		return bindRow(r, device(r, device.getString("id")));
	}

	/** The fields of a device that its binding sets or shows. */
	private static JSONObject bindRow(Request r, JSONObject device) {
		JSONObject project = r.db.find("projects", "id", device.getString("projectid"));
		JSONObject row = new JSONObject();
		row.put("id", device.getString("bindid"));
		row.put("project", project.getString("name"));
		row.put("projectid", project.getString("id"));
		row.put("company", project.getString("companyname"));
		row.put("prodline", name(r, "prodlines", device.getString("prodlineid")));
		row.put("qrcode", device.getString("qrcode"));
		row.put("deviceid", device.getString("id"));
		row.put("device", device.getString("name"));
		row.put("workshopid", device.getString("workshopid"));
		row.put("workshop", name(r, "workshops", device.getString("workshopid")));
		row.put("locnumber", device.getString("locnumber"));
		row.put("location", device.getString("location"));
		if (device.getLongValue("maintaindate") > 0) {
			row.put("maintaindate", device.getLongValue("maintaindate"));
		}
		row.put("media", array(device, "media"));
		return row;
	}

	/** The workshops of the user's projects. */
	private static JSONObject workshops(Request r) throws Backend.Refused {
		JSONObject reply = new JSONObject();
		reply.put("list", workshopRows(r, null));
		return reply;
	}

	/**
	 * {id? (the code's binding), qrcode, deviceid, locnumber?, workshopid?, location?,
	 * maintaindate?, media?} → the code now names that device (a device carries one code, a code
	 * one device) and the device takes the place, date and pictures given.
	 */
	private static JSONObject bind(Request r) throws Backend.Refused {
		String qrcode = r.need("qrcode");
		JSONObject device = device(r, r.need("deviceid"));
		JSONObject holder = r.db.find("devices", "qrcode", qrcode);
		String bindId = r.body.getString("id");
		if (bindId != null && (holder == null || !bindId.equals(holder.getString("bindid")))) {
			throw new Backend.Refused("关联记录不存在");
		}
		if (holder != device) {
			device.put("bindid", holder != null ? holder.getString("bindid") : r.db.newId("b"));
			if (holder != null) {
				holder.remove("qrcode");
				holder.remove("bindid");
			}
		}
		device.put("qrcode", qrcode);
		for (String field : new String[] {"locnumber", "workshopid", "location", "maintaindate", "media"}) {
			if (r.body.containsKey(field)) {
				device.put(field, r.body.get(field));
			}
		}
		return new JSONObject();
	}

	/** {id} (a binding) → its device carries no code any more. */
	private static JSONObject unbind(Request r) throws Backend.Refused {
		JSONObject bound = r.db.find("devices", "bindid", r.need("id"));
		if (bound == null) {
			throw new Backend.Refused("关联记录不存在");
		}
		JSONObject device = device(r, bound.getString("id"));
		device.remove("qrcode");
		device.remove("bindid");
		return new JSONObject();
	}

	/** {type, limit, offset, search?} → items of that kind of base data: "workshop" the user's workshops. */
	private static JSONObject basedata(Request r) throws Backend.Refused {
		String type = r.need("type");
		String search = r.body.getString("search");
		List<JSONObject> rows = new ArrayList<>();
		if ("workshop".equals(type)) {
			for (Object row : workshopRows(r, search)) {
				rows.add((JSONObject) row);
			}
		} else {
			r.user();
			for (Object item : r.db.table("basedata")) {
				JSONObject row = (JSONObject) item;
				if (type.equals(row.getString("type")) && contains(search, row.getString("name"))) {
					rows.add(idAndName(row));
				}
			}
		}
		return page(r, rows);
	}

	private static JSONArray workshopRows(Request r, String search) throws Backend.Refused {
		List<String> mine = projectIds(r);
		JSONArray rows = new JSONArray();
		for (Object item : r.db.table("workshops")) {
			JSONObject workshop = (JSONObject) item;
			if (mine.contains(workshop.getString("projectid")) && contains(search, workshop.getString("name"))) {
				rows.add(idAndName(workshop));
			}
		}
		return rows;
	}

	/** {limit (0: all), offset} of the body applied to rows: list and hasmore. */
	private static JSONObject page(Request r, List<JSONObject> rows) {
		int offset = Math.max(0, r.body.getIntValue("offset"));
		int limit = r.body.getIntValue("limit");
		int end = limit > 0 ? Math.min(rows.size(), offset + limit) : rows.size();
		JSONObject reply = new JSONObject();
		reply.put("list", new JSONArray(new ArrayList<>(rows.subList(Math.min(offset, end), end))));
		reply.put("hasmore", end < rows.size());
		return reply;
	}

	private static List<String> projectIds(Request r) throws Backend.Refused {
		return r.user().getJSONArray("projects").toJavaList(String.class);
	}

	private static List<JSONObject> projects(Request r) throws Backend.Refused {
		List<JSONObject> projects = new ArrayList<>();
		for (String id : projectIds(r)) {
			projects.add(r.db.find("projects", "id", id));
		}
		return projects;
	}

	/** A project of the user's; refused otherwise. */
	private static JSONObject project(Request r, String id) throws Backend.Refused {
		if (!projectIds(r).contains(id) || r.db.find("projects", "id", id) == null) {
			throw new Backend.Refused("项目不存在或无权查看");
		}
		return r.db.find("projects", "id", id);
	}

	private static List<JSONObject> devices(Request r) throws Backend.Refused {
		List<String> mine = projectIds(r);
		List<JSONObject> devices = new ArrayList<>();
		for (Object row : r.db.table("devices")) {
			if (mine.contains(((JSONObject) row).getString("projectid"))) {
				devices.add((JSONObject) row);
			}
		}
		return devices;
	}

	/** A device of the user's projects; refused otherwise. */
	private static JSONObject device(Request r, String id) throws Backend.Refused {
		JSONObject device = r.db.find("devices", "id", id);
		if (device == null || !projectIds(r).contains(device.getString("projectid"))) {
			throw new Backend.Refused("设备不存在或无权查看");
		}
		return device;
	}

	private static List<JSONObject> visibleMsgs(Request r) throws Backend.Refused {
		List<String> mine = projectIds(r);
		List<JSONObject> msgs = new ArrayList<>();
		for (Object row : r.db.table("remindmsgs")) {
			JSONObject device = r.db.find("devices", "id", ((JSONObject) row).getString("deviceid"));
			if (device != null && mine.contains(device.getString("projectid"))) {
				msgs.add((JSONObject) row);
			}
		}
		return msgs;
	}

	private static boolean bound(JSONObject device) {
		String qrcode = device.getString("qrcode");
		return qrcode != null && !qrcode.isEmpty();
	}

	private static JSONArray prodlineRows(Request r, JSONObject project) {
		JSONArray rows = new JSONArray();
		for (Object lineId : array(project, "prodlines")) {
			rows.add(idAndName(r.db.find("prodlines", "id", lineId)));
		}
		return rows;
	}

	/** The project's devices whose documents hold the file. */
	private static JSONArray devicesWithDocument(Request r, JSONObject project, String fileId) {
		JSONArray rows = new JSONArray();
		for (Object row : r.db.table("devices")) {
			JSONObject device = (JSONObject) row;
			if (project.getString("id").equals(device.getString("projectid"))) {
				for (Object group : array(device, "documents")) {
					if (array((JSONObject) group, "files").contains(fileId)) {
						rows.add(idAndName(device));
						break;
					}
				}
			}
		}
		return rows;
	}

	/** A row of the file store as the app lists files: id, name, md5, size. */
	private static JSONObject file(Request r, String fileId) {
		JSONObject file = r.db.find("files", "fileid", fileId);
		JSONObject row = new JSONObject();
		row.put("id", fileId);
		row.put("name", file.getString("name"));
		row.put("md5", file.getString("md5"));
		row.put("size", file.getLongValue("size"));
		return row;
	}

	private static String name(Request r, String table, String id) {
		JSONObject row = r.db.find(table, "id", id);
		return row == null ? "" : row.getString("name");
	}

	private static JSONObject idAndName(JSONObject row) {
		JSONObject item = new JSONObject();
		item.put("id", row.getString("id"));
		item.put("name", row.getString("name"));
		return item;
	}

	private static JSONArray array(JSONObject row, String field) {
		JSONArray array = row.getJSONArray(field);
		return array == null ? new JSONArray() : array;
	}

	/** True when search is empty or one of the texts holds it. */
	private static boolean contains(String search, String... texts) {
		if (search == null || search.trim().isEmpty()) {
			return true;
		}
		for (String text : texts) {
			if (text != null && text.contains(search.trim())) {
				return true;
			}
		}
		return false;
	}
}
