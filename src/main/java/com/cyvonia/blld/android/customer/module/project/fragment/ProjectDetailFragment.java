/*
 * Shows one project's details in a scrolling form and loads them lazily, only once the fragment
 * has a view and is visible. onCreateView builds or reuses the form and marks it prepared;
 * setUserVisibleHint and onActivityCreated call refreshData, which starts ProjectDetailTask with
 * projectDetailHandler and shows a covering baffle while runRequest is true. The handler clears
 * that state, then fills the form through setData or swaps to an error page whose tap retries.
 * updateFileProgress lets outside code push file progress into the documents row.
 */
package com.cyvonia.blld.android.customer.module.project.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.module.project.task.ProjectDetailTask;
import com.cyvonia.blld.android.customer.module.project.view.ProdlinesView;
import com.cyvonia.blld.android.customer.module.project.view.SupervisorView;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FileView;
import com.cyvonia.blld.android.customer.widget.FormLineView;
import com.cyvonia.blld.android.customer.widget.FormTextView;

import java.util.Date;

public class ProjectDetailFragment extends Fragment {
	private View mView;
	private LinearLayout body;
	private LinearLayout layout_error;
	private ScrollView scrollView;
	private RelativeLayout baffle;
	private FormTextView companyTv;
	private FormTextView booknumTv;
	private FormTextView projectTv;
	private FormTextView rangeTv;
	private FormTextView receptiontimeTv;
	private FormTextView warrantyTv;
	private SupervisorView supervisorView;
	private FileView documentsView;
	private ProdlinesView prodlinesView;
	private FormLineView formLineView;
	private FormLineView formLineView2;
	private int titleWidth;
	private String projectid;
	// 是否正在请求数据
	private boolean runRequest = false;

	public boolean isNeedRefreshList = false;

