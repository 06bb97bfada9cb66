/*
 * Stand-in for the mPaaS scan SDK's MPScanner (served only from the vendor's own repository).
 * It opens the back camera with android.hardware.Camera, shows the preview on the display view,
 * and decodes the preview frames (NV21) with zxing on a background thread, inside the scan
 * region when one is set. The first code read goes to MPScanListener.onSuccess and decoding
 * stops until the next openCameraAndStartScan. Only the members ScanQrCodeActivity calls.
 */
package com.alipay.android.phone.scancode.export.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.TextureView;

import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.alipay.mobile.scansdk.ui.APTextureView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MPScanner implements Camera.PreviewCallback {

    private static final long GRAY_INTERVAL_MS = 1000;
    /** preview sizes above this are not needed for decoding */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private final MultiFormatReader reader = new MultiFormatReader();
    private MPScanListener scanListener;
    private MPImageGrayListener grayListener;
    private APTextureView displayView;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private Rect scanRegion;
    private boolean torchOn;
    private boolean previewAttached;
    private volatile boolean scanning;
    private volatile boolean decoding;
    private long lastGrayTime;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private ToneGenerator toneGenerator;

    /**
     * All kinds of code are recognised until setRecognizeType narrows them.
     */
    public MPScanner(Context context) {
        setRecognizeType(MPRecognizeType.values());
    }

    public void setRecognizeType(MPRecognizeType... types) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (MPRecognizeType type : types) {
            switch (type) {
                case QR_CODE:
                    formats.add(BarcodeFormat.QR_CODE);
                    break;
                case BAR_CODE:
                    formats.addAll(EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF));
                    break;
                case DM_CODE:
                    formats.add(BarcodeFormat.DATA_MATRIX);
                    break;
                case PDF417_CODE:
                    formats.add(BarcodeFormat.PDF_417);
                    break;
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    public void setMPScanListener(MPScanListener listener) {
        this.scanListener = listener;
    }

    public void setMPImageGrayListener(MPImageGrayListener listener) {
        this.grayListener = listener;
    }

    /**
     * The preview goes to this view as soon as its surface exists.
     */
    public void setDisplayView(APTextureView view) {
        this.displayView = view;
    }

    /**
     * Opens the back camera and starts the preview and decoding. A camera that cannot be opened
     * is reported to onError and the exception is thrown on.
     */
    public void openCameraAndStartScan() {
        if (scanListener != null) {
            scanListener.onConfiguration();
        }
        if (camera == null) {
            try {
                camera = Camera.open();
                if (camera == null) {
                    throw new RuntimeException("no back camera");
                }
                configureCamera();
            } catch (RuntimeException e) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if (scanListener != null) {
                    scanListener.onError(new MPScanError());
                }
                throw e;
            }
        }
        if (decodeThread == null) {
            decodeThread = new HandlerThread("MPScanner-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        scanning = true;
        camera.setPreviewCallback(this);
        // The preview may start before the display surface exists; the surface is then attached
        // once, when it becomes available.
        camera.startPreview();
        attachDisplay();
    }

    private void configureCamera() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int pixels = size.width * size.height;
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        // The scanner screen is portrait; the sensor is landscape.
        camera.setDisplayOrientation(90);
        torchOn = false;
        previewAttached = false;
    }

    private void attachDisplay() {
        if (displayView == null || previewAttached) {
            return;
        }
        if (displayView.isAvailable()) {
            onSurfaceReady(displayView.getSurfaceTexture());
        } else {
            displayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    onSurfaceReady(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    previewAttached = false;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private void onSurfaceReady(SurfaceTexture surface) {
        if (camera == null || previewAttached) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            previewAttached = true;
        } catch (IOException e) {
            if (scanListener != null) {
                scanListener.onError(new MPScanError());
            }
            return;
        }
        // The display view is laid out now, so the caller can measure it for the scan region.
        if (scanListener != null) {
            scanListener.onStart();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!scanning || decoding || data == null || decodeHandler == null) {
            return;
        }
        decoding = true;
        final int width = previewWidth;
        final int height = previewHeight;
        final Rect region = scanRegion;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reportGray(data, width, height);
                    String text = decode(data, width, height, region);
                    if (text != null && scanning) {
                        scanning = false;
                        if (scanListener != null) {
                            scanListener.onSuccess(new MPScanResult(text));
                        }
                    }
                } finally {
                    decoding = false;
                }
            }
        });
    }

    private void reportGray(byte[] data, int width, int height) {
        long now = SystemClock.uptimeMillis();
        if (grayListener == null || now - lastGrayTime < GRAY_INTERVAL_MS) {
            return;
        }
        lastGrayTime = now;
        // The Y plane (first width*height bytes of NV21) is the brightness; every 8th pixel is enough.
        long sum = 0;
        int count = 0;
        int size = Math.min(width * height, data.length);
        for (int i = 0; i < size; i += 8) {
            sum += data[i] & 0xff;
            count++;
        }
        if (count > 0) {
            grayListener.onGetImageGray((int) (sum / count));
        }
    }

    /**
     * The region is in preview-frame pixels, given as left, top, width (in right) and height (in
     * bottom), as ScanQrCodeActivity.getScanRect builds it; it is clipped to the frame. The crop is
     * tried as it is, then turned by 90 degrees, since a bar code held level on the portrait
     * screen lies upright in the landscape frame.
     */
    private String decode(byte[] data, int width, int height, Rect region) {
        int left = 0, top = 0, cropWidth = width, cropHeight = height;
        if (region != null) {
            left = Math.max(0, Math.min(region.left, width - 1));
            top = Math.max(0, Math.min(region.top, height - 1));
            cropWidth = Math.min(region.right, width - left);
            cropHeight = Math.min(region.bottom, height - top);
            if (cropWidth <= 0 || cropHeight <= 0) {
                left = 0;
                top = 0;
                cropWidth = width;
                cropHeight = height;
            }
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    left, top, cropWidth, cropHeight, false);
            String text = decode(source);
            if (text == null) {
                byte[] rotated = rotate(source.getMatrix(), cropWidth, cropHeight);
                text = decode(new PlanarYUVLuminanceSource(rotated, cropHeight, cropWidth,
                        0, 0, cropHeight, cropWidth, false));
            }
            return text;
        } catch (IllegalArgumentException e) {
            // A frame shorter than the preview size says (a format change while switching).
            return null;
        }
    }

    private String decode(PlanarYUVLuminanceSource source) {
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Turns a width x height luminance matrix 90 degrees clockwise. */
    private static byte[] rotate(byte[] matrix, int width, int height) {
        byte[] rotated = new byte[matrix.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = matrix[y * width + x];
            }
        }
        return rotated;
    }

    /**
     * Restricts decoding to this part of the preview frame; null scans the whole frame.
     */
    public void setScanRegion(Rect region) {
        this.scanRegion = region;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Turns the torch on or off; returns whether it is on now.
     */
    public boolean switchTorch() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        torchOn = !torchOn;
        parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return torchOn;
    }

    /** A short beep, as after a successful scan. */
    public void beep() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /**
     * Stops decoding and the preview and releases the camera.
     */
    public void closeCameraAndStopScan() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewAttached = false;
    }

    /**
     * Frees everything; the scanner is not used after this.
     */
    public void release() {
        closeCameraAndStopScan();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (displayView != null) {
            displayView.setSurfaceTextureListener(null);
        }
    }
}
