/*
 * Helpers for media files: local file names (.cam for pictures, .mp4 for videos), PicInfo items
 * built from ids or from server JSON, decoding image files under a pixel budget, EXIF rotation,
 * and chat thumbnail sizes. decodeFile first reads only the bounds, picks a power-of-two sample
 * size from the requested size, doubles it until the pixel count fits the cap, and only then
 * decodes. tryGetBitmap and tryGetBigBitmap are that path with no size or a given size and
 * different caps. Decoding and EXIF failures are caught and turned into null or 0.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片工具类：文件命名、解码、旋转、缩略图尺寸
 */
public class ImageUtils {

	public static final String CAM_SUFFIX = ".cam";
	public static final String MP4_SUFFIX = ".mp4";

	/**
	 * 图片在本地保存的文件名：id.cam。已带.cam后缀的名称原样返回。
	 */
	public static String getCamSuffixPicName(String idOrName) {
		if (idOrName != null && idOrName.endsWith(CAM_SUFFIX)) {
			return idOrName;
		}
		// Through string concatenation, a null input yields the text "null.cam".
		return idOrName + CAM_SUFFIX;
	}

	/**
	 * 视频在本地保存的文件名：id.mp4
	 */
	public static String getMP4SuffixPicName(String id) {
		return id + MP4_SUFFIX;
	}

	/**
	 * 路径中最后一个“/”之后的部分，null返回null
	 */
	public static String getPicName(String path) {
		if (path == null) {
			return null;
		}
		// With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
		// gives an empty name.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * 按附件id构建图片信息
	 */
	public static PicInfo buildPicInfo(String fileid) {
		PicInfo picInfo = new PicInfo();
		// Pictures use media type 0 here; videos get 1 in getPicinfoListByArray.
		picInfo.mediaType = 0;
		picInfo.setFileId(fileid);
		picInfo.setPicName(getCamSuffixPicName(fileid));
		return picInfo;
	}

	/**
	 * 解析服务端的图片/视频数组：{"id":图片id或视频缩略图id, "videoid":视频id, "length":时长}
	 */
	public static ArrayList<PicInfo> getPicinfoListByArray(JSONArray array) {
		ArrayList<PicInfo> list = new ArrayList<PicInfo>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			String id = obj.optString("id", "");
			if (StringUtil.isEmpty(id)) {
				// An item may carry its id under "fileid" instead of "id".
				id = obj.optString("fileid", "");
			}
			String videoId = obj.optString("videoid", "");
			PicInfo picInfo = new PicInfo();
			// on the server only: no local path (the album grid then loads it by its id)
			picInfo.setPath("");
			// A non-empty videoid makes the item a video: its file id is the video, and id is kept
			// as its thumbnail.
			if (StringUtil.isNotEmpty(videoId)) {
				picInfo.mediaType = 1;
				picInfo.setFileId(videoId);
				picInfo.thumbId = id;
				// optLong gives 0 when the length is missing.
				picInfo.duration = obj.optLong("length");
				picInfo.setPicName(getMP4SuffixPicName(videoId));
			} else {
				picInfo.mediaType = 0;
				picInfo.setFileId(id);
				picInfo.setPicName(getCamSuffixPicName(id));
			}
			list.add(picInfo);
		}
		return list;
	}

	/**
	 * 解析聊天记录里的图片或视频内容
	 */
	public static PicInfo getPicinfoByString(String chatContent) {
		try {
			// Only JSON with a videoid key is parsed as a video; everything else, including text
			// that is not JSON, goes to the picture parser.
			if (new JSONObject(chatContent).has("videoid")) {
				return JSONParseHelper.parseVideo(chatContent);
			}
		} catch (Exception e) {
			// not JSON: a picture given by its file id
		}
		return JSONParseHelper.parsePicInfo(chatContent);
	}

