/*
 * Converts one screen size into fixed pixel sizes for the title bar, bottom bar, table rows,
 * search box, logos, list items and a split button. Each size is a fixed fraction of either the
 * height or the width. The constructor computes every value once, and the instance is then
 * read-only and Serializable, so it can be shared or passed around.
 */
package com.cyvonia.blld.android.customer.module;

import java.io.Serializable;

/**
 * 布局的比例
 */
public class LayoutProportion implements Serializable {

	private static final long serialVersionUID = 5957084069457165445L;
	private final float titleHRate = 0.085666667f;
	private final float bottomHRate = 0.08f;
	private final float tableRowHRate = 0.080416667f;
	private final float tableRowH_ReasonRate = 0.163541667f;
	private final float searchH_rate=0.0838f;
	private final float item_enterw_rate=0.069f;
	private final float bg_bottom_rate=0.5067f;
	private final float loginLogoHRate = 0.259650f;
	private final float itemH_rate=0.1134f;
	private final float sliptButtonW_rate=0.1444f;
	private final float sliptButtonHW_rate=0.5962f;

	public final int screenW;// 布局宽
	public final int screenH;// 布局高
	/**
	 * layoutW and layoutH always equal screenW and screenH here, so each height-based value scales
	 * with the full screen height.
	 */
	public final int layoutW;// 布局宽
	public final int layoutH;// 布局高
	public final int titleH;// 标题栏
	public final int bottomH;// 底部
	public final int splashLogoH;// 启动LOGO
	public final int title_backH;// 标题栏回退按钮的大小
	public final int title_backW;// 标题栏回退按钮的大小

	public final int tableRowH;// tableo行高
	public final int tableRowH_Reason;// 带理由tableo行高
	public final int searchH;
	public final int item_enter;
	public final int bg_bottomH;
	public final int loginLogoH;
	public final int itemH;
	public final int sliptButtonW;
	public final int sliptButtonH;//注意此按钮的高宽比
	/**
	 * Every product is truncated by the int cast, and later values build on earlier truncated
	 * ones. For example, with height 1920, titleH = (int)164.48 = 164, title_backH = (int)49.2 =
	 * 49, and title_backW = (int)77.567 = 77.
	 */
	public LayoutProportion(int height, int width, int currentHeight) {
		this.screenH = height;
		this.screenW = width;
		this.layoutW = width;
		this.layoutH = height;
		this.titleH = (int) (layoutH * titleHRate);
		this.bottomH = (int) (layoutH * bottomHRate);
		this.splashLogoH = (int) (layoutW * 0.2667);
		this.title_backH=(int)(titleH*0.3);
		this.title_backW=(int)(title_backH*1.583);

		this.tableRowH = (int) (layoutH * tableRowHRate);
		this.tableRowH_Reason = (int) (layoutH * tableRowH_ReasonRate);

		this.searchH = (int) (layoutH *searchH_rate);
		this.item_enter = (int) (layoutW *item_enterw_rate);
		this.bg_bottomH = (int) (layoutW *bg_bottom_rate);
		this.loginLogoH = (int) (layoutW * loginLogoHRate);
		this.itemH = (int) (layoutH * itemH_rate);

		this.sliptButtonW = (int) (layoutW *sliptButtonW_rate);
		// The height comes from the already truncated width, which keeps the button's aspect
		// ratio. For example, with width 1080, sliptButtonW = (int)155.95 = 155 and sliptButtonH =
		// (int)92.41 = 92.
		this.sliptButtonH = (int) (sliptButtonW *sliptButtonHW_rate);
	}
	
}
