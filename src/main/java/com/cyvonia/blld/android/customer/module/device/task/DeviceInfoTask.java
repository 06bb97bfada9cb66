/*
 * Fetches the full record of one device, by QR code or by id, and delivers it as a DeviceInfo.
 * query and queryById post a single key to the same DeviceInfo path, so one onPostExecute parses
 * both replies. It copies the scalar fields and turns the spotmedia and media arrays into picture
 * lists. It also builds FileBean lists for documents and purchases, marking each file as
 * downloaded or not by comparing the local copy's size with the reported size. The result goes to
 * the handler as msg.obj under what 0. A rejected response is sent with its msg text, under what
 * 10000 when retcode is 10000 and what 101 otherwise.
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
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoTask extends BaseAsyncTask implements JsonConst, ConstantField {

    /**
     * Every message this class sends goes through this reference to the constructor's handler.
     */
    private Handler mHandler;

    public DeviceInfoTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
        mHandler = handler;
    }


    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // After the base handling, a cancelled task sends nothing.
        if (isCancelled())
            return;
        if (Helper.check(obj)) {
            DeviceInfo deviceInfo = new DeviceInfo();
            // Most strings use a null fallback, so a missing key leaves the field null rather than
            // empty. worktitle, maintenancetitle and maintenancetip use the one-argument optString
            // and become empty strings instead.
            deviceInfo.project = obj.optString("project", null);
            deviceInfo.projectid = obj.optString("projectid", null);
            deviceInfo.projectcode = obj.optString("projectcode", null);
            deviceInfo.company = obj.optString("company", null);
            deviceInfo.prodLine = obj.optString("prodline", null);
            deviceInfo.qrcode = obj.optString("qrcode", null);
            deviceInfo.deviceId = obj.optString("deviceid", null);
            deviceInfo.device = obj.optString("device", null);
            // The integer fields read 0 when the key is missing or not numeric.
            deviceInfo.workState = obj.optInt("workstate");
            deviceInfo.maintenanceState = obj.optInt("maintenancestate");
            // The response key is spelled tecparam while the field is techparam.
            deviceInfo.techparam = obj.optString("tecparam", null);
            deviceInfo.brand = obj.optString("brand", null);
            deviceInfo.model = obj.optString("model", null);
            deviceInfo.texture = obj.optString("texture", null);
            deviceInfo.thickness = obj.optString("thickness", null);
            deviceInfo.maintaincycle = obj.optString("maintaincycle", null);
            deviceInfo.workDay = obj.optInt("workday");
            deviceInfo.workTitle = obj.optString("worktitle");
            deviceInfo.maintenanceDay = obj.optInt("maintenanceday");
            deviceInfo.maintenanceTitle = obj.optString("maintenancetitle");
            deviceInfo.maintenancetip = obj.optString("maintenancetip");
            deviceInfo.workshop = obj.optString("workshop", null);
            deviceInfo.workShopId = obj.optString("workshopid", null);
            // Dates fall back to -1, so a missing date is distinct from the epoch value 0.
            // DeviceBindInfoTask uses 0 for its missing date instead.
            deviceInfo.producingDate = obj.optLong("producingdate", -1l);
            deviceInfo.scrapDate = obj.optLong("scrapdate", -1l);
            deviceInfo.locNumber = obj.optString("locnumber", null);
            deviceInfo.location = obj.optString("location", null);
            deviceInfo.maintaindate = obj.optLong("maintaindate", -1l);

            // Each picture list is set only when its array exists and is non-empty. Otherwise the
            // DeviceInfo field stays null.
            JSONArray spotmeidaArray = obj.optJSONArray("spotmedia");
            if (spotmeidaArray != null) {
                if (spotmeidaArray.length()>0) {
                    deviceInfo.spotmedia = ImageUtils.getPicinfoListByArray(spotmeidaArray);
                }
            }

            JSONArray jsonArray = obj.optJSONArray("media");
            if(jsonArray!=null){
                if(jsonArray.length()>0){
                    deviceInfo.media=ImageUtils.getPicinfoListByArray(jsonArray);
                }
            }

            // Documents arrive grouped: each element has a title and a files array. The groups are
            // flattened into one list where only the first file of each group carries the title.
            // For example, group A with two files and group B with one yield three beans, titled
            // A, untitled and B.
            JSONArray fileArray = obj.optJSONArray("documents");
            if (fileArray != null) {
                if (fileArray.length() > 0) {
                    ArrayList<FileBean> tempDataFile = new ArrayList<>();
                    for (int i = 0; i < fileArray.length(); i++) {
                        JSONObject jsonObject = fileArray.optJSONObject(i);
                        String mTitle = jsonObject.optString("title");
                        JSONArray fileJsonArray = jsonObject.optJSONArray("files");
                        // A group without a files array adds nothing, and its title is lost.
                        if (fileJsonArray != null) {
                            for (int j = 0; j < fileJsonArray.length(); j++) {
                                JSONObject fileJsonObject = fileJsonArray.optJSONObject(j);

                                FileBean fileBean = new FileBean();
                                if (j == 0) {
                                    fileBean.title = mTitle;
                                }
                                // The file id is stored both as id and as ossid. The ossid and the
                                // name together form the local file name under
                                // FileUtils.getImagePath().
                                fileBean.setId(fileJsonObject.optString("id"));
                                fileBean.setName(fileJsonObject.optString("name"));
                                fileBean.setFileMD5(fileJsonObject.optString("md5"));
                                fileBean.setSize(fileJsonObject.optLong("size"));
                                fileBean.setOssid(fileJsonObject.optString("id"));

                                String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(fileBean.getOssid(), fileBean.getName());
                                fileBean.setPath(path);
                                // 5: not (fully) downloaded, 4: downloaded
                                if (FileUtils.fileExist(path)) {
                                    // A local copy shorter than the reported size counts as
                                    // partial. For example, 800 bytes against a size of 1000 gives
                                    // status 5, while 1000 or more gives 4.
                                    long fileSize = FileUtils.getFileSizes(path);
                                    if (fileSize < fileBean.getSize()) {
                                        fileBean.setStatus(5);
                                    } else {
                                        fileBean.setStatus(4);
                                    }

                                } else {
                                    fileBean.setStatus(5);
                                }
                                tempDataFile.add(fileBean);
                            }
                        }

                    }
                    // Set whenever the documents array is non-empty, even if no group had files,
                    // in which case the list is empty.
                    deviceInfo.documents=tempDataFile;
                }
            }

            // Purchases are a flat array: each element becomes one FileBean, with its code kept as
            // billNum. They follow the same local-path and status rules as documents.
            JSONArray purchaseArray = obj.optJSONArray("purchases");
            if (purchaseArray != null) {
                if (purchaseArray.length() > 0) {
                    ArrayList<FileBean> tempDataFile = new ArrayList<>();
                    for (int i = 0; i < purchaseArray.length(); i++) {
                        JSONObject jsonObject = purchaseArray.optJSONObject(i);
                        FileBean fileBean = new FileBean();
                        fileBean.setId(jsonObject.optString("id"));
                        fileBean.setName(jsonObject.optString("name"));
                        fileBean.setFileMD5(jsonObject.optString("md5"));
                        fileBean.setSize(jsonObject.optLong("size"));
                        fileBean.setOssid(jsonObject.optString("id"));
                        fileBean.billNum=jsonObject.optString("code");
                        String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(fileBean.getOssid(), fileBean.getName());
                        fileBean.setPath(path);
                        if (FileUtils.fileExist(path)) {
                            long fileSize = FileUtils.getFileSizes(path);
                            if (fileSize < fileBean.getSize()) {
                                fileBean.setStatus(5);
                            } else {
                                fileBean.setStatus(4);
                            }

                        } else {
                            fileBean.setStatus(5);
                        }
                        tempDataFile.add(fileBean);
                    }
                    deviceInfo.purchases=tempDataFile;
                }
            }

            // The handler receives the finished DeviceInfo only after every list has been built.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = deviceInfo;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        } else {
            // optInt gives 0 when retcode is missing, so such a response is sent under what 101.
            int retcode=obj.optInt("retcode");
            String msgString = obj.optString("msg");
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = msgString;
                // Only retcode 10000 gets its own what value, so the handler can treat it apart
                // from other failures.
                if(retcode==10000)
                    msg.what = 10000;
                else
                    msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 二维码绑定的设备信息
     */
    public void query(String qrcode) {
        // A failure to build or submit the request here reaches the handler as what 101.
        try {
            // This posts to the same path as queryById, differing only in sending qrcode instead
            // of id. A null qrcode is removed by JSONObject.put, leaving an empty body.
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceInfo));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("qrcode", qrcode);
            StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
            request.setEntity(se);
            // The thread pool executor lets this lookup run alongside other AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(request));
        } catch (Exception e) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 设备信息
     */
    public void queryById(String id) {
        // Failures to build or submit this request also reach the handler as what 101.
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceInfo));
            JSONObject jsonObject = new JSONObject();
            // A null id is dropped by JSONObject.put, so the body would be empty.
            jsonObject.put("id", id);
            StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
            request.setEntity(se);
            // Plain execute uses AsyncTask's default serial executor, so unlike query this request
            // waits behind other tasks started with execute.
            execute(new HttpJson(request));
        } catch (Exception e) {
            // The exception text goes out in msg.obj, the same slot the server's msg text uses.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }


}
