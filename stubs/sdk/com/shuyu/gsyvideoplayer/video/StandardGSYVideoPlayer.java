/*
 * Stand-in for StandardGSYVideoPlayer of GSYVideoPlayer (com.shuyu, the old 1.x/2.x API the app is
 * written against; no registry serves that API any more). Here it is a plain FrameLayout that plays
 * one local file or URL through android.widget.VideoView (MediaPlayer). It inflates the subclass's
 * getLayoutId() and finds its parts there by GSY's id names: surface_container, thumb, start,
 * loading, back, title, rl_operate, layout_top, layout_bottom, current, progress, total, fullscreen.
 * The subclass supplies the layout (getLayoutId is abstract here). Only the members SampleVideo and
 * VideoPlayerActivity call, plus what playing needs.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvonia.blld.android.customer.video.GSYVideoPlayer;
import com.cyvonia.blld.android.customer.video.listener.GSYMediaPlayerListener;
import com.cyvonia.blld.android.customer.video.listener.StandardVideoAllCallBack;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;

import java.io.File;

/**
 * Each instance here owns its own VideoView and MediaPlayer, whereas GSYVideoPlayer plays through
 * one shared GSYVideoManager and its ijkplayer-based media player.
 */
public abstract class StandardGSYVideoPlayer extends FrameLayout implements GSYMediaPlayerListener {

    private static final int PROGRESS_INTERVAL = 1000;

    protected Context mContext;
    protected boolean mIfCurrentIsFullscreen;

    private String mUrl;
    private Object[] mObjects;
    private StandardVideoAllCallBack mStandardVideoAllCallBack;
    private boolean mIsTouchWiget = true;
    private boolean mPrepared;
    private int mSeekOnStart;

    private VideoView mVideoView;
    private ViewGroup mThumbImageViewLayout;
    private ImageView mStartButton;
    private View mLoadingView;
    private ImageView mBackButton;
    private TextView mTitleTextView;
    private View mRlOperate;
    private View mTopContainer;
    private View mBottomContainer;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private SeekBar mProgressBar;
    private ImageView mFullscreenButton;

    private float mDownX;
    private int mDownPosition;
    private int mSeekTimePosition;
    private boolean mChangePosition;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout to inflate, holding the parts named above; the subclass supplies it.
     */
    public abstract int getLayoutId();

