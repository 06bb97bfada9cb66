/*
 * Groups the widgets of a video chat row, found once by the constructor from the row view it
 * receives. Each bubble has a rounded thumbnail image (RoundImageView), a play icon and a duration
 * text, beside the avatar, container layouts and per-side status widgets named as in the other
 * holders. Nothing is computed here; callers fill and toggle the widgets through the public
 * fields.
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
import com.cyvonia.blld.android.customer.picture.view.RoundImageView;

/**
 * 视频item界面
 */
public class VideoHolder {

    public RelativeLayout itemLay;
    public TextView dateTimeTv;
    // left
    public RelativeLayout chatLeftLay;
    public RelativeLayout chatLeftBigLay;
    public RelativeLayout chatLeftMsgLay;
    public CircleTextImageView leftHeadImg;
    public ImageView chatLeftUnreadImg;
    public TextView nameTv;
    /**
     * Typed as RoundImageView, so the layout must declare chat_left_msg_pic as that class or a
     * subclass, or the constructor's cast fails.
     */
    public RoundImageView chatLeftMsgImg;
    public ImageView chatLeftPlayImg;
    public TextView chatLeftDurationtv;
    // right
    public RelativeLayout chatRightLay;
    public LinearLayout chatRightBigLay;
    public RelativeLayout chatRightMsgLay;
    public CircleTextImageView rightHeadImg;
    /**
     * Right side only: the left bubble has no progress bar or network warning, just
     * chatLeftUnreadImg.
     */
    public ProgressBar chatRightMsgProgressbar;
    public ImageView chatRightNetWarning;
    public RoundImageView chatRightMsgImg;
    public ImageView chatRightPlayImg;
    public TextView chatRightDurationtv;

    /**
     * Lookups are plain findViewById calls on convertView with no null checks. An id absent from
     * the inflated layout leaves its field null, and a widget of the wrong class raises
     * ClassCastException at construction.
     */
    public VideoHolder(View convertView) {
        itemLay = (RelativeLayout) convertView.findViewById(R.id.video_itemLay);
        dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
        // left
        chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
        chatLeftBigLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_big_layout);
        chatLeftMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_msg_layout);
        leftHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_left_icon);
        chatLeftUnreadImg = (ImageView) convertView.findViewById(R.id.chat_left_unread_status);
        nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
        chatLeftMsgImg = (RoundImageView) convertView.findViewById(R.id.chat_left_msg_pic);
        chatLeftPlayImg = (ImageView) convertView.findViewById(R.id.chat_left_img_play);
        chatLeftDurationtv = (TextView) convertView.findViewById(R.id.chat_left_duration_tv);
        // right
        chatRightLay = (RelativeLayout) convertView.findViewById(R.id.chat_right);
        chatRightBigLay = (LinearLayout) convertView.findViewById(R.id.chat_right_big_layout);
        chatRightMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_right_msg_layout);
        rightHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_right_icon);
        chatRightMsgProgressbar = (ProgressBar) convertView.findViewById(R.id.chat_right_msg_progressbar);
        chatRightNetWarning = (ImageView) convertView.findViewById(R.id.chat_right_net_warning);
        chatRightMsgImg = (RoundImageView) convertView.findViewById(R.id.chat_right_msg_pic);
        chatRightPlayImg = (ImageView) convertView.findViewById(R.id.chat_right_img_play);
        chatRightDurationtv = (TextView) convertView.findViewById(R.id.chat_right_duration_tv);
    }

}
