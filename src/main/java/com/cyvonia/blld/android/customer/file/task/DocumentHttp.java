/*
 * Sends JSON POST requests for file transfer addresses. One overload asks for an upload address by
 * digest, size and content type, and the other asks for a download address by file id. Both pass
 * the request to YunAsyncTask, which sends the response JSONObject to the given Handler.
 */
package com.cyvonia.blld.android.customer.file.task;

import android.content.Context;
import android.os.Handler;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

//获取文件上传和下载路径
public class DocumentHttp implements JsonConst{

    public static void post(Context mContext, Handler handler, String md5, long fileSize, int contentType) {
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadFileUrl));
            YunAsyncTask task = new YunAsyncTask(mContext, handler, null);
            JSONObject obj = new JSONObject();
            obj.put("md5", md5);
            obj.put("size", fileSize);
            obj.put("type", contentType);
            // The body is the JSON object's text encoded as UTF-8.
            StringEntity se = new StringEntity(obj.toString(), "utf-8");
            post.setEntity(se);
            task.execute(new HttpJson(post));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void post(Context mContext, Handler handler, String fileId) {
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
            YunAsyncTask task = new YunAsyncTask(mContext, handler, null);
            JSONObject obj = new JSONObject();
            // The download lookup sends only the file id, under the key "fileid".
            obj.put("fileid", fileId);
            StringEntity se = new StringEntity(obj.toString(), "utf-8");
            post.setEntity(se);
            task.execute(new HttpJson(post));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
