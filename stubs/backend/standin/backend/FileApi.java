/*
 * Part of the stand-in backend (see Backend): the file store. An upload asks UploadFileUrl for a
 * file id and a url, then PUTs the raw bytes there and gets the MD5 of what arrived back as ETag; a
 * download asks DownloadFileUrl for a url and GETs it, resuming with Range. The PUT and GET carry no
 * token: their urls name a key that authorises them. Files of the data file lie beside it (path);
 * uploaded ones in the store folder (setting blld.store).
 */
package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class FileApi {
	private static final String PUT = "/files/put/";
	private static final String GET = "/files/get/";

	static void register(Backend backend) {
		backend.add("/web/file/upload/geturl", FileApi::uploadUrl);
		backend.add("/web/file/upload/finish", FileApi::uploadFinish);
		backend.add("/web/file/download/geturl", FileApi::downloadUrl);
		backend.addRaw(PUT, exchange -> put(backend, exchange));
		backend.addRaw(GET, exchange -> get(backend, exchange));
	}

	/** A file already held with this MD5 is not sent again: the reply has its id and no url. */
	private static JSONObject uploadUrl(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		String md5 = r.need("md5").toUpperCase();
		JSONObject reply = new JSONObject();
		reply.put("heads", new JSONArray());
		for (Object row : r.db.table("files")) {
			JSONObject file = (JSONObject) row;
			if (md5.equals(file.getString("md5")) && held(file)) {
				reply.put("fileid", file.getString("fileid"));
				reply.put("url", "");
				return reply;
			}
		}
		JSONObject file = new JSONObject();
		file.put("fileid", r.db.newId("f"));
		file.put("name", r.body.getString("name"));
		file.put("md5", md5);
		file.put("size", r.body.getLongValue("size"));
		file.put("type", r.body.getString("type"));
		file.put("owner", user.getString("userid"));
		file.put("key", UUID.randomUUID().toString());
		file.put("stored", false);
		r.db.table("files").add(file);
		reply.put("fileid", file.getString("fileid"));
		reply.put("url", r.backend.base + PUT + file.getString("key"));
		return reply;
	}

	private static JSONObject uploadFinish(Request r) throws Backend.Refused {
		JSONObject user = r.user();
		JSONObject file = stored(r, r.need("fileid"));
		if ("avatar".equals(r.body.getString("type"))) {
			user.put("headfileid", file.getString("fileid"));
		}
		return new JSONObject();
	}

	private static JSONObject downloadUrl(Request r) throws Backend.Refused {
		r.user();
		JSONObject file = stored(r, r.need("fileid"));
		if (file.getString("key") == null) {
			file.put("key", UUID.randomUUID().toString());
		}
		JSONObject reply = new JSONObject();
		reply.put("url", r.backend.base + GET + file.getString("key"));
		reply.put("heads", new JSONArray());
		return reply;
	}

	/** A file whose bytes the store holds; refused with msg and explanation (what the app reads) otherwise. */
	private static JSONObject stored(Request r, String fileId) throws Backend.Refused {
		JSONObject file = r.db.find("files", "fileid", fileId);
		if (file == null || !held(file)) {
			throw new Backend.Refused(404, "文件不存在") {
				@Override
				JSONObject reply() {
					JSONObject reply = super.reply();
					reply.put("explanation", getMessage());
					return reply;
				}
			};
		}
		return file;
	}

	/** The store holds the file's bytes: uploaded, or lying beside the data file. */
	private static boolean held(JSONObject file) {
		return file.getBooleanValue("stored") || file.getString("path") != null;
	}

	static File bytes(Backend backend, JSONObject file) {
		String path = file.getString("path");
		return path != null ? new File(backend.db.folder(), path) : new File(backend.store, file.getString("fileid"));
	}

	private static JSONObject byKey(Backend backend, HttpExchange exchange, String prefix) {
		String key = exchange.getRequestURI().getPath().substring(prefix.length());
		synchronized (backend.db) {
			return backend.db.find("files", "key", key);
		}
	}

	/** A PUT url takes the one upload it was issued for; a file the store holds is not replaced. */
	private static void put(Backend backend, HttpExchange exchange) throws IOException {
		JSONObject file = byKey(backend, exchange, PUT);
		if (file == null || held(file) || !"PUT".equals(exchange.getRequestMethod())) {
			Backend.send(exchange, 403, "text/plain", new byte[0]);
			return;
		}
		byte[] body = Backend.readAll(exchange.getRequestBody());
		String md5 = md5(body);
		Files.write(bytes(backend, file).toPath(), body);
		synchronized (backend.db) {
			file.put("md5", md5.toUpperCase());
			file.put("length", body.length);
			file.put("stored", true);
		}
		exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
		Backend.send(exchange, 200, "text/plain", new byte[0]);
	}

	/**
	 * The whole file (200), or from the Range header's start to its end (206). Two fields of a row
	 * make the network slow or break: rate (bytes a second) paces its GETs, dropafter (a number of
	 * bytes) makes its next GET break off there, as a lost connection does.
	 */
	private static void get(Backend backend, HttpExchange exchange) throws IOException {
		JSONObject file = byKey(backend, exchange, GET);
		File bytes = file == null ? null : bytes(backend, file);
		if (bytes == null || !bytes.isFile()) {
			Backend.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		long length = bytes.length();
		long start = 0;
		long end = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", -1);
			start = Long.parseLong(parts[0].trim());
			if (parts.length > 1 && !parts[1].trim().isEmpty()) {
				end = Math.min(end, Long.parseLong(parts[1].trim()));
			}
		}
		if (start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
			Backend.send(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		long left = end - start + 1;
		long rate;
		synchronized (backend.db) {
			rate = file.getLongValue("rate");
			if (file.containsKey("dropafter")) {
				left = Math.min(left, file.getLongValue("dropafter"));
				file.remove("dropafter");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		// Closing the body short of its length closes the connection.
		try (RandomAccessFile in = new RandomAccessFile(bytes, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			// paced: a tenth of the rate every 100 ms
			byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, rate / 10) : 8192];
			int n;
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				out.flush();
				left -= n;
				if (rate > 0) {
					pause(100);
				}
			}
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
