/*
 * Shows a form row with a title and a tappable date/time field, and keeps the chosen moment in
 * selectedTime as epoch milliseconds. A tap opens a CustomDatePicker bounded by 1900-01-01 00:00
 * and 2100-01-01 00:00 that works in "yyyy-MM-dd HH:mm". The picked string is parsed back into
 * selectedTime and displayed in the current dateFormat. The click handler, setSelectedTime and
 * getTime all share selectedTime. Call setDateFormat before setSelectedTime, because the text is
 * formatted when it is set.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.widget.datepicker.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormDateTimeView extends RelativeLayout {

    private RelativeLayout body;
    private RelativeLayout rl_starttime;
    private TextView tv_title;
    private TextView tv_start_time;

    private LayoutProportion lp;
    private BLApp app;
    private String title;
    private int titleWidth;
    private Context mContext;

    /**
     * Besides formatting the shown text, the pattern picks the picker's columns; only the five
     * patterns tested in DateTimeOnClick turn on date or time, and any other pattern leaves both
     * flags false.
     */
    private String dateFormat = "yyyy.MM.dd";

    /**
     * Starts at the current time, but getTime reports 0 until the field holds text.
     */
    private long selectedTime;

    public FormDateTimeView(Context mContext, String title, int width) {
        super(mContext);
        this.mContext = mContext;

        app = BLApp.getInstance();
        this.title = title;
        this.titleWidth = width;
        lp = app.getProportion();

        // Gives the picker a starting position while the field stays blank.
        selectedTime = System.currentTimeMillis();
        initView();
        initEvent();
    }

    private void initEvent() {
        rl_starttime.setOnClickListener(new DateTimeOnClick(tv_start_time));
    }

    private void initView() {
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // body is this.
        body = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_datetime, this);

        tv_title = (TextView) body.findViewById(R.id.tv_title);
        tv_title.setText(title);

        rl_starttime = (RelativeLayout) body.findViewById(R.id.rl_starttime);
        tv_start_time = (TextView) body.findViewById(R.id.tv_start_time);

        ViewGroup.LayoutParams leftParams = tv_title.getLayoutParams();
        // The layout params object is changed in place to the width passed to the constructor.
        leftParams.width = titleWidth;
    }

    public void setDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    /**
     * The text, not selectedTime, decides emptiness: a fresh view holds the current time yet
     * returns 0.
     */
    public long getTime() {
        if (StringUtil.isEmpty(tv_start_time.getText().toString())) {
            return 0;
        } else {
            return selectedTime;
        }
    }

    /**
     * 点击后弹出日期时间选择器，选中结果写回到指定的 TextView
     */
    private class DateTimeOnClick implements OnClickListener {

        private boolean hasDate;
        private boolean hasTime;

        private String startTime;
        /**
         * Upper bound passed to the picker; startTime gives the lower bound.
         */
        private String endTime = "2100-01-01 00:00";
        private String title = "到";
        private TextView tv;
        /**
         * Parses the picker's result, which always comes back in this full pattern regardless of
         * dateFormat.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        public DateTimeOnClick(TextView tv) {
            this.tv = tv;
            hasDate = dateFormat.equals("yyyy-MM-dd") || dateFormat.equals("yyyy.MM.dd") || dateFormat.equals("yyyy-MM-dd HH:mm");
            hasTime = dateFormat.equals("HH:mm") || dateFormat.equals("yyyy-MM-dd HH:mm");

            startTime = "1900-01-01 00:00";
        }

        @Override
        public void onClick(View v) {
            // 格式可能在构造之后通过 setDateFormat 修改，这里按当前格式重新判断
            hasDate = dateFormat.equals("yyyy-MM-dd") || dateFormat.equals("yyyy.MM.dd") || dateFormat.equals("yyyy-MM-dd HH:mm");
            hasTime = dateFormat.equals("HH:mm") || dateFormat.equals("yyyy-MM-dd HH:mm");
            // After setSelectedTime(0), formatTime would give "" as the picker's start; resetting
            // to now avoids that.
            if (selectedTime <= 0) {
                selectedTime = System.currentTimeMillis();
            }
            CustomDatePicker mDatePicker = new CustomDatePicker(mContext, new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) {
                	try {
            			// With dateFormat "HH:mm", only hour and minute of the parsed value reach
            			// the field, though selectedTime keeps the full date.
            			selectedTime = fullDateFormat.parse(time).getTime();
                        CAMLog.d("MyDebug", "selected time:" + selectedTime);
                        tv.setText(formatTime(selectedTime, dateFormat));
            		} catch (ParseException e) {
            			e.printStackTrace();
            		}
                }
            }, startTime, endTime, title);
            mDatePicker.showSpecificTime(hasDate, hasTime); // 按格式显示日期和/或时间
            mDatePicker.setIsLoop(true); // 允许循环滚动

            // The picker's initial position must use the same full pattern it returns.
            mDatePicker.show(formatTime(selectedTime, "yyyy-MM-dd HH:mm"));
        }
    }

    /**
     * 按指定格式格式化时间，时间不大于 0 时返回空串
     */
    private static String formatTime(long time, String pattern) {
    	// Zero or negative times mean "no value", so callers get an empty string instead of a
    	// formatted epoch.
    	if (time > 0) {
    		Date date = new Date(time);
    		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
    		String str = format.format(date);
    		return str;
    	}
    	return "";
    }

    public void setSelectedTime(long time) {
    	this.selectedTime = time;
    	// Clearing the text makes getTime return 0 for this time.
    	if (time <= 0) {
    		tv_start_time.setText("");
    	} else {
    		String str = formatTime(time, dateFormat);
    		tv_start_time.setText(str);
    	}
    }
}
