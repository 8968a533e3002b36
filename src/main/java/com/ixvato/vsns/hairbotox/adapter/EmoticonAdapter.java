/*
 * Fills one grid of emoticon images from a given list and hands a tapped emoticon to an
 * EmoticonListener. Each page of the emoticon pager builds one of these with its slice of items
 * and registers it as both the grid's adapter and its item click listener.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.data.EmoticonData;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment.EmoticonListener;

import java.util.ArrayList;

public class EmoticonAdapter extends BaseAdapter implements OnItemClickListener {
	class ViewHolder {
		public ImageView mIvEmoticon;
	}

	private String TAG = EmoticonAdapter.class.getSimpleName();
	
	private ArrayList<EmoticonData> mItems;
	private Activity mActivity;
	private EmoticonListener mListener;
	
	public EmoticonAdapter(Activity activity, ArrayList<EmoticonData> items, EmoticonListener listener) {
		mActivity = activity;
		mItems = items;
		mListener = listener;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public EmoticonData getItem(int position) {
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener, the tap is ignored.
		if (mListener != null) mListener.onClick(mItems.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Read before the try block, so an out-of-range position throws to the caller instead of
		// being caught below.
		final EmoticonData item = mItems.get(position);
		ViewHolder holder;
		try {
			if (v == null) {
	            LayoutInflater li = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = li.inflate(R.layout.item_emoticon, parent, false);
	            
	            holder = new ViewHolder();
	            holder.mIvEmoticon = (ImageView) v.findViewById(R.id.ivEmoticon);
	            
	            v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
            // Each EmoticonData supplies its own drawable resource id.
            holder.mIvEmoticon.setImageResource(item.getImgResId());
	
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return v;
	}

}
