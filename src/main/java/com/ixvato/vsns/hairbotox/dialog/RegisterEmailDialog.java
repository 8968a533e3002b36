/*
 * Shows a dialog asking for an email address, with a later button and a register button. Either
 * button passes its own view id and the current email text, which may be empty, to the listener
 * supplied at construction. The dialog never validates the text or closes itself; the listener
 * decides what to do.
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

public class RegisterEmailDialog extends Dialog implements View.OnClickListener {
	private EditText etEmail = null;
	private View btnLater = null;
	private View btnRegister = null;
	private String getEmail;
	
	private BaseDialog.OnDialogClickListener mListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window setup runs before super.onCreate because the no-title feature must be requested
		// before content is set.
		initailizeView();
		
		// Touching outside is ignored, so the user must pick one of the two buttons.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}
	
	public RegisterEmailDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mListener = l;
	}
	
	private void initailizeView() {
		View v = getLayoutInflater().inflate(R.layout.dialog_register_email, null);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		
		etEmail = (EditText) findViewById(R.id.inputEmail);
		btnLater = findViewById(R.id.tvLaterButton);
		btnLater.setOnClickListener(this);
		btnRegister = findViewById(R.id.tvRegisterButton);
		btnRegister.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvLaterButton:
		// Both buttons share one path; the listener tells them apart by the view id passed first.
		case R.id.tvRegisterButton:
			mListener.onClickButton(v.getId(), etEmail.getText().toString());
			break;
		default:
			break;
		}
	}
}
