package com.cyvonia.blld.android.customer.module.chat.gif;

import android.graphics.drawable.AnimationDrawable;

/**
 * 聊天文本中的动态表情图片，按帧播放
 */
public class GifTextDrawable extends AnimationDrawable {
}
