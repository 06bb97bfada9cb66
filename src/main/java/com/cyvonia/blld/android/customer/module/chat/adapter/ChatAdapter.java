/*
 * Binds a list of chat messages to ListView rows, giving each row one of six layouts by the
 * message's type: 0 text, 1 picture, 2 video, 3 voice, 4 file, 5 bill. getView inflates a row or
 * reuses one, gets its holder, then hands off to a per-type fill method. Messages for which
 * ChatUtils.isChatTo(bean.from) holds go on the left with the sender's name, and the rest go on
 * the right with a send-status indicator. Payloads parsed from bean.content are stored back on the
 * bean, so later binds and click listeners reuse them. The listeners open the gallery, download or
 * open files, open bill detail screens, or resend failed messages; a resend moves the bean to the
 * end of the shared list, refreshes it and reports it to ChatActivity through sendBroad.
 */
package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.service.FileDownloadService;
import com.cyvonia.blld.android.customer.file.service.FileUploadService;
import com.cyvonia.blld.android.customer.file.service.VoiceUploadService;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.OpenFileUtil;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.module.chat.gif.SetGifText;
import com.cyvonia.blld.android.customer.module.chat.holder.BillHolder;
import com.cyvonia.blld.android.customer.module.chat.holder.FileHolder;
import com.cyvonia.blld.android.customer.module.chat.holder.TextHolder;
import com.cyvonia.blld.android.customer.module.chat.holder.VideoHolder;
import com.cyvonia.blld.android.customer.module.chat.holder.VoiceHolder;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.utils.DateFormatUtil;
import com.cyvonia.blld.android.customer.module.chat.utils.TimeUtil;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The adapter keeps the caller's list by reference and changes it in place when a message is
 * resent, so the caller sees the reordering too.
 */
public class ChatAdapter extends BaseAdapter{
	
	
	private Context context;
	private ArrayList<ChatBean> chatList;
	private ListView listView;
	/**
	 * Read by setHeader when it draws the avatar and initials for the user's own messages.
	 */
	private UserBean self;//自己的信息
	private LayoutInflater mInflater;
	/**
	 * Renders message text into a TextView; setTextView passes it a key built from the message
	 * time and row position.
	 */
	private SetGifText setGifText;
	/**
	 * Loads picture thumbnails and video thumbnails into message rows.
	 */
	private ImageWorker mImageWorker;
	/**
	 * Loads avatar images for both sides of the conversation.
	 */
	private ImageWorker mAvatarImageWorker;
	public ChatAdapter(Context context,ArrayList<ChatBean> chatList,ListView listView){
		this.context=context;
		this.chatList=chatList;
		this.listView=listView;
		// Read once at construction; if the app later returns a different user object, this
		// adapter keeps drawing the old one.
		self=BLApp.getInstance().getSelfUser();
		mInflater = LayoutInflater.from(context); 
		setGifText=new SetGifText(context);
		mImageWorker=BLApp.getInstance().getImageWorkerObj();
		// Both workers are obtained from the app instance, so these calls configure the objects
		// the app hands out; this adapter sets them to thumbnails with a placeholder image while
		// loading.
		mImageWorker.restore();
		mImageWorker.setIsThumb(true);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mAvatarImageWorker=BLApp.getInstance().getAvatarImageWorkerObj();
		mAvatarImageWorker.restore();
		mAvatarImageWorker.setIsThumb(true);
		mAvatarImageWorker.setLoadingImage(R.drawable.default_avatar);
	}
	
