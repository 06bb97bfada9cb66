/*
 * Adds a video mode to the parent photo screen, sharing the parent's camera and preview surface.
 * In photo mode the shutter runs the parent's photo click. In video mode one tap unlocks the
 * camera and starts a MediaRecorder writing an mp4 into waitDir, and a second tap (or the 15 s
 * limit) stops it. Stopping locks the camera again, reads the duration and a first-frame
 * thumbnail, then shows retake and use. initVideoViews looks up views from the parent's layout, so
 * it runs only after super.onCreate and super.onConfigurationChanged. Back, retake and pause stop
 * the recording or delete unused files.
 */
package com.cyvonia.blld.android.customer.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.picture.activity.CaptureInspectionActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 拍照/录像界面：拍照是CaptureInspectionActivity的拍照（预览、对焦拍照、闪光灯、切换摄像头，照片存为
 * FileUtils.getWaitUpImagePathDir(waitImgPathDir)/picname），另有录像模式：点击快门开始、再点结束，最长 MAX_DURATION。
 * 输入：picname 照片文件名，function 当前功能，camera_position（1 后置，0 前置）。
 * 点“使用”返回 RESULT_OK：type 0 为照片，带 picname 和 picpath；type 1 为视频，picinfo 为 PicInfo（mp4 与缩略图在同一目录）。
 */
public class VideoCameraActivity extends CaptureInspectionActivity {
	/**
	 * These values are both the screen mode and the TYPE extra put on the result intent.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	/** 录像最长时间（毫秒） */
	private static final int MAX_DURATION = 15 * 1000;
	/**
	 * Redraws the timer twice a second, so the shown time lags the real time by at most half a
	 * second.
	 */
	private static final int TIMER_INTERVAL = 500;

	private ImageView img_camera;
	private ImageView img_camera_alter;
	private ImageView img_return;
	private TextView tv_mode_photo;
	private TextView tv_mode_video;
	private View mode_lay;
	private TextView tv_record_time;
	private TextView cancel;
	private TextView submit;

	private String function;
	private String waitDir;
	/**
	 * A field of this instance, so after a configuration change setMode(mode) keeps the mode the
	 * user chose.
	 */
	private int mode = TYPE_PHOTO;
	/** 视频已录完，等待“使用”或“重拍” */
	private boolean hasVideo;

	/**
	 * State of a single recording: videoPath and videoFileId are set when recording starts, the
	 * thumbnail fields by readVideoInfo, and all are read by submitResult and deleteVideoFiles.
	 */
	private MediaRecorder mediaRecorder;
	private boolean isRecording;
	private long recordStartTime;
	private String videoFileId;
	private String videoPath;
	private String thumbId;
	private String thumbPath;
	private long videoDuration;

	/**
	 * Created while the activity is constructed on the main thread, so timerRunnable updates
	 * tv_record_time on the UI thread.
	 */
	private final Handler timerHandler = new Handler();
	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			tv_record_time.setText(CommonUtil.stringForTime(SystemClock.elapsedRealtime() - recordStartTime));
			// Reposts itself, so it runs until stopRecording removes it.
			timerHandler.postDelayed(this, TIMER_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		function = getIntent().getStringExtra("function");
		// The photo path in submitResult, the video and its thumbnail all live in this one
		// directory.
		waitDir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		initVideoViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 父类重新加载了布局，录像的部分也重新绑定
		super.onConfigurationChanged(newConfig);
		initVideoViews();
	}

