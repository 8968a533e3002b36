/*
 * Runs the launch screen. On creation it reads share, deep-link or push extras from the starting
 * intent, then after a short delay it either signs in with the saved phone number and password or
 * shows a chooser for login, guest entry and sign-up. Sign-in is a chain in which each step's
 * result listener starts the next: an optional invitation check, the login request, a push-token
 * update and, for a new account, an email prompt. On a first run it downloads every chat room and
 * its messages, writes them to the local database on a background task and sets a preference so
 * later runs skip this. Fields such as mUser, mLoginMode and the invitation values are shared
 * state read by those listeners, so each must be set before the request whose listener reads it.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.ixvato.util.MLog;
import com.ixvato.util.NetworkManager;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog.OnDialogClickListener;
import com.ixvato.vsns.hairbotox.dialog.FindPasswordWithEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.FindPasswordWithPhoneNumberDialog;
import com.ixvato.vsns.hairbotox.dialog.InvitationDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginPrepareDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginWithEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginWithPhoneNumberDialog;
import com.ixvato.vsns.hairbotox.dialog.RegisterDialog;
import com.ixvato.vsns.hairbotox.dialog.RegisterEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.ResetPasswordDialog;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.SmsReceiver;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.prilevio.TRPushLib.AgentStatusListener;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds passed to Handler.postDelayed before the first login step or dialog
     * runs.
     */
    private static final int SPLASH_TIME = 100;

    /**
     * Login modes read by the listeners: AUTO means credentials came from preferences, FIRST
     * follows a successful registration, AGAIN follows a manual login from a dialog. AGAIN makes
     * LoginListener store credentials, and FIRST makes UpdateTokenListener ask for an email
     * instead of launching.
     */
    private static final int LOGIN_AUTO = 0;
    private static final int LOGIN_FIRST = 1;
    private static final int LOGIN_AGAIN = 2;

    public static SplashScreenActivity mInstance = null;

    /**
     * Credentials of the account currently being signed in or registered. hasSavedUserAccount,
     * register and checkInvitation replace it, and LoginListener later reads its plain password,
     * so it must hold the user whose request is pending.
     */
    private User mUser;

    /**
     * Set from the email dialog before registerEmail sends it, and read again by
     * RegisterEmailListener when the server accepts it.
     */
    private String mEmailToRegister;

    private LoginPrepareDialog mLoginPrepareDialog;
    private RegisterDialog mRegisterDialog;
    private FindPasswordWithPhoneNumberDialog mFindPasswordDialog;
    private ResetPasswordDialog mResetPasswordDialog;
    private RegisterEmailDialog mRegisterEmailDialog;

    private ProgressDialog mProgressDialog;

    private int mLoginMode = LOGIN_AUTO;
    /**
     * Raised when the push agent needs installing or updating, so that the next onResume rechecks
     * it once.
     */
    private boolean mCheckAgent = false;

    /**
     * Invitation key and link data from the deep-link URI or intent extras. A non-null
     * mInvitationKey makes checkInvitation ask the server about the invitation, and mType decides
     * how launch forwards mPostId and mPostUserId.
     */
    private String mInvitationKey = null, mType = null, mPostId = null, mPostUserId = null;

    /**
     * Content shared into the app with ACTION_SEND or ACTION_SEND_MULTIPLE, kept until launch
     * hands it to the main screen.
     */
    private ArrayList<Uri> mSharedImages = null;
    private String mSharedText = null;

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so it only hears
     * SMS_RECEIVED broadcasts while this screen exists.
     */
    private IntentFilter mSmsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    private SmsReceiver mSmsReceiver = new SmsReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before the rest of the setup, so failures later in onCreate
        // are also reported.
        Crashlytics.start(this);
        VsnsApp.setActivity(this);

        // The title bar must be removed before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mInstance = this;

        setContentView(R.layout.activity_splash_screen);

        new CouchDB();

        registerOnGCM();

        // Paired with unregisterReceiver in onDestroy, so the receiver is registered once per
        // activity instance.
        registerReceiver(mSmsReceiver, mSmsFilter);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Bundle bundle = getIntent().getExtras();

        if (intent != null) {
            // A push launch with a saved account logs in at once. It skips the delay, the network
            // check and the invitation lookup, and the return also skips reading share and link
            // data. Without a saved account the push launch falls through to the normal handling
            // below.
            if(bundle != null && bundle.containsKey("push_intent")) {
                if(bundle.getString("push_intent").equals("push_gcm")) {
                    //푸시로 들어온 경우
                    if(hasSavedUserAccount()) {
                        //아아디와 비밀번호를 가지고 로그인을 시도한다.
                        login();

                        return;
                    }
                }
            }
            // A single shared image is wrapped in a one-element list, so launch forwards one or
            // many images the same way. Shared plain text is kept separately.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    mSharedImages = new ArrayList<Uri>();
                    mSharedImages.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                } else if (type.equals("text/plain")) {
                    mSharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    mSharedImages = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
            } else {
                // For any other action, deep-link query parameters win and intent extras only fill
                // values the URI left null. For example, a link with ?key=K&type=feed gives key K
                // and type "feed" even if the extras carry a different type.
                Uri uri = intent.getData();
                if (uri != null) {
                    String key = uri.getQueryParameter("key");
                    if (key != null) mInvitationKey = key;

                    String linkType = uri.getQueryParameter("type");
                    if (linkType != null) mType = linkType;

                    String id = uri.getQueryParameter("id");
                    if (id != null) mPostId = id;

                    String userId = uri.getQueryParameter("user_id");
                    if (userId != null) mPostUserId = userId;
                }

                if (mInvitationKey == null) mInvitationKey = intent.getStringExtra("key");
                if (mType == null) mType = intent.getStringExtra("type");
                if (mPostId == null) mPostId = intent.getStringExtra("id");
                if (mPostUserId == null) mPostUserId = intent.getStringExtra("user_id");
            }
        }

        // Without a network connection nothing else runs: a dialog appears and its button finishes
        // the activity. With a connection, a saved account goes through checkInvitation in AUTO
        // mode and anyone else gets the login chooser.
        if (NetworkManager.hasNetworkConnection(this)) {
            if (hasSavedUserAccount()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The mode is set before checkInvitation, so LoginListener does not
                        // rewrite credentials that were just read from preferences.
                        mLoginMode = LOGIN_AUTO;
                        checkInvitation(mUser);
                    }
                }, SPLASH_TIME);
            } else {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareLogin();
                    }
                }, SPLASH_TIME);
            }
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final BaseDialog dialog = new BaseDialog(SplashScreenActivity.this, R.string.network_is_not_available);
                    dialog.setOnDialogClickListener(new OnDialogClickListener() {
                        @Override
                        public void onClickButton(int id, Object... parameters) {
                            dialog.dismiss();
                            SplashScreenActivity.this.finish();
                        }
                    });
                    dialog.show();
                }
            }, SPLASH_TIME);
        }
    }

    @Override
    protected void onResume() {
        // Runs when the user returns after the agent install was started. The flag is cleared
        // first so the recheck happens only once per install prompt, and its callbacks are empty,
        // so the result is not acted on here.
        if(mCheckAgent) {
            //에이젼트 설치후 입력상태 체크
            mCheckAgent = false;
            ThunderRiderPush.getInstance().checkAgent(UsersManager.getLoginUser().getId(), VsnsApp.getInstance().getPushDeviceId(), new AgentStatusListener() {
                @Override
                public void onSuccess(String _userno) {
                }

                @Override
                public void onNeedUpdateAgent(String _userno) {
                }

                @Override
                public void onNeedInstallAgent(String _userno) {
                }
            });
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mSmsReceiver);

        // Dismissing a dialog that is still showing stops Android reporting a leaked window when
        // the activity is destroyed.
        if (mLoginPrepareDialog != null && mLoginPrepareDialog.isShowing()) mLoginPrepareDialog.dismiss();
    }

    /**
     * A saved account needs both a non-empty phone number and a non-empty password, while the
     * email may be null or empty. On success it replaces mUser with a new User built from
     * preferences, and both the push path and the auto-login path rely on that side effect.
     */
    private boolean hasSavedUserAccount() {
        String phoneNumber = Preferences.getUserPhoneNumber(this);
        String email = Preferences.getUserEmail(this);
        String password = Preferences.getUserPassword(this);

        if (phoneNumber == null || password == null || phoneNumber.length() == 0 || password.length() == 0) {
            return false;
        } else {
            this.mUser = new User();
            mUser.setPhoneNumber(phoneNumber);
            mUser.setEmail(email);
            mUser.setPassword(password);
            return true;
        }
    }

    private void prepareLogin() {
        // 로그인 대기 전환.
        if (mLoginPrepareDialog == null) mLoginPrepareDialog = new LoginPrepareDialog(this, mLoginPrepareListener);

        // Listeners can call this after the activity has started finishing, so the dialog is shown
        // only while it is still active. The single dialog instance is created once and reused.
        if (!isFinishing()) mLoginPrepareDialog.show();
    }

    /**
     * Handles the login reply: a null user is treated like a failure and returns to the chooser. A
     * user is stored as the login user, then updateToken continues the chain through
     * UpdateTokenListener.
     */
    private class LoginListener implements ResultListener<User> {
        @Override
        public void onResultsSucceded(User result) {
            if (result != null) {
                // Only a manual login saves credentials. AUTO credentials already came from
                // preferences, and FIRST saved them in RegisterListener. The password saved is the
                // plain one held in mUser, not the one in the result.
                if (mLoginMode == LOGIN_AGAIN) {
                    Preferences.setUserPhoneNumber(SplashScreenActivity.this, result.getPhoneNumber());
                    Preferences.setUserEmail(SplashScreenActivity.this, result.getEmail());
                    Preferences.setUserPassword(SplashScreenActivity.this, mUser.getPassword());
                }

                // DB에 적용된 패스워드는 MD5값이므로 로그인한 정보로 적용되면 안됨.
                result.setPassword(mUser.getPassword());
                // The push token kept in preferences is attached before the user becomes the login
                // user.
                result.setAndroidToken(Preferences.getUserPushToken(SplashScreenActivity.this));

                UsersManager.setLoginUser(result);

                updateToken();
            } else {
                prepareLogin();
            }
        }

        @Override
        public void onResultsFail() {
            // 로그인하지 못하면 다시 고를 수 있게 로그인 대기로 돌아간다
            prepareLogin();
        }
    }

    /**
     * The server answers registration with text whose prefix decides the outcome. Only a reply
     * starting with "Success" continues, by saving the phone number and password and logging in
     * through checkInvitation. Every other reply shows a toast and leaves the register dialog open
     * for another try, for example "Already exist phone number" shows already_phone_number.
     */
    private class RegisterListener implements ResultListener<String> {
        @Override
        public void onResultsSucceded(String result) {
            if (result == null) {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register, Toast.LENGTH_LONG).show();
            } else if (result.startsWith("Success")) {
                Preferences.setUserPhoneNumber(SplashScreenActivity.this, mUser.getPhoneNumber());
                Preferences.setUserPassword(SplashScreenActivity.this, mUser.getPassword());

                // FIRST mode makes UpdateTokenListener show the email prompt after login instead
                // of launching.
                mLoginMode = LOGIN_FIRST;
                checkInvitation(mUser);
            } else if (result.startsWith("Already exist phone number")) {
                Toast.makeText(SplashScreenActivity.this, R.string.already_phone_number, Toast.LENGTH_LONG).show();
            } else if (result.startsWith("Already exist user name")) {
                Toast.makeText(SplashScreenActivity.this, R.string.already_user_name, Toast.LENGTH_LONG).show();
            } else if (result.startsWith("Required field")) {
                Toast.makeText(SplashScreenActivity.this, R.string.not_enoung_param, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResultsFail() {
            Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A reply starting with "Success" copies the email to the login user and to preferences,
     * closes the email dialog and launches as a signed-in user. Other replies show a toast and
     * keep the dialog open.
     */
    private class RegisterEmailListener implements ResultListener<String> {
        @Override
        public void onResultsSucceded(String result) {
            if (result == null) {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register_email, Toast.LENGTH_LONG).show();
            } else if (result.startsWith("Success")) {
                UsersManager.getLoginUser().setEmail(mEmailToRegister);
                Preferences.setUserEmail(SplashScreenActivity.this, mEmailToRegister);
                mRegisterEmailDialog.dismiss();

                launchApp(false);
            } else if (result.startsWith("Already exist Email")) {
                Toast.makeText(SplashScreenActivity.this, R.string.already_exist_email, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register_email, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResultsFail() {
            Toast.makeText(SplashScreenActivity.this, R.string.fail_to_register_email, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Boolean result is ignored, and failure is routed here too, so both outcomes continue. In
     * FIRST mode launching is deferred to the email dialog's register or later button, and in the
     * other modes the app starts now. The agent check runs in both cases.
     */
    private class UpdateTokenListener implements ResultListener<Boolean> {
        @Override
        public void onResultsSucceded(Boolean result) {
            if (mLoginMode == LOGIN_FIRST) {
                // mRegisterDialog is set here because FIRST mode is only reached through a
                // registration started from that dialog.
                mRegisterDialog.dismiss();

                mRegisterEmailDialog     = new RegisterEmailDialog(SplashScreenActivity.this, mRegisterEmailListener);

                mRegisterEmailDialog.show();
            } else {
                launchApp(false);
            }
            //에이젼트 체크
            checkAgent();
        }

        @Override
        public void onResultsFail() {
            // 로그인은 되었으므로 토큰을 갱신하지 못해도 계속한다
            onResultsSucceded(false);
        }
    }

    private class ChangePasswordListener implements ResultListener<String> {
        @Override
        public void onResultsSucceded(String result) {
            // After a successful change the phone login dialog is shown, so the user signs in with
            // the new password.
            if (result != null && result.startsWith("Success")) {
                Toast.makeText(SplashScreenActivity.this, R.string.password_change_complete, Toast.LENGTH_LONG).show();

                LoginWithPhoneNumberDialog dialog = new LoginWithPhoneNumberDialog(SplashScreenActivity.this, mLoginPhonNumberListener);
                dialog.show();
            } else {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_update_password, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResultsFail() {
            Toast.makeText(SplashScreenActivity.this, R.string.fail_to_update_password, Toast.LENGTH_LONG).show();
        }
    }

    private class FindPasswordListener implements ResultListener<String> {
        @Override
        public void onResultsSucceded(String result) {
            // On success a confirmation dialog appears. Its OK button opens the email login
            // dialog, and any button closes the confirmation.
            if (result != null && result.startsWith("Success")) {
                final BaseDialog dialog = new BaseDialog(SplashScreenActivity.this, R.string.send_password_complete, R.string.ok);
                dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
                    @Override
                    public void onClickButton(int id, Object... parameters) {
                        if (id == R.string.ok) {
                            LoginWithEmailDialog loginEmailDialog = new LoginWithEmailDialog(SplashScreenActivity.this, mLoginEmailListener);
                            loginEmailDialog.show();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                Toast.makeText(SplashScreenActivity.this, R.string.fail_to_send_email, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResultsFail() {
            Toast.makeText(SplashScreenActivity.this, R.string.fail_to_send_email, Toast.LENGTH_LONG).show();
        }
    }

    private class AcceptInvitationListener implements ResultListener<String> {
        @Override
        public void onResultsSucceded(String result) {
            // 로그인은 초대 Dialog 가 닫힐 때(OnDismissListener) 한다
        }

        /**
         * A failed accept does not stop the login, because login starts from the invitation
         * dialog's dismiss listener.
         */
        @Override
        public void onResultsFail() {
        }
    }

    /**
     * Any non-null invitation is shown in a dialog whose button sends the acceptance. Login runs
     * when the dialog is dismissed, whichever way it closes, so declining still logs in. A null
     * result or a failed check logs in directly.
     */
    private class CheckInvitationListener implements ResultListener<JSONObject> {
        @Override
        public void onResultsSucceded(JSONObject result) {
            if (result != null) {
                InvitationDialog dialog = new InvitationDialog(SplashScreenActivity.this, result, new OnDialogClickListener() {
                    @Override
                    public void onClickButton(int id, Object... parameters) {
                        // mUser was set by checkInvitation before the invitation check, so the
                        // acceptance uses the phone number of the user being signed in.
                        CouchDB.acceptInviteAsync(mUser.getPhoneNumber(), mInvitationKey, new AcceptInvitationListener(), SplashScreenActivity.this, false);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!(SplashScreenActivity.this.isFinishing())) {
                            login();
                        }
                    }
                });
                if (!(SplashScreenActivity.this.isFinishing())) dialog.show();
            } else {
                login();
            }
        }

        @Override
        public void onResultsFail() {
            login();
        }
    }

    /**
     * State for the first-run download. The rooms and messages collect here, and the counter holds
     * how many per-room message requests are still outstanding. The save task starts when the
     * counter reaches zero.
     */
    private ArrayList<ChatRoom> allChatRoom = new ArrayList<ChatRoom>();
    private ArrayList<Message> allMessage = new ArrayList<Message>();
    private int allMessageAsyncCount  = 0;
    /**
     * Chooser buttons: login opens the phone login dialog, guest starts the app without an
     * account, and register opens a RegisterDialog. That dialog is kept in mRegisterDialog so SMS
     * codes and UpdateTokenListener can reach it.
     */
    private OnDialogClickListener mLoginPrepareListener = new OnDialogClickListener() {
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.btnLogin: {
                    LoginWithPhoneNumberDialog loginPhoneNumberdialog = new LoginWithPhoneNumberDialog(SplashScreenActivity.this, mLoginPhonNumberListener);
                    loginPhoneNumberdialog.show();
                    break;
                }

                case R.id.tvGeustLogin: {
                    launchApp(true);
                    break;
                }

                case R.id.tvRegister: {
                    mRegisterDialog = new RegisterDialog(SplashScreenActivity.this, true, mRegisterListener);
                    mRegisterDialog.show();
                }
            }
        }
    };

    /**
     * Cancel returns to the chooser. OK receives the filled-in User as the first parameter and
     * sends it for registration.
     */
    private OnDialogClickListener mRegisterListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvCancel:
                    prepareLogin();
                    break;
                case R.id.tvOk:
                    // The dialog is expected to pass the new User as the first parameter.
                    register((User) parameters[0]);
                    break;
            }
        }
    };

    /**
     * "Later" launches without an email. "Register" stores the typed email first, because both
     * registerEmail and its listener read it from the field.
     */
    private OnDialogClickListener mRegisterEmailListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvLaterButton:
                    launchApp(false);
                    break;

                case R.id.tvRegisterButton:
                    mEmailToRegister = (String) parameters[0];
                    registerEmail();
                    break;
            }
        }
    };

    /**
     * OK switches to AGAIN mode and passes the entered User to checkInvitation, where it becomes
     * mUser. The other buttons move between the login, guest and find-password flows.
     */
    private OnDialogClickListener mLoginPhonNumberListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvCancel: {
                    prepareLogin();
                    break;
                }

                case R.id.tvOk: {
                    mLoginMode = LOGIN_AGAIN;
                    checkInvitation((User) parameters[0]);
                    break;
                }

                case R.id.btnEmailLogin: {
                    LoginWithEmailDialog loginEmailDialog = new LoginWithEmailDialog(SplashScreenActivity.this, mLoginEmailListener);
                    loginEmailDialog.show();
                    break;
                }

                case R.id.linkGuestLogin: {
                    launchApp(true);
                    break;
                }

                case R.id.linkFindPassword: {
                    // Kept in mFindPasswordDialog so handleSmsNotification can fill in the code
                    // that arrives by SMS.
                    mFindPasswordDialog = new FindPasswordWithPhoneNumberDialog(SplashScreenActivity.this, mFindPasswordWithPhoneNumberListener);
                    mFindPasswordDialog.show();
                    break;
                }
            }
        }
    };

    /**
     * Same flow as phone login but entered by email. OK also uses AGAIN mode, so the credentials
     * are saved after a successful login.
     */
    private OnDialogClickListener mLoginEmailListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvCancel:
                    prepareLogin();
                    break;
                case R.id.tvOk:
                    mLoginMode = LOGIN_AGAIN;
                    checkInvitation((User) parameters[0]);
                    break;
                case R.id.linkGuestLogin:
                    launchApp(true);
                    break;
                case R.id.linkFindPassword:
                    FindPasswordWithEmailDialog findPasswordDialog = new FindPasswordWithEmailDialog(SplashScreenActivity.this, mFindPasswordWithEmailListener);
                    findPasswordDialog.show();
                    break;
                case R.id.btnPhoneLogin:
                    LoginWithPhoneNumberDialog dialog = new LoginWithPhoneNumberDialog(SplashScreenActivity.this, mLoginPhonNumberListener);
                    dialog.show();
                    break;

            }
        }
    };

    /**
     * OK passes the string the dialog supplies to a ResetPasswordDialog. The find dialog is
     * cancelled after the switch, so every button closes it, including ids not handled above.
     */
    private OnDialogClickListener mFindPasswordWithPhoneNumberListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvCancel: {
                    LoginWithPhoneNumberDialog loginPhoneNumberdialog = new LoginWithPhoneNumberDialog(SplashScreenActivity.this, mLoginPhonNumberListener);
                    loginPhoneNumberdialog.show();
                    break;
                }

                case R.id.tvOk: {
                    mResetPasswordDialog = new ResetPasswordDialog(SplashScreenActivity.this, (String) parameters[0], mResetPasswordListener);
                    mResetPasswordDialog.show();
                    break;
                }

                case R.id.btnEmailLogin: {
                    LoginWithEmailDialog loginEmailDialog     = new LoginWithEmailDialog(SplashScreenActivity.this, mLoginEmailListener);
                    loginEmailDialog.show();

                    break;
                }
            }

            mFindPasswordDialog.cancel();
        }
    };
    /**
     * Only the send-email button is handled. It asks the server to send the password for the
     * string the dialog supplies, and FindPasswordListener reports the outcome.
     */
    private OnDialogClickListener mFindPasswordWithEmailListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvSendEmail: {
                    CouchDB.findPasswordAsync((String) parameters[0], new FindPasswordListener(), SplashScreenActivity.this, false);
                    break;
                }
            }
        }
    };

    /**
     * Cancel reopens the find-password dialog and stores it so SMS codes reach it again. OK sends
     * the phone number and new password given as the first and second parameters.
     */
    private OnDialogClickListener mResetPasswordListener = new OnDialogClickListener() {
        @Override
        public void onClickButton(int id, Object... parameters) {
            switch (id) {
                case R.id.tvCancel: {
                    mFindPasswordDialog = new FindPasswordWithPhoneNumberDialog(SplashScreenActivity.this, mFindPasswordWithPhoneNumberListener);
                    mFindPasswordDialog.show();
                    break;
                }
                case R.id.tvOk: {
                    String phoneNumber = (String) parameters[0];
                    String password = (String) parameters[1];
                    CouchDB.changePasswordAsync(phoneNumber, password, new ChangePasswordListener(), SplashScreenActivity.this, false);
                    break;
                }
            }
        }
    };

    /**
     * A guest gets a fresh User with only the guest level set as the login user. If the download
     * preference is false, a progress dialog shows and the chat-room fetch starts a chain that
     * ends in launch. Otherwise the app starts immediately.
     */
    private void launchApp(boolean isGuest) {
        if (isGuest) {
            User user = new User();

            user.setLevel(Const.GUEST_USER_LEVEL);

            UsersManager.setLoginUser(user);
        }
        boolean isDataDownload = Preferences.getDataDownload(this);
        if(isDataDownload == false){
            mProgressDialog = new ProgressDialog(SplashScreenActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.loading_data));
            mProgressDialog.show();
            CouchDB.getChatRoomsAsync(mGetChatRoomListener, this, false);
        }else{
            launch(isGuest);
        }
    }
    /**
     * A push launch opens the chat screen with the original extras, ignoring share and link data.
     * Every other launch opens the main screen with CLEAR_TOP and SINGLE_TOP. Both paths dismiss
     * the chooser and finish this activity.
     */
    private void launch(boolean isGuest){
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("push_intent") && bundle.getString("push_intent").equals("push_gcm")) {

            //push에서 들어온 경우
            Intent intent = new Intent(SplashScreenActivity.this, ChatActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            if (mLoginPrepareDialog != null) mLoginPrepareDialog.dismiss();

            SplashScreenActivity.this.finish();

        }else{

            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Shared content is forwarded only for signed-in users. Images take precedence over
            // text, empty text is dropped, and only the image case adds FLAG_ACTIVITY_NEW_TASK.
            if (!isGuest) {
                if (mSharedImages != null) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mSharedImages);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (mSharedText != null && mSharedText.length() > 0) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mSharedText);
                }
            }

            // "feed" becomes a post reference with the user and post ids. "promotion" builds a URL
            // with the post id as its query value. Any other type adds nothing here. putExtras
            // runs after these puts, so a same-named key in the starting extras replaces the value
            // set above.
            if (mType != null) {
                if (mType.equals("feed")) {
                    intent.putExtra("type", "post");
                    intent.putExtra("user_id", mPostUserId);
                    intent.putExtra("post_id", mPostId);
                } else if (mType.equals("promotion")) {
                    intent.putExtra("url", "http://app.example/wordpress/?hbpromotion=" + mPostId);
                    intent.putExtra("type", "hbpromotion");
                }

                if(bundle != null)
                    intent.putExtras(bundle);
            }

            // Push extras are copied even when no link type was given.
            if(bundle != null && bundle.containsKey("push_intent")){
                intent.putExtras(bundle);
            }

            startActivity(intent);

            if (mLoginPrepareDialog != null) mLoginPrepareDialog.dismiss();

            finish();

        }
    }

    /**
     * GCMRegistrar.checkDevice and checkManifest throw if the device or manifest cannot use GCM.
     * The public and private notification counters are reset to 0 on every start. An empty
     * registration id starts an asynchronous registration with the app's sender id.
     */
    private void registerOnGCM ( ) {
        Context context = getApplicationContext();

        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

        Preferences.setPublicNotification(context, 0);
        Preferences.setPrivateNotification(context, 0);

        String registrationID = GCMRegistrar.getRegistrationId(context);

        if (registrationID == null || registrationID.equals("")) {
            GCMRegistrar.register(this, Const.PUSH_SENDER_ID);
        } else {
            GCMRegistrar.isRegisteredOnServer(context);
        }
    }

    /**
     * Asks the push agent library about the login user's id and this device's push id. If the
     * agent needs installing or updating, it starts the install and raises mCheckAgent so onResume
     * rechecks when the user comes back.
     */
    private void checkAgent(){
        MLog.e("device id : "+ VsnsApp.getInstance().getPushDeviceId());
        ThunderRiderPush.getInstance().checkAgent(UsersManager.getLoginUser().getId(), VsnsApp.getInstance().getPushDeviceId(), new AgentStatusListener() {
            @Override
            public void onSuccess(String _userno) {
                MLog.e("onSuccess");
            }

            @Override
            public void onNeedUpdateAgent(String _userno) {
                MLog.e("onNeedUpdateAgent");
                mCheckAgent = true;
                ThunderRiderPush.getInstance().installAgent(getApplicationContext());
            }

            @Override
            public void onNeedInstallAgent(String _userno) {
                MLog.e("onNeedInstallAgent");
                mCheckAgent = true;
                ThunderRiderPush.getInstance().installAgent(getApplicationContext());
            }
        });
    }

    private void register(User user) {
        // mUser is set before the request because RegisterListener saves this user's phone number
        // and password and then logs them in.
        mUser = user;

        CouchDB.createUserAsync(mUser, new RegisterListener(), this, true);
    }

    /**
     * The server is asked about the invitation only when a key came from the link or extras. Both
     * branches end in login, directly or through CheckInvitationListener.
     */
    private void checkInvitation(User user) {
        mUser = user;

        if (mInvitationKey == null) {
            login();
        } else {
            CouchDB.checkInviteAsync(mInvitationKey, new CheckInvitationListener(), this, false);
        }
    }

    /**
     * The server receives an MD5 of the password while mUser keeps the plain text for preferences.
     * JSONObject.put with a null value removes the key, so a missing email or phone number is
     * simply left out.
     */
    private void login() {
        JSONObject json = new JSONObject();
        try {
            json.put("email", mUser.getEmail());
            json.put("phonenumber", mUser.getPhoneNumber());
            json.put("password", FileManager.md5(mUser.getPassword()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CouchDB.loginAsync(json, new LoginListener(), this, false);
    }

    private void updateToken() {
        CouchDB.updateTokenAsync(new UpdateTokenListener(), this, false);
    }

    private void registerEmail() {
        CouchDB.createEmailAsync(mEmailToRegister, new RegisterEmailListener(), this, true);
    }

    /**
     * The counter is set to the room count before any message request is issued, so each reply
     * counts down from the full total. With 3 rooms it starts at 3, and the third message reply
     * brings it to 0 and starts the save.
     */
    private ResultListener<List<ChatRoom>> mGetChatRoomListener = new ResultListener<List<ChatRoom>>() {
        public void onResultsSucceded(List<ChatRoom> result) {
            ArrayList<ChatRoom> rooms = (ArrayList<ChatRoom>) result;
            allChatRoom.addAll(rooms);
            allMessageAsyncCount = allChatRoom.size();
            for(ChatRoom room : rooms){
                CouchDB.getAllMessageAsync(room.getId(), mGetAllMessageListener,SplashScreenActivity.this,false);
            }

            // 방이 없으면 메시지 응답을 기다리지 않고 바로 저장한다
            if(allMessageAsyncCount == 0){
                new AllDataAsyncTask().execute();
            }
        }

        @Override
        public void onResultsFail() {
            // 방 목록을 받지 못하면 저장하지 않고 시작하고, 다음 시작에 다시 받는다
            mProgressDialog.dismiss();
            launch(false);
        }
    };

    /**
     * Each reply, empty or not, adds its messages and lowers the counter by one. The reply that
     * brings the counter to 0 starts the save.
     */
    private ResultListener<List<Message>> mGetAllMessageListener = new ResultListener<List<Message>>() {
        public void onResultsSucceded(List<Message> result) {
            allMessage.addAll(result);
            allMessageAsyncCount--;
            if(allMessageAsyncCount == 0){
                // db 저장
                new AllDataAsyncTask().execute();
            }
        }

        @Override
        public void onResultsFail() {
            // 받지 못한 방은 메시지 없이 센다
            onResultsSucceded(new ArrayList<Message>());
        }
    };

    /**
     * onPreExecute swaps the loading dialog for a non-cancellable bar whose maximum is messages
     * plus rooms. The background step clears stored rooms and messages, then inserts messages
     * first and rooms after. With 10 messages and 2 rooms the maximum is 12, and progress runs 0
     * to 9 and then 10 and 11.
     */
    private class AllDataAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog savingDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mProgressDialog != null)
                mProgressDialog.dismiss();

            savingDialog = new ProgressDialog(SplashScreenActivity.this);
            savingDialog.setTitle(getResources().getString(R.string.saveing_data));
            savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            savingDialog.setMax(allMessage.size() + allChatRoom.size());
            savingDialog.setCancelable(false);
            savingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseManager.getInstance().deleteChatRoom();
            DatabaseManager.getInstance().deleteMessage();
            SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
            int i;
            DatabaseManager.getInstance().deleteMessage();
            for(i = 0 ; i < allMessage.size();i++) {
                Message message = allMessage.get(i);
                MessageData temp = new MessageData(message);
                temp.insertIntoDb(database);

                savingDialog.setProgress(i);
            }

            for(i = 0 ; i < allChatRoom.size() ; i++){
                ChatRoom temp = allChatRoom.get(i);

                ChatRoomData chatRoomDownload = new ChatRoomData(temp);
                chatRoomDownload.insertIntoDb(database);

                // Room progress is offset by the message count, so the bar keeps moving forward
                // after the messages.
                savingDialog.setProgress(allMessage.size() + i);
            }
            DatabaseManager.getInstance().closeDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            savingDialog.dismiss();
            // The flag is set only after the save completes, so launchApp skips the download on
            // later starts. A start whose room fetch failed leaves the flag false.
            Preferences.setDataDownload(SplashScreenActivity.this, true);

            launch(false);
        }
    }

    /**
     * Delivers an SMS certification code to the register dialog if it is showing, otherwise to the
     * find-password dialog. If neither is showing, the code is dropped.
     */
    public void handleSmsNotification(String certificationNumber) {
        if (mRegisterDialog != null && mRegisterDialog.isShowing()) {
            mRegisterDialog.setCertificationNum(certificationNumber);
        } else if (mFindPasswordDialog != null && mFindPasswordDialog.isShowing()) {
            mFindPasswordDialog.setCertificationNum(certificationNumber);
        }
    }
}
