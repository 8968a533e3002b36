/*
 * Stand-in for the ActionBar-PullToRefresh library's ActionBarSherlock layout: a FrameLayout whose
 * pullable children (all direct children, once set up with allChildrenArePullable) can be pulled
 * down while they are scrolled to their top. A pull longer than a threshold starts the refreshing
 * state and calls the listener's onRefreshStarted(view); setRefreshComplete() ends it.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	/** Part of the layout's height the user must pull to start a refresh. */
	private static final float REFRESH_DISTANCE_RATIO = 0.3f;

	private final int mTouchSlop;
	private OnRefreshListener mListener;
	private boolean mAllChildrenArePullable;

	private boolean mRefreshing;
	private View mPullView;
	private float mInitialX;
	private float mInitialY;
	private boolean mPulling;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Called by ActionBarPullToRefresh.SetupWizard.setup. */
	public void setup(OnRefreshListener listener, boolean allChildrenArePullable) {
		mListener = listener;
		mAllChildrenArePullable = allChildrenArePullable;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mAllChildrenArePullable || mRefreshing) return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPulling = false;
				mInitialX = event.getX();
				mInitialY = event.getY();
				mPullView = findChildAt((int) mInitialX, (int) mInitialY);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - mInitialX;
				float dy = event.getY() - mInitialY;
				// 아래로 당기고, 당긴 뷰가 맨 위에 있을 때만 가로챈다.
				if (mPullView != null && dy > mTouchSlop && dy > Math.abs(dx)
						&& isAtTop(mPullView, (int) mInitialX, (int) mInitialY)) {
					mPulling = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				mPullView = null;
				break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 자식이 받지 않은 터치(예: 스크롤할 것이 없는 뷰)는 DOWN 부터 여기로 온다: 라이브러리처럼 여기서도 당김을 살핀다
		if (!mPulling && !onInterceptTouchEvent(event)) return mPullView != null || super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - mInitialY;
				if (!mRefreshing && dy >= Math.max(mTouchSlop, getHeight() * REFRESH_DISTANCE_RATIO)) {
					mRefreshing = true;
					mPulling = false;
					if (mListener != null) mListener.onRefreshStarted(mPullView);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				mPullView = null;
				break;
		}
		return true;
	}

	/** The visible direct child under the point (the last drawn one on top), or null. */
	private View findChildAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) continue;
			child.getHitRect(rect);
			if (rect.contains(x, y)) return child;
		}
		return null;
	}

	/**
	 * True when neither the view nor any view under the point inside it can scroll further up,
	 * e.g. a WebView wrapped in a LinearLayout counts as at its top only when the WebView is.
	 * x and y are in the view's parent's coordinates.
	 */
	private static boolean isAtTop(View view, int x, int y) {
		if (view.canScrollVertically(-1)) return false;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int cx = x - view.getLeft() + view.getScrollX();
			int cy = y - view.getTop() + view.getScrollY();
			Rect rect = new Rect();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) continue;
				child.getHitRect(rect);
				if (rect.contains(cx, cy)) return isAtTop(child, cx, cy);
			}
		}
		return true;
	}
}
