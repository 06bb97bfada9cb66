/*
 * Helpers for image files: finding or creating an image cache directory on external storage,
 * deleting files, reading and writing raw bytes, saving bitmaps as PNG, and decoding images at
 * reduced size to save memory. Decoding takes two passes. The first reads only the bounds with
 * inJustDecodeBounds, then an inSampleSize is chosen, by computeSampleSize or by the halving loop
 * in decodeFile, and the second pass decodes the pixels. Most methods catch their errors and
 * return null, false or an unfilled buffer; saveBitmap and Bytes2Bimap declare theirs and let them
 * propagate.
 */
package com.cyvonia.blld.android.customer.module.set.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvonia.blld.android.customer.file.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropFileUtils {

	public static final int PIX_IMG_MAX = 1000 * 1000; // 1000000 像素
	public static final int PIX_IMG_XMAX = 2000 * 2000; // 4000000 像素
	public static final int PIX_IMG_MED = 400*400; // 160000
	public static final int PIX_IMG_BIG = 800*800; // 640000
	public static final int PIX_IMG_SMALL = 200*200; // 40000
	
	/**
	 * Set once when the class loads, from whatever FileUtils.getImagePath returns plus a trailing
	 * separator; it is appended to the external storage root.
	 */
	public static String cachePathImageDir = FileUtils.getImagePath()
			+ File.separator;

	/**
	 * Returns null when external storage is not mounted or any step throws.
	 */
	public static String getCacheImagePathDir() {
		String cachePath = null;
		try {
			if (isCanUseSD()) {
				File sdDir = null;
				sdDir = Environment.getExternalStorageDirectory();
				File file = new File(sdDir.getAbsolutePath() + cachePathImageDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				cachePath = file.getPath();
			}

		} catch (Exception e) {
		}

		return cachePath;
	}

	/***
	 * sd是否可用，并且存在
	 */
	public static boolean isCanUseSD() {
		try {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/***
	 * 
	 * 描述：删除拍照所用的存入SDCard的图片
	 * 
	 * @param filePath
	 */
	public static boolean removeCamImage(String filePath) {
		File fileToBeRemove = new File(filePath);
		boolean flag = false;
		try {
			// Only regular files are deleted; a directory, a missing path or a failed delete gives
			// false.
			if (fileToBeRemove.isFile() && fileToBeRemove.exists()) {
				if (fileToBeRemove.delete()) {
					flag = true;
				}
			}
		} catch (Exception e) {
		}
		return flag;
	}

	// 已知文件全路径，获取文件名，包含文件类型
	public static String getPicName(String picPath) {
		String strName = "";
		if (TextUtils.isEmpty(picPath)) {
			return strName;
		}
		// With no slash, lastIndexOf gives -1 and substring(0) keeps the whole string; "a/b/c.png"
		// gives "c.png".
		int i = picPath.lastIndexOf("/");
		strName = picPath.substring(i + 1);
		return strName;
	}

	/**
	 * 根据指定的文件路径将文件读成byte数组
	 * 
	 * */
	public static byte[] getByteFromFile(String imgPath) {
		byte[] data = null;
		File file = new File(imgPath);
		// The buffer is sized from the file length before opening; a missing file has length 0, so
		// an empty array comes back after the FileNotFoundException is caught.
		data = new byte[(int) file.length()];
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(file));
			bis.read(data, 0, data.length);
			bis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static Bitmap tryGetBitmap(String path, int width, int height) {

		if (path == null || path.length() == 0) {
			return null;
		}
		try {
			FileInputStream lFile = new FileInputStream(path);
			FileDescriptor lDescriptor = lFile.getFD();

			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight and allocates no pixels.
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeFileDescriptor(lDescriptor, null, o);

			int lScale = computeSampleSize(o, width, height);
			try {

				o.inSampleSize = lScale;
				o.inJustDecodeBounds = false;

				Bitmap bitmap = BitmapFactory.decodeFile(path, o);
				if (bitmap == null) {
					return null;
				}

				return bitmap;

			} catch (OutOfMemoryError ee) {

				return null;

			} finally {
				lFile.close();
			}
		} catch (Exception e) {
		}

		return null;
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int targetSize, int maxPixels) {
		int initialSize = computeInitialSampleSize(options, targetSize,
				maxPixels);

		int roundedSize;
		// Sizes up to 8 round up to a power of two (3→4, 5→8); larger ones round up to a multiple
		// of 8 (9→16, 17→24).
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int targetSize, int maxPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest scale keeping w*h/scale² within maxPixels: 4000×3000 with
		// 1,000,000 gives ceil(sqrt(12))=4. upperBound is the largest scale keeping both sides at
		// least targetSize: 500 gives min(8,6)=6. A value of -1 turns off either limit.
		int lowerBound = (maxPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxPixels));
		int upperBound = (targetSize == -1) ? 128 : (int) Math.min(
				Math.floor(w / targetSize), Math.floor(h / targetSize));

		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxPixels == -1) && (targetSize == -1)) {
			return 1;
		} else if (targetSize == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}

	}

	public static void saveBitmap(String savePath, String saveName, Bitmap bmp)
			throws FileNotFoundException, IOException {
		// Any existing file is replaced; for PNG the quality value 90 is ignored because the
		// format is lossless.
		File f = new File(savePath, saveName);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out = new FileOutputStream(f);

		bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		out.flush();
		out.close();
	}

	public static void wirteDataFileByPathName(String saveFilePathName,
			String fileName, byte[] arrays) {
		File f = new File(saveFilePathName, fileName);
		FileOutputStream fileOutputStream = null;

		if (f.exists()) {
			f.delete();
		}

		try {
			fileOutputStream = new FileOutputStream(f);
			// Errors are only printed, so the caller cannot tell whether the write worked.
			fileOutputStream.write(arrays, 0, arrays.length);
			fileOutputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 将Byte数组转换成Bitmap方法
	public static Bitmap Bytes2Bimap(byte[] arrays) throws Error, Exception {
		// An empty array gives null, and decodeByteArray also returns null for bytes it cannot
		// decode.
		if (arrays.length != 0) {
			return BitmapFactory.decodeByteArray(arrays, 0, arrays.length);
		}

		return null;
	}

	public static void wirteData4File(File file, byte[] arrays) {
		FileOutputStream fileOutputStream;
		try {
			// Overwrites the file; errors are only printed.
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(arrays, 0, arrays.length);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap decodeFile(File f,float multiple) {
        try {
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                FileInputStream in = new FileInputStream(f);
                try {
                        BitmapFactory.decodeStream(in,null,o);
                } finally {
                        in.close();
                }
                
                //Find the correct scale value. It should be the power of 2.
                final int REQUIRED_SIZE = (int) (70*multiple);
                // Halving goes on while the next halving keeps width at or above REQUIRED_SIZE and
                // height at or above 70. With 1000×800 and multiple 1, scale goes 1→2→4→8, then
                // stops because 1000/16=62 is below 70, decoding at about 125×100.
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                while(true){
                        if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < 70) 
                            break;
                    scale*=2;
                }

                //decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                FileInputStream in2 = new FileInputStream(f);
                try {
                        return BitmapFactory.decodeStream(in2, null, o2);
                } finally {
                        in2.close();
                }
        } catch (FileNotFoundException e) {} catch (IOException e) {} catch (OutOfMemoryError e) {}
        return null;
    }
	
}
