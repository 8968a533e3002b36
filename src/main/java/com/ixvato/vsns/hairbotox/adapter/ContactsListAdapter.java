/*
 * Shows contacts as rows with a name, a number and a checkbox, and tracks which contacts are
 * ticked. The checked flag lives on each Contact in the shared list, so getView only copies it
 * onto the row and recycled rows show the right state. onItemClick flips both the row's checkbox
 * and the flag, and getCheckedItemNumbers later collects the numbers of flagged contacts. Taps
 * only toggle rows if this adapter is registered as the list's item click listener.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.fragment.ContactListFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter<T extends ContactListFragment.Contact> extends ArrayAdapter<T> implements OnItemClickListener{
	
	class ViewHolder {
		public TextView mTvContactName;
		public TextView mTvContactNumber;
		public CheckBox mCbSelect;
	}
	
	public static String TAG = ContactsListAdapter.class.getSimpleName();
	
	private List<T> mContacts;
	
	public ContactsListAdapter(Activity activity, int textViewResourceId, List<T> objects) {
		super(activity, textViewResourceId, objects);
		// Keeps a reference to the same list handed to ArrayAdapter, so both read the same
		// contacts.
		mContacts = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		try {
			if (v == null) {
				LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.item_contact_list, parent, false);
				holder = new ViewHolder();
				holder.mTvContactName = (TextView) v.findViewById(R.id.name_friend);
				holder.mTvContactNumber = (TextView) v.findViewById(R.id.phone_number_friend);
				holder.mCbSelect  = (CheckBox) v.findViewById(R.id.cbContactSelect);
				v.setTag(holder);
			} else {
				// Recycled rows already carry their ViewHolder from setTag, so findViewById is
				// skipped.
				holder = (ViewHolder) convertView.getTag();
			}
			
			ContactListFragment.Contact contacts = mContacts.get(position);
			
			holder.mTvContactName.setText(contacts.getName());
			holder.mTvContactNumber.setText(contacts.getNumber());
			holder.mCbSelect.setChecked(contacts.isChecked());
		}catch(Exception e) {
			Log.e(TAG,"error on inflating contacts");
		}

		return v;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	@Override
	public T getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on the tag set in getView. The new state is the opposite of what the checkbox
		// shows, so an unticked row becomes ticked. The Contact is updated too, so the state
		// survives row recycling.
		ViewHolder holder = (ViewHolder) view.getTag();
		boolean isChecked = holder.mCbSelect.isChecked() ? false : true;
		holder.mCbSelect.setChecked(isChecked);
		mContacts.get(position).setChecked(isChecked);
	}
	
	public ArrayList<String> getCheckedItemNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		
		// Walks the list in order, so numbers come out in list order. Duplicate numbers are kept,
		// and an empty list yields an empty result.
		for (T t : mContacts) {
			ContactListFragment.Contact contact = t;
			
			if (contact.isChecked()) numbers.add(contact.getNumber());
		}
		
		return numbers;
	}

}
