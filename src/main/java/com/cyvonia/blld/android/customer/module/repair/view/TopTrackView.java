/*
 * Draws a three-step progress track for a repair or a purchase record, with each step's node and
 * label coloured as reached or not reached. Once the record is at the last step, it also shows a
 * button into the appraisal screen. initView must run first to find every child view. setData then
 * colours the steps from the record's state (0, 1 or 2) and fills or hides the reminder block. The
 * two setData overloads share the same steps, except that the purchase one relabels the first
 * step. The appraisal click starts an activity for a result, so the view's context must be an
 * Activity.
 */
package com.cyvonia.blld.android.customer.module.repair.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.activity.AppraiseActivity;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class TopTrackView extends RelativeLayout implements JsonConst{
    /**
     * This colour and the next are for a reached step's node and label; the last two are for steps
     * not yet reached. The last one has eight hex digits, which Color.parseColor reads with alpha
     * first, so that label is drawn partly transparent.
     */
    private final String RESOLVE_NODE_TEXT_COLOR = "#FD4B00";
    private final String RESOLVE_TEXT_COLOR = "#FAFEE3";
    private final String NOT_NODE_TEXT_COLOR = "#FFF4AC";
    private final String NOT_TEXT_COLOR = "#BBFEFBEA";
    
    private RelativeLayout item;
    private TextView todoNodeTv ,todoTv,appraiseTv;
    
    private TextView handlingNodeTv,handlingTv;

    private TextView handledNodeTv,handledTv;
    
    private RelativeLayout remindLay;
    private TextView remindTitleTv,remindContentTv;
    private TextView tipTv;
    private Context mContext;
    private BLApp app;
    
    /**
     * Sent to AppraiseActivity as the type extra when a new appraisal is started.
     */
    private int type;
    public TopTrackView( Context context,int type )
    {
        super( context );
        this.mContext = context;
        app = BLApp.getInstance();
        this.type = type;
        initView();
    }

    /**
     * The first step is always shown as reached. Nothing else is reset before the switch, so a
     * state other than 0, 1 or 2 leaves the other steps as earlier calls set them. The appraisal
     * button is only ever made visible here and is never hidden again.
     */
    public void setData(RepairBean data){
        
        //初始化设置背景和字体颜色
        todoNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
        todoNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
        todoTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
        switch ( data.state )
        {
            // State 0: only the first step is reached. The reminder block is hidden, and the
            // reminder title goes to the separate tip text instead.
            case 0 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handlingNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handledNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                remindLay.setVisibility( View.GONE );
                tipTv.setText( data.remindTitle );
                break;
            // State 1: the first two steps are reached. An empty title is written as "" so that
            // text from an earlier call does not linger.
            case 1 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handlingNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handledNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                remindLay.setVisibility( View.VISIBLE );
                
                if(StringUtil.isNotEmpty(data.remindTitle))
                {
                    remindTitleTv.setText( data.remindTitle );
                }
                else
                {
                    remindTitleTv.setText( "" );
                }
            // 如果备注信息没有，则隐藏，不占控件 否则显示备注信息
                if(StringUtil.isNotEmpty(data.remindContent))
                {
                    remindContentTv.setText( data.remindContent );
                    remindContentTv.setVisibility( View.VISIBLE );
                    
                }
                else
                {
                    // GONE rather than INVISIBLE, so the empty content takes no space. Its old
                    // text stays set but is not shown.
                    remindContentTv.setVisibility( View.GONE );
                }
                break;
            // State 2: all three steps are reached, and the appraisal button appears.
            case 2 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handlingNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handledNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                remindLay.setVisibility( View.VISIBLE );
                if(StringUtil.isNotEmpty(data.remindTitle))
                {
                    remindTitleTv.setText( data.remindTitle );
                }
                else
                {
                    remindTitleTv.setText( "" );
                }
                // 如果备注信息没有，则隐藏，不占控件 否则显示备注信息
                if(StringUtil.isNotEmpty(data.remindContent))
                {
                    remindContentTv.setText( data.remindContent );
                    remindContentTv.setVisibility( View.VISIBLE );
                    
                }
                else
                {
                    remindContentTv.setVisibility( View.GONE );
                }

                appraiseTv.setVisibility( View.VISIBLE );
                // A fresh listener is made on each call and captures the values as they are now.
                // The label shows whether an appraisal already exists.
                appraiseTv.setOnClickListener( new AppraiseListenr( data.id,data.satisfaction,data.opinion,data.appraise ) );
                if(data.appraise)
                {
                    appraiseTv.setText( "评价详情" );
                }
                else
                {
                    appraiseTv.setText( "服务评价" );
                }

                break;
            default :
                break;
        }
    }

    /**
     * Works like the repair overload and reads the same fields from a PurchaseBean, except that it
     * replaces the first step's label with the purchase-submitted string. The repair overload
     * never sets that label, so a view used for a purchase keeps that text afterwards.
     */
    public void setData(PurchaseBean data){
        
        //初始化设置背景和字体颜色
        todoNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
        todoNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
        todoTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
        todoTv.setText( getResources().getString( R.string.submit_purchase ) );
        switch ( data.state )
        {
            case 0 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handlingNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handledNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                remindLay.setVisibility( View.GONE );
                tipTv.setText( data.remindTitle );
                break;
            case 1 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handlingNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_trans );
                handledNodeTv.setTextColor( Color.parseColor( NOT_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( NOT_TEXT_COLOR ) );
                remindLay.setVisibility( View.VISIBLE );
                
                if(StringUtil.isNotEmpty(data.remindTitle))
                {
                    remindTitleTv.setText( data.remindTitle );
                }
                else
                {
                    remindTitleTv.setText( "" );
                }
            // 如果备注信息没有，则隐藏，不占控件 否则显示备注信息
                if(StringUtil.isNotEmpty(data.remindContent))
                {
                    remindContentTv.setText( data.remindContent );
                    remindContentTv.setVisibility( View.VISIBLE );
                    
                }
                else
                {
                    remindContentTv.setVisibility( View.GONE );
                }
                break;
            case 2 :
                handlingNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handlingNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handlingTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                handledNodeTv.setBackgroundResource( R.drawable.shape_track_handle );
                handledNodeTv.setTextColor( Color.parseColor( RESOLVE_NODE_TEXT_COLOR ) );
                handledTv.setTextColor( Color.parseColor( RESOLVE_TEXT_COLOR ) );
                remindLay.setVisibility( View.VISIBLE );
                if(StringUtil.isNotEmpty(data.remindTitle))
                {
                    remindTitleTv.setText( data.remindTitle );
                }
                else
                {
                    remindTitleTv.setText( "" );
                }
                // 如果备注信息没有，则隐藏，不占控件 否则显示备注信息
                if(StringUtil.isNotEmpty(data.remindContent))
                {
                    remindContentTv.setText( data.remindContent );
                    remindContentTv.setVisibility( View.VISIBLE );
                    
                }
                else
                {
                    remindContentTv.setVisibility( View.GONE );
                }

                appraiseTv.setVisibility( View.VISIBLE );
                appraiseTv.setOnClickListener( new AppraiseListenr( data.id,data.satisfaction,data.opinion,data.appraise ) );
                if(data.appraise)
                {
                    appraiseTv.setText( "评价详情" );
                }
                else
                {
                    appraiseTv.setText( "服务评价" );
                }

                break;
            default :
                break;
        }
    }

    private void initView()
    {
        // Inflating with this as the root attaches the layout's content to this view. item is
        // therefore this view, and every lookup below searches its children.
        item =(RelativeLayout) LayoutInflater.from(mContext).inflate( R.layout.custimform_plugin_top_track, this);
        
        remindLay = (RelativeLayout) item.findViewById( R.id.remind_text_lay );
        
        todoNodeTv = (TextView) item.findViewById( R.id.node1 );
        todoTv= (TextView) item.findViewById( R.id.node_tv_1 );
        
        handlingNodeTv = (TextView) item.findViewById( R.id.node2 );
        handlingTv= (TextView) item.findViewById( R.id.node_tv_2 );
        
        handledNodeTv = (TextView) item.findViewById( R.id.node3 );
        handledTv= (TextView) item.findViewById( R.id.node_tv_3 );
        
        tipTv = (TextView) item.findViewById( R.id.remind_tip );
        remindTitleTv = (TextView) item.findViewById( R.id.remind_title );
        remindContentTv = (TextView) item.findViewById( R.id.remind_content );
        
        appraiseTv = (TextView) item.findViewById( R.id.appraise_tv );
    }
    
    /**
     * 设置跟踪信息点击事件
     * @param l
     */
    public void setTrackClickLitener(View.OnClickListener l){
        // Only the reminder block responds to this listener. In state 0 the block is hidden, so
        // the listener cannot fire then.
        remindLay.setOnClickListener( l );
    }
    
    /**
     * Holds the values captured when setData ran, so later changes to the bean do not reach the
     * click.
     */
    private class AppraiseListenr implements View.OnClickListener
    {
        private String id ;
        private int satisfaction;
        private String opinion;
        private boolean appraise;
        
        public AppraiseListenr( String id, int satisfaction, String opinion,boolean appraise )
        {
            this.id = id;
            this.satisfaction = satisfaction;
            this.opinion = opinion;
            this.appraise = appraise;
        }

        @Override
        public void onClick( View v )
        {
            // The cast below throws ClassCastException if the view was built with a non-Activity
            // context. The result returns to the hosting activity under REQUESTCODE_FOR_APPRAISE.
            Intent intent = new Intent( mContext, AppraiseActivity.class );
            // For an existing appraisal, the stored score and opinion are passed for viewing.
            // Otherwise the record id and this view's type are passed so a new one can be made.
            // Example: appraise false, id "r1" and type 2 send appraise=false, id="r1", type=2.
            if(appraise){
                intent.putExtra( "appraise", true );
                intent.putExtra( "satisfaction", satisfaction );
                intent.putExtra( "opinion", opinion );
            }else
            {
                intent.putExtra( "appraise", false );
                intent.putExtra( "id", id );
                intent.putExtra( "type", type );
            }
            ((Activity)mContext).startActivityForResult( intent, RepairDetailActivity.REQUESTCODE_FOR_APPRAISE );
        }
        
    }
}
