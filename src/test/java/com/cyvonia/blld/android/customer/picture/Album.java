package com.cyvonia.blld.android.customer.picture;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media library for the picture tests: pictures and videos lie on the external
 * storage, and MediaStore's provider (which Robolectric lacks) lists them as a device's does.
 */
public class Album extends ContentProvider {
	private static final List<Object[]> IMAGES = new ArrayList<>();
	private static final List<Object[]> VIDEOS = new ArrayList<>();

	/** An empty library, answering for MediaStore's authority. */
	public static void install() {
		IMAGES.clear();
		VIDEOS.clear();
		Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
	}

	/** A JPEG photo of the size, taken at the time (seconds), in the folder (album) under DCIM/Pictures. */
	public static File photo(String folder, String name, int width, int height, long modified) throws IOException {
		File file = file(folder, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.rgb(60, 120, 180));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		IMAGES.add(new Object[] {file.getPath(), new File(folder).getName(), file.length(), modified});
		return file;
	}

	/**
	 * A video (the store's 320×240 sample, padded to the length) lasting the milliseconds; the media
	 * framework knows its size and length and shows the colour in its middle frame.
	 */
	public static File video(String folder, String name, long length, long duration, int color, long modified) throws IOException {
		File file = file(folder, name);
		Files.copy(Paths.get("stubs/backend/files/video.mp4"), file.toPath());
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(length);
		}
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
				String.valueOf(duration));
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), duration * 1000 / 2, frame);
		VIDEOS.add(new Object[] {file.getPath(), new File(folder).getName(), file.length(), modified, duration});
		return file;
	}

	private static File file(String folder, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return new File(dir, name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean video = uri.getPathSegments().contains("video");
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : video ? VIDEOS : IMAGES) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
