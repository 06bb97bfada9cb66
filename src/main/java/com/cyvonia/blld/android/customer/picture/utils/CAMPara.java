/*
 * Picks camera preview and picture sizes from a list of supported sizes. Each selector first sorts
 * the caller's list in place by ascending width with the inner comparator. It then returns the
 * first size that passes its test: a width threshold, or a minimum width plus an aspect-ratio
 * check through equalRate or equalRate4. A single shared instance comes from getInstance.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CAMPara {
	private static CAMPara myCamPara = null;
	private final CameraSizeComparator sizeComparator = new CameraSizeComparator();
	
	private CAMPara(){}
	public static CAMPara getInstance(){
		if(myCamPara==null){
			myCamPara = new CAMPara();
		}
		return myCamPara;
	}
	
	/**
	 * Returns the first size wider than th, otherwise the widest size, and null only for an empty
	 * list. Example: widths 640, 1280, 1920 with th 1000 give 1280; th 2000 gives 1920, the last
	 * one visited.
	 */
	public Size getPreviewSize(List<Size> list, int th){
		Collections.sort(list, sizeComparator);
		
		int i = 0;
		Size s = null;
		
		for(i=0;i<list.size();i++){
			s = list.get(i);
			
			if((s.width>th)){
				break;
			}
		}
		
		return s;
		
	}
	
	public Size getPictureSize(List<Size> list, int th){
		Collections.sort(list, sizeComparator);
		
		int i = 0;
		Size s = null;
		
		for(i=0;i<list.size();i++){
			s = list.get(i);
			
			if((s.width>th)){
	            break;
	        }
	
	    }
	    
	    return s;
	    
	}
	
	/**
	 * True when width/height lies within 0.2 of rate: 1920x1080 (about 1.778) matches 1.6, a gap
	 * of about 0.178.
	 */
	public boolean equalRate(Size s, float rate){
	    float r = (float)(s.width)/(float)(s.height);
	    if(Math.abs(r - rate)<=0.2)
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
	
	public void printSupportFocusMode(Camera.Parameters params){
	    List<String> focusModes = params.getSupportedFocusModes();
	    for(String mode : focusModes){

	    }
	}

	/**
	 * Returns the narrowest size at least minWidth wide whose ratio is within 0.03 of th. If none
	 * qualifies it returns index 0, the narrowest size overall, and an empty list makes
	 * list.get(0) throw IndexOutOfBoundsException.
	 */
	public Size getPropPreviewSize4(List<Size> list, float th, int minWidth){
		Collections.sort(list, sizeComparator);
		
		int i = 0;
	
		for(Size s:list){
			if((s.width>=minWidth)&&equalRate4(s, th)){
				break;
			}
			i++;
		}
		if(i==list.size())
			i = 0;
		
		return list.get(i);
		
	}
	
	/**
	 * Tighter ratio test: 1280x720 (about 1.778) fails against 1.7, a gap of about 0.078.
	 */
	public boolean equalRate4(Size s, float rate){
	    float r = (float)(s.width)/(float)(s.height);
	    if(Math.abs(r - rate)<=0.03)
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
	
	/**
	 * Same scan as getPropPreviewSize4 but with equalRate's looser 0.2 tolerance.
	 */
	public Size getPropPictureSize(List<Size> list, float th, int minWidth){
		Collections.sort(list, sizeComparator);
		
		int i = 0;
	
		for(Size s:list){
			if((s.width>=minWidth)&&equalRate(s, th)){
				break;
			}
			i++;
		}
		if(i==list.size())
			i = 0;
		
		return list.get(i);
		
	}
	
	/**
	 * Null sizes and equal widths compare as 0, and Collections.sort is stable, so such entries
	 * keep their incoming order.
	 */
	public class CameraSizeComparator implements Comparator<Size>{
	    //按升序排列
		public int compare(Size lhs, Size rhs) {
			if(lhs==null||rhs==null){
				return 0;			
			}
			if(lhs.width==rhs.width){
				return 0;			
			}else if(lhs.width>rhs.width){
				return 1;
			}else {
				return -1;
			}
		}	
	}
}
