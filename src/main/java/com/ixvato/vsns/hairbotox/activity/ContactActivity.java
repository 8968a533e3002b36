/*
 * Hosts the contact list as a single fragment under a hidden tab bar. It adds the fragment on a
 * fresh start and looks it up again after recreation.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.fragment.ContactListFragment;

public class ContactActivity extends FragmentActivityBase
{
	private ContactListFragment mContactListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		VsnsApp.setActivity(this);

		// Tab.NONE hides the tab bar for this screen.
		initializeTabBar(Tab.NONE);

		setInflateContent(R.layout.activity_main);

		if(savedInstanceState == null){
			Bundle bundleData = getIntent().getExtras();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mContactListFragment = ContactListFragment.newInstance();
			ft.replace(R.id.containerFragment, mContactListFragment);
			ft.commit();
		}else{
			// The restored fragment is found by container id because it was added without a tag.
			mContactListFragment = (ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.containerFragment);
		}
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle bundle) {}
}
