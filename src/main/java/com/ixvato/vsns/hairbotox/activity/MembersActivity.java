/*
 * Hosts the member list in the shared activity_main container, showing the member tab and hiding
 * it while the list is in search mode. On recreation the restored fragment is looked up by
 * container id and its listener is set again. Back is offered to the list only when no tagged
 * fragment is on top, and closing skips the exit animation.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.fragment.MemberListFragment;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

public class MembersActivity extends FragmentActivityBase {

	private MemberListFragment mMemberListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VsnsApp.setActivity(MembersActivity.this);

		initializeTabBar(Tab.MEMBER);
		setInflateContent(R.layout.activity_main);

		if (savedInstanceState == null) {

			getIntent().getExtras();

			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			mMemberListFragment = MemberListFragment.newInstance();

			ft.replace(R.id.containerFragment, mMemberListFragment);
			ft.commit();
        } else {
        	// Looked up by container id because the fragment was added without a tag.
        	mMemberListFragment = (MemberListFragment)this.getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        }

		mMemberListFragment.setMemberListListener(new MemberListFragment.MemberListListener() {
			@Override
			public void onChangedSearchState(boolean isSearch) {
				if (isSearch)
					initializeTabBar(Tab.NONE);
				else
					initializeTabBar(Tab.MEMBER);
			}
		});
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle bun) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	@Override
	public void onBackPressed() {
        String topFragment = FragmentUtil.getTopFragmentTag(MembersActivity.this);
        // The default back handling runs unless getTopFragmentTag returns null and the list
        // consumes the key.
        if ( !(topFragment == null && mMemberListFragment.onBackPressed()) )
        	super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources make the activity close without a transition.
		overridePendingTransition(0, 0);
	}
}
