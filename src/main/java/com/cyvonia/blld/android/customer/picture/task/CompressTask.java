/*
 * Decodes an image file downscaled to fit a 720×1280 box in either orientation, turns it upright
 * from its EXIF orientation, and writes it as a quality-80 JPEG named "<name>.cam" in the
 * waiting-upload image directory. doInBackground takes the source path and an optional name and
 * runs compressImage off the UI thread. onPostExecute then reports the output path or failure to
 * the caller's Handler. The source path is kept in cameraPath so the original can be deleted, and
 * only after a successful write.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 压缩图片
 */
public class CompressTask extends AsyncTask<Object, Void, Object> {

	public static final String TAG = "respone CompressTask";
	public static final int COMPRESS_SUC = 0;
	public static final int COMPRESS_FAIL = 1;

	private Handler handler;
	private String cameraPath;
	private boolean isNeedDelete;// 是否需要删除原文件
	/**
	 * Stays null unless a second String argument is passed; getCompFileName then uses it instead
	 * of a random name.
	 */
	private String newName = null;// 新文件名

	public CompressTask(Handler handler, boolean isNeedDelete) {
		this.handler = handler;
		this.isNeedDelete = isNeedDelete;
	}

	@Override
	protected Object doInBackground(Object... params) {

		// params[0] must be the source path; any other type returns null, which onPostExecute
		// reports as COMPRESS_FAIL.
		if (params[0] instanceof String) {

			if (params.length > 1) {

				if (params[1] != null) {

					if (params[1] instanceof String) {
						newName = (String) params[1];
					}
				}
			}

			cameraPath = (String) params[0];

			return compressImage((String) params[0]);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		Message msg = new Message();

		if (result != null) {

			// Deletion runs on its own thread because onPostExecute runs on the UI thread; the
			// success message is sent without waiting for it.
			if (isNeedDelete) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						deleteCamera(cameraPath);
					}
				}).start();
			}

			msg.what = COMPRESS_SUC;
			msg.obj = (String) result;

			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(COMPRESS_FAIL);
		}

	}

	/**
	 * 压缩图片，并按照质量压缩存储
	 * 
	 * @param filePath 原始图片路径
	 * @return 压缩后文件路径，失败返回null
	 */
	public String compressImage(String filePath) {

		long time = System.currentTimeMillis();

		// 得到图片的宽，高
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int height = options.outHeight;
		int width = options.outWidth;
		float wh = 0;// 宽高比 w/h
		// Portrait images fit 720 wide by 1280 high, keeping the ratio: 1000×3000 (0.333 < 9/16)
		// becomes 426×1280, 3000×4000 (0.75) becomes 720×960, and images already inside the box
		// keep their size.
		if (height > width) {// 按照下面的思想，第一步，限制最小边

			wh = width / (float) height;

			if (height > 1280 || width > 720) {

				if (wh < 0.5625f) {

					width = (int) (1280 / (float) height * width);
					height = 1280;

				} else if (wh > 0.5625f) {
					height = (int) (720 / (float) width * height);
					width = 720;
				} else {
					width = 720;
					height = 1280;
				}
			}
		} else {// 按照下面的思想，第一步，限制最小边

			// Landscape and square images fit 1280 wide by 720 high: 4000×3000 (1.33 < 16/9)
			// becomes 960×720, 4000×2000 (2.0) becomes 1280×640.
			wh = width / (float) height;

			if (height > 720 || width > 1280) {

				if (wh < 16 / 9f) {

					width = (int) (720 / (float) height * width);
					height = 720;

				} else if (wh > 16 / 9f) {
					height = (int) (1280 / (float) width * height);
					width = 1280;
				} else {
					width = 1280;
					height = 720;
				}
			}
		}
		// 计算缩放到多大 inSimpleSize 应该缩放多少倍
		options.inSampleSize = ImageUtils.calculateInSampleSize(options, width, height);
		// 加载到内存
		options.inJustDecodeBounds = false;
		// The decode only subsamples by the factor from ImageUtils.calculateInSampleSize, so the
		// bitmap need not match the target size exactly; RGB_565 uses two bytes per pixel with no
		// alpha.
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16 * 1024];
		// 加载到内存中

		FileOutputStream fos = null;

		// If decodeFile returns null instead of throwing, scaleBitmap.getWidth() below throws and
		// the generic catch returns null.
		Bitmap scaleBitmap = null;
		try {
			scaleBitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
			CAMLog.v(TAG, "out of memory0");
			return null;
		}

		Bitmap scaleBitmap1 = null;
		try {
			// 旋转图片
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			CAMLog.d("EXIF", "Exif: " + orientation);
			Matrix matrix = new Matrix();
			// EXIF values 6, 3 and 8 need 90, 180 and 270 degree turns to display upright; other
			// values, mirrored ones included, keep the identity matrix.
			if (orientation == 6) {
				matrix.postRotate(90);
				CAMLog.d("EXIF", "Exif: " + orientation);
			} else if (orientation == 3) {
				matrix.postRotate(180);
				CAMLog.d("EXIF", "Exif: " + orientation);
			} else if (orientation == 8) {
				matrix.postRotate(270);
				CAMLog.d("EXIF", "Exif: " + orientation);
			}
			scaleBitmap1 = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(),
					matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
			CAMLog.v(TAG, "IO exception");
			return null;
		} catch (OutOfMemoryError outOfMemoryError) {
			CAMLog.v(TAG, "out of memory2");
			return null;
		} catch (Exception e) {
			CAMLog.e(TAG, e.toString());
			return null;
		}

		// 质量压缩存储文件
		CAMLog.v("respone compresstime", "质量压缩存储前" + (System.currentTimeMillis() - time));

		// Without newName the file is named by an MD5 of a random UUID, so unnamed runs do not
		// overwrite each other.
		String fileName = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + getCompFileName(newName) + ".cam";

		try {
			fos = new FileOutputStream(fileName);
			if (!scaleBitmap1.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
				CAMLog.v(TAG, "compress failed");
				return null;
			}
		} catch (FileNotFoundException e) {
			CAMLog.v(TAG, "FileNotFoundException");
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					CAMLog.v(TAG, "IO exception2");
					e.printStackTrace();
				}
			}
		}

		CAMLog.v("respone compresstime", "finish" + (System.currentTimeMillis() - time));

		// 释放内存
		recycleBitmap(scaleBitmap);
		// With an identity matrix createBitmap may return the source bitmap itself; the isRecycled
		// check in recycleBitmap keeps that one object from being recycled twice.
		recycleBitmap(scaleBitmap1);

		return fileName;
	}

	private void recycleBitmap(Bitmap b) {
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		System.gc();
	}

	/**
	 * 删除原始图片
	 * 
	 * @param cameraPath
	 */
	private void deleteCamera(String cameraPath) {

		boolean suc = FileUtils.removeCamImage(cameraPath);
		CAMLog.v(TAG, suc ? "删除原始图片成功" : "删除原始图片失败");
	}

	/**
	 * 获取压缩文件名;如果有传入文件名则直接返回；如果没有，则返回MD5.encode(UUID)
	 */
	private String getCompFileName(String newname) {

		if (!StringUtil.isEmpty(newname)) {
			return newname;
		} else {
			return MD5.encode(UUID.randomUUID().toString());
		}
	}

}
