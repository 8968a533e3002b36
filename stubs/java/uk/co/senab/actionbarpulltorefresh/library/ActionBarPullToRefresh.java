/*
 * Stand-in for the ActionBar-PullToRefresh library's setup helper: the builder chain
 * from(Activity).allChildrenArePullable().listener(l).setup(layout) that hands the listener and the
 * pullable children to a PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {
		private boolean mAllChildrenArePullable;
		private OnRefreshListener mListener;

		private SetupWizard() {
		}

		public SetupWizard allChildrenArePullable() {
			mAllChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(mListener, mAllChildrenArePullable);
		}
	}
}
