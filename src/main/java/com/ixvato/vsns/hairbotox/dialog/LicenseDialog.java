/*
 * Shows a caller-chosen string resource in the license layout, inside an untitled, transparent
 * dialog that uses the shared BaseDialogAnimation.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

public class LicenseDialog extends Dialog {

	private Context mContext;
	
	/**
	 * String resource id for the body. A value of 0 or less leaves the layout's own text
	 * unchanged.
	 */
	private int mTextResId;

	public LicenseDialog(Context context, int textResId) {
		super(context);
		mContext = context;
		
		mTextResId = textResId;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initailizeView();
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {
		View v = getLayoutInflater().inflate(R.layout.dialog_license, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);
		
		// Android resource ids are positive, so 0 serves as "no text given" and skips the lookup.
		if (mTextResId > 0){
			TextView tvLicense = (TextView) v.findViewById(R.id.tvLicense);
			tvLicense.setText(mTextResId);
		}
	}

}
