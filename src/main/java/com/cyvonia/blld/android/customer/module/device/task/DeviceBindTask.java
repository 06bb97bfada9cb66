/*
 * Submits a device binding to the server. The caller sets the public fields and then calls query.
 * query builds a JSON body from only the fields that are set, adds a media array built from
 * pictures, and posts it to the DeviceBind path on AsyncTask's thread pool. The reply carries no
 * data to this class: onPostExecute sends a bare what 0 on success and the server's msg text under
 * what 101 otherwise, the same code used when building the request throws. The fields are read
 * only inside query, so they must be set before it is called.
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
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBindTask extends BaseAsyncTask implements JsonConst, ConstantField {

    /**
     * These are the request inputs. Null or empty strings are left out of the body.
     */
    public String id;
    public String qrcode;
    public String deviceid;
    public String locnumber;
    public String workshopid;
    public String location;
    /**
     * Sent under the key maintaindate, and only when it is greater than 0.
     */
    public long maintendate;
    public ArrayList<PicInfo> pictures;
    /**
     * All messages from this class go through this reference to the constructor's handler.
     */
    private Handler mHandler;

    public DeviceBindTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
        mHandler = handler;
    }


    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        if (isCancelled())
            return;
        if (Helper.check(obj)) {
            // Success is signalled by what alone, with no object or Bundle attached.
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        } else {
            String msgString = obj.optString("msg");
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = msgString;
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

    public void query() {
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceBind));
            JSONObject jsonObject = new JSONObject();
            // Each string is included only when StringUtil.isNotEmpty accepts it. For example,
            // with only qrcode and deviceid set and maintendate 0, the body holds just those two
            // keys.
            if(StringUtil.isNotEmpty(id))
                jsonObject.put("id", id);
            if(StringUtil.isNotEmpty(qrcode))
                jsonObject.put("qrcode", qrcode);
            if(StringUtil.isNotEmpty(deviceid))
                jsonObject.put("deviceid", deviceid);
            if(StringUtil.isNotEmpty(locnumber))
                jsonObject.put("locnumber", locnumber);
            if(StringUtil.isNotEmpty(workshopid))
                jsonObject.put("workshopid", workshopid);
            if(StringUtil.isNotEmpty(location))
                jsonObject.put("location", location);
            // A date of 0 or less counts as unset and is omitted.
            if(maintendate>0L)
                jsonObject.put("maintaindate", maintendate);

            // A null or empty pictures list omits the media key rather than sending an empty
            // array.
            if (pictures != null && pictures.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (PicInfo bean : pictures) {
                    JSONObject jsontmp3 = new JSONObject();
                    // An entry with mediaType 1 sends thumbId as id, its file id as videoid and
                    // duration as length. Any other entry sends only its file id. So thumb t, file
                    // v and duration 12 give {"id":"t","videoid":"v","length":12}, while file a
                    // alone gives {"id":"a"}.
                    if(bean.mediaType==1){
                        jsontmp3.put("id", bean.thumbId);
                        jsontmp3.put("videoid", bean.getFileId());
                        jsontmp3.put("length", bean.duration);
                    }else
                        jsontmp3.put("id", bean.getFileId());
                    jsonArray.put(jsontmp3);
                }

                jsonObject.put("media",jsonArray);
            }
            StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
            request.setEntity(se);
            // The thread pool executor lets the submit run alongside other AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(request));
        } catch (Exception e) {
            // Building or submitting failures, including running this instance twice, arrive as
            // what 101 with the exception text.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }


}
