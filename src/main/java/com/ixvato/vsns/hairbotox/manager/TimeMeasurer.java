package com.ixvato.vsns.hairbotox.manager;

import com.ixvato.util.MLog;

/**
 * 처리 시간 측정용. start()로 시작하고, dumpInterval()마다 시작부터와 직전 기록부터 걸린 시간을 로그로 남긴다.
 */
public class TimeMeasurer {

	private static long mStartTime = System.currentTimeMillis();
	private static long mLastTime = mStartTime;

	public static void start() {
		mStartTime = System.currentTimeMillis();
		mLastTime = mStartTime;
	}

	public static void dumpInterval(String label) {
		long now = System.currentTimeMillis();
		MLog.d("%s : %d ms (total %d ms)", label, now - mLastTime, now - mStartTime);
		mLastTime = now;
	}
}
