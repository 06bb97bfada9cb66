package com.cyvonia.blld.android.customer.module.scan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.scan.activity.ScanQrCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import standin.host.Host;

/**
 * The back camera of the scanner screen held over a QR code: the preview surface comes up, as the
 * view system reports it, and the camera delivers a preview frame (NV21) that shows the code.
 */
public final class ScannerCamera {

	private ScannerCamera() {
	}

	/** The scanner on top sees the code; runs until it has left the scanner screen. */
	public static void show(Host host, String text) {
		ScanQrCodeActivity scanner = host.top(ScanQrCodeActivity.class);
		TextureView surface = scanner.findViewById(R.id.surface_view);
		TextureView.SurfaceTextureListener listener = surface.getSurfaceTextureListener();
		SurfaceTexture texture = new SurfaceTexture(0);
		if (listener != null) {
			listener.onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
		}
		host.settle();
		MPScanner mpScanner = ReflectionHelpers.getField(scanner, "mpScanner");
		android.hardware.Camera camera = mpScanner.getCamera();
		android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		host.until(() -> host.top() != scanner, 10000);
		host.settle();
		texture.release();
	}

	/** A grey frame with the code black on white in its middle, as NV21 (luminance, then neutral colour). */
	static byte[] frame(String text, int width, int height) {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code;
		try {
			code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
					Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name(), EncodeHintType.MARGIN, 2));
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				frame[(top + y) * width + left + x] = (byte) (code.get(x, y) ? 16 : 235);
			}
		}
		return frame;
	}
}
