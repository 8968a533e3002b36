/*
 * Collects a phone number in a dialog and, when the caller asks for it, requires the number to be
 * confirmed with a code before it is handed back. Typing the number enables the send button.
 * Sending asks CertificationManager to deliver a code and swaps the send row for a resend row, and
 * the code the user types is then compared with the one the manager holds. mIsCertified links
 * these steps: only a matching code sets it, any edit to the number clears it, and OK will not
 * finish while certification is needed but missing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.manager.CertificationManager;

public class ResetPhoneNumberVerifiedDialog extends Dialog implements View.OnClickListener{

	private Context mContext;
	
	private EditText etPhoneNum;
	private EditText etCertificationNum;
	private TextView btnResend;
	private TextView btnCertificationOk;
	private TextView btnTransferNum;
	private View vTransferNum;
	private View vTransferNumResend;
	private View btnOk;
	private View btnCancel;
	
	private BaseDialog.OnDialogClickListener mListener;
	
	private CertificationManager mCertificationManager;
	
	/**
	 * True only after a typed code matched the manager's code; any later edit to the phone number
	 * resets it.
	 */
	private boolean mIsCertified;
	
	/**
	 * When false, the send row stays hidden and OK returns the number without any code check.
	 */
	private boolean mNeedCertified;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		// Builds the view first, because initailizeView requests a no-title window and Android
		// accepts window features only before content is set.
		initailizeView();
        
        setCanceledOnTouchOutside(false);
        
        // The manager is created after the click listeners are attached, but before any click can
        // reach them.
        mCertificationManager = new CertificationManager(mContext);
		mIsCertified = false;
		
		super.onCreate(savedInstanceState);
	}
	
	public ResetPhoneNumberVerifiedDialog(Context context, boolean needCertified, BaseDialog.OnDialogClickListener l) {
		super(context);
        mContext = context;
        mNeedCertified = needCertified;
		mListener = l;
	}
	
	private void initailizeView() {
		LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.dialog_reset_phone_number_verified, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.setContentView(v);
		
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.windowAnimations = R.style.BaseDialogAnimation;
        this.getWindow().setAttributes(params);
        
        etPhoneNum = (EditText)findViewById(R.id.inputPhoneNum);
        etPhoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
               // A changed number has to be certified again.
               mIsCertified = false;
               setEnableBtn();
			}
		});
        // 문자/숫자 외 입력은 거부
        etPhoneNum.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                 // Returning an empty string drops the whole inserted range when any character is
                 // not a letter or digit, and returning null keeps it, so pasting "010 1234" is
                 // rejected entirely because of the space, not trimmed.
                 for (int i = start; i < end; i++) {
                	  if (!Character.isLetterOrDigit(source.charAt(i))||Character.isSpaceChar(source.charAt(i))) {
                          return "";
                     }
                 }
                 return null;
			}
        }});
        
        vTransferNum = findViewById(R.id.layoutTransferNum);
        vTransferNum.setVisibility(mNeedCertified ? View.VISIBLE : View.GONE);
        
        vTransferNumResend  =  findViewById(R.id.layoutTransferNumResend);
        
        btnTransferNum = (TextView)findViewById(R.id.tvTransferNum);
		btnTransferNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks the manager to send a code for the typed number, then shows the resend row
				// in place of the send row.
				mCertificationManager.cetify(etPhoneNum.getText().toString(), "find");
			    vTransferNum.setVisibility(View.GONE);
			    vTransferNumResend.setVisibility(View.VISIBLE);
			}
		});
		
		etCertificationNum = (EditText)findViewById(R.id.inputCertificationNum);
		btnResend = (TextView)findViewById(R.id.tvResend);
		btnResend.setOnClickListener(this);
		
		btnCertificationOk = (TextView)findViewById(R.id.tvCertificationOk);
		btnCertificationOk.setOnClickListener(this);
		
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
        
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}
	
	//전화번호 입력시 전송 버튼 활성화
	public void setEnableBtn(){
		boolean isInput = false;
		// Needs at least two characters: "0" leaves the send button disabled and "01" enables it.
		// This runs only from the text watcher, so until the first edit the button keeps the state
		// the layout gives it.
		isInput = etPhoneNum.getText().toString().length() > 1;
		if(isInput)btnTransferNum.setEnabled(true);
		else btnTransferNum.setEnabled(false);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvCancel:
			dismiss();
			break;
		case R.id.tvOk:
			// OK is blocked only when certification is required and not yet achieved; otherwise
			// the raw number text goes to the listener with R.id.tvOk as the id.
			if(mNeedCertified 
					&& !mIsCertified){
				Toast.makeText(getContext(), R.string.need_to_certify, Toast.LENGTH_LONG).show();
			} else {
				mListener.onClickButton(R.id.tvOk,
						etPhoneNum.getText()
								.toString());
				dismiss();
			}
			break;
		case R.id.tvCertificationOk:
			// A null code counts as a failure, and the match must be exact, with no trimming of
			// the typed text.
			String code = mCertificationManager.getCode();
			if(code!=null
					&& code.equals(etCertificationNum.getText().toString())){
				Toast.makeText(getContext(), R.string.success_certify, Toast.LENGTH_LONG).show();
				mIsCertified = true;
			} else {
				Toast.makeText(getContext(), R.string.fail_to_certify, Toast.LENGTH_LONG).show();
				mIsCertified =  false;
			}
			break;
		case R.id.tvResend:
			// Resend uses the current field text, which may differ from the number first sent;
			// editing it has already cleared mIsCertified.
			mCertificationManager.cetify(etPhoneNum.getText().toString(), "find");
			break;
		default:
			break;
		}
	}

	//인증번호 설정
	public void setCertificationNum(String certificationNumber) {
		// Moves the cursor to the end so further typing appends to the filled-in code.
		etCertificationNum.setText(certificationNumber);
		etCertificationNum.setSelection( etCertificationNum.length() );
	}

}
