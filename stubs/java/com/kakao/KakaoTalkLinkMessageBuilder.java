/*
 * Stand-in for the KakaoLink SDK's message builder: collects a KakaoTalk link message (text,
 * image, app button, web link) and builds it as the URL-encoded query of the kakaolink://send URI
 * KakaoTalk receives. Fields: appPkg, appVer, text, image_url, image_width, image_height,
 * button_text, android_execute_url (<app scheme>://kakaolink?<execute param>),
 * android_market_param, ios_execute_param, ios_market_param, weblink_text, weblink_url.
 */
package com.kakao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class KakaoTalkLinkMessageBuilder {

	private final String mPackageName;
	private final String mVersionName;
	private final String mAppScheme;
	private final Map<String, String> mFields = new LinkedHashMap<String, String>();

	KakaoTalkLinkMessageBuilder(String packageName, String versionName, String appScheme) {
		mPackageName = packageName;
		mVersionName = versionName;
		mAppScheme = appScheme;
	}

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		if (text == null || text.length() == 0) throw new KakaoParameterException("text is empty");
		mFields.put("text", text);
		return this;
	}

	public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) throws KakaoParameterException {
		if (url == null || url.length() == 0) throw new KakaoParameterException("image url is empty");
		mFields.put("image_url", url);
		mFields.put("image_width", String.valueOf(width));
		mFields.put("image_height", String.valueOf(height));
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction appAction) throws KakaoParameterException {
		if (text == null || text.length() == 0) throw new KakaoParameterException("button text is empty");
		mFields.put("button_text", text);
		for (AppActionInfo info : appAction.mActionInfos) {
			if (AppActionInfo.ANDROID.equals(info.mOs)) {
				mFields.put("android_execute_url", mAppScheme + "://kakaolink"
						+ (info.mExecuteParam != null ? "?" + info.mExecuteParam : ""));
				if (info.mMarketParam != null) mFields.put("android_market_param", info.mMarketParam);
			} else {
				if (info.mExecuteParam != null) mFields.put("ios_execute_param", info.mExecuteParam);
				if (info.mMarketParam != null) mFields.put("ios_market_param", info.mMarketParam);
			}
		}
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
		if (text == null || text.length() == 0 || url == null || url.length() == 0) {
			throw new KakaoParameterException("web link text or url is empty");
		}
		mFields.put("weblink_text", text);
		mFields.put("weblink_url", url);
		return this;
	}

	/** The message as the URL-encoded query string of the kakaolink URI. */
	public String build() throws KakaoParameterException {
		if (mFields.isEmpty()) throw new KakaoParameterException("the message is empty");

		StringBuilder query = new StringBuilder();
		append(query, "appPkg", mPackageName);
		append(query, "appVer", mVersionName);
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			append(query, field.getKey(), field.getValue());
		}
		return query.toString();
	}

	private static void append(StringBuilder query, String key, String value) {
		try {
			if (query.length() > 0) query.append('&');
			query.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
