package com.ixvato.vsns.hairbotox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 세로 스크롤 위치가 바뀔 때마다 listener에 알리는 WebView
 */
public class ScrollWebView extends WebView {

	public interface OnScrollChangedListener {
		/**
		 * @param t 현재 세로 스크롤 위치
		 * @param oldt 이전 세로 스크롤 위치
		 */
		public void onScroll(int t, int oldt);
	}

	private OnScrollChangedListener mOnScrollChangedListener;

	public ScrollWebView(Context context) {
		super(context);
	}

	public ScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (mOnScrollChangedListener != null && t != oldt) {
			mOnScrollChangedListener.onScroll(t, oldt);
		}
	}
}
