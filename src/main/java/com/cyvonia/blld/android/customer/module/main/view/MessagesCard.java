/*
 * Renders one message summary card: a header row that opens the message list, and a content row
 * with a count badge, the latest text and its date, which opens a device's detail. The owner fills
 * the card through setData and can cover the content row with a blocking overlay through
 * showBaffle. Both clicks go to the listeners given to the constructor.
 */
package com.cyvonia.blld.android.customer.module.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.widget.BaffleView;

import java.util.Date;

public class MessagesCard extends RelativeLayout {
	public interface GoMsgListListenr{
		void goMsgList();
	}
	
	public interface GoDeviceDetailListener{
		void goDeviceDetail(String deviceid);
	}
	
	private BaffleView baffleView;
	private Context mContext;
	private RelativeLayout rlGoMsgs;
	private GoMsgListListenr goMsgListListenr;
	private GoDeviceDetailListener goDeviceDetailListener;
	private RelativeLayout rlGoDevice;
	private TextView tvBadge;
	private TextView tvContent; 
	private TextView tvDate;
	
	private String deviceid;
	
	public MessagesCard(Context context,GoMsgListListenr listener,GoDeviceDetailListener devicelistener) {
		super(context);
		this.mContext = context;
		if(listener!=null){
			this.goMsgListListenr = listener;
		}
		if(devicelistener!=null){
			this.goDeviceDetailListener = devicelistener;
		}
		initView();
	}
	
	private void initView(){
		// Inflating with this card as root attaches the layout to it and returns the card itself,
		// which is why the cast to RelativeLayout holds.
		RelativeLayout perent = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.messages_card, this);
		rlGoMsgs = (RelativeLayout) perent.findViewById(R.id.title_lay);
		rlGoDevice = (RelativeLayout) perent.findViewById(R.id.msg_content_lay);
		tvBadge = (TextView) perent.findViewById(R.id.msgs_card_total);//点
		tvContent = (TextView) perent.findViewById(R.id.msg_content);//内容
		tvDate = (TextView) perent.findViewById(R.id.msg_date);//日期
		
		// The overlay is 60 dp high, sits inside the content row, and stays hidden until
		// showBaffle(true).
		baffleView = new BaffleView(mContext);
		int height = DensityUtil.dip2px(mContext, 60.0F);
		rlGoDevice.addView(baffleView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
		baffleView.setVisibility(View.GONE);
		rlGoMsgs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(goMsgListListenr!=null){
					goMsgListListenr.goMsgList();
				}
			}
		});
		rlGoDevice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// deviceid is read when the click happens, so it carries the id from the latest
				// setData call, or null if none has come yet.
				if(goDeviceDetailListener!=null){
					goDeviceDetailListener.goDeviceDetail(deviceid);
				}				
			}
		});
	}
	
	/**
	 * @param number 红点
	 * @param text 内容
	 * @param time 时间
	 */
	public void setData(int number,String text,long time,String deviceid){
		this.deviceid = deviceid;
		// Counts above 99 show a fixed three-character marker, and 1 to 99 show the number, so 5
		// gives "5". Zero or a negative count leaves the badge empty and hidden.
		String badge = "";
		if(number>99){
			badge = "\u00b7\u00b7\u00b7";
		}else if(number>0){
			badge = String.valueOf(number);
		}
		if(StringUtil.isEmpty(badge)){
			tvBadge.setVisibility(View.GONE);
		}else{
			tvBadge.setVisibility(View.VISIBLE);
			tvBadge.setText(badge);
		}
		if(StringUtil.isEmpty(text)){
			tvContent.setVisibility(View.GONE);
		}else{
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText(text);
		}
		// A time of 0 means no date; any other value is formatted as epoch milliseconds.
		if(time!=0){
			tvDate.setVisibility(View.VISIBLE);
			tvDate.setText(StringUtil.SIMPLE_DATE.format(new Date(time)));
		}else{
			tvDate.setVisibility(View.GONE);
		}
		
	}
	
	public void showBaffle(boolean isShow){
		if(isShow){
			baffleView.setVisibility(View.VISIBLE);
		}else{
			baffleView.setVisibility(View.GONE);
		}
	}

}
