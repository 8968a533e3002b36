/*
 * Shows chat members in a multi-select list and hands the chosen users to a
 * ChatMemberListListener. The int mode set through setMode picks the behaviour. Mode 1 lists the
 * current room's members with its title and count. Mode 2 selects users to add, and any other mode
 * selects users for a new room. onCreateView requests members for that mode from CouchDB, and the
 * result listener sorts them by name and fills or refreshes a MemberListAdapter; the search
 * field's TextWatcher then points that adapter at a filtered copy. The OK menu item maps the
 * adapter's checked ids back to User objects and passes them on in a ChatRoomInfo.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.util.MLog;
import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.adapter.MemberListAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.HangulUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatMemberListFragment extends FragmentBase implements View.OnClickListener {
	public static String TAG = "ChatMemberListFragment";
	private ListView mLvMembers;
	/**
	 * Full, name-sorted member list from the last successful query; the search filter reads it and
	 * resets the adapter to it, and it is null after onDestroyView.
	 */
	private List<User> mMembers = new ArrayList<User>();
	private MemberListAdapter mListAdapter;

	/**
	 * Reusable buffer for search hits, created on the first non-empty query and cleared on later
	 * ones.
	 */
	private List<User> mSearchedMembers;
	protected View mView;
	/**
	 * Defaults to 0; setMode must be called before the view is created, since onCreateView, the
	 * menu and the result listener all read it.
	 */
	private int mMode = 0;

	private ChatMemberListListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_member_list, null);
		
		mLvMembers = (ListView) mView.findViewById(R.id.lvMembers);
		mLvMembers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		setHasOptionsMenu(true);
		
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		// Every mode except 1 replaces the action bar with a search field whose typing filters
		// mMembers through mTextWatcher; mode 1 instead shows the room title and member count from
		// ChatRoomManager.
		if(mMode != Const.GET_JOINED_MEMBERS){
			ab.setCustomView(R.layout.view_actionbar_search);
			EditText etSearch = (EditText)ab.getCustomView().findViewById(R.id.etSearch);
			etSearch.addTextChangedListener(mTextWatcher);
			etSearch.requestFocus();
		} else{
			initializeActionBar(ChatRoomManager.getRoomTitle(), R.drawable.btn_ab_back_violet_selector);
			setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());
		}
		
		// The query is asynchronous, so the list stays empty until mGetMembersListener receives a
		// result.
		getMembers(mMode);
		return mView;
	}

	@Override
	public void onDestroyView() {
		
		// Restores the plain title view because onCreateView may have swapped in the search field.
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.view_custom_title);
		
		// Drops the member list and adapter and recycles the view tree before the superclass tears
		// the view down.
		if (mMembers != null) {
			mMembers.clear();
			mMembers = null;
		}

		if (mListAdapter != null) {
			mListAdapter = null;
		}
		RecycleUtil.recursiveRecycle(getView());
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so only this fragment's menu shows: the
		// joined-member menu in mode 1, the selection menu otherwise.
		menu.clear();
		if(mMode == Const.GET_JOINED_MEMBERS){
			inflater.inflate(R.menu.chat_joined_member, menu);
		}
		else
			inflater.inflate(R.menu.chat_select_member, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Requires a listener to have been set with setChatMemberListListener.
        case R.id.abAddMember:
            mListener.onAddMembers();
            return true;
		case R.id.abOk:
			String topFragmentTag = FragmentUtil
				.getTopFragmentTag((FragmentActivityBase) getActivity());
			// Only the fragment on top of the activity's stack handles OK; otherwise the item goes
			// to the superclass.
			if (getTag().equals(topFragmentTag)) {
				// These are user ids of the checked rows, which the loop below turns back into
				// User objects.
				// Before the members arrive there is no adapter and nothing is checked.
				ArrayList<String> ids = mListAdapter == null ? null : mListAdapter.getCheckedUserIds();
				if (mListener != null && ids != null && ids.size() > 0) {
					ChatRoomInfo info = new ChatRoomInfo();
					info.setOwnerId(UsersManager.getLoginUser().getId());
					int size = ids.size();
					MLog.d("getCheckedUserIds : " + size);
					if (size > 0) {
						// Each checked id is looked up in mMembers and only its first match is
						// added; ids with no matching member are skipped. For example, ids "b" and
						// "x" with members a and b yield an info holding only b.
						for (int i = 0; i < size; i++) {
							for (User user : mMembers) {
								if (ids.get(i).equals(user.getId())) {
									info.addUser(user);
									break;
								}
							}
						}
					}
					// Mode 2 adds the selection to an existing room; other modes create a new one.
					// Nothing is sent when no listener is set or nothing is checked, yet the item
					// still counts as handled.
					if(mMode == Const.GET_BESIDES_MEMBERS)
						mListener.onSelectedChatMembersToAdd(info);
					else
						mListener.onSelectedChatMembersToCreate(info);
					//actionbar
					getSherlockActivity().getSupportActionBar().setCustomView(R.layout.view_custom_title);
				}
				return true;
			}
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
	        getActivity().onBackPressed();
	        return true;
		default:
            return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * Only mode 1 shows a room title, so other modes ignore the call.
	 */
	public void refreshTitle() {
		if(mMode == Const.GET_JOINED_MEMBERS)
			setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Receives the member list from CouchDB; a null or empty result leaves the current list and
	 * adapter untouched.
	 */
	private ResultListener<List<User>> mGetMembersListener = new ResultListener<List<User>>() {

		@Override
		public void onResultsSucceded(List<User> result) {
			if (result == null || result.size() == 0) {
				return;
			}
			// The cast requires the delivered list to be an ArrayList; that list itself becomes
			// mMembers, so sorting and the reordering below change it in place.
			mMembers = (ArrayList<User>) result;
			Collections.sort(mMembers, new Comparator<User>() {
				@Override
				public int compare(User lhs, User rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			// Mode 1 shows members read-only; every other mode lets them be checked.
			int listMode = (mMode == Const.GET_JOINED_MEMBERS) ? Const.MEMBER_VIEW
					: Const.MEMBER_SELECT;
			
			// The first result creates the adapter and makes it the click handler; later results
			// only swap its items.
			if (mListAdapter == null) {
				mListAdapter = new MemberListAdapter(getActivity(), mMembers,
						listMode);
				mLvMembers.setAdapter(mListAdapter);
				mLvMembers.setOnItemClickListener(mListAdapter);
			} else {
				mListAdapter.setItems(mMembers, listMode);
			}			
			
			// Move the logged-in user to the top of the list.
			if (listMode == Const.MEMBER_VIEW) {
				// Removes at most one existing entry for the logged-in user before inserting the
				// login user object at index 0, so that user appears once.
				for (int i = 0; i < mMembers.size(); i++) {
					if (mMembers.get(i).getId()
							.equals(UsersManager.getLoginUser().getId())) {
						mMembers.remove(i);
						break;
					}
				}
				mMembers.add(0, UsersManager.getLoginUser());
			} 
		}
		@Override
		public void onResultsFail() {
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Non-empty text rebuilds mSearchedMembers from the full list. A member matches when
			// the string HangulUtils derives from its name and the keyword contains the keyword.
			// Empty text shows the full list again.
			if(s.length() > 0)
			{
				if (mSearchedMembers == null) {
					mSearchedMembers = new ArrayList<User>();
				} else {
					mSearchedMembers.clear();
				}
				
				for (User user : mMembers) 
				{
					String searchData = user.getName();
					String searchKeyword = s.toString();
					String comparedName = HangulUtils
							.getHangulInitialSound(searchData, searchKeyword);
					if (comparedName.indexOf(searchKeyword) >= 0) {
						mSearchedMembers.add(user);
					}
				}
				
				//set Adapter
				if(mListAdapter == null) {
					mListAdapter = new MemberListAdapter(getActivity(), mSearchedMembers, Const.MEMBER_SELECT);
					mLvMembers.setAdapter(mListAdapter);
					mLvMembers.setOnItemClickListener(mListAdapter);
				} else
					mListAdapter.setItems(mSearchedMembers, Const.MEMBER_SELECT);
				mListAdapter.notifyDataSetChanged();
			}
			else
			{
				// Requires the adapter to exist, meaning a member result has arrived before the
				// field is cleared.
				mListAdapter.setItems(mMembers, Const.MEMBER_SELECT);
				mListAdapter.notifyDataSetChanged();
			}	
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Passes the mode straight to CouchDB, which decides which members to load; results arrive in
	 * mGetMembersListener.
	 */
	public void getMembers(int mode) {
			CouchDB.getChatMembersAsync(mode, mGetMembersListener,
					getActivity(), true);
	}

	public void setChatMemberListListener(ChatMemberListListener l) {
		this.mListener = l;
	}

	/**
	 * Implemented by the host to receive the checked users and the add-member request.
	 */
	public interface ChatMemberListListener {
		void onSelectedChatMembersToCreate(ChatRoomInfo info);
		
		void onSelectedChatMembersToAdd(ChatRoomInfo info);
		
		void onAddMembers();
	}

}
