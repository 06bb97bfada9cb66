/*
 * Checks the local file picker's rules, opened directly with max_num 2. It creates sparse files of
 * chosen lengths in external storage, ticks them one by one, and reads either the size label or
 * the last toast after each tick.
 */
package com.cyvonia.blld.android.customer.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import standin.host.Host;

public class FilePickerRulesTest extends AppTest {

	/** At most two files of at most 1 GiB each, none empty; the chosen size shows in B, KB, MB, GB. */
	@Test
	public void picksAreLimitedInNumberAndSize() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = Environment.getExternalStorageDirectory();
		// 600L << 20 is 629145600 bytes, which is 600 MiB.
		sized(new File(dir, "视频1.mp4"), 600L << 20);
		sized(new File(dir, "视频2.mp4"), 600L << 20);
		// One byte past 1 GiB, so it is just over the size limit.
		sized(new File(dir, "备份.zip"), (1L << 30) + 1);
		sized(new File(dir, "空白.txt"), 0);
		sized(new File(dir, "记录.txt"), 10);
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), FileActivity.class).putExtra("max_num", 2));
		ListView list = view(host, R.id.local_file_list);
		TextView chosen = view(host, R.id.chat_choose_file_size);

		tick(host, list, "视频1.mp4");
		// 629145600 / 1024 / 1024 gives 600.0, so sizes are shown in units of 1024.
		assertEquals("已选600.0MB", chosen.getText().toString());
		tick(host, list, "视频2.mp4");
		// 1200 MiB is about 1.17 GiB, which shows as 1.2GB with one decimal.
		assertEquals("已选1.2GB", chosen.getText().toString());
		tick(host, list, "记录.txt");
		assertEquals("最多只能选2个文件", lastToast());
		tick(host, list, "备份.zip");
		// With two files already ticked, the size rule is the one reported for this file.
		assertEquals("文件“备份.zip”大小超过1.0G", lastToast());
		tick(host, list, "空白.txt");
		assertEquals("文件“空白.txt”为空文件", lastToast());
		// Unticking video 2 frees a slot, so the 10-byte file is then accepted.
		tick(host, list, "视频2.mp4");
		tick(host, list, "记录.txt");
		// 600 MiB plus 10 bytes still rounds to 600.0MB.
		assertEquals("已选600.0MB", chosen.getText().toString());
		assertEquals("完成(2)", ((TextView) view(host, R.id.chat_choose_file_multi_send)).getText().toString());
	}

	private static void tick(Host host, ListView list, String name) {
		host.click(row(list, name).findViewById(R.id.item_local_file_select_layout));
	}

	/**
	 * setLength gives the file its length without writing any bytes, so even 1 GiB costs nothing
	 * to create.
	 */
	private static void sized(File file, long length) throws Exception {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(length);
		}
	}
}
