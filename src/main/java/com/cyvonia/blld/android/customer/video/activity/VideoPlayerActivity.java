/*
 * Plays one video, full screen, described by the PicInfo passed under FILE. The source is the
 * item's own path if that file exists, else a cached MP4 named from its file id in the image
 * directory, else a DownloadFileUrl request whose handler starts playback with the returned URL.
 * initPlayer sets up the SampleVideo player, attaches a rotated thumbnail when one can be decoded
 * and creates OrientationUtils. Playback then starts at once, or when TRANSITION is set on API
 * 21+, after the shared-element enter transition ends. Leaving releases all players and the
 * orientation listener.
 */
package com.cyvonia.blld.android.customer.video.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.task.GetDownloadUrlTask;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.GSYVideoPlayer;
import com.cyvonia.blld.android.customer.video.listener.OnTransitionListener;
import com.cyvonia.blld.android.customer.video.utils.OrientationUtils;
import com.cyvonia.blld.android.customer.video.view.SampleVideo;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 播放服务器的视频，支持旋转
 */
public class VideoPlayerActivity extends BaseWatcherActivity implements JsonConst,ConstantField {

	/**
	 * Boolean intent extra asking for a shared-element entry; honoured only on API 21 and above.
	 */
	public static final String TRANSITION = "TRANSITION";
	/**
	 * Transition name given to the player view so it matches the shared element of the launching
	 * screen.
	 */
	public static final String IMG_TRANSITION = "IMG_TRANSITION";
	public static final String FILE = "file";
	public static final int INTERVAL = 1000;
	private boolean isTransition;

