/*
 * A base screen that sets the status bar style, then inflates a shared navigation layout with a
 * title bar, back button, scroll body and no-data view. An optional "function" intent extra
 * selects the colour scheme for both the status bar and the title bar. View references are public
 * so subclasses can fill the body, and sizes come from the application's LayoutProportion. The
 * back button and back key both finish with the same slide-out animation.
 */
package com.cyvonia.blld.android.customer.module.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class NavigationBaseActivity extends BaseWatcherActivity {

    /**
     * lp and proportion both hold the application's LayoutProportion; one comes from
     * BLApp.getInstance() and the other from getApplication().
     */
    public LayoutProportion lp = null;
    public RelativeLayout titleLayout = null;
    private LayoutProportion proportion = null;
    public RelativeLayout baffleLayer = null;
    public RelativeLayout nodataLay = null;
    public TextView title = null;
    public TextView nodatatext = null;
    public LinearLayout topLay;
    public FrameLayout container = null;
    public LinearLayout body = null;
    public ScrollView scrollView;
    public LinearLayout bottomLay;
    public RelativeLayout backLayout = null;
    public ImageView backIcon = null;
    public BLApp app = null;
    private ImageView noDataImg = null;
    public TextView waitTv = null;

    public ImageView rightIcon = null;
    public TextView popAnchor;
    private ProgressBar progressBar;
    /**
     * Holds the "function" intent extra. "purchase", "repair" and "chat" are the recognised
     * values; anything else gets the default bars.
     */
    private String function;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is read and the system bar styled before super.onCreate, so the bar appearance
        // is set before any content is attached.
        function = getIntent().getStringExtra("function");
        if (StringUtil.isEmpty(function)) {
            CheckHitUtil.initSystemBar(this);
        } else {
            switch (function) {
                // "purchase" falls through to "repair", so both get the same status bar colour.
                case "purchase"://购买标题栏
                case "repair":
                    CheckHitUtil.initSystemBarColor(this, R.color.repair_top_start_color);
                    break;
                case "chat":
                    CheckHitUtil.initSystemBarColor(this, R.color.color_chat_bg);
                    // true requests dark status bar icons on the light chat background.
                    CheckHitUtil.setLightStatusBar(this, true);
                    break;
                default:
                    CheckHitUtil.initSystemBar(this);
                    break;
            }
        }
        super.onCreate(savedInstanceState);
        // The layout must be set before initNavigationBar, because it looks up every view by id.
        setContentView(R.layout.new_navigation_bar);
        app = (BLApp) getApplication();
        proportion = app.getProportion();

        initNavigationBar();
    }


    /**
     * 设置背景
     *
     * @param flag
     */
    public void setBafflePlater(RelativeLayout layout, boolean flag) {
        // false uses GONE, so the hidden layer also takes no space in the layout.
        if (flag) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    //设置文本框内容
    public void setTextView(TextView textView, String content) {
        // A null view or empty text leaves the current text unchanged instead of clearing it.
        if (textView != null && !StringUtil.isEmpty(content)) {
            textView.setText(content);
        }
    }

    /**
     * 导航条
     */
    private void initNavigationBar() {

        lp = BLApp.getInstance().getProportion();

        container = (FrameLayout) this.findViewById(R.id.container);
        scrollView = (ScrollView) this.findViewById(R.id.base_scrollview);
        body = (LinearLayout) this.findViewById(R.id.body_lay);
        topLay = (LinearLayout) this.findViewById(R.id.top_lay);
        bottomLay = (LinearLayout) this.findViewById(R.id.bottom_lay);

        titleLayout = (RelativeLayout) this.findViewById(R.id.navigation_title_layout);
        popAnchor = (TextView) this.findViewById(R.id.pop_anchor);
        title = (TextView) this.findViewById(R.id.navigation_title);
        nodatatext = (TextView) this.findViewById(R.id.list_none_text);
        backLayout = (RelativeLayout) this.findViewById(R.id.navigation_back_layout);
        baffleLayer = (RelativeLayout) this.findViewById(R.id.navigation_baffle_layer);
        nodataLay = (RelativeLayout) this.findViewById(R.id.list_none_layout);
        backIcon = (ImageView) this.findViewById(R.id.navigation_back_icon);
        noDataImg = (ImageView) this.findViewById(R.id.list_none_img);
        rightIcon = (ImageView) this.findViewById(R.id.title_right_icon);
        waitTv = (TextView) this.findViewById(R.id.navigation_baffle_tv);
        // Only "purchase" and "repair" restyle the title bar; "chat" changes the status bar alone.
        if (StringUtil.isNotEmpty(function)) {
            switch (function) {
                case "purchase"://购买标题栏
                case "repair":
                    titleLayout.setBackgroundResource(R.drawable.repair_detail_navi_bg);
                    backIcon.setBackgroundResource(R.drawable.back_white);
                    title.setTextColor(Color.parseColor("#FFFFFF"));
                    break;
            }
        }
        initproportion();
        iniEvent();
    }

    private void initproportion() {
        // Title height and back icon size come from the proportion, e.g. titleH = 164 for a 1920
        // px screen.
        titleLayout.getLayoutParams().height = lp.titleH;
        backIcon.getLayoutParams().height = lp.title_backH;
        backIcon.getLayoutParams().width = lp.title_backW;
        // The no-data image is a square three title bars tall; with titleH = 164 that is 492 px.
        Helper.setHeightAndWidth(noDataImg, proportion.titleH * 3, proportion.titleH * 3);
    }

    private void iniEvent() {
        // 返回按钮
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, so the slide animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    //设置回退
    public void setBackIcon(int Id) {

        this.backIcon.setBackgroundResource(Id);
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        // This String overload sits beside Activity.setTitle(CharSequence); a call with a String
        // argument resolves here and sets the custom title view.
        this.title.setText(title);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key plays the slide animation, yet the event still goes on to super.onKeyDown
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

}
