/*
 * Copies each file to its final name in the background, makes a thumbnail for each non-video
 * target, and reports through a Handler. doInBackground reads old/new name pairs from the first
 * argument list, records successes in newNameList and collects failing maps. onPostExecute sends
 * RENAME_SUC with the new names when nothing failed, otherwise RENAME_FAIL with the failed maps.
 * When deletion is on, each old file is removed five seconds after its copy.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.file.utils.FileCopyUtil;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/** 图片压缩后重命名异步任务 */
public class RenameTask extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {

    // 放置OLD_NAME和NEW_NAME
    public static final String OLD_NAME = "oldname";
    /**
     * Each map given to doInBackground must hold the source path under OLD_NAME and the target
     * path under NEW_NAME.
     */
    public static final String NEW_NAME = "newname";
    // 判断重命名是否成功
    public static final int RENAME_SUC = 0;
    /**
     * RENAME_SUC shares the value 0 with NewCompressTask.COMPRESS_SUC, so a handler serving both
     * tasks cannot tell them apart by what alone.
     */
    public static final int RENAME_FAIL = 1;
    private Handler handler;
    private Context context;
    /**
     * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has completed.
     */
    private ArrayList<String> newNameList;
    private boolean isNeedDel = true;

	/**
	 * Only the value "chat" changes behaviour, selecting chat thumbnail sizes; null or any other
	 * value gives square thumbnails.
	 */
	private String function;

    /**
     * 初始化
     *
     * @param handler handler
     * @param context 上下文
     * @param isNeedDel 是否需要删除旧名
     */
    public RenameTask(Context context, Handler handler, boolean isNeedDel) {
        newNameList = new ArrayList<String>();
        this.handler = handler;
        this.context = context;
        this.isNeedDel = isNeedDel;
    }

	public RenameTask(Context context, Handler handler, boolean isNeedDel,String function) {
		this(context, handler, isNeedDel);
		this.function = function;
	}

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... params) {
        ArrayList<HashMap<String, String>> failList = new ArrayList<HashMap<String, String>>();
        // Only the first list argument is read. A null list yields an empty failList, which
        // onPostExecute reports as RENAME_SUC with no names.
        if (params[0] != null) {
            for (int i = 0; i < params[0].size(); i++) {
                boolean mark = reName(params[0].get(i).get(OLD_NAME), params[0].get(i).get(NEW_NAME));
                if (!mark) {
                    failList.add(params[0].get(i));
                } else {
                    newNameList.add(params[0].get(i).get(NEW_NAME));
                    saveThumb(params[0].get(i).get(NEW_NAME));
                }
            }
        }

        return failList;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> list) {
        super.onPostExecute(list);
        if (list != null) {
            Message msg = new Message();
            if (list.size() == 0) {
                msg.what = RENAME_SUC;
                msg.obj = newNameList;
            } else {
                msg.what = RENAME_FAIL;
                msg.obj = list;
            }
            handler.sendMessage(msg);
        }
    }

    private boolean reName(final String oldName, String newName) {

        boolean copied = FileCopyUtil.copyFile(oldName, newName, true);

        // The old file is kept when deletion is off or the copy failed.
        if (isNeedDel && copied) {
            // 添加重命名后 5秒后暂存的文件自动删除。
            final Timer timer = new Timer();
            // Each file gets its own Timer, which deletes the source after 5 * 1000 = 5000 ms and
            // then cancels itself so its thread ends.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FileCopyUtil.DelFile(oldName);
                    timer.cancel();
                }
            }, 5 * 1000);
        }

        // Success is judged by the target file existing, not by the copy result, so a target left
        // from an earlier run also counts.
        return new File(newName).exists();
    }

    /**
     * 保存缩略图
     *
     */
    private void saveThumb(String newImgPath) {
        if (context == null)
            return;
        // Video targets get no thumbnail here.
        if(newImgPath.endsWith(".mp4"))
            return;
        Bitmap bitmap = null;
        if("chat".equals(function)) {
			int[] wh = ImageUtils.getChatThumbWH(newImgPath);
			bitmap = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(newImgPath), wh[0], wh[1], ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		} else {
			int ImageWidth = PicInfo.getPhotoItemWitdh(context, 3);
			bitmap = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(newImgPath), ImageWidth, ImageWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

        // These thumbnails go to FileUtils.getImagePath(), not to the wait directory that
        // NewCompressTask writes to.
        String filePath = FileUtils.getImagePath();
        ImageUtils.saveBitmap(context, filePath + File.separator, "small_" + ImageUtils.getPicName(newImgPath), bitmap);
    }
}
