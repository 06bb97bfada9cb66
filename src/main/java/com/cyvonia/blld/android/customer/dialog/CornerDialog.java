/*
 * A centered, rounded-corner Android dialog that inflates one layout and exposes setters that fill
 * its title, body text, input field, checkbox row, progress bar and two buttons. Callers configure
 * it first and then call showDialog, which attaches the view and sizes the window before showing
 * it. Sizing reads state left behind by the setters: longContent, longTitle and des decide whether
 * the body or title area is capped in height. Several setters return this so calls can be chained.
 */
package com.cyvonia.blld.android.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

/**
 * The isSelect flag is owned by the select row's click listener and read through isSelect();
 * longContent, longTitle and des only act as markers that make initDialogSize cap the body or
 * title height.
 */
public class CornerDialog extends Dialog {
    private boolean                   isSelect    = false;
    private String longContent="";
    private String                    longTitle   = "";
    private View                      mView;
    private Context                   mContext;
    private RelativeLayout bodyScroll , titleScroll ;

    private RelativeLayout                  baffleLay;

    private TextView     progerssTv;
    private TextView                  titleTv;
    private RelativeLayout                   bodyLay;
    private TextView      negaTv;
    private TextView      posiTv;
    private RelativeLayout                   negLay;
    private TextView        content;
    private EditText inputEt;
    private RelativeLayout                   posiLay;
    private LinearLayout                   btnLay;
    private LinearLayout                  selectLayout;
    private LinearLayout                  poorBottomLay;
    private ImageView                 selectImg;
    private ProgressBar progressBar;
    private LinearLayout bottom;
    private ArrayList<String> des;
    /**
     * Accepted values for the gravity argument of setTextContent(String, int); any other value
     * falls back to LEFT.
     */
    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;
    /**
     * Touches outside the window never close it. initViews must run before initEvent because the
     * listener is attached to selectLayout, which initViews looks up.
     */
    public CornerDialog(Context context) {
        super(context, R.style.Dialog);
        this.mContext = context;
        setCanceledOnTouchOutside(false);
        initViews();
        initEvent();
    }

    private void initEvent() {
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches flip the flag and then show the drawable for the new state, so
                // each tap toggles the checkbox.
                if (isSelect) {
                    isSelect = !isSelect;
                    selectImg.setBackgroundResource(R.drawable.item_unselect);
                } else {
                    isSelect = !isSelect;
                    selectImg.setBackgroundResource(R.drawable.item_selected);
                }
            }
        });
    }

    private void initViews() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_corner, null);
        titleTv = (TextView) mView.findViewById(R.id.title);
        bodyScroll = (RelativeLayout) mView.findViewById(R.id.body_all);
        titleScroll = (RelativeLayout) mView.findViewById(R.id.title_all);
        bodyLay = (RelativeLayout) mView.findViewById(R.id.body);
        negaTv = (TextView) mView.findViewById(R.id.negative);
        posiTv = (TextView) mView.findViewById(R.id.positive);
        negLay = (RelativeLayout) mView.findViewById(R.id.negative_lay);
        content = (TextView) mView.findViewById(R.id.dialog_content);
        inputEt = (EditText) mView.findViewById(R.id.dialog_et);
        posiLay = (RelativeLayout) mView.findViewById(R.id.positive_lay);
        btnLay = (LinearLayout) mView.findViewById(R.id.bottom);
        selectLayout = (LinearLayout) mView.findViewById(R.id.updatedialog_updatepass_layout);
        poorBottomLay = (LinearLayout) mView.findViewById(R.id.poor_bottom);
        selectImg = (ImageView) mView.findViewById(R.id.updatedialog_updatepass);
        progressBar = (ProgressBar) mView.findViewById(R.id.update_progress);
        progerssTv = (TextView) mView.findViewById(R.id.update_tv);
        baffleLay = (RelativeLayout) mView.findViewById(R.id.baffle_layout);
        // With a maximum of 100, the value passed to setProgress is read as a percentage.
        progressBar.setMax(100);
        // This 50dp height is only a default; initDialogSize later replaces it with a value
        // derived from the screen width.
        negaTv.getLayoutParams().height= DensityUtil.dip2px(mContext,50);
        posiTv.getLayoutParams().height= DensityUtil.dip2px(mContext,50);
bottom = (LinearLayout) mView.findViewById(R.id.dialog_bottom);
    }
    /**
     * Shows the text without touching layout params or longContent, so this text alone never
     * triggers the body height cap.
     */
    public void setTextContent(String content){
        this.content.setVisibility(View.VISIBLE);
        this.content.setText(content);
    }
    public void setInput(String content){
        this.inputEt.setVisibility(View.VISIBLE);
        this.inputEt.setHint(content);
    }
    /**
     * Returns whatever was typed, or an empty string if nothing was entered.
     */
    public String getInput(){
        return this.inputEt.getText().toString();
    }

