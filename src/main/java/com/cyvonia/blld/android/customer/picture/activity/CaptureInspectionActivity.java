/*
 * Runs a full-screen camera screen that shows a live preview on a SurfaceView, takes one photo,
 * saves it as picName in a pending-upload directory and returns that name to the caller. onCreate
 * reads the intent extras and wires the views, then the SurfaceCallback drives the camera's
 * lifetime: it opens the camera when the surface is created, sizes and starts the preview when the
 * surface changes, and releases the camera when the surface is destroyed. Tapping capture starts
 * autofocus, whose callback takes the picture; MyPictureCallback writes the JPEG bytes and an EXIF
 * orientation, then sets isFinish, which gates the submit button. The camera field, cameraPosition
 * (1 back, 0 front) and the zoom progress are shared by the listeners, the pinch-zoom handler and
 * the save code.
 */
package com.cyvonia.blld.android.customer.picture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.picture.utils.CAMPara;
import com.cyvonia.blld.android.customer.picture.utils.CameraUtil;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拍照界面  默认摄像头后置
 *
 */
public class CaptureInspectionActivity extends BaseWatcherActivity {
	public final static String INTENT_LISTVIEW_POSITION = "listview_position";
	/**
	 * onActivityResult replaces imgInspectionNameList only for an OK result that carries this
	 * request code.
	 */
	private final static int FORRESULT_REQUESTCODE_PHOTO_PREVIEW = 11;
	/**
	 * Intent extra that selects the starting camera: 1 opens the back camera and 0 the front one.
	 * onCreate uses 1 when the extra is absent.
	 */
	public final static String CAMERA_POSITION = "camera_position";
	/**
	 * Same text as the literal key that onCreate reads and that submitOnclick writes into the
	 * result intent.
	 */
	public final static String PIC_NAME = "picname";
	public static final String TYPE = "type";

	private SurfaceView surfaceView;
	private TextView cancel;
	private TextView submit;

	/**
	 * Shared by alterCameraPosition and the flash listener. The other methods work on a local
	 * Parameters object instead.
	 */
	private Parameters parameters = null;
	/**
	 * Null until surfaceCreated opens a camera. It is null again after surfaceDestroyed, or
	 * briefly while alterCameraPosition reopens the camera. Every handler that touches it, except
	 * setParaWithoutPro, checks for null first.
	 */
	protected Camera camera;

	private ImageView img_camera = null;
	private ImageView img_return = null;
	private ImageView img_confirm = null;
	private ImageView img_flashlight = null;
	private ImageView img_camera_alter = null;
	private ImageView img_splash_up = null;
	private ImageView img_splash_down = null;

	private LayoutProportion proportion = null;
	private BLApp app = null;
	Bundle bundle = null;

	private Animation animation_down_exit;
	private Animation animation_up_exit;

