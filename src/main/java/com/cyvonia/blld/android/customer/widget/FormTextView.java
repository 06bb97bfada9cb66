/*
 * Builds a labelled form row from an inflated layout, with a title and either an editable field or
 * a read-only text view, only one of which is visible at a time. The enable flag picks the visible
 * view, and setContent and getText write or read whichever one it points to. Constructors with a
 * hint produce an editable row in form style, while those taking isNullGone leave enable false and
 * so give a read-only row that can hide itself for null content. adaptiveText rewraps the
 * read-only text by hand once layout has given it a width.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.utils.DensityUtil;

public class FormTextView extends RelativeLayout {
	/**
	 * 输入数字的文本框
	 */
	public static final int INTEGER_NUMBER = 0;
	/**
	 * 输入电话
	 */
	public static final int PHONE = 1;

	private Context mContext;
	private RelativeLayout item;
	private RelativeLayout body;
	private BLApp app;
	private LayoutProportion lp;

	private TextView tv_title;
	private TextView tv_review;
	private EditText tv_edit;
	private TextView tv_line;

	private String title;
	private int titleWidth;
	private String hint;
	private boolean isNullGone;
	/**
	 * Must be set before initView runs, since initView applies it through setEnable; the
	 * isNullGone constructors never set it, so it stays false there.
	 */
	private boolean enable;
	private boolean isFormStyle;

	public FormTextView(Context context, String title, String hint, int titleWidth) {
		super(context);
		mContext = context;
		app = BLApp.getInstance();
		lp = app.getProportion();
		this.title = title;
		this.titleWidth = titleWidth;
		this.hint = hint;
		enable = true;
		isFormStyle = true;
		initView();
		showFormStyle();
	}

	/*
	 * multiLine标识是否多行
	 */
	public FormTextView(Context context, String title, String hint, int titleWidth,
			boolean multiLine) {
		this(context, title, hint, titleWidth);
		if (multiLine) {
			// 107 dp leaves room for several lines, and top gravity starts text at the top instead
			// of the vertical center.
			tv_edit.setMinHeight(DensityUtil.dip2px(context, 107));
			tv_edit.setGravity(Gravity.TOP);
		}
	}

	public FormTextView(Context context, String title, String hint, int titleWidth,
			int type) {
		this(context, title, hint, titleWidth);
		switch (type) {
		case INTEGER_NUMBER: {
			// Typed keys are limited to the ten digits, and the length filter below caps input at
			// 11 characters.
			tv_edit.setKeyListener(new NumberKeyListener() {

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				}

				@Override
				protected char[] getAcceptedChars() {

					return new char[] { '1', '2', '3', '4', '5', '6', '7', '8',
							'9', '0' };
				}
			});
			tv_edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		}
			break;
		case PHONE: {
			tv_edit.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
			break;

		default:
			break;
		}

	}

	/**
	 * Sets no hint and does not call showFormStyle, so the divider keeps its layout visibility
	 * unless the five-argument constructor follows.
	 */
	public FormTextView(Context context, String title, int titleWidth,
			boolean isNullGone) {
		super(context);
		mContext = context;
		app = BLApp.getInstance();
		lp = app.getProportion();
		this.title = title;
		this.titleWidth = titleWidth;
		this.isNullGone = isNullGone;
		initView();
	}

	public FormTextView(Context context, String title, int titleWidth,
			boolean isNullGone, boolean isFormStyle) {
		this(context, title, titleWidth, isNullGone);
		this.isFormStyle = isFormStyle;
		showFormStyle();
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.customform_plugin_text, this);
		body = (RelativeLayout) item.findViewById(R.id.rl_bg);
		tv_title = (TextView) item.findViewById(R.id.tv_title);
		tv_review = (TextView) item.findViewById(R.id.tv_review);
		tv_edit = (EditText) item.findViewById(R.id.tv_edit);
		tv_line = (TextView) item.findViewById(R.id.text_line);

		tv_title.setText(title);
		tv_title.getLayoutParams().width = titleWidth;
		setEnable(enable);
		tv_edit.setHint(hint);
	}

	private void showFormStyle() {
		LayoutParams params;
		// Margins and padding go to whichever of the edit or review views is visible, and the
		// divider line shows only in form style.
		if (isFormStyle) {
			int padding = DensityUtil.dip2px(mContext, 20);
			int margin = DensityUtil.dip2px(mContext, 14);
			int margin1 = DensityUtil.dip2px(mContext, 30);

			params = (LayoutParams) tv_title.getLayoutParams();
			params.setMargins(padding, margin, 0, 0);
			tv_title.setPadding(0, 0, 0, margin);

			if (enable) {
				params = (LayoutParams) tv_edit.getLayoutParams();
				params.setMargins(margin1, margin, padding, 0);
				tv_edit.setPadding(0, 0, 0, margin);
			} else {
				params = (LayoutParams) tv_review.getLayoutParams();
				params.setMargins(margin1, margin, padding, 0);
				tv_review.setPadding(0, 0, 0, margin);
			}
			tv_line.setVisibility(View.VISIBLE);
		} else {
			tv_line.setVisibility(View.GONE);
		}
	}

	public void setContent(String text) {
		setVisibility(View.VISIBLE);
		// With isNullGone, null content hides the whole row; without it, null is passed straight
		// to the text view. An empty string still counts as content and keeps the row visible.
		if (isNullGone) {
			if (null != text) {
				if (enable) {
					tv_edit.setText(text);
				} else {
					tv_review.setText(text);
				}
			} else {
				setVisibility(View.GONE);
			}
		} else {
			if (enable) {
				tv_edit.setText(text);
			} else {
				tv_review.setText(text);
			}
		}
	}

	public void setEnable(boolean b) {
		enable = b;
		if (enable) {
			tv_edit.setVisibility(View.VISIBLE);
			tv_review.setVisibility(View.GONE);
		} else {
			tv_edit.setVisibility(View.GONE);
			tv_review.setVisibility(View.VISIBLE);
		}
	}

	public String getText() {
		if (enable) {
			return tv_edit.getText().toString();
		} else {
			return tv_review.getText().toString();
		}
	}

	public void adaptiveText() {
		final StringBuilder content = new StringBuilder();
		// Posting defers the work until after layout, so getWidth returns the real width rather
		// than zero.
		tv_review.post(new Runnable() {
			
			@Override
			public void run() {
				String textStr = tv_review.getText().toString();
				// 获取 TextView的画笔对象
				Paint paint = tv_review.getPaint();
				// 获取所需绘制的TextView的宽度
				float textWidth = tv_review.getWidth()
						- tv_review.getPaddingLeft()
						- tv_review.getPaddingRight();
				// 将所有换行符去除，用换行符分割文本
				String[] lines = textStr.replaceAll("\r", "").split("\n");
				for (String line : lines) {
					if (paint.measureText(line) <= textWidth) {
						content.append(line);
						content.append("\n");
					} else {
						float width = 0;
						int i = 0;
						while (i != line.length()) {
							char letter = line.charAt(i);
							float letterWidth = paint.measureText(String
									.valueOf(letter));
							width += letterWidth;
							// The second test accepts a character that starts a new line even when
							// it alone is wider than the space, so one too-wide glyph cannot loop
							// forever.
							if (width <= textWidth || width == letterWidth) {
								content.append(letter);
							} else {
								// E.g. width 100 and 30-pixel characters: three fit at 90, the
								// fourth reaches 120 and triggers a break.
								content.append("\n");
								// 索引回退一位
								i--;
								width = 0;
							}
							i++;
						}
						content.append("\n");
					}
				}
				// Drops the trailing newline added after the last line.
				if (content.length() > 0) {
					content.setLength(content.length() - 1);
				}
				tv_review.setText(content.toString());
			}
		});
	}
}