/**
 * Records longContent, so initDialogSize will cap the body area. The text is given 20dp side
 * margins and aligned left, centered or right. For example, gravity 1 gives CENTER_HORIZONTAL, and
 * gravity 7 takes the default LEFT branch.
 */
public void setTextContent(String content,int gravity){
    longContent = content;
    bodyScroll.setPadding(0,0,0,DensityUtil.dip2px(mContext,20));
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(DensityUtil.dip2px(mContext,20),0,DensityUtil.dip2px(mContext,20),0);
    switch (gravity) {
        case LEFT:
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.content.setGravity(Gravity.LEFT);
            break;
        case CENTER:
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            this.content.setGravity(Gravity.CENTER_HORIZONTAL);
            break;
        case RIGHT:
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.content.setGravity(Gravity.RIGHT);
            break;
        default:
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.content.setGravity(Gravity.LEFT);
            break;
    }
    this.content.setPadding(0,0,0,0);
this.content.setLayoutParams(params);
    this.content.setVisibility(View.VISIBLE);
    this.content.setText(content);
}

    /**
     * Call after all setters: the content view is set and measured here, so changes to text or
     * visibility made later are not included in the height cap. Any Throwable from show() is
     * caught and ignored, so a failed show leaves the dialog hidden without an exception reaching
     * the caller.
     */
    public void showDialog() {
        setContentView(mView);
        initDialogSize();
        try {
          show();
        } catch (Throwable e) {
        }
    }
    /**
     * Runs the same steps as showDialog, with the same sizing.
     */
    public void showDialogSmall() {
        setContentView(mView);
        initDialogSize();
        try {
          show();
        } catch (Throwable e) {
        }
    }

    private void initDialogSize() {
        //适配屏幕 11:13
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Integer arithmetic: a 1080px-wide screen gives 1080*11/13 = 913px.
        p.width = dm.widthPixels * 11 / 13;
       int height;


        // The width is capped at the window width while the height spec 0 (UNSPECIFIED) lets each
        // area report its full natural height.
        int width = View.MeasureSpec.makeMeasureSpec(p.width, View.MeasureSpec.AT_MOST);
      bodyScroll.measure(width, 0);
        titleScroll.measure(width, 0);
        // The body is capped only when showDesText received a non-empty list or
        // setTextContent(String, int) stored text. On a 1920px-tall screen, a body measuring 700px
        // has its height set to 576px.
        if ((des!=null&&des.size()>0)||!StringUtil.isEmpty(longContent)){
            height = bodyScroll.getMeasuredHeight();
            if (height >= (int) (dm.heightPixels * 0.3)) {

                ViewGroup.LayoutParams params = bodyScroll.getLayoutParams();
                params.height = (int) (dm.heightPixels * 0.3);//滚动区域最高为屏幕高度的0.3
            }
        }
        // Only setLongTitle fills longTitle, so titles set with setTitle or setUpdateTitle are
        // never capped.
        if (!StringUtil.isEmpty(longTitle)){
            height = titleScroll.getMeasuredHeight();

            if (height >= (int) (dm.heightPixels * 0.3)) {

                ViewGroup.LayoutParams params = titleScroll.getLayoutParams();
                params.height = (int) (dm.heightPixels * 0.3);//滚动区域最高为屏幕高度的0.3
            }
        }


        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);

        // Continuing the 913px example, each button becomes (int)(913*0.36) = 328px wide and
        // (int)(913*0.36*0.37) = 121px tall, overriding the 50dp set in initViews.
        negaTv.getLayoutParams().width= (int) ((dm.widthPixels * 11 / 13)*0.36);
        posiTv.getLayoutParams().width= (int) ((dm.widthPixels * 11 / 13)*0.36);

        negaTv.getLayoutParams().height= (int) ((dm.widthPixels * 11 / 13)*0.36*0.37);
        posiTv.getLayoutParams().height= (int) ((dm.widthPixels * 11 / 13)*0.36*0.37);
    }
    /**
     * A title that StringUtil.isEmpty treats as empty leaves the current title text in place.
     */
    public CornerDialog setTitle(String title) {
        if (!StringUtil.isEmpty(title)) {
            titleTv.setText(title);
        }
        return this;
    }
    /**
     * Stores the title even when it is empty; a non-empty value turns on the title height cap in
     * initDialogSize.
     */
    public CornerDialog setLongTitle(String title) {
       longTitle = title;
        if (!StringUtil.isEmpty(title)) {
            titleTv.setText(title);
        }
        return this;
    }


    /**
     * Besides setting the text, applies a fixed title color, but only when the title is non-empty.
     */
    public CornerDialog setUpdateTitle(String title) {
        if (!StringUtil.isEmpty(title)) {
            titleTv.setText(title);
            titleTv.setTextColor(Color.parseColor("#D94442"));
        }
        return this;
    }

    /**
     * Views are appended to bodyLay, so repeated calls stack several views inside the body.
     */
    public CornerDialog setBody(View view) {
        if ( view != null ) {
            bodyLay.addView(view);
        }
        return this;
    }

    public void showSelectLay(boolean boo) {
        if ( boo == true ) {
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            selectLayout.setVisibility(View.GONE);
        }

    }

    public void showContentLay(boolean boo) {
        if ( boo == true ) {
            bodyLay.setVisibility(View.VISIBLE);
        } else {
            bodyLay.setVisibility(View.GONE);
        }

    }
    public void Cancelable(boolean boo) {

        setCancelable(boo);

    }

    /**
     * The label appends a percent sign, so 42 shows "42%".
     */
    public void setProgress(int num) {
        progressBar.setProgress(num);
        progerssTv.setText(num + "%");
    }


    /**
     * Swaps the text and button row for the progress bar and its label; without the buttons, the
     * dialog can only close through cancel behavior or code.
     */
    public void showProgress() {
        content.setVisibility(View.GONE);
        btnLay.setVisibility(View.GONE);
        progerssTv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * The listener is attached before the label is set. A null listener gives a button that just
     * dismisses the dialog.
     */
    public CornerDialog setNegativeButton(String negativeButtonText, View.OnClickListener onclick) {
        initNegativeButton(onclick);
        negaTv.setText(negativeButtonText);
        return this;
    }

    public CornerDialog setPositiveButton(String positiveButtonText, View.OnClickListener onclick) {

        initPositiveButton(onclick);
          posiTv.setText(positiveButtonText);
           return this ;
    }

    /**
     * A non-null listener fully replaces dismissal, so it must call dismiss() itself if the dialog
     * should close.
     */
    private void initNegativeButton(View.OnClickListener onclick) {
        if ( onclick == null ) {
            negaTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            negaTv.setOnClickListener(onclick);
        }
    }

    private void initPositiveButton(View.OnClickListener onclick) {
        if ( onclick == null ) {
            posiTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            posiTv.setOnClickListener(onclick);
        }
    }

    public void hidePositiveButton() {

        posiLay.setVisibility(View.GONE);
    }

    public void hideNegativeButton() {
        negLay.setVisibility(View.GONE);
    }

    public void hideTitle() {
        titleScroll.setVisibility(View.GONE);
    }
    /**
     * Shrinks the bottom area to 10dp instead of setting it to GONE.
     */
    public void hideBottom() {
        bottom.getLayoutParams().height = DensityUtil.dip2px(mContext, 10);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void setTitleTextColor(String colr) {
        titleTv.setTextColor(Color.parseColor(colr));

    }

    public void isShowPoorBottomLayout(boolean b) {
        if (b) {
            poorBottomLay.setVisibility(View.VISIBLE);
        }else{
            poorBottomLay.setVisibility(View.GONE);
        }

    }
    /**
     * Keeps the list so initDialogSize caps the body, then joins the entries with newlines and no
     * trailing break. For example, ["a","b","c"] becomes "a\nb\nc". A null or empty list still
     * makes the content visible, with empty text. Margins are 20dp on the left and 15dp on the
     * right, always left-aligned.
     */
    public void showDesText(ArrayList<String> des) {
        this.des = des;
        String text = "";
        if (des != null && des.size() > 0) {
            for (int i = 0; i < des.size(); i++) {
                if (i != des.size() - 1) {
                    text += des.get(i)+"\n";
                } else {
                    text += des.get(i);
                }
            }
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
       params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(DensityUtil.dip2px(mContext,20),0,DensityUtil.dip2px(mContext,15),0);
        bodyScroll.setPadding(0,0,0,DensityUtil.dip2px(mContext,20));
        content.setPadding(0,0,0,0);
        this.content.setLayoutParams(params);
        this.content.setVisibility(View.VISIBLE);
        this.content.setText(text);
    }

    /**
     * While the baffle overlay is shown, both button labels stop taking clicks; hiding it makes
     * them clickable again.
     */
    public void showOrHideBaffle(boolean isShow) {
        if (baffleLay != null) {
            if (isShow) {
                baffleLay.setVisibility(View.VISIBLE);
                negaTv.setClickable(false);
                posiTv.setClickable(false);
            } else {
                baffleLay.setVisibility(View.GONE);
                negaTv.setClickable(true);
                posiTv.setClickable(true);
            }
        }
    }
    /**
     * Passes the input field to Helper.hideInputMethod so the keyboard opened for it can be
     * closed.
     */
    public void hideSoftInput() {
        if (inputEt != null) {
            Helper.hideInputMethod(mContext, inputEt);
        }
    }

}
