/*
 * A WebView that reports every scroll-position change to one optional listener, passing the new
 * and previous offsets after the WebView has handled the change itself.
 */
package com.cyvonia.blld.android.customer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollWebView extends WebView {


    public ScrollWebView(Context context) {
        super(context);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnScrollListener{
        void onScroll(int x, int y, int oldl, int oldt);
    }

    private OnScrollListener mOnScrollListener;

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // With no listener set, scrolling behaves exactly as in a plain WebView; setting null
        // removes the listener.
        if (mOnScrollListener!=null) {
            mOnScrollListener.onScroll(x,y,oldX,oldY);

        }
    }

    public OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }
}
