/*
 * Lets the user type progress feedback text and submit it together with the id and funccode
 * received in the launching Intent. A valid submit shows baffleLayer and runs
 * ProgressFeedbackTask, which replies to feedbackHandler. On code 0 the handler shows a toast,
 * broadcasts a refresh request and closes every activity held by ActivityCollector. On code 101 it
 * shows the message text from msg.obj.
 */
package com.cyvonia.blld.android.customer.module.repair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.customer.module.repair.task.ProgressFeedbackTask;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.widget.FormBtnView;
import com.cyvonia.blld.android.customer.widget.FormTextView;

public class ProgressFeedbackActivity extends NavigationBaseActivity implements JsonConst, ConstantField {
    private BLApp app;
    private LayoutProportion lp;

    private FormTextView opinionEt;
    private FormBtnView submitBtn;

    private String id;
    private String funccode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets ActivityCollector.finishall(), called after a successful submit,
        // close this screen along with the others it collected.
        ActivityCollector.addActivity(this);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // id and funccode are only passed on to ProgressFeedbackTask; each is null if the
        // launching Intent lacks that extra.
        id = getIntent().getStringExtra("id");
        funccode = getIntent().getStringExtra("funccode");
        initTitle();
        // initView must run before initEvent because initEvent attaches a listener to submitBtn,
        // which initView creates.
        initView();
        initEvent();
    }

    private Handler feedbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The overlay is hidden before the switch, so it clears for every reply, including
            // codes the switch ignores.
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                //成功
                case 0:
                    T.show(ProgressFeedbackActivity.this, "进度反馈成功");
                    // Receivers registered for this action are asked to refresh before finishall
                    // closes this and every other collected activity.
                    Intent intent = new Intent("refresh_fragment_intent_filter");
                    sendBroadcast(intent);
                    ActivityCollector.finishall();
                    break;
                case 101:
                    T.show(ProgressFeedbackActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    private void submit() {
        baffleLayer.setVisibility(View.VISIBLE);
        ProgressFeedbackTask task = new ProgressFeedbackTask(this, feedbackHandler, null);
        // The trimmed text is sent, matching the check in the submit click listener.
        task.exe(id, funccode, opinionEt.getText().trim());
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
                // Whitespace-only input is empty after trim, so the task never starts with blank
                // feedback.
                if (StringUtil.isEmpty(opinionEt.getText().trim())) {
                    T.show(BLApp.getInstance(), "请输入反馈内容");
                } else {
                    submit();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so one press finishes once; returning true stops the base
        // class from also handling the back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void goBack() {
        finish();
    }

    private void initTitle() {
        title.setText("进度反馈");
    }

    private void initView() {
        // The label takes 20% of lp.layoutW; for example, 1080 gives a width of 216.
        opinionEt = new FormTextView(this, "进度反馈", "请输入反馈内容", (int) (lp.layoutW * 0.2), true);
        submitBtn = new FormBtnView(this, "提交", true);
        body.addView(opinionEt);
        body.addView(submitBtn);
    }
}
