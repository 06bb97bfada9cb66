/*
 * Part of the stand-in backend (see Backend): one JSON request, with the user its token names.
 */
package standin.backend;

import com.alibaba.fastjson.JSONObject;

public class Request {
	public final Backend backend;
	public final Db db;
	public final String path;
	public final JSONObject body;
	public final String token;

	Request(Backend backend, String path, JSONObject body, String token) {
		this.backend = backend;
		this.db = backend.db;
		this.path = path;
		this.body = body;
		this.token = token;
	}

	/** The user that the token header names; retcode 300 when the token is unknown. */
	public JSONObject user() throws Backend.Refused {
		JSONObject user = db.userByToken(token);
		if (user == null) {
			throw new Backend.Refused(300, "登录已失效，请重新登录");
		}
		return user;
	}

	/** A required string field of the body; refused when missing or empty. */
	public String need(String field) throws Backend.Refused {
		String value = body.getString(field);
		if (value == null || value.trim().isEmpty()) {
			throw new Backend.Refused("缺少参数 " + field);
		}
		return value;
	}
}
