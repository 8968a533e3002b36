/*
 * Shows a dialog of four radio buttons for choosing a report reason, with OK and cancel. The first
 * option starts out checked, and a shared listener keeps a single option checked. OK passes the
 * string resource id for the chosen reason to the listener. Any button closes the dialog.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ixvato.vsns.hairbotox.R;

public class ReportDialog extends Dialog implements View.OnClickListener {
	private RadioButton[] mRadioBtns = null;
	private View mBtnOk = null;
	private View mBtnCancel = null;
	private BaseDialog.OnDialogClickListener mListener = null;
	/**
	 * Matched to the radio buttons by index: button 0 maps to the first entry, button 3 to the
	 * last.
	 */
	private int[] mReasonString = {R.string.reason_sexual, R.string.reason_advertisement, R.string.reason_privacy, R.string.reason_curse};
	
	public ReportDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mListener = l;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}
	
	private void initailizeView() {
		View v = getLayoutInflater().inflate(R.layout.dialog_report, null);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(v);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		
		mRadioBtns = new RadioButton[4];
		mRadioBtns[0] = (RadioButton) findViewById(R.id.rb1);
		mRadioBtns[1] = (RadioButton) findViewById(R.id.rb2);
		mRadioBtns[2] = (RadioButton) findViewById(R.id.rb3);
		mRadioBtns[3] = (RadioButton) findViewById(R.id.rb4);
		for (int i = 0; i < mRadioBtns.length; i++) {
			// Starts with only the first option checked, so OK has a reason even if the user
			// changes nothing.
			mRadioBtns[i].setChecked((i == 0) ? true : false);
			mRadioBtns[i].setOnCheckedChangeListener(mCheckedListenr);
		}
		mBtnOk = findViewById(R.id.tvOk);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = findViewById(R.id.tvCancel);
		mBtnCancel.setOnClickListener(this);
	}
	
	// Keeps only the most recently checked radio button selected
	private CompoundButton.OnCheckedChangeListener mCheckedListenr = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Acts only on a check; the setChecked(false) calls made in the loop fire this
			// listener with false and do nothing, which stops the calls from repeating.
			if (isChecked) {
				for (int i = 0; i < mRadioBtns.length; i++) {
					mRadioBtns[i].setChecked(buttonView.getId() == mRadioBtns[i].getId());
				}
			}
		}
	};
	/**
	 * Replaces the listener given to the constructor; OK results go to whichever was set last.
	 */
	public void setOnDialogClickListener(BaseDialog.OnDialogClickListener l) {
		mListener = l;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOk:
			int i;
			// Stops at the first checked button; if the third is checked, i is 2 and the reason
			// sent is reason_privacy.
			for (i = 0; i < mRadioBtns.length; i++) {
				if (mRadioBtns[i].isChecked()) {
					break;
				}
			}
			mListener.onClickButton(v.getId(), mReasonString[i]);
			break;
		default:
			break;
		}
		
		// Runs for every click, so cancel closes the dialog without calling the listener.
		dismiss();
	}
}
