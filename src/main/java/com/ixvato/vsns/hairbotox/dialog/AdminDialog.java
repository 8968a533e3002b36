/*
 * Shows a profile card for one user and turns its buttons into a chat room, dialer, SMS or email
 * hand-off. The constructor only stores the Activity and the User. All view lookup and binding
 * happen in initailizeView from onCreate, so fields such as mTvBirthday stay null until the dialog
 * is first shown. Every action button starts its action and then dismisses the dialog, and the
 * chat action needs the Activity to be a FragmentActivityBase.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.data.UserLevelIcon;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdminDialog extends Dialog{
	private LinearLayout mBtnCall;
	private LinearLayout mBtnSms;
	private LinearLayout mBtnEmail;
	private LinearLayout mBtnChat;
	/**
	 * Used to start the intents, to read the date format string and as the target of the
	 * createChatRoom cast.
	 */
	private Activity mActivity;

	private ImageView mIvLevel;
	private TextView mTvUserName;
	private TextView mTvBirthday;
	private TextView mTvPhoneNumber;
	private ImageButton mBtnClose;

	/**
	 * The user shown and acted on; every field and every button reads from it, so it must not be
	 * null.
	 */
	private User mUser;

	public AdminDialog(Activity activity, User user) {
		super(activity);
		mActivity = activity;
		mUser = user;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	private void initailizeView() {

		View v = getLayoutInflater().inflate(R.layout.dialog_admin_profile, null);
		// Android requires window features to be requested before setContentView, so this must
		// stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		setContentView(v);

		// Copies the current attributes so that only the window animation changes.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		// Level L shows icon L-1; levels of 0 or less, and levels equal to or above the array
		// length, leave ivLevel as laid out. With five icons, levels 1 to 4 show icons 0 to 3.
		if(mUser.getLevel() > 0 && mUser.getLevel()  < UserLevelIcon.levelIcon.length)
		{
			mIvLevel = (ImageView) v.findViewById(R.id.ivLevel);
			mIvLevel.setImageResource(UserLevelIcon.levelIcon[mUser.getLevel()-1]);
		}

		mTvUserName = (TextView) v.findViewById(R.id.tvUserName);
		mTvUserName.setText(mUser.getName());

		mBtnClose = (ImageButton) v.findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(mClickListener);

		mBtnChat = (LinearLayout) v.findViewById(R.id.btnChat);
		mBtnChat.setOnClickListener(mClickListener);

		mBtnCall = (LinearLayout) v.findViewById(R.id.btnCall);
		mBtnCall.setOnClickListener(mClickListener);

		mBtnSms = (LinearLayout) v.findViewById(R.id.btnSms);
		mBtnSms.setOnClickListener(mClickListener);

		mBtnEmail = (LinearLayout) v.findViewById(R.id.btnEmail);
		mBtnEmail.setOnClickListener(mClickListener);

		ImageView ivProfileImage = (ImageView) v.findViewById(R.id.ivProfileImage);
		ProgressBar pbLoading = (ProgressBar)  v.findViewById(R.id.pbLoading);

		// Loads the avatar thumbnail with the "_large" suffix, shows pbLoading while it loads and
		// falls back to icon_noprofile.
		Utils.displayImage(mUser.getAvatarThumbFileId(), 
				ivProfileImage, 
				pbLoading,
				"_large",
				R.drawable.icon_noprofile,
				false);

		
		// The birthday appears only when the flag is exactly 1. A stored value such as
		// "1990-05-17" is parsed as yyyy-MM-dd and then reformatted with profile_date_format. If
		// parsing fails, the stack trace is printed, date stays null and tvBirthday keeps its
		// layout text.
		if(mUser.getBirthDayOpen()==1){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			Date date = null;
			try {
				date = sdf.parse(mUser.getBirthday());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (date != null) {
				SimpleDateFormat sdf1 = new SimpleDateFormat(mActivity.getString(R.string.profile_date_format),Locale.US);
				String dateString = sdf1.format(date);

				mTvBirthday = (TextView) v.findViewById(R.id.tvBirthday);
				mTvBirthday.setText(dateString);
			}

		}

		// The phone number uses the same rule: it is shown only when the flag is exactly 1,
		// otherwise tvPhoneNumber keeps its layout text.
		if(mUser.getPhoneNumberOpen()==1){
			mTvPhoneNumber = (TextView) v.findViewById(R.id.tvPhoneNumber);
			mTvPhoneNumber.setText(mUser.getPhoneNumber());
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		// Shared by the call, SMS and email cases; each case overwrites it before use.
		Intent intent;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
				dismiss();
				break;

			case R.id.btnChat:
				// Builds a room owned by the logged-in user with this user as its one added
				// member. The cast throws if the Activity is not a FragmentActivityBase.
				ChatRoomInfo info = new ChatRoomInfo();
				info.setOwnerId(UsersManager.getLoginUser().getId());
				info.getUsers().add(mUser);
				
				((FragmentActivityBase)mActivity).createChatRoom(info, null);
				dismiss();
				break;

			case R.id.btnCall:
				// ACTION_DIAL only opens the dialer with the number filled in and places no call.
				intent = new Intent(Intent.ACTION_DIAL, 
						Uri.parse("tel:" + mUser.getPhoneNumber()));
				mActivity.startActivity(intent);

				dismiss();
				break;

			case R.id.btnSms:
				intent = new Intent(Intent.ACTION_SENDTO, 
						Uri.parse("smsto:" + mUser.getPhoneNumber()));
				mActivity.startActivity(intent);
				dismiss();
				break;

			case R.id.btnEmail:
				// Only the recipient is filled in; the subject and body are left to the mail app.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mUser.getEmail() } );
				mActivity.startActivity(intent);

				dismiss();
				break;

			default:
				break;
			}
		}
	};
}
