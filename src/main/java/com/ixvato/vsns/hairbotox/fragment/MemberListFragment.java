/*
 * Shows the member list with the logged-in user placed first, and lets the user filter it by name
 * or open an invite dialog from the action bar. Members are loaded asynchronously from CouchDB
 * when the view is created. mGetMembersListener sorts the result, moves the login user to the top
 * and sets the title count. Search mode is tracked only by the visibility of the search menu item:
 * handleSearchBar hides both menu items, swaps the action bar's custom view for a search field and
 * reports the change to MemberListListener. Each text change rebuilds mSearchMembers from mMembers
 * and shows it; empty text shows the full list again.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.MemberListAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.UserInviteDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.HangulUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *	멤버 목록을 보여주고, 멤버 검색과 초대를 처리하는 Fragment 
 */
public class MemberListFragment extends FragmentBase implements View.OnClickListener
{
	public static MemberListFragment newInstance() 
	{
		MemberListFragment fragment = new MemberListFragment();
		return fragment;
	}

	protected View mView;

	private ListView mLvMembers;
	/**
	 * Created by whichever of the load listener or the text watcher runs first; later calls only
	 * replace its items.
	 */
	private MemberListAdapter mListAdapter;
	/**
	 * Full member list, with the login user at index 0 after a successful load; the source for
	 * every search.
	 */
	private List<User> mMembers;
	/**
	 * Reused between keystrokes; it is cleared and refilled on each text change.
	 */
	private List<User> mSearchMembers;
	
	private String searchData = null;
	private String searchKeyword = null;

	private MemberListListener mMemberListListener;
	
	private MenuItem mMenuSearch;
	private MenuItem mMenuInvite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The load starts before the list view is inflated; its result is handled in
		// mGetMembersListener.
		getAllMembers();

		mView = inflater.inflate(R.layout.fragment_member_list, null);
		mLvMembers = (ListView) mView.findViewById(R.id.lvMembers);
		
		setHasOptionsMenu(true);
		initializeActionBar(R.string.member_loading, R.drawable.btn_ab_back_violet_selector);

