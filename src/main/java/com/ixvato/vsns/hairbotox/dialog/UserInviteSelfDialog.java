/*
 * Shows a title-less dialog in which the logged-in user enters a phone number and edits an invite
 * message prefilled with their own name. Pressing OK gets a key from VsnsUtils.getKeyCode and
 * sends it with the message through CouchDB.inviteUserAsync. The inner listener keeps that key.
 * When the server answer starts with "Success", it opens a messaging app with the typed number and
 * a text ending in a link that carries the key. The number and message are copied into fields at
 * click time so the listener can read them after the asynchronous call returns. Every click ends
 * with dismiss().
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class UserInviteSelfDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    
    private EditText etName;
    private EditText etNum;
    private EditText etMessage;
    private View btnOk;
    private View btnCancel;
    private String sendName;
    private String sendNum;
    private String sendMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initailizeView();
        super.onCreate(savedInstanceState);
    }
    
    public UserInviteSelfDialog(Context context) {
        super(context);
        this.mContext = context;
    }
    
    private void initailizeView() {
        View v = getLayoutInflater().inflate(R.layout.dialog_self_invite, null);
        // The no-title request has to come before setContentView below, because Android throws if
        // a window feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Asks the window to show the soft keyboard whenever the dialog gets input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(v);
        // The current attributes are copied into a fresh LayoutParams and only windowAnimations is
        // changed, so size, gravity and the rest keep their values when set back.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.windowAnimations = R.style.BaseDialogAnimation;
        getWindow().setAttributes(lp);
        
        etName = (EditText) findViewById(R.id.inputName);
        sendName = etName.getText().toString();
        
        etNum = (EditText) findViewById(R.id.inputPhoneNum);
        etMessage = (EditText) findViewById(R.id.inputMessage);
        
        // The prefill is the invite_message format string filled with the logged-in user's name,
        // so UsersManager.getLoginUser() must return a user here or this line throws.
        etMessage.setText(getContext().getString(R.string.invite_message, UsersManager.getLoginUser().getName()));
        // Puts the cursor after the prefilled text so typing continues it.
        etMessage.setSelection(etMessage.length());
        
        btnOk = findViewById(R.id.tvOk);
        btnOk.setOnClickListener(this);
        btnCancel = findViewById(R.id.tvCancel);
        btnCancel.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOk:
                // Copied into fields now because the SMS is built later, in the listener, after
                // the server call returns.
                sendNum = etNum.getText().toString();
                sendMessage = etMessage.getText().toString();
                
                // The same key goes to the server and into the listener, so the link in the SMS
                // carries the key that was sent with the invite.
                String key = VsnsUtils.getKeyCode();
                InviteUserListener listener = new InviteUserListener(key);
                CouchDB.inviteUserAsync(etMessage.getText().toString(), key, listener, mContext, false);
                break;
                
            case R.id.tvCancel:
                dismiss();
                break;
        }
        dismiss();
    }
    
    private class InviteUserListener implements ResultListener<String> {
        
        private String key;
        
        public InviteUserListener(String key) {
            this.key = key;
        }
        
        @Override
        public void onResultsSucceded(String result) {
            // Only a non-null result beginning with "Success" opens the messaging app; any other
            // answer, and onResultsFail, do nothing.
            if (result != null && result.startsWith("Success")) {
                // For a message "Hi", the text is "Hi", then the invite_message_postfix string, a
                // newline, and the link ending in "?key=" plus this.key.
                String inviteMessage = sendMessage + mContext.getString(R.string.invite_message_postfix) + "\n"
                        + "http://app.example/invitation.php" + "?key=" + this.key;
                // ACTION_VIEW with the vnd.android-dir/mms-sms type and the address and sms_body
                // extras opens a messaging compose screen with number and text filled in.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address", sendNum);
                sendIntent.putExtra("sms_body", inviteMessage);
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
