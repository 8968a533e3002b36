/*
 * Stand-in for the KakaoLink SDK's per-OS app action: what the app button passes to the app on
 * one OS (execute parameters, market parameters).
 */
package com.kakao;

public class AppActionInfo {

	static final String ANDROID = "android";
	static final String IOS = "ios";

	final String mOs;
	final String mExecuteParam;
	final String mMarketParam;

	AppActionInfo(String os, String executeParam, String marketParam) {
		mOs = os;
		mExecuteParam = executeParam;
		mMarketParam = marketParam;
	}
}
