/*
 * Part of the stand-in backend (see Backend): accounts. Users, their tokens and the verification
 * codes it sends (here it hands the code back in the reply, as the app prefills it), and the privacy
 * page (privacy.html beside the data file) that the reply to Mobile points at.
 */
package standin.backend;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

class AccountApi {
	static final String REGISTER = "experience";
	static final String FORGET_PASSWORD = "forgetpwd";
	private static final Random RANDOM = new Random();

	static void register(Backend backend) {
		backend.add("/web/login", AccountApi::login);
		backend.add("/mobile", AccountApi::mobile);
		backend.add("/web/sendverifycode", AccountApi::sendCode);
		backend.add("/mobile/register/verifycode", r -> {
			checkCode(r, REGISTER, false);
			return new JSONObject();
		});
		backend.add("/mobile/register/sendinfo", AccountApi::registerInfo);
		backend.add("/mobile/pwd/modify", AccountApi::modifyPassword);
		backend.add("/mobile/pwd/forget", AccountApi::forgetPassword);
		backend.add("/mobile/agreement/confirm", r -> {
			r.user().put("agreed", true);
			return new JSONObject();
		});
		backend.addRaw("/privacy.html", exchange -> Backend.send(exchange, 200, "text/html; charset=utf-8",
				Files.readAllBytes(new File(backend.db.folder(), "privacy.html").toPath())));
		backend.add("/mobile/customerservice/phone", r -> reply("phone", r.db.settings().getString("servicephone")));
		backend.add("/mobile/logout", r -> {
			r.user();
			r.db.table("tokens").remove(r.db.find("tokens", "token", r.token));
			return new JSONObject();
		});
		backend.add("/mobile/pushid/upload", r -> {
			JSONObject pushId = new JSONObject();
			pushId.put("brand", r.need("brand"));
			pushId.put("deviceid", r.body.getString("deviceid"));
			r.user().put("pushid", pushId);
			return new JSONObject();
		});
		backend.add("/mobile/setting", r -> {
			r.user().put("autodownload", r.body.getBooleanValue("autodownload"));
			return new JSONObject();
		});
	}

	private static JSONObject reply(String key, Object value) {
		JSONObject reply = new JSONObject();
		reply.put(key, value);
		return reply;
	}

	/** auth.name is a phone or a user name. */
	private static JSONObject login(Request r) throws Backend.Refused {
		JSONObject auth = r.body.getJSONObject("auth");
		String name = auth == null ? null : auth.getString("name");
		JSONObject user = r.db.find("users", "phone", name);
		if (user == null) {
			user = r.db.find("users", "username", name);
		}
		if (user == null || user.getString("password") == null || !user.getString("password").equals(auth.getString("pwd"))) {
			throw new Backend.Refused("用户名或密码错误");
		}
		return reply("token", r.db.newToken(user.getString("userid")));
	}

	private static JSONObject mobile(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		JSONObject reply = new JSONObject();
		reply.put("isforcealterpwd", user.getBooleanValue("forcepwd"));
		if (!user.getBooleanValue("agreed")) {
			reply.put("privacyurl", r.backend.base + "/privacy.html");
		}
		reply.put("config", user.getLongValue("config"));
		for (String field : new String[] {"userid", "username", "usertype", "nickname", "phone", "headfileid", "post", "tenant"}) {
			reply.put(field, user.getString(field));
		}
		return reply;
	}

	private static JSONObject sendCode(Request r) throws Backend.Refused {
		String phone = r.need("phone");
		String function = r.need("function");
		if (!phone.matches("1\\d{10}")) {
			throw new Backend.Refused("手机号格式不正确");
		}
		boolean known = r.db.find("users", "phone", phone) != null;
		if (REGISTER.equals(function) && known) {
			throw new Backend.Refused("该手机号已注册");
		}
		if (FORGET_PASSWORD.equals(function) && !known) {
			throw new Backend.Refused("该手机号未注册");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		JSONObject row = r.db.find("codes", "phone", phone);
		if (row == null) {
			row = new JSONObject();
			row.put("phone", phone);
			r.db.table("codes").add(row);
		}
		row.put("code", code);
		row.put("function", function);
		JSONObject reply = reply("verifycode", code);
		reply.put("available_time", 60);
		return reply;
	}

	/** The code sent to body.phone for this function; used up when consume is set. */
	private static void checkCode(Request r, String function, boolean consume) throws Backend.Refused {
		JSONObject row = r.db.find("codes", "phone", r.need("phone"));
		if (row == null || !function.equals(row.getString("function")) || !row.getString("code").equals(r.need("code"))) {
			throw new Backend.Refused("验证码错误");
		}
		if (consume) {
			r.db.table("codes").remove(row);
		}
	}

	private static JSONObject registerInfo(Request r) throws Backend.Refused {
		checkCode(r, REGISTER, true);
		JSONObject user = new JSONObject();
		user.put("userid", r.db.newId("u"));
		user.put("phone", r.need("phone"));
		user.put("username", r.need("name"));
		user.put("nickname", r.need("name"));
		user.put("tenant", r.need("company"));
		user.put("post", r.body.getString("post"));
		user.put("password", r.need("password"));
		user.put("usertype", "1");
		user.put("headfileid", "");
		user.put("config", r.db.settings().getLongValue("newuserconfig"));
		user.put("projects", r.db.settings().getJSONArray("newuserprojects"));
		// The app's privacy dialog comes before registering: the new user has agreed to the agreement in force.
		user.put("agreed", true);
		user.put("forcepwd", false);
		r.db.table("users").add(user);
		return reply("token", r.db.newToken(user.getString("userid")));
	}

	/** With "old" the old password must match; without it only a forced change is taken. */
	private static JSONObject modifyPassword(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		String old = r.body.getString("old");
		if (old == null ? !user.getBooleanValue("forcepwd") : !old.equals(user.getString("password"))) {
			throw new Backend.Refused("原密码错误");
		}
		user.put("password", r.need("new"));
		user.put("forcepwd", false);
		return new JSONObject();
	}

	private static JSONObject forgetPassword(Request r) throws Backend.Refused {
		checkCode(r, FORGET_PASSWORD, true);
		r.db.find("users", "phone", r.need("phone")).put("password", r.need("password"));
		return new JSONObject();
	}
}
