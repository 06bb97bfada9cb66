/*
 * Dialog that asks the user where to get an avatar from, with camera, album or cancel, and reports
 * the choice to a Handler given by the caller. The constructor inflates the choose_avatar layout,
 * wires the three buttons to this dialog as listener and sets the layout as content. onClick sends
 * CHOOSE_ALBUM or CHOOSE_CAM as an empty message and dismisses; cancel only dismisses. Touching
 * outside also closes the dialog without any message.
 */
package com.cyvonia.blld.android.customer.module.set.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.customer.R;

public class HeadDialog extends Dialog implements View.OnClickListener {

	private Button takePhotoBtn, pickPhotoBtn;

	private Context mContext;

	private Handler chooseHandler;

	/** 从相册选取头像 */
	public final static int CHOOSE_ALBUM = 0;

	/** 拍照选取头像 */
	public final static int CHOOSE_CAM = 1;

	/** 对话框 */
	private LinearLayout body = null;

	public HeadDialog(Context context, int theme, Handler handler) {
		super(context, theme);
		this.mContext = context;
		setCanceledOnTouchOutside(true);
		chooseHandler = handler;
		LayoutInflater inflater = LayoutInflater.from(context);
		// body has to be inflated before initBtns, which looks up the buttons inside it.
		body = (LinearLayout) inflater.inflate(R.layout.choose_avatar, null);
		initBtns();
		this.setContentView(body);
	}


	private void initBtns() {
		takePhotoBtn = (Button) body.findViewById(R.id.choose_cam);

		pickPhotoBtn = (Button) body.findViewById(R.id.choose_album);

		// Default labels come from string resources; setPickPhotoText and setTakehotoText
		// overwrite them afterwards.
		takePhotoBtn.setText(mContext.getString(R.string.takephoto));
		pickPhotoBtn.setText(mContext.getString(R.string.pickphoto));

		Button cancelBtn = (Button) body.findViewById(R.id.choose_cancel);
		pickPhotoBtn.setOnClickListener(this);
		takePhotoBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	public void setPickPhotoText(String pickPhotoText) {
		pickPhotoBtn.setText(pickPhotoText);
	}

	public void setTakehotoText(String takehotoText) {
		takePhotoBtn.setText(takehotoText);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.choose_album: {
				// The what field is the whole payload; sendEmptyMessage only queues it, so the
				// handler runs after this click handler returns.
				chooseHandler.sendEmptyMessage(CHOOSE_ALBUM);
				dismiss();

				break;
			}

			case R.id.choose_cam: {
				chooseHandler.sendEmptyMessage(CHOOSE_CAM);
				dismiss();

				break;

			}

			case R.id.choose_cancel: {
				dismiss();
				break;
			}

		}
	}
}
