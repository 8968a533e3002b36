/*
 * Shows the logged-in user's profile for editing and sends an edited copy to the server.
 * onCreateView reads the login user from UsersManager and fills the name, birthday, phone number,
 * visibility check boxes and avatar. The date picker, the reset-phone dialog and the avatar upload
 * then change the widgets and the fields mBirthDay, mProfileImageFileId and mProfileThumbFileId.
 * Tapping the avatar starts the camera or gallery through CameraManager, and onActivityResult
 * uploads the cropped image and stores the file ids that come back. The OK action builds a copy of
 * the user from the widgets and these fields and posts it with CouchDB.updateProfileAsync; on
 * success the copy becomes the login user and the screen goes back.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zallador.spika.lazy.LazyImageLoader;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog.OnDialogClickListener;
import com.ixvato.vsns.hairbotox.dialog.BirthDatePickerDialog;
import com.ixvato.vsns.hairbotox.dialog.PopupDialog;
import com.ixvato.vsns.hairbotox.dialog.ResetPhoneNumberVerifiedDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.CameraManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.util.ArrayList;

/**
 * The avatar, change-phone and change-password views share this fragment as their click listener,
 * and onClick tells them apart by view id.
 */
public class SettingsProfileFragment extends FragmentBase implements OnClickListener {

	public static String TAG = "SettingsProfileFragment";

	/**
	 * Filled on the first getInstance call; no shown code clears it, so later calls return the
	 * same fragment object.
	 */
	private static SettingsProfileFragment mInstance = null;

	private EditText mUserName;
	private TextView mBirth;
	private TextView mPhoneNum;
	private CheckBox cBoxBirth;
	private CheckBox cBoxPhoneNum;
	private View btnChangePhoneNum;
	private View btnChangePassword;

	private View mView;
	private ResetPhoneNumberVerifiedDialog mPhoneNumberVerifiedDialog;
	private profileListener mListener;

	/**
	 * Set to the login user in onCreateView and replaced by the saved copy after a successful
	 * update.
	 */
	private User mUser;

	private CameraManager mCameraManager;

	/**
	 * The birthday in its stored year-month-day string form; it starts from the user, the date
	 * picker rewrites it, and OK saves it as is.
	 */
	private String mBirthDay;

	private ImageView mIvProfile;

	/**
	 * These avatar ids are sent on OK; they keep the user's current ids unless an upload finishes
	 * and replaces them.
	 */
	private String mProfileImageFileId;

	private String mProfileThumbFileId;

