/*
 * Address search screen built in code: onCreateView puts a search box above a list and reads every
 * line of the bundled address file into memory once. Each text change refilters that in-memory
 * list into the list the adapter was built on and redraws it. Tapping a row hides the keyboard and
 * passes the row's bracketed postcode and address to the listener, which must be set before any
 * tap.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.SearchAddressListAdapter;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.util.HangulUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 헤어샵 등록의 주소 찾기 화면<br>
 *
 * 앱에 들어 있는 주소 목록(assets/addresses.txt, 한 줄에 "우편번호|주소")에서 검색어가 들어간 주소를 보여준다.
 * 초성으로도 찾을 수 있다. 주소를 누르면 우편번호 "(123-456)"과 주소를 listener에 넘긴다.
 */
public class HairShopFindAddressFragment extends FragmentBase implements AdapterView.OnItemClickListener {

	public static String TAG = HairShopFindAddressFragment.class.getSimpleName();

	private static final String ADDRESS_FILE = "addresses.txt";

	protected Activity mActivity;

	private EditText mEtSearch;
	private ListView mLvAddress;

	/**
	 * Full list loaded once in onCreateView; mSearchedAddresses is the same list object given to
	 * the adapter, so search must clear and refill it in place, never replace it.
	 */
	private ArrayList<Address> mAddresses;
	private ArrayList<Address> mSearchedAddresses = new ArrayList<Address>();
	private SearchAddressListAdapter mAdapter;

	/**
	 * Null until setHairShopAddressListener is called; onItemClick calls it with no null check.
	 */
	private HairShopAddressListener mListener;

	/**
	 * Holds a postcode already wrapped in parentheses by loadAddresses, plus the address text.
	 */
	public static class Address {
		private String mPost;
		private String mAddress;

		public Address(String post, String address) {
			mPost = post;
			mAddress = address;
		}

		/**
		 * 괄호로 감싼 우편번호, 예) "(135-080)"
		 */
		public String getPost() {
			return mPost;
		}

		public String getAddress() {
			return mAddress;
		}
	}

	public interface HairShopAddressListener {
		void onSelected(String zipCode, String address);
	}

	public static HairShopFindAddressFragment newInstance() {
		HairShopFindAddressFragment fragment = new HairShopFindAddressFragment();
		return fragment;
	}

	public void setHairShopAddressListener(HairShopAddressListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because loadAddresses and hideKeyPad use it, including when the view is
		// destroyed.
		mActivity = getActivity();

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);

		mEtSearch = new EditText(mActivity);
		mEtSearch.setSingleLine(true);
		mEtSearch.setInputType(InputType.TYPE_CLASS_TEXT);
		mEtSearch.setHint(R.string.input_hairshop_address);
		mEtSearch.addTextChangedListener(mSearchWatcher);
		layout.addView(mEtSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mLvAddress = new ListView(mActivity);
		mAdapter = new SearchAddressListAdapter(mActivity, mSearchedAddresses);
		mLvAddress.setAdapter(mAdapter);
		mLvAddress.setOnItemClickListener(this);
		// Height 0 with weight 1 lets the list take all the space left under the search box.
		layout.addView(mLvAddress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// Reads the whole file synchronously on the main thread each time the view is created.
		mAddresses = loadAddresses();

		// Needed for onCreateOptionsMenu to be called on this fragment, which is where the menu
		// gets cleared.
		setHasOptionsMenu(true);

		return layout;
	}

	@Override
	public void onDestroyView() {
		hideKeyPad();
		super.onDestroyView();
	}

	/**
	 * 주소를 찾는 동안에는 아래에 깔린 등록 화면의 메뉴를 숨긴다.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds one fixed entry to the saved state before the superclass saves its own.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from the adapter, so position refers to the filtered list, not to mAddresses.
		Address address = mAdapter.getItem(position);

		hideKeyPad();
		mListener.onSelected(address.getPost(), address.getAddress());
	}

	private TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trims first, so a keyword of only spaces counts as empty and clears the list.
			search(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * 검색어가 들어간 주소만 남긴다. 검색어가 없으면 목록을 비운다.
	 */
	private void search(String keyword) {
		// Cleared on every call, so the list shows only matches for the current keyword and stays
		// empty for an empty one.
		mSearchedAddresses.clear();

		if (keyword.length() > 0) {
			for (Address address : mAddresses) {
				// The string HangulUtils builds from the address and the keyword is tested with
				// indexOf, so the matching rules live in that helper; the scan runs over every
				// loaded address on each keystroke.
				String data = HangulUtils.getHangulInitialSound(address.getAddress(), keyword);
				if (data.indexOf(keyword) >= 0) {
					mSearchedAddresses.add(address);
				}
			}
		}
		// Notifies once after the whole refill, so the list redraws once per keystroke.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * assets의 주소 파일을 읽는다. 형식이 맞지 않는 줄은 건너뛴다.
	 */
	private ArrayList<Address> loadAddresses() {
		ArrayList<Address> addresses = new ArrayList<Address>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mActivity.getAssets().open(ADDRESS_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The pipe is escaped because split takes a regex. "135-080|X" gives two fields
				// and becomes Address("(135-080)", "X"); a line with no pipe gives one field and
				// is skipped, while split drops trailing empty strings, so "135-080|X|" still
				// gives two.
				String[] fields = line.split("\\|");
				if (fields.length == 2) {
					addresses.add(new Address("(" + fields[0].trim() + ")", fields[1].trim()));
				}
			}
		} catch (IOException e) {
			// On a read failure the addresses read so far are still returned, and a missing file
			// gives an empty list, so search then finds nothing.
			e.printStackTrace();
		} finally {
			// Null only if opening the asset failed, in which case there is nothing to close.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return addresses;
	}

	private void hideKeyPad() {
		// Called both after a tap and from onDestroyView, before the superclass tears the view
		// down.
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
	}
}
