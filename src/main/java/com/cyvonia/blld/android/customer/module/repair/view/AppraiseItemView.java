/*
 * Shows one labelled star-rating row. The constructor inflates the layout into itself, sets the
 * title text and its fixed width, and then makes the bar read-only unless isEdit is true. Callers
 * set or read the rating as an integer progress and may attach a change listener.
 */
package com.cyvonia.blld.android.customer.module.repair.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;

import per.wsj.library.AndRatingBar;

public class AppraiseItemView extends RelativeLayout
{
    private Context mContext;
    private String title;
    private int titleWidth;
    
    private RelativeLayout item;
    private TextView tv_title;
    private AndRatingBar andRatingBar;
    public AppraiseItemView( Context context,String title, int titleWidth,boolean isEdit )
    {
        super( context );
        this.mContext = context;
        this.title = title;
        this.titleWidth = titleWidth;
        // initView must run before setIsIndicator, because initView is what finds andRatingBar.
        initView();
        andRatingBar.setIsIndicator(!isEdit);
    }
    
    /**
     * The value is applied as progress, not as a rating, and getProgress returns it in the same
     * units.
     */
    public void setData(int starts){
        andRatingBar.setProgress( starts );
    }
    
    public int getProgress(){
        return andRatingBar.getProgress();
    }
    
    private void initView()
    {
        item = (RelativeLayout) LayoutInflater.from( mContext ).inflate( R.layout.customform_plugin_appraise, this );
        tv_title = (TextView) item.findViewById( R.id.appraise_title_tv );
        tv_title.setText( title );
        android.view.ViewGroup.LayoutParams layoutParams = tv_title.getLayoutParams();
        // Changing the existing params object during construction is enough, since the row has not
        // been laid out yet.
        layoutParams.width = titleWidth;
        andRatingBar = (AndRatingBar) item.findViewById( R.id.appraise_rating );
    }
    
    public void setRatingChangeListener(RatingBar.OnRatingBarChangeListener listener){
        andRatingBar.setOnRatingBarChangeListener(listener);
    }
    
}