	private int screenWidth;// 屏幕宽度
	private int screenHeight;// 屏幕高度
	/**
	 * Tracks whether torch mode is on, so the flash button toggles between torch and off.
	 */
	private boolean isFlashLightOpen = false;
	/**
	 * Set true in surfaceDestroyed and false once surfaceCreated has opened a camera. The delayed
	 * runnable in cancelOnclick checks it so that it does not restart the preview on a released
	 * camera.
	 */
	private boolean hasCameraReleased = false;
	/**
	 * Cleared by hideImgSplash once the preview has a camera attached.
	 */
	private boolean isFirstShowSurface = true;
	private ArrayList<String> imgInspectionNameList = null;
	/**
	 * Becomes true only after saveToSDCard has written the file. submitOnclick refuses to return a
	 * result until then.
	 */
	protected boolean isFinish = false;
	/**
	 * Changed by alterCameraPosition and by the fallback in surfaceCreated, and reset to 1 in
	 * onConfigurationChanged. saveToSDCard reads it to choose between the back and front EXIF
	 * mappings.
	 */
	protected int cameraPosition = 1;// 1 为后置摄像头，0 为前置摄像头
	/**
	 * Finger distance recorded when the second pointer goes down, compared with the distance when
	 * a pointer lifts.
	 */
	private double nLenStart = 0;
	protected SurfaceHolder holder;
	/**
	 * Surface width and height recorded in surfaceChanged. setPara and setParaWithoutPro size the
	 * camera from them, so both are 0 until the first surfaceChanged.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Largest zoom index; surfaceChanged replaces a reported value of 0 or less with 20.
	 */
	private int maxzoom;
	/**
	 * One fifth of maxzoom, using integer division. For example, maxzoom 30 gives a step of 6,
	 * while maxzoom 4 gives 0, which makes pinching change nothing.
	 */
	private int zoomStep;
	/**
	 * Current zoom index, kept within 0..maxzoom by onTouchEvent.
	 */
	int progress = 0;
	private String picPath;
	protected String picName;
	private int positionOfUncollectedList;
	/**
	 * Flips on every surfaceChanged call and selects which argument order is passed to
	 * CameraUtil.getCloselyPreSize. It is not derived from the display.
	 */
	private boolean isPortrait = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the screen without opening the camera; the camera is opened later, when the
		// surface exists and surfaceCreated runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_checkout);
		app = (BLApp) getApplication();
		proportion = app.getProportion();
		WindowManager wm = (WindowManager) CaptureInspectionActivity.this.getSystemService(Context.WINDOW_SERVICE);
		// 屏幕宽
		this.screenWidth = wm.getDefaultDisplay().getWidth();
		// 屏幕高
		this.screenHeight = wm.getDefaultDisplay().getHeight();

		Intent intent = getIntent();
		if (intent != null) {
			// A missing list is replaced with an empty one so that later code always sees a
			// non-null list.
			imgInspectionNameList = intent.getStringArrayListExtra("imgNameList");
			if (null == imgInspectionNameList) {
				imgInspectionNameList = new ArrayList<>();
			}
			positionOfUncollectedList = intent.getIntExtra(INTENT_LISTVIEW_POSITION, 0);// 默认是取第一个item
			cameraPosition = intent.getIntExtra(CAMERA_POSITION, 1);
			picName = intent.getStringExtra("picname");
		}
		// camera_checkout.xml视图布局加载
		initViews();

		initLoginoutView();

		boolean isFlashlightAvailable = false;

