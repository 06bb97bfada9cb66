/*
 * Builds a JSON request that creates or edits a repair record, runs it through the base async
 * task, and reports the outcome to the caller's Handler. The caller constructs the task with a
 * context, a Handler and a task map, then calls exe. exe adds only the fields that are present, so
 * absent or empty inputs just leave their keys out. A failure while building the request is sent
 * as message what 101 with the exception text. A reply that passes Helper.check arrives as what 0
 * with a Bundle of id, code and time. Any other reply goes through createLogicErrorMsg with the
 * retcode in arg1.
 */
package com.cyvonia.blld.android.customer.module.repair.task;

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
import com.cyvonia.blld.android.customer.module.device.bean.DeviceBindInfo;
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

public class SubmitRepairTask extends BaseAsyncTask implements JsonConst
{
    /**
     * All three arguments go to BaseAsyncTask. mHandler, used below, may be null, so every send in
     * this class checks it first.
     */
    public SubmitRepairTask( Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map )
    {
        super( context, handler, map );
    }
    
    /**
     * Any argument may be null or empty, and each one adds its key only when present. A call with
     * all nulls therefore sends an empty object {}.
     */
    public void exe( String id, String projectid, ArrayList<DeviceBindInfo> deviceList, String desc, ArrayList<PicInfo> picList )
    {
        try
        {
            // The URL lookup sits inside the try, so a failure here is reported through the
            // Handler like any other build error rather than thrown to the caller.
            HttpPost httpPost = new HttpPost( BLApp.getInstance().getRequestUrl().req( RequestURL.Path.RepairEdit ) );
            JSONObject jsonObj = new JSONObject();
            if ( StringUtil.isNotEmpty( id ) )
            {
                jsonObj.put( "id", id );
            }

            if ( StringUtil.isNotEmpty( projectid ) )
            {
                jsonObj.put( "projectid", projectid );
            }
            
            // A non-empty list always produces a devices key, even when every deviceId is empty;
            // the array is then []. Example: ids "a", "", "b" give ["a","b"].
            if ( deviceList != null && deviceList.size() > 0 )
            {
                int count = deviceList.size();
                JSONArray deviceArray = new JSONArray();
                for ( int i = 0; i < count; i++ )
                {
                    if ( StringUtil.isNotEmpty( deviceList.get( i ).deviceId ) )
                    {
                        deviceArray.put( deviceList.get( i ).deviceId );
                    }
                }
                jsonObj.put( "devices", deviceArray );
            }

            
            
            if ( StringUtil.isNotEmpty( desc ) )
            {
                jsonObj.put( "desc", desc );
            }
            
            // 传图片视频
            if ( picList != null && picList.size() > 0 )
            {
                JSONArray jsonArr = new JSONArray();
                for ( PicInfo pic : picList )
                {
                    JSONObject json = new JSONObject();
                    // mediaType 1 marks a video. Its id is the thumbnail's id, with the video's
                    // file id and duration beside it; any other type sends only its file id.
                    // Example: thumbId t, file id v and duration 12 give
                    // {"id":"t","videoid":"v","length":12}.
                    if(pic.mediaType == 1){//视频
                        json.put("id", pic.thumbId);
                        json.put("videoid", pic.getFileId());
                        json.put("length",pic.duration);
                    }else{
                        json.put( "id", pic.getFileId() );
                    }
                    
                    jsonArr.put( json );
                }
                jsonObj.put( "media", jsonArr );
            }

            // The body is encoded as UTF-8 explicitly, so non-ASCII descriptions survive. The
            // encoding exception this constructor declares falls to the catch below.
            StringEntity stringEntity = new StringEntity( jsonObj.toString(), "utf-8" );
            httpPost.setEntity( stringEntity );
            HttpJson httpJson = new HttpJson( httpPost );

            // Runs on ThreadUtilUnlimited's pool instead of AsyncTask's default serial executor,
            // so this submission does not queue behind other AsyncTasks.
            executeOnExecutor( ThreadUtilUnlimited.getThreadPoolExecutor(), httpJson );

        }
        catch ( Exception e )
        {
            // With no handler, a build failure is dropped silently. Otherwise the caller tells it
            // apart from a server error by what 101.
            if ( mHandler != null )
            {
                Message message = new Message();
                message.obj = e.toString();
                message.what = 101;
                mHandler.sendMessage( message );
            }
        }

    }
    
    @Override
    protected void onPostExecute( JSONObject result )
    {
        // The superclass runs first, and a cancelled task then sends nothing at all.
        super.onPostExecute( result );
        if ( isCancelled() )
            return;

        // Missing fields in a successful reply come through as "" for id and code and 0 for time,
        // because of optString and optLong.
        if ( Helper.check( result ) )
        {
            // 提交成功
            String id = result.optString( "id" );
            String code = result.optString( "code" );
            long time = result.optLong( "time" );
            
            Bundle bundle =new Bundle();
            bundle.putString("id", id);
            bundle.putString("code", code);
            bundle.putLong("time", time);
            
            // what 0 marks success, and the Bundle is carried in obj.
            Message message = new Message();
            message.what = 0;
            message.obj = bundle;

            if ( mHandler != null )
            {
                mHandler.sendMessage( message );
            }
        }
        else
        {
            // 提交失败
            if ( mHandler != null )
            {
                Message msg = createLogicErrorMsg( result );
                // The server's retcode goes into arg1 so the handler can branch on it; a reply
                // without retcode gives 0.
                msg.arg1 = result.optInt( "retcode" );
                mHandler.sendMessage( msg );
            }
        }
    }
}
