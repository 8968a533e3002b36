/*
 * Shows three checkboxes for feed, comment and chat notifications, preset from the logged-in
 * user's enable flags, and reports the choice to a listener when OK or Cancel is tapped. The
 * listener must be set with setOnDialogClickListener before either button is tapped. The dialog
 * dismisses itself after any click.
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
import android.widget.CheckBox;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class NotiDialog extends Dialog implements View.OnClickListener {

	private CheckBox mCbFeed;
	private CheckBox mCbComment;
	private CheckBox mCbChat;
	private View btnOk;
	private View btnCancel;
	private BaseDialog.OnDialogClickListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view is built before super.onCreate because requestWindowFeature must be called
		// before setContentView.
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	public NotiDialog(Context context) {
		super(context);
	}

	private void initailizeView() {

		LayoutInflater inflater = getLayoutInflater();
		User user = UsersManager.getLoginUser();
		View view = inflater.inflate(R.layout.dialog_noti, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		mCbFeed = (CheckBox) findViewById(R.id.cbFeed);
		// A flag counts as enabled only when it equals 1, so any other value leaves the box
		// unchecked.
		mCbFeed.setChecked((user.getFeedEnable()==1)?true:false);
		mCbComment = (CheckBox) findViewById(R.id.cbComment);
		mCbComment.setChecked((user.getCommentEnable()==1)?true:false);
		mCbChat = (CheckBox) findViewById(R.id.cbChat);
		mCbChat.setChecked((user.getChatEnable()==1)?true:false);
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		int[] checked = null;
		switch (v.getId()) {
		case R.id.tvOk:
			// Slots are indexed by the Const keys, so SET_PUSH_MAX must exceed each of the three
			// indices. Each slot holds 1 for checked or 0 for unchecked.
			checked = new int[Const.SET_PUSH_MAX];
			checked[Const.SET_PUSH_FEED] = (mCbFeed.isChecked())?1:0;
			checked[Const.SET_PUSH_COMMENT] = (mCbComment.isChecked())?1:0;
			checked[Const.SET_PUSH_CHAT] = (mCbChat.isChecked())?1:0;
		// OK has no break and falls through to this shared listener call. Cancel reaches it with
		// checked still null, and OK reaches it with the filled array.
		case R.id.tvCancel:
			mListener.onClickButton(v.getId(), checked);
			break;
		}
		dismiss();
	}

	public void setOnDialogClickListener(BaseDialog.OnDialogClickListener l) {
		mListener = l;
	}
}
