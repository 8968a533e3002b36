/*
 * Collects a hair shop's name, phone number and address, and submits them as JSON through
 * CouchDB.addHairshopAsync. The host wires the screen up through setHairShopRegisterListener.
 * Tapping the find-address button calls onClickFindAddress, setAddress fills in the postcode and
 * base address views, and onSuccessRegister follows a successful save. The OK menu item checks the
 * four inputs in order and shows a dialog for the first empty one. Only when all four are filled
 * does it build and send the request.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;

import org.json.JSONException;
import org.json.JSONObject;

public class HairShopRegisterFragment extends FragmentBase implements View.OnClickListener {
	
	public static String TAG = HairShopRegisterFragment.class.getSimpleName();
	
	protected Activity mActivity;
	protected View mView;
	private HairShopRegisterListener mListener;
	
	private TextView mTvPost;
	private TextView mTvAddress;
	private EditText mEtRemainAddress;
	private EditText mEtHairShopName;
	private EditText mEtHairShopNumber;
	
	private TextView mBtnSearch;
	
	public static HairShopRegisterFragment newInstance(){
		HairShopRegisterFragment fragment = new HairShopRegisterFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_hairshop_register, null);
		initializeView();
		setHasOptionsMenu(true);
		initializeActionBar(R.string.hairshop_register, R.drawable.btn_ab_back_magenta_selector);
		return mView;
	}
	
	private void initializeView() {
		// Caches the activity while the view is created, because the OK handler and the save
		// callbacks use mActivity for their dialogs and toasts.
		mActivity = getActivity();
		
		mTvPost = (TextView)mView.findViewById(R.id.tvPost);
		mTvAddress = (TextView)mView.findViewById(R.id.tvAddress);
		mEtRemainAddress = (EditText)mView.findViewById(R.id.etRemainAddress);
		mEtHairShopName = (EditText)mView.findViewById(R.id.etHairShopName);
		mEtHairShopNumber = (EditText)mView.findViewById(R.id.etHairShopNumber);
		
		mBtnSearch = (TextView)mView.findViewById(R.id.btnFindAddress);
		mBtnSearch.setOnClickListener(this);
	}
	
	@Override
	public void onDestroyView() {
		// Hides the keyboard if the name or number field still has focus as the views are torn
		// down; the remaining-address field is not checked.
		if(mEtHairShopName.hasFocus())
		    hideKeyPad(mEtHairShopName);
		else if(mEtHairShopNumber.hasFocus())
		    hideKeyPad(mEtHairShopNumber);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		// Clears any items already in the menu so that only this screen's items appear.
		menu.clear();
		inflater.inflate(R.menu.fragment_hairshop_register, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.abRegisterOk:
				// The checks stop at the first empty input, in this order: name, number, base
				// address, remaining address.
				if(mEtHairShopName.length() == 0){
					BaseDialog dialog = new BaseDialog(mActivity, R.string.input_hairshop_name, new int[]{ R.string.ok });
					dialog.show();
				}else if(mEtHairShopNumber.length() == 0){
					BaseDialog dialog = new BaseDialog(mActivity, R.string.input_hairshop_number, new int[]{ R.string.ok });
					dialog.show();
				}else if(mTvAddress.length() == 0){
					BaseDialog dialog = new BaseDialog(mActivity, R.string.input_hairshop_address, new int[]{ R.string.ok });
					dialog.show();
				}else if(mEtRemainAddress.length() == 0){
					BaseDialog dialog = new BaseDialog(mActivity, R.string.remain_hairshop_address, new int[]{ R.string.ok });
					dialog.show();
				}else{
					String remainArea = "";
					// The base address is split on single spaces. The first three words become
					// localbig, localsma and localarea, and any later words are joined with no
					// separator before the typed remainder is appended. Example: "A B C D E" with
					// remainder "101" gives A, B, C and the address "DE101". A base address with
					// fewer than three words leaves the missing levels as empty strings.
					String[] area = mTvAddress.getText().toString().split(" ");
					for(int i=3; i<area.length; i++)
						remainArea += area[i];
					remainArea += mEtRemainAddress.getText().toString();
					
					JSONObject json = new JSONObject();
					try {
						json.put("shopname", mEtHairShopName.getText().toString());
						json.put("phonenum", mEtHairShopNumber.getText().toString());
						json.put("localbig", area[0]);
						json.put("localsma", area.length>1 ? area[1] : "");
						json.put("localarea", area.length>2 ? area[2] : "");
						json.put("address", remainArea);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On a true result, mListener is notified before the success toast, so the
					// listener must already be set. A false result and a failure both show the
					// same failure toast.
					CouchDB.addHairshopAsync(json, new ResultListener<Boolean>() {
						@Override
						public void onResultsSucceded(Boolean result) {
							if(result) {
								mListener.onSuccessRegister();
								Toast.makeText(mActivity, R.string.success_to_register_hairshop, Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(mActivity, R.string.fail_to_register_hairshop, Toast.LENGTH_LONG).show();
						}
						@Override
						public void onResultsFail() {
							Toast.makeText(mActivity, R.string.fail_to_register_hairshop, Toast.LENGTH_LONG).show();
						}
					}, mActivity, true);
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btnFindAddress:
				// The address lookup happens outside this fragment, so mListener must be set
				// before the button is tapped.
				mListener.onClickFindAddress();
				break;
			default:
				break;
		}
	}
	
	public void hideKeyPad(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void setAddress(String post, String address) {
		// Keeps characters 1 to 7 of post, because the end index of substring is exclusive; post
		// needs at least 8 characters. Example: "x1234567y" is shown as "1234567".
		mTvPost.setText(post.substring(1, 8));
		mTvAddress.setText(address);
	}
	
	public void setHairShopRegisterListener(HairShopRegisterListener listener){
		
		mListener = listener;
	}
	
	public interface HairShopRegisterListener{
		
		void  onClickFindAddress();
		void onSuccessRegister();
	}

}
