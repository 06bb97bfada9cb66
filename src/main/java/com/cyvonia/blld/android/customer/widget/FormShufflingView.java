/*
 * Shows a horizontally paging picture carousel sized to 30% of the screen height, with a row of
 * dots marking the current picture. setList copies the pictures into the list shared with the
 * adapter, rebuilds the dots and starts a Handler loop that advances one page every 3 seconds.
 * Touch state reported by the pager pauses advancing without stopping the loop, and attaching to
 * or detaching from the window restarts or cancels the pending tick. The view stays GONE until a
 * non-empty list arrives.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.widget.shuffling.ShufflingAdapter;
import com.cyvonia.blld.android.customer.widget.shuffling.ShufflingViewPager;
import com.cyvonia.blld.android.customer.widget.shuffling.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

public class FormShufflingView extends RelativeLayout
{
	private Context mContext;
	private RelativeLayout bodyLay;
	private RelativeLayout item;
	private ShufflingAdapter mShufflingAdapter;
	private ShufflingViewPager mShuffling;
	private LinearLayout mLinearLayout;
	
	private BLApp app;
	private LayoutProportion lp;
	private ImageWorker mImageWorker;
	
	/**
	 * Shared by reference with the adapter built in initPager, so clearing and refilling it and
	 * then calling notifyDataSetChanged updates the pages without a new adapter.
	 */
	private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
	/**
	 * Created on the first non-empty setList, so the attach and detach hooks do nothing before
	 * then.
	 */
	private Handler mHandler;
	private boolean mIsTouch = false;
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if(picList.size() > 0){
				if(!mIsTouch){
					int currentIndex = mShuffling.getCurrentItem();
					// Any index at or past the last adapter item wraps to page 0; otherwise the page
					// moves forward by one with animation.
					if(currentIndex >= mShufflingAdapter.getCount() - 1){
						mShuffling.setCurrentItem(0,true);
					}else{
						mShuffling.setCurrentItem(currentIndex + 1,true);
					}
				}
				// Reschedules itself even while touched, so auto-advance resumes on its own once
				// the finger lifts; the loop ends only when callbacks are removed or the list is
				// empty at tick time.
				mHandler.postDelayed(this,3000);
			}
		}
	};
	
    public FormShufflingView(Context context) 
    {
    	super(context);
    	mContext = context;
    	
    	app = BLApp.getInstance();
    	lp = app.getProportion();
    	mImageWorker = app.getImageWorkerObj();
    	
    	initView();
    	
    	initPager();
    }
    
    private void initPager() {
		mShufflingAdapter = new ShufflingAdapter(mContext,picList,mImageWorker);
		mShuffling.setAdapter(mShufflingAdapter);
		
		mShuffling.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int currSelectedPosition =0;
				// Guards against division by zero; otherwise the pager position is reduced to a
				// dot index, e.g. real size 3 and position 7 gives dot 1.
				if(mShufflingAdapter.getDataRealSize()!=0){
					currSelectedPosition = position%mShufflingAdapter.getDataRealSize();
				}
				selectedPoint(currSelectedPosition);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Keeps mIsTouch in step with touches, which the timer reads to skip advancing.
		mShuffling.setOnViewPagerTouchListen(new ShufflingViewPager.OnViewPagerTouchListen() {
			
			@Override
			public void onViewPagerTouch(boolean isTouch) {
				mIsTouch = isTouch;
			}
		});
		
		ViewPagerScroller scroller = new ViewPagerScroller(mContext);
		scroller.initViewPagerScroll(mShuffling);
	}

	public void setList(List<PicInfo> list)
    {
    	// A null or empty list is ignored, leaving visibility, pictures and timer as they were.
    	if(null != list && list.size() > 0){
    		setVisibility(View.VISIBLE);
    		picList.clear();
    		picList.addAll(list);
    		mShufflingAdapter.notifyDataSetChanged();
    		if(mHandler == null){
    			mHandler = new Handler();
    		}
    		// Removing first keeps a single pending tick, so repeated calls do not stack timers
    		// that would advance several pages per period.
    		mHandler.removeCallbacks(mRunnable);
    		mHandler.postDelayed(mRunnable,3000);
    		
    		// Dots are built only for more than one picture.
    		if(list.size() > 1){
    			initPoints();
    		}
    		// Starts without animation on the first picture and its dot; the first tick follows
    		// 3 seconds later.
    		mShuffling.setCurrentItem(0, false);
    		selectedPoint(0);
    	}
    }


	private void initView() 
	{
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.custimform_plugin_shufling_view, this);
		bodyLay = (RelativeLayout)item.findViewById(R.id.shuffling_body);
		mShuffling = (ShufflingViewPager)item.findViewById(R.id.shuffling);
		mLinearLayout = (LinearLayout)item.findViewById(R.id.points);
		
		ViewGroup.LayoutParams vlp = bodyLay.getLayoutParams();
        // Screen height comes from LayoutProportion, e.g. screenH 1920 gives a body 576 pixels
        // tall.
        vlp.height = (int) (lp.screenH*0.3);
        
        setVisibility(View.GONE);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the cycle with a full 3-second delay when the view returns to a window, but
		// only after setList has run with pictures.
		if(mHandler != null && picList.size() > 0){
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable,3000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if(mHandler != null){
			// Stops the loop so no ticks arrive while the view is off-window.
			mHandler.removeCallbacks(mRunnable);
		}
		super.onDetachedFromWindow();
	}

	private void selectedPoint(int position) {
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			View childAt = mLinearLayout.getChildAt(i);
			if(i == position){
				childAt.setBackgroundResource(R.drawable.shape_point_selected);
			}else{
				childAt.setBackgroundResource(R.drawable.shape_point_normal);
			}
		}
	}
	
	private void initPoints() {
		mLinearLayout.removeAllViews();
		// One dot per real picture count reported by the adapter, not per pager page.
		for (int i = 0; i < mShufflingAdapter.getDataRealSize(); i++) {
			View child = new View(mContext);
			child.setBackgroundResource(R.drawable.shape_point_normal);
			
			// Size and margin are raw pixels, not dp.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
			layoutParams.leftMargin = 20;
			
			child.setLayoutParams(layoutParams);
			mLinearLayout.addView(child);
		}
	}
}
