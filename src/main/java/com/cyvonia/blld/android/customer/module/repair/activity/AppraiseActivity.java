/*
 * Shows a star rating and an opinion box for one service record, either editable for submitting a
 * new review or read-only for showing an earlier one. onCreate reads the record id, type and any
 * earlier review from the launching Intent, then builds the title, the views and the listeners,
 * and fills in earlier values. Submitting hides the screen behind baffleLayer while AppraiseTask
 * runs, and appraiseHandler takes its reply on the main thread. On success it hands the new review
 * back to the caller as the activity result.
 */
package com.cyvonia.blld.android.customer.module.repair.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.repair.task.AppraiseTask;
import com.cyvonia.blld.android.customer.module.repair.view.AppraiseItemView;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormBtnView;
import com.cyvonia.blld.android.customer.widget.FormTextView;

public class AppraiseActivity extends NavigationBaseActivity implements JsonConst,ConstantField {

    private BLApp app;
    private LayoutProportion lp;
    
    private AppraiseItemView appraiseItemView;
    private FormTextView opinionEt,
                         opinionTv;
    private FormBtnView submitBtn;
    
    /**
     * id and type are passed unchanged to AppraiseTask to identify what is being reviewed.
     */
    private String id,
                   opinion;
    /**
     * satisfaction defaults to -1 when the Intent has no rating, and setData treats -1 as "no
     * earlier rating".
     */
    private int type,
                satisfaction;
    /**
     * When true the screen is built read-only, with a non-editable rating and a text view instead
     * of an input.
     */
    private boolean appraise;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        app = BLApp.getInstance();
        lp = app.getProportion();
        
        id = getIntent().getStringExtra("id");
        type = getIntent().getIntExtra("type", 0);
        appraise = getIntent().getBooleanExtra("appraise", false);
        opinion = getIntent().getStringExtra("opinion");
        satisfaction = getIntent().getIntExtra("satisfaction", -1);
        
        // initView must run before initEvent and setData, because both use the views it creates.
        initTitle();
        initView();
        initEvent();
        
        setData();
    }
    /** 提交评价 */
    private void submit() {
        // The baffle layer blocks input until appraiseHandler hides it again on the task's reply.
        baffleLayer.setVisibility(View.VISIBLE);
        // Sends the rating from appraiseItemView and the trimmed opinion text.
        new AppraiseTask(this,appraiseHandler,null).exe(id, type, appraiseItemView.getProgress(), opinionEt.getText().trim());
    }
    private void setData() {
        
        // Only a real earlier rating fills the rating view and hides the submit button, so a rated
        // record cannot be submitted again.
        if (satisfaction != -1) {
            appraiseItemView.setData(satisfaction);
            submitBtn.setVisibility(View.GONE);
        }
        
        if (StringUtil.isNotEmpty(opinion)) {
            opinionTv.setContent(opinion);
        }
    }
    private void initEvent() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        submitBtn.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        appraiseItemView.setRatingChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            }
        });
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is acted on, and returning true stops the key from also reaching the
        // default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    private void goBack() {
        finish();
    }
    
    private void initTitle(){
        if (appraise) {
            title.setText("评价详情");
        } else {
            title.setText("服务评价");
        }
    }
    private void initView(){
        // Each row label gets a quarter of the layout width, for example 180 when layoutW is 720.
        int width = (int) (lp.layoutW*0.25);
        
        // The last argument makes the rating editable only when not in read-only mode.
        appraiseItemView = new AppraiseItemView(this, "满意度", width, !appraise);
        body.addView(appraiseItemView);
        
        if (appraise) {
            opinionTv = new FormTextView(this, "意见和建议", width, true, true);
            body.addView(opinionTv);
        } else {
            opinionEt = new FormTextView(this, "意见和建议", "请输入您的意见和建议", width, true);
            body.addView(opinionEt);
        }
        
        // The button is always added, and setData hides it afterwards when an earlier rating
        // exists.
        submitBtn = new FormBtnView(this, "提交", true);
        body.addView(submitBtn);
    }
    
    private Handler appraiseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The baffle is hidden for every reply, so the screen unlocks on success, on failure
            // and on unknown codes.
            baffleLayer.setVisibility(View.GONE);
            // Code 0 means success and 101 means failure with a message String in msg.obj; any
            // other code is ignored.
            switch (msg.what) {
            case 0:
                T.show(AppraiseActivity.this, "提交评价成功");
                // The broadcast tells listeners on this action to refresh their lists.
                Intent intent = new Intent("refresh_fragment_intent_filter");
                sendBroadcast(intent);
                // The result carries the submitted review back so the caller can show it without
                // reloading.
                Intent data = new Intent();
                data.putExtra("appraise", true);
                data.putExtra("opinion", opinionEt.getText().trim());
                data.putExtra("satisfaction", appraiseItemView.getProgress());
                AppraiseActivity.this.setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case 101:
                String failMsg = (String) msg.obj;
                T.show(AppraiseActivity.this, failMsg);
                break;
            default:
                break;
            }
        }
    };
}
