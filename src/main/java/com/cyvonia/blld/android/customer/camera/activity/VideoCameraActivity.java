package com.cyvonia.blld.android.customer.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.picture.activity.CaptureInspectionActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.CAMPara;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;
import com.ysbing.ypermission.PermissionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 拍照/录像界面，默认后置摄像头。拍照模式轻触快门拍照；录像模式点击快门开始、再点结束，最长 MAX_DURATION。
 * 输入：picname 照片文件名，function 当前功能，camera_position（1 后置，0 前置）。
 * 点“使用”返回 RESULT_OK：type 0 为照片，已保存为 FileUtils.getWaitUpImagePathDir(waitImgPathDir)/picname，
 * 并带 picname 和 picpath；type 1 为视频，picinfo 为 PicInfo（mp4 与缩略图在同一目录）。
 * 与 CaptureInspectionActivity 共用 extra 名、预览尺寸和预览角度的计算
 */
public class VideoCameraActivity extends BaseWatcherActivity {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	/** 录像最长时间（毫秒） */
	private static final int MAX_DURATION = 15 * 1000;
	private static final int TIMER_INTERVAL = 500;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private ImageView img_return;
	private ImageView img_flashlight;
	private ImageView img_camera_alter;
	private ImageView img_camera;
	private TextView tv_mode_photo;
	private TextView tv_mode_video;
	private View mode_lay;
	private TextView tv_record_time;
	private TextView cancel;
	private TextView submit;

	private Camera camera;
	private int cameraId;
	private int cameraPosition = 1;// 1 为后置摄像头，0 为前置摄像头
	private int screenWidth;
	private int screenHeight;
	private boolean isFlashLightOpen = false;
	/** 手机当前方向（度），用于照片和视频的旋转 */
	private int deviceOrientation = 0;
	private OrientationEventListener orientationListener;

	private String picName;
	private String function;
	private String waitDir;
	private int mode = TYPE_PHOTO;
	/** 正在对焦/拍照/保存 */
	private boolean isTaking;
	/** 已拍好（照片已保存或视频已录完），等待“使用”或“重拍” */
	private boolean hasResult;

	private MediaRecorder mediaRecorder;
	private boolean isRecording;
	private long recordStartTime;
	private String videoFileId;
	private String videoPath;
	private String thumbId;
	private String thumbPath;
	private long videoDuration;

