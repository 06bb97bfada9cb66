/*
 * Compresses a photo off the UI thread and reports the outcome through a Handler. execute() takes
 * either a file path or a Bitmap: doInBackground hands it to the matching compressImage overload
 * on a worker thread, and onPostExecute, on the main thread, sends COMPRESS_SUC with a Bundle of
 * path, size and saved file name, or COMPRESS_FAIL when the result is null. The path variant also
 * applies the EXIF rotation, writes the result to the wait-upload directory and makes a thumbnail.
 * It then updates the fileName and cameraPath fields that onPostExecute reads. The Bitmap variant
 * only resizes in memory.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 压缩图片处理类 主要是优化了等比率缩放
 */
public class LiteCompressTask extends AsyncTask<Object, Void, Object> {
    public final static String TAG = "respone CompressTask";
    /**
     * These are the Message.what values onPostExecute sends: success carries a Bundle in obj,
     * failure is an empty message.
     */
    public final static int COMPRESS_SUC = 0x0000;// 压缩成功
    public final static int COMPRESS_FAIL = 0x0001;// 压缩失败

    public static final String EXTRA_PATH = "extra_path";// Message.obj对象携带的Extra属性Key常量：压缩文件路径
    public static final String EXTRA_FILE_NAME = "extra_file_name";// Message.obj对象携带的Extra属性Key常量：压缩文件名字
    public static final String EXTRA_BITMAP_WIDTH = "extra_bitmap_width";// Message.obj对象携带的Extra属性Key常量：压缩图片宽度
    public static final String EXTRA_BITMAP_HEIGHT = "extra_bitmap_height";// Message.obj对象携带的Extra属性Key常量：压缩图片高度
    public static final String EXTRA_BITMAP = "extra_bitmap";// Message.obj对象携带的Extra属性Key常量：压缩图片

    /**
     * Set only after the compressed picture is written to disk; stays null for Bitmap input or a
     * failed save, and then EXTRA_FILE_NAME is left out of the bundle.
     */
    private String fileName = null;// 拍照保存的文件名

    private Handler handler;// 压缩完成回调Handler
    /**
     * Holds the source path for string input and is replaced by the saved .cam path once writing
     * succeeds; never set for Bitmap input, so EXTRA_PATH is then null.
     */
    private String cameraPath;

    /**
     * 构建压缩处理对象
     *
     * @param handler 通知handler
     */
    public LiteCompressTask(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only params[0] is read; any other type gives null, which onPostExecute reports as
     * COMPRESS_FAIL.
     */
    @Override
    protected Object doInBackground(Object... params) {
        Object obj = null;
        if (params[0] instanceof String) {// 压缩拍摄来的图片
            // Recorded before compressing so the success bundle still has a path if saving the
            // file fails.
            cameraPath = (String) params[0];
            obj = this.compressImage((String) params[0]);
        } else if (params[0] instanceof Bitmap) {// 压缩传入的位图
            obj = compressImage((Bitmap) params[0]);
        }
        return obj;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Message msg = new Message();

        if (result != null) {// 图片压缩完成处理
            msg.what = COMPRESS_SUC;
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_PATH, cameraPath);
            // For path input these are the sizes after EXIF rotation, so a 90 or 270 degree turn
            // swaps them relative to the target w and h.
            bundle.putInt(EXTRA_BITMAP_WIDTH, ((Bitmap) result).getWidth());
            bundle.putInt(EXTRA_BITMAP_HEIGHT, ((Bitmap) result).getHeight());
            if (!StringUtil.isEmpty(fileName)) {
                bundle.putString(EXTRA_FILE_NAME, fileName);
            }
            msg.obj = bundle;

            handler.sendMessage(msg);
        } else {// 图片压缩任务失败
            handler.sendEmptyMessage(COMPRESS_FAIL);
        }
    }

