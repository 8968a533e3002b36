/*
 * Stand-in for the KakaoLink SDK's entry point: makes message builders for this app and sends a
 * built message to KakaoTalk as the intent KakaoTalk receives, ACTION_VIEW of
 * kakaolink://send?<message> for the package com.kakao.talk. The app button's link back into the
 * app uses the scheme "kakao" + the last part of the package name (kakaohairbotox).
 * KakaoTalk itself is not part of this.
 */
package com.kakao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class KakaoLink {

	public static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
	private static final String LINK_URI = "kakaolink://send?";

	private final String mPackageName;
	private final String mVersionName;
	private final String mAppScheme;

	private KakaoLink(String packageName, String versionName) {
		mPackageName = packageName;
		mVersionName = versionName;
		mAppScheme = "kakao" + packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		String packageName = context.getPackageName();
		try {
			String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			return new KakaoLink(packageName, versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new KakaoParameterException("no package info for " + packageName);
		}
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder(mPackageName, mVersionName, mAppScheme);
	}

	/** Starts KakaoTalk with the message built by KakaoTalkLinkMessageBuilder.build(). */
	public void sendMessage(String linkMessage, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI + linkMessage));
		intent.setPackage(KAKAOTALK_PACKAGE);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("KakaoLink", "KakaoTalk is not installed", e);
		}
	}
}
