/*
 * Opens the picture and the file picker in library mode for project p1, picks one item from a
 * device's library in each, and checks what the picker returns. picker logs in as u1 and opens the
 * picker with the show_library, projectid and max_num extras. Both tests go from the device list
 * to that device's library list, select one item, press preview, and then read the result that was
 * set on the picker activity. The file test also checks that the library list leaves no broadcast
 * receiver registered once it is done.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.chat.activity.LibraryFileListActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.LibraryPictureListActivity;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

import standin.host.Host;

/** The device library of a project, in the picture and file pickers that show it. */
public class LibraryTest extends ChatAppTest {

	/** The picker started by a screen of the user that shows the library of project p1. */
	Host picker(Class<? extends Activity> type) {
		grantStorage();
		launchAs("u1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("show_library", true);
		intent.putExtra("projectid", "p1");
		intent.putExtra("max_num", 9);
		return Host.open(intent);
	}

	@Test
	public void pictureLibraryGivesADevicesPicture() {
		Host host = picker(PhotoActivity.class);
		// The picker is kept so its result can be read after the library screen has closed.
		PhotoActivity photos = host.top(PhotoActivity.class);
		ListView devices = view(host, R.id.list_view);
		pick(host, devices, "1号空压机");
		host.top(LibraryPictureListActivity.class);
		GridView grid = view(host, R.id.picture_grid);
		// The device's picture library has two entries, and preview stays unclickable until one is
		// selected.
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(view(host, R.id.preview).isClickable());
		host.click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.toggle_button));
		host.click(view(host, R.id.preview));
		// The result arrives on PhotoActivity, not on the library list, as RESULT_OK with a
		// PicInfo list under PATHS.
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
		ArrayList<PicInfo> picked = (ArrayList<PicInfo>) shadowOf(photos).getResultIntent().getSerializableExtra(PhotoActivity.PATHS);
		assertEquals(1, picked.size());
		assertEquals("fd1pic", picked.get(0).getFileId());
	}

	@Test
	public void fileLibraryGivesADevicesFile() {
		Host host = picker(FileActivity.class);
		FileActivity files = host.top(FileActivity.class);
		pick(host, view(host, R.id.list_view), "1号空压机");
		host.top(LibraryFileListActivity.class);
		ListView list = view(host, R.id.file_listview);
		// The device's file library has two entries; as with pictures, preview is not clickable
		// before a selection.
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(view(host, R.id.preview).isClickable());
		host.click(row(list, "SG-2023-015配件报价单.pdf").findViewById(R.id.select_layout));
		host.click(view(host, R.id.preview));
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		// The file pick comes back under "extra_file_list" as FileBean items, carrying the library
		// file's id and its bill number.
		ArrayList<FileBean> picked = (ArrayList<FileBean>) shadowOf(files).getResultIntent().getSerializableExtra("extra_file_list");
		assertEquals(1, picked.size());
		assertEquals("fd1quote", picked.get(0).getOssid());
		assertEquals("SG-2023-015", picked.get(0).billNum);
		// After settling, no registered receiver may have LibraryFileListActivity as its enclosing
		// class, so the list's receiver must be unregistered by then.
		host.settle();
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(receiver.getBroadcastReceiver().getClass().getEnclosingClass() == LibraryFileListActivity.class);
	}
}
