/*
 * Stand-in backend: the app's server is not to be had here, so this small HTTP server (the JDK's)
 * answers the paths of RequestURL.Path as the app's tasks expect them, over its own data, loaded
 * from a plain data file (stubs/backend/data.json) and changed by the requests. It listens on the
 * host and port of the one setting that points the app at it, the system property blld.server
 * (default http://127.0.0.1:47811). Every JSON reply carries retcode: 0 on success, a non-zero
 * retcode and msg on an error, 300 for a token it does not know.
 *
 * Run alone: java -cp <test class path> standin.backend.Backend
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Backend {

	/** A JSON path's handler: gets the request, returns the reply (retcode is added when missing). */
	public interface Api {
		JSONObject call(Request request) throws Exception;
	}

	/** Thrown by a handler to answer with a non-zero retcode and msg. */
	public static class Refused extends Exception {
		final int retcode;

		public Refused(int retcode, String msg) {
			super(msg);
			this.retcode = retcode;
		}

		public Refused(String msg) {
			this(1, msg);
		}

		JSONObject reply() {
			return error(retcode, getMessage());
		}
	}

	private static Backend instance;
	private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

	public final String base;
	public final Db db;
	public final File store;
	private final HttpServer server;
	private final Map<String, Api> apis = new HashMap<>();

	private Backend(String base, File data, File store) throws IOException {
		this.base = base;
		this.db = new Db(data);
		this.store = store;
		store.mkdirs();
		URI uri = URI.create(base);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::dispatch);
		AccountApi.register(this);
		MainApi.register(this);
		RepairApi.register(this);
		DeviceApi.register(this);
		ChatApi.register(this);
		FileApi.register(this);
	}

	/** Starts the backend once per process (later calls return the running one). */
	public static synchronized Backend start() {
		if (instance == null) {
			try {
				instance = new Backend(System.getProperty("blld.server", "http://127.0.0.1:47811"),
						new File(System.getProperty("blld.data", "stubs/backend/data.json")),
						new File(System.getProperty("blld.store", "target/stand-in-store")));
				instance.server.start();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in backend can't start", e);
			}
		}
		return instance;
	}

	/** Back to the data file's state: every change that requests made is forgotten. */
	public void reset() {
		db.load();
	}

	public void add(String path, Api api) {
		apis.put(path, api);
	}

	/** A path that answers with something other than JSON (file bytes, an APK). */
	public void addRaw(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	/** JSON requests being answered now (the host waits for them before it calls the app settled). */
	public static int inFlight() {
		return IN_FLIGHT.get();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		IN_FLIGHT.incrementAndGet();
		try {
			answer(exchange);
		} finally {
			IN_FLIGHT.decrementAndGet();
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Api api = apis.get(path);
		JSONObject reply;
		int status = 200;
		if (api == null) {
			status = 404;
			reply = error(404, "no such path: " + path);
		} else {
			try {
				String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
				Request request = new Request(this, path, body, exchange.getRequestHeaders().getFirst("token"));
				synchronized (db) {
					reply = api.call(request);
				}
				if (!reply.containsKey("retcode")) {
					reply.put("retcode", 0);
				}
			} catch (Refused e) {
				reply = e.reply();
			} catch (Exception e) {
				e.printStackTrace();
				reply = error(500, "服务器错误: " + e);
			}
		}
		send(exchange, status, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject error(int retcode, String msg) {
		JSONObject reply = new JSONObject();
		reply.put("retcode", retcode);
		reply.put("msg", msg);
		return reply;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		Backend backend = start();
		System.out.println("stand-in backend on " + backend.base);
		Thread.currentThread().join();
	}
}
