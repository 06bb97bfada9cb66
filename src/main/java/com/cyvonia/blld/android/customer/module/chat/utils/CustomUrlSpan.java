package com.cyvonia.blld.android.customer.module.chat.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cyvonia.blld.android.customer.utils.T;

/**
 * 聊天文本中的链接
 *
 * Shown as a link; a tap opens it in the browser. Links without a scheme, such as
 * "www.example.com", are opened as http. The text view needs a LinkMovementMethod for taps to reach
 * the span.
 */
public class CustomUrlSpan extends ClickableSpan {

	private String url;

	public CustomUrlSpan(String url) {
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		String target = url.contains("://") ? url : "http://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			widget.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			T.showShort(widget.getContext(), "没有可以打开链接的应用");
		}
	}
}
