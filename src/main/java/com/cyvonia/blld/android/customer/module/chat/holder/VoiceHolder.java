/*
 * Gathers the widgets of a voice chat row, looked up once by the constructor from the row view.
 * Each bubble has an image for the voice message and a text for its length, next to the avatar,
 * container layouts and status widgets named as in the other chat holders. The class stores
 * references only, and all behavior lives in its callers.
 */
package com.cyvonia.blld.android.customer.module.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.picture.view.CircleTextImageView;

/**
 * 语音item界面
 */
public class VoiceHolder {

    public RelativeLayout itemLay;
    public TextView dateTimeTv;
    // left
    public RelativeLayout chatLeftLay;
    /**
     * The bill, file, text and video holders cast chat_left_big_layout to RelativeLayout, but this
     * holder casts it to LinearLayout. The voice row layout must therefore use a LinearLayout
     * under that id, or construction throws ClassCastException.
     */
    public LinearLayout chatLeftBigLay;
    public RelativeLayout chatLeftMsgLay;
    public CircleTextImageView leftHeadImg;
    public ImageView chatLeftUnreadImg;
    public TextView nameTv;
    public ImageView leftVoiceImg;
    public TextView leftVoiceLengthTv;
    // right
    public RelativeLayout chatRightLay;
    public LinearLayout chatRightBigLay;
    public RelativeLayout chatRightMsgLay;
    public CircleTextImageView rightHeadImg;
    public ProgressBar chatRightMsgProgressbar;
    public ImageView chatRightNetWarning;
    public ImageView rightVoiceImg;
    public TextView rightVoiceLengthTv;

    /**
     * Each field is assigned from convertView.findViewById and cast. A wrong widget class throws
     * ClassCastException here, while a missing id just leaves that field null.
     */
    public VoiceHolder(View convertView) {
        itemLay = (RelativeLayout) convertView.findViewById(R.id.voice_itemLay);
        dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
        // left
        chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
        chatLeftBigLay = (LinearLayout) convertView.findViewById(R.id.chat_left_big_layout);
        chatLeftMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_msg_layout);
        leftHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_left_icon);
        chatLeftUnreadImg = (ImageView) convertView.findViewById(R.id.chat_left_unread_status);
        nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
        leftVoiceImg = (ImageView) convertView.findViewById(R.id.chat_left_voiceImg);
        leftVoiceLengthTv = (TextView) convertView.findViewById(R.id.chat_left_voice_length);
        // right
        chatRightLay = (RelativeLayout) convertView.findViewById(R.id.chat_right);
        chatRightBigLay = (LinearLayout) convertView.findViewById(R.id.chat_right_big_layout);
        chatRightMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_right_msg_layout);
        rightHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_right_icon);
        chatRightMsgProgressbar = (ProgressBar) convertView.findViewById(R.id.chat_right_msg_progressbar);
        chatRightNetWarning = (ImageView) convertView.findViewById(R.id.chat_right_net_warning);
        rightVoiceImg = (ImageView) convertView.findViewById(R.id.chat_right_voiceImg);
        rightVoiceLengthTv = (TextView) convertView.findViewById(R.id.chat_right_voice_length);
    }
}
