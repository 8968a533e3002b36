/*
 * Pulls a certification code out of an incoming SMS and hands it to the screen waiting for it. The
 * message parts are joined before matching. A code is delivered only while the splash screen or
 * MoreActivity is open.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.VsnsApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 인증번호 SMS를 받아 입력 중인 화면에 넘긴다.<br>
 *
 * 문자 내용에서 처음 나오는 4~8자리 숫자를 인증번호로 본다.
 * 가입/비밀번호 찾기(SplashScreenActivity)나 전화번호 변경(MoreActivity)이 열려 있을 때만 넘긴다.
 */
public class SmsReceiver extends BroadcastReceiver {

	/**
	 * The digit lookarounds require a standalone run of 4 to 8 digits, for example "code 4821"
	 * gives 4821, while "123456789" gives nothing because every 4-8 digit slice touches another
	 * digit.
	 */
	private static final Pattern CERTIFICATION_CODE = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
			return;

		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null)
			return;

		// Parts are appended in array order, so a code split across two parts of a long SMS still
		// matches.
		StringBuilder body = new StringBuilder();
		for (SmsMessage sms : messages) {
			if (sms != null)
				body.append(sms.getMessageBody());
		}

		Matcher matcher = CERTIFICATION_CODE.matcher(body);
		if (!matcher.find())
			return;

		String code = matcher.group(1);
		MLog.d("certification code : %s", code);

		SplashScreenActivity splash = SplashScreenActivity.mInstance;
		Activity activity = VsnsApp.getActivity();

		// The splash screen wins when both are live; otherwise the code only reaches MoreActivity
		// if it is VsnsApp's current activity, and is dropped after logging.
		if (splash != null && !splash.isFinishing()) {
			splash.handleSmsNotification(code);
		} else if (activity instanceof MoreActivity && !activity.isFinishing()) {
			((MoreActivity) activity).handleSmsNotification(code);
		}
	}
}
