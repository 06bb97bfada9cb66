/*
 * Gets one image from either the gallery or the camera, chosen by the intent action, and lets the
 * user adjust it in a TouchImageView. Saving writes the cropped bitmap into the wait-upload image
 * directory under the name given in PIC_NAME and returns that name in the INTENT_FILENAME extra.
 * onCreate only launches the picker or the camera and sets no layout. The layout is built in
 * onActivityResult through initNaviBar, and then the image is decoded, rotated to its EXIF
 * orientation and shown. A result other than RESULT_OK finishes the activity. onSaveInstanceState
 * records whether the layout exists, so a recreation while the external app is open waits for its
 * result instead of launching again.
 */
package com.cyvonia.blld.android.customer.module.set.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.module.set.utils.CropFileUtils;
import com.cyvonia.blld.android.customer.module.set.utils.Tools;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  *相册或者相机获取图片
 */
public class ImageProcessingActivity extends BaseWatcherActivity{
	
	private ImageView btn_goback = null;				//返回按钮
	private RelativeLayout btn_goback_layout = null;
	private LayoutProportion proportion = null;		//统一获取布局比列
	private RelativeLayout title;	 			    //头布局
	
	private BLApp app;
	private TouchImageView touchImgView = null;	
	
	private TextView btn_upload;				//保存图片
	
	/**
	 * Directory from FileUtils that holds both the camera output file and the saved image.
	 * PHOTO_PATH is the same path with a trailing slash, for saveBitmap.
	 */
	private File PHOTO_DIR = null;
	private String PHOTO_PATH = null;
	
	/**
	 * Set before the camera starts, because the camera writes to this file and returns no image
	 * data. It is read again in onActivityResult.
	 */
	private File mCurrentPhotoFile;	 //相机拍照后返回的File对象
	private String mFileName;
	
	//获取照片类型，传递到这个类
    public static final String INTENT_CHOOSEPICTYPE = "intent_choosepic";
    public static final String INTENT_FILENAME = "intent_";
    public static final String PIC_NAME = "picname";
    public static final String ACTION_CHOOSE_ALBUM = "CHOOSE_ALBUM";
    public static final String ACTION_CHOOSE_CAMERA = "CHOOSE_CAMERA";
      
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    public static final int CAMERA_WITH_DATA = 2014;
    public static final int PHOTO_PICKED_WITH_DATA = 2015;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断存储中是否存在要处理的图片目录
		String imagePath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		// If there is no usable image directory, the screen closes before launching anything.
		if(TextUtils.isEmpty(imagePath)){
			T.showShort(this,"存储卡不存在");
			finish();
			return;
		}else {
			PHOTO_DIR = new File(imagePath);
			PHOTO_PATH = PHOTO_DIR.getPath() + "/";
		}

