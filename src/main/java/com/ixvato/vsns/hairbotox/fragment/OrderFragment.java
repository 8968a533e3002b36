/*
 * Lets a logged-in user build a product order and submit it. Product names arrive from the server
 * into a spinner, and the count label below it, written by reloadItemCountList, shows boxes and
 * pieces. That label also holds the current count, which the click handlers parse back out of its
 * text. Adding appends an Order (product name plus the box part of the label) to mOrders, which
 * backs the list adapter, and tapping a row removes it. The action bar confirm item asks for
 * confirmation, sends the list as JSON through CouchDB and, on success, opens a chat room with the
 * admin user carrying a summary of the order.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.adapter.OrderItemListAdapter;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.OrderCountDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends FragmentBase implements View.OnClickListener
{
	public static String		TAG				= OrderFragment.class.getSimpleName();
	
	protected View				mView;
	
	private Button				mbtnAddOrder;
	private Spinner				spItem;
	private TextView			tvCount;
	private ListView			mLvOrders;
	/**
	 * Orders in the sequence they were added; shared by the list adapter, the JSON request and the
	 * admin chat message.
	 */
	private List<Order>			mOrders;
	
	private Activity			mActivity;
	
	private ArrayAdapter<String>	mItemAdapter;
	/**
	 * Product names backing mItemAdapter; filled by GetProductListListener when the server
	 * replies.
	 */
	private ArrayList<String>		mItemList;
	
	private OrderItemListAdapter	mListAdapter;
	
	public static OrderFragment newInstance()
	{
		OrderFragment fragment = new OrderFragment();
		
		return fragment;
	}
	
	/**
	 * Any new spinner selection resets the count label to one box of that product.
	 */
	private AdapterView.OnItemSelectedListener	mOnItemSelectedListener	= new AdapterView.OnItemSelectedListener() {
													@Override
													public void onItemSelected(AdapterView< ? > parent, View v, int position, long id)
													{
														reloadItemCountList(spItem.getSelectedItem().toString(), 1);
													}
													
													@Override
													public void onNothingSelected(AdapterView< ? > parent)
													{
														
													}
												};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_order, null);
		initializeActionBar(R.string.order, R.drawable.btn_ab_back_magenta_selector);
		setHasOptionsMenu(true);
		
		initializeView();
		
		return mView;
	}
	
	private void initializeView()
	{
		mActivity = this.getActivity();
		
		// The list exists before the request starts so the reply has somewhere to add names.
		mItemList = new ArrayList<String>();
		getProductList();
		
		mItemAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mItemList);
		
		spItem = (Spinner) mView.findViewById(R.id.sItemChoice);
		spItem.setPrompt(getString(R.string.select_product));
		spItem.setOnItemSelectedListener(mOnItemSelectedListener);
		
		tvCount = (TextView) mView.findViewById(R.id.tItemCount);
		tvCount.setOnClickListener(this);
		
		mbtnAddOrder = (Button) mView.findViewById(R.id.btnAddOrder);
		mbtnAddOrder.setOnClickListener(this);
		
		spItem.setAdapter(mItemAdapter);
		
		mOrders = new ArrayList<OrderFragment.Order>();
		if (mListAdapter == null)
		{
			mListAdapter = new OrderItemListAdapter(mActivity, mOrders);
		}
		mLvOrders = (ListView) mView.findViewById(R.id.lvOrder);
		// Tapping an order row removes it
		mLvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				mOrders.remove(position);
				mListAdapter.notifyDataSetChanged();
			}
		});
		mLvOrders.setAdapter(mListAdapter);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_hairshop_register, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.abRegisterOk:
				// An empty order list only shows a toast; otherwise the order is sent after the
				// user confirms.
				if(mOrders.size() > 0)
				{
					final BaseDialog dialog = new BaseDialog(getActivity(), R.string.confirm_order, new int[] {R.string.cancel, R.string.ok});
					dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
						@Override
						public void onClickButton(int id, Object... results)
						{
							switch(id)
							{
								// This dialog identifies its buttons by their string resource ids,
								// so only the ok button starts the order, while every button
								// dismisses the dialog.
								case R.string.ok:
									orderProduct();
									break;
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.no_selected_product, Toast.LENGTH_LONG).show();
				}
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Adds a fixed entry so the saved bundle is never empty.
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
		switch (v.getId())
		{
			case R.id.tItemCount:
				if(spItem.getSelectedItem() == null) break;	// no product loaded
				String str = tvCount.getText().toString();
				// The label reads like "3Box (36EA)", so the text before the last "Box" is the
				// current count, here 3.
				int oldCount = Integer.parseInt(str.substring(0, str.lastIndexOf("Box")));
				
				String filterItem = spItem.getSelectedItem().toString();
				String keyItem = filterItem;
				String optionItem = "";
				
				// Split "name (option) rest" into the name without the parenthesised part and the option
				if(filterItem.contains("(") && filterItem.contains(")"))
				{
					// For "Item(500ml)" this gives key "Item" and option "500ml"; only the last
					// pair of parentheses is used, and text after it stays on the key.
					keyItem = filterItem.substring(0, filterItem.lastIndexOf("("))+filterItem.substring(filterItem.lastIndexOf(")")+1);
					optionItem = filterItem.substring(filterItem.lastIndexOf("(")+1, filterItem.lastIndexOf(")"));
				}
				
				OrderCountDialog sDialog = new OrderCountDialog(mActivity, oldCount, keyItem, optionItem, new BaseDialog.OnDialogClickListener() {
					@Override
					public void onClickButton(int id, Object... results)
					{
						switch(id)
						{
							case R.id.tvOk:
								// The count dialog returns the new count as a string in
								// results[0]; the label is rebuilt for the product still selected.
								int newCount = Integer.parseInt((String)results[0]);
								reloadItemCountList(spItem.getSelectedItem().toString(), newCount);
								break;
						}
					}
				});
				sDialog.show();
				break;
				
			case R.id.btnAddOrder:
				if(spItem.getSelectedItem() == null) break;	// no product loaded
				String countText = tvCount.getText().toString();
				// Takes the text before "(", so for "3Box (36EA)" the stored number is "3Box "
				// with its trailing space.
				String number = countText.substring(0, countText.lastIndexOf("("));
				mOrders.add(new Order(spItem.getSelectedItem().toString(), number));
				mListAdapter.notifyDataSetChanged();
				break;
		}
	}
	
	private void getProductList()
	{
		// Returns at once; names arrive later in GetProductListListener.
		CouchDB.getProductListAsync(new GetProductListListener(), getActivity(), true);
	}

	private void orderProduct()
	{
		User loginUser = UsersManager.getLoginUser();
		
		JSONObject orderProduct = new JSONObject();
		JSONArray products = new JSONArray();
		
		try {
			// Flat list of alternating product name and amount
			for(int i = 0; i < mOrders.size(); ++i)
			{
				// Two orders, A with "3Box " and B with "1Box ", produce ["A","3Box ","B","1Box
				// "].
				products.put(mOrders.get(i).getName());
				products.put(mOrders.get(i).getNumber());
			}
			
			// The order document is keyed by the login user's id and also carries the user's name
			// and phone number.
			orderProduct.put("_id", loginUser.getId());
			orderProduct.put("name", loginUser.getName());
			orderProduct.put("phonenumber", loginUser.getPhoneNumber());
			orderProduct.put("order", products);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		CouchDB.orderProductAsync(orderProduct, new OrderProductListener(), getActivity(), true);
	}
	
	// Shows "<count>Box (<pieces>EA)" using the number of pieces per box for the product
	private void reloadItemCountList(String item, int count)
	{
		// Pieces per box default to 24 when none of the name fragments below matches.
		int numberInBox = 24;
		if(item.contains("\uae00\ub798\uba38"))
		{
			numberInBox = 24;
		}
		else if(item.contains("\ub8e8\ube44"))
		{
			numberInBox = 24;
		}
		else if(item.contains("\uc11c\ud504"))
		{
			// Within this product group the 980ml size packs 12 per box and any other size 20.
			if(item.contains("980ml"))
			{
				numberInBox = 12;
			}
			else
			{
				numberInBox = 20;
			}
		}
		else if(item.contains("\uce74\uce74\uc624"))
		{
			numberInBox = 12;
		}
		// For 3 boxes at 12 pieces each the label becomes "3Box (36EA)"; both click handlers parse
		// this exact format back.
		tvCount.setText(count+"Box (" + (numberInBox*count) + "EA)");
	}
	
	private class GetProductListListener implements ResultListener<ArrayList<String>>
	{
		@Override
		public void onResultsSucceded(ArrayList<String> result)
		{
			if(result != null)
			{
				for(int i = 0; i < result.size(); ++i)
				{
					// Names are appended to whatever the list already holds.
					mItemList.add(result.get(i));
				}
				
				mItemAdapter.notifyDataSetChanged();
				
				if(!result.isEmpty())
				{
					// Shows one box of the first product, matching the spinner's first entry.
					reloadItemCountList(result.get(0), 1);
				}
			}
		}

		/**
		 * A failed request leaves the spinner empty, and the click handlers then return early
		 * because nothing is selected.
		 */
		@Override
		public void onResultsFail()
		{
			
		}
		
	}
	
	/**
	 * One order row: the product name as shown in the spinner and the box count text taken from
	 * the count label.
	 */
	public class Order {
		private String name;
		private String number;
		
		public Order(String name, String number) {
			this.name = name;
			this.number = number;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
	}

	
	private class OrderProductListener implements ResultListener<String>
	{
		@Override
		public void onResultsSucceded(String result)
		{
			// Only a reply starting with "Success" counts as a placed order.
			if(result != null && result.startsWith("Success"))
			{
				Toast.makeText(getActivity(), R.string.success_to_order, Toast.LENGTH_LONG).show();
				// Send the order summary to the admin in a chat room
				User adminUser = UsersManager.getAdminUser();
				// The admin chat is skipped when no admin user is known or its id is empty.
				if(adminUser != null && adminUser.getId().length() > 0)
				{
					ChatRoomInfo roomInfo = new ChatRoomInfo();
					roomInfo.setOwnerId(UsersManager.getLoginUser().getId());
					roomInfo.getUsers().add(adminUser);
					String orderMsg = getString(R.string.order_message);
					for(int i = 0; i < OrderFragment.this.mOrders.size(); ++i)
					{
						// Each appended line reads like "1. A X 3Box ", numbered from one in the
						// order the items were added.
						orderMsg += ("\n" +(i + 1) + ". " + mOrders.get(i).getName() + " X "+mOrders.get(i).getNumber());
					}
					
					((FragmentActivityBase) getActivity()).createChatRoom(roomInfo, orderMsg);
				}
			}
			else
			{
				Toast.makeText(getActivity(), R.string.fail_to_order, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail()
		{
			// A failed request shows the same toast as a non-success reply, and mOrders is kept
			// unchanged.
			Toast.makeText(getActivity(), R.string.fail_to_order, Toast.LENGTH_LONG).show();
		}
	}
}
