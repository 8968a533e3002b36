/*
 * Builds a title-less popup whose buttons are created at runtime, one per string resource id
 * passed to the constructor, stacked in the layout's dialogContainer. Each button's view id is set
 * to its string id, so the optional listener learns which label was tapped. Any tap then dismisses
 * the dialog. When no ids are passed, a single OK button is shown.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

import java.util.ArrayList;

public class PopupDialog extends Dialog {
	private Context mContext;
	private BaseDialog.OnDialogClickListener mListener;
	private ArrayList<Integer> mButtonString;

	/**
	 * All generated buttons share this listener. When mListener is null, a tap only dismisses the
	 * dialog.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onClickButton(v.getId());

			// mInstance is declared after this listener, but it is assigned during construction,
			// before any click can run this line.
			mInstance.dismiss();
		}
	};
	
	private PopupDialog mInstance = this;

	public PopupDialog(Context context, int... features) {
		super(context);
		mContext = context;
		mButtonString = new ArrayList<Integer>();
		// features is an empty array when the constructor is called with no extra arguments, and
		// null only if a null array is passed explicitly. Duplicate ids are kept, which gives
		// buttons with equal view ids.
		if (features == null || features.length == 0)
			mButtonString.add(R.string.ok);
		else
			for (final int i : features) {
				mButtonString.add(i);
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {

		View view = getLayoutInflater().inflate(R.layout.dialog_popup, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		
		// Add button
		Resources res = mContext.getResources();
		LinearLayout container = (LinearLayout) view.findViewById(R.id.dialogContainer);
		for (int i = 0; i < mButtonString.size(); i++) {
			int resId = mButtonString.get(i);
			// Each button gets its own params, since a view keeps the object it is added with.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			// Only buttons after the first get a top margin. With three buttons, for example, the
			// gaps sit above the second and the third.
			params.topMargin = (i>0) ? (int) res.getDimension(R.dimen.default_margin) : 0;
			 
			TextView button = new TextView(mContext);
			button.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.dialog_text_size));
			button.setTextColor(res.getColorStateList(android.R.color.white));
			button.setText(resId);
			// Reusing the string id as the view id is what lets mBtnClickListener report the label
			// through v.getId().
			button.setId(resId);
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(mBtnClickListener);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // setBackground needs API 16
				button.setBackgroundDrawable(res.getDrawable(R.drawable.btn_popup_selector));
			else
				button.setBackground(res.getDrawable(R.drawable.btn_popup_selector));
			container.addView(button, params);
		}
	}

	public void setOnDialogClickListener(BaseDialog.OnDialogClickListener l) {
		mListener = l;
	}

}
