/*
 * Draws a circular avatar inside the padding. With a drawable, it scales the image to fill the
 * circle and crops it, using a clamped bitmap shader. Without one, it draws a filled circle with
 * centred text sized from the radius. The text and colour setters invalidate, so the next onDraw
 * shows the change.
 */
package com.cyvonia.blld.android.customer.picture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：有图片时把图片裁成圆形显示；没有图片时画填充色的圆和居中的文字（如昵称后两位）
 */
public class CircleTextImageView extends ImageView {

	private String mText;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mShaderMatrix = new Matrix();

	public CircleTextImageView(Context context) {
		this(context, null);
	}

	public CircleTextImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleTextImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// The fill defaults to transparent, so only the text shows until setFillColorResource is
		// called.
		mFillPaint.setColor(Color.TRANSPARENT);
		mFillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * 没有图片时显示的文字
	 */
	public void setText(String text) {
		this.mText = text;
		invalidate();
	}

	public void setTextColorResource(int colorRes) {
		mTextPaint.setColor(getResources().getColor(colorRes));
		invalidate();
	}

	/**
	 * 没有图片时圆的填充色
	 */
	public void setFillColorResource(int colorRes) {
		mFillPaint.setColor(getResources().getColor(colorRes));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The radius comes from the smaller content side; for example, 100×80 after padding gives
		// 40.
		float radius = Math.min(width, height) / 2f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// A view with no content area draws nothing.
		if (radius <= 0) {
			return;
		}
		Drawable drawable = getDrawable();
		if (drawable == null) {
			canvas.drawCircle(cx, cy, radius, mFillPaint);
			if (mText != null && mText.length() > 0) {
				// Text size scales with the circle; for example, radius 50 gives 35px text.
				mTextPaint.setTextSize(radius * 0.7f);
				// 基线下移半个字高，使文字垂直居中
				float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
				canvas.drawText(mText, cx, baseline, mTextPaint);
			}
			return;
		}
		Bitmap bitmap = getBitmap(drawable);
		if (bitmap == null) {
			// A drawable that can't be turned into a bitmap is drawn the normal ImageView way,
			// without the circular crop.
			super.onDraw(canvas);
			return;
		}
		// 居中裁剪：短边铺满圆的直径
		float scale = Math.max(radius * 2 / bitmap.getWidth(), radius * 2 / bitmap.getHeight());
		// Example: radius 50 and a 200×100 bitmap give scale max(0.5, 1.0) = 1.0, so the 100px
		// height fills the 100px diameter; the shift is (cx−100, cy−50), which centres the image.
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP stretches the edge pixels if the scaled image falls short of the circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);
	}

	/**
	 * BitmapDrawable直接取位图，其他图片先画到位图上
	 */
	private Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
		}
		// Drawables without an intrinsic size, such as plain colours, use the view's own size
		// instead.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		// A new bitmap is built on each draw for non-bitmap drawables.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
