package com.cyvonia.blld.android.customer.module.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.task.LibraryPictureListTask;
import com.cyvonia.blld.android.customer.module.chat.utils.GridViewScrollListener;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.picture.adapter.AlbumGridViewAdapter;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.ArrayList;

/**
 * Lists one device's library pictures and lets the user pick some. The picks join the photo
 * picker's selection (Bimp.tempSelectBitmap, and Bimp.tempIdMap keyed by file id), so the picker
 * returns them with its own; "data.broadcast.action" tells the picker to redraw. The first page is
 * requested at once; later pages load when the grid is scrolled to its end.
 */
public class LibraryPictureListView extends RelativeLayout implements JsonConst, ConstantField {
	private Context mContext;
	private DeviceListBean bean;
	private String projectId;
	private GridView gridView;
	private RelativeLayout nodataLay;
	private ImageView noDataImg;
	private RelativeLayout baffleLayer;
	private TextView preview;
	private LayoutProportion lp;

	private ArrayList<PicInfo> dataList = new ArrayList<PicInfo>();
	private AlbumGridViewAdapter gridAdapter;
	private boolean hasmore;
	private int offset = 0;

	public LibraryPictureListView(Context context, DeviceListBean bean, String projectId) {
		super(context);
		mContext = context;
		this.bean = bean;
		this.projectId = projectId;
		lp = BLApp.getInstance().getProportion();
		initView();
		initGrid();
		initEvent();
		query();
	}

	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.library_picture_list_view, this);
		gridView = (GridView) findViewById(R.id.picture_grid);
		baffleLayer = (RelativeLayout) findViewById(R.id.baffle_layer);
		nodataLay = (RelativeLayout) findViewById(R.id.list_none_layout);
		noDataImg = (ImageView) findViewById(R.id.list_none_img);
		preview = (TextView) findViewById(R.id.preview);
		Helper.setHeightAndWidth(noDataImg, lp.titleH * 3, lp.titleH * 3);
		setBtnText();
	}

	private void initGrid() {
		gridAdapter = new AlbumGridViewAdapter(mContext, dataList);
		gridView.setAdapter(gridAdapter);
		gridAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(ToggleButton toggleButton, int position, boolean isChecked, RelativeLayout item) {
				PicInfo pic = dataList.get(position);
				// The same picture may come back as a new object on a later page load, so a pick
				// is found again by its file id.
				PicInfo chosen = Bimp.tempIdMap.get(pic.getFileId());
				if (chosen != null) {
					Bimp.tempSelectBitmap.remove(chosen);
					Bimp.tempIdMap.remove(pic.getFileId());
					toggleButton.setChecked(false);
				} else if (Bimp.tempSelectBitmap.size() >= getSize()) {
					toggleButton.setChecked(false);
					T.showShort(mContext, "最多只能选" + Bimp.maxNum + "张");
				} else {
					Bimp.tempSelectBitmap.add(pic);
					Bimp.tempIdMap.put(pic.getFileId(), pic);
					toggleButton.setChecked(true);
				}
				setBtnText();
				mContext.sendBroadcast(new Intent("data.broadcast.action").setPackage(mContext.getPackageName()));
			}
		});
		final GridViewScrollListener scrollListener = new GridViewScrollListener(new GridViewScrollListener.AutoLoadCallBack() {
			@Override
			public void execute() {
				if (hasmore) {
					offset = dataList.size();
					query();
				}
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	private void initEvent() {
		// Closing with RESULT_OK makes the photo picker return its selection, these picks included.
		preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) mContext).setResult(Activity.RESULT_OK);
				((Activity) mContext).finish();
			}
		});
		setBtnText();
	}

	/**
	 * Like the photo picker: a maxNum of 0 means no limit, else the slots left after the pictures
	 * the caller already holds.
	 */
	private int getSize() {
		return Bimp.maxNum == 0 ? 10000 : Bimp.maxNum - Bimp.num;
	}

	/**
	 * The button counts every picture picked, library or album, and is clickable only with one.
	 */
	private void setBtnText() {
		preview.setText(Bimp.finishStr + "(" + Bimp.tempSelectBitmap.size() + ")");
		if (Bimp.tempSelectBitmap.size() > 0) {
			preview.setBackgroundResource(R.drawable.btn_send_bg_p);
			preview.setTextColor(Color.WHITE);
			preview.setClickable(true);
		} else {
			preview.setBackgroundResource(R.drawable.btn_send_bg_n);
			preview.setTextColor(0xFF7A7A7A);
			preview.setClickable(false);
		}
	}

	/**
	 * Requests the page at the current offset.
	 */
	public void query() {
		baffleLayer.setVisibility(VISIBLE);
		new LibraryPictureListTask(mContext, queryhandler, null).query(bean.id, bean.name, projectId, offset);
	}

	private Handler queryhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					Bundle bundle = msg.getData();
					ArrayList<PicInfo> list = (ArrayList<PicInfo>) bundle.getSerializable(LIST);
					hasmore = bundle.getBoolean(HASMORE);
					if (offset == 0) {
						dataList.clear();
					}
					if (list != null && list.size() > 0) {
						dataList.addAll(list);
					}
					gridAdapter.notifyDataSetChanged();
					break;
				case 101:
					T.show(mContext, (String) msg.obj);
					break;
				default:
					break;
			}
			if (dataList.size() <= 0) {
				nodataLay.setVisibility(View.VISIBLE);
			} else {
				nodataLay.setVisibility(View.GONE);
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};
}
