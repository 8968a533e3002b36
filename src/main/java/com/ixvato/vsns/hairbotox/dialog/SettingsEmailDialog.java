/*
 * Shows a single email field whose title and message read as registering a new address or changing
 * the current one, depending on the flag given at construction. On OK with non-blank input the
 * text goes to the listener; blank input instead opens a BaseDialog prompt. Every click ends by
 * closing this dialog.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

public class SettingsEmailDialog extends Dialog implements View.OnClickListener{

	private EditText etEmail;
	private View btnOk;
	private View btnCancel;
	
	private BaseDialog.OnDialogClickListener mListener;
	
	/**
	 * Chooses the register wording when true and the change-account wording when false.
	 */
	private boolean mIsRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		initailizeView();
        
		super.onCreate(savedInstanceState);
	}
	
	public SettingsEmailDialog(Context context, boolean isRegister, BaseDialog.OnDialogClickListener l) {
		super(context);
        mIsRegister = isRegister;
		mListener = l;
	}

	private void initailizeView() {
		LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.dialog_settings_email, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.setContentView(v);
		
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.windowAnimations = R.style.BaseDialogAnimation;
        this.getWindow().setAttributes(params);
        
        etEmail = (EditText)v.findViewById(R.id.inputEmail);
        
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
		
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);

        TextView tvTitle = (TextView)findViewById(R.id.tvDialogTitle);
        tvTitle.setText((mIsRegister) ? R.string.register_email : R.string.change_email_account);

        TextView tvText = (TextView)findViewById(R.id.tvDialogText);
        tvText.setText((mIsRegister) ? R.string.register_email_message : R.string.change_email_account_message);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvOk:
			// trim() makes input of only spaces count as empty, but the listener receives the
			// untrimmed text.
			if( etEmail.getText().toString().trim().length() < 1){
				BaseDialog dialog = new BaseDialog( getContext(), R.string.email_input_message, new int[] { R.string.ok } );
				dialog.show();
				// This break leaves only the switch, so the dismiss below still closes this dialog
				// behind the prompt.
				break;
			}
			mListener.onClickButton(v.getId(),
					etEmail.getText()
							.toString());
			break;
		default:
			break;
		}
		// Reached for cancel, OK and any other id, so this dialog never stays open after a click.
		dismiss();
	}

}
