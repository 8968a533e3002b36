/*
 * Collects an email and a password. OK packs them into a new User and passes it to the listener
 * with the tvOk id, leaving the dialog open, so closing it then rests with the listener. The other
 * four controls (cancel, the guest-login link, the find-password link and the phone-login button)
 * report only their id and then dismiss. The keyboard is forced visible, and outside touches do
 * not cancel the dialog.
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
import android.widget.EditText;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.model.User;

public class LoginWithEmailDialog extends Dialog implements android.view.View.OnClickListener {

	private EditText etEmail;
	private EditText etPassword;

	private TextView tvLinkGuestLogin;
	private TextView tvFindPassword;

	private View btnPLogin;

	private View btnCancel;
	private View btnOk;

	private BaseDialog.OnDialogClickListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initailizeView();
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}

	public LoginWithEmailDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mListener = l;
	}

	private void initailizeView() {

		View v = getLayoutInflater().inflate(R.layout.dialog_login_with_email, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Shows the keyboard on open so the email field can be typed into at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);

		etEmail = (EditText) findViewById(R.id.inputEmail);
		etPassword = (EditText) findViewById(R.id.inputPassword);

		tvLinkGuestLogin = (TextView) findViewById(R.id.linkGuestLogin);
		tvLinkGuestLogin.setOnClickListener(this);

		tvFindPassword = (TextView) findViewById(R.id.linkFindPassword);
		tvFindPassword.setOnClickListener(this);

		btnPLogin = findViewById(R.id.btnPhoneLogin);
		btnPLogin.setOnClickListener(this);
		
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);

		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
		case R.id.linkGuestLogin:
		case R.id.linkFindPassword:
		case R.id.btnPhoneLogin:

			// The listener runs while the dialog is still showing; dismiss follows right after, so
			// the listener can open another dialog, such as the phone login, without this one
			// remaining.
			mListener.onClickButton(v.getId());
			dismiss();
			break;

		case R.id.tvOk:
			// Field text is copied exactly as typed. Empty fields give empty strings, because no
			// validation happens here.
			User user = new User();
			user.setEmail(etEmail.getText().toString());
			user.setPassword(etPassword.getText().toString());

			// This uses the two-argument onClickButton that carries the User, and it does not
			// dismiss, so a failed login can leave the form open with its input intact.
			mListener.onClickButton(v.getId(), user);

			break;
		}
	}
}
