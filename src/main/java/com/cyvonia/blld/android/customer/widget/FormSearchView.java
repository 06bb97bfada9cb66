/*
 * A search bar for forms, built from an inflated layout holding a text box, a search label and a
 * delete icon. The delete icon clears the box and appears only while the box has text. Callers
 * attach their own listeners for the keyboard action, the search label and the delete icon.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

public class FormSearchView extends RelativeLayout {

	private Context mContext;
	private EditText editText;
	private ImageView searchIcon;
	private RelativeLayout searchLay;
	private TextView searchTv;
	private RelativeLayout item;
	private ImageView delIcon;
	private BLApp app;
	private LayoutProportion lp;

	public FormSearchView(Context context, String hint) {
		super(context);
		this.mContext = context;
		app = BLApp.getInstance();
		lp = app.getProportion();
		// hint must be set before initView, which copies it into the text box.
		this.hint = hint;

		initView();
		initEvent();
	}

	private String hint;

	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_search, this);

		// The layout is inflated into this view itself, so lookups search this view's own
		// children.
		item = this;
		searchLay = item.findViewById(R.id.search_lay);
		editText = item.findViewById(R.id.search_box);
		searchIcon = item.findViewById(R.id.search_image);
		delIcon = item.findViewById(R.id.search_delete);
		searchTv = item.findViewById(R.id.search_tv);
		editText.setHint(hint);

	}

	public void hideInputMethod() {
		// Any failure while hiding the keyboard is swallowed, so callers never see an exception
		// from here.
		try {
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is hidden only when the input method reports it is active, using
			// the text box's window token.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		} catch (Throwable tr) {
		}

	}

	public void setText(String str) {
		editText.setText(str);
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setClick(TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	public void setSearchClick(OnClickListener listener) {
		searchTv.setOnClickListener(listener);
	}

	public void setDelClick(OnClickListener listener) {
		// setOnClickListener replaces the default clearing listener from initEvent, so a caller's
		// listener must clear the text itself if that is wanted.
		delIcon.setOnClickListener(listener);
	}

	private void initEvent() {

		delIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String tempName = editable.toString().toLowerCase();
				if (tempName == null || tempName.length() == 0) {
					delIcon.setVisibility(View.GONE);
				} else {
					delIcon.setVisibility(View.VISIBLE);
				}
			}
		});

	}

}