    protected void init(Context context) {
        mContext = context;
        View.inflate(context, getLayoutId(), this);
        FrameLayout surfaceContainer = (FrameLayout) findPart("surface_container");
        mThumbImageViewLayout = (ViewGroup) findPart("thumb");
        mStartButton = (ImageView) findPart("start");
        mLoadingView = findPart("loading");
        mBackButton = (ImageView) findPart("back");
        mTitleTextView = (TextView) findPart("title");
        mRlOperate = findPart("rl_operate");
        mTopContainer = findPart("layout_top");
        mBottomContainer = findPart("layout_bottom");
        mCurrentTimeTextView = (TextView) findPart("current");
        mTotalTimeTextView = (TextView) findPart("total");
        mProgressBar = (SeekBar) findPart("progress");
        mFullscreenButton = (ImageView) findPart("fullscreen");
        mFullscreenButton.setSelected(mIfCurrentIsFullscreen);

        mVideoView = new VideoView(context);
        surfaceContainer.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                StandardGSYVideoPlayer.this.onPrepared();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onAutoCompletion();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                StandardGSYVideoPlayer.this.onError(what, extra);
                // Handled here, so VideoView shows no dialog of its own.
                return true;
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                StandardGSYVideoPlayer.this.onInfo(what, extra);
                return false;
            }
        });
        mVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onSurfaceTouch(event);
            }
        });

        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    onVideoPause();
                } else if (mPrepared) {
                    onVideoResume();
                } else {
                    startPlayLogic();
                }
            }
        });
        mThumbImageViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStandardVideoAllCallBack != null) {
                    mStandardVideoAllCallBack.onClickStartThumb(mUrl, mObjects);
                }
                startPlayLogic();
            }
        });
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mProgressTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPrepared) {
                    mVideoView.seekTo(seekBar.getProgress() * mVideoView.getDuration() / 100);
                    onSeekComplete();
                }
            }
        });
        mLoadingView.setVisibility(View.GONE);
    }

    private View findPart(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
    }

    /**
     * @param url       a local path or an http(s) URL
     * @param cacheWithPlay not used: this stand-in reads the file or stream directly and keeps no cache
     * @param cachePath not used, as cacheWithPlay
     * @param objects   the first String is shown as the title
     */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Object... objects) {
        mUrl = url;
        mObjects = objects;
        if (objects != null && objects.length > 0 && objects[0] instanceof String) {
            mTitleTextView.setText((String) objects[0]);
        }
        mPrepared = false;
        mSeekOnStart = 0;
        return true;
    }

    public boolean setUp(String url, boolean cacheWithPlay, Object... objects) {
        return setUp(url, cacheWithPlay, (File) null, objects);
    }

    /**
     * Shown over the video until playing starts and again when it ends.
     */
    public void setThumbImageView(View view) {
        mThumbImageViewLayout.removeAllViews();
        mThumbImageViewLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (view instanceof ImageView) {
            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public View getRlOperate() {
        return mRlOperate;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /**
     * With true, a horizontal drag over the video seeks.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setStandardVideoAllCallBack(StandardVideoAllCallBack standardVideoAllCallBack) {
        mStandardVideoAllCallBack = standardVideoAllCallBack;
    }

    /**
     * Opens the source; playing starts in onPrepared. This player becomes the current one, so
     * GSYVideoPlayer.releaseAllVideos() stops it.
     */
    public void startPlayLogic() {
        GSYVideoPlayer.setCurrentListener(this);
        mPrepared = false;
        mLoadingView.setVisibility(View.VISIBLE);
        mStartButton.setVisibility(View.GONE);
        mVideoView.setVideoPath(mUrl);
    }

    /**
     * Only a tap and a horizontal drag, which seeks, are handled here; in GSYVideoPlayer a
     * vertical drag over the video also changes the brightness or the volume.
     */
    private boolean onSurfaceTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownPosition = mVideoView.getCurrentPosition();
                mChangePosition = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = event.getX() - mDownX;
                if (!mChangePosition && mIsTouchWiget && mPrepared
                        && Math.abs(deltaX) > ViewConfiguration.get(mContext).getScaledTouchSlop()) {
                    mChangePosition = true;
                    mHandler.removeCallbacks(mProgressTask);
                }
                if (mChangePosition) {
                    // A drag across the whole width moves by the whole length.
                    int duration = mVideoView.getDuration();
                    mSeekTimePosition = (int) (mDownPosition + deltaX * duration / getWidth());
                    mSeekTimePosition = Math.max(0, Math.min(duration, mSeekTimePosition));
                    mCurrentTimeTextView.setText(CommonUtil.stringForTime(mSeekTimePosition));
                    if (duration > 0) {
                        mProgressBar.setProgress(mSeekTimePosition * 100 / duration);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mChangePosition) {
                    mVideoView.seekTo(mSeekTimePosition);
                    onSeekComplete();
                } else {
                    toggleControls();
                    if (mStandardVideoAllCallBack != null) {
                        if (mIfCurrentIsFullscreen) {
                            mStandardVideoAllCallBack.onClickBlankFullscreen(mUrl, mObjects);
                        } else {
                            mStandardVideoAllCallBack.onClickBlank(mUrl, mObjects);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * The controls stay as this tap left them until the next tap; GSYVideoPlayer also hides them
     * by itself a few seconds after they are shown while playing.
     */
    private void toggleControls() {
        int visibility = mBottomContainer.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        mTopContainer.setVisibility(visibility);
        mBottomContainer.setVisibility(visibility);
        if (mPrepared) {
            mStartButton.setVisibility(visibility);
        }
    }

    private void updateProgress() {
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        mCurrentTimeTextView.setText(CommonUtil.stringForTime(position));
        mTotalTimeTextView.setText(CommonUtil.stringForTime(duration));
        if (duration > 0) {
            mProgressBar.setProgress(position * 100 / duration);
        }
        onBufferingUpdate(mVideoView.getBufferPercentage());
    }

    @Override
    public void onPrepared() {
        mPrepared = true;
        mLoadingView.setVisibility(View.GONE);
        mThumbImageViewLayout.setVisibility(View.GONE);
        if (mSeekOnStart > 0) {
            mVideoView.seekTo(mSeekOnStart);
        }
        mVideoView.start();
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setSelected(true);
        mHandler.post(mProgressTask);
        if (mStandardVideoAllCallBack != null) {
            mStandardVideoAllCallBack.onPrepared(mUrl, mObjects);
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The end was reached: the thumb comes back and the start button plays again from the start.
     */
    @Override
    public void onAutoCompletion() {
        mHandler.removeCallbacks(mProgressTask);
        updateProgress();
        mSeekOnStart = 0;
        mThumbImageViewLayout.setVisibility(View.VISIBLE);
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setSelected(false);
        if (mStandardVideoAllCallBack != null) {
            mStandardVideoAllCallBack.onAutoComplete(mUrl, mObjects);
        }
    }

    /**
     * This stand-in has no separate full-screen window to come back from.
     */
    @Override
    public void onBackFullscreen() {
    }

    /**
     * Stops and releases the MediaPlayer (GSYVideoPlayer.releaseAllVideos() calls this).
     */
    @Override
    public void onCompletion() {
        mHandler.removeCallbacks(mProgressTask);
        mVideoView.stopPlayback();
        mPrepared = false;
        mSeekOnStart = 0;
        mLoadingView.setVisibility(View.GONE);
        mThumbImageViewLayout.setVisibility(View.VISIBLE);
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setSelected(false);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        mProgressBar.setSecondaryProgress(percent);
    }

    @Override
    public void onSeekComplete() {
        if (mVideoView.isPlaying()) {
            mHandler.post(mProgressTask);
        } else {
            updateProgress();
        }
    }

    @Override
    public void onError(int what, int extra) {
        mHandler.removeCallbacks(mProgressTask);
        mVideoView.stopPlayback();
        mPrepared = false;
        mLoadingView.setVisibility(View.GONE);
        mStartButton.setVisibility(View.VISIBLE);
        mStartButton.setSelected(false);
        if (mStandardVideoAllCallBack != null) {
            mStandardVideoAllCallBack.onPlayError(mUrl, mObjects);
        }
    }

    /**
     * VideoView keeps the video's aspect ratio itself.
     */
    @Override
    public void onVideoSizeChanged() {
    }

    /**
     * Pauses and remembers the position, so a start after preparing again resumes there.
     */
    @Override
    public void onVideoPause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mSeekOnStart = mVideoView.getCurrentPosition();
            mHandler.removeCallbacks(mProgressTask);
            mStartButton.setSelected(false);
        }
    }

    @Override
    public void onVideoResume() {
        if (mPrepared) {
            mVideoView.start();
            mStartButton.setSelected(true);
            mHandler.post(mProgressTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mProgressTask);
    }
}
