/*
 * Compresses a batch of picked media in the background and reports the updated list through a
 * Handler. doInBackground walks the PicInfo list in order. Images (mediaType 0) are downscaled,
 * rotated by EXIF and re-encoded as JPEG, with a thumbnail saved beside them. Videos over the size
 * limit are re-encoded through FFmpeg. Each item that succeeds has its path and name rewritten in
 * place and may have its source file removed. onPostExecute then sends that same list as
 * COMPRESS_SUC, so items that failed keep their original paths.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/** 图片和视频压缩异步任务 */
public class NewCompressTask extends AsyncTask<Object, Void, ArrayList<PicInfo>> {

    /**
     * Receives the single COMPRESS_SUC message from onPostExecute, so it must be non-null by the
     * time the task finishes.
     */
    private Handler handler;
    /**
     * When true, the source file of each successfully compressed image or video is removed through
     * FileUtils.removeCamImage.
     */
    private boolean isNeedDelete = false;
    /**
     * Items are changed in place, and this same list object is what the handler receives.
     */
    private ArrayList<PicInfo> paths;
    public static final String TAG = "respone CompressTask";
    public static final int COMPRESS_SUC = 0;
    /**
     * 10485760 bytes is 10 * 1024 * 1024. Only videos strictly larger than this go through FFmpeg,
     * so a file of exactly 10485760 bytes is left as is.
     */
    private static final long COMPRESS_LOWER_LIMIT = 10485760;// 压缩大小标准10M
    /**
     * Chooses the thumbnail size in saveThumb: chat sizes from ImageUtils.getChatThumbWH when
     * true, otherwise a square. The three-argument constructor leaves it false.
     */
    private boolean isChat;
    /**
     * Written by the FFmpeg callbacks and read after the wait loop in compressVideo; volatile
     * makes the callback's write visible to the waiting thread.
     */
    private volatile boolean compressSuccess = false;
    /**
     * Exit flag for the wait loop in compressVideo: reset to false before each FFmpeg run and set
     * true by either callback.
     */
    private volatile boolean compressFinish = false;

    /**
     * 初始化
     *
     * @param handler handler
     * @param isNeedDelete 是否需要删除原始图片
     * @param paths 路径
     */
    public NewCompressTask(Handler handler, boolean isNeedDelete, ArrayList<PicInfo> paths) {
        this.handler = handler;
        this.isNeedDelete = isNeedDelete;
        this.paths = paths;
    }

    public NewCompressTask(Handler handler, boolean isNeedDelete, ArrayList<PicInfo> paths, boolean isChat) {
        this.handler = handler;
        this.isNeedDelete = isNeedDelete;
        this.paths = paths;
        this.isChat = isChat;
    }

    @Override
    protected ArrayList<PicInfo> doInBackground(Object... params) {
        if (paths != null) {
            if (paths.size() > 0) {
                for (int i = 0; i < paths.size(); i++) {
                    PicInfo picInfo = paths.get(i);
                    // Items with an empty path are skipped and left unchanged.
                    if (!StringUtil.isEmpty(picInfo.getPath())) {// 选中的路径是否是空
                        if (picInfo.mediaType == 0) {// 图片
                            // A null or empty result means compression failed; the item then keeps
                            // its original path and its source is not deleted.
                            String path = compressImage(picInfo);
                            if (StringUtil.isNotEmpty(path)) {
                                if (isNeedDelete) {
                                    deleteCamera(picInfo.getPath());
                                }
                                picInfo.setPath(path);
                                picInfo.setPicName(ImageUtils.getPicName(path));
                            }
                        } else {// 视频
                            // Videos at or below the limit are not re-encoded and get
                            // isNeedRenameTaskDel cleared, while compressed videos keep the value
                            // the flag already had.
                            if (FileUtils.getFileSizes(picInfo.getPath()) > COMPRESS_LOWER_LIMIT) {
                                compressVideo(picInfo);
                            } else {
                                picInfo.isNeedRenameTaskDel = false;
                            }
                        }
                    }
                }
            }
        }
        // The return value is unused; onPostExecute sends the mutated paths field instead.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PicInfo> list) {
        super.onPostExecute(list);
        Message msg = new Message();
        msg.what = COMPRESS_SUC;
        msg.obj = paths;
        handler.sendMessage(msg);
    }

