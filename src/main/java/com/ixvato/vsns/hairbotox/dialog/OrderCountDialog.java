/*
 * Asks for an item count, showing the item's name, its sub-name and an edit field prefilled with
 * the starting count. When OK is tapped, the typed text goes to the listener given in the
 * constructor, and the keyboard is requested visible as soon as the window shows. If the field is
 * empty on OK, a BaseDialog message opens instead of the listener being called. The dialog
 * dismisses itself after any click.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

public class OrderCountDialog extends Dialog implements View.OnClickListener {

	private View btnOk;
	private View btnCancel;
	private int mCount;
	private BaseDialog.OnDialogClickListener mListener;
	private EditText etCount;
	private String mItemName;
	private String mItemSubName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	/**
	 * The listener passed here is called on OK with a non-empty field; nothing checks it for null.
	 */
	public OrderCountDialog(Context context, int count, String itemName, String itemSubName, BaseDialog.OnDialogClickListener l) {
		super(context);
		mCount = count;
		mItemName = itemName;
		mItemSubName = itemSubName;
		mListener = l;
	}

	private void initailizeView() {

		View view = getLayoutInflater().inflate(R.layout.dialog_order_count, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		etCount = (EditText) view.findViewById(R.id.inputCount);
		etCount.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An edit that leaves exactly "0" clears the field, while "05" or "10" stay as
				// typed. The setText("") call re-enters this watcher with empty text, which does
				// not match, so the recursion stops there.
				if (etCount.getText().toString().equals("0")) {
					etCount.setText("");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The starting count is shown as text after the listener is attached, so the listener
		// turns a starting 0 into an empty field.
		etCount.setText(Integer.toString(mCount));
		// set cursor to end
		if (etCount.getText().toString().trim().length() > 0) {
			// The text length is used as the cursor position, which puts the cursor after the last
			// character.
			etCount.setSelection(etCount.getText().toString().length());
		}
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvDialogTitle);
		tvTitle.setText(R.string.item_count);
		TextView tvItemName = (TextView) findViewById(R.id.tvItemName);
		tvItemName.setText(mItemName);
		TextView tvItemSubName = (TextView) findViewById(R.id.tvItemSubName);
		tvItemSubName.setText(mItemSubName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOk:
			// A field holding only spaces counts as empty. Otherwise the raw text, untrimmed and
			// unparsed, is what the listener receives.
			if (etCount.getText().toString().trim().length() < 1) {// input
																	// check
				BaseDialog responseDialog = new BaseDialog(getContext(), R.string.amount_input_message, R.string.ok);
				responseDialog.show();
			} else
				mListener.onClickButton(v.getId(), etCount.getText().toString());
			break;
		}
		// This also runs after the empty-input message is shown, so the count dialog closes in
		// every case.
		dismiss();
	}
}
