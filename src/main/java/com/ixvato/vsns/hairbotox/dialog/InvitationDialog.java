/*
 * Shows an invitation read from a JSON object: the sender's avatar, loaded by Utils.displayImage
 * with a fallback drawable, and a message built from the sender's name. The dialog is untitled,
 * has a transparent background and ignores touches outside it. The start button's id goes to the
 * listener, and the dialog is then dismissed.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationDialog extends Dialog {

	private JSONObject mInvitation;
	private BaseDialog.OnDialogClickListener mListener;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Only btnStart is forwarded to the listener, and btnStart is the only view given this
			// click handler. The dismiss below runs for every handled click.
			switch (v.getId()) {
			case R.id.btnStart:
				mListener.onClickButton(v.getId());
				break;
			}
			dismiss();
		}
	};

	public InvitationDialog(Activity activity, JSONObject invitation, BaseDialog.OnDialogClickListener l) {
		super(activity);
		mInvitation = invitation;
		mListener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initailizeView();
		// Outside touches no longer close the dialog, but the back key still cancels it, because
		// the Dialog stays cancelable by default.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {

		View v = getLayoutInflater().inflate(R.layout.dialog_invitation, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);

		// The empty defaults survive a missing key. getString throws on the first absent key, so
		// if avatar_file_id is missing, userName also stays empty even when from_user_name is
		// present.
		String profileId = "";
		String userName = "";

		try {
			profileId = mInvitation.getString("avatar_file_id");
			userName = mInvitation.getString("from_user_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ImageView ivProfile = (ImageView) v.findViewById(R.id.ivProfileImage);
		Utils.displayImage(profileId, ivProfile, "_large", R.drawable.icon_intro_invitation_chat,
				false);

		TextView tvInviteMessage = (TextView) v.findViewById(R.id.tvInviteMessage);

		// The sender's name is substituted into the invitation_message format string, so a missing
		// name gives the message with an empty slot.
		tvInviteMessage.setText(getContext().getString(R.string.invitation_message, userName));

		LinearLayout btnStart = (LinearLayout) v.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(mClickListener);
	}

}
