/*
 * Offers three choices: login, guest login and register. Whichever is clicked, its view id is
 * forwarded to the shared OnDialogClickListener. The dialog never dismisses itself on these
 * clicks, so closing it is up to the listener, and outside touches do not cancel it.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvato.vsns.hairbotox.R;

public class LoginPrepareDialog extends Dialog implements android.view.View.OnClickListener {

	private View mBtnLogin;
	private View mBtnGuestLogin;
	private View mBtnRegister;

	private BaseDialog.OnDialogClickListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initailizeView();
		// Outside touches are ignored, so the dialog closes only through the back key or a dismiss
		// from the listener.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}

	public LoginPrepareDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mListener = l;
	}

	private void initailizeView() {

		View v = getLayoutInflater().inflate(R.layout.dialog_login_prepare, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);

		mBtnLogin = findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(this);

		mBtnGuestLogin = findViewById(R.id.tvGeustLogin);
		mBtnGuestLogin.setOnClickListener(this);

		mBtnRegister = findViewById(R.id.tvRegister);
		mBtnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
		case R.id.tvGeustLogin:
		case R.id.tvRegister:
			// Unlike the login-form dialogs, there is no dismiss here; the dialog stays up until
			// the listener closes it.
			mListener.onClickButton(v.getId());
			break;
		}
	}

}