	/**
	 * 采样率：2的幂，解码后的宽高仍不小于要求的宽高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request skips size-based sampling, which is how tryGetBitmap calls
		// it.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		// Doubles while both halved sides still reach the request; e.g. 4000x3000 for 1000x1000:
		// 2000 and 1500 pass at 1, giving 2, then 1000 and 750 fail, so 2, decoding to 2000x1500.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 解码图片文件，像素数不超过ImageCache.PIX_IMG_MAX；路径为空、文件不存在或无法解码时返回null
	 */
	public static Bitmap tryGetBitmap(String path) {
		return decodeFile(path, 0, 0, ImageCache.PIX_IMG_MAX);
	}

	/**
	 * 按屏幕大小解码大图；失败返回null
	 */
	public static Bitmap tryGetBigBitmap(String path, int maxWidth, int maxHeight) {
		return decodeFile(path, maxWidth, maxHeight, ImageCache.PIX_IMG_XMAX);
	}

	/**
	 * 解码一个新的位图：先按要求宽高采样，再按像素上限减半采样
	 */
	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, int maxPixels) {
		// isFile rules out both a missing path and a directory before any decoding.
		if (StringUtil.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// A bounds pass that finds no size means the file cannot be decoded as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Then keeps doubling until width times height fits the cap, multiplied as long so the
			// product cannot overflow; e.g. 4000x3000 with a 2,000,000 cap: 12M at 1, 3M at 2,
			// 750,000 at 4, so 4.
			while ((long) (options.outWidth / inSampleSize) * (options.outHeight / inSampleSize) > maxPixels) {
				inSampleSize *= 2;
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按照片的EXIF方向旋转，返回新的位图（不回收传入的位图）
	 */
	public static Bitmap rotateBitmap(Bitmap bm, String path) {
		if (bm == null) {
			return null;
		}
		// When the degree is 0 or rotation fails, the input bitmap itself is returned, so callers
		// cannot count on a separate copy.
		return rotateBitmapByDegree(bm, getBitmapDegree(path));
	}

	/**
	 * 读取照片EXIF中的旋转角度：0、90、180或270
	 */
	public static int getBitmapDegree(String path) {
		if (StringUtil.isEmpty(path) || !new File(path).isFile()) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag counts as normal and gives 0; flipped and transposed orientations also
			// give 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 将位图旋转指定角度；角度为0或位图为null时原样返回
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		if (bm == null || degree == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// filter true smooths the rotated pixels; 90 and 270 swap width and height in the
			// result.
			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bm;
		}
	}

	/**
	 * 聊天缩略图的宽高：图片等比缩放到向服务端请求的框内（宽为屏幕高度的2/15，高为1/5）
	 */
	public static int[] getChatThumbWH(String path) {
		int screenHeight = DensityUtil.getScreenHeight(BLApp.getInstance());
		// The box follows screen height: e.g. 1920 gives 256 wide and 384 tall, each at least 1.
		int boxWidth = Math.max(1, screenHeight * 2 / 15);
		int boxHeight = Math.max(1, screenHeight / 5);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (StringUtil.isNotEmpty(path)) {
			// Only the bounds are read, so no pixels are loaded.
			BitmapFactory.decodeFile(path, options);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			// 读不到尺寸时使用正方形
			return new int[] { boxWidth, boxWidth };
		}
		// The smaller ratio keeps the aspect ratio and fits both sides in the box; e.g. a
		// 4000x3000 photo in 256x384: min(0.064, 0.128) = 0.064, giving 256x192.
		float scale = Math.min((float) boxWidth / options.outWidth, (float) boxHeight / options.outHeight);
		int width = Math.max(1, Math.round(options.outWidth * scale));
		int height = Math.max(1, Math.round(options.outHeight * scale));
		return new int[] { width, height };
	}

	/**
	 * 保存为JPEG文件；位图为null时不保存
	 */
	public static void saveBitmap(Context context, String path, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		FileUtils.saveBitmap(context, path, fileName, bitmap);
	}
}
