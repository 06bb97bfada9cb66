/*
 * Plays a chat voice message when its bubble is tapped. onClick first stops any clip already
 * playing, and if the tapped message is the one playing it only stops. It then plays the local
 * file, or starts a download when no file exists. One clip plays at a time, tracked by the static
 * isPlaying and currentPlayListener and by ChatUtils.playMsgId; playVoice, stopPlayVoice and the
 * error path keep these in step. The first play marks the message as listened, saves it and
 * reports the read. The icon is swapped for an animation during playback and restored to the still
 * icon when stopped.
 */
package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.chat.task.DownloadVoiceTask;
import com.cyvonia.blld.android.customer.module.chat.task.ReadVoiceTask;
import com.cyvonia.blld.android.customer.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener, JsonConst, ConstantField {
	private static final String TAG = "respone voice click";

	ChatBean message;
	VoiceBean voiceBody;
	ImageView voiceIconView;

	private AnimationDrawable voiceAnimation = null;
	MediaPlayer mediaPlayer = null;
	private BaseAdapter adapter;
	Activity activity;
	ImageView iv_read_status;

	/**
	 * Static, so shared across every listener instance and every chat row.
	 */
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	public VoicePlayClickListener(ChatBean message, ImageView v,
			ImageView iv_read_status, ChatAdapter adapter, Activity activity) {
		this.message = message;
		this.voiceBody = message.voice;
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		voiceIconView = v;
		this.activity = activity;
	}

	/**
	 * voiceAnimation is set only by showAnimation, so calling this before a successful playVoice
	 * throws a NullPointerException. An incoming message restores the left still icon, otherwise
	 * the right one.
	 */
	public void stopPlayVoice() {
		// 停止动画
		voiceAnimation.stop();
		if (ChatUtils.isChatTo(message.from))
			// 播放完停止后图标换为静止状态
			voiceIconView.setImageResource(R.drawable.chat_voice_l0);
		else
			voiceIconView.setImageResource(R.drawable.chat_voice_r0);
		// stop play voice
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		// Only clears the shared pointer if it still refers to this listener, so a newer player is
		// not forgotten.
		if (currentPlayListener == this)
			currentPlayListener = null;
		ChatUtils.playMsgId = null;
		adapter.notifyDataSetChanged();
	}

	public void playVoice(String filePath) {
		File file = new File(filePath);
		// A missing file returns without touching any shared state.
		if (!file.exists()) {
			return;
		}
		// The save and the read report happen only on the first play, since listen stays true
		// afterwards.
		if (!message.listen) {
			message.listen = true;
			new SaveMsgTask(null).saveMsg(message);//更新列表
			adapter.notifyDataSetChanged();
			new ReadVoiceTask(activity, null, null).read(message.id);
		}
		ChatUtils.playMsgId = message.id;
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		
		audioManager.setMode(AudioManager.MODE_NORMAL); 
		audioManager.setSpeakerphoneOn(true);
		// Audio goes to the ring stream with the speakerphone on.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer mp) {
					// After completion, waits 500 ms and then acts only if this player, this
					// listener and the playing flag are all still current. If another clip started
					// or stop already ran in the meantime, nothing is stopped.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (mp != mediaPlayer || currentPlayListener != VoicePlayClickListener.this || !isPlaying)
								return;
							mediaPlayer.release();
							mediaPlayer = null;
							stopPlayVoice(); // stop animation
						}

					}, 500);

				}

			});
			// Shared state is marked only after prepare succeeded, just before playback starts.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

			if (StringUtil.isNotEmpty(message.from)
					&& iv_read_status != null
					&& iv_read_status.getVisibility() == View.VISIBLE) {
				iv_read_status.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			// Any failure in setDataSource or prepare releases the player and clears the shared
			// state silently, without telling the user.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			isPlaying = false;
			if (currentPlayListener == this)
				currentPlayListener = null;
			ChatUtils.playMsgId = null;
		}
	}

	// show the voice playing animation
	private void showAnimation() {
		// play voice, and start animation
		if (ChatUtils.isChatTo(message.from))
			voiceIconView.setImageResource(R.anim.voice_from_icon);
		else
			voiceIconView.setImageResource(R.anim.voice_to_icon);
		// The cast requires the voice animation resources to be animation-list drawables.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// Tapping the message that is already playing only stops it. Tapping another message
			// stops the current clip and falls through to play this one.
			if (ChatUtils.playMsgId != null
					&& ChatUtils.playMsgId.equals(message.id)) {
				currentPlayListener.stopPlayVoice();
				return;
			}
				
			currentPlayListener.stopPlayVoice();
		}

		File file = null;
		if (StringUtil.isNotEmpty(voiceBody.path)) {
			file = new File(voiceBody.path);
		} else {
			// With no stored path, the file is looked up by its fileId with an .amr suffix in the
			// pending-upload directory.
			file = new File(FileUtils.getWaitUpImagePathDir(FileUtils.imgPathDir) + File.separator + voiceBody.fileId + ".amr");
		}

		if (file.exists() && file.isFile()) {
			playVoice(file.getPath());
		} else {
			T.showShort(BLApp.getInstance(), "正在下载，请稍候...");
			// The download runs on the shared unlimited thread pool, and this click ends after
			// starting it.
			new DownloadVoiceTask().executeOnExecutor(ThreadUtilUnlimited
					.getThreadPoolExecutor(), voiceBody.fileId);
		}

	}

}
