/*
 * Keeps the widgets of a text chat row as public fields, found once in the constructor from the
 * given row view. The left and right bubbles each have one text view for the message body
 * (chat_left_msg_tv and chat_right_msg_tv), next to the avatar and container layouts shared in
 * naming with the other holders. Status widgets are split the same way: unread image and name on
 * the left, progress bar and network warning on the right.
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
 * 文本item界面
 */
public class TextHolder {

    public RelativeLayout itemLay;
    public TextView dateTimeTv;
    // left
    public RelativeLayout chatLeftLay;
    public RelativeLayout chatLeftBigLay;
    public RelativeLayout chatLeftMsgLay;
    public CircleTextImageView leftHeadImg;
    public ImageView chatLeftUnreadImg;
    public TextView nameTv;
    public TextView leftMsgTv;
    // right
    public RelativeLayout chatRightLay;
    /**
     * Declared as LinearLayout while chatLeftBigLay is a RelativeLayout, so the row layout must
     * provide exactly these widget classes under these ids.
     */
    public LinearLayout chatRightBigLay;
    public RelativeLayout chatRightMsgLay;
    public CircleTextImageView rightHeadImg;
    public ProgressBar chatRightMsgProgressbar;
    public ImageView chatRightNetWarning;
    public TextView rightMsgTv;

    /**
     * If the given view has no text_itemLay id, itemLay is left null rather than failing, and the
     * same holds for every other lookup below.
     */
    public TextHolder(View convertView) {
        itemLay = (RelativeLayout) convertView.findViewById(R.id.text_itemLay);
        dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
        // left
        chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
        chatLeftBigLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_big_layout);
        chatLeftMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_msg_layout);
        leftHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_left_icon);
        chatLeftUnreadImg = (ImageView) convertView.findViewById(R.id.chat_left_unread_status);
        nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
        leftMsgTv = (TextView) convertView.findViewById(R.id.chat_left_msg_tv);
        // right
        chatRightLay = (RelativeLayout) convertView.findViewById(R.id.chat_right);
        chatRightBigLay = (LinearLayout) convertView.findViewById(R.id.chat_right_big_layout);
        chatRightMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_right_msg_layout);
        rightHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_right_icon);
        chatRightMsgProgressbar = (ProgressBar) convertView.findViewById(R.id.chat_right_msg_progressbar);
        chatRightNetWarning = (ImageView) convertView.findViewById(R.id.chat_right_net_warning);
        rightMsgTv = (TextView) convertView.findViewById(R.id.chat_right_msg_tv);
    }

}
