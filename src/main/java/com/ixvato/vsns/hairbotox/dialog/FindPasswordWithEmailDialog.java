/*
 * Asks for an email address and hands it to the listener given to the constructor when tvSendEmail
 * is tapped. Touching outside the dialog does not close it. Every click routed to onClick
 * dismisses it once the listener returns.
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

public class FindPasswordWithEmailDialog extends Dialog implements android.view.View.OnClickListener{
	private View btnSendEmail;
	private BaseDialog.OnDialogClickListener mListener;
	private EditText etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		// Only an explicit click closes the dialog; touching outside does not.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}

	public FindPasswordWithEmailDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mListener = l;
	}

	private void initailizeView() {
		View v = 
				getLayoutInflater().inflate(R.layout.dialog_find_password_with_email, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		// Shows the keyboard right away so the address can be typed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		etEmail = (EditText) findViewById(R.id.inputEmail);

		btnSendEmail = findViewById(R.id.tvSendEmail);
		btnSendEmail.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSendEmail:
			// Passes the typed text as it is, even when empty; no format check is done here.
			mListener.onClickButton(v.getId(), etEmail.getText().toString());
			break;
		}

		dismiss();
	}

}
