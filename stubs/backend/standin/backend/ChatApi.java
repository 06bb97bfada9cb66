/*
 * Part of the stand-in backend (see Backend): chat. Its HTTP paths (conversation sync, history,
 * read marks, users and projects of the chat, the project's customer service, the device library
 * the chat picks pictures and files from) and the IM relay that the IM library's stand-in talks to
 * (its wire contract is written at the top of the stand-in's ClientCoreSDK).
 *
 * Messages are the rows of the table "chats": the message body as the app writes it (id, type,
 * projectid, createtime, from, to, content fields) with the addressee's read and listen marks, plus
 * seq (the order they were stored in) and pending (not yet handed to the addressee: his offline
 * list). A user sees the messages he sent or got. The customer service of a project is the first
 * user of type "staff" whose projects hold it. Logins of the relay are rows of "imlogins" (userid,
 * token, queue of what waits for the next poll); a login lasts while its token does, and the data
 * file has none, so a reset ends them.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChatApi {
	static final String CHATS = "chats";
	static final String LOGINS = "imlogins";
	/** How long the relay holds a poll with nothing for the user, in ms (the library waits 35 s). */
	private static final long POLL_HOLD = 20000;
	/** Messages per conversation that a new install gets. */
	private static final int NEW_APP_LIMIT = 20;

	static void register(Backend backend) {
		backend.add("/im/login", ChatApi::imLogin);
		backend.add("/im/send", ChatApi::imSend);
		backend.add("/im/logout", r -> {
			r.db.table(LOGINS).remove(login(r.db, r.body.getString("userid"), r.body.getString("token")));
			r.db.notifyAll();
			return new JSONObject();
		});
		backend.addRaw("/im/poll", exchange -> poll(backend, exchange));
		backend.add("/chat/msgs/list", ChatApi::newAppList);
		backend.add("/chat/offline/list", ChatApi::offlineList);
		backend.add("/chat/offline/ack", ChatApi::offlineAck);
		backend.add("/web/chat/read", ChatApi::read);
		backend.add("/chat/listen", ChatApi::listen);
		backend.add("/chat/history/list", ChatApi::history);
		backend.add("/web/chat/userinfo", ChatApi::userInfo);
		backend.add("/mobile/chat/projects/list", ChatApi::projectList);
		backend.add("/mobile/chat/projects/getservice", r -> {
			JSONObject service = service(r.db, project(r, r.need("projectid")).getString("id"));
			JSONObject reply = new JSONObject();
			reply.put("userid", service == null ? "" : service.getString("userid"));
			return reply;
		});
		backend.add("/mobile/chat/device/list", ChatApi::libraryDevices);
		backend.add("/mobile/chat/device/pictures", ChatApi::libraryPictures);
		backend.add("/mobile/chat/device/files", ChatApi::libraryFiles);
	}

	/** The project with this id, when the user takes part in it; refused otherwise. */
	static JSONObject project(Request r, String projectId) throws Backend.Refused {
		JSONArray projects = r.user().getJSONArray("projects");
		JSONObject project = r.db.find("projects", "id", projectId);
		if (project == null || projects == null || !projects.contains(projectId)) {
			throw new Backend.Refused("项目不存在或无权查看");
		}
		return project;
	}

	/** The customer service user of the project, or null. */
	static JSONObject service(Db db, String projectId) {
		for (Object row : db.table("users")) {
			JSONObject user = (JSONObject) row;
			JSONArray projects = user.getJSONArray("projects");
			if ("staff".equals(user.getString("usertype")) && projects != null && projects.contains(projectId)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject login(Db db, String userId, String token) {
		for (Object row : db.table(LOGINS)) {
			JSONObject login = (JSONObject) row;
			if (login.getString("userid").equals(userId) && login.getString("token").equals(token)) {
				return login;
			}
		}
		return null;
	}

	/** The login, while its token still names the user (a logout of the app ends it). */
	private static JSONObject liveLogin(Db db, String userId, String token) {
		JSONObject login = login(db, userId, token);
		JSONObject tokenRow = db.find("tokens", "token", token);
		if (login != null && (tokenRow == null || !userId.equals(tokenRow.getString("userid")))) {
			db.table(LOGINS).remove(login);
			return null;
		}
		return login;
	}

	/** The token must be one the HTTP login gave to this user. */
	private static JSONObject imLogin(Request r) throws Backend.Refused {
		String userId = r.need("userid");
		String token = r.need("token");
		JSONObject tokenRow = r.db.find("tokens", "token", token);
		if (tokenRow == null || !userId.equals(tokenRow.getString("userid"))) {
			throw new Backend.Refused(300, "登录已失效，请重新登录");
		}
		JSONObject login = login(r.db, userId, token);
		if (login == null) {
			login = new JSONObject();
			login.put("userid", userId);
			login.put("token", token);
			r.db.table(LOGINS).add(login);
		}
		// What waited for an earlier login of this token is still in the offline list.
		login.put("queue", new JSONArray());
		r.db.notifyAll();
		return new JSONObject();
	}

	/**
	 * A message (kind 0) is stored once per fingerprint, then passed to each login of the
	 * addressee; other kinds (notices) are only passed on.
	 */
	private static JSONObject imSend(Request r) throws Backend.Refused {
		String from = r.need("from");
		String to = r.need("to");
		String fp = r.need("fp");
		if (liveLogin(r.db, from, r.body.getString("token")) == null) {
			throw new Backend.Refused(301, "未登录");
		}
		if (r.db.find("users", "userid", to) == null) {
			throw new Backend.Refused("接收人不存在");
		}
		JSONObject data = JSON.parseObject(r.need("dataContent"));
		if (data.getIntValue("kind") == 0) {
			JSONObject message = data.getJSONObject("body");
			JSONArray projects = r.db.find("users", "userid", from).getJSONArray("projects");
			if (message == null || projects == null || !projects.contains(message.getString("projectid"))) {
				throw new Backend.Refused("无权在该项目中发送消息");
			}
			if (r.db.find(CHATS, "id", fp) == null) {
				JSONObject row = new JSONObject();
				row.putAll(message);
				row.put("id", fp);
				row.put("read", false);
				row.put("listen", false);
				row.put("seq", nextSeq(r.db));
				row.put("pending", true);
				r.db.table(CHATS).add(row);
			}
		}
		JSONObject item = new JSONObject();
		for (String field : new String[] {"fp", "from", "to", "typeu", "dataContent"}) {
			item.put(field, r.body.get(field));
		}
		for (Object row : r.db.table(LOGINS)) {
			JSONObject login = (JSONObject) row;
			if (to.equals(login.getString("userid"))) {
				login.getJSONArray("queue").add(item);
			}
		}
		r.db.notifyAll();
		return new JSONObject();
	}

	private static long nextSeq(Db db) {
		long seq = 0;
		for (Object row : db.table(CHATS)) {
			seq = Math.max(seq, ((JSONObject) row).getLongValue("seq"));
		}
		return seq + 1;
	}

	/**
	 * Held until something waits for this login or POLL_HOLD has passed. What it hands out counts
	 * as delivered. 301 when the relay holds no such login.
	 */
	private static void poll(Backend backend, HttpExchange exchange) throws IOException {
		JSONObject body = JSON.parseObject(new String(Backend.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String userId = body.getString("userid");
		String token = body.getString("token");
		JSONObject reply;
		Db db = backend.db;
		synchronized (db) {
			long deadline = System.currentTimeMillis() + POLL_HOLD;
			while (true) {
				JSONObject login = liveLogin(db, userId, token);
				long left = deadline - System.currentTimeMillis();
				if (login == null) {
					reply = Backend.error(301, "未登录");
					break;
				}
				JSONArray queue = login.getJSONArray("queue");
				if (!queue.isEmpty() || left <= 0) {
					login.put("queue", new JSONArray());
					for (Object item : queue) {
						JSONObject row = db.find(CHATS, "id", ((JSONObject) item).getString("fp"));
						if (row != null && userId.equals(row.getJSONObject("to").getString("id"))) {
							row.put("pending", false);
						}
					}
					reply = new JSONObject();
					reply.put("retcode", 0);
					reply.put("list", queue);
					break;
				}
				try {
					db.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		Backend.send(exchange, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** The messages the user sent or got, oldest first. */
	private static List<JSONObject> messages(Db db, String userId) {
		List<JSONObject> list = new ArrayList<>();
		for (Object row : db.table(CHATS)) {
			JSONObject message = (JSONObject) row;
			if (userId.equals(message.getJSONObject("from").getString("id")) || userId.equals(message.getJSONObject("to").getString("id"))) {
				list.add(message);
			}
		}
		list.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("createtime")).thenComparingLong(m -> m.getLongValue("seq")));
		return list;
	}

	/** The message as the app reads it, without the relay's own fields. */
	private static JSONObject body(JSONObject row) {
		JSONObject body = new JSONObject();
		body.putAll(row);
		body.remove("seq");
		body.remove("pending");
		return body;
	}

	/**
	 * One conversation per project, the other party of its newest message as "id", its messages
	 * newest first (at most limit).
	 */
	private static JSONArray conversations(List<JSONObject> messages, String userId, int limit) {
		Map<String, JSONObject> byProject = new LinkedHashMap<>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			JSONObject message = messages.get(i);
			JSONObject conversation = byProject.get(message.getString("projectid"));
			if (conversation == null) {
				conversation = new JSONObject();
				String from = message.getJSONObject("from").getString("id");
				conversation.put("id", userId.equals(from) ? message.getJSONObject("to").getString("id") : from);
				conversation.put("projectid", message.getString("projectid"));
				conversation.put("messages", new JSONArray());
				byProject.put(message.getString("projectid"), conversation);
			}
			JSONArray list = conversation.getJSONArray("messages");
			if (list.size() < limit) {
				list.add(body(message));
			}
		}
		return new JSONArray(new ArrayList<>(byProject.values()));
	}

	/** The newest messages of each conversation; the offline list is handed out with them. */
	private static JSONObject newAppList(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		List<JSONObject> messages = messages(r.db, userId);
		for (JSONObject message : messages) {
			if (userId.equals(message.getJSONObject("to").getString("id"))) {
				message.put("pending", false);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("list", conversations(messages, userId, NEW_APP_LIMIT));
		return reply;
	}

	/** The messages not yet handed to the user; version = the newest one's seq (0: none). */
	private static JSONObject offlineList(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		List<JSONObject> pending = new ArrayList<>();
		long version = 0;
		for (JSONObject message : messages(r.db, userId)) {
			if (message.getBooleanValue("pending") && userId.equals(message.getJSONObject("to").getString("id"))) {
				pending.add(message);
				version = Math.max(version, message.getLongValue("seq"));
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("version", version);
		reply.put("list", conversations(pending, userId, Integer.MAX_VALUE));
		return reply;
	}

	/** The offline messages up to the version leave the offline list. */
	private static JSONObject offlineAck(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		long version = r.body.getLongValue("version");
		for (JSONObject message : messages(r.db, userId)) {
			if (userId.equals(message.getJSONObject("to").getString("id")) && message.getLongValue("seq") <= version) {
				message.put("pending", false);
			}
		}
		return new JSONObject();
	}

	/** The messages the user got in the project (from userid only, when given) are read. */
	private static JSONObject read(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		String projectId = project(r, r.need("projectid")).getString("id");
		String from = r.body.getString("userid");
		for (JSONObject message : messages(r.db, userId)) {
			if (projectId.equals(message.getString("projectid")) && userId.equals(message.getJSONObject("to").getString("id"))
					&& (from == null || from.equals(message.getJSONObject("from").getString("id")))) {
				message.put("read", true);
			}
		}
		return new JSONObject();
	}

	/** A voice message the user got is listened to. */
	private static JSONObject listen(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		JSONObject message = r.db.find(CHATS, "id", r.need("msgid"));
		if (message == null || message.getIntValue("type") != 3 || !userId.equals(message.getJSONObject("to").getString("id"))) {
			throw new Backend.Refused("语音消息不存在");
		}
		message.put("listen", true);
		return new JSONObject();
	}

	/**
	 * The user's messages of a project that hold the search text (text, file name) within the
	 * time bounds: direction 0 the newest ones before msgid (or the newest ones), 1 the oldest ones
	 * after msgid (or from the start time), at most limit.
	 */
	private static JSONObject history(Request r) throws Backend.Refused {
		String userId = r.user().getString("userid");
		String projectId = r.body.getString("projectid");
		String search = r.body.getString("search");
		long start = r.body.getLongValue("starttime");
		long end = r.body.containsKey("endtime") ? r.body.getLongValue("endtime") : Long.MAX_VALUE;
		int limit = r.body.containsKey("limit") ? r.body.getIntValue("limit") : 20;
		boolean newer = r.body.getIntValue("direction") == 1;
		List<JSONObject> all = messages(r.db, userId);
		JSONObject anchor = r.body.getString("msgid") == null ? null : r.db.find(CHATS, "id", r.body.getString("msgid"));
		int anchorIndex = anchor == null ? -1 : all.indexOf(anchor);
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < all.size(); i++) {
			JSONObject message = all.get(i);
			long time = message.getLongValue("createtime");
			if ((projectId != null && !projectId.equals(message.getString("projectid"))) || time < start || time > end
					|| (anchorIndex >= 0 && (newer ? i <= anchorIndex : i >= anchorIndex)) || !holds(message, search)) {
				continue;
			}
			found.add(message);
		}
		List<JSONObject> page = newer ? found.subList(0, Math.min(limit, found.size())) : found.subList(Math.max(0, found.size() - limit), found.size());
		JSONArray list = new JSONArray();
		for (JSONObject message : page) {
			list.add(body(message));
		}
		JSONObject reply = new JSONObject();
		reply.put("messages", list);
		return reply;
	}

	private static boolean holds(JSONObject message, String search) {
		if (search == null || search.isEmpty()) {
			return true;
		}
		String text = message.getIntValue("type") == 0 ? message.getString("text")
				: message.getIntValue("type") == 4 ? message.getJSONObject("file").getString("name") : null;
		return text != null && text.toLowerCase().contains(search.toLowerCase());
	}

	/** Names of the users asked for; names and service users of the asked projects the user takes part in. */
	private static JSONObject userInfo(Request r) throws Backend.Refused {
		JSONArray projects = r.user().getJSONArray("projects");
		JSONArray users = new JSONArray();
		JSONArray askedUsers = r.body.getJSONArray("users");
		for (int i = 0; askedUsers != null && i < askedUsers.size(); i++) {
			JSONObject user = r.db.find("users", "userid", askedUsers.getJSONObject(i).getString("id"));
			if (user != null) {
				JSONObject info = new JSONObject();
				info.put("id", user.getString("userid"));
				info.put("name", user.getString("username"));
				info.put("nickname", user.getString("nickname"));
				info.put("usertype", user.getString("usertype"));
				info.put("headfileid", user.getString("headfileid"));
				users.add(info);
			}
		}
		JSONArray projectInfos = new JSONArray();
		JSONArray askedProjects = r.body.getJSONArray("projects");
		for (int i = 0; askedProjects != null && i < askedProjects.size(); i++) {
			JSONObject project = r.db.find("projects", "id", askedProjects.getString(i));
			if (project != null && projects != null && projects.contains(project.getString("id"))) {
				projectInfos.add(projectInfo(r.db, project));
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("users", users);
		reply.put("projects", projectInfos);
		return reply;
	}

	private static JSONObject projectInfo(Db db, JSONObject project) {
		JSONObject service = service(db, project.getString("id"));
		JSONObject info = new JSONObject();
		info.put("id", project.getString("id"));
		info.put("projectname", project.getString("name"));
		info.put("userid", service == null ? "" : service.getString("userid"));
		return info;
	}

	/** The projects of the user, each with its customer service. */
	private static JSONObject projectList(Request r) throws Backend.Refused {
		JSONArray projects = r.user().getJSONArray("projects");
		JSONArray list = new JSONArray();
		for (int i = 0; projects != null && i < projects.size(); i++) {
			JSONObject project = r.db.find("projects", "id", projects.getString(i));
			if (project != null) {
				list.add(projectInfo(r.db, project));
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("list", list);
		return reply;
	}

	/** One page (offset, limit) of the rows, with hasmore. */
	private static JSONObject page(Request r, List<JSONObject> rows, int limit) {
		int offset = Math.min(r.body.getIntValue("offset"), rows.size());
		if (r.body.containsKey("limit")) {
			limit = r.body.getIntValue("limit");
		}
		int end = Math.min(offset + limit, rows.size());
		JSONObject reply = new JSONObject();
		reply.put("list", new JSONArray(new ArrayList<>(rows.subList(offset, end))));
		reply.put("hasmore", end < rows.size());
		return reply;
	}

	private static JSONArray array(JSONObject row, String field) {
		JSONArray array = row.getJSONArray(field);
		return array == null ? new JSONArray() : array;
	}

	private static String name(Db db, String table, String id) {
		JSONObject row = db.find(table, "id", id);
		return row == null ? "" : row.getString("name");
	}

	/** The devices of the project whose name holds devicename. */
	private static JSONObject libraryDevices(Request r) throws Backend.Refused {
		JSONObject project = project(r, r.need("projectid"));
		String search = r.body.getString("devicename");
		List<JSONObject> rows = new ArrayList<>();
		for (Object item : r.db.table("devices")) {
			JSONObject device = (JSONObject) item;
			if (project.getString("id").equals(device.getString("projectid"))
					&& (search == null || device.getString("name").contains(search))) {
				JSONObject row = new JSONObject();
				row.put("id", device.getString("id"));
				row.put("name", device.getString("name"));
				row.put("company", project.getString("companyname"));
				row.put("project", project.getString("name"));
				row.put("projectid", project.getString("id"));
				row.put("prodline", name(r.db, "prodlines", device.getString("prodlineid")));
				row.put("location", device.getString("location"));
				row.put("locnumber", device.getString("locnumber"));
				row.put("workshop", name(r.db, "workshops", device.getString("workshopid")));
				row.put("maintaindate", device.getLongValue("maintaindate") > 0 ? device.getLongValue("maintaindate") : -1);
				row.put("type", device.getString("qrcode") != null ? 1 : 0);
				row.put("media", array(device, "media"));
				rows.add(row);
			}
		}
		return page(r, rows, 20);
	}

	/** The library's device: by id, else by name, within the project. */
	private static JSONObject libraryDevice(Request r) throws Backend.Refused {
		JSONObject project = project(r, r.need("projectid"));
		String id = r.body.getString("id");
		for (Object item : r.db.table("devices")) {
			JSONObject device = (JSONObject) item;
			if (project.getString("id").equals(device.getString("projectid"))
					&& (id != null ? id.equals(device.getString("id")) : device.getString("name").equals(r.body.getString("devicename")))) {
				return device;
			}
		}
		throw new Backend.Refused("设备不存在");
	}

	/** The device's pictures and videos (its media, then its site media). */
	private static JSONObject libraryPictures(Request r) throws Backend.Refused {
		JSONObject device = libraryDevice(r);
		List<JSONObject> rows = new ArrayList<>();
		for (String field : new String[] {"media", "spotmedia"}) {
			for (Object media : array(device, field)) {
				rows.add((JSONObject) media);
			}
		}
		return page(r, rows, 30);
	}

	/** The device's documents and purchase papers whose name holds the search text. */
	private static JSONObject libraryFiles(Request r) throws Backend.Refused {
		JSONObject device = libraryDevice(r);
		String customer = r.db.find("projects", "id", device.getString("projectid")).getString("companyname");
		String search = r.body.getString("search");
		List<JSONObject> rows = new ArrayList<>();
		List<String[]> files = new ArrayList<>();
		for (Object group : array(device, "documents")) {
			for (Object fileId : array((JSONObject) group, "files")) {
				files.add(new String[] {(String) fileId, ""});
			}
		}
		for (Object purchase : array(device, "purchases")) {
			files.add(new String[] {((JSONObject) purchase).getString("fileid"), ((JSONObject) purchase).getString("code")});
		}
		for (String[] entry : files) {
			JSONObject file = r.db.find("files", "fileid", entry[0]);
			if (file != null && (search == null || file.getString("name").contains(search))) {
				JSONObject row = new JSONObject();
				row.put("id", file.getString("fileid"));
				row.put("name", file.getString("name"));
				row.put("md5", file.getString("md5"));
				row.put("size", file.getLongValue("size"));
				row.put("customer", customer);
				row.put("billnum", entry[1]);
				rows.add(row);
			}
		}
		return page(r, rows, 20);
	}
}
