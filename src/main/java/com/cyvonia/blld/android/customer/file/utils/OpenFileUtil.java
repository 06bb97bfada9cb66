/*
 * Opens a local file through one private method that both public overloads feed with a File. A
 * missing path or a directory returns false. A txt file opens in TextActivity with its directory
 * and name. Any other file gets an ACTION_VIEW intent with a FileProvider content URI, a read
 * grant and a MIME type chosen from its suffix. Once a launch has been tried the result is true,
 * even when no app could open the file.
 */
package com.cyvonia.blld.android.customer.file.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.customer.file.activity.TextActivity;
import com.cyvonia.blld.android.customer.file.commom.FileConst;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;

/**
 * 打开本地文件：txt在应用内预览，其他文件交给系统中能打开该类型的应用
 */
public class OpenFileUtil {

	/**
	 * getUriForFile throws IllegalArgumentException if no FileProvider with this authority covers
	 * the file's directory.
	 */
	public static final String AUTHORITY = "com.cyvonia.blld.android.customer.fileprovider";

	/**
	 * @param fullPath 文件完整路径
	 * @return 文件不存在时返回false
	 */
	public static boolean openFile(Context context, String fullPath) {
		return openFile(context, new File(fullPath));
	}

	/**
	 * @param dir      文件所在目录
	 * @param fileName 文件名
	 * @return 文件不存在时返回false
	 */
	public static boolean openFile(Context context, String dir, String fileName) {
		return openFile(context, new File(dir, fileName));
	}

	private static boolean openFile(Context context, File file) {
		// isFile is false both for a missing path and for a directory.
		if (!file.isFile()) {
			return false;
		}
		String suffix = getSuffix(file.getName());
		Intent intent;
		if (FileConst.TXT.equals(suffix)) {
			intent = new Intent(context, TextActivity.class);
			intent.putExtra("filepath", file.getParent());
			intent.putExtra("filename", file.getName());
		} else {
			Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, getMimeType(suffix));
			// Without this grant the receiving app could not read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (!(context instanceof Activity)) {
			// A non-activity context needs FLAG_ACTIVITY_NEW_TASK; otherwise startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			T.showShort(context, "没有可以打开该文件的应用");
		}
		// Also true when no app matched; the caller learns about a failure only for a missing
		// file.
		return true;
	}

	/**
	 * 小写的后缀名，没有后缀时为空串
	 */
	private static String getSuffix(String fileName) {
		int index = fileName.lastIndexOf(".");
		// Only the part after the last dot counts: "report.tar.GZ" gives "gz", while "README" and
		// "name." both give "".
		return index == -1 ? "" : fileName.substring(index + 1).toLowerCase();
	}

	/**
	 * 按后缀取MIME类型，未知类型时不限类型
	 */
	private static String getMimeType(String suffix) {
		if (FileConst.DOC.equals(suffix)) {
			return "application/msword";
		} else if (FileConst.DOCX.equals(suffix)) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (FileConst.XLS.equals(suffix)) {
			return "application/vnd.ms-excel";
		} else if (FileConst.XLSX.equals(suffix)) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (FileConst.PPT.equals(suffix)) {
			return "application/vnd.ms-powerpoint";
		} else if (FileConst.PPTX.equals(suffix)) {
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (FileConst.PDF.equals(suffix)) {
			return "application/pdf";
		} else if (FileConst.APK.equals(suffix)) {
			return "application/vnd.android.package-archive";
		} else if (FileConst.HTML.equals(suffix)) {
			return "text/html";
		} else if (FileConst.XML.equals(suffix) || FileConst.JAVA.equals(suffix) || FileConst.C.equals(suffix)
				|| FileConst.CPP.equals(suffix)) {
			return "text/plain";
		} else if (FileConst.JPG.equals(suffix) || FileConst.JPEG.equals(suffix) || FileConst.PNG.equals(suffix)
				|| FileConst.BMP.equals(suffix) || FileConst.GIF.equals(suffix)) {
			// A wildcard subtype lets any app that views that media kind be offered.
			return "image/*";
		} else if (FileConst.MP4.equals(suffix) || FileConst.GP.equals(suffix) || FileConst.AVI.equals(suffix)
				|| FileConst.RMVB.equals(suffix) || FileConst.RM.equals(suffix) || FileConst.FLV.equals(suffix)
				|| FileConst.MKV.equals(suffix)) {
			return "video/*";
		} else if (FileConst.MP3.equals(suffix) || FileConst.AMR.equals(suffix) || FileConst.WAV.equals(suffix)
				|| FileConst.WMA.equals(suffix) || FileConst.MID.equals(suffix) || FileConst.MMF.equals(suffix)
				|| FileConst.AIF.equals(suffix) || FileConst.CDA.equals(suffix) || FileConst.UDA.equals(suffix)) {
			return "audio/*";
		} else if (FileConst.ZIP.equals(suffix)) {
			return "application/zip";
		} else if (FileConst.RAR.equals(suffix) || FileConst.SEVENZ.equals(suffix) || FileConst.GZ.equals(suffix)
				|| FileConst.BZ.equals(suffix) || FileConst.ACE.equals(suffix) || FileConst.UHA.equals(suffix)
				|| FileConst.ZPAQ.equals(suffix)) {
			return "application/octet-stream";
		}
		return "*/*";
	}
}
