/*
 * Static helpers that swap FragmentBase screens in and out of the R.id.containerFragment container
 * of a FragmentActivityBase through its support FragmentManager. The add and replace methods build
 * one transaction, optionally set slide animations through setFragmentSliding, and commit. Most of
 * them also push the transaction onto the back stack under the same tag given to the fragment.
 * They then call executePendingTransactions so the change is applied before returning. Because
 * back stack entries are named with the fragment tag, getTopFragmentTag reports the tag of the
 * newest pushed entry, and popFragment undoes that entry synchronously.
 */
package com.ixvato.vsns.hairbotox.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;

public class FragmentUtil 
{
	/**
	 * Sliding modes passed to the overloads below; any value other than 1 or 2 passes the
	 * SLIDING_NONE check but sets no animation in setFragmentSliding.
	 */
	public static int SLIDING_NONE = 0;

	public static int SLIDING_FROM_LEFT = 1;
	
	public static int SLIDING_FROM_RIGHT = 2;

	
	public static void addFragment(FragmentActivityBase activity, FragmentBase fragment, String tag)
	{
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.containerFragment, fragment, tag);
		ft.addToBackStack(tag);
		ft.commit();		
		// Runs the committed add at once, so a caller can find the fragment by tag or read the
		// back stack right after this returns.
		activity.getSupportFragmentManager().executePendingTransactions();
	}
	
	
	public static void addFragment(FragmentActivityBase activity, FragmentBase fragment, String tag, int slidingMode)
	{
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		
		if(slidingMode != SLIDING_NONE)
			setFragmentSliding(ft, slidingMode);		
		
		ft.add(R.id.containerFragment, fragment, tag);
		
		ft.addToBackStack(tag);
		ft.commit();		
		activity.getSupportFragmentManager().executePendingTransactions();
	}
	
	
	public static void popFragment(FragmentActivityBase activity)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStackImmediate();
	}
	
	
	/**
	 * This replace is not put on the back stack, so Back cannot bring back the removed fragment
	 * and getTopFragmentTag never reports this tag.
	 */
	public static void replaceFragment(FragmentActivityBase activity, FragmentBase fragment, String tag) 
	{
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.containerFragment, fragment, tag);
		ft.commit();
		activity.getSupportFragmentManager().executePendingTransactions();
	}
	
	public static void replaceFragment(FragmentActivityBase activity, FragmentBase fragment, String tag, boolean addToStack, int slidingMode) 
	{
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		
		if(slidingMode != SLIDING_NONE)
			setFragmentSliding(ft, slidingMode);
		
		ft.replace(R.id.containerFragment, fragment, tag);
		
		if(addToStack)
			ft.addToBackStack(tag);
		ft.commit();
		activity.getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Detaching and reattaching in one transaction tears down and rebuilds the fragment's view
	 * while keeping the same instance; an unknown tag does nothing. This commit is not followed by
	 * executePendingTransactions, so it runs later on the main thread.
	 */
	public static void refreshFragment(FragmentActivityBase activity, String tag)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		
		FragmentBase fragment = (FragmentBase)fm.findFragmentByTag(tag);
		if(fragment != null) 
		{
			ft.detach(fragment);
			ft.attach(fragment);
			ft.commit();
		}
	}	
	
	
	public static void setFragmentSliding(FragmentTransaction ft, int slidingMode)
	{		
		// Only the enter and pop-exit animations are set; exit and pop-enter are 0, so the
		// outgoing fragment and the one revealed on Back do not animate.
		if(slidingMode == SLIDING_FROM_LEFT)
			ft.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
		else if(slidingMode == SLIDING_FROM_RIGHT)
			ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
	}
	
	
	public static String getTopFragmentTag(FragmentActivityBase activity)
	{
		FragmentManager fm = activity.getSupportFragmentManager();

		String topTag = null;
		
		// Returns null when the back stack is empty; otherwise the name of the newest entry, which
		// is the tag passed to the add or replace call that pushed it.
		if(fm.getBackStackEntryCount() != 0)
		{
			FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
			topTag = backStackEntry.getName();
		}		
		
		return topTag;
	}
}
