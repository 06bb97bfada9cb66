/*
 * Looks up the binding details behind a QR code. query posts the code as JSON to the
 * DeviceBindInfo path and runs the task on AsyncTask's thread pool. onPostExecute maps the
 * response fields into a DeviceBindInfo, converts the media array into pictures with ImageUtils,
 * and sends the object as msg.obj under what 0. A response Helper.check rejects, or an exception
 * while building the request, is sent as what 101 with a message string.
 */
package com.cyvonia.blld.android.customer.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBindInfoTask extends BaseAsyncTask implements JsonConst, ConstantField {

    /**
     * Every message this class sends goes through this reference to the constructor's handler.
     */
    private Handler mHandler;

    public DeviceBindInfoTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
        mHandler = handler;
    }


    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        if (isCancelled())
            return;
        if (Helper.check(obj)) {
            DeviceBindInfo deviceInfo = new DeviceBindInfo();
            // Response keys are lowercase and some differ from the field names: prodline fills
            // prodLine, deviceid fills deviceId and maintaindate fills maintenDate. Missing
            // strings become empty, and a missing date becomes 0.
            deviceInfo.id = obj.optString("id");
            deviceInfo.project = obj.optString("project");
            deviceInfo.projectid = obj.optString("projectid");
            deviceInfo.company = obj.optString("company");
            deviceInfo.prodLine = obj.optString("prodline");
            deviceInfo.qrcode = obj.optString("qrcode");
            deviceInfo.deviceId = obj.optString("deviceid");
            deviceInfo.device = obj.optString("device");
            deviceInfo.workshop = obj.optString("workshop");
            deviceInfo.workShopId = obj.optString("workshopid");
            deviceInfo.locNumber = obj.optString("locnumber");
            deviceInfo.location = obj.optString("location");
            deviceInfo.maintenDate = obj.optLong("maintaindate");

            // The array is passed on without a null check, so ImageUtils.getPicinfoListByArray
            // decides what pictures holds when media is missing.
            JSONArray jsonArray = obj.optJSONArray("media");

            deviceInfo.pictures= ImageUtils.getPicinfoListByArray(jsonArray);

            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = deviceInfo;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        } else {
            // Only the server's msg text is forwarded, or an empty string when it is absent. Any
            // return code is dropped, unlike DeviceInfoTask, which passes retcode 10000 through
            // separately.
            String msgString = obj.optString("msg");
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = msgString;
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 二维码绑定的设备信息
     */
    public void query(String qrcode) {
        // Only qrcode is sent. JSONObject.put removes the key for a null value, so a null qrcode
        // gives an empty body.
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceBindInfo));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("qrcode", qrcode);
            StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
            request.setEntity(se);
            // AsyncTask.THREAD_POOL_EXECUTOR lets this lookup run alongside other tasks instead of
            // waiting on the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(request));
        } catch (Exception e) {
            // Exceptions share what 101 with server rejections, and the exception text stands in
            // for the server message.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }


}
