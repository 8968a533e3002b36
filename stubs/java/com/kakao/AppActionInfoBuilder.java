/*
 * Stand-in for the KakaoLink SDK's AppActionInfoBuilder: builds the app action for Android or iOS.
 */
package com.kakao;

public class AppActionInfoBuilder {

	private final String mOs;
	private String mExecuteParam;
	private String mMarketParam;

	private AppActionInfoBuilder(String os) {
		mOs = os;
	}

	public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
		return new AppActionInfoBuilder(AppActionInfo.ANDROID);
	}

	public static AppActionInfoBuilder createiOSActionInfoBuilder() {
		return new AppActionInfoBuilder(AppActionInfo.IOS);
	}

	/** Query string the app receives when KakaoTalk starts it, e.g. "id=5&type=feed". */
	public AppActionInfoBuilder setExecuteParam(String executeParam) {
		mExecuteParam = executeParam;
		return this;
	}

	/** Query string passed on to the market page when the app is not installed. */
	public AppActionInfoBuilder setMarketParam(String marketParam) {
		mMarketParam = marketParam;
		return this;
	}

	public AppActionInfo build() {
		return new AppActionInfo(mOs, mExecuteParam, mMarketParam);
	}
}
