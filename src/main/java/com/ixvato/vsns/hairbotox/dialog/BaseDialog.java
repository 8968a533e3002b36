/*
 * Provides a shared dialog frame made of a title bar, an empty body container and a row of
 * equal-weight text buttons built from string resource ids. Subclasses fill the body through
 * getBodyContainer. Each button's view id is its own string resource id, so the listener set with
 * setOnDialogClickListener receives that resource id as buttonId, and the dialog then dismisses
 * itself. Views are built in onCreate, so getBodyContainer returns null until the dialog has been
 * shown.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

import java.util.ArrayList;

/**
 * Dialog의 기본 Layout<br>
 *
 * Dialog의 제목과 Button<br>
 * Body 부분은 각각의 Child Class에서 Layout customizing<br>
 */
public class BaseDialog extends Dialog {
	/**
	 * String resource ids, not strings, in the order the buttons are added.
	 */
	private ArrayList<Integer> mButtonString;
	private OnDialogClickListener mListener;
	private RelativeLayout mBodyContainer;
	private String mTitle;
	private Context mContext;

	/**
	 * Dialog Creator
	 * @param context
	 * @param title Dialog의 제목
	 * @param resIds Button에 들어갈 string resource id 배열
	 */
	public BaseDialog(Context context, String title, int... resIds) {
		super(context);
		mContext = context;
		mTitle = title;
		mButtonString = new ArrayList<Integer>();
		// A call with no ids passes an empty array, so the dialog falls back to a single OK
		// button.
		if (resIds == null || resIds.length == 0) mButtonString.add(R.string.ok);
		else
			for (int i : resIds) mButtonString.add(i);
	}

	/**
	 * Dialog Creator
	 * @param context
	 * @param resTitle Dialog의 제목 string resource id
	 * @param resIds Button에 들어갈 string resource id 배열
	 */
	public BaseDialog(Context context, int resTitle, int... resIds) {
		// The title resource is resolved to a string at once, through the Context.
		this(context, context.getString(resTitle), resIds);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Lets the anonymous click listener dismiss this dialog.
	 */
	private BaseDialog mInstance = this;

	private void initailizeView() {
		View v = 
				getLayoutInflater().inflate(R.layout.dialog_base, null);

		// Must come before setContentView, which is why view setup runs here before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		final RelativeLayout dialogTitle = (RelativeLayout) v.findViewById(R.id.containerTitle);
		final TextView title = (TextView) v.findViewById(R.id.tvDialogTitle);
		title.setText(mTitle);
		// The line count is only known after layout, so the check is posted. If the title bar's
		// layout height is 100px and the title wraps to 3 lines, each line gets 50px and the bar
		// grows to 150px. Titles of 1 or 2 lines keep the layout height.
		title.post(new Runnable() {
			@Override
			public void run() {
				if (title.getLineCount() > 2) {
					int lineHeight = dialogTitle.getLayoutParams().height / 2;
					LayoutParams params = (LayoutParams) dialogTitle.getLayoutParams();
					params.height = lineHeight * title.getLineCount();
					dialogTitle.setLayoutParams(params);
				}
			}
		});
		mBodyContainer = (RelativeLayout) v.findViewById(R.id.containerBody);

		Resources res = mContext.getResources();

		LinearLayout containerButton = (LinearLayout) v.findViewById(R.id.containerButtons);
		// With MATCH_PARENT and weight 1 on every button, the row is shared equally among them.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.weight = 1;
		params.gravity = Gravity.CENTER;

		for (int i = 0; i < mButtonString.size(); i++) {
			int resId = mButtonString.get(i);
			params.leftMargin = i > 0 ? 1 : 0;
			TextView button = new TextView(mContext);
			button.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.dialog_text_size));
			button.setTextColor(res.getColorStateList(R.drawable.black_white_selector));
			button.setText(resId);
			// The listener tells buttons apart by this id, so passing the same resource id twice
			// gives two buttons it cannot distinguish.
			button.setId(resId);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundDrawable(res.getDrawable(R.drawable.default_magenta_selector));
			button.setOnClickListener(mBtnClickListener);
			containerButton.addView(button, params);
		}
	}

	public void setOnDialogClickListener(OnDialogClickListener l) {
		mListener = l;
	}

	protected RelativeLayout getBodyContainer() {
		return mBodyContainer;
	}

	public interface OnDialogClickListener {
		public void onClickButton(int buttonId, Object... object);
	}

	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is optional and gets only the id, with no extra objects. The dialog
			// closes whether or not a listener is set.
			if (mListener != null) mListener.onClickButton(v.getId());
			mInstance.dismiss();
		}
	};
}
