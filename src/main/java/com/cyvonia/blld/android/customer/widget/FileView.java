/*
 * A form attachment block that lists file entries through a FileAdapter and, in edit mode, opens a
 * file picker for more. Callers load existing entries with setFiles, append picked ones with
 * addFiles, and report progress through the two updataFile overloads, which find entries by id and
 * refresh the adapter. setFiles may start a download service, and getNewFileBeans and isAllSuccess
 * let the form collect added entries and check that every entry reached status 2.
 */
package com.cyvonia.blld.android.customer.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.file.adapter.FileAdapter;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.service.FileDownloadService;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.file.view.ForScrollListView;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class FileView extends RelativeLayout implements ConstantField, JsonConst {
	
	private RelativeLayout body, titleLay;
	private TextView titleTv, uploadTv;
	private ForScrollListView listView;
	private FileAdapter adapter;
	public  ArrayList<FileBean> fileList;
	/**
	 * Request code passed to startActivityForResult when the picker opens, so the host activity
	 * can recognise the result.
	 */
	public static final int FOR_SELECT_ATTACHMENT = 9999;
	private String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
	private Context mContext;
	private BLApp app;
	private PropertiesConfig config;
	private Properties property;
	private LayoutProportion lp;
	private String id;
	private boolean isEdit;
	private int uploadCount;

	public FileView(Context context) {
		super(context);
		this.mContext = context;
		this.app = BLApp.getInstance();
		this.config = new PropertiesConfig();
		this.property = this.config.loadConfig(this.mContext);
		this.lp = this.app.getProportion();
		this.initView();
		this.initListView();

	}
	
	/**
	 * name is the title text and width its pixel width; the title row is shown when edit or force
	 * is set, but only edit makes it clickable and shows the upload label.
	 */
	public FileView(Context context, String name, int width, boolean edit, boolean force) {
		super(context);
		this.mContext = context;
		this.isEdit = edit;
		this.app = BLApp.getInstance();
		this.config = new PropertiesConfig();
		this.property = this.config.loadConfig(this.mContext);
		this.lp = this.app.getProportion();
		this.initView();
		this.initListView();
		this.titleTv.setText(name);
		this.titleTv.getLayoutParams().width = width;
		if ((edit) || (force)) {
			this.titleLay.setVisibility(View.VISIBLE);
			if (edit) {
				this.uploadTv.setVisibility(View.VISIBLE);
				this.titleLay.setOnClickListener(new ChooseFileListener());
			} else {
				this.uploadTv.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {
		// Inflating with this as root attaches the layout and returns this view, so body is the
		// FileView itself.
		this.body = ((RelativeLayout) LayoutInflater.from(this.mContext).inflate(R.layout.customform_plugin_attachment, this));

		this.titleLay = ((RelativeLayout) this.body.findViewById(R.id.file_layout));
		this.titleTv = ((TextView) this.body.findViewById(R.id.file_tip));
		this.uploadTv = ((TextView) this.body.findViewById(R.id.upload_tv));
		this.listView = ((ForScrollListView) this.body.findViewById(R.id.file_list));
		this.listView.setFocusable(false);
		this.listView.setFocusableInTouchMode(false);
	}

	private void initListView() {
		this.fileList = new ArrayList();
		this.adapter = new FileAdapter(this.mContext, this.fileList);
		this.adapter.setEdit(this.isEdit);
		this.listView.setAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
		this.listView.setDividerHeight(0);
	}
	
	public void setFiles(ArrayList<FileBean> fileList) {
		// Builds a new adapter instead of updating the old one; the caller's list is used
		// directly, so later addFiles calls change it too.
		this.fileList = fileList;
		if (this.fileList == null) {
			this.fileList = new ArrayList();
		}
		this.adapter = new FileAdapter(this.mContext, this.fileList);
		this.adapter.setEdit(this.isEdit);
		this.listView.setAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
		// Auto-download runs only when the app-wide setting is on.
		if (BLApp.getInstance().getAutoDownload()) automaticDownLoad();

	}

	public void addFiles(ArrayList<FileBean> fileList) {
		if (this.fileList == null) {
			this.fileList = new ArrayList();
		}
		if ((fileList != null) && (fileList.size() > 0)) {
			ArrayList<FileBean> temp = new ArrayList();
			for (int i = 0; i < fileList.size(); i++) {
				FileBean bean = fileList.get(i);
				// Entries without an id get the MD5 of a random UUID as both id and ossid, so
				// updataFile can still find them.
				if (StringUtil.isEmpty(bean.getId())) {
					String oid = MD5.encode(UUID.randomUUID().toString());
					bean.setId(oid);
					bean.setOssid(oid);
				}
				// The added flag is what getNewFileBeans selects on.
				bean.setAdd(true);
				temp.add(bean);
			}
			this.fileList.addAll(temp);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	public void updataFile(FileBean bean) {
		for (int i = 0; i < this.fileList.size(); i++) {
			FileBean b = this.fileList.get(i);
			// Only the first entry with a matching non-empty id is updated, taking status,
			// progress and runnable id.
			if ((!StringUtil.isEmpty(b.getId())) && (b.getId().equals(bean.getId()))) {
				b.setStatus(bean.getStatus());
				b.setProgress(bean.getProgress());
				b.setRunnableId(bean.getRunnableId());
				this.adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void updataFile(FileBean bean, String oldPath) {
		for (int i = 0; i < this.fileList.size(); i++) {
			FileBean b = this.fileList.get(i);
			// Here oldPath is matched against the entry's current id, which is then replaced by
			// the new id and ossid; clearing the added flag drops the entry from getNewFileBeans.
			if ((!StringUtil.isEmpty(b.getId())) && (b.getId().equals(oldPath))) {
				b.setStatus(bean.getStatus());
				b.setProgress(bean.getProgress());
				b.setId(bean.getId());
				b.setOssid(bean.getOssid());
				b.setAdd(false);
				this.adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService("connectivity");
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network and its type equals 1.
		if ((activeNetInfo != null) && (activeNetInfo.getType() == 1)) {
			return true;
		}
		return false;
	}
	
	public void automaticDownLoad() {
		final ArrayList<FileBean> files = new ArrayList();
		FileBean bean;
		if (this.fileList.size() > 0)
			for (int i = 0; i < this.fileList.size(); i++) {
				bean = this.fileList.get(i);
				// Only status-5 entries are queued; off Wi-Fi an entry also needs a size of at
				// most 10485760 (10 × 1024 × 1024). The runnable id is set even for entries left
				// out.
				if (bean.getStatus() == 5) {
					bean.setRunnableId(bean.getId());
					if (isWifi(this.mContext)) {
						files.add(bean);
					} else if (bean.getSize() <= 10485760L) {
						files.add(bean);
					}
				}
			}
		// The service starts only after storage permissions are granted and at least one entry is
		// queued; on denial the context is cast to Activity, so this view needs an Activity
		// context.
		Helper.getPermission(BLApp.getInstance(), this.permissions,
				new PermissionManager.PermissionsListener() {
					public void onPermissionGranted() {
						if ((files != null) && (files.size() > 0)) {
							Intent intent = new Intent(FileView.this.mContext,FileDownloadService.class);
							intent.putExtra("waitDownloadFile", files);
							FileView.this.mContext.startService(intent);
						}
					}

					public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
						super.onPermissionDenied(permissions);
						Helper.showGoSettingDlg((Activity) FileView.this.mContext, permissions);
					}
				});
	}
	
	public ArrayList<FileBean> getNewFileBeans() {
		ArrayList<FileBean> temp = new ArrayList();
		for (int i = 0; i < this.fileList.size(); i++) {
			FileBean bean = this.fileList.get(i);
			if (bean.isAdd()) {
				temp.add(bean);
			}
		}
		return temp;
	}

	public ArrayList<FileBean> getFileList() {return this.fileList;}

	/**
	 * An empty list counts as all successful; any entry whose status is not 2 makes the result
	 * false.
	 */
	public boolean isAllSuccess() {
		for (int i = 0; i < this.fileList.size(); i++) {
			FileBean bean = this.fileList.get(i);
			if (bean.getStatus() != 2) return false;

		}
		return true;
	}

	/**
	 * Must be called again after setFiles, which builds a new adapter without this callback.
	 */
	public void setReUploadCallback(FileAdapter.CallBack callBack) {
		this.adapter.setCallBack(callBack);
	}
	
	private class ChooseFileListener implements View.OnClickListener {
		private ChooseFileListener() {}

		public void onClick(View v) {
			Intent intent = new Intent(FileView.this.mContext, FileActivity.class);
			// Sends the current entry count and a fixed maximum of 5 to the picker; the context
			// must be an Activity for the result call.
			intent.putExtra("file_num", FileView.this.fileList.size());
			intent.putExtra("max_num", 5);
			((Activity) FileView.this.mContext).startActivityForResult(intent, FileView.FOR_SELECT_ATTACHMENT);
		}
	}
}