    /** 压缩 图片 */
    public String compressImage(PicInfo picInfo) {

        long startTime = System.currentTimeMillis();

        String imgPath = picInfo.getPath();

        // The first pass uses inJustDecodeBounds, which only reads the stored width and height
        // without allocating pixels.
        BitmapFactory.Options opts_temp = new BitmapFactory.Options();
        opts_temp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts_temp);
        int desWidth = opts_temp.outWidth;// 获取图片的真实宽高度
        int desHeight = opts_temp.outHeight;// 获取图片的真实宽高度

        // 按横竖方向限制目标宽高
        if (desHeight > desWidth) {
            // Portrait images are bounded to 720 wide by 1080 high, and be (width/height) picks
            // which side is pinned. Example: 2000x4000 gives be 0.5, below 2/3, so height is
            // pinned to 1080 and width becomes 1080/4000*2000 = 540. Images already inside the box
            // keep their size.
            if (desHeight > 1080 || desWidth > 720) {
                float be = desWidth / (float) desHeight;
                if (be < (float) 2 / 3) {
                    desWidth = (int) (1080 / (float) desHeight * desWidth);
                    desHeight = 1080;
                } else if (be > (float) 2 / 3) {
                    desHeight = (int) (720 / (float) desWidth * desHeight);
                    desWidth = 720;
                } else {
                    desHeight = 1080;
                    desWidth = 720;
                }
            }
        } else {
            // Landscape and square images are bounded to 1080 wide by 720 high. Example: 4000x2000
            // gives be 2.0, above 1.5, so width is pinned to 1080 and height becomes
            // 1080/4000*2000 = 540.
            if (desHeight > 720 || desWidth > 1080) {
                float be = desWidth / (float) desHeight;
                if (be < 1.5f) {
                    desWidth = (int) (720 / (float) desHeight * desWidth);
                    desHeight = 720;
                } else if (be > 1.5f) {
                    desHeight = (int) (1080 / (float) desWidth * desHeight);
                    desWidth = 1080;
                } else {
                    desHeight = 720;
                    desWidth = 1080;
                }
            }
        }

        // 处理图片大小
        opts_temp.inSampleSize = ImageUtils.calculateInSampleSize(opts_temp, desWidth, desHeight);
        // The target size only feeds the integer inSampleSize, so the second decode yields the
        // source divided by that factor, not exactly desWidth by desHeight.
        opts_temp.inJustDecodeBounds = false;
        opts_temp.inDither = false;
        // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888, which suits a JPEG
        // output that has no alpha anyway.
        opts_temp.inPreferredConfig = Bitmap.Config.RGB_565;// config 用来决定生通道的数量
        opts_temp.inPurgeable = true;
        opts_temp.inInputShareable = true;
        opts_temp.inTempStorage = new byte[16 * 1024];
        Bitmap secondbitmap = null;
        try {
            // An OutOfMemoryError here makes the method return null, so the caller keeps the
            // original image.
            secondbitmap = BitmapFactory.decodeFile(imgPath, opts_temp);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CAMLog.v(TAG, "out of memory0");
            return null;
        }

        FileOutputStream fileOutputStream = null;
        Bitmap bitmap;
        try {
            // 处理旋转
            ExifInterface exif = new ExifInterface(imgPath);
            // A missing tag reads as 0, and only the three rotation values change the identity
            // matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            CAMLog.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                CAMLog.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                CAMLog.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                CAMLog.d("EXIF", "Exif: " + orientation);
            }
            // If secondbitmap is null, the NullPointerException from getWidth falls into the
            // generic catch and the method returns null.
            bitmap = Bitmap.createBitmap(secondbitmap, 0, 0, secondbitmap.getWidth(), secondbitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            CAMLog.v(TAG, "IO exception");
            return null;
        } catch (OutOfMemoryError e) {
            CAMLog.v(TAG, "out of memory2");
            return null;
        } catch (Exception e) {
            CAMLog.e(TAG, e.toString());
            return null;
        }

        CAMLog.v("respone compresstime", "质量压缩存储前" + (System.currentTimeMillis() - startTime));

