/*
 * Holds the widgets of a file chat row, looked up once from the row view passed to the
 * constructor. Each of the left and right bubbles has a type icon, name, status and size texts,
 * and its own file progress bar. The right bubble also has the general message progress bar and a
 * warning image, and the left has an unread image and a name label. The fields are public and the
 * class has no behavior, so all updating of these widgets happens in callers.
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
 * 文件item界面
 */
public class FileHolder {

    public RelativeLayout itemLay;
    public TextView dateTimeTv;
    // left
    public RelativeLayout chatLeftLay;
    public RelativeLayout chatLeftBigLay;
    public RelativeLayout chatLeftMsgLay;
    public TextView nameTv;
    public CircleTextImageView leftHeadImg;
    public ImageView chatLeftUnreadImg;

    public ImageView leftFileIcon;
    public TextView leftFileName;
    public TextView leftFileStatus;
    public TextView leftFileSize;
    /**
     * This is a separate widget from chatRightMsgProgressbar. Each side has a file-level progress
     * bar (chat_file_left_progress and chat_file_right_progress), and the right side also keeps
     * the general message progress bar, so the right side holds two distinct progress bars.
     */
    public ProgressBar leftFileProgressBar;
    // right
    public RelativeLayout chatRightLay;
    public LinearLayout chatRightBigLay;
    public RelativeLayout chatRightMsgLay;
    public CircleTextImageView rightHeadImg;
    /**
     * Generic message progress bar under the shared id chat_right_msg_progressbar, the same id the
     * other chat holders look up, as opposed to rightFileProgressBar below.
     */
    public ProgressBar chatRightMsgProgressbar;
    public ImageView chatRightNetWarning;

    public ImageView rightFileIcon;
    public TextView rightFileName;
    public TextView rightFileStatus;
    public TextView rightFileSize;
    public ProgressBar rightFileProgressBar;

    /**
     * Looks up every field in turn. The lookups do not depend on each other, so their order does
     * not matter. Each cast must match the widget class declared in the layout or a
     * ClassCastException is thrown, and an absent id yields a null field.
     */
    public FileHolder(View convertView) {
        itemLay = (RelativeLayout) convertView.findViewById(R.id.file_itemLay);
        dateTimeTv = (TextView) convertView.findViewById(R.id.chat_datetime);
        // left
        chatLeftLay = (RelativeLayout) convertView.findViewById(R.id.chat_left);
        chatLeftBigLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_big_layout);
        chatLeftMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_left_msg_layout);
        nameTv = (TextView) convertView.findViewById(R.id.chat_left_name);
        leftHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_left_icon);
        chatLeftUnreadImg = (ImageView) convertView.findViewById(R.id.chat_left_unread_status);

        leftFileIcon = (ImageView) convertView.findViewById(R.id.chat_file_left_type_pic);
        leftFileName = (TextView) convertView.findViewById(R.id.chat_file_left_name_text);
        leftFileStatus = (TextView) convertView.findViewById(R.id.chat_file_left_status_text);
        leftFileSize = (TextView) convertView.findViewById(R.id.chat_file_left_size_text);
        leftFileProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_file_left_progress);
        // right
        chatRightLay = (RelativeLayout) convertView.findViewById(R.id.chat_right);
        chatRightBigLay = (LinearLayout) convertView.findViewById(R.id.chat_right_big_layout);
        chatRightMsgLay = (RelativeLayout) convertView.findViewById(R.id.chat_right_msg_layout);
        rightHeadImg = (CircleTextImageView) convertView.findViewById(R.id.chat_right_icon);
        chatRightMsgProgressbar = (ProgressBar) convertView.findViewById(R.id.chat_right_msg_progressbar);
        chatRightNetWarning = (ImageView) convertView.findViewById(R.id.chat_right_net_warning);

        rightFileIcon = (ImageView) convertView.findViewById(R.id.chat_file_right_type_pic);
        rightFileName = (TextView) convertView.findViewById(R.id.chat_file_right_name_text);
        rightFileStatus = (TextView) convertView.findViewById(R.id.chat_file_right_status_text);
        rightFileSize = (TextView) convertView.findViewById(R.id.chat_file_right_size_text);
        rightFileProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_file_right_progress);
    }
}
