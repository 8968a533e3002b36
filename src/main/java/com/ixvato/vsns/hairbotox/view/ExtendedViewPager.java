package com.ixvato.vsns.hairbotox.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 확대/축소되는 이미지(PhotoView)를 담는 ViewPager<br>
 *
 * 두 손가락으로 확대하다 손가락 하나를 떼면 ViewPager가 없는 pointer를 찾다가
 * IllegalArgumentException을 던진다. 그 이벤트는 가로채지 않고 흘려보낸다.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
