/*
 * Requests a page of basic data entries of one type and hands them to a Handler. exe builds a JSON
 * POST and runs this task on the executor from ThreadUtilUnlimited. When the response arrives,
 * onPostExecute turns its list array into SimpleData items and sends them, with the hasmore flag,
 * in a Bundle under what 0. A request that fails to build or submit goes out as what 101 with the
 * exception text, and a response Helper.check rejects goes through createLogicErrorMsg. An
 * AsyncTask runs only once, so each page needs a new instance.
 */
package com.cyvonia.blld.android.customer.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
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

public class BasedataListTask extends BaseAsyncTask implements JsonConst {

    /**
     * The handler is kept by BaseAsyncTask, and this class reads it there as mHandler.
     */
    public BasedataListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
    }


    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // The base handling still runs first, but a cancelled task sends nothing to the handler.
        if (isCancelled())
            return;
        if (Helper.check(obj)) {
            JSONArray jsonArray = obj.optJSONArray("list");
            ArrayList<SimpleData> list = new ArrayList<>();
            // A missing or empty array still produces an empty list in the message. Null elements
            // are skipped, so an array of three with one null yields two items.
            if (jsonArray != null && jsonArray.length() > 0) {
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject == null)
                        continue;
                    SimpleData simpleData = new SimpleData();
                    // optString gives an empty string for a missing id or name, so items are never
                    // null-valued.
                    simpleData.id = jsonObject.optString("id");
                    simpleData.name = jsonObject.optString("name");
                    list.add(simpleData);
                }
            }


            if (mHandler != null) {
                Message msg = new Message();
                msg.what = 0;
                Bundle bundle = new Bundle();
                // A missing hasmore key reads as false.
                bundle.putBoolean("hasmore", obj.optBoolean("hasmore"));
                // ArrayList is Serializable, which is what lets the list travel in the Bundle.
                bundle.putSerializable("list", list);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        } else {
            if (mHandler != null) {
                mHandler.sendMessage(createLogicErrorMsg(obj));
            }
        }
    }

    /**
     * @param type 基础数据类型
     */
    public void exe(String type,int limit,int offset,String keyword) {
        // type, limit and offset are always sent, and search is added only for a non-empty
        // keyword. For example, limit 20, offset 40 and a blank keyword give a body with just
        // type, limit and offset.
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.BasedataList));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put("limit", limit);
            jsonObject.put("offset", offset);
            if(StringUtil.isNotEmpty(keyword))
                jsonObject.put("search", keyword);
            // The body is encoded as UTF-8 so non-ASCII keywords reach the server intact.
            StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
            request.setEntity(se);
            // A dedicated executor keeps this request from queuing behind tasks started with plain
            // execute on AsyncTask's serial executor.
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(request));
        } catch (Exception e) {
            // Any exception here, including the IllegalStateException from running this instance a
            // second time, reaches the handler as what 101 with the exception text.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

}
