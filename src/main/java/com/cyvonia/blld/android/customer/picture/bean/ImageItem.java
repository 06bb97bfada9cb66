/*
 * Serializable record of one image's id, full path and thumbnail path, with a selection flag that
 * starts false.
 */
package com.cyvonia.blld.android.customer.picture.bean;

import java.io.Serializable;

public class ImageItem implements Serializable{

	private static final long serialVersionUID = -7548489604962470790L;
	public String imageId;
	public String imagePath;
	public String thumbnailPath;
	public boolean isSelected = false;
	

}
