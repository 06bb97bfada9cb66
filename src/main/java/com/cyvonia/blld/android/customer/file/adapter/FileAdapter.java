/*
 * Binds a list of FileBean rows and turns taps into file actions chosen by each row's numeric
 * status. A tap can start a download via FileDownloadService after a storage permission check,
 * open a local file, ask the host to re-upload, or cancel a running transfer through the app's
 * runnable controllers. Row setup uses the select and edit flags: select is read only when a
 * Holder is built, so both flags should be set before rows are inflated. OperaClick removes
 * entries from the shared fileList, and the displayed selection state comes from FileMap.tempMap.
 */
package com.cyvonia.blld.android.customer.file.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.bean.FileMap;
import com.cyvonia.blld.android.customer.file.service.FileDownloadService;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.OpenFileUtil;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.project.util.ProjectUtil;
import com.cyvonia.blld.android.customer.transfer.utils.DownFile;
import com.cyvonia.blld.android.customer.transfer.utils.FileUpload;
import com.cyvonia.blld.android.customer.transfer.utils.UploadFile;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter implements ConstantField, JsonConst {

	private CallBack callBack;
	/**
	 * Both storage permissions are requested before every download start, not once per adapter.
	 */
	private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
	private Context mContext;
	private ArrayList<FileBean> fileList;
	private LayoutProportion lp;
	/**
	 * Read only in the Holder constructor, so changing it affects only rows inflated afterwards,
	 * not recycled ones.
	 */
	private boolean select;
	private boolean edit;
	/**
	 * Stays null until setLocalCallBack is called, and SelectClickListener then ignores taps.
	 */
	private LocalCallBack localCallBack = null;

	public FileAdapter(Context mContext, ArrayList<FileBean> fileList) {
		this.mContext = mContext;
		this.fileList = fileList;
		// Screen proportions used by Holder to size the selection column and the file icon.
		lp = BLApp.getInstance().getProportion();
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
	public void setLocalCallBack(LocalCallBack back){
		this.localCallBack = back;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
	public void setEdit(boolean edit){this.edit = edit;}
	@Override
	public int getCount() {
		// A null or empty list reports zero rows, so the list shows nothing instead of failing.
		if (fileList != null && fileList.size() > 0) {
			return fileList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (fileList != null && fileList.size() > 0) {
			// Returns null for a null or empty list; an out-of-range position on a non-empty list
			// still throws from ArrayList.get.
			return fileList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			// Inflated with a null parent, so layout_* attributes on the item's root element are
			// not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_doc, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Binding runs for new and recycled views alike, which is why every branch in setView sets
		// visibility both ways: a recycled row would otherwise keep the previous row's state.
		setView(position, holder);
		return convertView;
	}

	private void setView(int position, final Holder holder) {
		// 0 上传未开始 － 1上传中 －2上传完成。－3上传取消 -4本地 5下载未开始 8－下载暂停 9－下载失败 -12下载中
		final FileBean file = fileList.get(position);
		// Only status 3 shows the fail icon, and tapping it hands the file to CallBack.reUpload.
		if (file.getStatus() == 3) {
			holder.failIcon.setVisibility(View.VISIBLE);
			holder.failIcon.setOnClickListener(new UploadClick(file));
		} else {
			holder.failIcon.setVisibility(View.GONE);
		}
		if(StringUtil.isNotEmpty(file.title)){
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(file.title);
		}else {
			holder.title.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(file.getName())) {
			holder.name.setText(file.getName());
		} else {
			holder.name.setText("");
		}
		// The devices line is hidden whenever ProjectUtil.getDeviceStr yields an empty string.
		String devices = ProjectUtil.getDeviceStr(file.devices);
		if(StringUtil.isNotEmpty(devices)){
			holder.devices.setVisibility(View.VISIBLE);
			holder.devices.setText(devices);
		}else {
			holder.devices.setVisibility(View.GONE);
		}
		if(StringUtil.isNotEmpty(file.customer)){
			holder.customer.setVisibility(View.VISIBLE);
			holder.customer.setText(file.customer);
		}else {
			holder.customer.setVisibility(View.GONE);
			holder.customer.setText("");
		}
		if(StringUtil.isNotEmpty(file.billNum)){
			holder.billNum.setVisibility(View.VISIBLE);
			holder.billNum.setText(file.billNum);
		}else {
			holder.billNum.setVisibility(View.GONE);
			holder.billNum.setText("");
		}
		// The icon is picked from the file name's suffix and the size is formatted for display.
		holder.icon.setBackgroundResource(FileUtils.getFileSuffixResId(file.getName()));
		holder.size.setText(FileUtils.FormetFileSize(file.getSize()));
		// The progress bar shows only for statuses 1 and 12, but its progress value is updated on
		// every bind.
		if (file.getStatus() == 1 || file.getStatus() == 12)
			holder.pb.setVisibility(View.VISIBLE);
		else
			holder.pb.setVisibility(View.GONE);
		holder.pb.setProgress(file.getProgress());
		// A row counts as selected when its path is a key in FileMap.tempMap; the click listener
		// does not change the icon itself, it passes the ImageView to localCallBack to do so.
		if (FileMap.tempMap.get(file.getPath()) == null) {
			holder.selectIcon.setBackgroundResource(R.drawable.list_checkbox_n_small);
		} else {
			holder.selectIcon.setBackgroundResource(R.drawable.item_selected);
		}
		holder.selectLay.setOnClickListener(new SelectClickListener(holder.selectIcon, file, position));
		// 点击条目
		holder.itemLayout.setOnClickListener(new ItemOnclick(file));
		// 文件操作
		if(edit)
			holder.operatv.setOnClickListener(new OperaClick(file));
	}

	/**
	 * 下载
	 */
	private void fileDownloadStart(final FileBean file) {
		// On grant, the file is wrapped in a one-element list and sent to FileDownloadService
		// under the extra "waitDownloadFile".
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
				// Falls back to the file id so that fileUpDoneCancel can later find this download
				// by its runnable id.
				if (StringUtil.isEmpty(file.getRunnableId())) {
					file.setRunnableId(file.getId());
				}
				ArrayList<FileBean> fileList = new ArrayList<>();
				fileList.add(file);
				Intent intent = new Intent(mContext, FileDownloadService.class);
				intent.putExtra("waitDownloadFile", fileList);
				mContext.startService(intent);
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> list) {
				super.onPermissionDenied(list);
				// Status 8 moves the row out of the progress state set by the caller, and status 8
				// is one of those that restart a download on a later tap. The cast requires
				// mContext to be an Activity.
				file.setStatus(8);
				notifyDataSetChanged();
				Helper.showGoSettingDlg((Activity) mContext, list);
			}
		});

	}

	/**
	 * 打开文件
	 */
	private void openFile(FileBean file) {
		// Tries the stored path first; if that fails, it finds the name (or the original name) in
		// the path. Example: path "/sdcard/dl/a.pdf" and name "a.pdf" give index 11, so the folder
		// is substring(0, 10) = "/sdcard/dl", with the separator dropped. indexOf takes the first
		// match.
		if (!StringUtil.isEmpty(file.getPath())) {
			if(!OpenFileUtil.openFile(mContext, file.getPath())){
				if (StringUtil.isEmpty(file.getOriName())) {
					String name = file.getName();
					int index = file.getPath().indexOf(name);
					CAMLog.v("respone", "getPath=" + file.getPath() + " Name=" + file.getName());
					if (index != -1) {
						if (!StringUtil.isEmpty(file.getOssid())) {
							name = FileUtils.getFileNameByOssid(file.getOssid(), name);
						}
						// When an ossid exists, the name is rewritten from it before opening the
						// file from the folder.
						OpenFileUtil.openFile(mContext, file.getPath().substring(0, index - 1), name);
					} else {
						T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
					}
				} else {
					String name = file.getOriName();
					if (!StringUtil.isEmpty(file.getOssid()))
						name = FileUtils.getFileNameByOssid(file.getOssid(), name);
					int index = file.getPath().indexOf(file.getOriName());
					if (index != -1)
						OpenFileUtil.openFile(mContext, file.getPath().substring(0, index - 1), name);
					else
						T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
				}
			}

		} else {
			T.showShort(BLApp.getInstance(), "文件路径为空");
		}
	}

	/**
	 * 取消文件上传下载
	 */
	private void fileUpDoneCancel(FileBean file) {
		// Without a runnable id there is nothing to look up, and the method returns without
		// refreshing.
		if (file == null || StringUtil.isEmpty(file.getRunnableId()))
			return;
		// The same id is looked up in the simple-upload, download and multi-upload controllers,
		// and every controller that returns a task gets it stopped.
		FileUpload fileUpload = BLApp.getInstance().getSimpleFileRunnableControlInst().getFileUpload(file.getRunnableId());
		DownFile downFile = BLApp.getInstance().getDownFileRunnableControlInst().getDownFile(file.getRunnableId());
		UploadFile uploadFile = BLApp.getInstance().getMultiFileUpControlInst().getUploadFile(file.getRunnableId());
		if (fileUpload != null)
			fileUpload.setCancel();
		if (downFile != null)
			downFile.stop();
		if (uploadFile != null)
			uploadFile.stop();
		notifyDataSetChanged();
	}

	/**
	 * Caches the item's child views once per inflated row and sets up the selection and edit
	 * columns from the flags at that moment.
	 */
	class Holder {
		ImageView icon;
		ImageView failIcon;
		ProgressBar pb;
		TextView title;
		TextView name;
		TextView size;
		TextView devices;
		TextView customer;
		TextView billNum;
		TextView operatv;
		ImageView selectIcon;
		RelativeLayout selectLay;
		LinearLayout itemLayout = null;
		View line;

		public Holder(View convertView) {
			failIcon = (ImageView) convertView.findViewById(R.id.file_fail_icon);
			icon = (ImageView) convertView.findViewById(R.id.meet_item_icon);
			selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
			title = (TextView)convertView.findViewById(R.id.file_title_tv);
			name = (TextView) convertView.findViewById(R.id.meet_item_name);
			devices = (TextView)convertView.findViewById(R.id.device_tv);
			customer = (TextView)convertView.findViewById(R.id.customer_tv);
			billNum = (TextView)convertView.findViewById(R.id.billnum_tv);
			operatv = (TextView)convertView.findViewById(R.id.opera_tv);
			size = (TextView) convertView.findViewById(R.id.meet_item_size);
			pb = (ProgressBar) convertView.findViewById(R.id.meet_item_pb);
			itemLayout = (LinearLayout) convertView.findViewById(R.id.meet_item_layout);
			selectLay = (RelativeLayout) convertView.findViewById(R.id.select_layout);
			line = convertView.findViewById(R.id.item_divider);
			// When select and edit are both true, select wins and the operation text stays hidden.
			if (select || edit) {
				selectLay.setVisibility(View.VISIBLE);
				if (select) {
					line.setVisibility(View.VISIBLE);
					selectIcon.setVisibility(View.VISIBLE);
					LayoutParams lp1 = selectLay.getLayoutParams();
					// The selection column takes 10% of the screen width, for example 108 px on a
					// 1080 px wide screen.
					lp1.width = (int) (lp.screenW * 0.1);
				}else if(edit){
					operatv.setVisibility(View.VISIBLE);
				}
			}
			LayoutParams lp1 = icon.getLayoutParams();
				// The icon is a square of screenH × 0.095 × 0.65; on a 1920 px tall screen that is
				// 118.56, truncated to 118.
				lp1.height = (int) (lp.screenH * 0.095 * 0.65);
				lp1.width =  (int) (lp.screenH * 0.095 * 0.65);
		}
	}

	/**
	 * Only forwards the row's checkbox image and file to localCallBack; the selection logic is in
	 * the receiver.
	 */
	private class SelectClickListener implements OnClickListener {

		ImageView item;
		FileBean file;
		int position;

		public SelectClickListener(ImageView item, FileBean file, int position) {
			this.item = item;
			this.file = file;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (localCallBack != null)
				localCallBack.onListenseleFile(item, file);
		}

	};

	private class UploadClick implements OnClickListener {

		private FileBean fileBean;

		public UploadClick(FileBean fileBean) {
			this.fileBean = fileBean;
		}

		@Override
		public void onClick(View v) {
			if (callBack != null)
				callBack.reUpload(fileBean);
		}
	}

	/**
	 * Routes a row tap by status; statuses 0, 1 and 12 fall through and do nothing.
	 */
	private class ItemOnclick implements OnClickListener {
		FileBean fileBean;

		public ItemOnclick(FileBean fileBean) {
			this.fileBean = fileBean;
		}

		@Override
		public void onClick(View v) {

			// 0 上传未开始 － 1上传中 －2上传完成。－3上传取消 -4本地 5下载未开始 8－下载暂停
			// 9－下载失败 -12下载中
			int status = fileBean.getStatus();
			if (status == 3) {
				if (callBack != null)
					callBack.reUpload(fileBean);
			} else if (status == 2 || status == 4) {
				openFile(fileBean);
			} else if (status == 9 || status == 8 || status == 5) {
				// Status 12 is set and the list refreshed before the permission check, so the
				// progress bar appears at once; a denied permission then resets the status to 8.
				fileBean.setStatus(12);
				notifyDataSetChanged();
				fileDownloadStart(fileBean);
			}
		}
	};

	private class OperaClick implements OnClickListener{
		private FileBean fileBean;

		public OperaClick(FileBean fileBean) {
			this.fileBean = fileBean;
		}
		@Override
		public void onClick(View v) {


			// 0 上传未开始 － 1上传中 －2上传完成。－3上传取消 -4本地 5下载未开始 8－下载暂停
			// 9－下载失败 -12下载中
			int status = fileBean.getStatus();
			// Status values map to operations: cancel an upload, restart or cancel a download,
			// open the file, or drop the entry from fileList.
			switch (status){
				case 1:
					//取消上传
					fileList.remove(fileBean);
					// The entry is removed before cancelling, and fileUpDoneCancel also calls
					// notifyDataSetChanged.
					fileUpDoneCancel(fileBean);
					break;
				case 9:
				case 8:
				case 5:
					//开始下载
					fileBean.setStatus(12);
					// This listener is attached only while edit is true at bind time, so unless
					// edit was cleared later, this removes the entry instead of downloading.
					if(!edit)
						fileDownloadStart(fileBean);
					else
						fileList.remove(fileBean);
					break;
				case 12:
					//取消下载
					fileBean.setStatus(8);
					fileUpDoneCancel(fileBean);
					break;
				case 4:
					if(!edit)
						openFile(fileBean);
					else
						fileList.remove(fileBean);
					break;
				case 0:
				case 2:
				case 3:
					//取消上传和删除
					fileList.remove(fileBean);
					break;
				default:
					break;
			}

				// Runs for every status, including the default, so cancel paths that already
				// refreshed refresh a second time.
				notifyDataSetChanged();
		}
	}

	/**
	 * Called both from the fail icon and from a row tap on status 3.
	 */
	public interface CallBack {
		void reUpload(FileBean fileBean);
	}
	/**
	 * Receives the checkbox ImageView so the host can toggle its drawable and FileMap.tempMap
	 * together.
	 */
	public interface LocalCallBack{
		void onListenseleFile(ImageView item, FileBean file);
	}

}
