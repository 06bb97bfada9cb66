/*
 * Shows one photo full screen with pinch zoom, picking the best local copy it can find and
 * downloading the original when only a small copy or nothing exists. The arguments from a
 * newInstance factory are read in onCreate into either picInfo or mImageUrl. onCreateView builds
 * the view and the zoom attacher, and onActivityCreated decodes and shows the first bitmap.
 * Download progress and result come back through CallBack as messages to handler, which toggles
 * the progress bar and reloads the original file on success. onDestroy recycles the shown bitmap.
 */
package com.cyvonia.blld.android.customer.picture.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.FunctionConstant;
import com.cyvonia.blld.android.customer.file.fileupload.PhotoTransfer;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.listener.LoadLocalBitmap;
import com.cyvonia.blld.android.customer.picture.photoview.PhotoViewAttacher;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;

import java.io.File;

/**
 * 查看单张照片的fragment
 */
public class ImageDetailFragment extends Fragment implements FunctionConstant {
    private static final String IS_SELF_CAN_DEL = "is_self_can_del";
    private String mImageUrl;
    private ImageView mImageView;
    private ProgressBar progressBar;
    private boolean isSelfCanDel;
    private static final String FUNCTION = "function";
    public static final int CHECK_SHOW = 0;
    public static final int LOG_SHOW = 1;
    private PhotoViewAttacher mAttacher;
    private LoadLocalBitmap loadListener;
    private PicInfo picInfo;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment, and CallBack's messages touch views on that thread. A what of 1 means
     * a download started; any other value means it ended, with arg1 holding the result code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {

                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                //arg1判断下载是否成功
                if (msg.arg1 == 0) {
                    //应设置为下载的路径
                    String filePath=FileUtils.getImagePath() + File.separator
                            + "original_"
                            + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
                    // Same path as the first fallback in onActivityCreated. picInfo is non-null
                    // here because a download is only requested from the picInfo branch there.
                    Bitmap mbitmap = ImageUtils.tryGetBitmap(filePath);
                    if (mbitmap != null) {
                        mImageView.setImageBitmap(mbitmap);
                        // Refreshes the attacher after the drawable changes, so zooming works on
                        // the new bitmap.
                        mAttacher.update();
                    }
                } else {
                    Toast.makeText(BLApp.getInstance(), "图片下载失败", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    /**
     * A plain path ends up in mImageUrl, so it gets no fallback lookup and no download.
     */
    public static ImageDetailFragment newInstance(String url, boolean isSelfCanDel) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean(IS_SELF_CAN_DEL, isSelfCanDel);
        f.setArguments(args);

        return f;
    }
    /**
     * A PicInfo ends up in picInfo, and only this form gets the local fallbacks and the original
     * download.
     */
    public static ImageDetailFragment newInstance(PicInfo url, boolean isSelfCanDel) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putSerializable("url", url);
        args.putBoolean(IS_SELF_CAN_DEL, isSelfCanDel);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSelfCanDel = getArguments() != null ? getArguments().getBoolean(IS_SELF_CAN_DEL, false) : false;
        // A String stored with putString is also Serializable, so one getSerializable call serves
        // both factories and instanceof picks the field. With no arguments, or another type under
        // the key, both fields stay null.
        Object url = getArguments() != null ? getArguments().getSerializable("url") : null;
        if (url instanceof PicInfo) {
            picInfo = (PicInfo) url;
        } else if (url instanceof String) {
            mImageUrl = (String) url;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);

        mImageView = (ImageView) v.findViewById(R.id.image_detail_image);
        mAttacher = new PhotoViewAttacher(mImageView);

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap on the photo leaves the viewer: PhotoFilterActivity runs its own back
                // handling, and any other host activity is finished.
                if (getActivity() instanceof PhotoFilterActivity) {
                    PhotoFilterActivity topBaseActivity = (PhotoFilterActivity) getActivity();
                    topBaseActivity.doBackAction();
                } else {
                    getActivity().finish();
                }
            }
        });
        progressBar = (ProgressBar) v.findViewById(R.id.image_detail_loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 首先按图片自身路径加载大图
        String imageUrl = "";
        Bitmap bm = null;
        if (null != picInfo) {
            imageUrl = picInfo.getPath();
        } else if (null != mImageUrl) {
            imageUrl = mImageUrl;
        }
        // The first decode uses the image's own path, bounded by the screen size in pixels, for
        // example 1080 by 1920.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        bm = ImageUtils.tryGetBigBitmap(imageUrl, dm.widthPixels,
                dm.heightPixels);

        // 依次查找：下载的原图 > 图片文件夹 > 未上传文件夹 > 小图（同时下载原图）
        String filePath = imageUrl;
        // Each fallback runs only when the previous decode returned null. filePath always ends as
        // the path bm came from, or as the small_ path when the placeholder is used. A plain url
        // has no fallbacks.
        if (null == bm && null != picInfo) {
            filePath = FileUtils.getImagePath()
                    + File.separator
                    + "original_"
                    + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
            bm = ImageUtils.tryGetBitmap(filePath);
            if (null == bm) {
                filePath = FileUtils.getImagePath()
                        + File.separator
                        + ImageUtils.getCamSuffixPicName(picInfo
                        .getPicName());
                bm = ImageUtils.tryGetBitmap(filePath);
                if (null == bm) {
                    filePath = getNotSucPath()
                            + File.separator
                            + ImageUtils.getCamSuffixPicName(picInfo
                            .getPicName());
                    bm = ImageUtils.tryGetBitmap(filePath);
                    if (null == bm) {
                        filePath = FileUtils.getImagePath()
                                + File.separator
                                + "small_"
                                + ImageUtils.getCamSuffixPicName(picInfo.getPicName());
                        bm = ImageUtils.tryGetBitmap(filePath);
                        // Requested whenever the three full-size copies are missing, even if the
                        // small copy decoded. The small image or the placeholder stays on screen
                        // until handler loads the original.
                        requestAsyncTaskDownloadImg(picInfo,
                                "original");
                        if (null == bm) {
                            // Last resort when no file decoded, so the view never gets a null
                            // bitmap from this branch.
                            bm = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.empty_photo);
                        }
                    }
                }
            }
        }
        // Rotation is read from the file at filePath, which for a plain url is imageUrl itself.
        bm = ImageUtils.rotateBitmap(bm, filePath);
        mImageView.setImageBitmap(bm);
    }

    @Override
    public void onDestroy() {
        // Only a BitmapDrawable's bitmap is recycled. The view is cleared first, so it never draws
        // a bitmap that has been recycled.
        if (mImageView != null && mImageView.getDrawable() != null) {
            if (mImageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView
                        .getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();
                mImageView.setImageDrawable(null);
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }
        }
        // Asks for a collection before the superclass teardown runs.
        System.gc();
        super.onDestroy();
    }

    /**
     * Directory of images waiting to upload, searched as the third fallback.
     */
    public static String getNotSucPath() {
        return FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
    }

    private void requestAsyncTaskDownloadImg(PicInfo currentPic, String isBlur) {
        // Needs a non-null activity. It is only called from onActivityCreated, where one is
        // attached.
        PhotoTransfer transfer = new PhotoTransfer(getActivity(),(BLApp) getActivity().getApplication());
        transfer.setDownloadPicCallBack(new CallBack());
        // The string "original" goes in the isBlur parameter, and the outcome returns through
        // CallBack.
        transfer.downloadPhoto(mImageView, currentPic, isBlur, null);
    }


    /**
     * 异步下载图片成功与否的回调接口，
     */
    private class CallBack implements PhotoTransfer.DownloadPicCallBack {
        @Override
        public void onPreExecute() {
            // Posted to handler instead of changing the view directly, so the progress bar changes
            // run on handler's thread, whatever thread PhotoTransfer calls back on.
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }

        @Override
        public void onPostExecute(int result) {
            Message msg = new Message();
            // Any what other than 1 counts as finished. A result of 0 in arg1 triggers the reload,
            // and anything else shows the failure toast.
            msg.what = 2;
            msg.arg1 = result;
            handler.sendMessage(msg);
        }
    }

    public void setLoadBitmapListener(LoadLocalBitmap listener) {
        this.loadListener = listener;
    }


    /**
     * Returns null until onCreateView has run.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
