/*
 * Splits every EmoticonData value into pages of eight and shows each page as a four-column grid in
 * a ViewPager. instantiateItem builds a fresh grid with its own EmoticonAdapter for that page's
 * slice, and taps in the grid go through to the listener given here.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.data.EmoticonData;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment.EmoticonListener;

import java.util.ArrayList;

public class EmoticonPagerAdapter extends PagerAdapter implements OnItemClickListener {
	/**
	 * Eight per page with four columns gives two rows per page.
	 */
	private static int PAGE_SIZE = 8;
	public static String TAG = EmoticonPagerAdapter.class.getSimpleName();
	
	private ArrayList<EmoticonData> mItems;
	private Activity mActivity;
	private EmoticonListener mListener;
	
	public EmoticonPagerAdapter(Activity activity, EmoticonListener listener) {
		mActivity = activity;
		mListener = listener;
		
		mItems = new ArrayList<EmoticonData>();
		// Copied in the order values() returns, so page contents follow declaration order.
		for (EmoticonData item : EmoticonData.values()) {
			mItems.add(item);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		GridView gvEmoticons = new GridView(mActivity);
		ArrayList<EmoticonData> items = new ArrayList<EmoticonData>();
		int start = position * PAGE_SIZE;
		// The end is capped at the list size. With 20 emoticons, page 2 starts at 16 and ends at
		// min(24, 20) = 20, covering indexes 16 to 19.
		int end = start + PAGE_SIZE < mItems.size() ? start + PAGE_SIZE : mItems.size();
		
		for (int i = start; i < end; i++) {
			items.add(mItems.get(i));
		}
		EmoticonAdapter emoticonAdapter = new EmoticonAdapter(mActivity, items, new EmoticonListener() {
			@Override
			public void onClick(EmoticonData emoticon) {
				// Forwards to the outer listener, which must be non-null for the tap to go
				// through.
				mListener.onClick(emoticon);
			}
		});
		gvEmoticons.setGravity(Gravity.CENTER);
		gvEmoticons.setNumColumns(4);
		gvEmoticons.setAdapter(emoticonAdapter);
		gvEmoticons.setOnItemClickListener(emoticonAdapter);
		((ViewPager) container).addView(gvEmoticons, 0);
		return gvEmoticons;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}
	
	@Override
	public int getCount() {
		// Ceiling division. 20 items give 19/8+1 = 3 pages. An empty list still gives one page,
		// because -1/8 truncates to 0.
		return mItems == null ? 0 : (mItems.size() - 1) / PAGE_SIZE + 1;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return  view == object;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		MLog.d("clicked!!");
	}
	@Override
	public int getItemPosition(Object object){
		// POSITION_NONE makes notifyDataSetChanged rebuild every page rather than reuse old grids.
		return POSITION_NONE;
	}
	
}