	private BLApp app;
	private SampleVideo videoPlayer;
	/**
	 * Stays null until initPlayer runs, which is why onBackPressed and onDestroy check it.
	 */
	OrientationUtils orientationUtils;
	private boolean isShareToTimeline;
	private String shareTitle;
	private String shareContent;
	private Transition transition;
	private RelativeLayout bafferLay;
	private TextView progresstv;
	private String videoLocalPath;
	private String recordId;
	private String videoThumbPath;
	private ProgressDialog pd;
	private PicInfo videoBean;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_video_player);
		Helper.getPermission(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				Manifest.permission.READ_EXTERNAL_STORAGE },null);
		app = BLApp.getInstance();
		isTransition = getIntent().getBooleanExtra(TRANSITION, false);
		videoPlayer = (SampleVideo) findViewById(R.id.video_player);
		bafferLay = (RelativeLayout) findViewById(R.id.play_baffer_lay);
		// The "thumb" extra is only a fallback; initVideoUrl replaces it when the item has its own
		// thumbnail.
		videoThumbPath = getIntent().getStringExtra("thumb");
		videoBean = (PicInfo)getIntent().getSerializableExtra(FILE); 
		recordId = getIntent().getStringExtra("record");
		// The waiting overlay is inflated without a parent and then added to bafferLay; progresstv
		// keeps its text view.
		View baffer = LayoutInflater.from(this).inflate(R.layout.baffle_plate, null);
		progresstv = (TextView) baffer.findViewById(R.id.tv_baffle_waiting);
		bafferLay.addView(baffer);
		// Without a FILE extra there is nothing to play, so a toast is shown and the activity
		// finishes.
		if(videoBean != null) {
			initVideoUrl();
		}else{
			T.showShort(this,"视频播放出现错误，请重启软件刷新后重试");
			finish();
		}
		
	}
	/**
	 * Bound to the main looper so initPlayer touches views on the UI thread; picInfo is kept to
	 * build the task-map key "DownloadFileUrl_<fileId>".
	 */
	private class GetUrlHandler extends Handler {
		private PicInfo picInfo;
		public GetUrlHandler(PicInfo picInfo) {
			super(getMainLooper());
			this.picInfo = picInfo;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 获取下载地址成功，开始播放
				if (msg.obj != null && msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					String downloadUrl = data.getString("extra_url");
					initPlayer(false,downloadUrl);
				}
				break;
			case 101:
				// Codes 101 and 9702 only drop this request's entry from the app's async task map;
				// nothing is played.
				app.getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + picInfo.getFileId());
				break;
			case 9702:
				app.getAsyncTaskMap().remove(RequestURL.Path.DownloadFileUrl.name() + "_" + picInfo.getFileId());
				break;
			}
			super.handleMessage(msg);
		}
	}

	private void initVideoUrl() {
		// Every path chosen here is played with cache set to false.
		boolean cache = false;
		videoLocalPath = videoBean.getPath();
		// Thumbnail order: the item's thumbPath, else a cached file built from thumbId (also
		// stored back on videoBean), else the "thumb" extra.
		if(!TextUtils.isEmpty(videoBean.thumbPath)){
			videoThumbPath = videoBean.thumbPath;
		}else{
			String thumbFilePath = FileUtils.getImagePath() + File.separator + ImageUtils.getCamSuffixPicName(videoBean.thumbId);
			if(FileUtils.fileExist(thumbFilePath)){
				videoBean.thumbPath = thumbFilePath;
				videoThumbPath = videoBean.thumbPath;
			}
		}
		// If there is neither an existing local file nor a file id, neither branch runs and the
		// player is never set up.
		if(StringUtil.isNotEmpty(videoLocalPath) && FileUtils.fileExist(videoLocalPath)){
			initPlayer(cache,videoLocalPath);
		}else if(StringUtil.isNotEmpty(videoBean.getFileId())){
			String mp4FilePath = FileUtils.getImagePath() + File.separator + ImageUtils.getMP4SuffixPicName(videoBean.getFileId());
			if(FileUtils.fileExist(mp4FilePath)){
				initPlayer(cache,mp4FilePath);
			}else{
				downloadUrl(videoBean); 
			}
		}
	}
	private void downloadUrl(PicInfo picInfo) {
		try {
			GetUrlHandler getUrlHandler = new GetUrlHandler(picInfo);
			// The request body is the JSON {"fileid": id} sent as UTF-8, and the task runs on the
			// unlimited thread pool; any exception is only printed, so nothing plays.
			GetDownloadUrlTask task = new GetDownloadUrlTask(BLApp.getInstance(), getUrlHandler, null, null);
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
			JSONObject obj = new JSONObject();
			obj.put("fileid", picInfo.getFileId());
			req.setEntity(new StringEntity(obj.toString(), "utf-8")); 
			HttpJson httpJson = new HttpJson(req);
			task.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), httpJson);  

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPlayer(boolean cache,String path) {
		// The image directory is handed to the player as its cache directory, with an empty title.
		videoPlayer.setUp(path, cache, new File(FileUtils.getImagePath()), "");
		
		if(!TextUtils.isEmpty(videoThumbPath)){
			ImageView imageView = new ImageView(this);
			// The full-size file is decoded and rotated by the angle ImageUtils.getBitmapDegree
			// gives for it; if decoding returns null, no thumbnail is set.
			Bitmap bitmap = BitmapFactory.decodeFile(videoThumbPath);
			if ( bitmap != null ){
				Bitmap resizedBitmap = ImageUtils.rotateBitmapByDegree(bitmap,ImageUtils.getBitmapDegree(videoThumbPath));
				try{
					imageView.setImageBitmap(resizedBitmap);
					videoPlayer.setThumbImageView(imageView);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		videoPlayer.getRlOperate().setVisibility(View.GONE);
		videoPlayer.getTitleTextView().setVisibility(View.GONE);
		videoPlayer.getBackButton().setVisibility(View.VISIBLE);

		// Created only here, so before this point back presses and destroy skip orientation
		// handling.
		orientationUtils = new OrientationUtils(this, videoPlayer);

		videoPlayer.getFullscreenButton().setVisibility(View.GONE);
		videoPlayer.setIsTouchWiget(true);
		videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// initTransition is what starts playback, either now or after the enter transition.
		initTransition();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The video is paused when the activity leaves the foreground; onResume does not restart
		// it.
		videoPlayer.onVideoPause(); 

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GSYVideoPlayer.releaseAllVideos();
		if (orientationUtils != null) {
			orientationUtils.releaseListener();
		}
	}

	@Override
	public void onBackPressed() {
		if (orientationUtils != null) {
			// A screen type of 0 triggers the full-screen button's click handler and the activity
			// stays open.
			if (orientationUtils.getScreenType() == 0) {
				videoPlayer.getFullscreenButton().performClick();
				return;
			}
		}
		// The callback is cleared and all players are released before the activity closes.
		videoPlayer.setStandardVideoAllCallBack(null);
		GSYVideoPlayer.releaseAllVideos();
		// On API 21+ with a transition, super.onBackPressed lets the system run the return
		// transition; otherwise the screen finishes with a fade.
		if (isTransition && Build.VERSION.SDK_INT >= 21) {
			super.onBackPressed();
		} else {
			finish();
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
	}

	private void initTransition() {
		if (isTransition && Build.VERSION.SDK_INT >= 21) {
			// Entry is postponed until the listener is attached, so the transition cannot end
			// before playback is hooked to it.
			postponeEnterTransition();
			videoPlayer.setTransitionName(IMG_TRANSITION);
			addTransitionListener();
			startPostponedEnterTransition();
		} else {
			videoPlayer.startPlayLogic();
		}

	}

	@TargetApi(21)
	private boolean addTransitionListener() {
		transition = getWindow().getSharedElementEnterTransition();
		if (transition != null) {
			transition.addListener(new OnTransitionListener() {
				@Override
				public void onTransitionEnd(Transition transition) {
					super.onTransitionEnd(transition);
					videoPlayer.startPlayLogic();
					// The listener removes itself so playback is started only once.
					transition.removeListener(this);
				}
			});
			return true;
		}
		return false;
	}
}
