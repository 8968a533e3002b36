/*
 * Shows a summary of the given User: a level icon, the name, the avatar with a loading spinner,
 * the birthday in a display format, and the phone number. It also has close and my-profile
 * buttons. The my-profile button casts the host Activity to FragmentActivityBase and calls
 * gotoMyProfile without dismissing the dialog, so the Activity passed in must be of that type.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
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
import com.ixvato.vsns.hairbotox.data.UserLevelIcon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyProfileDialog extends Dialog {

	private Activity mActivity;
	private User mUser;

	private ImageView mIvLevel;

	private TextView mTvUserName;
	private ImageButton mBtnClose;
	private LinearLayout mBtnMyProfile;

	private TextView mTvPhoneNumber;
	private TextView mTvBirthday;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnClose:
				dismiss();
				break;

			case R.id.btnMyProfile:
				((FragmentActivityBase) mActivity).gotoMyProfile();
				break;
			}
		}
	};

	public MyProfileDialog(Activity activity, User user) {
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

		View v = getLayoutInflater().inflate(R.layout.dialog_my_profile, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		setContentView(v);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;

		getWindow().setAttributes(lp);

		// An icon is set only for levels from 1 to levelIcon.length - 1, using index level - 1.
		// With a 5-entry array, level 3 shows levelIcon[2], while level 0 or level 5 keeps the
		// layout's default image.
		if (mUser.getLevel() > 0 && mUser.getLevel() < UserLevelIcon.levelIcon.length) {
			mIvLevel = (ImageView) v.findViewById(R.id.ivLevel);
			mIvLevel.setImageResource(UserLevelIcon.levelIcon[Math.max(mUser.getLevel() - 1, 0)]);
		}

		mTvUserName = (TextView) v.findViewById(R.id.tvUserName);
		mTvUserName.setText(mUser.getName());

		mBtnClose = (ImageButton) v.findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(mClickListener);

		mBtnMyProfile = (LinearLayout) v.findViewById(R.id.btnMyProfile);
		mBtnMyProfile.setOnClickListener(mClickListener);

		ImageView ivProfileImage = (ImageView) v.findViewById(R.id.ivProfileImage);
		ProgressBar pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		// Loads the avatar asynchronously, with pbLoading passed along and icon_noprofile as the
		// fallback drawable.
		Utils.displayImage(mUser.getAvatarThumbFileId(), ivProfileImage, pbLoading, "_large", R.drawable.icon_noprofile, false);

		// The stored birthday is expected as yyyy-MM-dd. Any parse failure is caught by the broad
		// catch below and leaves date null, which results in an empty birthday field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date = null;
		try {
			date = sdf.parse(mUser.getBirthday());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The display pattern comes from a string resource, while Locale.US keeps digits and month
		// names fixed. For example, "1990-03-07" with the pattern "yyyy.MM.dd" shows "1990.03.07".
		SimpleDateFormat sdf1 = new SimpleDateFormat(mActivity.getString(R.string.profile_date_format), Locale.US);
		String dateString = date != null ? sdf1.format(date) : "";

		mTvBirthday = (TextView) v.findViewById(R.id.tvBirthday);
		mTvBirthday.setText(dateString);

		mTvPhoneNumber = (TextView) v.findViewById(R.id.tvPhoneNumber);
		// The phone number is shown exactly as stored on the User, with no reformatting.
		mTvPhoneNumber.setText(mUser.getPhoneNumber());

	}
}