	public static SettingsProfileFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SettingsProfileFragment();
		}
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before initializeView, which takes every field's starting value from mUser.
		mUser = UsersManager.getLoginUser();

		mView = inflater.inflate(R.layout.fragment_settings_profile, null);

		initializeView();

		initializeActionBar(R.string.settings_profile, R.drawable.btn_ab_back_magenta_selector);

		setHasOptionsMenu(true);

		return mView;
	}

	private void initializeView() {
		mIvProfile = (ImageView) mView.findViewById(R.id.ivSettingProfile);
		LazyImageLoader.getImageLoader().DisplayImage(UsersManager.getLoginUser().getAvatarFileId(), mIvProfile, "_large", false);
		mIvProfile.setOnClickListener(this);

		mUserName = (EditText) mView.findViewById(R.id.etUserName);
		mUserName.setText(mUser.getName());

		mBirthDay = mUser.getBirthday();

		// stored as year-month-day; leading zeros are dropped for display
		String[] birthday = mBirthDay.split("-");
		// Only one leading zero is stripped from the month and the day; for "1990-03-07" this
		// gives "3" and "7" for display_date_format, and the year is not shown.
		if (birthday[1].startsWith("0")) {
			birthday[1] = birthday[1].substring(1);
		}
		if (birthday[2].startsWith("0")) {
			birthday[2] = birthday[2].substring(1);
		}

		mBirth = (TextView) mView.findViewById(R.id.tvBirth);
		mBirth.setText(getString(R.string.display_date_format, birthday[1], birthday[2]));
		mBirth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked date arrives in listener, which updates both the shown text and
				// mBirthDay.
				BirthDatePickerDialog bd = new BirthDatePickerDialog(getActivity(), listener, 2014, 4, 2);
				bd.show();
			}
		});

		mPhoneNum = (TextView) mView.findViewById(R.id.tvPhoneNumber);
		mPhoneNum.setText(mUser.getPhoneNumber());

		cBoxBirth = (CheckBox) mView.findViewById(R.id.cbBirth);
		// Visibility flags are stored as ints; only 1 checks the box, and any other value leaves
		// it unchecked.
		cBoxBirth.setChecked(mUser.getBirthDayOpen() == 1 ? true : false);
		// The box state is read only when OK is pressed, so a change needs no handling here.
		cBoxBirth.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			}
		});

		cBoxPhoneNum = (CheckBox) mView.findViewById(R.id.cbPhoneNum);
		cBoxPhoneNum.setChecked(mUser.getPhoneNumberOpen() == 1 ? true : false);
		cBoxPhoneNum.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			}
		});

		btnChangePhoneNum = mView.findViewById(R.id.tvChangePhoneNum);
		btnChangePhoneNum.setOnClickListener(this);

		btnChangePassword = mView.findViewById(R.id.tvChangePassword);
		btnChangePassword.setOnClickListener(this);

		// Captured here so that OK resends the current avatar ids when no new photo was uploaded.
		mProfileImageFileId = mUser.getAvatarFileId();
		mProfileThumbFileId = mUser.getAvatarThumbFileId();
	}

	private OnDateSetListener listener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear counts from zero, hence the +1; picking 7 March 1990 gives monthOfYear
			// 2, which is shown as "3" and "7" and saved from the ints 1990, 3 and 7 through
			// save_date_format.
			mBirth.setText(getActivity().getString(R.string.display_date_format, String.valueOf(monthOfYear + 1), String.valueOf(dayOfMonth)));
			mBirthDay = getActivity().getString(R.string.save_date_format, year, monthOfYear + 1, dayOfMonth);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onDestroyView() {
		// If the name field still has focus as the view goes away, the soft keyboard is hidden
		// using that field's window token.
		if (mUserName.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled request returns here, before the superclass sees the result.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		// 3: camera, 4: gallery, 5: processed image ready for upload
		switch (requestCode) {
		case Const.REQ_TAKE_A_PHOTO:
		case Const.REQ_GET_PHOTO_FROM_GALLERY: {

			// mCameraManager is created in the avatar popup before either of these requests is
			// started, so it is set by the time the result comes back.
			mCameraManager.activityResultProc(requestCode, resultCode, data);

			break;
		}
		case Const.REQ_CROP: {
			mCameraManager.activityResultProc(requestCode, resultCode, data);
			// Uploads the file at CameraManager's saved path; UploadFileFinished stores the
			// returned ids for the next OK.
			CouchDB.uploadFileAsync(mCameraManager.getSavedPath(), new UploadFileFinished(), getActivity(), true);

			break;
		}
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		inflater.inflate(R.menu.fragment_settings_profile, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.abProfileOk:

			// Edits go into a copy, so mUser and the login user stay unchanged until the server
			// reports success.
			User user = new User(mUser);

			// A name that is empty after trimming shows a dialog and skips the update; a name that
			// passes is saved untrimmed.
			if (mUserName.getText().toString().trim().length() < 1) {
				BaseDialog dialog = new BaseDialog(getActivity(), R.string.nickname_input_message, new int[] { R.string.ok });
				dialog.show();
				break;
			}
			user.setName(mUserName.getText().toString());
			user.setBirthday(mBirthDay);
			user.setBirthDayOpen(cBoxBirth.isChecked() ? 1 : 0);
			// The phone number is taken from the text view, which the reset-phone dialog rewrites
			// after verification.
			user.setPhoneNumber(mPhoneNum.getText().toString());
			user.setPhoneNumberOpen(cBoxPhoneNum.isChecked() ? 1 : 0);
			user.setAvatarFileId(mProfileImageFileId);
			user.setAvatarThumbFileId(mProfileThumbFileId);
			// The same copy is handed to the listener, so it can become the login user on success.
			CouchDB.updateProfileAsync(user, new UpdateProfileListener(user), getActivity(), true);
			break;
		}
		// Reached for every item, including after the OK branch has run.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSettingProfile: {

			Activity activity = getActivity();
			PopupDialog dialog = new PopupDialog(activity, R.string.camera, R.string.gallery);
			dialog.setOnDialogClickListener(new OnDialogClickListener() {

				@Override
				public void onClickButton(int res, Object... result) {
					// Created on the first choice and kept, so onActivityResult uses the same
					// manager that started the camera or gallery.
					if (mCameraManager == null) {
						mCameraManager = new CameraManager(getActivity());
					}

					MLog.d("onClick : " + R.string.gallery + ", " + R.string.camera + ", " + res);
					switch (res) {
					case R.string.camera:
						mCameraManager.startActivity(Const.REQ_TAKE_A_PHOTO);
						break;
					case R.string.gallery:
						mCameraManager.startActivity(Const.REQ_GET_PHOTO_FROM_GALLERY);
						break;
					}
				}
			});
			dialog.show();
			break;
		}
		case R.id.tvChangePhoneNum:

			mPhoneNumberVerifiedDialog = new ResetPhoneNumberVerifiedDialog(getActivity(), true, new OnDialogClickListener() {

				@Override
				public void onClickButton(int res, Object... result) {
					switch (res) {
					case R.id.tvOk:
						// When the dialog reports tvOk, result[0] holds the new number as a
						// String.
						mPhoneNum.setText((String) result[0]);
						break;
					default:
						break;
					}

				}
			});
			mPhoneNumberVerifiedDialog.show();
			break;
		case R.id.tvChangePassword:

			// mListener is set only through setProfileListener, so the host must call it before
			// this view is tapped.
			mListener.onClickChangePassword();

			break;
		}

	}

	public void handleSmsNotification(String certificationNumber) {
		// A code that arrives while the reset-phone dialog is absent or hidden is dropped.
		if (mPhoneNumberVerifiedDialog != null && mPhoneNumberVerifiedDialog.isShowing()) {
			mPhoneNumberVerifiedDialog.setCertificationNum(certificationNumber);
		}
	}

	private class UpdateProfileListener implements ResultListener<String> {

		private User user;

		public UpdateProfileListener(User user) {
			this.user = user;
		}

		@Override
		public void onResultsSucceded(String result) {
			Activity activity = getActivity();
			// The server answer is matched by prefix; text that starts with none of these phrases
			// shows the generic failure toast.
			if (result.startsWith("Success")) {
				mUser = user;
				UsersManager.setLoginUser(user);
				activity.onBackPressed();
			} else if (result.startsWith("Already exist phone number")) {
				Toast.makeText(activity, R.string.already_phone_number, Toast.LENGTH_LONG).show();
			} else if (result.startsWith("Already exist user name")) {
				Toast.makeText(activity, R.string.already_user_name, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, R.string.fail_to_update_profile, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(getActivity(), R.string.fail_to_update_profile, Toast.LENGTH_LONG).show();
		}
	}

	public void setProfileListener(profileListener l) {
		mListener = l;
	}

	public interface profileListener {
		public void onClickChangePassword();
	}

	private class UploadFileFinished implements ResultListener<ArrayList<String>> {

		@Override
		public void onResultsSucceded(ArrayList<String> result) {
			// Index 0 is taken as the image id and 1 as the thumbnail id; with a one-element list
			// the image id is replaced, get(1) throws and is caught, and the thumbnail id and
			// shown image stay as they were.
			if (result != null) {
				try {
					mProfileImageFileId = result.get(0);
					mProfileThumbFileId = result.get(1);

					LazyImageLoader.getImageLoader().DisplayImage(mProfileImageFileId, mIvProfile, "_large", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				MLog.d("FileUploadAsync Failed");
			}
		}

		@Override
		public void onResultsFail() {

		}

	}

}
