/*
 * Builds a templated dialog from one inflated layout with title, body and bottom button bar, which
 * chained setters show or restyle and then return this. The constructor inflates the layout and
 * looks up its views, so setters can run before anything is shown; showDialog must come last,
 * since only it attaches the layout and sizes the window and buttons. setBackGround decodes a
 * resource image and passes it through the static fillet helpers to round chosen corners. Several
 * setters replace the title and body backgrounds, so the last call to touch a section decides its
 * final look.
 */
package com.cyvonia.blld.android.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.utils.DensityUtil;

public class CustomDialog extends Dialog {

    /**
     * 无切角
     */
    public static final int NOCUT = 947120;
    /**
     * 四角切角
     */
    public static final int ALL = 347120;
    /**
     * 上切角
     */
    public static final int TOP = 547120;
    /**
     * 左切角
     */
    public static final int LEFT = 647120;
    /**
     * 右切角
     */
    public static final int RIGHT = 747120;
    /**
     * 下切角
     */
    public static final int BOTTOM = 847120;

    /**
     * Root of the inflated template, kept apart from the window until showDialog calls
     * setContentView with it.
     */
    private View mView;
    private TextView titleTextView;
    private TextView titleLineView;
    /**
     * Holds the message text and any views added by setView; its background becomes a
     * bottom-rounded shape or list_item_bg depending on which setter ran last.
     */
    private LinearLayout bodyView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;
    private TextView bodyTextView;
    private ListView bodyListView;
    private ImageView titleIcon;
    private RelativeLayout positiveButtonLayout;
    private RelativeLayout negativeButtonLayout;
    private RelativeLayout neutralButtonLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout bottomLayout;
    /* 兜底单层RelativeLayout ，作把背景图拆分为bottom 和title 后，先背景占位用 */
    private RelativeLayout allRelativeLayout;

    private Context mContext = null;
    /**
     * Screen height in pixels, read in initDialogSize and used to scale all three button heights.
     */
    private int screanH;

