/*
 * Shows a paged face picker and reports taps to one listener. initView inflates the layout, then
 * builds every page up front: a GridView backed by a FaceAdapter for that page index, plus one dot
 * in dotLay. The pager adapter only attaches and detaches those prebuilt grids. The page-change
 * callback keeps currentPage and the dots in step with the pager. A listener set later through
 * setListenner receives faceClick(position) for taps on any page.
 */
package com.cyvonia.blld.android.customer.module.chat.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.adapter.FaceAdapter;
import com.cyvonia.blld.android.customer.module.chat.listener.FaceListenner;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;

import java.util.ArrayList;

/**
 * 表情面板
 *
 * NUM_PAGE pages of faces in a pager, with a dot per page below. A tap passes the cell's position
 * within its page to the listener; currentPage tells which page it was on. Position NUM is the
 * delete key.
 */
public class ChatFaceView extends LinearLayout {

	/**
	 * 当前表情页
	 */
	public int currentPage = 0;

	private Context mContext;
	private JazzyViewPager pager;
	private LinearLayout dotLay;
	/**
	 * Index i holds the dot for page i, which is the order showDot relies on.
	 */
	private ArrayList<ImageView> dots = new ArrayList<ImageView>();
	private FaceListenner listenner;

	public ChatFaceView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		LayoutInflater.from(mContext).inflate(R.layout.chat_face_view, this);
		pager = (JazzyViewPager) findViewById(R.id.face_pager);
		dotLay = (LinearLayout) findViewById(R.id.face_dot_layout);
		// The pager always uses the first entry of ChatUtils.mEffects.
		pager.setTransitionEffect(ChatUtils.mEffects[0]);

		// All pages are created here once, so instantiateItem never inflates anything.
		final ArrayList<View> pages = new ArrayList<View>();
		for (int i = 0; i < ChatUtils.NUM_PAGE; i++) {
			GridView grid = (GridView) LayoutInflater.from(mContext).inflate(R.layout.chat_face_grid, null);
			// Each adapter gets its page index, so position in onItemClick counts from 0 on every
			// page and is only meaningful together with currentPage.
			grid.setAdapter(new FaceAdapter(mContext, i));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps made before setListenner is called are dropped.
					if (listenner != null) {
						listenner.faceClick(position);
					}
				}
			});
			pages.add(grid);

			// Inflating against dotLay without attaching gives the dot that layout's params; it is
			// then added by hand.
			ImageView dot = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.chat_face_dot, dotLay, false);
			dotLay.addView(dot);
			dots.add(dot);
		}
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same view object is returned as the page key, which is what isViewFromObject
				// compares; destroyItem only detaches it, so the grid and its adapter survive
				// being paged away.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This is the only place currentPage changes; its initial 0 matches the pager's
				// first page.
				currentPage = position;
				showDot(position);
			}
		});
		// The pager does not report a selection for the page it shows first, so the first dot is
		// marked here.
		showDot(0);
	}

	/**
	 * Only the dot at index page gets the pressed image; a page outside 0..size-1 leaves every dot
	 * normal.
	 */
	private void showDot(int page) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == page ? R.drawable.chat_face_dot_p : R.drawable.chat_face_dot_n);
		}
	}

	public void setListenner(FaceListenner listenner) {
		this.listenner = listenner;
	}
}
