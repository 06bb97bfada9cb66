/*
 * Supplies tag views for a flow-tag widget from a list of DateRange entries, showing each entry's
 * name and reporting its isSelected flag through OnInitSelectedPosition. Each name is laid out
 * against the full screen width with a text paint sized by font_size_16. If the name would wrap to
 * more than one line, the text is left-aligned; otherwise it is centred. setDefaultTagWidth sets a
 * minimum width that applies to non-empty names on the next bind, and setList swaps the data and
 * refreshes.
 */
package com.cyvonia.blld.android.customer.module.repair.adapter;

import android.content.Context;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.repair.bean.DateRange;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.widget.flowtag.OnInitSelectedPosition;

import java.util.List;

public class TagAdapter extends BaseAdapter implements OnInitSelectedPosition {
	private final Context mContext;
	private List<DateRange> mDataList; // 每个标签所要显示的文本
    /**
     * Zero, the initial value, means no minimum width is applied.
     */
    private int defaultTagWidth;
	 /** 判断是否超过1行要用到 **/
    private TextPaint textPaint;  
    /**
     * Screen width in pixels, read once in the constructor and used as the wrap width for the
     * line-count test.
     */
    private int viewWidth;
	
	public TagAdapter(Context context, List<DateRange>list){
		mContext = context;
		mDataList = list;
		textPaint = new TextPaint();  
        textPaint.setTextSize(mContext.getResources().getDimension(R.dimen.font_size_16));  
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        //屏幕宽度  
        viewWidth = displayMetrics.widthPixels;  
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new view is inflated for every position and convertView is not reused, so each tag
		// starts from the layout's defaults.
		View mView = inflater.inflate(R.layout.tag_item, null);
        TextView mTextView = (TextView) mView.findViewById(R.id.tv_tag);
        String name = mDataList.get(position).name;
        if(!StringUtil.isEmpty(name)&&defaultTagWidth!=0){
        	mTextView.setMinWidth(defaultTagWidth);
        }
        mTextView.setText(name);
        // Measures with the adapter's own paint rather than the TextView's. The line count
        // therefore depends only on the font_size_16 dimension and the screen width. Example: a
        // name wider than the screen gives two lines and left alignment.
        DynamicLayout layout = new DynamicLayout(name, textPaint, viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);  
        if( layout.getLineCount() > 1){ 
        	mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }else{
        	mTextView.setGravity(Gravity.CENTER);
        }
        mTextView.setBackgroundResource(R.drawable.flow_tag_bg);
        mTextView.setTextColor(mContext.getResources().getColorStateList(R.color.tag_item_text_color));
        return mView;
	}
	
	public void setList(List<DateRange> list){
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public boolean isSelectedPosition(int position) {
		// Read by the flow-tag widget to decide which tags start out selected.
		return mDataList.get(position).isSelected;
	}

    public void setDefaultTagWidth(int tagWidth){
    	defaultTagWidth = tagWidth;
    }
}
