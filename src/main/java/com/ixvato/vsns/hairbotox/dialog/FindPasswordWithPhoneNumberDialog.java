/*
 * Runs a phone-number check before password recovery. The user types a number, asks
 * CertificationManager to send a code, types the code and confirms it; only then may OK pass the
 * number to the listener. mIsCertified is the gate between these steps: editing the number resets
 * it, and it becomes true only when the typed code equals CertificationManager.getCode(). Cancel
 * and email login report their ids to the listener and close the dialog. OK without certification
 * shows a toast and leaves the dialog open.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.manager.CertificationManager;

public class FindPasswordWithPhoneNumberDialog extends Dialog implements android.view.View.OnClickListener{
	private View vTransferNum;
	private View vTransferNumResend;
	private TextView btnResend;
	private TextView btnTransferNum;
	private View btnOk;
	private View btnELogin;
	private TextView btnCertificationOk;
	private View btnCancel;
	private EditText etPhoneNum;
	private EditText etCertificationNum;
	private BaseDialog.OnDialogClickListener mListener;
	/**
	 * The gate for OK. It starts false in onCreate, is cleared by any edit of the number and is
	 * set true only by a matching code.
	 */
	private Boolean mIsCertified;
	private CertificationManager mCertificationManager;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		setCanceledOnTouchOutside(false);
		// Created after the views but before any click can arrive, and the transfer and resend
		// handlers depend on it.
		mCertificationManager = new CertificationManager(mContext);
		mIsCertified = false;
		super.onCreate(savedInstanceState);
	}

	public FindPasswordWithPhoneNumberDialog(Context context, BaseDialog.OnDialogClickListener l) {
		super(context);
		mContext = context;
		mListener = l;
	}

	private void initailizeView() {
		View v = 
				getLayoutInflater().inflate(R.layout.dialog_find_password_with_phonenumber, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		etPhoneNum = (EditText) findViewById(R.id.inputPhoneNum);

		etPhoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 번호가 바뀌면 다시 인증해야 한다
				mIsCertified = false;
				// Re-evaluates whether a code may be requested for the new number.
				setEnableBtn();
			}
		});

		// Rejects the whole inserted chunk if any character is not a letter or digit, or is a
		// space. Pasting "010-1234" is dropped entirely because of the dash, while "0101234" is
		// accepted. Returning null keeps the input unchanged.
		etPhoneNum.setFilters(new InputFilter[] { new InputFilter() {

			/**
			 * 키보드 Pattern Filter
			 * 특수문자, 공백문자는 필터링
			 */
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i)) || Character.isSpaceChar(source.charAt(i))) {
						return "";
					}
				}

				return null;
			}
		} });

		vTransferNum = findViewById(R.id.layoutTransferNum);
		vTransferNumResend = findViewById(R.id.layoutTransferNumResend);

		btnTransferNum = (TextView) findViewById(R.id.tvTransferNum);
		btnTransferNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests a code for the typed number with the purpose "find", then swaps the
				// send row for the resend row.
				mCertificationManager.cetify(etPhoneNum.getText().toString(), "find");
				vTransferNum.setVisibility(View.GONE);
				vTransferNumResend.setVisibility(View.VISIBLE);
			}
		});

		etCertificationNum = (EditText) findViewById(R.id.inputCertificationNum);

		btnResend = (TextView) findViewById(R.id.tvResend);
		btnResend.setOnClickListener(this);

		btnCertificationOk = (TextView) findViewById(R.id.tvCertificationOk);
		btnCertificationOk.setOnClickListener(this);


		btnELogin = findViewById(R.id.btnEmailLogin);
		btnELogin.setOnClickListener(this);

		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * Sending a code is allowed only once the number has at least two characters: "0" leaves the
	 * button disabled and "01" enables it.
	 */
	public void setEnableBtn(){
		boolean isInput = false;
		isInput = etPhoneNum.getText().toString().length() > 1 ? true : false;

		if(isInput)
			btnTransferNum.setEnabled(true);
		else
			btnTransferNum.setEnabled(false);
	}

	/**
	 * Fills the code field from outside the dialog and moves the cursor to its end.
	 */
	public void setCertificationNum(String certificationNumber) {
		etCertificationNum.setText(certificationNumber);
		etCertificationNum.setSelection(etCertificationNum.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
		case R.id.btnEmailLogin:
			mListener.onClickButton(v.getId());
			dismiss();
			break;
		case R.id.tvOk:
			if (mIsCertified) {
				mListener.onClickButton(v.getId(), etPhoneNum.getText().toString());
				dismiss();
			} else 
				Toast.makeText(mContext, R.string.need_to_certify, Toast.LENGTH_LONG).show();
			break;

		case R.id.tvCertificationOk:
			String code = mCertificationManager.getCode();
			// A null code means CertificationManager holds no code. The match is exact, so a code
			// with extra spaces fails.
			if (code == null || !code.equals(etCertificationNum.getText().toString())) {
				Toast.makeText(mContext, R.string.fail_to_certify, Toast.LENGTH_LONG).show();
				mIsCertified = false;
			} else {
				Toast.makeText(mContext, R.string.success_certify, Toast.LENGTH_LONG).show();
				mIsCertified = true;
			}
			break;
		case R.id.tvResend:
			// Sends the request again for the number now in the field; mIsCertified is left as it
			// is.
			mCertificationManager.cetify(etPhoneNum.getText().toString(), "find");
			break;
		}
	}


}
