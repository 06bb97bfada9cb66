/*
 * Draws a bitmap on/off switch whose thumb follows the finger and snaps to an end when the gesture
 * finishes. Bitmaps are decoded and scaled from LayoutProportion sizes in init, or from explicit
 * sizes in setHW, and the two Rects hold the thumb's resting positions at each end. onTouch
 * updates NowX, OnSlip and NowChoose and then invalidates, and onDraw turns those fields into a
 * background and a clamped thumb position. The change listener fires only when the state actually
 * changes.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

public class SlipButton extends View implements View.OnTouchListener{
	
	private boolean NowChoose = false;// 记录当前按钮是否打开,true为开,false为关
	private boolean OnSlip = false;// 记录用户是否在滑动
	private float DownX, NowX;// 按下时的x,当前的x,
	
	private Rect Btn_On, Btn_Off;// 打开和关闭状态下,游标的Rect
	
	/**
	 * Set by setOnChangedListener, so notifications happen only after a listener has been
	 * supplied.
	 */
	private boolean isChgLsnOn = false;
	private boolean isEnable = true;// 是否响应onTouch事件
	private OnChangedListener ChgLsn;
	private LayoutProportion lp = null;
	
	private Bitmap bg_on;// 打开时的背景图片
	private Bitmap bg_off;// 关闭时的背景图片
	private Bitmap slip_btn;// 滑动快的图片
	
	public SlipButton(Context context) {
		super(context);
		init();
	}
	
	public SlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Takes height before width. Each axis scales on its own, e.g. a 100x50 bitmap asked for width
	 * 120 and height 60 is scaled by 1.2 on both.
	 */
	public Bitmap zoomImg(Bitmap bm, int newHeight, int newWidth) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,true);
		return resizeBmp;
	}
	
	private void init() {
		lp = BLApp.getInstance().getProportion();
		bg_on = BitmapFactory.decodeResource(getResources(),
				R.drawable.split_left_1);
		bg_off = BitmapFactory.decodeResource(getResources(),
				R.drawable.split_right_1);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.split_1);
		
		bg_on=zoomImg(bg_on,lp.sliptButtonH, lp.sliptButtonW);
		bg_off=zoomImg(bg_off,lp.sliptButtonH, lp.sliptButtonW);
		// The thumb is a square whose side equals the switch height.
		slip_btn=zoomImg(slip_btn,lp.sliptButtonH, lp.sliptButtonH);
		
		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		// The off-state rect sits flush with the background's right edge.
		Btn_Off = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0,
				bg_off.getWidth(), slip_btn.getHeight());
		
		setOnTouchListener(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrixBg = new Matrix();
		Paint paint = new Paint();
		float x = 0.0f;
		
		if (NowX < (bg_on.getWidth() / 2)) {// 滑动到前半段与后半段的背景不同,优化用户体验
			canvas.drawBitmap(bg_off, matrixBg, paint);// 画出关闭时的背景
			int s = slip_btn.getWidth() / 2;
		} else {
			canvas.drawBitmap(bg_on, matrixBg, paint);// 画出打开时的背景
			int s = bg_on.getWidth() - slip_btn.getWidth() / 2;
		}
		
		if (OnSlip) {// 是否是在滑动状态
			if (NowX >= bg_on.getWidth()) {// 是否划出指定范围,不能让游标跑到外头,必须做这个判断
				x = bg_on.getWidth() - slip_btn.getWidth() / 2;
			} else if (NowX < 0) {
				x = 0.0f;
			} else {
				// Centers the thumb on the finger.
				x = NowX - slip_btn.getWidth() / 2;
			}
		} else {
			if (NowChoose)// 根据现在的开关状态设置画游标的位置
			{
				x = Btn_Off.left;
				canvas.drawBitmap(bg_on, matrixBg, paint);
			} else {
				x = Btn_On.left;
			}
		}
		
		// After setCheck(true) one frame is forced into the on position, then the flag clears so
		// later frames follow the normal state.
		if (isChecked) {// 是否要强制执行动画
			canvas.drawBitmap(bg_on, matrixBg, paint);
			x = Btn_Off.left;
			isChecked = !isChecked;
		}
		
		// E.g. background 200 wide and thumb 80: a finger at 150 gives x 110, while a finger past
		// 200 gives 160, clamped here to 120.
		if (x < 0.0f) {// 对滑动进行处理,不能让游标跑到外头
			x = 0;
		} else if (x > bg_on.getWidth() - slip_btn.getWidth()) {
			x = bg_on.getWidth() - slip_btn.getWidth();
		}
		canvas.drawBitmap(slip_btn, x, 0, paint);// 画出游标
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {// 监听触摸事件
		if (!isEnable)
			return true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				NowX = event.getX();
				break;
			case MotionEvent.ACTION_DOWN:
				// A press outside the background bitmap returns false, so the gesture is not
				// consumed and no slide starts.
				if (event.getX() > bg_on.getWidth()
						|| event.getY() > bg_on.getHeight()) {
					return false;
				}
				OnSlip = true;
				DownX = event.getX();
				NowX = DownX;
				break;
			case MotionEvent.ACTION_CANCEL:
				OnSlip = false;
				boolean LastChoose = NowChoose;
				// Cancel snaps by position: past the midpoint means on, otherwise off.
				if (NowX >= (bg_on.getWidth() / 2)) {
					NowX = bg_on.getWidth() - slip_btn.getWidth() / 2;
					NowChoose = true;
				} else {
					NowX = NowX - slip_btn.getWidth() / 2;
					NowChoose = false;
				}
				if (isChgLsnOn && (LastChoose != NowChoose))
					ChgLsn.OnChanged(NowChoose);
				break;
			case MotionEvent.ACTION_UP:
				OnSlip = false;
				boolean lastChoose = NowChoose;
				// The assignment flips the state on every release however far the thumb moved, and
				// NowX is parked at the matching end.
				if (NowChoose = !NowChoose) {
					NowX = bg_on.getWidth();
				} else {
					NowX = 0;
				}
				if (isChgLsnOn && (lastChoose != NowChoose))
					ChgLsn.OnChanged(NowChoose);
				break;
		}
		invalidate();
		return true;
	}
	
	public void setOnChangedListener(OnChangedListener l) {
		isChgLsnOn = true;
		ChgLsn = l;
	}
	
	private boolean isChecked;
	/**
	 * Does not invalidate, so the new state shows on the next draw.
	 */
	public void setCheck(boolean isCheck) {
		isChecked = isCheck;
		NowChoose = isChecked;
	}
	
	public boolean getStatus(){
		return NowChoose;
	}
	
	public void setStatus(boolean isCheck){
		if(isCheck){
			NowX = bg_on.getWidth();
			NowChoose = true;
		}else{
			NowX = 0;
			NowChoose = false;
		}
		invalidate();
	}
	
	/** 修改图片宽高*/
	public void setHW(int H,int W){
		// Decodes from resources again so scaling starts from the original images, then rebuilds
		// both rest rects and redraws.
		bg_on = BitmapFactory.decodeResource(getResources(),
				R.drawable.split_left_1);
		bg_off = BitmapFactory.decodeResource(getResources(),
				R.drawable.split_right_1);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.split_1);
		
		bg_on=zoomImg(bg_on,H, W);
		bg_off=zoomImg(bg_off,H, W);
		slip_btn=zoomImg(slip_btn,H, H);
		
		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		Btn_Off = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0,
				bg_off.getWidth(), slip_btn.getHeight());
		
		invalidate();
	}
	
	public interface OnChangedListener {
		public abstract void OnChanged(boolean checkState);
	}
}