    /**
     * @param srcPath
     * @return
     */
    public Bitmap compressImage(String srcPath) {
        // Decodes in two passes: bounds only, then a sampled decode. The result is stretched onto
        // an exact target canvas, rotated per EXIF, written to disk with a thumbnail, and
        // returned. Out of memory, a failed decode or an EXIF read error returns null.
        Bitmap bitmap = null;
        long time = System.currentTimeMillis();

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth/outHeight without allocating pixels.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

        DensityUtil.getScreenWidth(BLApp.getInstance());
        DensityUtil.getScreenHeight(BLApp.getInstance());

        int wOri = newOpts.outWidth;//图片原始宽
        int hOri = newOpts.outHeight;//图片原始高

        int w = wOri;
        int h = hOri;

        // Square images are not taller than wide, so they fall to the landscape branch.
        if (hOri > wOri) {//h>w 竖图
            float fTmp = (float) wOri / (float) hOri;

            // Portraits within 720×1080 keep their size; larger ones are fitted into that box
            // keeping the ratio. Example: 3000×4000 has ratio 0.75 > 2/3, so the width caps: h =
            // 720/3000×4000 = 960, w = 720.
            if (hOri > 1080 || wOri > 720) {//h>w 竖图
                if (fTmp < 2f / 3) {//瘦图
                    w = (int) (1080f / hOri * wOri);
                    h = (int) 1080f;
                } else if (fTmp > 2f / 3) {//矮图
                    h = (int) (720f / wOri * hOri);
                    w = (int) 720f;
                } else {//2:3
                    w = (int) 720f;
                    h = (int) 1080f;
                }
            }
        } else {
            float fTmp = (float) wOri / (float) hOri;
            // Example: 4000×3000 has ratio 1.33 < 1.5, so the height caps: w = 720/3000×4000 =
            // 960, h = 720.
            if (hOri > 720 || wOri > 1080) {
                if (fTmp < 3f / 2) {//瘦图
                    w = (int) (720f / hOri * wOri);
                    h = (int) 720f;
                } else if (fTmp > 3f / 2) {//矮图
                    h = (int) (1080f / wOri * hOri);
                    w = (int) 1080f;
                } else {//3:2
                    w = (int) 1080f;
                    h = (int) 720f;
                }
            }
        }

        // Sampling only shrinks by whole factors during decode; the exact w×h is reached later by
        // the canvas scale.
        newOpts.inSampleSize = ImageUtils.calculateInSampleSize(newOpts, w, h);// 设置采样率
        newOpts.inJustDecodeBounds = false;// 重新读入图片，注意此时已经把opats.inJustDecodeBounds 设回false了
        newOpts.inDither = false; // Disable Dithering mode
        // RGB_565 halves the memory of this intermediate decode; the output canvas below is
        // ARGB_8888.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565; // 获取解码图片配置
        newOpts.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
        newOpts.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        newOpts.inTempStorage = new byte[16 * 1024];
        try {
            bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CAMLog.v(TAG, "out of memory0");
            return null;
        }
        if (bitmap == null) {
            CAMLog.v(TAG, "decode failed");
            return null;
        }

        // createBitmap rejects non-positive sizes, and a tiny side can round to 0. Example: a
        // 1×3000 portrait gives w = (int)(1080/3000×1) = 0.
        if (!(w > 0 && h > 0)) {
            CAMLog.v(TAG, "width or height <= 0");
            return null;
        }

        Bitmap scaled;
        try {
            scaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CAMLog.v(TAG, "out of memory1");
            return null;
        }

        // After the full decode, outWidth/outHeight hold the sampled bitmap's size, so these
        // factors map the decoded bitmap exactly onto w×h.
        float scaleX = (float) w / newOpts.outWidth;
        float scaleY = (float) h / newOpts.outHeight;
        float px = (float) w / 2;
        float py = (float) h / 2;
        // 图片完全按指定宽和高放大缩小,不考虑比例
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, px, py);
        Canvas mCanvas = new Canvas(scaled);
        mCanvas.setMatrix(m);
        // The bitmap is drawn centred on (px, py) and the matrix scales about that same point, so
        // the centre stays fixed and the image fills the canvas.
        mCanvas.drawBitmap(bitmap, px - bitmap.getWidth() / 2, py - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        // 旋转角度
        ExifInterface exif;
        int angle;
        try {
            exif = new ExifInterface(srcPath);
            // Defaults to 0 when the tag is absent; any value other than the three rotations
            // leaves the matrix as identity.
            angle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            CAMLog.d("EXIF", "Exif: " + angle);
            Matrix matrix = new Matrix();

            if (angle == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                CAMLog.d("EXIF", "Exif: " + angle);
            } else if (angle == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                CAMLog.d("EXIF", "Exif: " + angle);
            } else if (angle == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                CAMLog.d("EXIF", "Exif: " + angle);
            }

            // The rotated copy replaces bitmap, so the returned and saved image is upright.
            bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
                    scaled.getHeight(), matrix, true);

        } catch (IOException e1) {
            e1.printStackTrace();
            CAMLog.v(TAG, "IO exception");
            return null;
        } catch (OutOfMemoryError e) {
            CAMLog.v(TAG, "out of memory2");
            return null;
        }

