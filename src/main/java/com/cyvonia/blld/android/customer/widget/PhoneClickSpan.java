package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 文字中可点击的电话号码：按给定颜色显示，点击后打开拨号界面
 */
public class PhoneClickSpan extends ClickableSpan
{
	private Context mContext;
	private int mColor;
	private String mPhone;

	/**
	 * @param color 颜色，如 "#ED9F01"
	 * @param phone 电话号码
	 */
	public PhoneClickSpan(Context context, String color, String phone)
	{
		this.mContext = context;
		this.mColor = Color.parseColor(color);
		this.mPhone = phone;
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setColor(mColor);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget)
	{
		// ACTION_DIAL only fills in the number, so no CALL_PHONE permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
