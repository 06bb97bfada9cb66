/*
 * Lists one directory of the SD card in a ListView, starting at the card's root. When the listing
 * is below the root, row 0 is a "back" row and the folder's entries follow it. Tapping a folder
 * pushes it onto the filePath stack, reloads fileList and saves the current scroll position.
 * getLastFolder pops that stack, reloads the parent and restores the saved position. Whether
 * returnList is empty decides, in every lookup, whether a row position must be shifted by one to
 * index fileList. Checkbox taps on files are handed to LocalCallBack.
 */
package com.cyvonia.blld.android.customer.file.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.bean.FileMap;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.OpenFileUtil;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalFileAdapter extends BaseAdapter {

	/**
	 * Replaced by the SD card path in the constructor when a card is available.
	 */
	private String rootPath = "/";
	private Context mContext;
	/**
	 * Holds at most one name, because it is cleared before each add; its size of 0 or 1 decides
	 * whether row 0 is the back row.
	 */
	private ArrayList<String> returnList = null;
	/**
	 * Readable entries of the directory on top of filePath, sorted by FileUtils.sortFile.
	 */
	private ArrayList<File> fileList = null;
	/**
	 * Stack of directories from the root to the one shown; the last element is the current
	 * directory.
	 */
	private ArrayList<File> filePath = null;
	private LayoutProportion lp = null;
	private ListView mListView = null;
	private LocalCallBack localCallBack = null;
	/**
	 * stopPos and stopTop are parallel stacks, pushed once per folder entered and popped once per
	 * return.
	 */
	private ArrayList<Integer> stopPos = null;
	private ArrayList<Integer> stopTop = null;
	private int stop_position;// 第一个显示的Item位置
	private int stop_top;// 第一个显示的Item的Top位置
	/**
	 * Written by getView on every call and read by setView right after, to pick which holder to
	 * fill.
	 */
	private int ITEM_TYPE = 2;
	private HashMap<String, Integer> iconMap = null;

	private final int ITEM_TYPE_RETURN = 0;
	private final int ITEM_TYPE_FILE = 1;

	public void setLocalCallBack(LocalCallBack localCallBack) {
		this.localCallBack = localCallBack;
	}

	/**
	 * Without an SD card, both lists are empty, filePath and the position stacks stay null, and no
	 * scroll listener is attached.
	 */
	public LocalFileAdapter(Context mContext, ListView mListView) {
		this.mContext = mContext;
		this.mListView = mListView;

		lp = BLApp.getInstance().getProportion();

		iconMap = FileUtils.getFileIconMap();

		if (FileUtils.isSdAvailable()) {
			rootPath = FileUtils.getSdPath();
			File root = new File(rootPath);
			returnList = new ArrayList<String>();
			fileList = getFileList(root);
			filePath = new ArrayList<File>();
			filePath.add(root);
			stopPos = new ArrayList<Integer>();
			stopTop = new ArrayList<Integer>();
			listener();
		} else {
			this.returnList = new ArrayList<String>();
			this.fileList = new ArrayList<File>();
			T.show(mContext, "没有检测到sd卡", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public int getCount() {
		// Example: a subfolder with 5 entries gives 6 rows, with the back row at position 0.
		return fileList.size() + returnList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0 && returnList.size() != 0) {
			return ITEM_TYPE_RETURN;
		} else {
			return ITEM_TYPE_FILE;
		}
	}

	/**
	 * Both holders are kept across getView calls; setView reads only the one that matches
	 * ITEM_TYPE.
	 */
	Holder holder = null;

	ReturnHolder rHolder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		ITEM_TYPE = type;

		// New rows are sized from the layout width; with layoutW 1000, a row is 160 high and the
		// back icon is 80 square.
		if (null == convertView) {
			switch (type) {
				case ITEM_TYPE_RETURN :
					convertView = View.inflate(mContext, R.layout.item_superior_folder, null);
					rHolder = new ReturnHolder();
					rHolder.layout = (RelativeLayout) convertView.findViewById(R.id.superior_folder_layout);
					rHolder.icon = (ImageView) convertView.findViewById(R.id.superior_folder_icon);
					rHolder.name = (TextView) convertView.findViewById(R.id.superior_folder);
					convertView.setTag(rHolder);

					ViewGroup.LayoutParams params = rHolder.layout.getLayoutParams();
					params.height = (int) (lp.layoutW * 0.16);

					params = rHolder.icon.getLayoutParams();
					params.height = (int) (lp.layoutW * 0.08);
					params.width = (int) (lp.layoutW * 0.08);
					break;
				case ITEM_TYPE_FILE :
					holder = new Holder();
					convertView = View.inflate(mContext, R.layout.list_item_localdoc, null);
					holder.icon = (ImageView) convertView.findViewById(R.id.item_local_file_icon);
					holder.name = (TextView) convertView.findViewById(R.id.item_local_file_name);
					holder.size = (TextView) convertView.findViewById(R.id.item_local_file_size);
					holder.date = (TextView) convertView.findViewById(R.id.item_local_file_date);
					holder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.item_local_file_select_layout);
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_local_layout);
					holder.select = (ImageView) convertView.findViewById(R.id.item_local_file_select);
					convertView.setTag(holder);

					ViewGroup.LayoutParams pa = holder.layout.getLayoutParams();
					pa.height = (int) (lp.layoutW * 0.16);

					ViewGroup.LayoutParams ppp = holder.selectLayout.getLayoutParams();
					ppp.width = (int) (lp.layoutW * 0.2);

					pa = holder.icon.getLayoutParams();
					pa.height = (int) (lp.layoutW * 0.096);
					pa.width = (int) (lp.layoutW * 0.096);
					break;
			}

		} else {
			switch (type) {
				case ITEM_TYPE_RETURN :
					// Two view types ensure that ListView only passes back a recycled view of the
					// same type, so the tag cast matches.
					rHolder = (ReturnHolder) convertView.getTag();
					break;
				case ITEM_TYPE_FILE :
					holder = (Holder) convertView.getTag();
					break;
			}
		}
		setView(position, holder, rHolder);
		return convertView;
	}

	private void setView(final int position, Holder holder, ReturnHolder rHolder) {

		switch (ITEM_TYPE) {
			case ITEM_TYPE_RETURN :
				// The back row shows the name of the current directory, not the parent's name.
				if (filePath.get(filePath.size() - 1).getName() != null) {
					rHolder.name.setText(filePath.get(filePath.size() - 1).getName());
				}
				rHolder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Going up happens only when the clicked layout's parent carries a
						// ReturnHolder tag.
						if (((View) v.getParent()).getTag() instanceof ReturnHolder) {
							getLastFolder();
						}
					}
				});
				break;
			case ITEM_TYPE_FILE :
				final File f;
				// Example: with the back row present, position 3 maps to fileList index 2.
				if (returnList.size() == 0) {
					f = fileList.get(position);
				} else {
					f = fileList.get(position - 1);// -1是为了减去返回到上一级的那一项
				}

				if (!StringUtil.isEmpty(f.getName())) {
					holder.name.setText(f.getName());
				}
				holder.date.setText(FileUtils.transferLongToDate(f.lastModified()));
				if (f.isDirectory()) {
					holder.icon.setBackgroundResource(R.drawable.file_folder);
					holder.size.setVisibility(View.GONE);
					holder.select.setVisibility(View.GONE);
				} else {
					holder.icon.setBackgroundResource(FileUtils.getFileSuffixResId(f.getName()));
					holder.size.setVisibility(View.VISIBLE);
					holder.size.setText(FileUtils.FormetFileSize(f.length()));
					holder.select.setVisibility(View.VISIBLE);
					// The checkbox looks selected when FileMap.tempMap holds an entry for this
					// file's path.
					if (FileMap.tempMap.get(f.getPath()) == null) {
						holder.select.setBackgroundResource(R.drawable.list_checkbox_n_small);
					} else {
						holder.select.setBackgroundResource(R.drawable.item_selected);
					}
				}
				// The listeners keep the row position and look the file up again in fileList when
				// clicked.
				holder.layout.setOnClickListener(new ItemClickListener(f, position));
				holder.selectLayout.setOnClickListener(new SelectClickListener(holder.select, f, position));
				break;
		}
	}

	/**
	 * 得到选中文件的上级目录，并且刷新列表
	 */
	public boolean getLastFolder() {
		// Example: filePath [root, A, B] pops B, leaves size 2, sets the back row to "A", reloads
		// A and returns false. Popping the last entry leaves size 0, returns true and leaves the
		// lists unchanged.
		filePath.remove(filePath.size() - 1);// 移除当前层，获取到上一层的列表
		returnList.clear();
		if (filePath.size() > 1) {
			returnList.add(filePath.get(filePath.size() - 1).getName());// 添加返回到上一层的项到List最前面
		}
		if (filePath.size() > 0) {
			fileList = getFileList(filePath.get(filePath.size() - 1));// 新建文件对象并获取到该目录下的所有文件夹和文件
			if (filePath != null) {
				localCallBack.onListefilePath(filePath);
			}
			notifyDataSetChanged();
			// Restores the scroll position that was saved when the folder just left was entered.
			moveToLastPosition();
		} else {
			// 已经到达根目录
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty list for a null directory or one that cannot be listed, and skips
	 * unreadable entries.
	 */
	ArrayList<File> getFileList(File f) {
		ArrayList<File> list = new ArrayList<File>();
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file != null && file.canRead()) {
						list.add(file);
					}
				}
				FileUtils.sortFile(list);
			}
		}
		return list;
	}

	class Holder {
		RelativeLayout layout = null;
		ImageView icon;
		TextView name;
		TextView size;
		TextView date;
		RelativeLayout selectLayout;
		ImageView select;
	}

	class ReturnHolder {
		RelativeLayout layout;
		ImageView icon;
		TextView name;
	}

	// 滚动监听
	private void listener() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position and top offset are recorded only when scrolling stops, so they are
				// the values saved on the next folder entry.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					/* 取出当前第一个可以看到的Item的位置,并记下 */
					stop_position = mListView.getFirstVisiblePosition();
					View v = mListView.getChildAt(0);
					/* 取出这个Item当前的Top位置*/
					stop_top = (v == null) ? 0 : v.getTop();

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void moveToLastPosition() {
		// Posting, even with no delay, runs the restore after the current message, once the
		// data-set change above has been issued.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Uses the most recent saved entry and then removes it, keeping both stacks in
				// step with filePath.
				mListView.setSelectionFromTop(stopPos.get(stopPos.size() - 1), stopTop.get(stopTop.size() - 1));
				stopPos.remove(stopPos.size() - 1);
				stopTop.remove(stopTop.size() - 1);
			}
		}, 0);
	}

	/**
	 * onListefilePath receives the whole directory stack after each change; onListenseleFile
	 * receives the file's checkbox view and the file.
	 */
	public interface LocalCallBack {
		void onListefilePath(ArrayList<File> filePath);

		void onListenseleFile(ImageView item, File f);
	}

	private class ItemClickListener implements View.OnClickListener {

		File file;
		int position;

		public ItemClickListener(File file, int position) {
			this.file = file;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			File f;
			if (returnList.size() == 0) {
				f = fileList.get(position);
			} else {
				f = fileList.get(position - 1);// -1是为了减去返回到上一级的那一项
			}

			if (f.isDirectory()) {
				// 文件夹
				filePath.add(f);
				returnList.clear();
				returnList.add(f.getName());
				fileList = getFileList(f);
				if (localCallBack != null) {
					localCallBack.onListefilePath(filePath);
				}
				// 需要在刷新之前获得上一个界面的位置
				stopPos.add(stop_position);
				stopTop.add(stop_top);
				notifyDataSetChanged();// 通知列表刷新，重新调用getView
				mListView.setSelectionFromTop(0, 0);// 刷新到顶部
			} else {
				// 文件
				if (!OpenFileUtil.openFile(mContext, file.getPath())) {
					T.showShort(BLApp.getInstance(), "文件不存在");
				}
			}

		}
	}

	private class SelectClickListener implements View.OnClickListener {

		ImageView item;
		File file;
		int position;

		public SelectClickListener(ImageView item, File file, int position) {
			this.item = item;
			this.file = file;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			File f = null;
			if (returnList.size() == 0) {
				f = fileList.get(position);
			} else {
				f = fileList.get(position - 1);// -1是为了减去返回到上一级的那一项
			}
			// Folder rows hide their checkbox, and only files are reported to the callback.
			if (!f.isDirectory()) {
				if (localCallBack != null) {
					localCallBack.onListenseleFile(item, f);
				}
			}
		}
	}
}
