/*
 * Lets the logged-in user edit an invitation text and registers the invite with
 * CouchDB.inviteUserAsync under a freshly generated key. On a reply starting with "Success", it
 * opens the SMS app addressed to all given numbers, with the text, a postfix and a link carrying
 * that key. The key made on each OK click is kept in its InviteUserListener, so the link always
 * matches the key that was sent. Cancel closes the dialog, and so does the success path once the
 * SMS intent is started. A failed or non-success reply leaves the dialog open.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import java.util.ArrayList;

public class InviteSMSDialog extends Dialog implements android.view.View.OnClickListener {
	
	private View btnCancel;
	private View btnOk;

	private EditText etMessage;

	protected Context mContext;

	private ArrayList<String> mNumberList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initailizeView();
		super.onCreate(savedInstanceState);
	}

	public InviteSMSDialog(Context context, ArrayList<String> numberList) {
		super(context);
		mContext = context;
		mNumberList = numberList;
	}

	private void initailizeView() {

		View v = getLayoutInflater().inflate(R.layout.dialog_invite_sms, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Shows the keyboard as soon as the dialog opens, because the dialog is built around
		// editing the message field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);

		etMessage = (EditText) findViewById(R.id.inputMessage);
		// Pre-fills the text with the login user's name and moves the cursor to the end of it,
		// ready for appending.
		etMessage.setText(getContext().getString(R.string.invite_message, UsersManager.getLoginUser().getName()));
		etMessage.setSelection(etMessage.length());

		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
		
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			dismiss();
			break;
			
		case R.id.tvOk:
			// A new key is generated per OK click, so pressing OK twice registers two separate
			// invites with different keys.
			String key = VsnsUtils.getKeyCode();
			CouchDB.inviteUserAsync(etMessage.getText().toString(), key, new InviteUserListener(key), mContext, false);
			break;
		}
	}

	private class InviteUserListener implements ResultListener<String> {

		private String key;

		public InviteUserListener(String key) {
			this.key = key;
		}

		@Override
		public void onResultsSucceded(String result) {

			// Only a non-null result beginning with "Success" continues. Any other result, like
			// onResultsFail, does nothing and keeps the dialog open.
			if (result != null && result.startsWith("Success")) {

				// Joins the numbers with commas, so ["111","222","333"] becomes "111,222,333". The
				// list must hold at least one number, because get(0) throws on an empty list.
				String sendNumber = mNumberList.get(0);
				for (int i = 1; i < mNumberList.size(); i++) {
					sendNumber += "," + mNumberList.get(i);
				}

				// The body is the edited text, the postfix string resource, a newline, and then
				// the invitation URL with the key as its key query parameter.
				String inviteMessage = etMessage.getText().toString() + mContext.getString(R.string.invite_message_postfix)
						+ "\n"
						+ "http://invite.example/invitation.php" + "?key=" + key;

				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("address", sendNumber);
				sendIntent.putExtra("sms_body", inviteMessage);
				// The address and sms_body extras, together with the mms-sms type, hand both the
				// recipients and the body to the messaging app.
				sendIntent.setType("vnd.android-dir/mms-sms");

				mContext.startActivity(sendIntent);
				dismiss();
			}
		}

		@Override
		public void onResultsFail() {
		}
	}
}