	/**
	 * 模式切换和录像时间；快门、重拍、使用按模式分别处理，拍照交给父类
	 */
	private void initVideoViews() {
		// Looked up again on every call, because after a configuration change the old view
		// references belong to the discarded layout.
		img_camera = (ImageView) findViewById(R.id.img_camera);
		img_camera_alter = (ImageView) findViewById(R.id.img_befor_after_alter);
		img_return = (ImageView) findViewById(R.id.img_return);
		mode_lay = findViewById(R.id.mode_lay);
		tv_mode_photo = (TextView) findViewById(R.id.tv_mode_photo);
		tv_mode_video = (TextView) findViewById(R.id.tv_mode_video);
		tv_record_time = (TextView) findViewById(R.id.tv_record_time);
		cancel = (TextView) findViewById(R.id.cancel_text);
		submit = (TextView) findViewById(R.id.submit_text);
		// The selector shows a different shutter while recording, driven by setSelected in
		// startRecording and stopRecording.
		img_camera.setImageResource(R.drawable.video_shutter_selector);
		mode_lay.setVisibility(View.VISIBLE);

		// The parent's photo and retake listeners are wrapped rather than replaced, so photo mode
		// behaves as in the parent screen.
		final btnCameraClickListener takePhoto = new btnCameraClickListener();
		img_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == TYPE_PHOTO) {
					// The mode switch is hidden only when a camera exists to take the picture; the
					// parent's click runs either way.
					if (camera != null) {
						mode_lay.setVisibility(View.GONE);
					}
					takePhoto.onClick(v);
				} else if (isRecording) {
					stopRecording();
				} else if (camera != null) {
					// The audio permission is checked on every start, and startRecording runs only
					// from the granted callback.
					Helper.getPermission(VideoCameraActivity.this, new String[] { Manifest.permission.RECORD_AUDIO },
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
		});
		final cancelOnclick retakePhoto = new cancelOnclick();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重拍：丢弃录好的视频，恢复预览
				if (mode == TYPE_VIDEO) {
					deleteVideoFiles();
					hasVideo = false;
				}
				mode_lay.setVisibility(View.VISIBLE);
				retakePhoto.onClick(v);
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitResult();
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
		// Reapplies the current mode's label colours to the freshly found views.
		setMode(mode);
	}

	private void setMode(int newMode) {
		mode = newMode;
		tv_mode_photo.setTextColor(mode == TYPE_PHOTO ? Color.parseColor("#ED9F01") : Color.WHITE);
		tv_mode_video.setTextColor(mode == TYPE_VIDEO ? Color.parseColor("#ED9F01") : Color.WHITE);
	}

	/**
	 * 录像的旋转角度，按屏幕方向和摄像头的安装方向
	 */
	private int getRecordRotation(int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// getRotation returns 0 to 3, so multiplying by 90 gives 0, 90, 180 or 270 degrees.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: a sensor orientation of 270 with the display turned 90 gives (270 +
			// 90) % 360 = 0. Back camera: 90 in portrait gives (90 - 0 + 360) % 360 = 90.
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private void startRecording() {
		// cameraPosition 0 selects the front camera; any other value selects the back one.
		int cameraId = cameraPosition == 0 ? FindFrontCamera() : FindBackCamera();
		// The random hashed id is both the file name stem and the fileId returned in PicInfo.
		videoFileId = MD5.encode(UUID.randomUUID().toString());
		videoPath = waitDir + File.separator + ImageUtils.getMP4SuffixPicName(videoFileId);
		// Falls back to QUALITY_LOW when this camera has no 480p profile.
		int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
				? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
		// The camera has to be unlocked before MediaRecorder can use it; releaseMediaRecorder
		// locks it again.
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		try {
			// A recorder that cannot be set up (no microphone, a camera without this profile)
			// throws here; the camera is locked again below.
			mediaRecorder.setCamera(camera);
			// Both sources must be set before setProfile, which sets the output format and
			// encoders, and prepare must come before start, as MediaRecorder's state order
			// requires.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setProfile(CamcorderProfile.get(cameraId, quality));
			mediaRecorder.setOutputFile(videoPath);
			// At 15 s onInfo reports MAX_DURATION_REACHED, and stopRecording ends the recording
			// the same way a second shutter tap does.
			mediaRecorder.setMaxDuration(MAX_DURATION);
			mediaRecorder.setOrientationHint(getRecordRotation(cameraId));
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
			// Releases the recorder, locks the camera again and removes any partial file, leaving
			// the screen ready for another tap.
			releaseMediaRecorder();
			new File(videoPath).delete();
			T.showShort(this, "录像失败，请重试");
			return;
		}
		// Set only after start succeeds, so after a failure the next tap tries to start again.
		isRecording = true;
		// 录像中不随手机转屏，转屏会重建预览
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// elapsedRealtime ignores wall-clock changes; it drives the timer and the fallback
		// duration.
		recordStartTime = SystemClock.elapsedRealtime();
		img_camera.setSelected(true);
		mode_lay.setVisibility(View.GONE);
		img_camera_alter.setVisibility(View.GONE);
		tv_record_time.setVisibility(View.VISIBLE);
		timerHandler.post(timerRunnable);
	}

	private void stopRecording() {
		isRecording = false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		timerHandler.removeCallbacks(timerRunnable);
		// Measured before stop, so readVideoInfo has a duration even when the file has no duration
		// metadata.
		long elapsed = SystemClock.elapsedRealtime() - recordStartTime;
		boolean recorded = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() has no frame to write, and the file is unusable.
			recorded = false;
		}
		// Runs whether or not stop succeeded, so the camera is always locked again here.
		releaseMediaRecorder();
		img_camera.setSelected(false);
		tv_record_time.setVisibility(View.GONE);
		// The switch-camera button comes back only when the device has more than one camera.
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
			// The preview stays stopped while the recorded video waits for use or retake.
			camera.stopPreview();
		}
		readVideoInfo(elapsed);
		hasVideo = true;
		// 与拍照后一样：显示“重拍”“使用”
		cancel.setVisibility(View.VISIBLE);
		submit.setVisibility(View.VISIBLE);
		img_return.setVisibility(View.GONE);
		img_camera.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when no recorder exists, so a second call is harmless.
	 */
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
				// Metadata duration is in milliseconds; for example "14980" replaces a timer value
				// such as 15020.
				videoDuration = Long.parseLong(duration);
			}
			// Time 0 asks for a frame at the very start of the video.
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame != null) {
				String id = MD5.encode(UUID.randomUUID().toString());
				String path = waitDir + File.separator + ImageUtils.getCamSuffixPicName(id);
				OutputStream output = new FileOutputStream(path);
				try {
					frame.compress(Bitmap.CompressFormat.JPEG, 80, output);
				} finally {
					// The stream is closed even if compress throws, and thumbId and thumbPath are
					// set only after a successful write.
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
				// release is declared to throw IOException, so it gets its own catch inside the
				// finally block.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void deleteVideoFiles() {
		// Both paths are null until a recording has started, so these checks allow retake or back
		// before any video exists.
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
			// isFinish is false while the parent is still saving the photo; returning keeps the
			// screen open so the user can tap again.
			if (!isFinish) {
				T.showShort(this, "正在保存···");
				return;
			}
			intent.putExtra(TYPE, TYPE_PHOTO);
			intent.putExtra(PIC_NAME, picName);
			// The photo path is rebuilt from waitDir and the parent's picName.
			intent.putExtra("picpath", waitDir + File.separator + picName);
		} else {
			PicInfo picInfo = new PicInfo();
			// mediaType 1 marks this entry as a video.
			picInfo.mediaType = 1;
			picInfo.setPath(videoPath);
			picInfo.setFileId(videoFileId);
			picInfo.setPicName(ImageUtils.getPicName(videoPath));
			picInfo.duration = videoDuration;
			picInfo.thumbPath = thumbPath;
			picInfo.thumbId = thumbId;
			picInfo.function = function;
			picInfo.setAdd(true);
			intent.putExtra(TYPE, TYPE_VIDEO);
			intent.putExtra("picinfo", picInfo);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 返回：录像中先停止，录好未使用的视频删除
	 */
	@Override
	protected void returnForwardActivity() {
		// Stopping here sets hasVideo, so a back press during recording also deletes the
		// just-finished file on the next step.
		if (isRecording) {
			stopRecording();
		}
		if (hasVideo) {
			deleteVideoFiles();
		}
		super.returnForwardActivity();
	}

	@Override
	protected void onPause() {
		// 录像在预览的画面消失之前结束
		if (isRecording) {
			stopRecording();
		}
		super.onPause();
	}
}