		// The same file name is used for the camera output and the saved result.
		mFileName = getIntent().getStringExtra(PIC_NAME);
		String actionStr = getIntent().getAction();
		// Recreated while the picker or camera is still open: its result arrives later, so it is
		// not launched again.
		if (savedInstanceState != null && !savedInstanceState.getBoolean("shown")) {
			if (ACTION_CHOOSE_CAMERA.equals(actionStr)) {
				mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			}
			return;
		}
		// A non-null action matching neither constant launches nothing and sets no layout.
		if (actionStr != null) {
			if (actionStr.equals(ACTION_CHOOSE_ALBUM)) {
				this.doPickPhoto();
			} else if (actionStr.equals(ACTION_CHOOSE_CAMERA)) {
				this.doPickPhotoAction();
			} 
		}else {
			T.showShort(this, "未选择获取图片方式");
			finish();
		}
	}
	
	private void initNaviBar() {

		// The content view is set here, after a result arrives, so no views exist before then. The
		// upload button stays hidden until an image has been loaded.
		setContentView(R.layout.activity_image_processing);

		app = (BLApp) getApplication();
		proportion = app.getProportion();

		title = (RelativeLayout) findViewById(R.id.title);
		title.getLayoutParams().height = proportion.titleH;
		
		btn_goback = (ImageView) findViewById(R.id.img_titleback);
		btn_goback_layout = (RelativeLayout) findViewById(R.id.title_goback_layout);
		btn_goback.getLayoutParams().height = proportion.title_backH;
		btn_goback.getLayoutParams().width = proportion.title_backW;

		btn_goback_layout.setOnClickListener(new BtnGobackClickListener());
		
		btn_upload = (TextView) findViewById(R.id.tv_submit);
		btn_upload.setOnClickListener(new BtnSaveClickListener());
		btn_upload.setVisibility(View.GONE);
		
		touchImgView = (TouchImageView) findViewById(R.id.touchImageView);
	}

	/**
	 * 初始化图片
	 */
	private void initView(Bitmap bitmap) {

        Bitmap bm = bitmap;
		try {
			// Reads the EXIF orientation of the camera file and rotates the decoded bitmap to
			// match. For example, a 750x1000 bitmap tagged ROTATE_90 becomes 1000x750. Untagged or
			// normal images get an identity matrix. On IOException or OutOfMemoryError, the
			// unrotated bitmap is shown.
			ExifInterface exifInterface = new ExifInterface(
					mCurrentPhotoFile.getPath());
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}

			bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e){

		}

		btn_upload.setVisibility(View.VISIBLE);
		touchImgView.initTouchImageView(ImageProcessingActivity.this, bm);
	}
	
	/**
	 * 初始化图片
	 */
	private void initViewAlbum(Bitmap bm,String path) {

        Bitmap bitmap = bm;
		ExifInterface exifInterface;
		try {
			// Same rotation as initView, but the EXIF data is read from the gallery file path,
			// because mCurrentPhotoFile is only set for the camera.
			exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}

			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e){

		}

		btn_upload.setVisibility(View.VISIBLE);
		touchImgView.initTouchImageView(ImageProcessingActivity.this, bitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// touchImgView is non-null only after initNaviBar has run, that is, after a result was
		// handled. onCreate reads this flag.
		outState.putBoolean("shown", touchImgView != null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick or capture closes the screen without setting a result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				initNaviBar();
				
				if(mCurrentPhotoFile != null){
					// A null bitmap means the camera file could not be decoded. A toast is shown
					// and the layout stays with the upload button hidden.
					Bitmap bm = CropFileUtils.tryGetBitmap(mCurrentPhotoFile.getPath(), -1, 1000000);
					if(bm != null){
						initView(bm);
					}else {
						T.showShort(ImageProcessingActivity.this, "未在存储卡中找到这个文件");
					}
				}else {
					T.showShort(ImageProcessingActivity.this, "未在存储卡中找到这个文件");
				}
				
				break;
				
			case PHOTO_PICKED_WITH_DATA:
				initNaviBar();
				
				if (data != null) {
					final Uri photoUri = data.getData();
					if (photoUri == null) {
						T.showLong(ImageProcessingActivity.this, "未获取到图片");
					} else {
						// The gallery returns a content Uri. Tools.getPath turns it into a file
						// path, which is needed both for decoding and for the ExifInterface in
						// initViewAlbum.
						String path = Tools.getPath(ImageProcessingActivity.this, photoUri);
						if(!TextUtils.isEmpty(path)){
							Bitmap bm = CropFileUtils.tryGetBitmap(path, -1, 1000000);
							if(bm != null){
								initViewAlbum(bm,path);
							}else {
								T.showShort(ImageProcessingActivity.this, "未在存储卡中找到这个文件");
							}
						}else {
							T.showShort(ImageProcessingActivity.this, "未在存储卡中找到这个文件");
						}
					}
					
				} else {
					T.showShort(ImageProcessingActivity.this, "未在存储卡中找到这个文件");
				}
				break;

			default:
				T.showLong(ImageProcessingActivity.this, "未获取到图片");
				break;
			}
		}else {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public String getPath(Uri uri) {
		
		if(TextUtils.isEmpty(uri.getAuthority())){
			return null;
		}
		
		String[] projection = { "_data" };
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		int column_index = cursor.getColumnIndexOrThrow("_data");
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		if(cursor!=null){
			cursor.close();
		}
		return path;
	}
	
	private class BtnGobackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ImageProcessingActivity.this.finish();
		}
	}

	private class BtnSaveClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// getAvatarBitmap provides the adjusted image from the view. After a successful save,
			// the file name is returned with RESULT_OK. If saving fails, the finally block still
			// finishes the activity and no result is set.
			Bitmap bitmap = touchImgView.getAvatarBitmap();
			if(bitmap != null){
				try {
					CropFileUtils.saveBitmap(PHOTO_PATH, mFileName, bitmap);
                    Intent i = new Intent();
                    i.putExtra(INTENT_FILENAME, mFileName);
					setResult(RESULT_OK, i);
				} catch (FileNotFoundException e){
					e.printStackTrace();
					T.showShort(ImageProcessingActivity.this, "找不到文件");
				}catch (IOException e){
					e.printStackTrace();
					T.showShort(ImageProcessingActivity.this, "图片保存出错");
				}finally {
					ImageProcessingActivity.this.finish();
				}
			}else {
				T.showShort(ImageProcessingActivity.this, "找不到图片");
				ImageProcessingActivity.this.finish();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press is handled. It finishes with the slide-right
        // animation and consumes the event, so the default back handling does not run as well.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            this.finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.dispatchKeyEvent(event);		
	}

	/**
	 * 拍照获取图片
	 */
	protected void doTakePhoto() {
		try {
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //如果在Android7.0以上,使用FileProvider获取Uri
                uri = FileProvider.getUriForFile(ImageProcessingActivity.this, "com.cyvonia.blld.android.customer.fileprovider",mCurrentPhotoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(mCurrentPhotoFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// The catch covers a missing camera app and a FileProvider that rejects the file path.
			// In both cases a toast is shown and the screen stays open without a layout.
			startActivityForResult(intent, CAMERA_WITH_DATA);
			
		} catch (Exception e) {
			T.showShort(ImageProcessingActivity.this, "未找到系统相机程序");
		}
	}

	/**
	 * 相机获取图片
	 */
	private void doPickPhotoAction() {
		
		String status = Environment.getExternalStorageState();
		
		// The camera is only started when external storage is mounted, because its output file
		// lives on that storage.
		if(status.equals(Environment.MEDIA_MOUNTED)){
			doTakePhoto();
		}else {
			T.showShort(ImageProcessingActivity.this, "没有可用的存储卡");
		}
	}

	/**
	 * 相册获取图片
	 */
	private void doPickPhoto() {
		try {
			// Asks any gallery app for one image. The Uri it returns is handled under
			// PHOTO_PICKED_WITH_DATA.
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			T.showShort(ImageProcessingActivity.this, "没有找到相册程序");
		}
	}
}
