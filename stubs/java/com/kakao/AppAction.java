/*
 * Stand-in for the KakaoLink SDK's app action: the per-OS actions of an app button.
 */
package com.kakao;

import java.util.List;

public class AppAction {

	final List<AppActionInfo> mActionInfos;

	AppAction(List<AppActionInfo> actionInfos) {
		mActionInfos = actionInfos;
	}
}