	private final Handler timerHandler = new Handler();
	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			tv_record_time.setText(CommonUtil.stringForTime(SystemClock.elapsedRealtime() - recordStartTime));
			timerHandler.postDelayed(this, TIMER_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_video_camera);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		Intent intent = getIntent();
		picName = intent.getStringExtra(CaptureInspectionActivity.PIC_NAME);
		function = intent.getStringExtra("function");
		cameraPosition = intent.getIntExtra(CaptureInspectionActivity.CAMERA_POSITION, 1);

		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation != ORIENTATION_UNKNOWN) {
					deviceOrientation = orientation;
				}
			}
		};

		waitDir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		if (StringUtil.isEmpty(waitDir)) {
			T.showShort(this, "存储卡不存在");
			finish();
			return;
		}
		new File(waitDir).mkdirs();

		initViews();
		initFeatures();

		holder = surfaceView.getHolder();
		holder.setKeepScreenOn(true);
		holder.addCallback(new SurfaceCallback());
	}

	private void initViews() {
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		img_return = (ImageView) findViewById(R.id.img_return);
		img_flashlight = (ImageView) findViewById(R.id.img_flashlight);
		img_camera_alter = (ImageView) findViewById(R.id.img_befor_after_alter);
		img_camera = (ImageView) findViewById(R.id.img_camera);
		mode_lay = findViewById(R.id.mode_lay);
		tv_mode_photo = (TextView) findViewById(R.id.tv_mode_photo);
		tv_mode_video = (TextView) findViewById(R.id.tv_mode_video);
		tv_record_time = (TextView) findViewById(R.id.tv_record_time);
		cancel = (TextView) findViewById(R.id.cancel_text);
		submit = (TextView) findViewById(R.id.submit_text);

		img_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goback();
			}
		});
		img_flashlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFlashLight();
			}
		});
		img_camera_alter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRecording && !hasResult && !isTaking) {
					cameraPosition = cameraPosition == 1 ? 0 : 1;
					releaseCamera();
					openCamera();
					startPreview();
				}
			}
		});
		img_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShutterClick();
			}
		});
		tv_mode_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(TYPE_PHOTO);
			}
		});
		tv_mode_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(TYPE_VIDEO);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retake();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitResult();
			}
		});
		setMode(TYPE_PHOTO);
		showResultButtons(false);
	}

	/**
	 * 没有闪光灯时隐藏闪光灯按钮，只有一个摄像头时隐藏切换按钮
	 */
	private void initFeatures() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			img_flashlight.setVisibility(View.GONE);
		}
		if (Camera.getNumberOfCameras() <= 1) {
			img_camera_alter.setVisibility(View.GONE);
			cameraPosition = 1;
		}
	}

	private void setMode(int newMode) {
		if (isRecording || hasResult || isTaking) {
			return;
		}
		mode = newMode;
		tv_mode_photo.setTextColor(mode == TYPE_PHOTO ? Color.parseColor("#ED9F01") : Color.WHITE);
		tv_mode_video.setTextColor(mode == TYPE_VIDEO ? Color.parseColor("#ED9F01") : Color.WHITE);
		img_camera.setSelected(false);
		tv_record_time.setVisibility(View.GONE);
	}

	/**
	 * 拍好后显示“重拍”“使用”，隐藏快门和模式切换
	 */
	private void showResultButtons(boolean show) {
		cancel.setVisibility(show ? View.VISIBLE : View.GONE);
		submit.setVisibility(show ? View.VISIBLE : View.GONE);
		img_camera.setVisibility(show ? View.GONE : View.VISIBLE);
		mode_lay.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceCreated(SurfaceHolder holder) {
			openCamera();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// With a shot waiting, the screen keeps the frozen frame instead of a live preview.
			if (!hasResult) {
				startPreview();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (isRecording) {
				stopRecording();
			}
			releaseCamera();
		}
	}

	private int findCamera(int facing) {
		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	private void openCamera() {
		int facing = cameraPosition == 0 ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		cameraId = findCamera(facing);
		if (cameraId < 0) {
			cameraId = 0;
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
			T.showShort(this, getString(R.string.camera_open_error));
			finish();
		}
	}

	/**
	 * 设置预览和照片尺寸、对焦方式，开始预览
	 */
	private void startPreview() {
		if (camera == null) {
			return;
		}
		Parameters parameters = camera.getParameters();
		Size previewSize = CaptureInspectionActivity.getCloselyPreSize(true, screenWidth, screenHeight,
				parameters.getSupportedPreviewSizes());
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		Size pictureSize = CAMPara.getInstance().getPictureSize(parameters.getSupportedPictureSizes(), screenWidth);
		if (pictureSize != null) {
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		try {
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			// A camera that refuses these sizes keeps its own defaults.
			e.printStackTrace();
		}
		camera.setDisplayOrientation(CaptureInspectionActivity.getPreviewDegree(this));
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			T.showShort(this, getString(R.string.camera_open_error));
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		isFlashLightOpen = false;
		img_flashlight.setBackgroundResource(R.drawable.photo_flash_o);
	}

	/**
	 * 照片或视频需要转过的角度，使其与拿手机的方向一致
	 */
	private int getCaptureRotation() {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int orientation = (deviceOrientation + 45) / 90 * 90 % 360;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - orientation + 360) % 360;
		}
		return (info.orientation + orientation) % 360;
	}

	private void switchFlashLight() {
		if (camera == null) {
			return;
		}
		Parameters parameters = camera.getParameters();
		if (isFlashLightOpen) {
			img_flashlight.setBackgroundResource(R.drawable.photo_flash_o);
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			isFlashLightOpen = false;
		} else {
			img_flashlight.setBackgroundResource(R.drawable.photo_flash_c);
			// Torch mode keeps the light on during preview and recording.
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			isFlashLightOpen = true;
		}
		camera.setParameters(parameters);
	}

	private void onShutterClick() {
		if (camera == null || hasResult || isTaking) {
			return;
		}
		if (mode == TYPE_PHOTO) {
			takePicture();
		} else if (isRecording) {
			stopRecording();
		} else {
			Helper.getPermission(this, new String[] { Manifest.permission.RECORD_AUDIO },
					new PermissionManager.PermissionsListener() {
						@Override
						public void onPermissionGranted() {
							startRecording();
						}

						@Override
						public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
							super.onPermissionDenied(noPermissions);
							Helper.showGoSettingDlg(VideoCameraActivity.this, noPermissions);
						}
					});
		}
	}

	private void takePicture() {
		isTaking = true;
		img_camera_alter.setClickable(false);
		Parameters parameters = camera.getParameters();
		parameters.setRotation(getCaptureRotation());
		camera.setParameters(parameters);
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera focusCamera) {
				// The shot is taken whether or not focus succeeded.
				focusCamera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera pictureCamera) {
						// The preview stays stopped on the captured frame until a retake.
						pictureCamera.stopPreview();
						isTaking = false;
						img_camera_alter.setClickable(true);
						try {
							savePicture(data);
							hasResult = true;
							showResultButtons(true);
						} catch (IOException e) {
							e.printStackTrace();
							T.showShort(VideoCameraActivity.this, "图片存储失败，请检查存储空间是否正常");
							pictureCamera.startPreview();
						}
					}
				});
			}
		});
	}

	/**
	 * 照片保存为 waitDir/picName
	 */
	private void savePicture(byte[] data) throws IOException {
		OutputStream output = new BufferedOutputStream(new FileOutputStream(getPicPath()));
		try {
			output.write(data);
		} finally {
			output.close();
		}
	}

	private String getPicPath() {
		return waitDir + File.separator + picName;
	}

	private void startRecording() {
		videoFileId = MD5.encode(UUID.randomUUID().toString());
		videoPath = waitDir + File.separator + ImageUtils.getMP4SuffixPicName(videoFileId);
		int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
				? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		try {
			// A recorder that cannot be set up (no microphone, a camera without this profile)
			// throws here; the camera is locked again below.
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, quality));
			mediaRecorder.setOutputFile(videoPath);
			mediaRecorder.setMaxDuration(MAX_DURATION);
			mediaRecorder.setOrientationHint(getCaptureRotation());
			mediaRecorder.setPreviewDisplay(holder.getSurface());
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			releaseMediaRecorder();
			new File(videoPath).delete();
			T.showShort(this, "录像失败，请重试");
			return;
		}
		isRecording = true;
		recordStartTime = SystemClock.elapsedRealtime();
		img_camera.setSelected(true);
		mode_lay.setVisibility(View.GONE);
		img_camera_alter.setVisibility(View.GONE);
		tv_record_time.setVisibility(View.VISIBLE);
		timerHandler.post(timerRunnable);
	}

	private void stopRecording() {
		isRecording = false;
		timerHandler.removeCallbacks(timerRunnable);
		long elapsed = SystemClock.elapsedRealtime() - recordStartTime;
		boolean recorded = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() has no frame to write, and the file is unusable.
			recorded = false;
		}
		releaseMediaRecorder();
		img_camera.setSelected(false);
		tv_record_time.setVisibility(View.GONE);
		if (Camera.getNumberOfCameras() > 1) {
			img_camera_alter.setVisibility(View.VISIBLE);
		}
		if (!recorded) {
			new File(videoPath).delete();
			mode_lay.setVisibility(View.VISIBLE);
			T.showShort(this, "录像时间太短");
			return;
		}
		if (camera != null) {
			camera.stopPreview();
		}
		readVideoInfo(elapsed);
		hasResult = true;
		showResultButtons(true);
	}

	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				camera.lock();
			}
		}
	}

	/**
	 * 读取视频时长，取第一帧存为缩略图 waitDir/thumbId.cam；读不到时长时用录制计时
	 */
	private void readVideoInfo(long elapsed) {
		videoDuration = elapsed;
		thumbId = null;
		thumbPath = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (StringUtil.isNotEmpty(duration)) {
				videoDuration = Long.parseLong(duration);
			}
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame != null) {
				String id = MD5.encode(UUID.randomUUID().toString());
				String path = waitDir + File.separator + ImageUtils.getCamSuffixPicName(id);
				OutputStream output = new FileOutputStream(path);
				try {
					frame.compress(Bitmap.CompressFormat.JPEG, 80, output);
				} finally {
					output.close();
				}
				thumbId = id;
				thumbPath = path;
			}
		} catch (IOException | RuntimeException e) {
			// Without a thumbnail the video is still returned; only its preview picture is missing.
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 重拍：丢弃录好的视频，恢复预览
	 */
	private void retake() {
		if (mode == TYPE_VIDEO) {
			deleteVideoFiles();
		}
		hasResult = false;
		showResultButtons(false);
		if (camera != null) {
			// Releases the focus the shot locked, so continuous focus goes on.
			camera.cancelAutoFocus();
		}
		// The camera may have been reopened meanwhile (after a pause), so the preview is set up
		// again rather than only restarted.
		startPreview();
	}

	private void deleteVideoFiles() {
		if (videoPath != null) {
			new File(videoPath).delete();
		}
		if (thumbPath != null) {
			new File(thumbPath).delete();
		}
	}

	private void submitResult() {
		Intent intent = new Intent();
		if (mode == TYPE_PHOTO) {
			intent.putExtra(CaptureInspectionActivity.TYPE, TYPE_PHOTO);
			intent.putExtra(CaptureInspectionActivity.PIC_NAME, picName);
			intent.putExtra("picpath", getPicPath());
		} else {
			PicInfo picInfo = new PicInfo();
			picInfo.mediaType = 1;
			picInfo.setPath(videoPath);
			picInfo.setFileId(videoFileId);
			picInfo.setPicName(ImageUtils.getPicName(videoPath));
			picInfo.duration = videoDuration;
			picInfo.thumbPath = thumbPath;
			picInfo.thumbId = thumbId;
			picInfo.function = function;
			picInfo.setAdd(true);
			intent.putExtra(CaptureInspectionActivity.TYPE, TYPE_VIDEO);
			intent.putExtra("picinfo", picInfo);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 返回：录像中先停止，录好未使用的视频删除
	 */
	private void goback() {
		if (isRecording) {
			stopRecording();
		}
		if (hasResult && mode == TYPE_VIDEO) {
			deleteVideoFiles();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationListener.disable();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			goback();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
