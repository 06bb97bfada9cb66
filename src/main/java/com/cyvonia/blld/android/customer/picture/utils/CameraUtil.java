/*
 * Chooses the camera preview size that best fits a surface: an exact width-and-height match if the
 * list has one, otherwise the size whose aspect ratio is closest.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.hardware.Camera.Size;

import java.util.List;

public class CameraUtil {
	public static Size getCloselyPreSize(boolean isPortrait,
			 int surfaceWidth, int surfaceHeight,  List<Size> preSizeList) {

		int ReqTmpWidth;  
		int ReqTmpHeight;  
		// 当屏幕为垂直的时候需要把宽高值进行调换，保证宽大于高  
		if (isPortrait) {  
			// A portrait surface is swapped so the wanted width is the longer side, so 1080x1920
			// is sought as 1920x1080.
			ReqTmpWidth = surfaceHeight;  
			ReqTmpHeight = surfaceWidth;  
		} else {  
			ReqTmpWidth = surfaceWidth;  
			ReqTmpHeight = surfaceHeight;   
		}
		//先查找preview中是否存在与surfaceview相同宽高的尺寸
		for(Size size : preSizeList){
			if((size.width == ReqTmpWidth) && (size.height == ReqTmpHeight)){  
				return size;  
			}
		}
		// 得到与传入的宽高比最接近的size  
		float reqRatio = ((float) ReqTmpWidth) / ReqTmpHeight;  
		// Strict less-than keeps the first of equally close sizes, and an empty list returns null.
		float curRatio, deltaRatio;  
		float deltaRatioMin = Float.MAX_VALUE;  
		Size retSize = null;  
		for (Size size : preSizeList) {  
			curRatio = ((float) size.width) / size.height;  
			deltaRatio = Math.abs(reqRatio - curRatio);  
			if (deltaRatio < deltaRatioMin) {  
				deltaRatioMin = deltaRatio;  
				retSize = size;  
			}  
		}  
		return retSize;  
		
	}
}