		return mView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{	
		inflater.inflate(R.menu.activity_members, menu);
		super.onCreateOptionsMenu(menu, inflater);
		mMenuSearch = menu.findItem(R.id.abSearch);
		// Both items are kept because their visibility is the search-mode flag read by
		// onOptionsItemSelected and onBackPressed.
		mMenuInvite = menu.findItem(R.id.abInvite);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	    
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        {
	            // The search item is hidden only while search mode is on, so the home button first
	            // leaves search and only otherwise goes back.
	            if(!mMenuSearch.isVisible()) // search bar visible
	            {
	                handleSearchBar(false);
	            }	            
	            else
	            {
	                getActivity().onBackPressed();
	            }
	            
	            break;
	        }
            case R.id.abSearch:
            {            	
				handleSearchBar(true);
				
            	break;
            }
            case R.id.abInvite:
            {
            	UserInviteDialog userInviteDialog = new UserInviteDialog(getActivity());
    			userInviteDialog.show();
            	break;
            }
            default:
            {
            	break;
            }
	    }           
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}	
	
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
	}




	@Override
	public void onClick(View v) 
	{
		v.getId();
	}
	
	private ResultListener<List<User>> mGetMembersListener = new ResultListener<List<User>>() 
	{
		@Override
		public void onResultsSucceded(List<User> result) 
		{
			// An empty or missing result leaves mMembers and the list unchanged, so it can stay
			// null.
			if (result == null || result.size() == 0) 
			{
				return;
			}			

			mMembers = (ArrayList<User>)result;
			
			// Sorted by name ignoring case before the login user is moved, so the login user
			// always ends up first rather than in sorted order.
			Collections.sort(mMembers, new Comparator<User>() 
			{
				@Override
				public int compare(User lhs, User rhs) 
				{
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}		
			});

			if (mListAdapter == null) 
			{
				mListAdapter = new MemberListAdapter(getActivity(), mMembers, Const.MEMBER_VIEW);
				mLvMembers.setAdapter(mListAdapter);
				mLvMembers.setOnItemClickListener(mListAdapter);
			} 
			else 
			{
				mListAdapter.setItems(mMembers, Const.MEMBER_VIEW);
			}			
			
			// Removes at most one entry, the first whose name equals the login user's name, then
			// re-adds the login user at the top; e.g. five results that include the login user
			// still give five, and five without a name match give six.
			for(int i = 0; i <mMembers.size(); i ++)
			{
				if(mMembers.get(i).getName().equals(UsersManager.getLoginUser().getName()))
				{
					mMembers.remove(i);
					break;
				}
			}			
			
			mMembers.add(0, UsersManager.getLoginUser());
			// The activity may be gone when the async result arrives, so the title is only set
			// while attached.
			if(getActivity() != null)
			{
				setTitle(getActivity().getString(R.string.member, mMembers.size()));
			}
		}

		@Override
		public void onResultsFail() 
		{
			
		}
	};
	
	private ResultListener<List<User>> mSearchMembersListener = new ResultListener<List<User>>() 
	{
		@Override
		public void onResultsSucceded(List<User> result) 
		{
			// A null result becomes an empty list, so the adapter is never given null; unlike the
			// full load, this result is neither sorted nor reordered.
			if (result == null) 
			{
				mMembers = new ArrayList<User>();
			}			
			else
			{
				mMembers = (ArrayList<User>)result;
			}
			
			if (mListAdapter == null) 
			{
				mListAdapter = new MemberListAdapter(getActivity(), mMembers, Const.MEMBER_VIEW);
				mLvMembers.setAdapter(mListAdapter);
				mLvMembers.setOnItemClickListener(mListAdapter);
			} 
			else 
			{
				mListAdapter.setItems(mMembers, Const.MEMBER_VIEW);
			}		
		}

		@Override
		public void onResultsFail() 
		{
			
		}
	};
	
	private void getAllMembers()
	{
		CouchDB.getMembersAsync(mGetMembersListener, getActivity(), false);		
	}
	
	/**
	 * Returns true only when it closed the search bar, so the caller can skip its normal back
	 * handling.
	 */
	public boolean onBackPressed()
	{
	    boolean consumed = false;
	    if(!mMenuSearch.isVisible()) // search bar visible
        {
	        handleSearchBar(false);
	        consumed = true;
        }
	    
	    return consumed;
	}
	
	private void handleSearchBar(boolean isSearch)
	{
	    // Hiding the search item is what marks search mode as on.
	    mMenuSearch.setVisible(!isSearch);
        mMenuInvite.setVisible(!isSearch);
        
        ActionBar ab = getSherlockActivity().getSupportActionBar();
		if(isSearch)
		{
			ab.setCustomView(R.layout.view_actionbar_search);
			
			// Attaches the filter watcher to the new search field, focuses it and opens the
			// keyboard.
			final EditText etSearch = (EditText)ab.getCustomView().findViewById(R.id.etSearch);
			etSearch.addTextChangedListener(mTextWatcher);
			etSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(etSearch, 0);
		}
		else
		{
		    // The keyboard is hidden using the search field's window token before the custom view
		    // is replaced, while the field is still in the action bar.
		    EditText etSearch = (EditText)ab.getCustomView().findViewById(R.id.etSearch);
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		    
			ab.setCustomView(R.layout.view_custom_title);	
			
			// Before the members arrive (or with none) there is no count; the load sets the title.
			if(getActivity() != null && mMembers != null)
			{
				// Restores the full list and the title with its count, including the login user.
				if (mListAdapter != null) mListAdapter.setItems(mMembers, Const.MEMBER_VIEW);
				setTitle(getActivity().getString(R.string.member, mMembers.size()));
			}
		}
		
		// setMemberListListener must have been called before the search bar is toggled, as this
		// call has no null check.
		mMemberListListener.onChangedSearchState(isSearch);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) 
		{
			if(s.length() > 0)
			{
				// With no members loaded yet, typing does nothing and the current list stays on
				// screen.
				if (mMembers == null || mMembers.size() == 0) 
				{
					return;
				}				
				
				if (mSearchMembers == null) 
				{
					mSearchMembers = new ArrayList<User>();
				} 
				else 
				{
					mSearchMembers.clear();
				}	

				for (User user : mMembers) 
				{
					searchData = user.getName();
					searchKeyword = s.toString();
					
					// A user is kept when the keyword appears anywhere in the string HangulUtils
					// builds from the user's name and the keyword.
					String comparedName = HangulUtils.getHangulInitialSound( searchData, searchKeyword); 
					
					if ( comparedName.indexOf(searchKeyword) >= 0 ) 
					{
						mSearchMembers.add(user);
					} 
				}
				
				if (mListAdapter == null) 
				{
					mListAdapter = new MemberListAdapter(getActivity(), mSearchMembers, Const.MEMBER_VIEW);
				} 
				else 
				{
					mListAdapter.setItems(mSearchMembers, Const.MEMBER_VIEW);
				}
				// The adapter is set again here because it may have just been created with no list
				// view attached.
				mLvMembers.setAdapter(mListAdapter);
				mLvMembers.setOnItemClickListener(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			}
			else if (mListAdapter != null)
			{
				// Clearing the text restores the full list on the existing adapter.
				mListAdapter.setItems(mMembers, Const.MEMBER_VIEW);
				mListAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{
		}
	};
	
	public void setMemberListListener(MemberListListener listener) 
	{
		mMemberListListener = listener;
	}	
	
	public interface MemberListListener 
	{
		public abstract void onChangedSearchState(boolean isSearch);		
	}
}
