/*
 * Builds external-storage folders for downloaded, pending-upload and saved chat images, maps file
 * suffixes to icon drawables, and formats sizes, dates and share types for display. The folder
 * getters share one pattern: they check through isCanUseSD that external storage is mounted, join
 * a root with one of the static relative directory strings, create the folder if absent, and
 * return its path or null. The suffix lookup depends on getFileIconMap having filled the shared
 * static map, which getFileSuffixResId triggers on demand. The remaining helpers are independent.
 */
package com.cyvonia.blld.android.customer.file.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class FileUtils {

	/**
	 * The share targets are 1, 2 and 4, but getSharedFileType matches only these exact values, so
	 * a sum such as 3 yields an empty string.
	 */
	public static final int COLLEAGUE = 1;// 指共享给同事的
	public static final int DISCUSSION = 2;// 指共享到讨论的
	public static final int SELF = 4;// 分享到自己的

	/**
	 * Used as the JPEG quality argument in saveBitmap, on the 0 to 100 scale of Bitmap.compress.
	 */
	private static final int MAX_SIZE = 50;
	private static HashMap<String, Integer> fileIconMap = new HashMap<String, Integer>();
	/**
	 * Each relative directory starts and ends with File.separator, so it can be appended straight
	 * to an absolute storage root.
	 */
	private static String downPathRootDir = File.separator + "blld_cache" + File.separator;
	private static String waitUpPathRootDir = File.separator + "blld_waitup" + File.separator;
	private static String saveChatPicPathFileDir = File.separator + "DakaChatImages" + File.separator;
	public static String downPathImageDir = downPathRootDir + "cache_images" + File.separator;
	public static String waitChatImageDir = waitUpPathRootDir + "chat_images" + File.separator;
	public static String imgPathDir = downPathRootDir + "blld" + File.separator;
	public static String waitImgPathDir = waitUpPathRootDir + "blld" + File.separator;
		
	/**
	 * 文件后缀名与显示图标的对应关系
	 */
	public static HashMap<String, Integer> getFileIconMap() {
		// The map is filled once on first call and the same static instance is returned
		// afterwards, so later callers see any changes made to it; "default" holds the fallback
		// icon.
		if (fileIconMap.size() > 0)
			return fileIconMap;
		fileIconMap.put("png", R.drawable.file_pic);
		fileIconMap.put("jpg", R.drawable.file_pic);
		fileIconMap.put("gif", R.drawable.file_pic);
		fileIconMap.put("jpeg", R.drawable.file_pic);
		fileIconMap.put("bmp", R.drawable.file_pic);
		fileIconMap.put("zip", R.drawable.file_zip);
		fileIconMap.put("rar", R.drawable.file_zip);
		fileIconMap.put("7z", R.drawable.file_zip);
		fileIconMap.put("gz", R.drawable.file_zip);
		fileIconMap.put("bz", R.drawable.file_zip);
		fileIconMap.put("ace", R.drawable.file_zip);
		fileIconMap.put("uha", R.drawable.file_zip);
		fileIconMap.put("zpaq", R.drawable.file_zip);
		fileIconMap.put("c", R.drawable.file_html);
		fileIconMap.put("cpp", R.drawable.file_txt);
		fileIconMap.put("html", R.drawable.file_html);
		fileIconMap.put("java", R.drawable.file_html);
		fileIconMap.put("xml", R.drawable.file_txt);
		fileIconMap.put("doc", R.drawable.file_word);
		fileIconMap.put("docx", R.drawable.file_word);
		fileIconMap.put("xls", R.drawable.file_excel);
		fileIconMap.put("xlsx", R.drawable.file_excel);
		fileIconMap.put("ppt", R.drawable.file_ppt);
		fileIconMap.put("pptx", R.drawable.file_ppt);
		fileIconMap.put("txt", R.drawable.file_txt);
		fileIconMap.put("pdf", R.drawable.file_pdf);
		fileIconMap.put("mp3", R.drawable.file_mp3);
		fileIconMap.put("amr", R.drawable.file_amr);
		fileIconMap.put("mid", R.drawable.file_amr);
		fileIconMap.put("wma", R.drawable.file_amr);
		fileIconMap.put("mmf", R.drawable.file_amr);
		fileIconMap.put("wav", R.drawable.file_amr);
		fileIconMap.put("aif", R.drawable.file_amr);
		fileIconMap.put("cda", R.drawable.file_amr);
		fileIconMap.put("3gp", R.drawable.file_video);
		fileIconMap.put("mp4", R.drawable.file_video);
		fileIconMap.put("rmvb", R.drawable.file_video);
		fileIconMap.put("avi", R.drawable.file_video);
		fileIconMap.put("rm", R.drawable.file_video);
		fileIconMap.put("mkv", R.drawable.file_video);
		fileIconMap.put("flv", R.drawable.file_video);
		fileIconMap.put("apk", R.drawable.file_apk);
		fileIconMap.put("default", R.drawable.file_default);
		return fileIconMap;
	}

	/**
	 * 保存聊天中的图片时，保存图片的位置
	 */
	public static String getSaveChatPicPathDir() {
		// The folder sits under the public DCIM directory rather than the storage root; null comes
		// back when storage is not mounted or any exception occurs.
		File downLoadFullDir = null;
		String saveChatPicPath = null;
		try {
			// 没有SD卡，则返回
			if (!isCanUseSD()) {
				return null;
			}
			String sdcardPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).getAbsolutePath();
			downLoadFullDir = new File(sdcardPath + saveChatPicPathFileDir);
			if (!downLoadFullDir.exists()) {
				downLoadFullDir.mkdirs();
			}
			saveChatPicPath = downLoadFullDir.getPath();
		} catch (Exception e) {

		}
		return saveChatPicPath;
	}

	public static boolean isCanUseSD() {
		try {
			// Only the MEDIA_MOUNTED state counts as usable, so read-only mounted storage returns
			// false; exceptions also give false.
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void saveBitmap(Context context ,String path,String fileName,Bitmap bitmap){
		// mkdir creates only the last path level, so its parent must exist already.
		File file = new File(path);
        if(!file.exists()){
            file.mkdir();
        }
        // path and fileName are joined with no separator added, so path must end with one, as the
        // static directory strings do.
        file = new File(path+fileName);
        try {
            // A failed createNewFile is only logged; the FileOutputStream below still tries to
            // create or truncate the file.
            file.createNewFile();
        } catch (IOException e1) {
        	CAMLog.v("respone FileUtil savaBitmap1", "在保存图片时出错creat："+e1.toString());
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CAMLog.v("respone FileUtil savaBitmap1", "在保存图片时出错notfound："+e.toString());
            return;
        }
        // The bitmap is always written as JPEG whatever the extension in fileName.
        bitmap.compress(Bitmap.CompressFormat.JPEG, MAX_SIZE, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            CAMLog.v("respone FileUtil savaBitmap1", "在保存图片时出错flush："+e.toString());
        }
        try {
            fos.close();
        } catch (IOException e) {
        	CAMLog.v("respone FileUtil savaBitmap1", "在保存图片时出错close："+e.toString());
            e.printStackTrace();
        }
	}
	/**
	 * 聊天大图下载图片位置
	 */
	public static String getFullImageDownPathDir() {
		// Resolves the storage root joined with downPathImageDir, creating the folder when
		// missing; returns null if storage is unavailable or an exception occurs.
		File downLoadFullDir = null;
		String downPathFull = null;
		try {
			// 没有SD卡，则返回
			if (!isCanUseSD()) {
				return null;
			}
			File sdcardPath = Environment.getExternalStorageDirectory();
			downLoadFullDir = new File(sdcardPath.getAbsolutePath()
					+ downPathImageDir);
			if (!downLoadFullDir.exists()) {
				downLoadFullDir.mkdirs();
			}
			downPathFull = downLoadFullDir.getPath();
		} catch (Exception e) {

		}
		return downPathFull;
	}
	
	/**
	 * 未上传成功的文件保存在位置
	 * @param sd
	 */
	public static String getWaitUpImagePathDir(String sd) {
		File downLoadFullDir = null;
		String downPathFull = null;
		try {
			// 没有SD卡，则返回
			if (!isCanUseSD()) {
				return null;
			}
			File sdcardPath = Environment.getExternalStorageDirectory();
			// sd is appended to the storage root as given, so it should begin with a separator, as
			// waitChatImageDir and waitImgPathDir do.
			downLoadFullDir = new File(sdcardPath.getAbsolutePath() + sd);
			if (!downLoadFullDir.exists()) {
				downLoadFullDir.mkdirs();
			}
			downPathFull = downLoadFullDir.getPath();
		} catch (Exception e) {

		}
		return downPathFull;
	}

	/**
	 * 计算文件大小
	 * @param filePath
	 */
	public static long getFileSizes(String filePath) {
		FileInputStream fis =null;
		// The result is file.length(), or -1 when the file is missing or any exception occurs;
		// opening the stream first makes an unreadable file, or a directory, raise
		// FileNotFoundException and so also give -1.
		long size = -1;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				fis = new FileInputStream(file);
				size = file.length();
			} else {
				size =  -1;
			}
		} catch (Exception e) {
			size = -1;
		} finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return size;
	}
	
	/**
	 * 从远端获取到文件存放在本地的时候以ossid区分文件名不一样
	 * @param durl
	 * @param fileName
	 */
	public static String getFileNameByOssid(String durl, String fileName){
		if(!StringUtil.isEmpty(fileName)){
			// The id goes before the first dot, so "report.v2.pdf" with durl "abc" gives
			// "report_abc.v2.pdf"; a name with no dot is returned unchanged without the id, and an
			// empty name gives "".
			int i = fileName.indexOf(".");
			if(i == -1){
				return fileName;
			}else{
				return fileName.substring(0, i)+"_"+durl+fileName.substring(i, fileName.length());
			}
		}else{
			return "";
		}
	}
	
	/**
	 * 删除手机照相是生成的文件
	 */
	public static boolean removeCamImage(String path) {
		boolean isRemove = false;
		File file = new File(path);
		try {
			// True only when path is a regular file and delete succeeds; directories and missing
			// paths give false.
			if (file.isFile() && file.exists()) {
				if (file.delete()) {
					isRemove = true;
				}
			}
		} catch (Exception e) {
		}
		return isRemove;
	}

	/**
	 * 图片下载后存放的路径
	 */
	public static String getImagePath() {
		File downloadFullDir = null;
		String downloadPath = null;
		try {
			// 没有SD卡，则返回
			if (!isCanUseSD()) {
				return null;
			}

			File sdcardPath = Environment.getExternalStorageDirectory();
			downloadFullDir = new File(sdcardPath.getAbsolutePath()
					+ imgPathDir);
			if (!downloadFullDir.exists()) {
				downloadFullDir.mkdirs();
			}
			downloadPath = downloadFullDir.getPath();
		} catch (Exception e) {

		}
		return downloadPath;
	}
	
	/***
	 * 根据文件的后缀名，配置显示的图标
	 * @param fileName
	 */
	public static int getFileSuffixResId(String fileName){
		if (fileIconMap.size() <= 0) {
			fileIconMap = getFileIconMap();
		}
		if(!StringUtil.isEmpty(fileName)){
			// With no dot, lastIndexOf is -1 so the whole name becomes the suffix: "readme" is not
			// a key and falls back to "default", while "Photo.JPG" lowercases to "jpg" and gets
			// the picture icon.
			String fileSuffix = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase();//文件后缀名
			if ((fileSuffix == null) || (fileIconMap.get(fileSuffix) == null)) {
				return fileIconMap.get("default");
			}
			return fileIconMap.get(fileSuffix);
		}else{
			return fileIconMap.get("default");
		}
	}
	
	/**
	 * 格式化文件大小
	 * @param fileByte
	 */
	public static String FormetFileSize(long fileByte) {
		// Any value below 1, including negatives, is shown as "0B".
		if(fileByte < 0.1){
			return "0B";
		}
		String fileSizeString = "";
		// The "#.0" pattern always keeps one decimal, so 500 gives "500.0B" and 1536 gives "1.5K".
		DecimalFormat df = new DecimalFormat("#.0");
		if (fileByte < 1024)
			fileSizeString = df.format((double) fileByte) + "B";
		else if (fileByte < 1048576)
			fileSizeString = df.format((double) fileByte / 1024) + "K";
		else if (fileByte < 1073741824)
			fileSizeString = df.format((double) fileByte / 1048576) + "M";
		else
			fileSizeString = df.format((double) fileByte / 1073741824) + "G";
		
		return fileSizeString;
	}
	
	/**
	 * 判断文件是否存在
	 * @param path
	 */
	public static boolean fileExist(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	public static void saveImageExif(String path,int orientation){
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static boolean isSdAvailable(){
        // Same mounted check as isCanUseSD but without catching exceptions.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return false;
        }
    }
    
    public static String getSdPath(){
        String sdPath = null;
        sdPath = Environment.getExternalStoragePublicDirectory("").toString();
        // Falls back to the root "/" when no directory string is produced.
        if(sdPath == null){
            sdPath = "/";
        }
        return sdPath;
    }

	/**
	 * 将long类型的数字数据转换成时间
	 * @param dataTime
	 */
	public static String transferLongToDate(Long dataTime) {
		// Formats in the device's default time zone; a null argument throws NullPointerException
		// when it is unboxed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date(Long.valueOf(dataTime));
		return sdf.format(date);
	}
	
	/**
	 * 对文件进行排序的工具方法，目录在前
	 * @param fileList
	 */
	public static void sortFile(ArrayList<File> fileList){
		Collections.sort(fileList, new Comparator<File>(){
			public int compare(File f1, File f2) {
				// Directories sort before files, and within each group names compare ignoring
				// case; a null element sorts before non-null ones.
				if(f1 != null && f2 != null){
					if(f1.isDirectory() && f2.isDirectory()){
						return f1.getName().compareToIgnoreCase(f2.getName());//默认的排序不区分大小写
					}else{
						if(f1.isDirectory() && !f2.isDirectory()){
							return -1;
						}else if(!f1.isDirectory() && f2.isDirectory()){
							return 1;
						}else{
							return f1.getName().compareToIgnoreCase(f2.getName());//默认的排序不区分大小写
						}
					}
				}else{
					if(f1 == null){
						return -1;
					}else{
						return 1;
					}
				}
			}
	    });
	}
	
	/**
	 * 计算文件大小
	 * @param size
	 */
    public static String getDataSize(long size){
       
        // Unlike FormetFileSize, bytes under 1024 show no decimal ("500B") while larger units keep
        // one: 1536 gives "1.5KB"; values of 1024 GB or more give "error", and negatives fall into
        // the byte branch.
        DecimalFormat formater = new DecimalFormat("###.0");
        if(size < 1024){
            return size+"B";
        }else if(size < 1024 * 1024){
            float kbsize = size/1024f;
            return formater.format(kbsize) + "KB";
        }else if(size < 1024 * 1024 * 1024){
            float mbsize = size/1024f/1024f;
            return formater.format(mbsize) + "MB";
        }else if(size < 1024L * 1024 * 1024 * 1024){
            float gbsize = size/1024f/1024f/1024f;
            return formater.format(gbsize) + "GB";
        }else{
            return "error";
        }
    }
    
    public static String createTempFileName(){
    	// The name is derived from the current time in milliseconds, so two calls within the same
    	// millisecond get the same name.
    	return ImageUtils.getCamSuffixPicName(String.valueOf(System.currentTimeMillis()));
    }
    
    /**通过int类型获取分享的对象*/
	public static String getSharedFileType(int type){
    	// Converts the share constants to the strings "colleague", "discussion" and "self"; any
    	// other value gives an empty string.
    	switch (type) {
		case FileUtils.COLLEAGUE:
			return "colleague";
		case FileUtils.DISCUSSION:
			return "discussion";
		case FileUtils.SELF:
			return "self";
		default:
			break;
		}
    	return "";
    }
    
}
