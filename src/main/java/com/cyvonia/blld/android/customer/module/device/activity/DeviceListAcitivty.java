/*
 * Shows a paged device list that can be filtered by search text, by bind status, and by project
 * and product line, and that can also serve as a device picker. onCreate reads the intent extras,
 * builds the views and popups, then starts the project request and the first device query.
 * DeviceListTask posts each page to queryhandler, and the shared offset field decides whether that
 * page replaces the list or is appended to it. GetProjectListTask posts to getProjHandler, which
 * fills the spinners. The right icon opens the bind-status popup when isDeviceBind is set, and
 * otherwise opens the project/product-line popup, but only once the project request has finished.
 */
package com.cyvonia.blld.android.customer.module.device.activity;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.device.adapter.DeviceListAdapter;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.device.task.DeviceListTask;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView.IXListViewListener;
import com.cyvonia.blld.android.customer.widget.CustomSpinner;
import com.cyvonia.blld.android.customer.widget.FormSearchView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 
 * @Title:DeviceListAcitivty
 * @Description: 设备列表界面
 * @see:设备列表界面
 */
public class DeviceListAcitivty extends NavigationBaseActivity implements
		JsonConst, ConstantField {

	private FormSearchView searchView;
	private XListView listView;
	/**
	 * Backing list for the adapter; queryhandler clears and fills it in place, so it must not be
	 * reassigned after initListView hands it to the adapter.
	 */
	private ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
	private DeviceListAdapter adapter;

	/**
	 * Popup holding the project and product-line spinners; bindPopupWindow below holds the
	 * bound/unbound toggles and is created lazily.
	 */
	private PopupWindow popupWindow;
	private ArrayAdapter<String> projectAdapter;
	private View popupWindowLay, popupView;
	private Button unbindBtn, bindBtn;
	private PopupWindow bindPopupWindow;
	private RelativeLayout bindPopupWindowBlank, popupWindowBlank;
	private CustomSpinner projectSpinner, prodlineSpinner;

	/**
	 * Status codes for the query, rebuilt by query() on every call: 0 for unbound and 1 for bound.
	 */
	private JSONArray types;
	/**
	 * Number of rows already loaded, sent as the paging start; 0 means a fresh query whose result
	 * replaces the list.
	 */
	private int offset = 0;
	/** 筛选条件项目索引值 */
	private int projIndex;
	/** 筛选条件机型索引值 */
	private int prodlineIndex;
	/** 筛选条件项目ID */
	private String projid;
	/** 筛选条件机型ID */
	private String prodlineid;
	private String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };
	/** 项目列表 */
	private ArrayList<SimpleData> projects;
	/** 机型列表 */
	private ArrayList<SimpleData> prodlines;
	/** 是否设备绑定 */
	private boolean isDeviceBind;

	/**
	 * Bind-status filters that feed types; onCreate sets them so that bind mode starts with
	 * unbound only and normal mode with bound only.
	 */
	private boolean selectUnbind = false;
	private boolean selectBind = true;

	/** 搜索条件 */
	private String devicename;

	/** 是否可选 */
	private boolean isSelect;

	/**
	 * Preselected device id from the intent, passed to the adapter only in select mode.
	 */
	private String selectId;
	/** 是否正在初始化项目数据，设置此标记保证：初始化之后spinner的选择跟随数据集改变，而不触发监听 */
	private boolean isProjInitial = true;
	/** 是否正在初始化机型数据，设置此标记保证：初始化之后spinner的选择跟随数据集改变，而不触发监听 */
	private boolean isProdLineInitial = true;
	/** 传入的搜索条件，直接填在“搜索框” */
	private String search;
	/** 是否已获取项目数据 */
	private boolean isProjReqFinish;

	/**
	 * Receives device pages: what 0 carries "list" and "hasmore" in the data bundle, and what 101
	 * carries an error text in obj.
	 */
	private Handler queryhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 成功
				Bundle data = msg.getData();
				ArrayList<DeviceListBean> temlist = (ArrayList<DeviceListBean>) data
						.getSerializable("list");
				boolean hasmore = data.getBoolean("hasmore");
				listView.setPullLoadEnable(hasmore);
				// A page requested with offset 0 is a refresh or new search, so old rows are
				// dropped and the pull-to-refresh header is closed.
				if (offset == 0) {
					list.clear();
					listView.stopRefresh();
				}
				if (temlist != null && temlist.size() > 0) {
					list.addAll(temlist);
					// Next request starts after the rows held, e.g. 20 rows then 15 more gives
					// offset 35; an empty page leaves offset unchanged.
					offset = list.size();
				}
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
				break;
			case 101:
				// 加载失败
				T.show(DeviceListAcitivty.this, (String) msg.obj);
				listView.stopRefresh();
				listView.stopLoadMore();
				break;
			}
			// Runs after both success and failure, so the empty view reflects whatever rows
			// remain.
			if (list.size() <= 0) {
				nodataLay.setVisibility(View.VISIBLE);
			} else {
				nodataLay.setVisibility(View.GONE);
			}
			// Hides the loading mask that query(true) may have shown, whatever the outcome.
			baffleLayer.setVisibility(View.GONE);
		}
	};

	/** 获取项目的handler */
	private Handler getProjHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 成功
				Bundle data = msg.getData();
				// Rebuilds the project spinner from the fetched list; spinner position p maps to
				// projects element p-1, and position 0 means no project filter.
				projects = (ArrayList<SimpleData>) data.getSerializable("list");
				projectAdapter = new ArrayAdapter<String>(
						DeviceListAcitivty.this,
						android.R.layout.simple_spinner_item,
						ConvertStringArrayUtil.convertStringArray(projects));
				projectAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				projectSpinner.setAdapter(projectAdapter);

				// Restores the project passed in the intent, e.g. projid matching projects[2]
				// gives position 3, and no match gives 0.
				projIndex = getPosition(projects, projid);
				projectSpinner.setSelection(projIndex, true);

				// Product lines are nested in the chosen project, so that spinner is filled only
				// when a real project is selected.
				if (projIndex > 0) {
					prodlines = projects.get(projIndex - 1).datas;
					ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<String>(
							DeviceListAcitivty.this,
							android.R.layout.simple_spinner_item,
							ConvertStringArrayUtil
									.convertStringArray(prodlines));
					prodlineSpinner.setAdapter(prodlineAdapter);
					prodlineAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					prodlineIndex = getPosition(prodlines, prodlineid);
					prodlineSpinner.setSelection(prodlineIndex, true);
				}
				break;
			case 101:
				// 加载失败
				T.show(DeviceListAcitivty.this, (String) msg.obj);
				break;
			}
			// Set on failure as well, so the filter popup can still open after a failed request.
			isProjReqFinish = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intent extras: select mode, bind mode, preselected id, device name, initial search text,
		// and initial project and product-line ids.
		isSelect = getIntent().getBooleanExtra("select", false);
		isDeviceBind = getIntent().getBooleanExtra("isdevicebind", false);
		selectId = getIntent().getStringExtra("id");
		devicename = getIntent().getStringExtra("devicename");
		search = getIntent().getStringExtra("search");
		projid = getIntent().getStringExtra("projectid");
		prodlineid = getIntent().getStringExtra("prodlineid");

		if (isDeviceBind) {
			selectUnbind = true;
			selectBind = false;
		} else {
			selectUnbind = false;
			selectBind = true;
		}
		// Order matters: the popup inits must run before initEvent, which wires their buttons, and
		// initView and initListView must run before query, which reads searchView and whose
		// handler uses listView and the adapter.
		initTitle();
		initpPopupWindow();
		initPopWindow();
		initView();
		initListView();
		initEvent();

		// 获取项目数据并查询设备
		doQueryProjs();
		// The device query runs in parallel with the project request and does not wait for it; it
		// filters only by the ids taken from the intent.
		query(true);
		Watermark.getInstance().show(DeviceListAcitivty.this, container,
				Helper.getWaterMarkText());

		// Asks for storage read/write permission; on denial, a dialog points the user to the
		// system settings.
		Helper.getPermission(BLApp.getInstance(), permissions,
				new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> noList) {
						super.onPermissionDenied(noList);
						Helper.showGoSettingDlg(DeviceListAcitivty.this, noList);
					}

					@Override
					public void onPermissionGranted() {
					}
				});
	}

	/**
	 * 线程拉取项目信息
	 */
	private void doQueryProjs() {
		// Cleared before the request so the right icon refuses to open the filter popup until
		// getProjHandler runs.
		isProjReqFinish = false;
		new GetProjectListTask(DeviceListAcitivty.this, getProjHandler, null)
				.exe(0, 0, true);
	}

	/**
	 * 设备查询
	 * 
	 * @param showBaffle 是否显示遮罩层
	 */
	private void query(boolean showBaffle) {
		// If both status flags are off, an empty array is sent.
		types = new JSONArray();
		if (selectUnbind)
			types.put(0);
		if (selectBind)
			types.put(1);
		if (showBaffle) {
			baffleLayer.setVisibility(View.VISIBLE);
		}
		// Sends the trimmed search box text and the intent's device name as separate criteria,
		// along with the current offset.
		new DeviceListTask(DeviceListAcitivty.this, queryhandler, null).query(
				searchView.getText().trim(), devicename, projid, prodlineid,
				types, offset);
	}

	/**
	 * 点击事件
	 */
	private void initEvent() {
		rightIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bind mode shows the status popup, creating it on first use; a second tap while
				// it shows closes it.
				if (isDeviceBind) {
					if (bindPopupWindow == null)
						getPopupWindowInstance();
					if (bindPopupWindow.isShowing()) {
						bindPopupWindow.dismiss();
					} else {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
						int screenWidth = dm.widthPixels;
						int screenHeight = dm.heightPixels;
						// Measures the popup layout against the full screen size before it is
						// shown.
						popupWindowLay.measure(screenWidth,
								screenHeight);
						bindPopupWindow.setFocusable(true);
						bindPopupWindow.showAsDropDown(popAnchor);
						bindPopupWindow.update();
					}
				} else {
					// The project popup needs the project list, so taps are refused with a toast
					// until the request has ended.
					if (isProjReqFinish) {
						updatePop();
					} else {
						T.show(DeviceListAcitivty.this,
								"正在获取项目数据，请稍候再试");
					}
				}
			}
		});
		// Only the keyboard search action starts a new query from the first page; other actions
		// are left to the default handling.
		searchView.setClick(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchView.hideInputMethod();
					offset = 0;
					query(true);
					return true;
				}
				return false;
			}
		});
		// Clearing the box also drops the intent's device name, so it no longer narrows the
		// results.
		searchView.setDelClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				offset = 0;
				devicename = "";
				searchView.setText("");
				searchView.hideInputMethod();
				query(true);
			}
		});
		searchView.setSearchClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.hideInputMethod();
				offset = 0;
				query(true);
			}
		});
		bindPopupWindowBlank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bindPopupWindow != null && bindPopupWindow.isShowing()) {
					bindPopupWindow.dismiss();
				}
			}
		});
		// The toggles change only the flag and the button look; nothing is queried until submit or
		// reset.
		bindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectBind) {
					selectBind = false;
				} else {
					selectBind = true;
				}
				setPopbtnBg();
			}
		});
		unbindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectUnbind) {
					selectUnbind = false;
				} else {
					selectUnbind = true;
				}
				setPopbtnBg();
			}
		});

	}

	/**
	 * Picker modes get a selection title; otherwise the title depends on whether a device name was
	 * passed in.
	 */
	private void initTitle() {
		if (isDeviceBind || isSelect)
			title.setText("选择设备");
		else {

			if (StringUtil.isNotEmpty(devicename))
				title.setText("设备列表");
			else
				title.setText("查一查");
		}
		rightIcon.setVisibility(View.VISIBLE);
	}

	private void initView() {
		if (isDeviceBind)
			searchView = new FormSearchView(this, "输入设备名称、型号搜索");
		else
			searchView = new FormSearchView(this,
					"输入设备名称、型号、位置搜索");

		// When both are passed, the device name overwrites the search text in the box.
		if (StringUtil.isNotEmpty(search))
			searchView.setText(search);

		if (StringUtil.isNotEmpty(devicename))
			searchView.setText(devicename);

		body.addView(searchView);
	}

	private void initListView() {
		listView = new XListView(this);
		// Replaces the field's list before the adapter is created, so the adapter and queryhandler
		// share this instance.
		list = new ArrayList<DeviceListBean>();
		adapter = new DeviceListAdapter(this, list, isSelect, isDeviceBind);
		if (isSelect && StringUtil.isNotEmpty(selectId))
			adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(false);
		// Refresh restarts from offset 0; load-more keeps the offset so the next page is appended.
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				offset = 0;
				query(false);
			}

			@Override
			public void onLoadMore() {
				query(false);
			}
		});
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}

	/**
	 * Builds the bind-status popup content; its reset button clears both toggles and queries at
	 * once, while submit closes the popup first.
	 */
	private void initpPopupWindow() {
		popupWindowLay = LayoutInflater.from(this).inflate(
				R.layout.device_list_popupwindow, null);
		unbindBtn = popupWindowLay.findViewById(R.id.unbind_btn);
		bindBtn = popupWindowLay.findViewById(R.id.bind_btn);
		setPopbtnBg();
		bindPopupWindowBlank = popupWindowLay
				.findViewById(R.id.popupwindow_blank);
		TextView tvReset = popupWindowLay.findViewById(R.id.tv_reset);
		TextView tvSubmit = popupWindowLay.findViewById(R.id.tv_submit);

		tvReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectUnbind = false;
				selectBind = false;
				setPopbtnBg();
				offset = 0;
				query(true);
			}
		});
		tvSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bindPopupWindow.dismiss();
				offset = 0;
				query(true);
			}
		});

	}

	/**
	 * Creates the bind-status popup only once; the background lets outside touches dismiss it.
	 */
	public void getPopupWindowInstance() {
		if (bindPopupWindow == null) {
			bindPopupWindow = new PopupWindow(popupWindowLay,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bindPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			bindPopupWindow.setTouchable(true);
			bindPopupWindow.setOutsideTouchable(true);
		}
	}

	/**
	 * Draws each toggle as pressed with orange text when its flag is set, and as normal with dark
	 * text otherwise.
	 */
	private void setPopbtnBg() {
		if (selectUnbind) {
			unbindBtn.setBackgroundResource(R.drawable.pop_btn_p);
			unbindBtn.setTextColor(Color.parseColor("#ED9F01"));
		} else {
			unbindBtn.setBackgroundResource(R.drawable.pop_btn_n);
			unbindBtn.setTextColor(Color.parseColor("#333333"));
		}
		if (selectBind) {
			bindBtn.setBackgroundResource(R.drawable.pop_btn_p);
			bindBtn.setTextColor(Color.parseColor("#ED9F01"));
		} else {
			bindBtn.setBackgroundResource(R.drawable.pop_btn_n);
			bindBtn.setTextColor(Color.parseColor("#333333"));
		}
	}

	/**
	 * Builds the project filter popup; projects is still null here, so the first adapter comes
	 * from convertStringArray(null) until getProjHandler replaces it.
	 */
	private void initPopWindow() {
		popupView = LayoutInflater.from(this).inflate(
				R.layout.message_list_popupwindow, null);
		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindowBlank = popupView.findViewById(R.id.popupwindow_blank);
		popupWindowBlank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		projectSpinner = popupView.findViewById(R.id.spinner_project);
		projectAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				ConvertStringArrayUtil.convertStringArray(projects));
		projectAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		projectSpinner.setAdapter(projectAdapter);

		prodlineSpinner = popupView.findViewById(R.id.spinner_prodline);

		projectSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// 当前位置若是初始化的位置则不处理
						if (DeviceListAcitivty.this.isProjInitial) {
							DeviceListAcitivty.this.isProjInitial = false;
							return;
						}
						// A real project sets projid and rebuilds the product-line spinner from
						// that project's entries; position 0 clears both ids.
						DeviceListAcitivty.this.projIndex = position;
						if (position > 0) {
							DeviceListAcitivty.this.projid = projects
									.get(position - 1).id;
							DeviceListAcitivty.this.prodlines = projects
									.get(position - 1).datas;
							String[] items = ConvertStringArrayUtil
									.convertStringArray(DeviceListAcitivty.this.prodlines);
							ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<String>(
									DeviceListAcitivty.this,
									android.R.layout.simple_spinner_item, items);
							DeviceListAcitivty.this.prodlineSpinner
									.setAdapter(prodlineAdapter);
							prodlineAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						} else {
							DeviceListAcitivty.this.projid = null;
							DeviceListAcitivty.this.prodlineid = null;
							String[] items = ConvertStringArrayUtil
									.convertStringArray(null);
							ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<String>(
									DeviceListAcitivty.this,
									android.R.layout.simple_spinner_item, items);
							DeviceListAcitivty.this.prodlineSpinner
									.setAdapter(prodlineAdapter);
							prodlineAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// 不处理
					}
				});

		prodlineSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Same one-shot skip as for the project spinner.
						if (DeviceListAcitivty.this.isProdLineInitial) {
							// 当前位置如果是初始化时的位置则不处理
							DeviceListAcitivty.this.isProdLineInitial = false;
							return;
						}
						DeviceListAcitivty.this.prodlineIndex = position;
						if (position > 0) {
							// Position p maps to prodlines element p-1; position 0 clears the
							// product-line filter.
							DeviceListAcitivty.this.prodlineid = DeviceListAcitivty.this.prodlines
									.get(position - 1).id;
						} else {
							DeviceListAcitivty.this.prodlineid = null;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// 不处理
					}
				});

		TextView tvSubmit = popupView.findViewById(R.id.tv_submit);
		TextView tvReset = popupView.findViewById(R.id.tv_reset);

		tvReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空项目和机型两个spinner的选择项
				DeviceListAcitivty.this.projid = null;
				DeviceListAcitivty.this.prodlineid = null;

				// The flags are raised before each setSelection so the listener ignores the
				// resulting callback; ids and indexes are cleared directly here.
				DeviceListAcitivty.this.isProjInitial = true;
				DeviceListAcitivty.this.projIndex = 0;
				DeviceListAcitivty.this.projectSpinner.setSelection(0, true);
				ArrayAdapter<String> prodlineAdapter = new ArrayAdapter<String>(
						DeviceListAcitivty.this,
						android.R.layout.simple_spinner_item,
						ConvertStringArrayUtil.convertStringArray(null));
				DeviceListAcitivty.this.prodlineSpinner
						.setAdapter(prodlineAdapter);
				prodlineAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				DeviceListAcitivty.this.isProdLineInitial = true;
				DeviceListAcitivty.this.prodlineIndex = 0;
				DeviceListAcitivty.this.prodlineSpinner.setSelection(0, true);

				// Reset queries at once from the first page but leaves the popup open.
				DeviceListAcitivty.this.offset = 0;
				query(true);
			}
		});

		tvSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the popup and reloads from the first page with the ids the spinner
				// listeners stored.
				DeviceListAcitivty.this.popupWindow.dismiss();
				DeviceListAcitivty.this.offset = 0;
				query(true);
			}
		});

		// 按屏幕宽高测量弹窗布局
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		popupView.measure(screenWidth, screenHeight);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	/**
	 * Toggles the popup. Before showing, it re-applies projIndex and prodlineIndex, which the
	 * listeners and getProjHandler keep current.
	 */
	private void updatePop() {
		// 显示前恢复上次保存的选择项
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				projectSpinner.setSelection(projIndex, true);
				prodlineSpinner.setSelection(prodlineIndex, true);
				popupWindow.showAsDropDown(popAnchor);
				popupWindow.update();
			}
		}
	}

	/**
	 * Returns the spinner position for an id: 0 for a null or empty list, an empty id, or no
	 * match, and otherwise the list index plus one, e.g. a match at index 2 gives 3.
	 */
	private int getPosition(ArrayList<SimpleData> list, String id) {
		// 以0为初始值
		int position = 0;
		if (list != null && list.size() > 0 && StringUtil.isNotEmpty(id)) {
			for (int i = 0; i < list.size(); i++) {
				if (id.equals(list.get(i).id)) {
					// 下拉项第一个是“全部”的空项，所以此处要加一
					position = i + 1;
					break;
				}
			}
		}
		return position;
	}

}
