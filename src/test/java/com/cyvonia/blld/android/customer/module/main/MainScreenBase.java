package com.cyvonia.blld.android.customer.module.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests of the main screen and what it opens: the tabs of CBLActivity, and rows of the stand-in
 * backend made for the test, under a user of its own ("ut", project "pt") so that no seeded row
 * counts for him.
 */
public abstract class MainScreenBase extends AppTest {
	protected static final String USER = "ut";

	/** A row of a table of the stand-in backend, as other people's work would have left it. */
	protected JSONObject addRow(String table, String json) {
		JSONObject row = JSON.parseObject(json);
		synchronized (backend.db) {
			backend.db.table(table).add(row);
		}
		return row;
	}

	/** A repair or purchase (table "repairs" or "purchases") of the test's user in project "pt". */
	protected void addBill(String table, String id, int state, boolean appraise) {
		String devices = table.equals("repairs") ? "['dt']" : "[{id:'dt', count:1}]";
		addRow(table, "{id:'" + id + "', code:'T" + id + "', userid:'" + USER + "', projectid:'pt', devices:" + devices
				+ ", desc:'出口压力低', media:[], state:" + state + ", appraise:" + appraise
				+ ", createtime:1740787200000, flows:[]}");
	}

	/** The test's user, with the feature bits given, in project "pt" (line "lt", device "dt"). */
	protected void addUser(long config) {
		addRow("projects", "{id:'pt', name:'北坡水厂', companyname:'北坡水务有限公司', prodlines:['lt']}");
		addRow("prodlines", "{id:'lt', name:'加压泵线'}");
		addRow("devices", "{id:'dt', qrcode:'BLLD-DT', name:'1号加压泵', projectid:'pt', prodlineid:'lt'}");
		addRow("users", "{userid:'" + USER + "', username:'赵敏', nickname:'赵敏', phone:'13800000009', password:'abc123',"
				+ " usertype:'1', post:'设备科长', tenant:'北坡水务有限公司', headfileid:'', config:" + config + ","
				+ " agreed:true, forcepwd:false, projects:['pt']}");
	}

	/** A picture in the stand-in's file store, 48×48 of one colour; returns its file id. */
	protected String storePicture(String fileId, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(backend.store, fileId).toPath(), png.toByteArray());
		addRow("files", "{fileid:'" + fileId + "', name:'" + fileId + ".png', md5:'', size:" + png.size()
				+ ", type:'png', owner:'" + USER + "', stored:true}");
		return fileId;
	}

	/** Whether the image shows this colour in its middle (within what JPEG compression changes). */
	protected static boolean shows(ImageView image, int color) {
		return image.getDrawable() instanceof BitmapDrawable && shows(((BitmapDrawable) image.getDrawable()).getBitmap(), color);
	}

	/** Whether the picture that the stand-in's file store holds under this id shows this colour in its middle. */
	protected boolean stored(String fileId, int color) {
		Bitmap picture = BitmapFactory.decodeFile(new File(backend.store, fileId).getPath());
		return picture != null && shows(picture, color);
	}

	/**
	 * Whether the image shows the picture of this file id: its bitmap was decoded from the picture's
	 * thumbnail in the app's image folder (small_ + the picture's name). Robolectric's graphics keep
	 * no pixels in a bitmap scaled through a matrix (as thumbnails are), so the file tells.
	 */
	protected static boolean showsThumbnail(ImageView image, String fileId) {
		if (!(image.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		String path = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
		return path != null && path.endsWith(File.separator + "small_" + ImageUtils.getCamSuffixPicName(fileId));
	}

	private static boolean shows(Bitmap shown, int color) {
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	protected static List<String> tabNames(CBLActivity main) {
		ViewGroup bar = main.findViewById(R.id.cbl_bottom_lay);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			names.add(((TextView) bar.getChildAt(i).findViewById(R.id.tab_name)).getText().toString());
		}
		return names;
	}

	protected static View tab(CBLActivity main, int index) {
		return ((ViewGroup) main.findViewById(R.id.cbl_bottom_lay)).getChildAt(index);
	}

	protected static boolean redDot(CBLActivity main, int index) {
		return tab(main, index).findViewById(R.id.red_dot_host).getVisibility() == View.VISIBLE;
	}

	protected static Activity current(CBLActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}
}
