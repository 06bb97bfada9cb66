/*
 * Turns a chat message string into styled text for a TextView. Bracketed face tokens found in
 * ChatUtils.faceMap become scaled bitmap image spans, and web addresses then become CustomUrlSpan
 * spans. The converted result is cached by message id in a static map shared by every instance.
 * Later calls for the same id skip conversion until clearMsgCache empties that map.
 */
package com.cyvonia.blld.android.customer.module.chat.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.chat.utils.CustomUrlSpan;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将消息设置到文本框中并匹配相关的表情和url链接
 */
public class SetGifText {

	/**
	 * A lazy match of a bracketed run without whitespace, so "[a][b]" yields "[a]" and "[b]"
	 * separately rather than one "[a][b]".
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

	public static final int Face_Text_MaxLength = 7; // 表情有7的最大长度

	private static List<GifObj> gifList = new ArrayList<GifObj>();

	/**
	 * Keyed only by message id, so a second call with the same id but different text still returns
	 * the first result.
	 */
	private static HashMap<String, CharSequence> msgCache = new HashMap<String, CharSequence>();

	private Object lock = new Object();
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	@SuppressWarnings("unused")
	private int mStartLoadLimit = 0;
	@SuppressWarnings("unused")
	private int mStopLoadLimit = 0;
	private Context context;

	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	public void unlock() {
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		// A start above the stop is ignored and leaves both limits unchanged.
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}

	public SetGifText(Context context) {
		this.context = context;
	}

	public void setSpannableText(TextView tv, String gifs, String msgId,
			int pos, ListView listView) {
		tv.setText(getShowCharSequence(msgId, gifs));
	}

	public void setSpannableText(TextView tv, String gifs, String msgId) {
		tv.setText(getShowCharSequence(msgId, gifs));
	}

	/**
	 * 将文本转换为表情
	 */
	private CharSequence convertNormalStringToSpannableString(String text) {

		String hackText;
		// A message that both starts with "[" and ends with "]", such as "[拥抱]", gets a trailing
		// space, so a face span ending at the last bracket is followed by one plain character.
		if (text.startsWith("[") && text.endsWith("]")) {
			hackText = text + " ";
		} else {
			hackText = text;
		}

		SpannableString value = SpannableString.valueOf(hackText);
		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) { // 匹配msg找那个的[]表情文本
			String str2 = localMatcher.group(0); // 取得匹配的内容：[拥抱]
			int k = localMatcher.start(); // 获取找到的开始位置 [角标计算，从0算起，如：3]
			int m = localMatcher.end(); // 获取找到的结束位置 如：6
			// The match length includes both brackets, so tokens of up to 6 characters qualify:
			// "[拥抱]" is 4 and passes, while "[abcdefgh]" is 10 and stays as text.
			if (m - k < 7) { // 匹配到的内容字符长度
				if (ChatUtils.faceMap.containsKey(str2)) { // 如果是已知的表情，执行表情替换
					int face = ChatUtils.faceMap.get(str2);
					Bitmap bitmap = ChatUtils.faceDrawableMap.get(face);
					if (bitmap != null) {
						new BitmapDrawable(bitmap);
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();

						// Integer arithmetic shrinks each side to 99/112: a 112×112 face becomes
						// 99×99, and a 50-wide one becomes 4950/112 = 44 wide; the float ratios
						// rebuild those sizes in the matrix.
						int scaledW = w * 99 / 112;
						int scaledH = h * 99 / 112;
						Matrix matrix = new Matrix();
						float scaleWidht = ((float) scaledW / w);
						float scaleHeight = ((float) scaledH / h);
						matrix.postScale(scaleWidht, scaleHeight);
						Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w,
								h, matrix, true);
						value.setSpan(new ImageSpan(context, newbmp,
								DynamicDrawableSpan.ALIGN_BOTTOM), k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}

		// In (?x) mode blanks are ignored and # starts a comment that runs to the end of the line,
		// which is why each domain alternative ends in \n.
		String regex = "(?x:"
				+ // allow whitespace and comments
				"  (?:"
				+ // begin group 1
				"    (?: ftp | http s? )://"
				+ // scheme name
				"    [-\\w]+(\\.\\w[-\\w]*)+" // host name
				+ "   |"
				+ "    (?:(?i:[a-z0-9]|[a-z0-9][-a-z0-9]*[a-z0-9])\\.)+"
				+ // host name
				"    (?x-i:com\\b        # commercial\n"
				+ "     |edu\\b        # educational\n"
				+ "     |biz\\b        # business\n"
				+ "     |in(?:t|fo)\\b # international\n"
				+ "     |mil\\b        # military\n"
				+ "     |net\\b        # network\n"
				+ "     |org\\b        # nonprofit organization\n"
				+ "     |[a-z][a-z]\\b # two-letter country\n" + " )" // end host name
			+ "   |"
			+ "    (?:((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?))"
			+ // dotted-octet IPv4 address
			"  )"
			+ // end group 1
			"  (?: : (?:               " // begin optional port
			+ "  [0-5]?[0-9]{1,4}     " // 0 through 59999
			+ "  |                    "
			+ "  6(?:                 " // or 60000 through 65535
			+ "     [0-4][0-9]{3}     "
			+ "     |                 "
			+ "     5(?:              "
			+ "        [0-4][0-9]{2}  "
			+ "        |              "
			+ "        5(?:           "
			+ "           [0-2][0-9]  "
			+ "           |           "
			+ "           3[0-5]      " + "         ) " + "      ) " + "   ) "
			+ ") )? " + // end optional port
			"  (?: /[^;:\"'<>()\\[\\]{}\\s\\x7F-\\xFF!.,?]*([!.,?]+[^;:\"'<>()\\[\\]{}\\s\\x7F-\\xFF!.,?]+)*)?"
			+ // optional path
			")";

		Pattern myPattern = Pattern.compile(regex);
		Matcher p = myPattern.matcher(value);
		// Each match gets a CustomUrlSpan holding exactly the matched text, so a bare host such as
		// "example.com" is linked as written, with no scheme added.
		while (p.find()) {
			String url = p.group(0);
			if (!StringUtil.isEmpty(url)) {
				int start = p.start();
				int end = p.end();
				value.setSpan(new CustomUrlSpan(url), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return value;
	}

	@SuppressWarnings("unused")
	class facePos {
		int start;
		int end;
		int index;

		public facePos(int start, int end, int index) {
			this.start = start;
			this.end = end;
			this.index = index;
		}
	}

	private CharSequence getShowCharSequence(String msgId, String text) {
		CharSequence showText = null;
		// A null msgId is never stored, so such text is converted again on every call.
		if (msgCache.containsKey(msgId)) {
			showText = msgCache.get(msgId);
		} else {
			showText = convertNormalStringToSpannableString(text);
			if (msgId != null) {
				msgCache.put(msgId, showText);
			}
		}
		return showText;
	}

	public void clearMsgCache() {
		// Empties both static collections, which affects every SetGifText instance.
		gifList.clear();
		msgCache.clear();
	}
}
