/*
 * Computes MD5 digests of a string or of a file's contents and renders them as uppercase
 * hexadecimal, two characters per byte, so a 16-byte digest becomes 32 characters. Both entry
 * points return null on any exception instead of throwing.
 */
package com.cyvonia.blld.android.customer.file.utils;

import com.cyvonia.blld.android.customer.utils.CAMLog;

import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class MD5
{
	public static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	public static final String encode(String password)
	{
		try
		{
			// getBytes uses the platform default charset, so the same text could hash differently
			// where that charset differs; a null input ends in the catch and returns null.
			byte[] strTemp = password.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++)
			{
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}
	
	public static final String fileToMD5(String fileUrl) {
		DigestInputStream dis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The file is streamed through a DigestInputStream with a 256 KiB buffer, so the
			// digest grows as bytes are read and the whole file is never held in memory.
			dis = new DigestInputStream(new FileInputStream(fileUrl), md);
			byte[] buffer = new byte[256 * 1024];
			while (dis.read(buffer) > 0);
			md = dis.getMessageDigest();
			return byteArrayToHex(md.digest());
		} catch (Exception e) {
		    CAMLog.e("respone md5", e.toString());
		    return null;
		} finally {
			try {
				// If opening the file failed, dis is still null here and the empty catch absorbs
				// the resulting exception.
				dis.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static String byteArrayToHex(byte[] byteArray){
        //首先初始化一个字符数组，用来存放每个16进制字符
          char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
          //new一个字符数组，这个就是用来组成结果字符串的
          char[] resultCharArray =new char[byteArray.length * 2];
          //遍历字节数组，通过位运算，转换成字符放到字符数组中去
          int index = 0;
          for (byte b : byteArray) {
             // The mask is needed because a byte is sign-extended first: byte -1 shifted right by
             // 4 is 0x0FFFFFFF, and masking with 0xf leaves 15, written as 'F'.
             resultCharArray[index++] = hexDigits[b>>>4 & 0xf];
             resultCharArray[index++] = hexDigits[b& 0xf];
          }
          //字符数组组合成字符串返回
          return new String(resultCharArray);
    }
	
}
