/*
 * Lets the user edit the current chat room's group name. The field is prefilled from
 * ChatRoomManager's current room, with the room's user name as the hint. On OK, the listener is
 * called while the text is still in the field, so it can read the new name through getRoomName.
 * The listener is called without a null check, so one must be set before OK is tapped.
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
import android.widget.Button;
import android.widget.EditText;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;

public class ChangeRoomNameDialog extends Dialog implements android.view.View.OnClickListener{
	private View btnCancel;
	private View btnOk;
	private EditText etChangeRoomName;
	private BaseDialog.OnDialogClickListener mListener;
	private Button btnClearRoomName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	public ChangeRoomNameDialog(Context context) {
		super(context);
	}

	private void initailizeView() {
		View v = 
				getLayoutInflater().inflate(R.layout.dialog_change_room_name, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		// Opens the soft keyboard as soon as the dialog appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		etChangeRoomName = (EditText) findViewById(R.id.inputChangeRoomName);
		// ChatRoomManager must already have a current room, or these calls fail.
		etChangeRoomName.setText(ChatRoomManager.getCurrentRoom().getGroupName());
		etChangeRoomName.setHint(ChatRoomManager.getCurrentRoom().getUserName());
		// Puts the cursor after the existing name.
		etChangeRoomName.setSelection(etChangeRoomName.length());

		// setText ran before this watcher was added, so no callback reaches btnClearRoomName
		// before it is assigned below. Afterwards the clear button is visible only while the field
		// has text.
		etChangeRoomName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(etChangeRoomName.getText().length() > 0)
					btnClearRoomName.setVisibility(View.VISIBLE);
				else
					btnClearRoomName.setVisibility(View.INVISIBLE);
			}
		});


		btnClearRoomName = (Button) findViewById(R.id.btnClearRoomName);
		btnClearRoomName.setOnClickListener(this);

		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A null int[] is not an Object[], so Java wraps it: the listener receives a single null
		// extra.
		int[] checked = null;
		switch (v.getId()) {
		case R.id.btnClearRoomName:
			etChangeRoomName.setText("");
			btnClearRoomName.setVisibility(View.INVISIBLE);
			// Returns early, so the trailing dismiss is skipped and the dialog stays open for
			// typing.
			return;
		case R.id.tvCancel:
			dismiss();
			break;
		case R.id.tvOk:
			mListener.onClickButton(v.getId(), checked);
			break;
		}

		// Reached after both cancel and OK, and after any other id.
		dismiss();
	}

	public void setOnDialogClickListener(BaseDialog.OnDialogClickListener l) {
		mListener = l;
	}

	public String getRoomName()
	{
		return etChangeRoomName.getText().toString();
	}
}
