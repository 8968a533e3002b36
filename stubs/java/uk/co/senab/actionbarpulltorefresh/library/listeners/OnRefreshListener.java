/*
 * Stand-in for the ActionBar-PullToRefresh library's listener: called when the user has pulled a
 * pullable view down far enough to ask for a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/**
	 * @param view the pullable view the user pulled
	 */
	void onRefreshStarted(View view);
}