		// 是否硬件支持对闪关灯操作的验证
		FeatureInfo[] infoList = getPackageManager().getSystemAvailableFeatures();
		// Scans the system feature list for FEATURE_CAMERA_FLASH; when it is absent, the flash
		// button is removed.
		for (FeatureInfo info : infoList) {
			if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) {
				isFlashlightAvailable = true;
				break;
			}
		}
		if (isFlashlightAvailable == false) {
			img_flashlight.setVisibility(View.GONE);
		}
		// 获取设备摄像头总数,若为一个则切换摄像头按钮不显示
		if (this.getCameraCount() <= 1) {
			img_camera_alter.setVisibility(View.GONE);
			// Forcing the back position means surfaceCreated takes the Camera.open() path instead
			// of searching for a front camera.
			cameraPosition = 1;
		}

		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		holder = surfaceView.getHolder();// 取得holder
		// Push buffers are required for camera preview surfaces on older platforms; newer
		// platforms set this type themselves and ignore the call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);
		// From here on, the callback's create, change and destroy events open, configure and
		// release the camera.
		holder.addCallback(new SurfaceCallback());// holder增加一个回调函数
		// Allows all four rotations, which getPreviewDegree, getRealDegree and getFrontRealDegree
		// each map to a value.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	private void initViews() {
		// Runs again from onConfigurationChanged after a new setContentView, because the new
		// layout inflates new view objects that need their listeners attached again.
		img_camera = (ImageView) findViewById(R.id.img_camera);
		img_flashlight = (ImageView) findViewById(R.id.img_flashlight);
		img_camera_alter = (ImageView) findViewById(R.id.img_befor_after_alter);
		img_return = (ImageView) findViewById(R.id.img_return);
		img_confirm = (ImageView) findViewById(R.id.img_confirm);
		img_splash_up = (ImageView) findViewById(R.id.img_splash_up);
		img_splash_down = (ImageView) findViewById(R.id.img_splash_down);
		cancel = (TextView) findViewById(R.id.cancel_text);
		submit = (TextView) findViewById(R.id.submit_text);
		LayoutParams la_up = img_splash_up.getLayoutParams();
		// Sets the top splash half to half of the area below the title. For example, a layoutH of
		// 1800 and a titleH of 120 give (1800 - 120) / 2 = 840.
		la_up.height = (proportion.layoutH - proportion.titleH) / 2;
		img_return.setOnClickListener(new btnReturnClickListener());
		img_confirm.setOnClickListener(new btnConfirmClickListener());
		img_camera.setOnClickListener(new btnCameraClickListener());
		img_flashlight.setOnClickListener(new btnFlashLightClickListener());
		img_camera_alter.setOnClickListener(new btnAlterClickListener());
		cancel.setOnClickListener(new cancelOnclick());
		submit.setOnClickListener(new submitOnclick());
	}

	public void initLoginoutView() {

		// Loads the two exit animations that hideImgSplash attaches to the splash halves.
		this.animation_up_exit = AnimationUtils.loadAnimation(this, R.anim.camerasplash_up_exit);
		this.animation_down_exit = AnimationUtils.loadAnimation(this, R.anim.camerasplash_down_exit);
	}

	/**
	 * 隐藏曝光区
	 */
	public void hideImgSplash() {
		// Each animation is attached before its view is hidden, so the two halves slide out when
		// the preview first gets a camera.
		img_splash_up.setAnimation(animation_up_exit);
		img_splash_up.setVisibility(View.GONE);
		img_splash_down.setAnimation(animation_down_exit);
		img_splash_down.setVisibility(View.GONE);
		isFirstShowSurface = false;
	}

	protected void returnForwardActivity() {
		finish();
	}

	private void alterCameraPosition() {
		// Swaps between the front and back cameras. It stops and releases the current camera,
		// opens the other one by index, reapplies the sizes for mWidth, sets the orientation,
		// restarts the preview, and records the new cameraPosition. The switch button is hidden in
		// onCreate when there is at most one camera.
		if (getCameraCount() >= 1) {
			if (camera != null) {
				if (cameraPosition == 1) {
					camera.stopPreview();
					// The current camera is released before the other index is opened. If the open
					// fails, the RuntimeException branch shows a toast and finishes the activity.
					camera.release();
					camera = null;
					try {
						camera = Camera.open(FindFrontCamera());
						camera.setPreviewDisplay(holder);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						T.showLong(BLApp.getInstance(), "请重新尝试拍照");
						finish();
						return;
					}
					setParaWithoutPro();
					camera.setDisplayOrientation(getPreviewDegree(this));
					camera.startPreview();
					cameraPosition = 0;
				} else {
					camera.stopPreview();
					camera.release();
					camera = null;
					try {
						camera = Camera.open(FindBackCamera());
						camera.setPreviewDisplay(holder);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						T.showLong(BLApp.getInstance(), "请重新尝试拍照");
						finish();
						return;
					}
					setParaWithoutPro();
					camera.setDisplayOrientation(getPreviewDegree(this));
					camera.startPreview();
					cameraPosition = 1;
				}
				// A second pass overrides the preview size with the one whose ratio is closest to
				// the screen, passing true for the portrait flag. The preview is stopped around
				// setParameters because the preview size cannot change while the preview is
				// running.
				parameters = camera.getParameters();
				Size size = CameraUtil.getCloselyPreSize(true, screenWidth, screenHeight,
						parameters.getSupportedPreviewSizes());
				parameters.setPreviewSize(size.width, size.height);

				try {
					camera.stopPreview();
					camera.setParameters(parameters);
					camera.startPreview();
				} catch (Throwable e1) {
					// Records the failure on the application object before closing the screen.
					BLApp.getInstance().setConfigIsCustomCameraFailed(true);
					T.showLong(BLApp.getInstance(), "请重新尝试拍照");
					finish();
				}
			}
		}
	}

	protected int FindFrontCamera() {
		// Scans the cameras in index order and returns the first front-facing index, or -1 if
		// there is none. Below API 9 the count stays 0, so the result is -1.
		int cameraCount = 0;
		CameraInfo cameraInfo = new CameraInfo();
		if (Build.VERSION.SDK_INT >= 9) {
			cameraCount = Camera.getNumberOfCameras();
		}
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return camIdx;
			}
		}
		return -1;
	}

	protected int FindBackCamera() {
		// Same scan as FindFrontCamera, but for the first back-facing index; -1 when there is none
		// or below API 9.
		int cameraCount = 0;
		if (Build.VERSION.SDK_INT >= 9) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraCount = Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					return camIdx;
				}
			}
		}
		return -1;
	}

	private int getCameraCount() {
		// Reports 0 below API 9, so the switch button is hidden on such devices.
		int cameraCount = 0;
		if (Build.VERSION.SDK_INT >= 9) {
			cameraCount = Camera.getNumberOfCameras();
		}
		return cameraCount;
	}

	private final class SurfaceCallback implements Callback {
		/**
		 * Opens the camera and attaches it to the surface, but does not start the preview;
		 * surfaceChanged starts it. Any failure shows a toast and finishes the activity.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (cameraPosition == 0) {
					try {
						// If the front camera cannot be opened, this falls back to the default
						// back camera. cameraPosition becomes 1, so the saved photo gets the
						// back-camera EXIF mapping.
						camera = Camera.open(FindFrontCamera());
					} catch (Throwable e) {
						camera = Camera.open();
						cameraPosition = 1;
					}
				} else {
					// Camera.open() without an index opens the first back-facing camera.
					camera = Camera.open();// 默认打开后置摄像头
				}
				camera.setPreviewDisplay(holder);// 通过surfaceview显示取景画面
				hideImgSplash();
				hasCameraReleased = false;
			} catch (Exception e) {
				e.printStackTrace();
				T.showLong(BLApp.getInstance(), "请重新尝试拍照");
				finish();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Configures the camera in two passes. The first sets the preview and picture sizes
			// that CAMPara derives from the surface width, with a fallback; the second overrides
			// only the preview size with the screen-ratio choice. Then it sets the display
			// rotation and starts the preview.
			if (camera != null) {
				mWidth = width;
				mHeight = height;
				Parameters parameters = camera.getParameters();
				Size size = CAMPara.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(), width);
				maxzoom = parameters.getMaxZoom();
				CAMLog.v("respon", "maxzoom=" + maxzoom);
				if (maxzoom <= 0)
					maxzoom = 20;

				// For example, maxzoom 22 gives a step of 4, so five spreads from 0 reach 20 and a
				// sixth is capped at 22.
				zoomStep = maxzoom / 5;
				CAMLog.v("respon", "maxzoom=" + maxzoom + " zoomStep=" + zoomStep);
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					Size pictureSize = CAMPara.getInstance().getPictureSize(parameters.getSupportedPictureSizes(),
							width);
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
					try {
						camera.setParameters(parameters);
					} catch (Throwable e) {
						// After a rejection, the code reloads fresh parameters, which drops the
						// rejected picture size, and retries with only getBestPreviewSize. This
						// retry sits outside the try block.
						parameters = camera.getParameters();
						Size bestPreviewSize = getBestPreviewSize(parameters, width, height);
						if (bestPreviewSize != null) {
							parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
							camera.setParameters(parameters);
						}
					}
				}
				parameters = camera.getParameters();
				Size tsize = null;
				// The first call passes (true, width, height) and the next passes (false, height,
				// width), alternating from then on.
				if (isPortrait) {
					tsize = CameraUtil.getCloselyPreSize(true, screenWidth, screenHeight,
							parameters.getSupportedPreviewSizes());
					isPortrait = false;
				} else {
					tsize = CameraUtil.getCloselyPreSize(false, screenHeight, screenWidth,
							parameters.getSupportedPreviewSizes());
					isPortrait = true;
				}
				parameters.setPreviewSize(tsize.width, tsize.height);
				camera.setParameters(parameters);
				camera.setDisplayOrientation(getPreviewDegree(CaptureInspectionActivity.this));
				camera.startPreview();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clears the preview callback, stops the preview and releases the camera. Setting the
			// camera to null makes the click, zoom and flash handlers do nothing until a new
			// surface is created.
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				hasCameraReleased = true;
				camera = null;
				surfaceView = null;
			}
		}
	}

	private final class autoFocusCallback implements AutoFocusCallback {

		public void onAutoFocus(boolean success, Camera camera) {
			// Takes the picture whether or not focus succeeded, using the activity's camera field.
			// Only the JPEG callback, the third argument, is supplied, so the data passed on is
			// JPEG bytes.
			CaptureInspectionActivity.this.camera.takePicture(null, null, new MyPictureCallback());
		}
	}

	private final class MyPictureCallback implements PictureCallback {

		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// Stopping the preview leaves the captured frame on screen while cancel and submit
				// are shown.
				camera.stopPreview();
				saveToSDCard(data);
			} catch (Exception e) {
				e.printStackTrace();
				T.showShort(CaptureInspectionActivity.this, "请重新尝试拍照");
				// On failure, capture and switching are enabled again so the user can retry.
				img_camera.setClickable(true);
				img_camera_alter.setClickable(true);
			}
		}
	}

	/**
	 * 保存图片
	 *
	 * @param data
	 * @throws IOException
	 */
	public void saveToSDCard(byte[] data) throws IOException {
		// Resolves the pending-upload directory and writes the JPEG bytes as picName. It then
		// stores an EXIF orientation based on the current display rotation and the camera in use.
		// The result is left for submitOnclick to return.
		Date date = new Date();
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		String path = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);

		if (path != null && !"".equals(path)) {
			File MFile = new File(path);
			if (!MFile.exists()) {
				// mkdir creates only the last path component. If it fails, opening the stream
				// below throws FileNotFoundException, which is an IOException.
				MFile.mkdir();
			}
			// A missing picname extra makes the string concatenation produce a file named null.
			final File file = new File(path + File.separator + picName);
			try {
				// Errors while creating the file are swallowed; errors while opening or writing it
				// throw to onPictureTaken.
				file.createNewFile();
			} catch (IOException e) {
			}
			try {
				OutputStream output = new FileOutputStream(file);
				BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(output);
				try {
					bufferedoutputstream.write(data);
				} finally {
					// Closing the buffered stream flushes it first, so the bytes reach the file
					// before the raw stream is closed.
					bufferedoutputstream.close();
					output.close();
				}
			} catch (IOException e) {
				// A partial file is removed, and the exception reaches onPictureTaken, which
				// re-enables the buttons.
				file.delete();
				throw e;
			}

			ExifInterface exifInterface = new ExifInterface(path + File.separator + picName);
			// Uses EXIF orientation codes. For example, at ROTATION_0 the back camera stores
			// ROTATE_90 (6) and the front camera stores ROTATE_270 (8).
			if (cameraPosition == 1) {
				exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getRealDegree()));
			} else {
				exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(this.getFrontRealDegree()));
			}
			try {
				exifInterface.saveAttributes();
			} catch (IOException e) {
			}
			// Set once the photo is written. When no directory path is returned, the failure
			// throws to onPictureTaken.
			isFinish = true;
		} else {
			throw new IOException("No storage directory");
		}

	}

	/**
	 * 获取距离屏幕大小最接近的Size
	 *
	 * @param isPortrait
	 * @param screenWidth
	 * @param screenHeight
	 * @param supportedPreviewSizes
	 * @return
	 */
	public static Size getCloselyPreSize(boolean isPortrait, int screenWidth, int screenHeight,
			List<Size> supportedPreviewSizes) {

		// For a portrait screen, the width and height are swapped so that the target matches the
		// landscape sizes that cameras report. An exact size match is returned first. Otherwise
		// the closest aspect ratio wins, and ties keep the earlier entry because the comparison is
		// strict. For example, 1080x1920 portrait becomes a target of 1920x1080 (1.778), which
		// picks 1280x720 over 640x480 (1.333). An empty list returns null.
		int tempScreenWidth = screenWidth;
		int tempScreenHeight = screenHeight;
		if (isPortrait) {
			tempScreenWidth = screenHeight;
			tempScreenHeight = screenWidth;
		}
		// 已知屏幕的宽高，想要在列表里找到一个与之相契合的尺寸
		float targetRatio = (float) tempScreenWidth / tempScreenHeight;

		Size closelyPreSize = null;
		float minDiff = Float.MAX_VALUE;

		for (Size size : supportedPreviewSizes) {
			if (size.width == tempScreenWidth && size.height == tempScreenHeight) { // 如果列表里正好有一个大小跟当前屏幕大小一样的尺寸，直接返回一个一样大小的尺寸。
				return size;
			}
		}

		// 没有大小完全一致的尺寸时，取宽高比最接近的尺寸
		for (Size size : supportedPreviewSizes) {
			float ratio = (float) size.width / size.height;
			if (Math.abs(ratio - targetRatio) < minDiff) {
				closelyPreSize = size;
				minDiff = Math.abs(ratio - targetRatio);
			}
		}
		return closelyPreSize;
	}

	/**
	 * 最合适的预览尺寸
	 *
	 * @param parameters
	 * @param w
	 * @param h
	 * @return
	 */
	private Size getBestPreviewSize(Camera.Parameters parameters, int w, int h) {
		// The score (h - width) + (w - height) equals (w + h) - (width + height). The method
		// therefore returns the size with the largest width plus height, whatever w and h are. For
		// example, with w 1080 and h 1920, 3840x2160 scores -3000 and beats 1920x1080 at 0. An
		// empty list returns null.
		parameters.getSupportedPreviewSizes();
		Size result = null;
		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (result == null) {
				result = size;
			} else {
				if (((h - size.width) + (w - size.height)) < ((h - result.width) + (w - result.height))) {
					result = size;
				}
			}
		}

		return result;
	}

	/**
	 * 提供一个静态方法，用于根据手机方向获得相机预览画面旋转的角度
	 *
	 * @param activity
	 * @return
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// Maps the display rotation to the preview rotation: 0→90, 90→0, 180→270, 270→180. The
		// same mapping is applied to both the front and back cameras; any other value leaves 0.
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {

		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		return degree;
	}

	public int getRealDegree() {
		// Returns EXIF orientation codes, not degrees. ROTATION_90 yields 0, which is the EXIF
		// undefined value.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		// 根据手机的方向计算写入照片的 Exif 方向值
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		case Surface.ROTATION_270:
			degree = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		}
		return degree;
	}

	public int getFrontRealDegree() {
		// Differs from getRealDegree only at ROTATION_0 and ROTATION_180, where ROTATE_270 and
		// ROTATE_90 are swapped.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		// 根据手机的方向计算前置摄像头照片的 Exif 方向值
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case Surface.ROTATION_270:
			degree = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		}
		return degree;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == FORRESULT_REQUESTCODE_PHOTO_PREVIEW) {
			imgInspectionNameList = data.getStringArrayListExtra("imgNameList");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back-key down event (repeat count 0) closes the screen. The event is
		// consumed, so the default back handling does not also run; key-up events and repeats go
		// to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			returnForwardActivity();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs only when the manifest declares that this activity handles configuration changes.
		// Both orientations load the same layout, so all views, listeners and the surface callback
		// are rebuilt as in onCreate. cameraPosition is forced to 1 regardless of the intent
		// extra.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
			setContentView(R.layout.camera_checkout);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
			setContentView(R.layout.camera_checkout);
		}
		app = (BLApp) getApplication();
		proportion = app.getProportion();
		Intent intent = getIntent();
		if (intent != null) {
			imgInspectionNameList = intent.getStringArrayListExtra("imgNameList");
			if (null == imgInspectionNameList) {
				imgInspectionNameList = new ArrayList<>();
			}
			positionOfUncollectedList = intent.getIntExtra(INTENT_LISTVIEW_POSITION, 0);// 默认是取第一个item
			picName = intent.getStringExtra("picname");
		}
		// camera_checkout.xml视图布局加载
		initViews();

		initLoginoutView();

		boolean isFlashlightAvailable = false;

		// 是否硬件支持对闪关灯操作的验证
		FeatureInfo[] infoList = getPackageManager().getSystemAvailableFeatures();
		for (FeatureInfo info : infoList) {
			if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) {
				isFlashlightAvailable = true;
				break;
			}
		}
		if (isFlashlightAvailable == false) {
			img_flashlight.setVisibility(View.GONE);
		}
		// 获取设备摄像头总数,若为一个则切换摄像头按钮不显示
		if (this.getCameraCount() <= 1) {
			img_camera_alter.setVisibility(View.GONE);
		}

		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		holder = surfaceView.getHolder();// 取得holder
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);
		holder.addCallback(new SurfaceCallback());// holder增加一个回调函数
		cameraPosition = 1;
	}

	/**
	 * 监听用户所有触控动作
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pinch zoom. The second finger going down records the start distance. A pointer lifting
		// while two are down compares distances: spreading adds zoomStep, and pinching subtracts
		// it.
		int pointCount = event.getPointerCount(); // 触控点的个数
		/** 点有2个，而且动作为双指按下 */
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && 2 == pointCount) {
			// 根据勾股定理，获取2点的直线距离
			int tempX = Math.abs((int) event.getX(0) - (int) event.getX(1));
			int tempY = Math.abs((int) event.getY(0) - (int) event.getY(1));
			// The distance is computed from coordinates truncated to whole pixels.
			nLenStart = Math.sqrt((double) tempX * tempX + (double) tempY * tempY);
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && 2 == pointCount) {
			double nLenEnd;
			int tempX = Math.abs((int) event.getX(0) - (int) event.getX(1));
			int tempY = Math.abs((int) event.getY(0) - (int) event.getY(1));
			nLenEnd = Math.sqrt((double) tempX * tempX + (double) tempY * tempY);
			// 两指距离变大则放大，否则缩小
			if (nLenEnd > nLenStart) {
				this.progress = (this.progress + this.zoomStep);
				// When a step would pass maxzoom, progress is pinned to maxzoom and applied. For
				// example, with maxzoom 22 and step 4, progress 20 becomes 22 and zoom becomes 22.
				if (this.progress <= maxzoom) {
					this.setPara(this.progress);
				} else {
					this.progress = maxzoom;
					this.setPara(this.progress);
				}
			} else {
				this.progress = (this.progress - this.zoomStep);
				if (this.progress >= 0) {
					this.setPara(this.progress);
				} else {
					// A result below zero is pinned to 0 without calling setPara. For example,
					// progress 2 with step 4 becomes 0, but the camera keeps its previous zoom.
					this.progress = 0;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	public void setPara(int j) {
		// Reapplies the CAMPara preview and picture sizes for mWidth together with zoom j. If the
		// camera rejects these, the fallback sets only the best preview size, so the zoom is not
		// applied.
		if (camera == null)
			return;
		Parameters parameters = camera.getParameters();
		Size size = CAMPara.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(), this.mWidth);
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
			Size pictureSize = CAMPara.getInstance().getPictureSize(parameters.getSupportedPictureSizes(), this.mWidth);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			try {
				parameters.setZoom(j);
				camera.setParameters(parameters);
			} catch (Throwable e) {
				parameters = camera.getParameters();
				Size bestPreviewSize = getBestPreviewSize(parameters, mWidth, mHeight);
				if (bestPreviewSize != null) {
					parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
					camera.setParameters(parameters);
				}
			}
		}
	}

	private void setParaWithoutPro() {
		// Same sizing as setPara but without zoom. It does not check for a null camera, so callers
		// must have opened one. The progress field is not reset, so it can differ from the new
		// camera's zoom.
		Parameters parameters = camera.getParameters();
		Size size = CAMPara.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(), this.mWidth);
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
			Size pictureSize = CAMPara.getInstance().getPictureSize(parameters.getSupportedPictureSizes(), this.mWidth);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			try {
				camera.setParameters(parameters);
			} catch (Throwable e) {
				parameters = camera.getParameters();
				Size bestPreviewSize = getBestPreviewSize(parameters, mWidth, mHeight);
				if (bestPreviewSize != null) {
					parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
					camera.setParameters(parameters);
				}
			}
		}
	}

	public class btnCameraClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			// Disables capture and switching until the capture ends, then starts autofocus, whose
			// callback takes the picture. The return and capture buttons make way for cancel and
			// submit.
			if (camera != null) {
				img_camera.setClickable(false);
				img_camera_alter.setClickable(false);
				camera.autoFocus(new autoFocusCallback());// 自动对焦
				cancel.setVisibility(View.VISIBLE);
				submit.setVisibility(View.VISIBLE);
				img_return.setVisibility(View.GONE);
				img_camera.setVisibility(View.GONE);
			}
		}
	}

	private class btnReturnClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			returnForwardActivity();
		}
	}

	private class btnConfirmClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
		}
	}

	private class btnFlashLightClickListener implements android.view.View.OnClickListener {
		/**
		 * Torch mode keeps the light on continuously during the preview, not only at the moment of
		 * capture.
		 */
		public void onClick(View v) {
			if (camera != null) {
				parameters = camera.getParameters();
				if (isFlashLightOpen == true) {
					img_flashlight.setBackgroundResource(R.drawable.photo_flash_o);
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
					isFlashLightOpen = false;
				} else {
					img_flashlight.setBackgroundResource(R.drawable.photo_flash_c);
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
					isFlashLightOpen = true;
				}
			}
		}
	}

	private class btnAlterClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			alterCameraPosition();
		}
	}

	/**
	 * 取消
	 *
	 */
	public class cancelOnclick implements android.view.View.OnClickListener {
		public void onClick(View arg0) {
			// Restores the capture controls. After 200 ms, on the thread that created the Handler,
			// it restarts the preview and re-enables the buttons, but only if the camera is still
			// open.
			img_return.setVisibility(View.VISIBLE);
			img_camera.setVisibility(View.VISIBLE);

			cancel.setVisibility(View.GONE);
			submit.setVisibility(View.GONE);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (camera != null && !hasCameraReleased) {
						camera.startPreview();
						img_camera.setClickable(true);
						img_camera_alter.setClickable(true);
					}
				}
			}, 200);
		}
	}

	private class submitOnclick implements android.view.View.OnClickListener {
		public void onClick(View v) {
			// Returns picName as the result only once saveToSDCard has set isFinish; before that,
			// it only shows a saving message.
			if (isFinish) {
				Intent intent = new Intent();
				intent.putExtra("picname", picName);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				T.showShort(CaptureInspectionActivity.this, "正在保存···");
			}

		}
	}
}
