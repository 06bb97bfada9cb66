/*
 * Checks what a tap on a file in the chat's file picker does. A GBK text file opens in
 * TextActivity with its content decoded. A PDF leaves the app through a VIEW intent with its MIME
 * type and a fileprovider content URI, and the test reads that intent from host.outside.
 */
package com.cyvonia.blld.android.customer.file;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.file.activity.TextActivity;

import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import standin.host.Host;

public class OpenFileTest extends AppTest {

	/** In the file picker a tap opens the file: text in the app's own viewer, a PDF in another app. */
	@Test
	public void textOpensInTheAppAndOtherFilesInAViewer() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
		docs.mkdirs();
		// The text is encoded in GBK with CRLF line ends. The viewer must decode GBK and shows
		// each line ending as a single \n.
		Files.write(new File(docs, "保养要点.txt").toPath(), "每日检查油位\r\n每周排放冷凝水\r\n".getBytes(Charset.forName("GBK")));
		Files.write(new File(docs, "接线图.pdf").toPath(), "%PDF-1.4\n".getBytes());
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 2);
		host.top(FileActivity.class);
		ListView list = view(host, R.id.local_file_list);
		host.click(row(list, "Documents").findViewById(R.id.item_local_layout));

		host.click(row(list, "保养要点.txt").findViewById(R.id.item_local_layout));
		host.top(TextActivity.class);
		assertEquals("保养要点.txt", ((TextView) view(host, R.id.doc_name)).getText().toString());
		assertEquals("每日检查油位\n每周排放冷凝水\n", ((TextView) view(host, R.id.txt_content)).getText().toString());
		// Going back returns to the picker's list for the next tap.
		host.back();

		host.click(row(list, "接线图.pdf").findViewById(R.id.item_local_layout));
		// host.outside collects the intents sent outside the app, and the newest one is the
		// viewer's.
		Intent viewer = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The URI uses the app's fileprovider authority and the "ext" path. The file name is
		// percent-encoded in UTF-8.
		assertEquals("content://com.cyvonia.blld.android.customer.fileprovider/ext/Documents/%E6%8E%A5%E7%BA%BF%E5%9B%BE.pdf",
				viewer.getData().toString());
	}
}
