/*
 * Collects, in one object, the widgets of a bill chat row, each looked up once by the constructor
 * from the row view it is given. The row has both a left and a right bubble, and each has an
 * avatar, container layouts and four texts: title, code, name and time. Only the right side has a
 * progress bar and a warning image, and only the left has a name label and an unread image. The
 * class holds no logic: callers read and write the public fields after construction, and which
 * side is shown is up to them.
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
 * 话题单item界面
 */
public class BillHolder {

    /**
     * Root of the row, found under an id that belongs to this row kind (bill_itemLay), while the
     * other ids are shared names such as chat_left and chat_right.
     */
    public RelativeLayout itemLay;
    public TextView dateTimeTv;
    // left
    public RelativeLayout chatLeftLay;
    public RelativeLayout chatLeftBigLay;
    public RelativeLayout chatLeftMsgLay;
    public TextView nameTv;
    public CircleTextImageView leftHeadImg;
    public ImageView chatLeftUnreadImg;

    public TextView leftMsgTitle;
    public TextView leftMsgCode;
    public TextView leftMsgName;
    public TextView leftMsgTime;
    // right
    public RelativeLayout chatRightLay;
    /**
     * Unlike chatLeftBigLay, this container is cast to LinearLayout, so the layout must declare it
     * as one or the constructor's cast fails.
     */
    public LinearLayout chatRightBigLay;
    public RelativeLayout chatRightMsgLay;
    public CircleTextImageView rightHeadImg;
    public ProgressBar chatRightMsgProgressbar;
    public ImageView chatRightNetWarning;
    public TextView rightMsgTitle;
    public TextView rightMsgCode;
    public TextView rightMsgName;
    public TextView rightMsgTime;

    /**
     * Each findViewById result is cast to its field's type. A widget of another class under that
     * id throws ClassCastException here, while a missing id leaves the field null without error,
     * so the failure only shows up later when the field is used.
     */
    public BillHolder(View convertView) {
        itemLay = (RelativeLayout) convertView.findViewById(R.id.bill_itemLay);
        dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
        // left
        chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
        chatLeftBigLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_big_layout);
        chatLeftMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_msg_layout);
        nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
        leftHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_left_icon);
        chatLeftUnreadImg = (ImageView) convertView.findViewById(R.id.chat_left_unread_status);

        leftMsgTitle = (TextView) convertView.findViewById(R.id.chat_left_msg_title);
        leftMsgCode = (TextView) convertView.findViewById(R.id.chat_left_msg_code);
        leftMsgName = (TextView) convertView.findViewById(R.id.chat_left_msg_name);
        leftMsgTime = (TextView) convertView.findViewById(R.id.chat_left_msg_time);
        // right
        chatRightLay = (RelativeLayout) convertView.findViewById(R.id.chat_right);
        chatRightBigLay = (LinearLayout) convertView.findViewById(R.id.chat_right_big_layout);
        chatRightMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_right_msg_layout);
        rightHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_right_icon);
        chatRightMsgProgressbar = (ProgressBar) convertView.findViewById(R.id.chat_right_msg_progressbar);
        chatRightNetWarning = (ImageView) convertView.findViewById(R.id.chat_right_net_warning);

        rightMsgTitle = (TextView) convertView.findViewById(R.id.chat_right_msg_title);
        rightMsgCode = (TextView) convertView.findViewById(R.id.chat_right_msg_code);
        rightMsgName = (TextView) convertView.findViewById(R.id.chat_right_msg_name);
        rightMsgTime = (TextView) convertView.findViewById(R.id.chat_right_msg_time);
    }

}
