/*
 * Part of the stand-in backend (see Backend): its data, one JSON object of named tables (arrays of
 * rows) read from the data file, kept in memory and changed by the requests. Callers hold the Db's
 * lock (Backend takes it around every JSON call).
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class Db {
	private final File file;
	private JSONObject data;
	private long sequence;

	Db(File file) {
		this.file = file;
		load();
	}

	/** The folder of the data file, where the files it names lie. */
	public File folder() {
		return file.getParentFile();
	}

	synchronized void load() {
		try {
			data = JSON.parseObject(Files.readString(file.toPath()), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file " + file + " can't be read", e);
		}
		sequence = 1000;
	}

	/** The named table; an empty one is made when the data file has none. */
	public synchronized JSONArray table(String name) {
		JSONArray table = data.getJSONArray(name);
		if (table == null) {
			table = new JSONArray();
			data.put(name, table);
		}
		return table;
	}

	/** The first row of a table whose field equals value (compared as text), or null. */
	public synchronized JSONObject find(String table, String field, Object value) {
		for (Object row : table(table)) {
			JSONObject object = (JSONObject) row;
			if (value != null && String.valueOf(value).equals(object.getString(field))) {
				return object;
			}
		}
		return null;
	}

	/** A single value of the data file that is not a table (the service phone, the version…). */
	public synchronized JSONObject settings() {
		JSONObject settings = data.getJSONObject("settings");
		if (settings == null) {
			settings = new JSONObject();
			data.put("settings", settings);
		}
		return settings;
	}

	/** A new id, unique in this run, with a prefix that tells what it names. */
	public synchronized String newId(String prefix) {
		return prefix + (++sequence);
	}

	public synchronized String newToken(String userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		JSONObject row = new JSONObject();
		row.put("token", token);
		row.put("userid", userId);
		table("tokens").add(row);
		return token;
	}

	public synchronized JSONObject userByToken(String token) {
		JSONObject row = token == null || token.isEmpty() ? null : find("tokens", "token", token);
		return row == null ? null : find("users", "userid", row.getString("userid"));
	}
}
