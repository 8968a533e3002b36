/*
 * Lets the logged-in user view, register, change, remove and re-verify their email address. On
 * creation it asks the server whether the stored email is certified, or uses the locally stored
 * flag when there is no email, and updateCertification redraws the buttons from that state. Each
 * button starts an asynchronous CouchDB call whose listener reads the string result by prefix,
 * shows a dialog or toast, and on success updates the login user, the preferences and the view.
 * The email text view also carries a newly typed address from the edit dialog to
 * CreateEmailListener.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.SettingsEmailDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class SettingsEmailFragment extends FragmentBase implements View.OnClickListener {

	public static String TAG = SettingsEmailFragment.class.getSimpleName();

	private View mView;
	private Activity mActivity;
	private TextView mEmail;
	private View mContainerButtons;
	
	private View mNeedToCertify;
	
	private View mBtnResend;
	private View mBtnClear;
	
	private View mBtnChange;
	
	/**
	 * Current certification state used to pick between the resend and clear buttons.
	 */
	private boolean mIsCertified = false;
	
	public static SettingsEmailFragment newInstance() {
		SettingsEmailFragment f = new SettingsEmailFragment();
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		mActivity = getActivity();
		
		mView = inflater.inflate(R.layout.fragment_settings_email, null);
		
		initializeView();
		
		initializeActionBar(R.string.account_email, R.drawable.btn_ab_back_magenta_selector);
		
		setHasOptionsMenu(true);
		
		// Only a non-empty email is checked with the server; otherwise the locally stored flag is
		// used directly.
		if(UsersManager.getLoginUser().getEmail().length() > 0){
			CouchDB.checkEmailCertifiedAsync(new CheckEmailCertifiedListener(), getActivity(), true);
		}else{
			updateCertification(-1);
		}
		
		return mView;
	}
	
	private void initializeView(){
		mEmail = (TextView)mView.findViewById(R.id.tvEmail);
		mEmail.setOnClickListener(this);
		
		mNeedToCertify = mView.findViewById(R.id.vNeedToCertify);
		mContainerButtons = mView.findViewById(R.id.containerButtons);
		
		mBtnResend = mView.findViewById(R.id.btnResend);
		mBtnClear = mView.findViewById(R.id.btnClear);
		
		mBtnChange = mView.findViewById(R.id.btnChange);
		
		mBtnResend.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
		mBtnChange.setOnClickListener(this);
	}
	
	/**
	 * Takes 1 for certified, any other non-negative value for not certified, or -1 to use the
	 * login user's stored flag.
	 */
	private void updateCertification(int isCertified){
		// -1 falls back to the certification state stored on the login user
		if(isCertified == -1)
			mIsCertified = UsersManager.getLoginUser().getIsEmailCertified() == 1;
		else
			mIsCertified = isCertified == 1;
		
		
		final String myEmail = UsersManager.getLoginUser().getEmail();
		
		// Needs at least two characters to show the address and buttons; a shorter value is
		// treated as no email.
		if(UsersManager.getLoginUser().getEmail().length() > 1){
			mEmail.setText(myEmail);
			mContainerButtons.setVisibility(View.VISIBLE);
			
			// Certified users can only clear the address; uncertified users see the notice and can
			// ask for a new certification mail.
			if(mIsCertified){
				mBtnResend.setVisibility(View.GONE);
				mBtnClear.setVisibility(View.VISIBLE);
			}else{				
				mNeedToCertify.setVisibility(View.VISIBLE);
				
				mBtnClear.setVisibility(View.GONE);
				mBtnResend.setVisibility(View.VISIBLE);
			}
		}else{
			mNeedToCertify.setVisibility(View.GONE);
			mContainerButtons.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry before the superclass saves state, so the outgoing bundle always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",	"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnResend:
			// Sends the address currently shown in the text view, not the one stored on the user.
			CouchDB.certifyEmailAsync(mEmail.getText().toString(), Const.EMAIL_TO_CERTIFY, new CertifyEmailListener(), mActivity, true);
			break;
			
		case R.id.btnClear:
			// Removal happens only after the user confirms with OK; any button closes the dialog.
			final BaseDialog dialog = new BaseDialog(mActivity, R.string.confirm_remove_email, new int[]{R.string.cancel, R.string.ok});
			
			dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
				
				@Override
				public void onClickButton(int resId, Object... data) {
					switch (resId) {
					case R.string.ok:					
						CouchDB.removeEmailAsync(new ClearEmailListener(), mActivity, true);
						break;					
					}
					
					dialog.dismiss();
				}
			});
			
			dialog.show();
			break;
			
		case R.id.tvEmail:
		case R.id.btnChange:
			// Tapping the address and the change button open the same dialog; the flag tells it
			// whether the user has no email yet.
			SettingsEmailDialog sDialog = new SettingsEmailDialog(
					mActivity,
					UsersManager.getLoginUser().getEmail().length() == 0,
					new BaseDialog.OnDialogClickListener() {

						@Override
						public void onClickButton(int resId, Object... data) {
							switch (resId) {
							case R.id.tvOk:
								// The typed address goes into the text view before the request,
								// because CreateEmailListener reads it back from there on success.
								mEmail.setText((String)data[0]);
								CouchDB.createEmailAsync((String)data[0], new CreateEmailListener(), mActivity, true);
								break;
							}
						}
					});
			
			
			sDialog.show();
			
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so this screen shows no options items.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private class CreateEmailListener implements ResultListener<String> {

		@Override
		public void onResultsSucceded(String result) {
			
			// Results are read by prefix: "Success" saves the address, "Already exist Email"
			// reports a duplicate, and anything else is a failure.
			if(result.startsWith("Success")){
				UsersManager.getLoginUser().setEmail(mEmail.getText().toString());
				Preferences.setUserEmail(mActivity, mEmail.getText().toString());
				
				BaseDialog dialog = new BaseDialog(mActivity, R.string.sent_certified_email_message, new int[]{R.string.ok});				
				dialog.show();
				
				// A newly registered address uses the stored flag to redraw the buttons, without
				// checking with the server again.
				updateCertification(-1);
			}else if(result.startsWith("Already exist Email")){
				Toast.makeText(mActivity, R.string.already_exist_email, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(mActivity, R.string.fail_to_register_email, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(mActivity, R.string.fail_to_register_email, Toast.LENGTH_LONG).show();
		}
		
	}
	
	private class ClearEmailListener implements ResultListener<String> {

		@Override
		public void onResultsSucceded(String result) {
			
			if(result.startsWith("Success")){				
				Toast.makeText(mActivity, R.string.remove_email, Toast.LENGTH_LONG).show();
				// Blanks the address on the user, in preferences and in the view;
				// updateCertification then hides the buttons because the length is below two.
				UsersManager.getLoginUser().setEmail("");
				Preferences.setUserEmail(getActivity(), "");
				mEmail.setText("");
				
				updateCertification(-1);
			}else{
				Toast.makeText(mActivity, R.string.fail_to_remove_email, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(mActivity, R.string.fail_to_remove_email, Toast.LENGTH_LONG).show();
		}
	}
	
	private class CertifyEmailListener implements ResultListener<String> {

		@Override
		public void onResultsSucceded(String result) {
			if(result.startsWith("Success")){	
				BaseDialog dialog = new BaseDialog(mActivity, R.string.sent_certified_email_message, new int[]{R.string.ok});
				dialog.show();
			}else{
				Toast.makeText(mActivity, R.string.fail_to_send_email, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(mActivity, R.string.fail_to_send_email, Toast.LENGTH_LONG).show();
		}
	}
	
	private class CheckEmailCertifiedListener implements ResultListener<Integer> {

		@Override
		public void onResultsSucceded(Integer result) {
			// The server value is passed on as is, so a result of -1 also falls back to the stored
			// flag.
			updateCertification(result);
		}

		@Override
		public void onResultsFail() {
			// On a failed check the screen uses the locally stored certification flag.
			updateCertification(-1);
		}
	}
}
