/*
 * Shows the members who liked a post, whose id comes from the "post_id" argument. onCreateView
 * starts the fetch through CouchDB and then inflates the list view. The listener sorts the members
 * by name, fills or refreshes the adapter, moves the logged-in user to the top and puts the count
 * in the title. The menu is emptied, and the home button acts as back.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.MemberListAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeedLikeMemberListFragment extends FragmentBase  implements View.OnClickListener {
    
    public static String TAG = "FeedLikeMemberListFragment";
    
    // ---[ UI
    private ListView mLvMembers;    

    private MemberListAdapter mListAdapter;
    protected View mView;
    
    // ---[ Data
    private List<User> mMembers;

    // ---[ Method
    public static FeedLikeMemberListFragment newInstance() {
        // No arguments are set here, so the caller has to supply a bundle with "post_id" before
        // the fragment is shown.
        FeedLikeMemberListFragment fragment = new FeedLikeMemberListFragment();
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        String postId = getArguments().getString("post_id");
        // The listener writes to mLvMembers, which is assigned below, so the result has to arrive
        // after this method returns.
        getLikeMembers(postId);
        
        mView = inflater.inflate(R.layout.fragment_member_list, null);
        
        mLvMembers = (ListView) mView.findViewById(R.id.lvMembers);
        
        // Starts with an empty title and a back-arrow icon. The listener later replaces the title
        // with the like count.
        initializeActionBar("", R.drawable.btn_ab_back_violet_selector);
        
        setTitle(null);
        setHasOptionsMenu(true);
        return mView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // NOTE: workaround for Android issue 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The action bar's home button behaves like the system back button.
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so this screen shows no options from the host.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
    
    private void getLikeMembers(String postId){
    	CouchDB.getLikeMembersAsync(postId, mGetMembersListener, getActivity(), false);    
    }
    
    private ResultListener<List<User>> mGetMembersListener = new ResultListener<List<User>>() {

        @Override
        public void onResultsSucceded(List<User> result) {
			
            // An empty result or a detached fragment is ignored, and the title stays blank.
            if (result == null || result.size() == 0 || getActivity() == null) return;
            	
            // The cast assumes CouchDB delivers an ArrayList.
            mMembers = (ArrayList<User>) result;

            Collections.sort(mMembers, new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    // Case-insensitive order by name, so "bob" comes before "Carol".
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            
        	if (mListAdapter == null) {
	        	mListAdapter = new MemberListAdapter(getActivity(), mMembers, Const.MEMBER_VIEW);
        	}
        	else mListAdapter.setItems(mMembers, Const.MEMBER_VIEW);
        	// A recreated view has a new list view, so the adapter is set on it each time.
        	mLvMembers.setAdapter(mListAdapter);
        	mLvMembers.setOnItemClickListener(mListAdapter);
        	
        	// Removes the first entry matching the login id and puts UsersManager.getLoginUser()
        	// at index 0, while the rest keep their sorted order. For example, [Ann, Bob, Me]
        	// becomes [Me, Ann, Bob].
        	for (int i = 0; i < mMembers.size(); i++){
        		User member = mMembers.get(i);
        		if (member.getId().equals(UsersManager.getLoginUser().getId())){
        			mMembers.remove(i);
        			mMembers.add(0, UsersManager.getLoginUser());
        			break;
        		}
        	}

            // The count in the title includes the logged-in user.
            setTitle(getActivity().getResources().getString(R.string.like, mMembers.size()));
            
        }
            
        // Failures are ignored, so the list stays empty and the title stays blank.
        @Override
        public void onResultsFail() {

        }
    };    

}
