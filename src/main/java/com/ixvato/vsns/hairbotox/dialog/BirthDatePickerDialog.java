package com.ixvato.vsns.hairbotox.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 생일을 고르는 날짜 Dialog<br>
 *
 * 오늘 이후의 날짜는 고를 수 없다. monthOfYear는 0부터 시작한다.
 */
public class BirthDatePickerDialog extends DatePickerDialog {

	public BirthDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);

		getDatePicker().setMaxDate(System.currentTimeMillis());
	}
}
