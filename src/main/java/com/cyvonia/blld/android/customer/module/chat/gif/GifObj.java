/*
 * Holds a gif id together with its list of GifTextDrawable objects, both set at construction and
 * handed back by the getters.
 */
package com.cyvonia.blld.android.customer.module.chat.gif;

import java.util.List;

public class GifObj {
	private String gifID;
	private List<GifTextDrawable> drawable;

	public GifObj(String gifID, List<GifTextDrawable> drawable) {
		this.gifID = gifID;
		this.drawable = drawable;
	}

	public String getGifId() {
		return gifID;
	}

	public List<GifTextDrawable> getGifTextDrawableList() {
		return drawable;
	}
}
