/*
 * First-in, first-out buffer of PicInfo backed by a LinkedList: offer appends one item or a whole
 * list in list order, poll removes the oldest item or returns null when empty.
 */
package com.cyvonia.blld.android.customer.file.fileupload;

import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class UpTranseferQueue {
	private Queue<PicInfo> upTransBuffer = new LinkedList<PicInfo>();

	// 把传进来的元素加入队列
	public void offer(PicInfo data) {
		upTransBuffer.offer(data);
	}

	public void offer(ArrayList<PicInfo> data) {
		for (int i = 0; i < data.size(); i++) {
			upTransBuffer.offer(data.get(i));
		}
	}

	public PicInfo poll() {
		return upTransBuffer.poll();
	}

	public int size() {
		return upTransBuffer.size();
	}

}