        // 保存压缩后的图片为 大图
        byte[] bytes = BitmapSerialUtil.serialBitmap(bitmap);
        // A random name keeps each compressed picture from overwriting an earlier one.
        String fileName = MD5.encode(UUID.randomUUID().toString());// 图片文件名称为：MD5(UUID)
        String filePath = getFilePath(fileName);
        // If the write fails the bitmap is still returned, but fileName stays null, cameraPath
        // keeps the source path and no thumbnail is made.
        if (saveBytes2File(bytes, filePath)) {
            this.fileName = fileName;
            this.cameraPath = filePath;
            saveThumb(filePath);
        }

        return bitmap;
    }

    /**
     * Fits the bitmap, keeping its ratio, into a box sized from three screen widths: one tenth
     * high and one fifth wide. Nothing is written to disk. Example: a 1080 px screen gives 324 and
     * 648 (fBase 2); a 4000×3000 bitmap has ratio 1.33 < 2, so h = 324 and w = 324/3000×4000 =
     * 432.
     */
    public Bitmap compressImage(Bitmap bitmap) {
        Bitmap bm = null;
        long time = System.currentTimeMillis();
        int screenWidth = DensityUtil.getScreenWidth(BLApp.getInstance()) * 3;

        // 首次低压缩到原图：1／10 的大小的原图，
        float minDis = screenWidth / 10;
        float maxDis = screenWidth / 5;

        int w = bitmap.getWidth();// 图片原始宽
        int h = bitmap.getHeight();// 图片原始高

        float fTmp = (float) w / (float) h;
        float fBase = maxDis / minDis;
        // Bitmaps already inside the box keep their size; the following condition is the exact
        // complement of this one.
        if ((h <= minDis && w <= maxDis)) {

        } else if (h > minDis || w > maxDis) {
            if (fTmp < fBase) {
                w = (int) (minDis / h * w);
                h = (int) minDis;
            } else if (fTmp > fBase) {
                h = (int) (maxDis / w * h);
                w = (int) maxDis;
            } else {
                w = (int) maxDis;
                h = (int) minDis;
            }
        }

        if (!(w > 0 && h > 0)) {
            CAMLog.v(TAG, "width or height <= 0");
            return null;
        }

        try {
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CAMLog.v(TAG, "out of memory1");
            return null;
        }

        float scaleX = (float) w / bitmap.getWidth();
        float scaleY = (float) h / bitmap.getHeight();
        // The smaller factor keeps the aspect ratio; if rounding makes the factors differ, the
        // image is centred and leaves a transparent strip.
        float scale = Math.min(scaleX, scaleY);
        float px = (float) w / 2;
        float py = (float) h / 2;
        // 按较小的缩放比例等比放大缩小
        Matrix m = new Matrix();
        m.setScale(scale, scale, px, py);
        Canvas mCanvas = new Canvas(bm);
        mCanvas.setMatrix(m);
        mCanvas.drawBitmap(bitmap, px - bitmap.getWidth() / 2, py - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return bm;
    }

    /**
     * 根据图片名字获取完整路径，注意：请勿删除
     *
     * @param fileName
     * @return
     */
    private String getFilePath(String fileName) {
        // Gives <wait-upload dir>/<name>.cam; saveThumb derives the thumbnail name from this same
        // path.
        String filePath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + fileName + ".cam";
        return filePath;
    }

    /**
     * 将读取到指定的文件字节数组保存到本地 SDCard 中，这样可以方便后期使用
     *
     * @param bfile 文件字节数组
     * @return true 表示保存成功 false 表示保持失败
     */
    private boolean saveBytes2File(byte[] bfile, String filePath) {
        // Returns true once write() succeeds. The finally block closes the buffered stream first,
        // which flushes its buffer into the file, then the file stream.
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bfile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存缩略图
     *
     * @param fileName 原图的文件路径
     */
    private void saveThumb(String fileName) {
        // The thumbnail lives beside the full picture as small_<name>; an existing one is never
        // regenerated.
        File chatSmallImageFile = new File(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + "small_" + ImageUtils.getPicName(fileName));
        if (!chatSmallImageFile.exists()) {// 重新生成聊天用的压缩图
            int[] widthHeight = ImageUtils.getChatThumbWH(fileName);
            // extractThumbnail scales and centre-crops to the chat thumbnail size, and
            // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap read back from disk.
            Bitmap smallImageBitmap = ThumbnailUtils.extractThumbnail(ImageUtils.tryGetBitmap(fileName), widthHeight[0], widthHeight[1], ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            FileUtils.saveBitmap(BLApp.getInstance(), FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator, "small_" + ImageUtils.getPicName(fileName), smallImageBitmap);
        }
    }

}
