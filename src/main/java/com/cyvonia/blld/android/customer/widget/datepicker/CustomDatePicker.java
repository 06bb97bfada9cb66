/*
 * Shows a bottom dialog with year, month, day, hour and minute wheels, limited to the range parsed
 * from the constructor's start and end strings. The constructor builds the dialog once, and each
 * show call parses the given time, clamps it into range and sets every wheel's range and value
 * through updatePickers before the dialog appears. Each wheel change first updates
 * selectedCalendar, then clamps it and rebuilds all five ranges. So selectedCalendar, not the
 * wheels, holds the choice, and the confirm button formats it for the handler. show must run
 * before the wheels carry meaningful ranges.
 */
package com.cyvonia.blld.android.customer.widget.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 底部弹出的日期时间选择框：年、月、日、时、分滚轮，可选范围为构造时给出的起止时间。
 * 确定后以"yyyy-MM-dd HH:mm"格式回调所选时间；未显示的滚轮保持show时传入的值。
 */
public class CustomDatePicker {

	/**
	 * The same pattern parses the start, end and show strings and formats the confirmed result, so
	 * the result has minute precision.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * 选择结果回调
	 */
	public interface ResultHandler {
		void handle(String time);
	}

	private ResultHandler handler;
	private Dialog datePickerDialog;
	private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
	private View yearLay, monthLay, dayLay, hourLay, minuteLay;
	private SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());
	/** 可选范围 */
	private Calendar startCalendar, endCalendar;
	/** 当前选中时间 */
	private Calendar selectedCalendar;
	/**
	 * Kept so that setRange can reapply the wrap choice every time it changes a wheel's range.
	 */
	private boolean canLoop = true;

	/**
	 * @param startDate 最早可选时间，格式"yyyy-MM-dd HH:mm"
	 * @param endDate 最晚可选时间，格式"yyyy-MM-dd HH:mm"
	 * @param title 标题
	 */
	public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate,
			String title) {
		handler = resultHandler;
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		selectedCalendar = Calendar.getInstance();
		// Both parses share one try, so if the start string fails to parse, the end is never
		// parsed, and both calendars keep the current time from getInstance.
		try {
			startCalendar.setTime(sdf.parse(startDate));
			endCalendar.setTime(sdf.parse(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initDialog(context, title);
	}

	private void initDialog(Context context, String title) {
		datePickerDialog = new Dialog(context, R.style.Dialog);
		datePickerDialog.setCancelable(true);
		datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		datePickerDialog.setContentView(R.layout.custom_date_picker);
		Window window = datePickerDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.selectdatestyle);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		TextView tvTitle = (TextView) datePickerDialog.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		yearPicker = (NumberPicker) datePickerDialog.findViewById(R.id.year_pv);
		monthPicker = (NumberPicker) datePickerDialog.findViewById(R.id.month_pv);
		dayPicker = (NumberPicker) datePickerDialog.findViewById(R.id.day_pv);
		hourPicker = (NumberPicker) datePickerDialog.findViewById(R.id.hour_pv);
		minutePicker = (NumberPicker) datePickerDialog.findViewById(R.id.minute_pv);
		yearLay = datePickerDialog.findViewById(R.id.year_lay);
		monthLay = datePickerDialog.findViewById(R.id.month_lay);
		dayLay = datePickerDialog.findViewById(R.id.day_lay);
		hourLay = datePickerDialog.findViewById(R.id.hour_lay);
		minuteLay = datePickerDialog.findViewById(R.id.minute_lay);
		NumberPicker[] pickers = { yearPicker, monthPicker, dayPicker, hourPicker, minutePicker };
		for (NumberPicker picker : pickers) {
			// Blocks focus on each wheel's inner text field, so the wheels are changed by
			// scrolling and not by typing.
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		}

		// One listener serves all five wheels; it tells them apart by identity, and the final else
		// branch treats any other picker as the minute wheel.
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker == yearPicker) {
					// The day is set to 1 before the year or month, so the lenient Calendar cannot
					// roll over. For example, on 31 Jan, picking month 2 with day 31 still set
					// would give 3 Mar (2 Mar in a leap year); with day 1 it gives 1 Feb.
					selectedCalendar.set(Calendar.DAY_OF_MONTH, 1);
					selectedCalendar.set(Calendar.YEAR, newVal);
				} else if (picker == monthPicker) {
					selectedCalendar.set(Calendar.DAY_OF_MONTH, 1);
					selectedCalendar.set(Calendar.MONTH, newVal - 1);
				} else if (picker == dayPicker) {
					selectedCalendar.set(Calendar.DAY_OF_MONTH, newVal);
				} else if (picker == hourPicker) {
					selectedCalendar.set(Calendar.HOUR_OF_DAY, newVal);
				} else {
					selectedCalendar.set(Calendar.MINUTE, newVal);
				}
				// 换年或换月时尽量保留原来的日
				if (picker == yearPicker || picker == monthPicker) {
					// dayPicker still shows the previous day, because updatePickers has not run
					// yet. For 31 Jan moved to February 2023, this gives min(31, 28) = 28, so the
					// result is 28 Feb.
					int day = Math.min(dayPicker.getValue(),
							selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
				}
				// Clamping must come before updatePickers, because the wheel ranges are derived
				// from the clamped selection.
				clampSelected();
				updatePickers();
			}
		};
		for (NumberPicker picker : pickers) {
			picker.setOnValueChangedListener(changeListener);
		}

		datePickerDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialog.dismiss();
			}
		});
		datePickerDialog.findViewById(R.id.tv_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm reports selectedCalendar, which may differ from what the wheels show
				// only if a wheel was never touched since show.
				handler.handle(sdf.format(selectedCalendar.getTime()));
				datePickerDialog.dismiss();
			}
		});
	}

	/**
	 * 选择的时间限制在可选范围内
	 */
	private void clampSelected() {
		// Compares the full instant, including seconds, so a selection a few seconds outside the
		// range snaps to the exact boundary.
		if (selectedCalendar.before(startCalendar)) {
			selectedCalendar.setTime(startCalendar.getTime());
		} else if (selectedCalendar.after(endCalendar)) {
			selectedCalendar.setTime(endCalendar.getTime());
		}
	}

	/**
	 * 按当前选中时间和可选范围设置各滚轮的取值范围和值
	 */
	private void updatePickers() {
		int year = selectedCalendar.get(Calendar.YEAR);
		int month = selectedCalendar.get(Calendar.MONTH) + 1;
		int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = selectedCalendar.get(Calendar.MINUTE);
		int startYear = startCalendar.get(Calendar.YEAR);
		int startMonth = startCalendar.get(Calendar.MONTH) + 1;
		int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
		int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
		int endYear = endCalendar.get(Calendar.YEAR);
		int endMonth = endCalendar.get(Calendar.MONTH) + 1;
		int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
		int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);

		// Each flag holds only if every larger field also equals the boundary, so a smaller wheel
		// is limited only when all larger wheels sit on that boundary. For example, with start
		// 2024-03-15 10:30 and selection 2024-03-20 08:00, only the year and month are at the
		// start, so days run 15..max and hours run 0..23.
		boolean atStartYear = year == startYear;
		boolean atEndYear = year == endYear;
		boolean atStartMonth = atStartYear && month == startMonth;
		boolean atEndMonth = atEndYear && month == endMonth;
		boolean atStartDay = atStartMonth && day == startDay;
		boolean atEndDay = atEndMonth && day == endDay;
		boolean atStartHour = atStartDay && hour == startHour;
		boolean atEndHour = atEndDay && hour == endHour;

		setRange(yearPicker, startYear, endYear, year);
		setRange(monthPicker, atStartYear ? startMonth : 1, atEndYear ? endMonth : 12, month);
		setRange(dayPicker, atStartMonth ? startDay : 1,
				atEndMonth ? endDay : selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), day);
		setRange(hourPicker, atStartDay ? startHour : 0, atEndDay ? endHour : 23, hour);
		setRange(minutePicker, atStartHour ? startCalendar.get(Calendar.MINUTE) : 0,
				atEndHour ? endCalendar.get(Calendar.MINUTE) : 59, minute);
	}

	/**
	 * Sets a wheel's range and value in an order that the NumberPicker accepts whatever the
	 * previous range was.
	 */
	private void setRange(NumberPicker picker, int min, int max, int value) {
		// 先放宽范围再设置，避免新旧范围不相交时出错
		picker.setMinValue(Math.min(min, picker.getMinValue()));
		// Example: an old range of 1..31 and a new one of 15..28 first widen to 1..31, then narrow
		// to 15..28. The value is set only after the final range is in place.
		picker.setMaxValue(Math.max(max, picker.getMaxValue()));
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// Wrapping is reapplied last, after the final range is set.
		picker.setWrapSelectorWheel(canLoop);
	}

	/**
	 * 设置显示日期（年月日）和/或时间（时分）滚轮
	 */
	public void showSpecificTime(boolean showDate, boolean showTime) {
		// GONE also removes the hidden columns from the layout, so the visible wheels take their
		// space.
		int dateVisibility = showDate ? View.VISIBLE : View.GONE;
		int timeVisibility = showTime ? View.VISIBLE : View.GONE;
		yearLay.setVisibility(dateVisibility);
		monthLay.setVisibility(dateVisibility);
		dayLay.setVisibility(dateVisibility);
		hourLay.setVisibility(timeVisibility);
		minuteLay.setVisibility(timeVisibility);
	}

	/**
	 * 设置滚轮是否循环滚动
	 */
	public void setIsLoop(boolean isLoop) {
		// The wheels get the value now, and canLoop keeps it for later range rebuilds.
		canLoop = isLoop;
		yearPicker.setWrapSelectorWheel(isLoop);
		monthPicker.setWrapSelectorWheel(isLoop);
		dayPicker.setWrapSelectorWheel(isLoop);
		hourPicker.setWrapSelectorWheel(isLoop);
		minutePicker.setWrapSelectorWheel(isLoop);
	}

	/**
	 * 弹出选择框，选中time（"yyyy-MM-dd HH:mm"，超出范围时取最近的边界）
	 */
	public void show(String time) {
		// If the string cannot be parsed, date stays null and the current time is used instead.
		Date date = null;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		selectedCalendar.setTime(date == null ? new Date() : date);
		// A time outside the range becomes the nearest boundary. For example, "2030-01-01 00:00"
		// with an end of 2025-12-31 23:59 opens at the end.
		clampSelected();
		updatePickers();
		datePickerDialog.show();
	}
}
