/*
 * Stand-in for the KakaoLink SDK's AppActionBuilder: collects the per-OS app actions of an app
 * button.
 */
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {

	private final List<AppActionInfo> mActionInfos = new ArrayList<AppActionInfo>();

	public AppActionBuilder addActionInfo(AppActionInfo actionInfo) {
		mActionInfos.add(actionInfo);
		return this;
	}

	public AppAction build() {
		return new AppAction(mActionInfos);
	}
}
