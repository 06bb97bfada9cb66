/*
 * Image view that clips its drawing to a rectangle with rounded corners of imgRadius pixels.
 * onLayout stores the view size, and onDraw builds the corner path from it before the image is
 * drawn, so clipping only starts once a layout has run.
 */
package com.cyvonia.blld.android.customer.picture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Description: 圆角imageview<br>
 */
public class RoundImageView extends AppCompatImageView {

    /**
     * Corner radius in raw pixels, not scaled by screen density.
     */
    private int imgRadius = 12;
    float width, height;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Below API 18, clipping to a path needs a software layer, so hardware drawing is turned
        // off there.
        if (Build.VERSION.SDK_INT < 18) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Clips only when both sides exceed the radius. Before layout, width and height are 0, so
        // nothing is clipped. Each corner is a quadratic curve with the corner point as its
        // control point. For example, a 100 by 60 view with radius 12 has straight edges from 12
        // to 88 across and from 12 to 48 down.
        if (width > imgRadius && height > imgRadius) {

            Path path = new Path();
            path.moveTo(imgRadius, 0);
            path.lineTo(width - imgRadius, 0);
            path.quadTo(width, 0, width, imgRadius);
            path.lineTo(width, height - imgRadius);

            path.quadTo(width, height, width - imgRadius, height);
            path.lineTo(imgRadius, height);
            path.quadTo(0, height, 0, height - imgRadius);

            path.lineTo(0, imgRadius);
            path.quadTo(0, 0, imgRadius, 0);

            // The clip must be set before super.onDraw so that the image is drawn inside it.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }


}
