/*
 * Shows a form field's grid of photos and videos. When the field is editable, it also lets the
 * user add media through a bottom dialog that opens an album picker or a camera activity. Those
 * activities are started for a result from the hosting Activity, with request codes scaled by
 * viewIndex, and their outcomes come back as Messages to the handler exposed by
 * getNotifyChangePhoto. New picks and camera shots are compressed on a NewCompressTask, which
 * reports to compressFinishHandler for insertion into the grid, while gallery results replace the
 * list outright. picList backs the ImageGridAdapter, and an editable grid keeps a trailing add
 * tile in it while fewer than maxPhotoNum media are shown.
 */
package com.cyvonia.blld.android.customer.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.dialog.PhotoDialog;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.task.NewCompressTask;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.NewPhotoUitl;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormPicVideoView extends RelativeLayout implements JsonConst {

	public FormPicVideoView(Context context) {
		// Goes through the display-only constructor with an empty title and a titleWidth of 0, so
		// the title is hidden and the grid uses five columns.
		this(context, "", 0);
	}

	/**
	 * 只展示组件
	 * 
	 * @param context
	 * @param title
	 * @param titleWidth
	 */
	public FormPicVideoView(Context context, String title, int titleWidth) {
		super(context);
		this.mContext = context;
		this.title = title;
		this.titleWidth = titleWidth;
		// Only this constructor sets onlyShow, so setPhoto appends no add tile and the gallery
		// opens without the delete option. The other constructors leave it false.
		this.onlyShow = true;
		app = BLApp.getInstance();
		mImageWorker = ((BLApp) context.getApplicationContext())
				.getImageWorkerObj();
		lp = app.getProportion();

		initView();
		initEvent();
		setPhoto();
	}

	/**
	 * 展示修改组件
	 * 
	 * @param context
	 * @param title
	 * @param titleWidth
	 */
	public FormPicVideoView(Context context, String function, String title,
			int titleWidth) {
		super(context);
		this.mContext = context;
		this.title = title;
		this.titleWidth = titleWidth;
		this.function = function;
		app = BLApp.getInstance();
		mImageWorker = ((BLApp) context.getApplicationContext())
				.getImageWorkerObj();
		lp = app.getProportion();

		initView();
		initEvent();
		setPhoto();
	}

	public FormPicVideoView(Context context, int index, String function) {
		super(context);
		this.mContext = context;
		this.title = "";
		this.titleWidth = 0;
		this.function = function;
		// An index of 0 or 1 leaves viewIndex at 1, so the base request codes are used. For
		// example, index 3 gives 9069 for the camera and 9075 for the album.
		if (index > 1) {
			this.viewIndex = index;
		}

		app = BLApp.getInstance();
		mImageWorker = ((BLApp) context.getApplicationContext())
				.getImageWorkerObj();
		lp = app.getProportion();

		initView();
		initEvent();
		setPhoto();
	}

	private RelativeLayout item;
	private RelativeLayout body;
	private ImageWorker mImageWorker;
	private com.cyvonia.blld.android.customer.picture.view.NoScrollGrid photoGridView;
	private ImageGridAdapter imageShowAdapter;
	private String title;
	private Context mContext;
	private TextView tv_title;
	private BLApp app;
	private LayoutProportion lp;
	private int titleWidth;
	private boolean onlyShow;
	private String function;
	
	@SuppressWarnings("deprecation")
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		body = (RelativeLayout) inflater.inflate(
				R.layout.customform_plugin_picvideo, this);
		item = (RelativeLayout) body.findViewById(R.id.rl_bg);
		tv_title = (TextView) body.findViewById(R.id.tv_title);
		tv_title.setText(title);
		tv_title.getLayoutParams().width = titleWidth;
		photoGridView = (com.cyvonia.blld.android.customer.picture.view.NoScrollGrid) body
				.findViewById(R.id.gv_media);
		// A zero title width means no title column, so the grid takes its place: 20dp left and
		// 14dp top margins and five columns.
		if (titleWidth == 0) {
			tv_title.setVisibility(View.GONE);
			android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoGridView
					.getLayoutParams();
			params.setMargins(DensityUtil.dip2px(mContext, 20),
					DensityUtil.dip2px(mContext, 14), 0, 0);
			photoGridView.setLayoutParams(params);
			photoGridView.setNumColumns(5);
		}
		
	}

	/**
	 * Upper bound on media entries. Once a tenth entry would appear, the add tile is dropped, so
	 * at most nine media show with no tile.
	 */
	private int maxPhotoNum = 9;
	private File PHOTO_DIR = null;
	private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
	private Dialog chooseAvatar = null;
	private static final int photoGridColumns = 3;
	public static final int CAMERA_WITH_DATA = 3023;
	private int camIndex = 0;
	/**
	 * Set when the add tile was dropped because the grid is full. The gallery result handler uses
	 * it to bring the tile back after a deletion.
	 */
	private boolean isMax = false;
	public static final int SHOW_BIG_PHOTO = 3024;
	public static final int PHOTO_PICKED_WITH_DATA = 3025;
	public static final int REPEAL_LEAVE_BILL = 3026;
	/**
	 * Multiplier for every request code this view starts, letting several instances in one
	 * activity tell their results apart.
	 */
	private int viewIndex = 1;
	public static final String CAMERA_POSITION = "camera_position";

	private void setPhoto() {
		String waitUpImgPathDir = FileUtils
				.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		// With no storage directory, PHOTO_DIR stays null and doTakePhoto later builds the photo
		// file from the bare name.
		if (StringUtil.isEmpty(waitUpImgPathDir)) {
			T.showShort(mContext, "存储卡不存在");
		} else {
			PHOTO_DIR = new File(waitUpImgPathDir);
		}

		PicInfo.getPhotoItemWitdh(mContext, photoGridColumns);
		// Editable grids start with just the add tile, so a click on position 0 opens the source
		// dialog.
		if (!onlyShow) {
			picList.add(getAddImg());
		}
		imageShowAdapter = new ImageGridAdapter(0,
				picList, mContext, mImageWorker);
		imageShowAdapter.listItemGridColumns = 5;
		photoGridView.setAdapter(imageShowAdapter);
		photoGridView.setSelector(new ColorDrawable(0));
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The add tile is recognized only by its isAddImg flag. Any other item opens the
				// gallery at that offset with the adapter's current list.
				if (picList.get(position).isAddImg()) {
					showAvatarDialog();
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, MediaGalleryActivity.class);
					if (!onlyShow) {
						intent.putExtra("needdelete", true);
					}
					intent.putExtra("list", imageShowAdapter.getPicList());
					intent.putExtra("offset", position);
					((Activity) mContext).startActivityForResult(intent,
							SHOW_BIG_PHOTO * viewIndex);
				}
			}
		});
	}

	/**
	 * 选择头像
	 */
	public void showAvatarDialog() {
		chooseAvatar = new PhotoDialog(mContext, R.style.Dialog,actionHandler);
		Window dialogWindow = chooseAvatar.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.selectdatestyle);
		// The window attributes are changed after show(), stretching the bottom sheet to the full
		// display width.
		chooseAvatar.show();

		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay(); // 获取屏幕宽、高用

		WindowManager.LayoutParams attr = chooseAvatar.getWindow()
				.getAttributes();
		attr.gravity = Gravity.BOTTOM;
		attr.width = d.getWidth();
		dialogWindow.setAttributes(attr);
	}

	private Handler actionHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// PhotoDialog reports the chosen source by message code: 0 opens the album and 1 opens
			// the camera.
			case 0:
				doPickPhoto();
				break;
			case 1:
				doPickPhotoAction();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 打开相册
	 */
	private void doPickPhoto() {
		try {
			Intent intent = new Intent();
			intent.setClass(mContext, PhotoActivity.class);
			// Excludes the trailing add tile, so the picker receives the number of media already
			// chosen.
			intent.putExtra("pic_num", picList.size() - 1);
			intent.putExtra("max_num", maxPhotoNum);
			intent.putExtra("function", function);
			if ("chat".equals(function)) {
				intent.putExtra(PhotoActivity.SHOW_LIBRARY, true);
			}
			((Activity) mContext).startActivityForResult(intent,
					PHOTO_PICKED_WITH_DATA * viewIndex);

		} catch (ActivityNotFoundException e) {
			T.showShort(mContext, "没有找到相册程序");
		}
	}

	/**
	 * 照相获取图片
	 */
	private void doPickPhotoAction() {

		NewPhotoUitl.cameraIsCanUse(mContext, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {

				// 判断是否有SD卡
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					doTakePhoto();
				} else {
					T.showShort(mContext, "没有可用的存储卡");
				}
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {// 有权限被拒绝
				super.onPermissionDenied(permissions);
				Helper.showGoSettingDlg((Activity) mContext, permissions);
			}
		});
	}

	private String mFileName;
	private File mCurrentPhotoFile;

	/**
	 * 拍照
	 */
	protected void doTakePhoto() {
		try {

			// The timestamp-based name is passed to the camera activity and kept in
			// mCurrentPhotoFile, which the CAMERA_WITH_DATA branch later reads back.
			mFileName = System.currentTimeMillis() + FILE_TYPE;
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);

			try {
				String model = Build.MODEL;
			} catch (Throwable tr) {
			}

			Intent intent = new Intent();
			intent.setClass(mContext, VideoCameraActivity.class);
			intent.putExtra(PIC_NAME, mFileName);
			intent.putExtra("function", function);
			((Activity) mContext).startActivityForResult(intent,
					CAMERA_WITH_DATA * viewIndex);
		} catch (Exception e) {
			T.showShort(mContext, "未找到系统相机程序");
		}
	}

	private Handler compressFinishHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Case 0 carries the compressed list. Case 1 only shows a storage error, yet both
				// fall through to hiding the baffle layer below.
				ArrayList<PicInfo> list = (ArrayList<PicInfo>) msg.obj;

				if (list != null) {
					for (PicInfo picInfo : list) {
						picInfo.setAdd(true);
						picInfo.setAddImg(false);
						// Each item is inserted just before the last entry, which is the add tile.
						// For example, with eight photos plus the tile (nine entries), the insert
						// makes ten, ten exceeds nine, and the tile at the end is removed and
						// isMax is set. This works only if the adapter grows this same picList.
						imageShowAdapter
								.addItem(picList.size() - 1, picInfo);
						if (picList.size() > maxPhotoNum) {
							isMax = true;
							imageShowAdapter
									.removeItem(picList.size() - 1);

						}
					}
					imageShowAdapter.notifyDataSetChanged();
				}

				break;
			case 1:
				T.showShort(mContext, "图片存储失败，请检查存储空间是否正常");
				break;

			default:
				break;
			}
			// Runs for every message, including failures, so the overlay shown while compressing
			// is always cleared.
			if (mContext instanceof NavigationBaseActivity) {
				((NavigationBaseActivity) mContext).baffleLayer
						.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		};
	};

	private Handler notifyChangePhoto = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The switch matches the unscaled base codes, so whoever posts here must send those
            // codes in what and the media list in obj.
            case PHOTO_PICKED_WITH_DATA: {

                ArrayList<PicInfo> list = (ArrayList<PicInfo>) msg.obj;

                NewCompressTask ct = new NewCompressTask(compressFinishHandler, false, list);
                ct.execute();
            }
                break;
            case CAMERA_WITH_DATA: {
                CAMLog.v("respone camera", (mCurrentPhotoFile == null) + "");
                // Ignored when no photo was started from this view, because the shot's path comes
                // only from mCurrentPhotoFile.
                if (mCurrentPhotoFile != null) {
                    String path = mCurrentPhotoFile.getPath();

                    PicInfo picInfo = new PicInfo();
                    picInfo.function = function;
                    picInfo.setFileId(MD5.encode(UUID.randomUUID().toString()));
                    picInfo.setPicName(ImageUtils.getPicName(path));
                    picInfo.setPath(path);
                    ArrayList<PicInfo> list = new ArrayList<PicInfo>();
                    list.add(picInfo);
                    NewCompressTask ct = new NewCompressTask(compressFinishHandler, true, list);
                    ct.execute();

                }
            }
                break;
            case SHOW_BIG_PHOTO: {
                // The returned list replaces picList, so a new adapter is built below rather than
                // notifying the old one, which still holds the previous list.
                picList = (ArrayList<PicInfo>) msg.obj;
                if (picList != null && picList.size() > 0) {
                    camIndex = picList.size();

                    // Restores the tile after a deletion from a full grid. For example, nine media
                    // with isMax set become eight: the tile is re-added here, the size is then 9,
                    // and the check below adds nothing more.
                    if (camIndex == maxPhotoNum - 1 && camIndex >= 0 && isMax) {
                        isMax = false;
                        picList.add(getAddImg());
                    } else if (camIndex <= 0) {
                        camIndex = 0;
                        isMax = false;
                    }

                    // Covers every other case with room left. For example, five returned media get
                    // the tile as a sixth entry.
                    if (picList.size() < maxPhotoNum) {
                        picList.add(getAddImg());
                    }

                    imageShowAdapter = new ImageGridAdapter(0,
                            picList, mContext, mImageWorker);
                    imageShowAdapter.listItemGridColumns = 5;
                    photoGridView.setAdapter(imageShowAdapter);

                    imageShowAdapter.notifyDataSetChanged();
                } else {
                    // A null or empty result leaves a list holding only the add tile.
                    picList = new ArrayList<PicInfo>();
                    picList.add(getAddImg());
                    imageShowAdapter = new ImageGridAdapter(0,
                            picList, mContext, mImageWorker);
                    imageShowAdapter.listItemGridColumns = 5;
                    photoGridView.setAdapter(imageShowAdapter);

                    imageShowAdapter.notifyDataSetChanged();

                }
            }
                break;
            default:
                break;
            }
        }
    };

	private void initEvent() {
	}

	public Handler getNotifyChangePhoto() {
		return notifyChangePhoto;
	}

	public void setNotifyChangePhoto(Handler notifyChangePhoto) {
		// Replacing this handler reroutes all picker, camera and gallery results away from this
		// view's own processing.
		this.notifyChangePhoto = notifyChangePhoto;
	}

	public static final String FILE_TYPE = ".cam";
	public static final String PIC_NAME = "picname";
	
	/**
	 * Returns null for a URI without an authority. Otherwise it returns the media DATA column of
	 * the first row, or null when there is no row.
	 */
	public String getPath(Uri uri) {
		if (TextUtils.isEmpty(uri.getAuthority())) {
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifetime to the activity, which is why it is not closed
		// here. mContext must be an Activity.
		Cursor cursor = ((Activity) mContext).managedQuery(uri, projection,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (!cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	/**
	 * 返回新添加图片集合
	 * 
	 * @return
	 */
	public ArrayList<PicInfo> getNewPicInfoList() {
		return imageShowAdapter.getNewPhotoVideos();
	}

	/**
	 * 判断是否所有图片都上传完毕
	 * 
	 * @return
	 */
	public boolean isAllSuccess() {
		return imageShowAdapter.isAllSuccess();
	}

	/**
	 * 获取所有图片集合
	 * 
	 * @return
	 */
	public ArrayList<PicInfo> getAllPicVideos() {
		return imageShowAdapter.getPicInfoListRemoveAdd();
	}

	/**
	 * @param list
	 * @param add
	 *            true为需要添加按钮
	 */
	public void setGridView(ArrayList<PicInfo> list, boolean add) {
		// Unlike the gallery path, this clears picList in place and keeps the existing adapter, so
		// notifyDataSetChanged is enough.
		picList.clear();
		if (list == null || list.size() == 0) {

		} else {
			picList.addAll(list);
		}

		// The tile is added only when fewer than nine entries were supplied.
		if (add) {
			if (picList.size() < maxPhotoNum) {
				picList.add(getAddImg());
			}
		}
		imageShowAdapter.notifyDataSetChanged();
	}

	public PicInfo getAddImg() {
		// Placeholder entry marked by isAddImg. Its full upload progress keeps it out of pending
		// uploads as far as progress is concerned.
		PicInfo takePhoto = new PicInfo();
		takePhoto.setPicName("2131230897");
		takePhoto.setUpload_progress(100);
		takePhoto.setAddImg(true);
		return takePhoto;
	}

	public void updateStatus(boolean b, String key, int uploadProcess,
			String msg) {
		imageShowAdapter.updateStatus(b, key, uploadProcess, msg);
	}

	public void takeVideoBack(PicInfo picInfo) {
		// Uses the same insert-before-tile and drop-tile-when-full rule as compressFinishHandler,
		// but does not call notifyDataSetChanged itself.
		imageShowAdapter
				.addItem(picList.size() - 1, picInfo);
		if (picList.size() > maxPhotoNum) {
			isMax = true;
			imageShowAdapter.removeItem(picList.size() - 1);

		}
	}

}
