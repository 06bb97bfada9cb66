/*
 * Shows a photo-source picker with album, camera and cancel buttons, handling its own clicks.
 * Album or camera sends CHOOSE_ALBUM or CHOOSE_CAM as an empty message to the Handler given at
 * construction and then dismisses; cancel, or a touch outside, closes it with no message.
 */
package com.cyvonia.blld.android.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.R;

public class PhotoDialog extends Dialog implements View.OnClickListener {

    public static final int CHOOSE_ALBUM = 0;
    public static final int CHOOSE_CAM = 1;

    private LinearLayout body = null;
    private Button pickPhotoBtn, takePhotoBtn;
    private Handler chooseHandler;

    /**
     * The caller supplies the theme; the content view is set here, so show() can be called right
     * after construction.
     */
    public PhotoDialog(Context context, int theme, Handler chooseHandler) {
        super(context, theme);
        this.setCanceledOnTouchOutside(true);
        this.chooseHandler = chooseHandler;
        body = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.choose_avatar, null);
        initBtns();
        setContentView(body);
    }

    private void initBtns() {
        pickPhotoBtn = (Button) body.findViewById(R.id.choose_album);
        takePhotoBtn = (Button) body.findViewById(R.id.choose_cam);
        Button cancelBtn = (Button) body.findViewById(R.id.choose_cancel);
        pickPhotoBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The choice reaches the caller only through the handler's message queue, after dismiss()
        // has already run on this side.
        switch (v.getId()) {
            case R.id.choose_album: // 选择本地照片
                chooseHandler.sendEmptyMessage(CHOOSE_ALBUM);
                dismiss();
                break;
            case R.id.choose_cam: // 拍照
                chooseHandler.sendEmptyMessage(CHOOSE_CAM);
                dismiss();
                break;
            case R.id.choose_cancel:// 取消
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * GONE removes the album button from layout space, leaving camera and cancel.
     */
    public void hidePickPhotoView() {
        pickPhotoBtn.setVisibility(View.GONE);
    }
}
