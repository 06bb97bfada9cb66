/*
 * Plain data holder pairing a named bucket with its list of PicInfo entries and a count.
 */
package com.cyvonia.blld.android.customer.picture.bean;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<PicInfo> imageList;
}