        // The output name is derived from the item's file id, not from the source file name.
        String newImgPath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + ImageUtils.getCamSuffixPicName(picInfo.getFileId());
        try {
            fileOutputStream = new FileOutputStream(newImgPath);
            // The image is written as JPEG at quality 80; a false return aborts with null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)) {
                CAMLog.v(TAG, "compress failed");
                return null;
            }
            // 用来存放预览时的缩略图
            saveThumb(newImgPath);
        } catch (FileNotFoundException e) {
            CAMLog.v(TAG, "FileNotFoundException");
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                CAMLog.v(TAG, "IO exception2");
                e.printStackTrace();
            }
        }
        // createBitmap can return the source object itself when no rotation applies; the
        // isRecycled check in recycleBitmap makes the second call a no-op then.
        recycleBitmap(secondbitmap);
        recycleBitmap(bitmap);

        return newImgPath;
    }

    /** 压缩视频 */
    public void compressVideo(final PicInfo file) {
        // 输出文件的地址（压缩后视频的地址）
        final String outPutFile = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + file.getFileId() + ".mp4";
        // 视频的地址
        String filePath = file.getPath();
        // 压缩命令
        String compressCommond = "-threads 2 -y -i " + filePath + " -strict -2 -vcodec libx264 -preset ultrafast -crf 28 -acodec copy -ac 2 " + outPutFile;
        // Each space-separated token becomes one FFmpeg argument: -y overwrites an existing
        // output, libx264 with preset ultrafast and crf 28 re-encodes the video, and the audio
        // stream is copied.
        final String[] cmd = compressCommond.split(" ");
        long beginTime = System.currentTimeMillis();
        // The flags are reset here because one task object processes every video in the list.
        compressSuccess = false;
        compressFinish = false;
        try {
            FFmpeg.getInstance(BLApp.getInstance()).execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    T.show(BLApp.getInstance(), "视频压缩失败");
                    compressSuccess = false;
                    compressFinish = true;
                }

                @Override
                public void onSuccess(String s) {
                    // On success the item is pointed at the new .mp4 named after its file id.
                    file.setPath(outPutFile);
                    file.setPicName(ImageUtils.getPicName(outPutFile));
                    compressSuccess = true;
                    compressFinish = true;
                }
            });
            long compressTime = 0;
            // Spins without sleeping until a callback sets compressFinish, holding doInBackground
            // on this item. compressTime ends as the elapsed milliseconds at the moment the flag
            // was seen.
            while (!compressFinish) {
                compressTime = System.currentTimeMillis() - beginTime;
            }
            System.out.println("compressTime=" + compressTime);
            // The source video is removed only after a successful run, and only when isNeedDelete
            // is set.
            if (compressSuccess) {
                if (isNeedDelete) {
                    deleteCamera(filePath);
                }
            }
        } catch (Throwable e) {
            // Any throwable from starting FFmpeg or waiting is printed, and the item keeps its
            // original path.
            e.printStackTrace();
        }
    }

    /** 回收bitmap */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    private void deleteCamera(String path) {
        // The outcome is only logged, and processing continues either way.
        boolean mark = FileUtils.removeCamImage(path);
        CAMLog.v(TAG, mark ? "删除原始图片成功" : "删除原始图片失败");
    }

    /** 保存缩略图 */
    private void saveThumb(String newImgPath) {
        // The thumbnail sits beside the compressed JPEG with a small_ prefix; an existing one is
        // kept and not regenerated.
        String thumbPath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + "small_" + ImageUtils.getPicName(newImgPath);
        boolean isThumbExist = (new File(thumbPath)).exists();
        if (!isThumbExist) {
            Bitmap bitmap;
            if (isChat) {
                int[] wh = ImageUtils.getChatThumbWH(newImgPath);
                // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full bitmap from
                // tryGetBitmap, so only the thumbnail stays in memory.
                bitmap = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(newImgPath), wh[0], wh[1], ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } else {
                // Non-chat thumbnails are square, with the side returned by
                // PicInfo.getPhotoItemWitdh for 3.
                int ImageWidth = PicInfo.getPhotoItemWitdh(BLApp.getInstance(), 3);
                bitmap = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(newImgPath), ImageWidth, ImageWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            FileUtils.saveBitmap(BLApp.getInstance(), FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator, "small_" + ImageUtils.getPicName(newImgPath), bitmap);
        }
    }
}
