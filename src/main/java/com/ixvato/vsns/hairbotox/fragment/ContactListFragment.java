/*
 * Lists the device's phone-number entries so the user can pick some and invite them by SMS.
 * getItemList reads the Contacts provider into mContacts. setupDisplayContacts then derives
 * mDisplayContacts, the subset whose searched flag is set, which the ContactsListAdapter shows.
 * Opening the search bar swaps the action bar for a search field; each keystroke re-flags every
 * contact and dataChange rebuilds the displayed subset. Checked numbers go to InviteSMSDialog from
 * the menu item or the search bar's OK button, and tapping the add-number row opens
 * UserInviteSelfDialog.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.ContactsListAdapter;
import com.ixvato.vsns.hairbotox.dialog.InviteSMSDialog;
import com.ixvato.vsns.hairbotox.dialog.UserInviteSelfDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.util.HangulUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends FragmentBase implements View.OnClickListener {
	public static String TAG = "ContactListFragment";
	
    private Button mBtnOk;
    private EditText etSearch;
    private ContactsListAdapter<Contact> adapter;

    protected Activity mActivity;
    private View mView;
	private MenuItem mMenuSearch, mMenuInviteOk;
			
	private RelativeLayout mLayoutAddNum;
	private ImageView mIvAddNum;

	/**
	 * Temporaries used only inside the search watcher's loop.
	 */
	private String searchData;
	private String searchKeyword;

	public static ContactListFragment newInstance() {
		ContactListFragment fragment = new ContactListFragment();
		return fragment;
	}

	/**
	 * One phone-number row; checked holds the selection, and isSearched decides whether the row is
	 * displayed, starting true so every contact shows before any search.
	 */
	public class Contact
	{
	  private int id;
	  private String name;
	  private String number;
	  private boolean checked;
	  private boolean isSearched;
	  
	  public Contact(int id, String name, String number)
	  {
	    this.id = id;
	    this.name = name;
	    this.number = number;
	    this.checked = false;
	    this.isSearched = true;
	  }
	  public int getId()
	  {
	    return id;
	  }
	  public void setId(int id)
	  {
	    this.id = id;
	  }
	  public String getName()
	  {
	    return name;
	  }
	  public void setName(String name)
	  {
	    this.name = name;
	  }
	  public String getNumber()
	  {
	    return number;
	  }
	  public void setNumber(String number)
	  {
	    this.number = number;
	  }
	  public boolean isChecked()
	  {
	    return checked;
	  }
	  public void setChecked(boolean checked)
	  {
	    this.checked = checked;
	  }
	  public boolean isSearched() {
	  	        return isSearched;
	  	    }
	  	    public void setSearched(boolean isSearched) {
	  	        this.isSearched = isSearched;
	  	    }
	}

    /**
     * All rows in provider order, never filtered; mDisplayContacts holds the subset the adapter
     * shows and shares the same Contact objects.
     */
    private List<Contact> 		mContacts;
	private List<Contact> 		mDisplayContacts;

	private ListView mLvContact = null;

	private void getItemList() {
		// Creates the list on first use; a view created again reads the rows anew, since each
		// contact's id is its position.
		if (mContacts == null) {
			mContacts = new ArrayList<Contact>();
		} else {
			mContacts.clear();
			mDisplayContacts.clear();
		}
			
		// Queries the phone table, so a contact with several numbers yields one row per number;
		// only the name and number columns are read.
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone._ID,
		    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		    ContactsContract.CommonDataKinds.Phone.NUMBER,
		    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	    };
		
	    // Rows come back sorted by display name using localized collation.
	    Cursor cursor = getActivity().getContentResolver().query(
	    		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
	    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	    int i=0;
	    
	    // The contact id is its position in mContacts.
	    while (cursor.moveToNext()){
	    	int id = i;
	        String name = cursor.getString(1);
	        String number = cursor.getString(2);
	            mContacts.add(new Contact(id,name,number));
	        i+=1;   
	    }
	    cursor.close();
	    
	    // The display list must exist before the adapter is built, because the adapter is given
	    // mDisplayContacts itself and later sees its rebuilt contents through dataChange.
	    setupDisplayContacts();
	    
	    adapter = new ContactsListAdapter<Contact>(getActivity(), R.layout.item_contact_list, mDisplayContacts);
		// The list view is looked up in mView, so onCreateView must inflate it before this runs.
		mLvContact = (ListView)mView.findViewById(R.id.lvContact);
		mLvContact.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvContact.setOnItemClickListener(adapter);
		mLvContact.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_contact_list, null);

		mLayoutAddNum = (RelativeLayout)mView.findViewById(R.id.layoutAddNum);
		mLayoutAddNum.setOnClickListener(this);
		
		mIvAddNum = (ImageView)mView.findViewById(R.id.btnAddNum);
		
		// Loads contacts on the calling thread before the view is returned.
		getItemList();
		
		setHasOptionsMenu(true);
		initializeActionBar(R.string.member_invite, R.drawable.btn_ab_back_violet_selector);
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// A hidden search item means the search bar is open, so Up closes it instead of
			// leaving the screen.
			if (!mMenuSearch.isVisible()) {
				handleSearchBar(false);
			} else {
				getActivity().onBackPressed();	
			}
			break;
		case R.id.abSearch:			
			handleSearchBar(true);
			break;			
		case R.id.abInviteOk:
	        // An empty selection shows a toast instead of the dialog.
	        ArrayList<String> checkedList = adapter.getCheckedItemNumbers();
	        if( checkedList.size() > 0 ) {
	        	InviteSMSDialog inviteSMSDialog = new InviteSMSDialog(getActivity(), checkedList);
	            inviteSMSDialog.show();
	        } else {
	            Toast.makeText(getActivity(), R.string.select_invite_people, Toast.LENGTH_LONG).show();
	        }
	        break;
		}
		// Every case falls through to here, so the superclass result is returned even for handled
		// items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_contact, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// Cached for handleSearchBar and the Up handling, which both need the menu to have been
		// created first.
		mMenuSearch = menu.findItem(R.id.abSearch);
		mMenuInviteOk = menu.findItem(R.id.abInviteOk);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layoutAddNum:
        	UserInviteSelfDialog userInviteSelfDialog = new UserInviteSelfDialog(getActivity());
            userInviteSelfDialog.show();
			break;
		}
	}

	private void setupDisplayContacts() {
		if(mDisplayContacts == null)
			mDisplayContacts = new ArrayList<Contact>();
		
		// Copies each displayed contact's checked flag to the mContacts entry at index getId(),
		// then rebuilds the list from the searched flags; the copy must come before clear. For
		// example, a displayed contact with id 3 updates mContacts.get(3).
		for(Contact contact : mDisplayContacts){
		  mContacts.get(contact.getId()).setChecked(contact.isChecked());
		}
		mDisplayContacts.clear();
		
		for(Contact contact : mContacts){
		  if(contact.isSearched()){
		    mDisplayContacts.add(contact);
		  }
		}
	}

	/**
	 * Call after changing searched flags so the adapter redraws the new subset.
	 */
	public void dataChange() {
		setupDisplayContacts();
		adapter.notifyDataSetChanged();
	}

	private void handleSearchBar(boolean isSearch) {
		// Hides both menu items while searching and shows them again on close.
		mMenuSearch.setVisible(!isSearch);
		mMenuInviteOk.setVisible(!isSearch);
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		if (isSearch) {
			ab.setCustomView(R.layout.view_actionbar_send_search);
			mBtnOk = (Button) ab.getCustomView().findViewById(R.id.btnOk);
			// The OK button repeats the invite step of the invite menu item, since that item is
			// hidden during search.
			mBtnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        ArrayList<String> checkedList = adapter.getCheckedItemNumbers();
			        if( checkedList.size() > 0 ) {
			        	InviteSMSDialog inviteSMSDialog = new InviteSMSDialog(getActivity(), checkedList);
			            inviteSMSDialog.show();
			        } else {
			            Toast.makeText(getActivity(), R.string.select_invite_people, Toast.LENGTH_LONG).show();
			        }					
				}
			});
			etSearch = (EditText) ab.getCustomView().findViewById(R.id.etSearch);
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke clears and re-derives each contact's flag. A contact stays
					// visible when the string HangulUtils derives from its name and the keyword
					// contains the keyword. Empty text marks all contacts visible again.
					if (s.length() > 0) {
						for(Contact contact : mContacts){
						  contact.setSearched(false);
						  searchData = contact.getName();
						  searchKeyword = s.toString();
						  String comparedName = HangulUtils.getHangulInitialSound(searchData, searchKeyword);
						  if(comparedName.indexOf(searchKeyword) >= 0){
						  	contact.setSearched(true);
						  } 
						}
						dataChange();
					} else {
						for(Contact contact : mContacts){
						  contact.setSearched(true);
						}
						dataChange();
						return;
					}					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			etSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
			// Shows the keyboard at once so typing can start without another tap.
			imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);			
		} else {
			// Reads the field from the current custom view, which needs the search layout still in
			// place, to hide the keyboard before the title view replaces it.
			etSearch = (EditText) ab.getCustomView().findViewById(R.id.etSearch);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			
			ab.setCustomView(R.layout.view_custom_title);
			setTitle(getActivity().getString(R.string.member_invite));
		}
	}
}
