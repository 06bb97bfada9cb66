/*
 * Uploads one local file as a hand-built multipart/form-data POST on the AsyncTask background
 * thread and reports the outcome through FileListener. onPreExecute rejects a non-network URL
 * before work starts; doInBackground checks connectivity and either calls upLoad or reports
 * failure. upLoad writes a "data" part holding the path, then a "file" part with the file's bytes,
 * then the closing boundary. Results reach the caller only through the listener, since
 * onPostExecute and onProgressUpdate are empty.
 */
package com.cyvonia.blld.android.customer.file.fileupload;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.cyvonia.blld.android.customer.connect.ConnectionDetector;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * 以 multipart 表单上传单个文件，并附带文件路径作为参数
 */
public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, JSONObject> {
	private String encode = "UTF-8";

	private HttpClient httpClient = null;

	private Context context = null;

	private long totalSize;

	private String url;

	private String files;

	private FileListener fileListener;
	
	/**
	 * 换行符
	 */
	private final String CRLF = "\r\n";
	/**
	 * 最大长度
	 */
	private final int MAX_BUFFER_SIZE = 1 * 1024 * 1024; 
	/**
	 * 多部分表单边界
	 */
	private final String BOUNDARYSTR = "--------aifudao7816510d1hq";
	/**
	 * 表单行尾边界
	 */
	private final String END = "\r\n";
	/**
	 * 最后边界
	 */
	private final String LAST = "--";

	/**
	 * @param context
	 * @param url 上传地址
	 * @param files 待上传文件的路径
	 * @param fileListener 上传结果回调
	 */
	public HttpMultipartPost(Context context, String url,String files,FileListener fileListener)
			 {
		// Only stores the arguments; files holds one local path, used both as the data field value
		// and as the file to read.
		super();

		this.url = url;
		this.files = files;
		this.context = context;
		this.fileListener = fileListener;
	}

	/*
	 * 在异步任务执行之前，UI 线程调用此方法；只接受网络地址
	 */
	@Override
	protected void onPreExecute() {
		// isNetworkUrl accepts http and https addresses; onPreExecute runs inside execute(), so
		// the exception reaches the caller and doInBackground never runs.
		if (!URLUtil.isNetworkUrl(url)) {
			throw new IllegalArgumentException("unvalid url for post!");
		}
	}

	@Override
	protected JSONObject doInBackground(HttpResponse... arg0) {
		ConnectionDetector connectionDetector = new ConnectionDetector(context);
		// A process-wide system property, so keep-alive is turned off for every later
		// HttpURLConnection, not only this upload.
		System.setProperty("http.keepAlive", "false");
		if(connectionDetector.isConnected()){
			upLoad();
		}else{
			if(httpClient!=null){
				httpClient.getConnectionManager().shutdown();
			}
			fileListener.onFailure(null, "未联网");
		}
		// Every path returns HttpJson.err_noConnect; the real outcome has already gone to
		// fileListener on the background thread.
		return HttpJson.err_noConnect;
	}

	private void upLoad(){
		URL urlObject;
		HttpURLConnection httpURLConnection = null;
		try {
			urlObject = new URL(url);
			httpURLConnection = (HttpURLConnection) urlObject.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestProperty("Content-type", "multipart/form-data;boundary=" + BOUNDARYSTR);
			DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
			StringBuffer stringBuffer = new StringBuffer();
			//以下是用于上传参数
			String data = files;
			// Each part opens with "--" plus the same boundary named in the Content-type header;
			// the blank line from CRLF CRLF separates a part's headers from its content.
			stringBuffer.append("--" + BOUNDARYSTR + CRLF);
	        stringBuffer.append("Content-Disposition: form-data; name=\"data\"" + CRLF + CRLF);
	        stringBuffer.append(data + CRLF);
	        //以下是用于上传图片
	        String filePath = files;
	        // Takes the segment after the last dot of the file name: "/sdcard/pic.jpg" gives "jpg".
	        // A file name without a dot gives an empty extension.
	        int dotIndex = filePath.lastIndexOf('.');
	        // The comparison with the last slash ignores dots in folder names: for "/a.b/c" the
	        // dot is at 2 and the slash at 4, so the extension is empty.
	        String fileTye = dotIndex > filePath.lastIndexOf('/') ? filePath.substring(dotIndex + 1) : "";
	        stringBuffer.append("--" + BOUNDARYSTR + CRLF);
            stringBuffer.append("Content-Disposition:form-data;Content-Type:application/octet-stream;name=\"file\";");
            if(fileTye.equals("jpg")){
    			stringBuffer.append("filename=\""+"map_image" + "." + fileTye +"\"" + CRLF + CRLF);
            }else{
            	stringBuffer.append("filename=\""+ "map_image" + "." + fileTye +"\"" +CRLF + CRLF);
            }
            dataOutputStream.write(stringBuffer.toString().getBytes("utf-8"));
            FileInputStream fileInputStream = new FileInputStream(filePath);
            int size ;
            /* 每次写入1024字节的一块数据 */
            byte[] bufferOut = new byte[1024];
            try {
                while ((size = fileInputStream.read(bufferOut)) != -1) {
                    dataOutputStream.write(bufferOut, 0, size);
                }
            } finally {
                fileInputStream.close();
            }
            // The file content ends with CRLF so the closing boundary starts on its own line.
            dataOutputStream.write(CRLF.getBytes());
            /* 结束上传 */
            dataOutputStream.write((LAST + BOUNDARYSTR + LAST+CRLF).getBytes());
            dataOutputStream.flush();
            dataOutputStream.close();
          //下面开始读取返回携带的参数
            StringBuffer resultStringBuffer = new StringBuffer();
            // The response code is asked for only after the body stream is closed; the response
            // text is collected but not passed to the listener.
            if(httpURLConnection.getResponseCode() == 200){
            	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            	String str ;
            	try {
            		while((str = bufferedReader.readLine()) != null){
            			resultStringBuffer.append(str);
            		}
            	} finally {
            		bufferedReader.close();
            	}
            	fileListener.onSuccess("上传成功", null);
            }else{
            	// Any status other than 200, including other 2xx codes, is reported as failure
            	// with the server's status message.
            	fileListener.onFailure(null, httpURLConnection.getResponseMessage());
            }
		} catch (MalformedURLException e) {
			fileListener.onFailure(e, "");
		} catch (IOException e) {
			fileListener.onFailure(e, "");
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(JSONObject result) {
	}
}
