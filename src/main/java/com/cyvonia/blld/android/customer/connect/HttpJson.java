/*
 * Builds and runs an HTTP request whose response body is parsed as a JSON object, attaching client
 * identity headers at construction. create wraps a JSON body in a UTF-8 POST. The constructor
 * fills the shared error objects and adds the deviceid, clienttype, token, ssid and mac headers.
 * con then calls exe, which picks either an SSL client or a plain client with no proxy and TIMEOUT
 * limits, and getJSONObject decodes the body. Failures in con come back as static error JSON
 * objects instead of being thrown, and deviceid and token are static, shared by all instances.
 */
package com.cyvonia.blld.android.customer.connect;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.HttpsConst;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.commom.RetCode;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.HttpsUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json数据包的请求封装
 * 
 * 请求头中带上 mac,ssid,token,deviceid,clienttype。
 */
public class HttpJson implements JsonConst, RetCode, HttpsConst {
	/**
	 * Connection and socket timeout in milliseconds for the plain client; being public and static,
	 * a change applies to every later plain request.
	 */
	public static int TIMEOUT = 30000;
	private HttpUriRequest uri;

	public static final String UTF8 = "utf-8";
	/**
	 * Response header that may name the body's charset; getJSONObject falls back to UTF-8 when it
	 * is absent.
	 */
	public static final String HEADER_CHARSET = "Cam-Charset";
	private static final String CUSTOMER_APP = "1";
	public static final String CLIENTTYPE = "clienttype";
	private static final String SSID = "ssid";
	/**
	 * Device id shared by all instances, sent only once setDevice has given it a value.
	 */
	private static String deviceid = null;
	/**
	 * Cached login token; when it is empty, the constructor and getToken read it from saved
	 * properties.
	 */
	private static String token = null;
	private static final String MAC = "mac";

	// ERROR//
	public static final JSONObject err_IO = new JSONObject();
	/**
	 * Canned responses that con returns in place of a server reply, each with retcode and msg
	 * fields; the same instances are shared by every request.
	 */
	public static final JSONObject err_noConnect = new JSONObject();
	public static final JSONObject err_clientProtocol = new JSONObject();
	public static final JSONObject err_Json = new JSONObject();
	public static final JSONObject err_OutOfTime = new JSONObject();
	public static final JSONObject err_Parse = new JSONObject();
	public static final JSONObject err_NoResponse = new JSONObject();
	public static final JSONObject err_OutOfTimeSocket = new JSONObject();
	public static final JSONObject err_uriEmpty = new JSONObject();

	private HttpResponse respone;
	private HttpClient client;

