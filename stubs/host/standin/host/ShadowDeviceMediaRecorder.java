/*
 * Stand-in for part of the host: the device's video recorder, over Robolectric's
 * ShadowMediaRecorder, which records nothing. Here stop() writes the video a device would have
 * written to the output file: an MP4 of the recorded length (one JPEG frame of the camera a second,
 * the QuickTime "jpeg" codec), and the media framework then knows its length and first frame
 * (MediaMetadataRetriever), as a device's does. A voice recording (AMR-NB) gets an AMR file instead.
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
	private long started;
	private long startedAt;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
		startedAt = System.currentTimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		if (getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB) {
			amr();
			return;
		}
		int width = getVideoWidth() > 0 ? getVideoWidth() : 640;
		int height = getVideoHeight() > 0 ? getVideoHeight() : 480;
		long duration = Math.max(1000, SystemClock.uptimeMillis() - started);
		byte[] frame = ShadowDeviceCamera.jpeg(width, height);
		try (OutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(mp4(frame, width, height, (int) (duration / 1000)));
		} catch (IOException e) {
			throw new IllegalStateException("the video can't be written", e);
		}
		ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
				String.valueOf(duration));
		Bitmap first = BitmapFactory.decodeByteArray(frame, 0, frame.length);
		if (first != null) {
			ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 0, first);
		}
	}

	/**
	 * A voice recording (AMR-NB output): the AMR file a device's microphone gives for the time
	 * recorded, silent 12.2 kbit/s frames, 50 a second. The time is this machine's: an app's thread
	 * that calls SystemClock.sleep moves Robolectric's clock on without waiting.
	 */
	private void amr() {
		int frames = (int) Math.max(0, System.currentTimeMillis() - startedAt) / 20;
		byte[] frame = new byte[32];
		frame[0] = 0x3c;
		try (OutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(ascii("#!AMR\n"));
			for (int i = 0; i < frames; i++) {
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException("the recording can't be written", e);
		}
	}

	/** ftyp, mdat (the frames), moov: one track of the frames, a second each. */
	private static byte[] mp4(byte[] frame, int width, int height, int frames) throws IOException {
		byte[] ftyp = box("ftyp", ascii("isom"), int32(512), ascii("isomiso2mp41"));
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			samples.write(frame);
			sizes.write(int32(frame.length));
		}
		byte[] mdat = box("mdat", samples.toByteArray());
		int duration = frames * 1000;
		byte[] matrix = concat(int32(0x10000), int32(0), int32(0), int32(0), int32(0x10000), int32(0), int32(0), int32(0),
				int32(0x40000000));
		byte[] mvhd = full("mvhd", 0, int32(0), int32(0), int32(1000), int32(duration), int32(0x10000), int16(0x100),
				new byte[10], matrix, new byte[24], int32(2));
		byte[] tkhd = full("tkhd", 3, int32(0), int32(0), int32(1), int32(0), int32(duration), new byte[8], new byte[8],
				matrix, int32(width << 16), int32(height << 16));
		byte[] mdhd = full("mdhd", 0, int32(0), int32(0), int32(1000), int32(duration), int16(0x55c4), int16(0));
		byte[] hdlr = full("hdlr", 0, int32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
		byte[] vmhd = full("vmhd", 1, new byte[8]);
		byte[] dinf = box("dinf", full("dref", 0, int32(1), full("url ", 1)));
		byte[] compressor = new byte[32];
		byte[] name = ascii("Photo - JPEG");
		compressor[0] = (byte) name.length;
		System.arraycopy(name, 0, compressor, 1, name.length);
		byte[] entry = box("jpeg", new byte[6], int16(1), new byte[16], int16(width), int16(height), int32(0x480000),
				int32(0x480000), new byte[4], int16(1), compressor, int16(0x18), int16(0xffff));
		byte[] stbl = box("stbl", full("stsd", 0, int32(1), entry), full("stts", 0, int32(1), int32(frames), int32(1000)),
				full("stsc", 0, int32(1), int32(1), int32(frames), int32(1)), full("stsz", 0, int32(0), int32(frames),
						sizes.toByteArray()), full("stco", 0, int32(1), int32(ftyp.length + 8)));
		byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl))));
		return concat(ftyp, mdat, moov);
	}

	private static byte[] box(String type, byte[]... parts) {
		byte[] body = concat(parts);
		return concat(int32(body.length + 8), ascii(type), body);
	}

	private static byte[] full(String type, int flags, byte[]... parts) {
		return box(type, concat(int32(flags), concat(parts)));
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] int32(int value) {
		return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	private static byte[] int16(int value) {
		return new byte[] {(byte) (value >>> 8), (byte) value};
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}
}