	/**
	 * Must cover every value getItemViewType can return (0 to 5); adding a message type means
	 * raising this count as well.
	 */
	@Override
	public int getViewTypeCount() {
		return 6;
	}
	@Override
	public int getCount() {
		if (chatList != null) {
			return chatList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (chatList != null) {
			return chatList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a message's id changes when a resend moves it to the end
		// of the list.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatBean bean=chatList.get(position);
		switch(bean.type){
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			default: return 0;
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// The holder locals are final, so each switch branch must assign all six; the holders that
		// branch does not use are set to null.
		final ChatBean bean = chatList.get(position);
		final TextHolder textHolder;
		final VideoHolder picInfoHolder;
		final VideoHolder videoHolder;
		final VoiceHolder voiceHolder;
		final FileHolder fileHolder;
		final BillHolder billHolder;
		// A new row is inflated for the bean's type and its holder is kept as the view's tag.
		// Types 1 and 2 share the chat_video layout and VideoHolder, and only their fill methods
		// differ.
		if (view == null) {
			switch(bean.type){
			case 0: 
				view = mInflater.inflate(R.layout.chat_text, null);
				textHolder = new TextHolder(view);
				view.setTag(textHolder);
				videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 1: 
				view = mInflater.inflate(R.layout.chat_video, null);
				picInfoHolder = new VideoHolder(view);
				view.setTag(picInfoHolder);
				textHolder=null;videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;
				break;
			case 2: 
				view = mInflater.inflate(R.layout.chat_video, null);
				videoHolder = new VideoHolder(view);
				view.setTag(videoHolder);
				textHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 3: 
				view = mInflater.inflate(R.layout.chat_voice, null);
				voiceHolder = new VoiceHolder(view);
				view.setTag(voiceHolder);
				textHolder=null;videoHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 4: 
				view = mInflater.inflate(R.layout.chat_file, null);
				fileHolder = new FileHolder(view);
				view.setTag(fileHolder);
				textHolder=null;videoHolder=null;voiceHolder=null;billHolder=null;picInfoHolder=null;
				break;
			case 5: 
				view = mInflater.inflate(R.layout.chat_bill, null);
				billHolder = new BillHolder(view);
				view.setTag(billHolder);
				textHolder=null;videoHolder=null;voiceHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			default:
				textHolder = null;videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			}
		}else {
			switch(bean.type){
			case 0: 
				textHolder=(TextHolder) view.getTag();
				videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 1: 
				picInfoHolder=(VideoHolder) view.getTag();
				textHolder=null;videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;
				break;
			case 2: 
				videoHolder=(VideoHolder) view.getTag();
				textHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 3: 
				voiceHolder=(VoiceHolder) view.getTag();
				textHolder=null;videoHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			case 4: 
				fileHolder=(FileHolder) view.getTag();
				textHolder=null;videoHolder=null;voiceHolder=null;billHolder=null;picInfoHolder=null;
				break;
			case 5: 
				billHolder=(BillHolder) view.getTag();
				textHolder=null;videoHolder=null;voiceHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			default:
				textHolder = null;videoHolder=null;voiceHolder=null;billHolder=null;fileHolder=null;picInfoHolder=null;
				break;
			}
		}
		// The holder chosen above is passed to the matching fill method; each of these methods
		// sets both the left and right halves of the row.
		switch(bean.type){
		case 0: 
			setTextView(position,textHolder,bean);
			break;
		case 1: 
			setPicinfoView(position,picInfoHolder,bean);
			break;
		case 2: 
			setVideoView(position,videoHolder,bean);
			break;
		case 3: 
			setVoiceView(position,voiceHolder,bean);
			break;
		case 4: 
			setFileView(position,fileHolder,bean);
			break;
		case 5: 
			setBillView(position,billHolder,bean);
			break;
		}
		return view;
	}
	
	/**
	 * 设置头像
	 * @param header
	 * @param bean
	 * @param position
	 */
	private void setHeader(CircleTextImageView header,ChatBean bean,int position){
		// Uses the other party's name and avatar id from the bean, or the user's own from self.
		String name;
		String url;
		if(ChatUtils.isChatTo(bean.from)){
			name=bean.userName;
			url=bean.userHeadFileId;
		}else{
			name=self.name;
			url=self.headerfileid;
		}
		// Clearing the old bitmap first stops a recycled row from showing the previous message's
		// avatar while the new one loads.
		header.setImageBitmap(null);
		// If an avatar id exists, the text is cleared and the image is loaded. Otherwise the last
		// two characters of the name are drawn on a fill colour: "张三丰" shows "三丰", while "Li"
		// stays "Li".
		if(StringUtil.isNotEmpty(url)){
			header.setText("");
			mAvatarImageWorker.loadImage(position, ImageUtils.buildPicInfo(url), header, null, "small", null);
		} else {
			if (name != null) {
				header.setText(name.length()>2?name.substring(name.length()-2):name);// 显示昵称后2位
				header.  setTextColorResource(R.color.white);
			}
			// The fill colour tells the sides apart: header2 for the other party and header6 for
			// the user.
			if(ChatUtils.isChatTo(bean.from)){
				header.setFillColorResource(R.color.header2);}
			else{
				header.setFillColorResource(R.color.header6);	
			}
			// The drawable is removed so the fill colour and initials show through.
			header.setImageDrawable(null);
		}
		
	}
	/**
	 * 设置文本类型数据,只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param textHolder
	 * @param bean
	 */
	private void setTextView(int position,TextHolder textHolder, ChatBean bean) {
		// Every fill method begins by setting the time header for its row.
		showMsgTime(bean.createTime,textHolder.dateTimeTv, position);
		if (ChatUtils.isChatTo(bean.from)) {
			setUser(bean, textHolder.nameTv);
			setHeader(textHolder.leftHeadImg,bean,position);
			textHolder.chatLeftLay.setVisibility(View.VISIBLE);
			textHolder.chatRightLay.setVisibility(View.GONE);
			textHolder.nameTv.setVisibility(View.VISIBLE);
			// The key concatenates createTime and position as strings; createTime 123456 at
			// position 7 gives "1234567".
			setGifText.setSpannableText(textHolder.leftMsgTv,bean.content,String.valueOf(
	    			  bean.createTime)+position);
		} else {// 自己
			// For own messages, the send status decides whether the spinner or the tappable
			// warning icon shows.
			setHeader(textHolder.rightHeadImg,bean,position);
			setSendStatus(bean, textHolder.chatRightNetWarning,
					textHolder.chatRightMsgProgressbar, position);
			textHolder.chatLeftLay.setVisibility(View.GONE);
			textHolder.chatRightLay.setVisibility(View.VISIBLE);
			textHolder.nameTv.setVisibility(View.GONE);
			setGifText.setSpannableText(textHolder.rightMsgTv,bean.content,String.valueOf(
	    			  bean.createTime)+position);
		}
	}

	
	/**
	 *设置图片数据,只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param picinfoHolder
	 * @param bean
	 */
	private void setPicinfoView(final int position, VideoHolder picinfoHolder,final ChatBean bean) {
		// Parsed once. The PicInfo gets the message id as its recordId and is stored on the bean,
		// so later binds skip parsing and ItemOnclick can read bean.picInfo.
		showMsgTime(bean.createTime,picinfoHolder.dateTimeTv, position);
		PicInfo picInfo=null;
		if(bean.picInfo!=null) picInfo=bean.picInfo;
		else{
			picInfo=JSONParseHelper.parsePicInfo(bean.content);
			picInfo.recordId=bean.id;
			bean.picInfo=picInfo;
		}
		// The play icon and duration live in the layout shared with video rows; they are hidden
		// here so a row recycled from a video message does not keep them.
		picinfoHolder.chatLeftPlayImg.setVisibility(View.GONE);
		picinfoHolder.chatLeftDurationtv.setVisibility(View.GONE);
		picinfoHolder.chatRightPlayImg.setVisibility(View.GONE);
		picinfoHolder.chatRightDurationtv.setVisibility(View.GONE);
		if (ChatUtils.isChatTo(bean.from)) {
			setUser(bean, picinfoHolder.nameTv);
			setHeader(picinfoHolder.leftHeadImg,bean,position);
			picinfoHolder.chatLeftLay.setVisibility(View.VISIBLE);
			picinfoHolder.chatRightLay.setVisibility(View.GONE);
			picinfoHolder.nameTv.setVisibility(View.VISIBLE);
			picinfoHolder.chatLeftMsgImg.setVisibility(View.VISIBLE);
			// The placeholder is set before the asynchronous load so a recycled row never shows
			// the previous picture.
			picinfoHolder.chatLeftMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
			mImageWorker.loadImage(position, picInfo, picinfoHolder.chatLeftMsgImg, "small");	
			// Tapping the picture opens the gallery with this message's PicInfo (see ItemOnclick).
			picinfoHolder.chatLeftMsgImg.setOnClickListener(new ItemOnclick(bean,position));
		} else {// 自己
			setHeader(picinfoHolder.rightHeadImg,bean,position);
			setSendStatus(bean, picinfoHolder.chatRightNetWarning,
					picinfoHolder.chatRightMsgProgressbar, position);
			picinfoHolder.chatLeftLay.setVisibility(View.GONE);
			picinfoHolder.chatRightLay.setVisibility(View.VISIBLE);
			picinfoHolder.nameTv.setVisibility(View.GONE);
			picinfoHolder.chatRightMsgImg.setVisibility(View.VISIBLE);
			picinfoHolder.chatRightMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
			mImageWorker.loadImage(position, picInfo, picinfoHolder.chatRightMsgImg, "small");	
			picinfoHolder.chatRightMsgImg.setOnClickListener(new ItemOnclick(bean,position));
		}
	}
	
	
	
	/**
	 * 设置视频类型消息，只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param videoholder
	 * @param bean
	 */
	private void setVideoView(int position, VideoHolder videoholder, ChatBean bean) {
		// Same parse-once caching as pictures, but the content is parsed as a video.
		showMsgTime(bean.createTime,videoholder.dateTimeTv, position);
		PicInfo picInfo=null;
		if(bean.picInfo!=null) picInfo=bean.picInfo;
		else{
			picInfo=JSONParseHelper.parseVideo(bean.content);
			picInfo.recordId=bean.id;
			bean.picInfo=picInfo;
		}
		// Unlike picture rows, video rows show the play icon and the duration label.
		if (ChatUtils.isChatTo(bean.from)) {//左边
			videoholder.chatLeftMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
			videoholder.chatLeftPlayImg.setVisibility(View.VISIBLE);
			videoholder.chatLeftDurationtv.setVisibility(View.VISIBLE);
			setUser(bean, videoholder.nameTv);
			setHeader(videoholder.leftHeadImg,bean,position);
			videoholder.chatLeftLay.setVisibility(View.VISIBLE);
			videoholder.chatRightLay.setVisibility(View.GONE);
			videoholder.nameTv.setVisibility(View.VISIBLE);
			// The duration is formatted by CommonUtil.stringForTime from the parsed
			// picInfo.duration.
			videoholder.chatLeftDurationtv.setText(CommonUtil.stringForTime(picInfo.duration));
			// A local thumbnail path is preferred and loaded from disk; otherwise the remote video
			// thumbnail is requested, with 0 passed in place of the row position.
			if(StringUtil.isNotEmpty(bean.picInfo.thumbPath))
				mImageWorker.loadLocationImage(bean.picInfo.thumbPath, videoholder.chatLeftMsgImg);
			else
				mImageWorker.loadImage(0, bean.picInfo.getVideoThumbPicInfo(), videoholder.chatLeftMsgImg, "small");	
			videoholder.chatLeftMsgImg.setOnClickListener(new ItemOnclick(bean,position));
		} else {// 右边
			videoholder.chatRightMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
			setHeader(videoholder.rightHeadImg,bean,position);
			videoholder.chatRightPlayImg.setVisibility(View.VISIBLE);
			videoholder.chatRightDurationtv.setVisibility(View.VISIBLE);
			setSendStatus(bean, videoholder.chatRightNetWarning,
					videoholder.chatRightMsgProgressbar, position);
			videoholder.chatLeftLay.setVisibility(View.GONE);
			videoholder.chatRightLay.setVisibility(View.VISIBLE);
			videoholder.nameTv.setVisibility(View.GONE);
			// The right side mirrors the left, with the send status in place of the sender's name.
			videoholder.chatRightDurationtv.setText(CommonUtil.stringForTime(picInfo.duration));
			if(StringUtil.isNotEmpty(bean.picInfo.thumbPath))
				mImageWorker.loadLocationImage(bean.picInfo.thumbPath, videoholder.chatRightMsgImg);
			else
				mImageWorker.loadImage(0, bean.picInfo.getVideoThumbPicInfo(), videoholder.chatRightMsgImg, "small");
			videoholder.chatRightMsgImg.setOnClickListener(new ItemOnclick(bean,position));
		}
	}

	

	
	/**
	 *设置语音类型消息，只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param voiceHolder
	 * @param bean
	 */
	private void setVoiceView(int position, VoiceHolder voiceHolder, ChatBean bean) {
		// The voice payload is parsed once and cached on the bean with the message id as its
		// recordId.
		showMsgTime(bean.createTime,voiceHolder.dateTimeTv, position);
		VoiceBean voice=null;
		if(bean.voice!=null) voice=bean.voice;
		else {
			voice=JSONParseHelper.parseVoice(bean.content);
			voice.recordId=bean.id;
			bean.voice=voice;
		}
		if (ChatUtils.isChatTo(bean.from)) {// 左边
			setUser(bean, voiceHolder.nameTv);
			setHeader(voiceHolder.leftHeadImg,bean,position);
			voiceHolder.chatLeftLay.setVisibility(View.VISIBLE);
			voiceHolder.chatRightLay.setVisibility(View.GONE);
			voiceHolder.nameTv.setVisibility(View.VISIBLE);
			
			// The animation runs only when this message's id equals ChatUtils.playMsgId and
			// VoicePlayClickListener reports playing. Otherwise the static icon is set, which also
			// stops a recycled row from showing another message's animation.
			if (ChatUtils.playMsgId != null
					&& ChatUtils.playMsgId.equals(bean.id)
					&& VoicePlayClickListener.isPlaying) {
				voiceHolder.leftVoiceImg.setImageResource(R.anim.voice_from_icon);
				AnimationDrawable voiceAnimation = (AnimationDrawable) voiceHolder.leftVoiceImg
						.getDrawable();
				voiceAnimation.start();
			} else {
				voiceHolder.leftVoiceImg.setImageResource(R.drawable.chat_voice_l0);
			}
			// A positive length, such as 12, is shown as 12" and sizes the bubble through
			// getVoiceViewWidth. A zero length hides the label and uses the content-width layout
			// params.
			if (voice!=null&&voice.length > 0) {
				voiceHolder.leftVoiceLengthTv.setVisibility(View.VISIBLE);
				voiceHolder.leftVoiceLengthTv.setText(String
						.valueOf(voice.length) + "\"");
				voiceHolder.chatLeftMsgLay.setLayoutParams(ChatUtils
						.getVoiceViewWidth(context,
								voiceHolder.chatLeftMsgLay, voice.length));
			}else{
				voiceHolder.leftVoiceLengthTv.setVisibility(View.GONE);
				voiceHolder.chatLeftMsgLay.setLayoutParams(ChatUtils
						.getToContentLayoutParams(voiceHolder.chatLeftMsgLay));
			}
			
			// The listen flag decides whether the unread dot next to an incoming voice message
			// shows.
			if (bean.listen) {
				voiceHolder.chatLeftUnreadImg.setVisibility(View.GONE);
			} else {
				voiceHolder.chatLeftUnreadImg.setVisibility(View.VISIBLE);
			}
			// The listener gets the unread dot so it can update it. The context is cast to
			// Activity, so this adapter must be built with an Activity.
			voiceHolder.chatLeftMsgLay.setOnClickListener(new VoicePlayClickListener
							(bean, voiceHolder.leftVoiceImg,
									voiceHolder.chatLeftUnreadImg, this, (Activity) context));
		} else {// 右边
			setHeader(voiceHolder.rightHeadImg,bean,position);
			setSendStatus(bean, voiceHolder.chatRightNetWarning, voiceHolder.chatRightMsgProgressbar, position);
			voiceHolder.chatLeftLay.setVisibility(View.GONE);
			voiceHolder.chatRightLay.setVisibility(View.VISIBLE);
			voiceHolder.nameTv.setVisibility(View.GONE);
			if (ChatUtils.playMsgId != null
					&& ChatUtils.playMsgId.equals(bean.id)
					&& VoicePlayClickListener.isPlaying) {
				voiceHolder.rightVoiceImg.setImageResource(R.anim.voice_to_icon);
				AnimationDrawable voiceAnimation = (AnimationDrawable) voiceHolder.rightVoiceImg
						.getDrawable();
				voiceAnimation.start();
			} else {
				voiceHolder.rightVoiceImg.setImageResource(R.drawable.chat_voice_r0);
			}
			if (voice!=null&&voice.length > 0) {
				voiceHolder.rightVoiceLengthTv.setVisibility(View.VISIBLE);
				voiceHolder.rightVoiceLengthTv.setText(String
						.valueOf(voice.length) + "\"");
				voiceHolder.chatRightMsgLay.setLayoutParams(ChatUtils
						.getVoiceViewWidth(context,
								voiceHolder.chatRightMsgLay, voice.length));
			}else{
				voiceHolder.rightVoiceLengthTv.setVisibility(View.GONE);
				voiceHolder.chatRightMsgLay.setLayoutParams(ChatUtils
						.getToContentLayoutParams(voiceHolder.chatRightMsgLay));
			}
			// Own voice messages pass null for the unread dot because the right side has none.
			voiceHolder.chatRightMsgLay.setOnClickListener(new VoicePlayClickListener (bean,
					voiceHolder.rightVoiceImg, null, this, (Activity) context));
		}
	}
	/**
	 * 设置文件类型消息，只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param fileHolder
	 * @param bean
	 */
	private void setFileView(int position, FileHolder fileHolder, ChatBean bean) {
		// The file payload is parsed once and cached on the bean with the message id as its record
		// id; ItemOnclick and ResetSend read bean.file.
		FileBean file=null;
		if(bean.file!=null) file=bean.file;
		else{
			file=JSONParseHelper.parseFile(bean.content);
			file.setRecordId(bean.id);
			bean.file=file;
		}
		showMsgTime(bean.createTime,fileHolder.dateTimeTv,position);
		// For own messages, setSendStatus runs afterwards and sets the same warning icon's
		// visibility again, so its result is what shows; the warning drawable set here stays in
		// place.
		showFileMsgFail(bean,file,fileHolder);
		showFileMsg(bean,file,fileHolder);
		if(ChatUtils.isChatTo(bean.from)){//左侧
			setUser(bean, fileHolder.nameTv);
			setHeader(fileHolder.leftHeadImg,bean,position);
			fileHolder.chatLeftLay.setVisibility(View.VISIBLE);
			fileHolder.chatRightLay.setVisibility(View.GONE);
			fileHolder.nameTv.setVisibility(View.VISIBLE);
			// Tapping a file bubble on either side runs ItemOnclick: resend if sending failed,
			// otherwise download the file or open it.
			fileHolder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(bean,position));
		}else{//右侧
			setHeader(fileHolder.rightHeadImg,bean,position);
			setSendStatus(bean, fileHolder.chatRightNetWarning, fileHolder.chatRightMsgProgressbar, position);
			fileHolder.chatLeftLay.setVisibility(View.GONE);
			fileHolder.chatRightLay.setVisibility(View.VISIBLE);
			fileHolder.nameTv.setVisibility(View.GONE);
			fileHolder.chatRightMsgLay.setOnClickListener(new ItemOnclick(bean,position));
		}
	}
	/**
	 * 设置订单明细消息，只设置内容，状态等设置在每个方法里处理
	 * @param position
	 * @param billHolder
	 * @param bean
	 */
	private void setBillView(int position, BillHolder billHolder, ChatBean bean) {
		// Bill rows carry no cached payload, so the content is parsed again on every bind.
		showMsgTime(bean.createTime,billHolder.dateTimeTv,position);
		if(ChatUtils.isChatTo(bean.from)){//左侧
			setUser(bean, billHolder.nameTv);
			setHeader(billHolder.leftHeadImg,bean,position);
			billHolder.chatLeftLay.setVisibility(View.VISIBLE);
			billHolder.chatRightLay.setVisibility(View.GONE);
			billHolder.nameTv.setVisibility(View.VISIBLE);
		}else{//右侧
			setHeader(billHolder.rightHeadImg,bean,position);
			setSendStatus(bean, billHolder.chatRightNetWarning, billHolder.chatRightMsgProgressbar, position);
			billHolder.chatLeftLay.setVisibility(View.GONE);
			billHolder.chatRightLay.setVisibility(View.VISIBLE);
			billHolder.nameTv.setVisibility(View.GONE);
		}
		// The content is tried as both a repair and a purchase bill. If both parse, the purchase
		// values are written last and end up on screen, while ItemOnclick checks repair first and
		// opens the repair details.
		RepairBean bill=JSONParseHelper.parseRepair(bean.content);
		PurchaseBean purchase=JSONParseHelper.parsePurchase(bean.content);
		if(bill!=null) {
			bean.repair=bill;
			showRepairBill(bean, bill, billHolder, position); 
		}
		if(purchase!=null) {
			bean.purchase=purchase;
			showPurchaseBill(bean, purchase, billHolder, position);
		}
	}
	//发送状态 sendState=0:正在发送中 2:发送失败
	private void setSendStatus(ChatBean bean,ImageView netWarning,ProgressBar progressbar,int position){
		// sendState 0 shows the spinner and 2 shows the warning icon with a resend listener. Any
		// other value hides both, and the listener is cleared so a recycled row cannot resend a
		// different message.
		if(bean.sendState==0){//发送中
			netWarning.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			netWarning.setOnClickListener(null);
		}else if(bean.sendState==2){//发送失败
			netWarning.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			netWarning.setOnClickListener(new ResetSend(bean, position));
		}else{//其他状态
			netWarning.setVisibility(View.GONE);
			progressbar.setVisibility(View.GONE);
			netWarning.setOnClickListener(null);
		}
		
	}
	//设置对方名称
	private void setUser(ChatBean bean,TextView nameTv){
		nameTv.setVisibility(View.VISIBLE);
		// An empty sender name is replaced with "客服", and the name is also written back to the
		// bean.
		if(StringUtil.isEmpty(bean.userName)) {
			bean.userName="客服";
		}
		nameTv.setText(bean.userName);
	}
	
	// 显示消息时间
	private void showMsgTime(long msgTime,TextView tv, int position) {
		// The first row always shows its time. Later rows hide it when TimeUtil.isCloseEnough says
		// it is close to the previous message's time, so this result depends on list order, which
		// a resend changes.
		if (position == 0) {
			tv.setText(TimeUtil.getFriendlyChatTime(msgTime, true));
			tv.setVisibility(View.VISIBLE);
		} else {
			ChatBean prevBean=chatList.get(position - 1);
			if (TimeUtil.isCloseEnough(msgTime, prevBean.createTime)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(TimeUtil.getFriendlyChatTime(msgTime, true));
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	//设置文件消息状态
	private void showFileMsgFail(ChatBean bean,FileBean fileBean,FileHolder holder) {
		// An own file message without an ossid gets the warning icon. For incoming messages the
		// right-side warning is hidden, since that half of the row is not visible anyway.
		if(!ChatUtils.isChatTo(bean.from)){//自己发送的
			if(StringUtil.isNotEmpty(fileBean.getOssid())){
				holder.chatRightNetWarning.setVisibility(View.GONE);
			}else{
				holder.chatRightNetWarning.setVisibility(View.VISIBLE);
				holder.chatRightNetWarning.setImageResource(R.drawable.warning);
			}
		}else{
			holder.chatRightNetWarning.setVisibility(View.GONE);
		}
	}
	//填充文件消息数据
	private void showFileMsg(ChatBean bean,FileBean fileBean,FileHolder holder) {
		// Both branches fill the same fields on their own side: name, type icon, size, status text
		// and progress bar.
		if(ChatUtils.isChatTo(bean.from)){
	      // With no name, the name is blank and the icon is looked up for an empty suffix.
	      // Otherwise the display name comes from getChatFileName and the icon from the name's
	      // suffix.
	      if(StringUtil.isEmpty(fileBean.getName())){
	    	  holder.leftFileName.setText("");
	    	  holder.leftFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(""));
	      }else{
	    	  holder.leftFileName.setText(ChatUtils.getChatFileName(fileBean.getName()));
	          holder.leftFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(fileBean.getName()));
	      }
	        holder.leftFileSize.setText(ChatUtils.getDataSize(fileBean.getSize()));
	        String states = ChatUtils.getFileStatus(fileBean.getStatus());
	        holder.leftFileStatus.setText(states);
	        // Status 1 or 12 shows the bar with the file's progress out of 100, status 6 shows it
	        // at 0, and any other status hides it.
	        switch (fileBean.getStatus()) {
	            case 1:
	            case 12:
	                holder.leftFileProgressBar.setVisibility(View.VISIBLE);
	                holder.leftFileProgressBar.setMax(100);
	                holder.leftFileProgressBar.setProgress(fileBean.getProgress());
	                break;
	            case 6:
	                holder.leftFileProgressBar.setVisibility(View.VISIBLE);
	                holder.leftFileProgressBar.setMax(100);
	                holder.leftFileProgressBar.setProgress(0);
	                break;
	            default:
	                holder.leftFileProgressBar.setVisibility(View.GONE);
	                break;
	        }
		}else{
		  if(StringUtil.isEmpty(fileBean.getName())){
			  holder.rightFileName.setText("");
			  holder.rightFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(""));
	      }else{
	    	  holder.rightFileName.setText(ChatUtils.getChatFileName(fileBean.getName()));
	    	  holder.rightFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(fileBean.getName()));
	      }
		  holder.rightFileSize.setText(ChatUtils.getDataSize(fileBean.getSize()));
	        String states = ChatUtils.getFileStatus(fileBean.getStatus());
	        holder.rightFileStatus.setText(states);
	        switch (fileBean.getStatus()) {
	            case 1:
	            case 12:
	                holder.rightFileProgressBar.setVisibility(View.VISIBLE);
	                holder.rightFileProgressBar.setMax(100);
	                holder.rightFileProgressBar.setProgress(fileBean.getProgress());
	                break;
	            case 6:
	                holder.rightFileProgressBar.setVisibility(View.VISIBLE);
	                holder.rightFileProgressBar.setMax(100);
	                holder.rightFileProgressBar.setProgress(0);
	                break;
	            default:
	                holder.rightFileProgressBar.setVisibility(View.GONE);
	                break;
	        }
		}
	}
	
	//填充报修消息
	private void showRepairBill(ChatBean bean,RepairBean bill,BillHolder holder, int i){
		// bill.time is read as epoch milliseconds and formatted with a shared date pattern. The
		// title and the bubble both get a listener that opens the details.
		if (ChatUtils.isChatTo(bean.from)) {// 左边
			holder.leftMsgTitle.setText("报修单");
			holder.leftMsgCode.setText("报修单号："+bill.code);
			holder.leftMsgName.setText("提交人："+bill.name);
			holder.leftMsgTime.setText("报修时间："+DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(bill.time)));
			holder.leftMsgTitle.setOnClickListener(new ItemOnclick(bean,i));
			holder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(bean,i));
		} else {// 右边
			holder.rightMsgTitle.setText("报修单");
			holder.rightMsgCode.setText("报修单号："+bill.code);
			holder.rightMsgName.setText("提交人："+bill.name);
			holder.rightMsgTime.setText("报修时间："+DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(bill.time)));
			holder.rightMsgTitle.setOnClickListener(new ItemOnclick(bean,i));
			holder.chatRightMsgLay.setOnClickListener(new ItemOnclick(bean,i));
		}
	}
	//填充申购消息
	private void showPurchaseBill(ChatBean bean,PurchaseBean bill,BillHolder holder, int i){
		// Purchase bills use the same views as repair bills, with different labels and a different
		// title.
		if (ChatUtils.isChatTo(bean.from)) {// 左边
			holder.leftMsgTitle.setText("申购意向单");
			holder.leftMsgCode.setText("申购单号："+bill.code);
			holder.leftMsgName.setText("提交人："+bill.name);
			holder.leftMsgTime.setText("提交时间："+DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(bill.time)));
			holder.leftMsgTitle.setOnClickListener(new ItemOnclick(bean,i));
			holder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(bean,i));
		} else {// 右边
			holder.rightMsgTitle.setText("申购意向单");
			holder.rightMsgCode.setText("申购单号："+bill.code);
			holder.rightMsgName.setText("提交人："+bill.name);
			holder.rightMsgTime.setText("提交时间："+DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(bill.time)));
			holder.rightMsgTitle.setOnClickListener(new ItemOnclick(bean,i));
			holder.chatRightMsgLay.setOnClickListener(new ItemOnclick(bean,i));
		}
	}
	//查看图片
	private void imageBrower(ArrayList<PicInfo> photolist) {
		// Opens the gallery on a one-item list, starting at index 0 with deletion disabled. The
		// list travels as a Serializable extra, so every PicInfo in it must be serializable.
		Intent intent = new Intent();
		intent.setClass(context, MediaGalleryActivity.class);
		intent.putExtra("needdelete", false);
		intent.putExtra("list", photolist);
		intent.putExtra("offset", 0);
		context.startActivity(intent);
	}
	//启动后台下载服务
	private void fileDownloadStart(FileBean file) {
		// A file with no id gets a random UUID first, because the id is also used as its runnable
		// id. The service receives a one-element list under "waitDownloadFile".
		if (StringUtil.isEmpty(file.getId())) {
			file.setId(UUID.randomUUID().toString());
		}
		file.setRunnableId(file.getId());
		ArrayList<FileBean> list = new ArrayList<FileBean>();
		list.add(file);
		Intent service = new Intent(context, FileDownloadService.class);
		service.putExtra("waitDownloadFile", list);
		context.startService(service);
	}
	//打开文件
	private void openFile(FileBean bean){
		// An empty path only shows a toast. Otherwise the full path is opened first, and only if
		// that fails is the path split into a folder and a file name.
		FileBean file=bean;
	    if (!StringUtil.isEmpty(file.getPath())) {
            if (!OpenFileUtil.openFile(context,file.getPath())) {
                // The original name is preferred over the plain name. The folder is everything
                // before the separator that precedes the name: in "/sdcard/x/report.pdf",
                // "report.pdf" starts at 10, giving "/sdcard/x". When an ossid exists, the file
                // name is adjusted through getFileNameByOssid.
                if (!StringUtil.isEmpty(file.getOriName())) {
                    String filename = file.getOriName();
                    if (!StringUtil.isEmpty(file.getOssid())) {
                        filename = FileUtils.getFileNameByOssid(file.getOssid(), filename);
                    }
                    int oriIndex = file.getPath().indexOf(file.getOriName());
                    // If the name is not found inside the path, the user is told the file may have
                    // been renamed, moved, deleted or not downloaded.
                    if (oriIndex != -1) {
                        OpenFileUtil.openFile(context, file.getPath().substring(0,
                                oriIndex - 1), filename);
                    } else {
                        T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                    }

                } else {
                    int i = file.getPath().indexOf(file.getName());
                    CAMLog.v("respone", "getPath=" + file.getPath() + " Name=" + file.getName());
                    if (i != -1) {
                        String filename = file.getName();
                        if (!StringUtil.isEmpty(file.getOssid())) {
                            filename = FileUtils.getFileNameByOssid(file.getOssid(), filename);
                        }
                        OpenFileUtil.openFile(context, file.getPath().substring(0, i - 1), filename);
                    } else {
                        T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                    }
                }
            }
        } else {
            T.showShort(BLApp.getInstance(), "文件路径为空");
        }

	}
	
	/**
	 * Keeps the bean and the row position from bind time; the resend branch removes the list entry
	 * at that stored position.
	 */
	private class ItemOnclick implements View.OnClickListener{
		ChatBean bean;
		int position;
		public ItemOnclick(ChatBean bean,int position){
			this.bean=bean;
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			// Pictures and videos both open the gallery on bean.picInfo, which the fill methods
			// have set by the time a click can happen.
			switch(bean.type){
			case 1://查看图片
			case 2://查看视频
				ArrayList< PicInfo> photolist =new ArrayList< PicInfo>();
				photolist.add(bean.picInfo);
				imageBrower(photolist);	
				break;
			case 4://下载文件，打开文件
				FileBean file=bean.file;
				// A failed file message is resent only if it has a local path. The steps are: mark
				// it sending, give it a new server time and store that time, move it to the list
				// end, refresh, report it as recent, register it in ChatUtils.chatMap, and hand it
				// to FileUploadService.
				if(bean.sendState==2){//发送文件失败重发
					if (StringUtil.isNotEmpty(file.getPath())) {
						bean.sendState=0;
						bean.createTime=Helper.getServerTime();
						BLApp.getInstance().getMsgRecordDbHelper().updateMsgTime(bean.id, bean.createTime);
						chatList.remove(position);
						chatList.add(bean);
						notifyDataSetChanged();
						sendBroad(bean);
						ChatUtils.chatMap.put(bean.id, bean);
						ArrayList<FileBean> files = new ArrayList<FileBean>();
						files.add(file);
						Intent intent=new Intent();
						intent.setClass(context, FileUploadService.class);
						intent.putExtra("function", "chat");
						intent.putExtra("files", files);
						context.startService(intent);
					}
				}else{ 
					// With no path, one is built under FileUtils.getImagePath() from the ossid and
					// name, so the existence check and the download both use that location.
					if(StringUtil.isEmpty(file.getPath())){//文件路径为空
						file.setPath(FileUtils.getImagePath()+File.separator+ FileUtils.getFileNameByOssid(file.getOssid(), file.getName()));}
					boolean  isExist=new File(file.getPath()).exists();
					// Setting status 12 and refreshing makes the row show its progress bar before
					// the download service starts; an existing file is opened instead.
					if(!isExist){//文件不存在，下载文件
						file.setStatus(12);//直接进行接收文件
						notifyDataSetChanged();
						file.setRecordId(bean.id);
						fileDownloadStart(file);
					}else{//文件存在 打开文件
						openFile(bean.file);
					}
				}
				break;
			case 5://点击可以连接到单目详情
				// A repair bill takes precedence over a purchase bill. Each opens its detail
				// screen with the bill id, a function tag and from set to 1.
				if(bean.repair!=null){//报修单
					Intent intent=new Intent();
					intent.setClass(context, RepairDetailActivity.class);
					intent.putExtra("id", bean.repair.id);
					intent.putExtra("function","repair");
					intent.putExtra("from", 1);
					context.startActivity(intent);
				}else if(bean.purchase!=null){//申购
					Intent intent=new Intent();
					intent.setClass(context, PurchaseDetailActivity.class);
					intent.putExtra("id", bean.purchase.id);
					intent.putExtra("function","purchase");
					intent.putExtra("from", 1);
					context.startActivity(intent);
				}
				
				break;
			}
		}
		
	}
	
	/**
	 * Attached only to the warning icon of failed own messages, through setSendStatus.
	 */
	class ResetSend implements View.OnClickListener {
		ChatBean bean;
		int position;
		public ResetSend(ChatBean bean,int position) {
			this.bean = bean;
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			// Does nothing once the state is no longer 2, so a second tap after a resend has
			// started is ignored. It also acts only when the adapter lives in a ChatActivity,
			// because every branch calls back into it.
			if(bean.sendState!=2){
				return;
			}
			if(context instanceof ChatActivity){
				
				// The message is first marked sending, re-timed, moved to the list end and
				// reported, then sent again according to its type.
				bean.sendState=0;
				bean.createTime=Helper.getServerTime();
				BLApp.getInstance().getMsgRecordDbHelper().updateMsgTime(bean.id, bean.createTime);
				chatList.remove(position);
				chatList.add(bean);
				notifyDataSetChanged();
				sendBroad(bean);
				// Text and bill messages are always sent again through ChatActivity.sendMsg.
				switch(bean.type){
				case 0://  文字消息
					((ChatActivity)context).sendMsg(bean);
					break;
				case 1://  图片消息
					bean.sendState=0;
					// Media with a local path is registered in ChatUtils.chatMap and re-uploaded.
					// Without a path it is sent as a plain message through sendMsg.
					if (StringUtil.isNotEmpty(bean.picInfo.getPath())) {
						ChatUtils.chatMap.put(bean.id, bean);
						ArrayList<PicInfo> pics = new ArrayList<PicInfo>();
						pics.add(bean.picInfo);
						Intent intent=new Intent();
						intent.setClass(context, UploadPicService.class);
						intent.putExtra("function", "chat");
						intent.putExtra("files", pics);
						context.startService(intent);
					} else {
						((ChatActivity)context).sendMsg(bean);
					}
					break;
				case 2 : //  视频消息
					// Videos use the same picture upload service as pictures.
					if (StringUtil.isNotEmpty(bean.picInfo.getPath())) {
						ChatUtils.chatMap.put(bean.id, bean);
						ArrayList<PicInfo> videos = new ArrayList<PicInfo>();
						videos.add(bean.picInfo);
						Intent intent=new Intent();
						intent.setClass(context, UploadPicService.class);
						intent.putExtra("function", "chat");
						intent.putExtra("files", videos);
						context.startService(intent);
					} else {
						((ChatActivity)context).sendMsg(bean);
					}
					break;
				case 3://  语音消息
					// Voice messages with a local recording go to VoiceUploadService as a
					// one-element list.
					if (StringUtil.isNotEmpty(bean.voice.path)) {
						ChatUtils.chatMap.put(bean.id, bean);
						ArrayList<VoiceBean> voices = new ArrayList<VoiceBean>();
						voices.add(bean.voice);
						Intent intent=new Intent();
						intent.setClass(context, VoiceUploadService.class);
						intent.putExtra("function", "chat");
						intent.putExtra("files", voices);
						context.startService(intent);
					} else {
						((ChatActivity)context).sendMsg(bean);
					}
					break;
				case 4: //  文件消息
					//重发
					if (StringUtil.isNotEmpty(bean.file.getPath())) {
						ChatUtils.chatMap.put(bean.id, bean);
						ArrayList<FileBean> files = new ArrayList<FileBean>();
						files.add(bean.file);
						Intent intent=new Intent();
						intent.setClass(context, FileUploadService.class);
						intent.putExtra("function", "chat");
						intent.putExtra("files", files);
						context.startService(intent);
					} else {
						((ChatActivity)context).sendMsg(bean);
					}
					break;
				case 5: //  订单消息
					((ChatActivity)context).sendMsg(bean);
					break;
				}
			}
		}
	}
	
	//通过ChatActivity更新最近消息
	public void sendBroad(ChatBean bean){
		// Wraps the bean in a one-element list for ChatActivity.sendRecent. The context cast
		// requires the adapter to have been created by a ChatActivity.
		ArrayList<ChatBean> beans=new ArrayList<ChatBean>();
		beans.add(bean);
		((ChatActivity)context).sendRecent(beans);
	}
}
