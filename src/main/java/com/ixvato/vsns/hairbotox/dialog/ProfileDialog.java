/*
 * Shows another user's profile card, with avatar, level icon and name, plus the birthday and phone
 * number only when the user has opened them. Buttons let the viewer chat, call, text or save the
 * user as a phone contact. All clicks go through one shared listener that reads the held User.
 * Call, SMS and save first check the phone-open flag; when it is not 1 they show a toast and leave
 * the dialog open, while every other completed action dismisses it. Chat requires the hosting
 * Activity to be a FragmentActivityBase.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.data.UserLevelIcon;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ProfileDialog extends Dialog {

	private Activity mActivity;
	private TextView mTvBirthday;
	private TextView mTvPhoneNumber;
	private ImageButton mBtnClose;
	private LinearLayout mBtnChat;
	private LinearLayout mBtnCall;
	private LinearLayout mBtnSms;
	private LinearLayout mBtnSave;
	private ImageView mIvLevel;
	private TextView mTvUserName;
	private User mUser;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		// This is a field of the listener reused by the call and SMS branches, and each branch
		// overwrites it before use.
		Intent intent;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
				dismiss();
				break;
			case R.id.btnChat:
				// The new room has the logged-in user as owner and the profile user added to its
				// users. The cast below throws ClassCastException if the dialog was built for
				// another Activity type.
				ChatRoomInfo chatRoomInfo = new ChatRoomInfo();
				chatRoomInfo.setOwnerId(UsersManager.getLoginUser().getId());
				chatRoomInfo.getUsers().add(mUser);
				((FragmentActivityBase) mActivity).createChatRoom(chatRoomInfo, null);
				dismiss();
				break;
			case R.id.btnCall:
				if (mUser.getPhoneNumberOpen()!=1) {
					Toast.makeText(mActivity, R.string.phonenumber_not_opened, Toast.LENGTH_LONG).show();
					// Breaking before dismiss keeps the dialog open after the toast.
					break;
				}
				// ACTION_DIAL only opens the dialer with the number filled in, and the user still
				// places the call.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mUser.getPhoneNumber()));
				mActivity.startActivity(intent);
				dismiss();
				break;
			case R.id.btnSms:
				if (mUser.getPhoneNumberOpen()!=1) {
					Toast.makeText(mActivity, R.string.phonenumber_not_opened, Toast.LENGTH_LONG).show();
					break;
				}
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mUser.getPhoneNumber()));
				mActivity.startActivity(intent);
				dismiss();
				break;
			case R.id.btnSave:
				if (mUser.getPhoneNumberOpen()!=1) {
					Toast.makeText(mActivity, R.string.phonenumber_not_opened, Toast.LENGTH_LONG).show();
					break;
				}
				ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
				// A null account type and name make this raw contact local to the device rather
				// than tied to a sync account.
				cpo.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

				// Back reference 0 fills RAW_CONTACT_ID with the id produced by the first
				// operation in this batch, so the name and phone rows attach to the new raw
				// contact. The raw contact insert must therefore stay first in the list.
				cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mUser.getName()).build());

				cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mUser.getPhoneNumber())
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
						.build());

				try {
					// applyBatch runs all three inserts. On any exception the trace is printed and
					// no success toast appears, but the dialog still dismisses.
					mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpo);
					Toast.makeText(mActivity, R.string.save_contact, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismiss();
				break;
			}
		}
	};

	public ProfileDialog(Activity activity, User user) {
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

		View view = getLayoutInflater().inflate(R.layout.dialog_profile, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);

		// Levels inside [0, levelIcon.length) pick icon level-1, with both 0 and 1 mapping to
		// index 0; for example, level 3 shows levelIcon[2]. Out-of-range levels leave the layout's
		// default image.
		if(mUser.getLevel() >= 0 && mUser.getLevel() < UserLevelIcon.levelIcon.length ) {
			mIvLevel = (ImageView) view.findViewById(R.id.ivLevel);
			mIvLevel.setImageResource(UserLevelIcon.levelIcon[Math.max(mUser.getLevel()-1, 0)]);
		}

		mTvUserName = (TextView) view.findViewById(R.id.tvUserName);
		mTvUserName.setText(mUser.getName());
		
		mBtnClose = (ImageButton) view.findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(mClickListener);
		mBtnChat = (LinearLayout) view.findViewById(R.id.btnChat);
		mBtnChat.setOnClickListener(mClickListener);
		mBtnCall = (LinearLayout) view.findViewById(R.id.btnCall);
		mBtnCall.setOnClickListener(mClickListener);
		mBtnSms = (LinearLayout) view.findViewById(R.id.btnSms);
		mBtnSms.setOnClickListener(mClickListener);
		mBtnSave = (LinearLayout) view.findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(mClickListener);

		ImageView ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
		ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
		Utils.displayImage(mUser.getAvatarThumbFileId(), ivProfileImage, pbLoading, "_large", R.drawable.icon_noprofile, false);
		if (mUser.getBirthDayOpen()==1) {
			// The stored birthday is parsed as yyyy-MM-dd and reformatted with the
			// profile_date_format pattern. A parse failure leaves date null and the birthday view
			// unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = null;
			try {
				date = sdf.parse(mUser.getBirthday());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (date != null) {
				SimpleDateFormat sdf1 = new SimpleDateFormat(mActivity.getString(R.string.profile_date_format), Locale.US);
				String dateString = sdf1.format(date);
				mTvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
				mTvBirthday.setText(dateString);
			}
		}
		// The number is shown under the same open flag of 1 that guards the call, SMS and save
		// buttons.
		if (mUser.getPhoneNumberOpen()==1) {
			mTvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
			mTvPhoneNumber.setText(mUser.getPhoneNumber());
		}
	}
}
