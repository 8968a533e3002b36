/*
 * Offers two ways to invite people: a KakaoTalk message or the contacts screen. The Kakao route
 * first registers an invitation with CouchDB under a key from VsnsUtils. Only when the server
 * reply starts with "Success" does InviteUserListener build and send a KakaoLink message whose web
 * link carries that same key. The dialog closes on every click, so the listener finishes the send
 * after it is gone, using the stored context.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ContactActivity;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

public class UserInviteDialog extends Dialog implements View.OnClickListener{

	private View btnKakao;
	private View btnPhone;
	private View btnCancel;
	
	/**
	 * Kept because the dialog is dismissed before the invite reply arrives, and the listener still
	 * needs it for strings and the Kakao send.
	 */
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}
	
	public UserInviteDialog(Context context) {
		super(context);
        mContext = context;
	}

	private void initailizeView() {
		LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.dialog_invite, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.setContentView(v);
		
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.windowAnimations = R.style.BaseDialogAnimation;
        this.getWindow().setAttributes(params);
        
        btnKakao = findViewById(R.id.view_kakao_invite);
        btnKakao.setOnClickListener(this);
        
        btnPhone = findViewById(R.id.view_phonebook_invite);
        btnPhone.setOnClickListener(this);
        
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.view_kakao_invite:


            // Puts the logged-in user's name into the message; the listener builds the same text
            // again with a postfix for the Kakao message.
            String message = mContext.getString(R.string.invite_message, UsersManager.getLoginUser().getName());
			String key = VsnsUtils.getKeyCode();
    		// The listener keeps the same key, so the link sent later points to the invitation
    		// stored under it here.
    		CouchDB.inviteUserAsync(message, key, new InviteUserListener(key), mContext, false);

			break;
		
		case R.id.view_phonebook_invite:
			Intent intentPhone = new Intent(getContext(), ContactActivity.class);
			mContext.startActivity(intentPhone);
			break;
		default:
			break;
		}
		// Runs for all three buttons, before any invite reply arrives.
		dismiss();
	}
	
	private class InviteUserListener implements ResultListener<String>{

		private String key;
		
    	public InviteUserListener(String key){
    		this.key = key;
    	}
		
		@Override
		public void onResultsSucceded(String result) {
			// A null reply, or one not starting with "Success", ends the invite with no message to
			// the user.
			if(result==null
					|| !result.startsWith("Success")){
				return;
			}
			
			String linkText = mContext.getString(R.string.view_the_invitation);
			// The key goes in as a query parameter, matching the value sent to inviteUserAsync.
			String strURL = "http://app.example/invitation.php?key="+key;
			String strMessage = mContext.getString(R.string.invite_message, UsersManager.getLoginUser().getName()) + mContext.getString(R.string.invite_message_postfix);
			try {
				final KakaoLink kakaolink = KakaoLink.getKakaoLink(mContext);
				final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaolink.createKakaoTalkLinkMessageBuilder();
				kakaoTalkLinkMessageBuilder.addText(strMessage);
	            kakaoTalkLinkMessageBuilder.addWebLink(linkText, strURL);
				kakaolink.sendMessage(kakaoTalkLinkMessageBuilder.build(), mContext);
			} catch (KakaoParameterException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResultsFail() {
		}
	}


}