	/**
	 * @param uri 请求包
	 */
	public HttpJson(HttpUriRequest uri) {
		// Every construction puts the same keys and values into the shared error objects again, so
		// their contents do not change; a JSONException is only printed.
		try {
			err_clientProtocol.put("retcode", "1001")
					.put("msg", "连接失败，请检查网络并尝试切换网络");
			err_Json.put("retcode", ParseErr)
					.put("msg", "连接失败，请检查网络并尝试切换网络");
			err_IO.put("retcode", IOEXCEPTION)
					.put("msg", "连接失败，请检查网络并尝试切换网络");
			err_OutOfTime.put("retcode", "1100")
					.put("msg", "网络连接较慢，请检查网络并尝试切换网络");
			err_OutOfTimeSocket.put("retcode", "1009")
					.put("msg", "网络连接较慢，请检查网络并尝试切换网络"); // socket
			err_Parse.put("retcode", "1101")
					.put("msg", "连接失败，请检查网络并尝试切换网络");
			err_NoResponse.put("retcode", "1005")
					.put("msg", "连接失败，请检查网络并尝试切换网络");
			err_noConnect.put("retcode", NoNetwork)
					.put("msg", "请打开网络连接");
			err_uriEmpty.put("retcode", 1102)
					.put("msg", "网络链接访问不到");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Headers go onto the request passed in before it is stored, so every request leaves the
		// constructor already carrying them.
		if (deviceid != null) {
			uri.addHeader("deviceid", deviceid);
		}
		uri.addHeader(CLIENTTYPE, CUSTOMER_APP);
		if (StringUtil.isNotEmpty(token)) {
			uri.addHeader("token", token);
		} else {
			// With no cached token, it is loaded from saved properties and cached through
			// setToekn; the header is then added with whatever token holds.
			BLApp app = BLApp.getInstance();
			PropertiesConfig config = new PropertiesConfig();
			Properties savedProps = config.loadConfig(app);
			if (savedProps.containsKey("token")) {
				setToekn(
						savedProps.getProperty("token", ""));
			}
			uri.addHeader("token", token);
		}
		// The SSID and MAC headers are added only when their values are non-empty.
		String ssid = new ConnectionDetector(BLApp.getInstance()).getSSID();
		if (StringUtil.isNotEmpty(ssid)) {
			uri.addHeader(SSID, ssid);
		}
		String mac = BLApp.getInstance().getWifiMac();
		if (StringUtil.isNotEmpty(mac)) {
			uri.addHeader(MAC, mac);
		}
		this.uri = uri;
	}

	/**
	 * 设置deviceid
	 * 
	 * @param deviceid 通过唯一标识设备
	 */
	public static void setDevice(String deviceid) {
		HttpJson.deviceid = deviceid;
	}

	/**
	 * 设置token 标识防止重复登录
	 * 
	 * @param token
	 */
	public static void setToekn(String token) {
		// Updates the shared token and saves it under the token key, so later instances and later
		// app runs can load it.
		HttpJson.token = token;
		PropertiesConfig config = new PropertiesConfig();
		BLApp app = BLApp.getInstance();
		config.saveProperty(app, "token", token);
	}

	/**
	 * 获取当前登录的token
	 * 
	 * @return
	 */
	public static String getToken() {
		// Returns the cached token when non-empty, else the saved property, which is null when
		// none was saved; unlike the constructor, the loaded value is not cached.
		if (StringUtil.isNotEmpty(token)) {
			return token;
		}
		BLApp app = BLApp.getInstance();
		PropertiesConfig config = new PropertiesConfig();
		Properties savedProps = config.loadConfig(app);
		return savedProps.getProperty("token");
	}

	// execute the HRRPUri
	private HttpResponse exe()
			throws ClientProtocolException, ConnectTimeoutException,
			SocketTimeoutException, NoHttpResponseException, IOException,
			IllegalArgumentException, IllegalStateException {
		BLApp app = BLApp.getInstance();
		// The app chooses per request between an SSL client from HttpsUtil, whose setup errors
		// surface as IOException, and a plain DefaultHttpClient.
		if (app.isRequestBySSLClient()) {
			HttpsUtil httpsUtil = new HttpsUtil();
			try {
				client = httpsUtil.getSSLHttpClient();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.toString());
			}
		} else {
			HttpParams httpparams = new BasicHttpParams();
			if(httpparams.getParameter(ConnRoutePNames.DEFAULT_PROXY)!=null){
				httpparams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
			// NO_HOST as the default proxy makes the plain client connect directly.
			httpparams.setParameter(ConnRoutePNames.DEFAULT_PROXY,
					ConnRouteParams.NO_HOST);
			HttpConnectionParams.setConnectionTimeout(httpparams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpparams, TIMEOUT);
			client = new DefaultHttpClient(httpparams);
		}
		// The client is kept in a field so getJSONObject and con can shut down its connection
		// manager afterwards; the response is kept for getRespone.
		respone = client.execute(uri);
		return respone;
	}

	private JSONObject getJSONObject(HttpResponse jsonSRC)
			throws ParseException, IOException, JSONException {
		String charset = UTF8;
		Header[] header = jsonSRC.getHeaders(HEADER_CHARSET);
		if (header != null && header.length > 0) {
			// Only the first Cam-Charset header counts; a value of gbk, for example, decodes the
			// body as GBK instead of UTF-8.
			charset = header[0].getValue();
		}
		String relt = null;
		try {
			HttpEntity resentity = jsonSRC.getEntity();
			relt = EntityUtils.toString(resentity, charset);
			CAMLog.v("respone", "httpjson getJsonobject:" + relt);
			return new JSONObject(relt);
		} catch (IOException e) {
			e.printStackTrace();
			CAMLog.e("respone", "getjsonobject" + e.toString());
			// A failure while reading the body returns the slow-connection error, not err_IO,
			// because it is caught here before con sees it.
			return err_OutOfTime;
		} finally {
			// Shuts down the connection manager whether reading succeeded or failed; con's finally
			// block then shuts it down again.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * request connection and return response of json object.
	 * 
	 * @return JSONobject Response
	 */
	public JSONObject con() {
		{
			try {
				// Catch order matters: ClientProtocolException, NoHttpResponseException,
				// ConnectTimeoutException and SocketTimeoutException are IOException subclasses,
				// so they must come before the IOException clause to get their own codes.
				return getJSONObject(exe());
			} catch (ClientProtocolException e1) {
				return err_clientProtocol;
			} catch (ParseException e) {
				return err_Parse;
			} catch (NoHttpResponseException e) {
				return err_NoResponse;
			} catch (ConnectTimeoutException e) {
				return err_OutOfTime;
			} catch (SocketTimeoutException e) {
				return err_OutOfTimeSocket;
			} catch (IOException e) {
				return err_IO;
			} catch (JSONException e) {
				return err_Json;
			} catch (IllegalArgumentException e) {
				// Illegal argument or state from the client, such as a request without a usable
				// host, maps to err_uriEmpty.
				return err_uriEmpty;
			} catch (IllegalStateException e) {
				return err_uriEmpty;
			} finally {
				{
					// Guards the case where exe threw before any client was assigned.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}
		}
	}

	/**
	 * create JsonPost pack http with url
	 * 
	 * @param jSON
	 * @param url
	 * @return http pack
	 */
	public static HttpJson create(JSONObject jSON, String url) {
		StringEntity entity = null;
		try {
			// The body is the JSON text encoded as UTF-8; if the charset is rejected, the entity
			// stays null and the POST gets no entity.
			entity = new StringEntity(jSON.toString(), UTF8);
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		return new HttpJson(httppost);
	}

	/**
	 * return respond
	 * 
	 * @return HttpResponse
	 */
	public HttpResponse getRespone() {
		// Null until con has executed the request.
		return respone;
	}

}
