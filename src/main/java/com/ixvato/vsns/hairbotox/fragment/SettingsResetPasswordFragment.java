/*
 * Lets the logged-in user change their password using three text fields. The OK action item checks
 * the entries on the device against the login user's stored password and a few simple rules, then
 * calls CouchDB.updatePasswordAsync. The new password is kept in mNewPassword, so
 * UpdatePasswordListener can write it into the login user and Preferences once the server answers
 * with success, and then leave the screen.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class SettingsResetPasswordFragment extends FragmentBase implements OnClickListener {

	public static String TAG = "SettingsResetPasswordFragment";

	/**
	 * Each call returns a new fragment; there is no shared instance.
	 */
	public static SettingsResetPasswordFragment newInstance() {
		SettingsResetPasswordFragment fragment = new SettingsResetPasswordFragment();

		return fragment;
	}

	private EditText mCurrentPassword;
	private EditText mChangePassword;
	private EditText mChangeRePassword;

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_settings_change_password, null);

		initializeView();

		initializeActionBar(R.string.change_password, R.drawable.btn_ab_back_magenta_selector);

		setHasOptionsMenu(true);

		return mView;
	}

	private void initializeView() {
		mCurrentPassword = (EditText) mView.findViewById(R.id.etCurrentPassword);
		mChangePassword = (EditText) mView.findViewById(R.id.etChangePassword);
		mChangeRePassword = (EditText) mView.findViewById(R.id.etChangeRePassword);
	}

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
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Toasts use the application object from VsnsApp, so they can show after the fragment has lost
	 * its activity; the back step is skipped when getActivity() returns null.
	 */
	private class UpdatePasswordListener implements ResultListener<String> {

		@Override
		public void onResultsSucceded(String result) {
			if (result.startsWith("Success")) {
				// Reads mNewPassword when the answer arrives, so it holds the value from the
				// latest OK press.
				UsersManager.getLoginUser().setPassword(mNewPassword);
				Preferences.setUserPassword(VsnsApp.getInstance(), mNewPassword);
				if (getActivity() != null) getActivity().onBackPressed();
			} else {
				Toast.makeText(VsnsApp.getInstance(), R.string.fail_to_update_password, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(VsnsApp.getInstance(), R.string.fail_to_update_password, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		inflater.inflate(R.menu.fragment_settings_reset_password, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Set on each OK press before validation and read by UpdatePasswordListener when the request
	 * completes.
	 */
	private String mNewPassword;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.abResetPasswordOk: {
			String currentPassword = mCurrentPassword.getText().toString();
			mNewPassword = mChangePassword.getText().toString();
			String rePassword = mChangeRePassword.getText().toString();
			Context context = getActivity();

			// Checks run in order: the current password must equal the login user's stored one,
			// then the new one must have at least 6 characters, match the retyped one and differ
			// from the current one; the first failure shows its toast and stops. For example,
			// "abc12" fails the length check even when both new fields match.
			if (currentPassword != null && currentPassword.equals(UsersManager.getLoginUser().getPassword())) {
				if (mNewPassword.length() < 6) {
					Toast.makeText(context, R.string.password_limitation, Toast.LENGTH_LONG).show();

				} else {
					if (!mNewPassword.equals(rePassword)) {
						Toast.makeText(context, R.string.password_mismatch, Toast.LENGTH_LONG).show();
						// A mismatch clears only the retype field, while a new password equal to
						// the current one clears both new fields.
						mChangeRePassword.setText("");
					} else if (mNewPassword.equals(currentPassword)) {
						Toast.makeText(context, R.string.password_same, Toast.LENGTH_LONG).show();
						mChangePassword.setText("");
						mChangeRePassword.setText("");
					} else {
						CouchDB.updatePasswordAsync(mNewPassword, new UpdatePasswordListener(), getActivity(), true);
					}
				}
			} else {
				Toast.makeText(context, R.string.password_wrong, Toast.LENGTH_LONG).show();
			}
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Only the OK item is reported as handled here; other items go to the superclass.
		return true;
	}

}
