package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 서버 통신 중에 보여주는 진행 표시 Dialog<br>
 *
 * 투명한 창 가운데에 회전하는 ProgressBar만 보인다. 바깥을 눌러도 닫히지 않고, Back 키로만 닫힌다.
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setContentView(new ProgressBar(getContext()));
		setCanceledOnTouchOutside(false);
	}
}