    /**
     * Views are inflated here rather than in showDialog so the chained setters have non-null
     * fields to work on; taps outside the dialog do not cancel it.
     */
    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
        this.mContext = context;
        this.setCanceledOnTouchOutside(false);
        initViews();
    }

    /**
     * 初始化Dialog的宽度和高度
     */
    private void initDialogSize() {
        // Width is twelve thirteenths of the screen with integer division, e.g. 1080 px gives
        // 12960 / 13 = 996 px; each button height is 6.73% of screen height, e.g. 1920 px gives
        // 129.2, truncated to 129 px.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        screanH = dm.heightPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = dm.widthPixels * 12 / 13;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        //获取屏幕高度，动态设置按钮高度
        ViewGroup.LayoutParams layoutParams = positiveButton.getLayoutParams();
        layoutParams.height = (int) ((double) screanH * 0.0673);
        layoutParams = negativeButton.getLayoutParams();
        layoutParams.height = (int) ((double) screanH * 0.0673);
        layoutParams = neutralButton.getLayoutParams();
        layoutParams.height = (int) ((double) screanH * 0.0673);
    }

    /**
     * 初始化布局和控件
     */
    private void initViews() {
        // Each id must exist in the template, otherwise findViewById yields null and the first
        // setter touching that field throws NullPointerException.
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_template, null);
        titleTextView = (TextView) mView.findViewById(R.id.dialog_template_title_text);
        titleLineView = (TextView) mView.findViewById(R.id.dialog_template_title_line);
        bodyView = (LinearLayout) mView.findViewById(R.id.dialog_template_body_layout);
        positiveButton = (Button) mView.findViewById(R.id.dialog_template_button_positive);
        negativeButton = (Button) mView.findViewById(R.id.dialog_template_button_negative);
        neutralButton = (Button) mView.findViewById(R.id.dialog_template_button_neutral);
        bodyTextView = (TextView) mView.findViewById(R.id.dialog_body_text);
        titleIcon = (ImageView) mView.findViewById(R.id.title_icon);
        positiveButtonLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_button_positive_layout);
        negativeButtonLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_button_negative_layout);
        neutralButtonLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_button_neutral_layout);
        titleLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_title);
        bottomLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_bottom);
        allRelativeLayout = (RelativeLayout) mView.findViewById(R.id.dialog_template_space);
    }

    /**
     * Clickable and enabled are always set together, so false both greys the button and blocks its
     * clicks.
     */
    public void setPositiveButtonStatus(boolean b) {
        if (b) {
            positiveButton.setClickable(true);
            positiveButton.setEnabled(true);
        } else {
            positiveButton.setClickable(false);
            positiveButton.setEnabled(false);
        }
    }

    public void setNegativeButtonStatus(boolean b) {
        if (b) {
            negativeButton.setClickable(true);
            negativeButton.setEnabled(true);
        } else {
            negativeButton.setClickable(false);
            negativeButton.setEnabled(false);
        }
    }

    /**
     * textSize goes to TextView.setTextSize(float), which reads it as sp; color is a colour
     * resource id resolved through getColor, not an ARGB value.
     */
    public CustomDialog setMessage(String text, int textSize, int color) {
        titleLineView.setVisibility(View.VISIBLE);
        titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
        bodyTextView.setVisibility(View.VISIBLE);
        bodyTextView.setText(text);
        bodyTextView.setTextColor(mContext.getResources().getColor(color));
        bodyTextView.setTextSize(textSize);
        bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_bottom_shap));
        return this;
    }

    /**
     * Same as the other overload but keeps the layout's own text size and colour.
     */
    public CustomDialog setMessage(String text) {
        titleLineView.setVisibility(View.VISIBLE);
        titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
        bodyTextView.setVisibility(View.VISIBLE);
        bodyTextView.setText(text);
        bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_bottom_shap));
        return this;
    }

    /***
     * 设置积极按钮
     *
     * @param text     按钮文字
     * @param listener 按钮响应
     */
    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        initPositiveButton(listener);
        positiveButton.setText(text);
        return this;
    }

    /**
     * 设置积极按钮
     *
     * @param text     按钮文字
     * @param listener 按钮响应
     */
    public CustomDialog setPositiveButton(int text, View.OnClickListener listener) {
        initPositiveButton(listener);
        positiveButton.setText(mContext.getResources().getString(text));
        return this;
    }

    /**
     * 初始化积极按钮
     *
     * @param listener 按钮响应
     */
    private void initPositiveButton(View.OnClickListener listener) {
        // Replaces the body background with list_item_bg, overwriting the bottom-rounded shape
        // that setMessage or setView set, and reveals the bottom bar.
        titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
        bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.list_item_bg));
        bottomLayout.setVisibility(View.VISIBLE);
        positiveButtonLayout.setVisibility(View.VISIBLE);
        // A null listener sets a click handler that just calls dismiss().
        if (listener == null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            positiveButton.setOnClickListener(listener);
        }
    }

    /**
     * 初始化消极按钮
     *
     * @param listener 按钮响应
     */
    private void initNegativeButton(View.OnClickListener listener) {
        // Mirrors initPositiveButton: shows the bar and the negative slot, and a null listener
        // gets a handler that only calls dismiss().
        titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
        bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.list_item_bg));
        bottomLayout.setVisibility(View.VISIBLE);
        negativeButtonLayout.setVisibility(View.VISIBLE);
        if (listener == null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            negativeButton.setOnClickListener(listener);
        }
    }


    /**
     * 设置消极按钮
     *
     * @param text     按钮文字
     * @param listener 按钮响应
     */
    public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
        initNegativeButton(listener);
        negativeButton.setText(text);
        return this;
    }

    /**
     * 设置消极按钮
     */
    public CustomDialog setNegativeButton(int resId, View.OnClickListener listener) {
        initNegativeButton(listener);
        negativeButton.setText(mContext.getResources().getString(resId));
        return this;
    }

    /**
     * Unlike the positive and negative setters, the listener goes straight to the button, so null
     * gives no dismiss fallback.
     */
    public CustomDialog setNeutralButton(String text, View.OnClickListener listener) {
        titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
        bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.list_item_bg));
        bottomLayout.setVisibility(View.VISIBLE);
        neutralButtonLayout.setVisibility(View.VISIBLE);
        neutralButton.setText(text);
        neutralButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Each call appends one more child to bodyView; a null view is ignored and leaves backgrounds
     * and divider unchanged.
     */
    public CustomDialog setView(View view) {
        if (view != null) {
            bodyView.addView(view);
            titleLineView.setVisibility(View.VISIBLE);
            titleLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_title_shap));
            bodyView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_template_bottom_shap));
        }

        return this;
    }

    /**
     * 设置背景图片
     */
    public CustomDialog setBackGround(int src, int type) {
        // The corner radius is 8 dp converted to pixels. TOP styles the title, BOTTOM the bottom
        // bar, NOCUT puts the uncut image on the body, and every other code, including ALL, LEFT
        // and RIGHT, goes to allRelativeLayout, where fillet rounds only the sides that code
        // selects.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), src);
        Bitmap output = null;
        if (type == CustomDialog.TOP) {//标题上边角
            output = fillet(type, bitmap, DensityUtil.dip2px(mContext, 8));
            titleLayout.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), output));
        } else if (type == CustomDialog.BOTTOM) {//底部边角
            output = fillet(type, bitmap, DensityUtil.dip2px(mContext, 8));
            bottomLayout.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), output));
        } else if (type == CustomDialog.NOCUT) {//无边角
            bodyView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        } else {
            //四边角
            output = fillet(type, bitmap, DensityUtil.dip2px(mContext, 8));
            allRelativeLayout.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), output));
        }
        return this;
    }

    /**
     * 计算listView 的高
     */
    private void setListViewHeightBasedOnChildren(ListView listView, Adapter adapter) {
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Any Throwable from show() is discarded, so a failed show reaches the caller neither as an
     * exception nor as a return value.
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
     * 画圆角 bitmap
     *
     * @param type   切角类型，对应于类变量， ALL、TOP
     * @param p      圆角大小
     * @return Bitmap 圆角图片
     */
    public static Bitmap fillet(int type, Bitmap bitmap, int p) {
        // Draws an opaque black mask of the wanted shape on a transparent ARGB_8888 copy, then
        // paints the source through it; corners outside the mask stay transparent. Any exception
        // returns the input unchanged, so a null bitmap comes back as null.
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            if (TOP == type) {
                clipTop(canvas, paint, p, width, height);
            } else if (LEFT == type) {
                clipLeft(canvas, paint, p, width, height);
            } else if (RIGHT == type) {
                clipRight(canvas, paint, p, width, height);
            } else if (BOTTOM == type) {
                clipBottom(canvas, paint, p, width, height);
            } else {
                clipAll(canvas, paint, p, width, height);
            }
            // SRC_IN keeps source pixels only where the mask already has alpha, which is what cuts
            // the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Rect rect = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * 切左边
     */
    public static void clipLeft(Canvas canvas, Paint paint, int radiux, int width, int height) {
        // A plain rectangle from x = radius to the right edge plus a rounded rectangle 2r wide at
        // the left, so only the left corners round; e.g. width 200, r 16 gives rect 16..200 and
        // rounded 0..32.
        Rect rect = new Rect(radiux, 0, width, height);
        canvas.drawRect(rect, paint);
        RectF rectF = new RectF(0, 0, radiux * 2, height);
        canvas.drawRoundRect(rectF, radiux, radiux, paint);
    }

    /**
     * 切右边
     */
    public static void clipRight(Canvas canvas, Paint paint, int radiux, int width, int height) {
        // Mirror of clipLeft: rectangle up to width - r, rounded strip 2r wide at the right edge.
        Rect rect = new Rect(0, 0, width - radiux, height);
        canvas.drawRect(rect, paint);
        RectF rectF = new RectF(width - radiux * 2, 0, width, height);
        canvas.drawRoundRect(rectF, radiux, radiux, paint);
    }

    /**
     * 切上面
     */
    public static void clipTop(Canvas canvas, Paint paint, int radiux, int width, int height) {

        // The rectangle starts at y = r and the 2r-high rounded strip overlaps it, leaving square
        // bottom corners; e.g. r 24 gives rect y 24..height and rounded y 0..48.
        Rect rect = new Rect(0, radiux, width, height);
        canvas.drawRect(rect, paint);
        RectF rectF = new RectF(0, 0, width, radiux * 2);
        canvas.drawRoundRect(rectF, radiux, radiux, paint);
    }

    /**
     * 切下面
     */
    public static void clipBottom(Canvas canvas, Paint paint, int radiux, int width, int height) {
        // Mirror of clipTop: rectangle ends at height - r, and the rounded strip covers the last
        // 2r rows.
        Rect rect = new Rect(0, 0, width, height - radiux);
        canvas.drawRect(rect, paint);
        RectF rectF = new RectF(0, height - radiux * 2, width, height);
        canvas.drawRoundRect(rectF, radiux, radiux, paint);
    }

    /**
     * 切四脚
     */
    public static void clipAll(Canvas canvas, Paint paint, int radiux, int width, int height) {

        // One rounded rectangle over the whole bitmap, so all four corners round by the same
        // radius.
        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, radiux, radiux, paint);
    }

    class ViewHolder {
        TextView itemsTextView;
    }

}
