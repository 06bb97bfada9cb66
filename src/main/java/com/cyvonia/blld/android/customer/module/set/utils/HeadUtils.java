/*
 * Lets the user replace their avatar from the album or the camera. showAvatarDialog opens a bottom
 * dialog wired to actionHandler, which starts ImageProcessingActivity with request code 2015
 * (album) or 2014 (camera) after picking a temp file name in PHOTO_DIR. A message carrying that
 * same code, sent to the handler from getNotifyChangePhoto, wraps the file in a PicInfo with a
 * fresh random fileId and compresses it. compressFinishHandler then shows a rounded preview,
 * broadcasts the path and starts UploadPicService, while FileUploadReceiver waits for that fileId
 * to reach 100 percent and stores the new id on the user. mFileName and fileId link these steps,
 * so each step relies on the one before having set them.
 */
package com.cyvonia.blld.android.customer.module.set.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.set.activity.ImageProcessingActivity;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;
import com.cyvonia.blld.android.customer.picture.task.NewCompressTask;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.NewPhotoUitl;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeadUtils {
	/**
	 * Action of the local broadcast sent once a new avatar preview is shown; the picture's path
	 * travels in the extra "path".
	 */
	public static final String LOCAL_AVATAR_CHANGE_INTENT_FILTER = "local_avatar_change_intent_filter";
	private Dialog chooseAvatar = null;
	private String mFileName;
	/**
	 * Stays null when no storage directory is available; new File(null, name) then resolves the
	 * bare temp name on its own.
	 */
	private File PHOTO_DIR = null;
	private File mCurrentPhotoFile;
	private CircleTextImageView circleFace;
	private Context mContext;
	private ImageWorker imageWorker;
	private UserBean user;
	private FileUploadReceiver fileReceiver;

	/**
	 * Handles upload progress broadcasts and is handed out through getFileReceiver; it reacts only
	 * to the upload this instance started.
	 */
	public class FileUploadReceiver extends BroadcastReceiver {
		private FileUploadReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String eid = intent.getStringExtra("id");
			// Defaults to 101 so that an intent without a progress extra never counts as finished.
			int progress = intent.getIntExtra("progress", 101);
			String fileid = intent.getStringExtra("newid");
			// fileId holds the id of the most recent upload, so broadcasts for any other file are
			// ignored.
			if (eid.equals(fileId)) {
				if (progress == 100) {
					// 加载新头像
					if (user != null) {
						// The server's new id replaces the old header id, is stored app-wide, and
						// is then used to reload the small image into the avatar view.
						user.headerfileid = fileid;
						BLApp.getInstance().setSelfUser(user);
						imageWorker.loadImage(0, ImageUtils.buildPicInfo(fileid), circleFace, null,
								"small", null);
					}
				}
			}
		}
	}

	public HeadUtils(Context mContext, CircleTextImageView circleFace, UserBean user, ImageWorker imageWorker) {
		this.mContext = mContext;
		this.circleFace = circleFace;
		circleFace.setTag(0);
		this.user = user;
		fileReceiver = new FileUploadReceiver();
		// When this is empty, PHOTO_DIR stays null and later temp files are built without a parent
		// directory.
		String pathdir = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		if (StringUtil.isEmpty(pathdir)) {
			T.showShort(mContext, "存储卡不存在");
		} else {
			PHOTO_DIR = new File(pathdir);
		}
		this.imageWorker = imageWorker;
	}

	/**
	 * The MD5 of a random UUID, regenerated for each processed picture; it is the key
	 * FileUploadReceiver compares incoming ids against.
	 */
	private String fileId;

	public void showAvatarDialog() {
		// The dialog gets actionHandler, whose what 0 means album and what 1 means camera.
		chooseAvatar = new HeadDialog(mContext, R.style.Dialog, actionHandler);
		Window window = chooseAvatar.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.selectdatestyle);
		chooseAvatar.show();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = chooseAvatar.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// Stretches the bottom dialog to the full display width.
		lp.width = display.getWidth();
		window.setAttributes(lp);
	}

	/**
	 * The temp name chosen here is what notifyChangePhoto later reads back, so a second pick
	 * before the result arrives replaces the first. Request code 2015 must match the album case in
	 * notifyChangePhoto, and nothing starts unless mContext is a SetActivity.
	 */
	private void doPickPhoto() {
		try {
			mFileName = FileUtils.createTempFileName();
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			Intent intent = new Intent(mContext, ImageProcessingActivity.class);
			intent.setAction("CHOOSE_ALBUM");
			intent.putExtra("picname", mFileName);
			if (mContext instanceof SetActivity) {
				((SetActivity) mContext).startActivityForResult(intent, 2015);
			}
		} catch (Exception e) {
			T.showShort(mContext, "没有找到相册程序");
		}
	}

	private Handler actionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 goes to the album pick, what 1 to the camera path, which first checks
			// permissions; other values are ignored.
			int e = msg.what;
			switch (e) {
			case 0:
				doPickPhoto();
				break;
			case 1:
				doPickPhotoAction();
				break;
			default:
				break;
			}
		}

	};

	private void doPickPhotoAction() {
		// On granted permission, the camera is started only when external storage is mounted; on
		// denial, mContext must be an Activity because it is cast to show the settings dialog.
		NewPhotoUitl.cameraIsCanUse(mContext, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					doTakePhoto();
				} else {
					T.showShort(mContext, "没有可用的存储卡");
				}
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
				super.onPermissionDenied(deniedList);
				Helper.showGoSettingDlg((Activity) mContext, deniedList);
			}
		});

	}

	/**
	 * Opens the camera and writes its own parameters back, returning false if any of those steps
	 * throws. The camera is released afterwards, and a failed release does not change the result.
	 */
	public static boolean cameraIsCanUse() {
		boolean isCanUse = true;
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			Camera.Parameters mParameters;
			mParameters = mCamera.getParameters();
			mCamera.setParameters(mParameters);
		} catch (Exception e) {
			isCanUse = false;
		}
		if (mCamera != null) {
			try {
				mCamera.release();
			} catch (Exception e) {
				e.printStackTrace();
				return isCanUse;
			}
		}
		return isCanUse;
	}

	protected void doTakePhoto() {
		try {

			// Same temp-name setup as doPickPhoto, but with request code 2014, which must match
			// the camera case in notifyChangePhoto.
			mFileName = FileUtils.createTempFileName();
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			Intent intent = new Intent(mContext, ImageProcessingActivity.class);
			intent.putExtra("picname", mFileName);
			intent.setAction("CHOOSE_CAMERA");
			if (mContext instanceof SetActivity) {
				((SetActivity) mContext).startActivityForResult(intent, 2014);
			}
		} catch (Exception e) {
			T.showShort(mContext, "未找到系统相机程序");
		}
	}

	/**
	 * Reacts to the request codes 2014 and 2015 once the processing activity has written mFileName
	 * into PHOTO_DIR; without a prior pick, mFileName is empty and the change fails.
	 */
	private Handler notifyChangePhoto = new Handler() {
		public void handleMessage(android.os.Message msg) {
			PicInfo pic;
			String filePath;
			switch (msg.what) {
			case 2014:
				if (!StringUtil.isEmpty(mFileName)) {

					ArrayList<PicInfo> files = new ArrayList<PicInfo>();
					filePath = new File(PHOTO_DIR, mFileName).getPath();
					pic = new PicInfo();
					// A new fileId is issued before compression, so any late progress broadcast
					// for an earlier upload no longer matches.
					fileId = MD5.encode(UUID.randomUUID().toString());
					pic.function = "avatar";
					pic.setFileId(fileId);
					pic.setPath(filePath);
					pic.setPicName(ImageUtils.getPicName(filePath));
					files.add(pic);
					if (!StringUtil.isEmpty(filePath)) {
						// The camera path passes true and the album path passes false; otherwise
						// both cases build the same single-item list.
						new NewCompressTask(compressFinishHandler, true,
								files).execute();
					} else {
						T.showShort(mContext, "更换头像失败");
					}
				} else {
					T.showShort(mContext, "更换头像失败");
				}
				break;
			case 2015:
				if (!StringUtil.isEmpty(mFileName)) {

					filePath = new File(PHOTO_DIR, mFileName).getPath();
					ArrayList<PicInfo> files = new ArrayList<PicInfo>();

					pic = new PicInfo();
					fileId = MD5.encode(UUID.randomUUID().toString());
					pic.function = "avatar";
					pic.setFileId(fileId);
					pic.setPath(filePath);
					pic.setPicName(ImageUtils.getPicName(filePath));
					files.add(pic);
					if (!StringUtil.isEmpty(filePath)) {
						new NewCompressTask(compressFinishHandler, false,
								files).execute();
					} else {
						T.showShort(mContext, "更换头像失败");
					}
				} else {
					T.showShort(mContext, "更换头像失败");
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Receives the compressed list on what 0 and uses only its first entry for the preview, but
	 * the whole list is sent for upload.
	 */
	private Handler compressFinishHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				try {

					@SuppressWarnings("unchecked")
					ArrayList<PicInfo> files = (ArrayList<PicInfo>) msg.obj;
					if (files != null && files.size() > 0) {
						if (files.size() > 0) {
							PicInfo file = files.get(0);
							Bitmap small = BitmapFactory.decodeFile(file
									.getPath());
							if (small != null && circleFace != null) {
								// The preview is rounded locally at once, so the view updates
								// before the upload completes.
								circleFace.setImageBitmap(GetRoundedCornerBitmap(small));

								Intent local = new Intent(
										LOCAL_AVATAR_CHANGE_INTENT_FILTER);
								local.putExtra("path", file.getPath());
								mContext.sendBroadcast(local);
							}
						}

						// The upload starts even when decoding the preview failed, as long as the
						// list is non-empty.
						final Intent intent = new Intent(mContext,
								UploadPicService.class);
						intent.putExtra("files", files);
						mContext.startService(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}
			super.handleMessage(msg);

		};
	};

	public Handler getNotifyChangePhoto() {
		return notifyChangePhoto;
	}

	/**
	 * A handler set here replaces the built-in 2014/2015 handling for any caller that fetches it
	 * later.
	 */
	public void setNotifyChangePhoto(Handler notifyChangePhoto) {
		this.notifyChangePhoto = notifyChangePhoto;
	}

	/**
	 * 把图片变成圆角
	 * 
	 * @param bitmap需要修改的图片
	 * @return 圆角图片
	 */
	public Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			// The radius is half the width. A 200x200 bitmap gets radius 100 and becomes a full
			// circle, while a 200x300 bitmap becomes a shape with rounded top and bottom ends and
			// straight sides.
			final float roundPx = (float) bitmap.getWidth() / 2;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps the source pixels only where the opaque black shape was drawn, leaving
			// the corners transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()), rect, paint);
			return output;
		} catch (Exception e) {
			// On any failure, for example out of memory while allocating, the original unrounded
			// bitmap is returned.
			return bitmap;
		}
	}

	/**
	 * Returns the receiver that must be registered for upload progress broadcasts to update the
	 * avatar.
	 */
	public FileUploadReceiver getFileReceiver() {
		return fileReceiver;
	}

}
