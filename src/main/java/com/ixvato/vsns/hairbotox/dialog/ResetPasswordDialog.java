/*
 * Shows a dialog for choosing a new password for the phone number given at construction. Cancel
 * only notifies the listener. OK requires at least six characters and a matching confirmation,
 * showing a message and stopping on the first check that fails. When both pass, the phone number
 * and password go to the listener. The dialog never dismisses itself, so the listener must close
 * it.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixvato.vsns.hairbotox.R;

public class ResetPasswordDialog extends Dialog implements View.OnClickListener {
	private EditText etPassword = null;
	private EditText etRePassword = null;
	private View btnOk = null;
	private View btnCancel = null;
	/**
	 * Not shown or edited here; it is only passed back to the listener with the new password on
	 * OK.
	 */
	private String mPhoneNumber;
	
	private BaseDialog.OnDialogClickListener mListener = null;
	
	public ResetPasswordDialog(Context context, String phoneNumber, BaseDialog.OnDialogClickListener l) {
		super(context);
		mPhoneNumber = phoneNumber;
		mListener = l;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		
		// Outside touches are ignored, so only the buttons or back can end the dialog.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}
	
	private void initailizeView() {
		View v = getLayoutInflater().inflate(R.layout.dialog_reset_password, null);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		
		etPassword = (EditText) findViewById(R.id.inputPassword);
		etRePassword = (EditText) findViewById(R.id.inputRePassword);
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			// Reports cancel without closing; closing is up to the listener.
			mListener.onClickButton(v.getId());
			break;
		case R.id.tvOk:
			String password = etPassword.getText().toString();
			String rePassword = etRePassword.getText().toString();
			
			// A five-character password is rejected; six or more passes to the match check.
			if (password.length() < 6) {
				BaseDialog dialog = new BaseDialog(getContext(), R.string.password_limitation, new int[]{R.string.ok});
				dialog.show();
				break;
			}
			if (!password.equals(rePassword)) {
				BaseDialog dialog = new BaseDialog(getContext(), R.string.password_mismatch, new int[]{R.string.ok});
				dialog.show();
				// Clears only the confirmation so the first entry can be reused.
				etRePassword.setText("");
				break;
			}
			
			// Arguments are the view id, the phone number and the new password, in that order.
			mListener.onClickButton(v.getId(), mPhoneNumber, password);
			
			break;
		default:
			break;
		}
	}
}
