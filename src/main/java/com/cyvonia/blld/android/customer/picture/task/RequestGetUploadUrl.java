/*
 * Posts the file's name, md5, size and type as a UTF-8 JSON body to the upload-URL endpoint. The
 * request is then started on a GetUploadUrlTask built with the caller's Handler.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.content.Context;
import android.os.Handler;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RequestGetUploadUrl implements JsonConst {
    public static void post(Context context, String name, String md5, long size, String type, Handler handler) {
        try {
            GetUploadUrlTask task = new GetUploadUrlTask(context, handler, null);
            HttpPost httpPost = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadFileUrl));
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", name);
            jsonObj.put("md5", md5);
            jsonObj.put("size", size);
            jsonObj.put("type", type);
            httpPost.setEntity(new StringEntity(jsonObj.toString(), "utf-8"));
            // Any exception while building the body or starting the task is only printed, so the
            // handler gets no message from this method in that case.
            task.execute(new HttpJson(httpPost));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
