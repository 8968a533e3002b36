/*
 * Runs a sign-up form as a dialog: an id, a birth date from a date picker, a phone number, a
 * password typed twice, consent boxes and an optional SMS code check. Text watchers call
 * setEnableBtn to enable the send-code button once the fields hold enough text. Editing the phone
 * number clears any earlier verification. OK checks consent, password length, password match and,
 * when certification is required, verification, in that order. It then builds a User and hands it
 * to the listener. Cancel and a confirmed back press report tvCancel instead.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.DatePickerDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.manager.CertificationManager;

public class RegisterDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private EditText etId = null;
	private TextView etBirth = null;
	private EditText etPhoneNum = null;
	private EditText etPassword = null;
	private EditText etRePassword = null;
	private EditText etCertificationNum = null;
	private CheckBox cBoxBirth = null;
	private CheckBox cBoxPhoneNum = null;
	private CheckBox cBoxAccess = null;
	private CheckBox cBoxMyInfo = null;
	private TextView btnTransferNum = null;
	private TextView btnResend = null;
	private TextView btnCertificationOk = null;
	private View btnOk = null;
	private View btnCancel = null;
	private TextView tvAccessTerm = null;
	private TextView tvMyinfoAgree = null;
	private View vTransferNum = null;
	private View vTransferNumResend = null;
	/**
	 * Set once by the constructor; decides whether the code rows are shown and whether OK demands
	 * verification.
	 */
	private Boolean mNeedCertified = null;
	/**
	 * Null until onCreate sets it false; only a matching code entry sets it true, and any phone
	 * edit or failed entry clears it.
	 */
	private Boolean mIsCertified = null;
	/**
	 * Stays null until the date picker reports a date; it holds the stored form, while the birth
	 * field shows a shorter one.
	 */
	private String mBirthDay;

	private BaseDialog.OnDialogClickListener mListener = null;

	/**
	 * Shared by the id, birth, password and re-password fields so each edit re-checks the
	 * send-code button.
	 */
	TextWatcher tWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			setEnableBtn();
		}
	};

	private CertificationManager mCertificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate because requestWindowFeature inside must come before content
		// is set.
		initailizeView();

		setCanceledOnTouchOutside(false);
		mCertificationManager = new CertificationManager(mContext);
		mIsCertified = false;
		super.onCreate(savedInstanceState);
	}

	public RegisterDialog(Context context, boolean needCertified,
			BaseDialog.OnDialogClickListener l) {
		super(context);
		mContext = context;
		mNeedCertified = needCertified;
		mListener = l;
	}

	private void initailizeView() {
		View v = getLayoutInflater().inflate(R.layout.dialog_register, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		etId = (EditText) findViewById(R.id.inputId);
		etId.addTextChangedListener(tWatcher);
		etBirth = (TextView) findViewById(R.id.inputBirth);
		etBirth.addTextChangedListener(tWatcher);
		etBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Months are zero-based in DatePickerDialog, so 5 - 1 opens the picker on 2 May
				// 2014.
				BirthDatePickerDialog bd = new BirthDatePickerDialog(
						getContext(), listener, 2014, 5 - 1, 2);
				bd.show();
			}
		});
		etPhoneNum = (EditText) findViewById(R.id.inputPhoneNum);
		etPhoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setEnableBtn();
				// A changed number invalidates any code already confirmed, so verification must be
				// repeated for the new number.
				mIsCertified = false;
				etCertificationNum.setText("");
				// Puts the send-code row back and hides the resend row, returning the code flow to
				// its first step.
				vTransferNum.setVisibility((mNeedCertified) ? View.VISIBLE
						: View.GONE);
				vTransferNumResend.setVisibility(View.GONE);
			}
		});
		// Rejects any input containing characters other than letters and digits
		etPhoneNum.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))
							|| Character.isSpaceChar(source.charAt(i)))
						return "";
				}
				return null;
			}
		} });
		etPassword = (EditText) findViewById(R.id.inputPassword);
		etPassword.addTextChangedListener(tWatcher);
		etRePassword = (EditText) findViewById(R.id.inputRePassword);
		etRePassword.addTextChangedListener(tWatcher);
		cBoxBirth = (CheckBox) findViewById(R.id.cbBirth);
		cBoxBirth.setChecked(false);
		cBoxBirth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
		cBoxPhoneNum = (CheckBox) findViewById(R.id.cbPhoneNum);
		cBoxPhoneNum.setChecked(false);
		cBoxPhoneNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
		cBoxAccess = (CheckBox) findViewById(R.id.cbAccess);
		cBoxAccess.setChecked(false);
		cBoxAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
		cBoxMyInfo = (CheckBox) findViewById(R.id.cbMyInfo);
		cBoxMyInfo.setChecked(false);
		cBoxMyInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
		vTransferNum = findViewById(R.id.layoutTransferNum);
		// When certification is not required, the code rows stay hidden, and OK skips the
		// verification check.
		vTransferNum.setVisibility((mNeedCertified) ? View.VISIBLE : View.GONE);
		vTransferNumResend = findViewById(R.id.layoutTransferNumResend);
		btnTransferNum = (TextView) findViewById(R.id.tvTransferNum);
		btnTransferNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for a code for the typed number, then swaps to the resend row and moves
				// focus to the code field.
				mCertificationManager.cetify(etPhoneNum.getText().toString(),
						"create");
				vTransferNum.setVisibility(View.GONE);
				vTransferNumResend.setVisibility(View.VISIBLE);
				etCertificationNum.requestFocus();
			}
		});
		etCertificationNum = (EditText) findViewById(R.id.inputCertificationNum);
		tvAccessTerm = (TextView) findViewById(R.id.tvAccessTerm);
		tvAccessTerm.setOnClickListener(this);
		tvMyinfoAgree = (TextView) findViewById(R.id.tvPrivacyPolicy);
		tvMyinfoAgree.setOnClickListener(this);
		btnResend = (TextView) findViewById(R.id.tvResend);
		btnResend.setOnClickListener(this);
		btnCertificationOk = (TextView) findViewById(R.id.tvCertificationOk);
		btnCertificationOk.setOnClickListener(this);
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOk:
			String password = etPassword.getText().toString();
			String rePassword = etRePassword.getText().toString();
			// Both the terms box and the privacy box must be checked; each failed check shows its
			// message and stops before the later checks.
			if (!cBoxAccess.isChecked() || !cBoxMyInfo.isChecked()) {
				BaseDialog dialog = new BaseDialog(getContext(),
						R.string.terms_conditions_and_privacy_policy,
						new int[] { R.string.ok });
				dialog.show();
				break;
			}
			// Six characters is the minimum: "abc12" (length 5) is rejected, "abc123" passes.
			if (password.length() < 6) {
				BaseDialog dialog = new BaseDialog(getContext(),
						R.string.password_limitation, new int[] { R.string.ok });
				dialog.show();
				break;
			}
			if (!password.equals(rePassword)) {
				BaseDialog dialog = new BaseDialog(getContext(),
						R.string.password_mismatch, new int[] { R.string.ok });
				dialog.show();
				// Only the confirmation is cleared, so the user retypes it against the kept
				// password.
				etRePassword.setText("");
				break;
			}
			if (mNeedCertified && !mIsCertified) {
				Toast.makeText(getContext(), R.string.need_to_certify,
						Toast.LENGTH_LONG).show();
				break;
			}

			// The dialog stays open after OK; the listener receives the built User and decides
			// what happens next.
			User user = new User();
			user.setName(etId.getText().toString());
			user.setPassword(etPassword.getText().toString());
			user.setBirthday(mBirthDay);
			user.setPhoneNumber(etPhoneNum.getText().toString());
			// Visibility choices are stored as 1 for checked and 0 for unchecked.
			user.setBirthDayOpen(cBoxBirth.isChecked() ? 1 : 0);
			user.setPhoneNumberOpen(cBoxPhoneNum.isChecked() ? 1 : 0);
			user.setLevel(Const.USER_LEVEL_4);
			mListener.onClickButton(v.getId(), user);
			break;
		case R.id.tvCancel:
			mListener.onClickButton(v.getId());
			// Unlike OK, cancel closes this dialog itself after notifying the listener.
			dismiss();
			break;
		case R.id.tvResend:
			mCertificationManager.cetify(etPhoneNum.getText().toString(),
					"create");
			break;
		case R.id.tvCertificationOk:
			String code = mCertificationManager.getCode();
			// A null code from the manager counts as a failure, as does any text that differs from
			// it.
			if ((code != null) && code.equals(etCertificationNum.getText().toString())) {
				Toast.makeText(getContext(), R.string.success_certify,
						Toast.LENGTH_LONG).show();
				mIsCertified = true;
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard only on success, so a failed attempt keeps it up for
				// retyping.
				imm.hideSoftInputFromWindow(etCertificationNum.getWindowToken(), 0);
			} else {
				Toast.makeText(getContext(), R.string.fail_to_certify,
						Toast.LENGTH_LONG).show();
				mIsCertified = false;
			}
			break;
		case R.id.tvAccessTerm:
			WebDialog accessTermDialog = new WebDialog(
					mContext,
					"http://terms.example/wordpress/rules/rules_first.php");
			accessTermDialog.show();
			break;
		case R.id.tvPrivacyPolicy:
			WebDialog privacyPolicyDialog = new WebDialog(
					mContext,
					"http://terms.example/wordpress/rules/rules_second.php");
			privacyPolicyDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Overrides back without calling super, so back never closes the form directly; a
		// cancel/ok prompt appears instead.
		final BaseDialog dialog = new BaseDialog(mContext,
				R.string.cancel_register, new int[] { R.string.cancel,
						R.string.ok });
		dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
			@Override
			public void onClickButton(int resId, Object... results) {
				switch (resId) {
				case R.string.ok:
					// Confirming is reported to the listener the same way as tapping cancel.
					mListener.onClickButton(R.id.tvCancel);
					RegisterDialog.this.dismiss();
					// falls through to close the confirmation dialog as well
				case R.string.cancel:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Only the send-code button is gated here; OK is never disabled. The id needs one character,
	 * while phone, password, confirmation and birth text each need at least two, so a one-digit
	 * phone keeps the button off.
	 */
	public void setEnableBtn() {
		boolean isInputId = false;
		boolean isInputPhoneNum = false;
		boolean isInputPassword = false;
		boolean isInputRePassword = false;
		boolean isInputBirth = false;
		if (etId.getText().toString().length() > 0)
			isInputId = true;
		if (etPhoneNum.getText().toString().length() > 1)
			isInputPhoneNum = true;
		if (etPassword.getText().toString().length() > 1)
			isInputPassword = true;
		if (etRePassword.getText().toString().length() > 1)
			isInputRePassword = true;
		if (etBirth.getText().toString().length() > 1)
			isInputBirth = true;
		if (isInputId && isInputPhoneNum && isInputPassword
				&& isInputRePassword && isInputBirth)
			btnTransferNum.setEnabled(true);
		else
			btnTransferNum.setEnabled(false);
	}

	/**
	 * Fills the code field from outside and puts the cursor at its end, so "123456" leaves the
	 * selection at 6.
	 */
	public void setCertificationNum(String certificationNumber) {
		etCertificationNum.setText(certificationNumber);
		etCertificationNum.setSelection(etCertificationNum.length());
	}

	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Adds 1 to the zero-based month: picking 2 May gives monthOfYear 4, shown and saved
			// as month 5.
			etBirth.setText(getContext().getString(R.string.display_date_format, (monthOfYear + 1), dayOfMonth));
			mBirthDay = getContext().getString(R.string.save_date_format, year, (monthOfYear + 1), dayOfMonth);
		}
	};
}