	/**
	 * 标志位，标志Fragment是否可见
	 */
	private boolean isVisible;
	/**
	 * 标志位，标志已经初始化完成
	 */
	private boolean isPrepared;
	private boolean hasLoadOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The id is reread from the arguments on every call, so the arguments must be set with an
		// "id" entry before the view is created.
		projectid = getArguments().getString("id");
		// The view from an earlier call is kept and detached from its old parent, because adding a
		// View that still has a parent throws IllegalStateException.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			mView = initUI(inflater, container);
		}
		isPrepared = true;
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Covers a visible hint that arrived before the view existed, when refreshData returned
		// early because isPrepared was still false.
		if (isVisible) {
			refreshData(true);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			isVisible = true;
			refreshData(true);
		} else {
			isVisible = false;
		}
	}

	/**
	 * 初始化界面
	 */
	private View initUI(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_projdetail, container,
				false);
		scrollView = (ScrollView) view.findViewById(R.id.base_scrollview);
		body = (LinearLayout) view.findViewById(R.id.body_lay);
		layout_error = (LinearLayout) view.findViewById(R.id.layout_error);
		baffle = (RelativeLayout) view.findViewById(R.id.fragment_baffle);
		FrameLayout container_fl = (FrameLayout) view
				.findViewById(R.id.container);

		layout_error.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries only when no request is in flight, so repeated taps do not start
				// parallel tasks.
				if (!runRequest) {
					hasLoadOnce = false;
					refreshData(true);
				}
			}
		});
		// The label column takes 27% of the layout width, truncated; layoutW 1080 gives 291.6 and
		// so 291 pixels.
		double width = BLApp.getInstance().getProportion().layoutW * 0.27;
		titleWidth = (int) width;
		// Clears the body so it holds only the rows created next.
		body.removeAllViews();
		initItemView();
		Watermark.getInstance().show(getActivity(), container_fl,
				Helper.getWaterMarkText());
		return view;
	}

	private void initItemView() {
		if (getContext() == null) {
			return;
		}
		booknumTv = new FormTextView(getContext(), "项目令号", titleWidth, true);
		projectTv = new FormTextView(getContext(), "项目名称", titleWidth, true);
		rangeTv = new FormTextView(getContext(), "进场施工及竣工时间",
				titleWidth, true);
		receptiontimeTv = new FormTextView(getContext(), "项目验收时间",
				titleWidth, true);
		warrantyTv = new FormTextView(getContext(), "质保截止时间",
				titleWidth, true);
		supervisorView = new SupervisorView(getContext(), "设备主管", titleWidth);
		formLineView = new FormLineView(getContext());
		formLineView2 = new FormLineView(getContext());
		documentsView = new FileView(getContext());
		prodlinesView = new ProdlinesView(getContext());
		// Rows are added in display order, with formLineView separating the summary rows from the
		// documents and formLineView2 separating the documents from the product lines.
		body.addView(booknumTv);
		body.addView(projectTv);
		body.addView(rangeTv);
		body.addView(receptiontimeTv);
		body.addView(warrantyTv);
		body.addView(supervisorView);
		body.addView(formLineView);
		body.addView(documentsView);
		body.addView(formLineView2);
		body.addView(prodlinesView);
	}

	/**
	 * The no-argument Handler uses the Looper of the thread that creates the fragment, so task
	 * results are applied on that thread.
	 */
	private Handler projectDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so runRequest is cleared and the baffle hidden for every
			// message, including what values not handled below.
			onFinishLoad();
			switch (msg.what) {
			// A what of 0 carries the loaded ProjectBean in obj; a what of 101 carries the text
			// shown in the toast.
			case 0:
				hasLoadOnce = true;
				showDataView();
				ProjectBean bean = (ProjectBean) msg.obj;
				setData(bean);
				break;
			case 101:
				showErrorPage();
				T.show(getActivity(), (String) msg.obj);
				break;
			}
		}
	};

	private void onFinishLoad() {
		runRequest = false;
		if (baffle.getVisibility() == View.VISIBLE) {
			showHideBaffle(false);
		}
	}

	private void showErrorPage() {
		if (scrollView != null) {
			scrollView.setVisibility(View.GONE);
		}
		if (layout_error != null) {
			layout_error.setVisibility(View.VISIBLE);
		}
	}

	private void showDataView() {
		if (scrollView != null) {
			scrollView.setVisibility(View.VISIBLE);
		}
		if (layout_error != null) {
			layout_error.setVisibility(View.GONE);
		}
	}

	private void showHideBaffle(boolean status) {
		if (status) {
			if (baffle != null) {
				baffle.setVisibility(View.VISIBLE);
			}
		} else {
			if (baffle != null) {
				baffle.setVisibility(View.GONE);
			}
		}
	}

	private void requestData() {
		// runRequest is set before the task starts and cleared only by the handler through
		// onFinishLoad.
		runRequest = true;
		showHideBaffle(true);
		if (getActivity() != null) {
			new ProjectDetailTask(getActivity(), projectDetailHandler,
					null).exe(projectid);
		}
	}

	private void refreshData(boolean refresh) {
		// Normally loads only when the view is ready, the fragment is visible and no request is
		// running; a true isNeedRefreshList skips all three checks.
		if (!isPrepared || !isVisible || runRequest) {
			if (!isNeedRefreshList) {
				return;
			}
		}
		// 是否需要显示遮罩
		if (refresh) {
			showHideBaffle(refresh);
		}
		requestData();
	}

	private void setData(ProjectBean bean) {
		booknumTv.setContent(bean.booknumber);
		projectTv.setContent(bean.projectname);
		// The range text joins whichever ends are set: start only gives the start date, end only
		// gives a hyphen and the end date, and both give the two SIMPLE_DATE strings joined by a
		// hyphen.
		if (bean.starttime <= 0 && bean.endtime <= 0) {
			rangeTv.setVisibility(View.GONE);
		} else {
			rangeTv.setVisibility(View.VISIBLE);
			StringBuilder timeBuilder = new StringBuilder();
			if (bean.starttime > 0) {
				timeBuilder.append(StringUtil.SIMPLE_DATE.format(new Date(
						bean.starttime)));
			} 
			if (bean.endtime > 0) {
				timeBuilder.append("-");
				timeBuilder.append(StringUtil.SIMPLE_DATE.format(new Date(
						bean.endtime)));
			}
			rangeTv.setContent(timeBuilder.toString());
		}
		// Rows are hidden when their value is unset and shown again when a later load has it.
		if (bean.receptiontime > 0) {
			receptiontimeTv.setVisibility(View.VISIBLE);
			receptiontimeTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(bean.receptiontime)));
		} else {
			receptiontimeTv.setVisibility(View.GONE);
		}
		if (bean.warranty > 0) {
			warrantyTv.setVisibility(View.VISIBLE);
			warrantyTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(bean.warranty)));
		} else {
			warrantyTv.setVisibility(View.GONE);
		}
		supervisorView.setData(bean.supervisors);
		// The first divider is hidden only when every summary row is empty, including an absent or
		// empty supervisor list.
		if (bean.booknumber == null && bean.projectname == null && (bean.starttime <= 0 && bean.endtime <= 0) && bean.receptiontime <= 0 && bean.warranty <= 0 &&
				(bean.supervisors == null || bean.supervisors.size() <= 0)) {
			formLineView.setVisibility(View.GONE);
		} else {
			formLineView.setVisibility(View.VISIBLE);
		}
		documentsView.setFiles(bean.documents);
		// The second divider is shown only when there is at least one document.
		if (bean.documents == null || bean.documents.size() <= 0) {
			formLineView2.setVisibility(View.GONE);
		} else {
			formLineView2.setVisibility(View.VISIBLE);
		}
		prodlinesView.setData(bean.prodlines);
	}

	public void updateFileProgress(FileBean fileBean) {
		// documentsView is null until the UI has been built, so progress that arrives earlier is
		// dropped.
		if (documentsView != null) {
			documentsView.updataFile(fileBean);
		}
	}
}
